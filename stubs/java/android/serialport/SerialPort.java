/*
 * Stand-in for the ROM's serial port class android.serialport.SerialPort (a native library on
 * the terminal). The K21's device paths (/dev/ttyHSL1, /dev/ttyS1) connect to the in-process K21
 * stand-in (k21stub.K21Device); any other path is opened as a file, so a pty made with socat
 * works. The baud rate is ignored.
 */
package android.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import k21stub.K21Device;

public class SerialPort {

	private InputStream mFileInputStream;
	private OutputStream mFileOutputStream;

	/**
	 * @return true once the port is open
	 * @throws IOException when the path can't be opened
	 */
	public boolean openSerialPort(File device, int baudrate) throws SecurityException, IOException {
		closeSerialPort();
		if (K21Device.isK21Path(device.getPath())) {
			K21Device.get().connect();
			mFileInputStream = K21Device.get().hostIn();
			mFileOutputStream = K21Device.get().hostOut();
		} else {
			mFileInputStream = new FileInputStream(device);
			mFileOutputStream = new FileOutputStream(device);
		}
		return true;
	}

	public void closeSerialPort() {
		try {
			if (mFileInputStream != null) {
				mFileInputStream.close();
			}
			if (mFileOutputStream != null) {
				mFileOutputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		mFileInputStream = null;
		mFileOutputStream = null;
	}

	public void write(byte[] data) throws IOException {
		if (mFileOutputStream == null) {
			throw new IOException("port not open");
		}
		mFileOutputStream.write(data);
		mFileOutputStream.flush();
	}

	/**
	 * Reads exactly len bytes.
	 *
	 * @return 0 read, 2 timeout, 4 I/O error
	 */
	public int read(byte[] buf, int len, long timeoutMs) throws IOException {
		long waited = 0; // ms slept: under Robolectric (android.* instrumented) the clock stands still
		int got = 0;
		try {
			while (got < len) {
				InputStream in = mFileInputStream;
				if (in == null) {
					return 4;
				}
				if (in.available() > 0) {
					int n = in.read(buf, got, Math.min(len - got, in.available()));
					if (n < 0) {
						return 4;
					}
					got += n;
				} else if (waited++ >= timeoutMs) {
					return 2;
				} else {
					Thread.sleep(1);
				}
			}
		} catch (InterruptedException e) {
			return 3;
		}
		return 0;
	}

	/**
	 * Fills the whole buffer.
	 *
	 * @return 0 read, 2 timeout, 4 I/O error
	 */
	public int read(byte[] buf, long timeoutMs) throws IOException {
		return read(buf, buf.length, timeoutMs);
	}

	/**
	 * Waits for input, then reads what is there, up to len bytes.
	 *
	 * @return the count read, -1 at end of input
	 * @throws IOException when the port is not open
	 */
	public int read(byte[] buf, int len) throws IOException {
		if (mFileInputStream == null) {
			throw new IOException("port not open");
		}
		return mFileInputStream.read(buf, 0, Math.min(len, buf.length));
	}

	/**
	 * Waits up to timeoutMs for the first byte, then reads until the buffer is full, no byte
	 * came for idleMs, or timeoutMs has passed.
	 *
	 * @return the count read (0 when none came)
	 * @throws IOException when the port is not open or fails
	 */
	public int read2(byte[] buf, int timeoutMs, long idleMs) throws IOException {
		long waited = 0; // ms slept: under Robolectric (android.* instrumented) the clock stands still
		long idle = 0;
		int got = 0;
		try {
			while (got < buf.length) {
				InputStream in = mFileInputStream;
				if (in == null) {
					throw new IOException("port not open");
				}
				if (in.available() > 0) {
					int n = in.read(buf, got, Math.min(buf.length - got, in.available()));
					if (n < 0) {
						break;
					}
					got += n;
					idle = 0;
				} else if (waited >= timeoutMs || (got > 0 && idle >= idleMs)) {
					break;
				} else {
					Thread.sleep(1);
					waited++;
					idle++;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return got;
	}

	/** Replaces the input stream (null drops it without closing). */
	public void setmFileInputStream(FileInputStream in) {
		mFileInputStream = in;
	}

	/** Replaces the output stream (null drops it without closing). */
	public void setmFileOutputStream(FileOutputStream out) {
		mFileOutputStream = out;
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}
}
