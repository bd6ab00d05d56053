/*
 * Plain holder for a device model code and a version number, each set and read back unchecked.
 */
package com.evretec.command.status;

/**
 * 设备型号：1 X990, 2 P990, 3 H6, 4 I80, 5 X970，及应用版本号
 */
public class DeviceModel {
	private int model;
	private int version;

	public void setModel(int model) {
		this.model = model;
	}

	/**
	 * Returns whatever setModel stored, even a code outside the listed ones.
	 */
	public int getModelType() {
		return model;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}
}
