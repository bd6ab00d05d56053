package com.evretec.smartposapi.device.usbserial;

import com.evretec.smartposapi.device.usbserial.driver.UsbSerialPort;

import java.io.IOException;

/**
 * Reads a port on the thread that runs it and hands each chunk it gets to a listener, until
 * stopped.
 */
public class SerialInputOutputManager implements Runnable {
	private static final int READ_WAIT_MILLIS = 200;
	private final UsbSerialPort mPort;
	private final Listener mListener;
	private volatile boolean mRunning = true;

	/**
	 * Receives what the port reads.
	 */
	public interface Listener {
		/**
		 * Called on the manager's thread with the bytes of each read.
		 */
		public void onNewData(byte[] data);

		/**
		 * Called when a read fails; the manager has stopped.
		 */
		public void onRunError(Exception e);
	}

	/**
	 * @param port an opened port
	 * @param listener receives what is read
	 */
	public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
		mPort = port;
		mListener = listener;
	}

	/**
	 * Ends the reading loop after the read in progress.
	 */
	public void stop() {
		mRunning = false;
	}

	/**
	 * Reads until stopped or a read fails.
	 */
	@Override
	public void run() {
		byte[] buf = new byte[4096];
		try {
			while (mRunning) {
				int n = mPort.read(buf, READ_WAIT_MILLIS);
				if (n > 0 && mRunning) {
					byte[] data = new byte[n];
					System.arraycopy(buf, 0, data, 0, n);
					mListener.onNewData(data);
				}
			}
		} catch (IOException e) {
			if (mRunning) {
				mRunning = false;
				mListener.onRunError(e);
			}
		}
	}
}
