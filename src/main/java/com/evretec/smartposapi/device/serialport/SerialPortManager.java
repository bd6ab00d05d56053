/*
 * Keeps one SerialPort in a process-wide singleton that opens, reads, writes and closes one serial
 * device. Three flags track whether the port is connected, writing or reading. connect is refused
 * while any of them is set, and disConnect is refused while a transfer is in progress. send and
 * recv set their flag only for the length of the call, and reset clears all three so that connect
 * can be called again.
 */
package com.evretec.smartposapi.device.serialport;

import android.serialport.SerialPort;

import java.io.File;
import java.io.IOException;

public class SerialPortManager {
	private static SerialPortManager self = null;

	private boolean isWriting = false;
	private boolean isReading = false;
	private boolean isConnecting = false;
	private SerialPort mSerialPort = new SerialPort();
	private String path = null;
	private int baudrate = 0;

	private SerialPortManager() {
	}

	public static synchronized SerialPortManager getIntance() {
		if (self == null) {
			self = new SerialPortManager();
		}
		return self;
	}

	/**
	 * Returns false without touching the port if it is already connected or busy; otherwise the
	 * requested rate passes through getBaudrate before the port is opened.
	 */
	public boolean connect(String path, int baudrate) throws SecurityException, IOException {
		boolean result = false;

		if (!isConnecting && !isWriting && !isReading) {
			this.path = path;
			this.baudrate = baudrate;
			result = mSerialPort.openSerialPort(new File(path), getBaudrate(baudrate));
			if (result) {
				isConnecting = true;
			}
		}

		return result;
	}

	/**
	 * Clears the flags and detaches both streams from the port without calling closeSerialPort.
	 */
	public void reset() {
		isConnecting = false;
		isReading = false;
		isWriting = false;
		if (mSerialPort != null) {
			mSerialPort.setmFileInputStream(null);
			mSerialPort.setmFileOutputStream(null);
		}
	}

	public void send(byte[] data) throws IOException {
		isWriting = true;
		try {
			mSerialPort.write(data);
		} catch (IOException e) {
			e.printStackTrace();
			throw new IOException();
		} finally {
			isWriting = false;
		}
	}

	/**
	 * An idletick of 0 is turned into Long.MAX_VALUE before read2 receives it along with timeout.
	 * A failure is logged and rethrown as a new IOException, and the reading flag is cleared
	 * either way.
	 */
	public int recv(byte[] data, int timeout, long idletick) throws IOException {
		int ret = 0;
		if (idletick == 0) {
			idletick = Long.MAX_VALUE;
		}
		isReading = true;
		try {
			ret = mSerialPort.read2(data, timeout, idletick);
		} catch (IOException e) {
			e.printStackTrace();
			throw new IOException();
		} finally {
			isReading = false;
		}
		return ret;
	}

	/**
	 * Returns false and leaves the port open while send or recv is running; it does not check
	 * whether the port was connected.
	 */
	public boolean disConnect() {
		boolean result = false;
		if (!isReading && !isWriting) {
			mSerialPort.closeSerialPort();
			isConnecting = false;
			isWriting = false;
			isReading = false;
			result = true;
		}
		return result;
	}

	/**
	 * Drains the input one byte at a time for as long as available reports bytes, then flushes the
	 * output; a null stream is skipped.
	 */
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

	/**
	 * With flag false, or with no input stream, it reports empty without looking at the port.
	 */
	public boolean isBufferEmpty(boolean flag) throws IOException {

		if (flag && mSerialPort.getInputStream() != null) {
			return mSerialPort.getInputStream().available() > 0 ? false : true;
		} else {
			return true;
		}
	}

	/**
	 * Passes each listed standard rate through unchanged and maps anything else to 9600, so 14400
	 * becomes 9600 while 0 stays 0.
	 */
	public int getBaudrate(int baudrate) {
		int rate = 0;
		switch (baudrate) {
			case 0:
				rate = 0;
				break;
			case 50:
				rate = 50;
				break;
			case 75:
				rate = 75;
				break;
			case 110:
				rate = 110;
				break;
			case 134:
				rate = 134;
				break;
			case 150:
				rate = 150;
				break;
			case 200:
				rate = 200;
				break;
			case 300:
				rate = 300;
				break;
			case 600:
				rate = 600;
				break;
			case 1200:
				rate = 1200;
				break;
			case 1800:
				rate = 1800;
				break;
			case 2400:
				rate = 2400;
				break;
			case 4800:
				rate = 4800;
				break;
			case 9600:
				rate = 9600;
				break;
			case 19200:
				rate = 19200;
				break;
			case 38400:
				rate = 38400;
				break;
			case 57600:
				rate = 57600;
				break;
			case 115200:
				rate = 115200;
				break;
			case 230400:
				rate = 230400;
				break;
			case 460800:
				rate = 460800;
				break;
			case 500000:
				rate = 500000;
				break;
			case 576000:
				rate = 576000;
				break;
			case 921600:
				rate = 921600;
				break;
			case 1000000:
				rate = 1000000;
				break;
			case 1152000:
				rate = 1152000;
				break;
			case 1500000:
				rate = 1500000;
				break;
			case 2000000:
				rate = 2000000;
				break;
			case 2500000:
				rate = 2500000;
				break;
			case 3000000:
				rate = 3000000;
				break;
			case 3500000:
				rate = 3500000;
				break;
			case 4000000:
				rate = 4000000;
				break;
			default:
				rate = 9600;
				break;
		}
		return rate;
	}
}
