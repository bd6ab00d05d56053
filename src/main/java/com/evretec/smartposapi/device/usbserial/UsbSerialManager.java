/*
 * Connects to a USB serial port and buffers its incoming bytes for polling reads. connect opens
 * the device through UsbManager and submits a SerialInputOutputManager to a single-thread
 * executor. Its listener appends each chunk to mCacheData and wakes waiters, and read blocks on
 * that cache until data arrives or a timeout passes, then takes bytes from its front.
 * findAllUsbSerialPort probes drivers on a background thread and hands the collected ports to a
 * callback. mCacheData is the lock shared by the listener thread and readers.
 */
package com.evretec.smartposapi.device.usbserial;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.evretec.smartposapi.device.usbserial.driver.UsbSerialDriver;
import com.evretec.smartposapi.device.usbserial.driver.UsbSerialPort;
import com.evretec.smartposapi.device.usbserial.driver.UsbSerialProber;
import com.evretec.utils.StringUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbSerialManager {
	private String TAG = UsbSerialManager.class.getSimpleName();
	private static final int BUFSIZ = 4096;
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private SerialInputOutputManager mSerialIoManager = null;

	private ArrayList<Byte> bufferArray = new ArrayList<Byte>();

	/**
	 * Fixed 10240-byte cache; cacheLength counts the valid bytes at its start.
	 */
	private final byte[] mCacheData = new byte[10240];
	private int cacheLength = 0;

	private FindUsbSerialCallback mFindCallback = null;

	private UsbSerialPort mConnectedPort = null;

	private final SerialInputOutputManager.Listener mListener =
			new SerialInputOutputManager.Listener() {
		@Override
				public void onRunError(Exception e) {
			Log.d(TAG, "Runner stopped.");
		}

		// Runs on the executor thread: it appends after the bytes already cached and notifies any
		// read waiting for data.
		@Override
		public void onNewData(final byte[] data) {
			Log.d("onNewData", " data = " + StringUtil.byte2HexStr(data));
			Log.d(TAG, "onNewData cacheLength start =" + cacheLength);
			if (data != null) {
				synchronized (mCacheData) {
					System.arraycopy(data, 0, mCacheData, cacheLength, data.length);
					cacheLength += data.length;
					mCacheData.notifyAll();
				}
			}
			Log.d(TAG, "onNewData cacheLength end =" + cacheLength);
		}
	};

	private final static int READ_WAIT_MILLIS = 200;
	private final ByteBuffer mReadBuffer = ByteBuffer.allocate(4096);

	private List<UsbSerialPort> mEntries = new ArrayList<>();
	private FindDriversThread mFindThread = null;

	public UsbSerialManager() {

	}

	/**
	 * Returns false for a null port, when openDevice gives no connection, or when open fails, in
	 * which case the port is closed again. On success the port is remembered for read and the io
	 * manager starts.
	 */
	public boolean connect(UsbSerialPort mPort, Context mActivity) {

		boolean isOpened = true;
		Log.d(TAG, "Resumed, port=" + mPort);
		if (mPort == null) {

			isOpened = false;

		} else {
			final UsbManager usbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
			final UsbDeviceConnection connection =
					usbManager.openDevice(mPort.getDriver().getDevice());
			if (connection == null) {
				isOpened = false;
			} else {
				try {
					mPort.open(connection);
					mConnectedPort = mPort;
					mSerialIoManager = new SerialInputOutputManager(mPort, mListener);
					mExecutor.submit(mSerialIoManager);
				} catch (IOException e) {
					Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
					try {
						mPort.close();
					} catch (IOException e2) {
						// Ignore.
					}
					isOpened = false;
				}
			}
		}

		return isOpened;
	}

	private void stopIoManager() {
		if (mSerialIoManager != null) {
			Log.i(TAG, "Stopping io manager ..");
			mSerialIoManager.stop();
			mSerialIoManager = null;
		}
	}

	public void clearBuffer() {
		Arrays.fill(mCacheData, (byte) 0);
		cacheLength = 0;
	}

	/**
	 * Stops the io manager first, then closes the port; a close failure is only logged.
	 */
	public void disconnect(UsbSerialPort mPort, Context mActivity) {
		stopIoManager();
		try {
			mPort.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * READ_WAIT_MILLIS, 200 ms, is used as the write timeout.
	 */
	public void writeData(UsbSerialPort mPort, byte data[]) throws IOException {
		mPort.write(data, READ_WAIT_MILLIS);
	}

	/**
	 * Reads straight from the port and bypasses the cache that the io manager fills.
	 */
	public int readAtomic(UsbSerialPort mPort, byte[] data, int len) throws IOException {
		int length = 0;
		length = mPort.read(data, len);
		return length;
	}

	/**
	 * Takes min(len, cacheLength) bytes from the front and shifts the rest down: with 5 cached and
	 * len 3 it copies 3, moves the last 2 to index 0 and leaves cacheLength at 2.
	 */
	private int readCache(byte[] dest, int offset, int len) {
		int count = 0;
		synchronized (mCacheData) {
			if (cacheLength >= len) {
				count = len;
			}
			if (cacheLength < len) {
				count = cacheLength;
			}

			System.arraycopy(mCacheData, 0, dest, offset, count);

			cacheLength -= count;
			System.arraycopy(mCacheData, count,
					mCacheData, 0, mCacheData.length - count);
		}

		return count;
	}

	/**
	 * Returns 0 at once if connect has not succeeded, and may return fewer than len bytes, or 0
	 * after a timeout.
	 */
	public int read(byte[] data, int len, long timeout) throws IOException {
		int length = 0;
		if (mConnectedPort != null) {
			// Waits up to timeout (0: without limit) for what the io manager has cached.
			synchronized (mCacheData) {
				if (cacheLength == 0) {
					try {
						mCacheData.wait(timeout);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
			length = readCache(data, 0, len);
		} else {
			length = 0;
		}
		return length;
	}

	/**
	 * Clears the shared result list and starts a new probe thread; a previous thread is not
	 * stopped, only forgotten.
	 */
	public void findAllUsbSerialPort(Context mActivity, FindUsbSerialCallback mFindCallback) {

		UsbManager usbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
		this.mFindCallback = mFindCallback;

		if (mFindThread != null) {
			mFindThread = null;
		}
		mEntries.clear();
		mFindThread = new FindDriversThread(usbManager);
		mFindThread.start();
	}

	class FindDriversThread extends Thread {

		UsbManager usbManager = null;

		public FindDriversThread(UsbManager usbManager) {
			this.usbManager = usbManager;
		}

		@Override
		public void run() {
			List<UsbSerialDriver> drivers =
					UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
			List<UsbSerialPort> result = new ArrayList<UsbSerialPort>();
			for (final UsbSerialDriver driver : drivers) {
				final List<UsbSerialPort> ports = driver.getPorts();
				Log.d(TAG, String.format("+ %s: %s port%s",
						driver, Integer.valueOf(ports.size()), ports.size() == 1 ? "" : "s"));
				mEntries.addAll(ports);
			}

			// The callback runs on this probe thread and receives mEntries itself, which a later
			// search clears.
			if (mFindCallback != null) {
				mFindCallback.onFind(mEntries);
			}
		}

	}

	public interface FindUsbSerialCallback {
		public void onFind(List<UsbSerialPort> list);
	}

}
