/*
 * Keeps one SerialPort in a process-wide singleton that is used in the order connect, send or
 * recv, then disConnect, with flags for connected, writing and reading. Unlike SerialPortManager
 * it passes the baud rate unchanged and lets IOExceptions from the port propagate as thrown. It
 * also offers a recv without a timeout.
 */
package com.evretec.smartposapi.device.serialport;

import android.serialport.SerialPort;

import java.io.File;
import java.io.IOException;

public final class SerialPortUtil {
	private static SerialPortUtil self = null;

	private SerialPort mSerialPort = new SerialPort();
	private boolean isWriting = false;
	private boolean isReading = false;
	private boolean isConnecting = false;

	private SerialPortUtil() {
	}

	public static synchronized SerialPortUtil getIntance() {
		if (self == null) {
			self = new SerialPortUtil();
		}
		return self;
	}

	/**
	 * Returns false while the port is already connected or while a send or recv is running; the
	 * connected flag is set only if the open succeeds.
	 */
	public boolean connect(String path, int baudrate) throws SecurityException, IOException {
		boolean result = false;

		if (!isConnecting && !isWriting && !isReading) {

			result = mSerialPort.openSerialPort(new File(path), baudrate);
			if (result) {
				isConnecting = true;
			}
		}
		return result;
	}

	public void send(byte[] data) throws IOException {
		isWriting = true;
		try {
			mSerialPort.write(data);
		} finally {
			isWriting = false;
		}

	}

	/**
	 * A timeout of 0 is replaced by Long.MAX_VALUE before read receives it.
	 */
	public int recv(byte[] data, int len, long timeout) throws IOException {
		int ret = 0;
		if (timeout == 0) {
			timeout = Long.MAX_VALUE;
		}
		isReading = true;
		try {
			ret = mSerialPort.read(data, len, timeout);
		} finally {
			isReading = false;
		}
		return ret;
	}

	public int recv(byte[] data, int len) throws IOException {
		int ret = 0;
		isReading = true;
		try {
			ret = mSerialPort.read(data, len);
		} finally {
			isReading = false;
		}
		return ret;
	}

	/**
	 * Returns false while a transfer is running.
	 */
	public boolean disConnect() {
		boolean result = false;
		if (!isReading && !isWriting) {
			mSerialPort.closeSerialPort();
			isConnecting = false;
			result = true;
		}
		return result;
	}

	public void clrBuffer() throws IOException {

		if (mSerialPort.getInputStream() != null) {
			while (mSerialPort.getInputStream().available() > 0) {
				mSerialPort.getInputStream().read();
			}
		}
		if (mSerialPort.getOutputStream() != null) {
			mSerialPort.getOutputStream().flush();
		}

	}

	public boolean isBufferEmpty(boolean flag) throws IOException {

		if (flag && mSerialPort.getInputStream() != null) {
			return mSerialPort.getInputStream().available() > 0 ? false : true;
		} else {
			return true;
		}
	}

}
