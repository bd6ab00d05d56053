package com.evretec.smartposapi.device.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB serial device.
 */
public interface UsbSerialPort {

	/**
	 * @return the driver of the device this port belongs to
	 */
	UsbSerialDriver getDriver();

	/**
	 * Claims the port's interfaces on an opened connection.
	 *
	 * @throws IOException when the device has no such port or refuses it
	 */
	void open(UsbDeviceConnection connection) throws IOException;

	/**
	 * Releases the interfaces and closes the connection.
	 */
	void close() throws IOException;

	/**
	 * Reads what the device sends, up to dest.length bytes.
	 *
	 * @param timeoutMs how long to wait; 0 waits without limit
	 * @return the count read, 0 when nothing came in time
	 */
	int read(byte[] dest, int timeoutMs) throws IOException;

	/**
	 * Writes all of src to the device.
	 *
	 * @return the count written
	 * @throws IOException when a transfer fails
	 */
	int write(byte[] src, int timeoutMs) throws IOException;
}
