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

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}
}
