package com.evretec.smartposapi.device.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * The driver of one USB serial device.
 */
public interface UsbSerialDriver {

	/**
	 * @return the device this driver serves
	 */
	UsbDevice getDevice();

	/**
	 * @return the device's serial ports
	 */
	List<UsbSerialPort> getPorts();
}
