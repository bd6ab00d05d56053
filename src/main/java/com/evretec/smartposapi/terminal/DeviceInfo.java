/*
 * Holds the device information as plain values, with one getter and one setter for each field. No
 * setter checks or converts what it is given, so callers decide the format, such as the hex text
 * that several fields note.
 */
package com.evretec.smartposapi.terminal;

/**
 * 设备信息（K21 F1 01）
 */
public class DeviceInfo {

	/** 终端序列号 */
	private String termSN;
	/** 私有化标志（十六进制） */
	private String privatize;
	/** 应用版本 */
	private String appVersion;
	/** 保留字段（十六进制） */
	private String retain;
	/** 设备状态 */
	private byte deviceStatus;
	/** 固件版本 */
	private String firmwareVersion;
	/** CSN */
	private String CSN;
	/** KSN */
	private String KSN;
	/** 产品ID（十六进制） */
	private String productID;
	/** 厂商ID（十六进制） */
	private String manufacturerID;
	/** 生产序列号 */
	private String produceSN;
	/** Boot版本 */
	private String bootVersion;
	/** 拼接版本（X990/X970） */
	private String spliceVersion;
	/** 蓝牙名称 */
	private String deviceBlueName;
	/** 蓝牙地址 */
	private String deviceBlueAddress;
	/** 硬件版本（十六进制） */
	private String hardwareVersion;

	public String getTermSN() {
		return termSN;
	}

	public void setTermSN(String termSN) {
		this.termSN = termSN;
	}

	/**
	 * Returned exactly as stored; the hex text is not parsed or checked here.
	 */
	public String getPrivatize() {
		return privatize;
	}

	public void setPrivatize(String privatize) {
		this.privatize = privatize;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getRetain() {
		return retain;
	}

	public void setRetain(String retain) {
		this.retain = retain;
	}

	/**
	 * The status is a signed Java byte, so a value of 0x80 or above reads back negative; for
	 * example, 0xFF gives -1. Mask it with 0xFF to get 0 to 255.
	 */
	public byte getDeviceStatus() {
		return deviceStatus;
	}

	/**
	 * Any byte is accepted; no range of status values is enforced here.
	 */
	public void setDeviceStatus(byte deviceStatus) {
		this.deviceStatus = deviceStatus;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getCSN() {
		return CSN;
	}

	public void setCSN(String CSN) {
		this.CSN = CSN;
	}

	public String getKSN() {
		return KSN;
	}

	public void setKSN(String KSN) {
		this.KSN = KSN;
	}

	public String getProductID() {
		return productID;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

	public String getManufacturerID() {
		return manufacturerID;
	}

	public void setManufacturerID(String manufacturerID) {
		this.manufacturerID = manufacturerID;
	}

	public String getProduceSN() {
		return produceSN;
	}

	public void setProduceSN(String produceSN) {
		this.produceSN = produceSN;
	}

	public String getBootVersion() {
		return bootVersion;
	}

	public void setBootVersion(String bootVersion) {
		this.bootVersion = bootVersion;
	}

	/**
	 * Like every String field in this class, this stays null until its setter is called, so
	 * callers must handle null.
	 */
	public String getSpliceVersion() {
		return spliceVersion;
	}

	public void setSpliceVersion(String spliceVersion) {
		this.spliceVersion = spliceVersion;
	}

	public String getDeviceBlueName() {
		return deviceBlueName;
	}

	public void setDeviceBlueName(String deviceBlueName) {
		this.deviceBlueName = deviceBlueName;
	}

	public String getDeviceBlueAddress() {
		return deviceBlueAddress;
	}

	public void setDeviceBlueAddress(String deviceBlueAddress) {
		this.deviceBlueAddress = deviceBlueAddress;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}

	/**
	 * The value is kept as given, so a caller that needs it as a number must parse the hex text
	 * itself.
	 */
	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

}
