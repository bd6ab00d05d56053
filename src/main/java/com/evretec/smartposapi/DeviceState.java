package com.evretec.smartposapi;

/**
 * 设备状态：设备类型（见DeviceMaster常量）、状态码（"00"正常）与说明
 */
public class DeviceState {

	private int stateType;
	private String stateCode;
	private String stateMsg;

	/**
	 * @return the device, one of DeviceMaster's constants
	 */
	public int getStateType() {
		return stateType;
	}

	/**
	 * @param stateType the device, one of DeviceMaster's constants
	 */
	public DeviceState setStateType(int stateType) {
		this.stateType = stateType;
		return this;
	}

	/**
	 * @return "00" normal; otherwise the fault's code
	 */
	public String getStateCode() {
		return stateCode;
	}

	/**
	 * @param stateCode "00" normal; otherwise the fault's code
	 */
	public DeviceState setStateCode(String stateCode) {
		this.stateCode = stateCode;
		return this;
	}

	/**
	 * @return the state in words
	 */
	public String getStateMsg() {
		return stateMsg;
	}

	/**
	 * @param stateMsg the state in words
	 */
	public DeviceState setStateMsg(String stateMsg) {
		this.stateMsg = stateMsg;
		return this;
	}
}
