/*
 * Matches a USB device that has a CDC-ACM control interface (class COMM, subclass 2) and a data
 * interface, and exposes it as a single serial port. The prober calls isCdcAcm. The port's open
 * claims both interfaces, picks the bulk IN and OUT endpoints and raises DTR and RTS. Read and
 * write then use those endpoints until close releases them.
 */
package com.evretec.smartposapi.device.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Driver of a USB CDC-ACM device (communications interface class 2, subclass 2, with a data
 * interface of class 0x0A): one port over the data interface's bulk endpoints.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
	private static final int USB_SUBCLASS_ACM = 2;
	/**
	 * USB_TYPE_CLASS (0x20) with recipient 1 gives 0x21, a host-to-device class request aimed at
	 * an interface.
	 */
	private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01;
	private static final int SET_CONTROL_LINE_STATE = 0x22;
	/**
	 * Bit 0 is DTR and bit 1 is RTS, so 0x03 raises both.
	 */
	private static final int CONTROL_DTR_RTS = 0x03;

	private final UsbDevice mDevice;
	private final UsbSerialPort mPort = new CdcAcmSerialPort();

	CdcAcmSerialDriver(UsbDevice device) {
		mDevice = device;
	}

	/**
	 * @return true when the device has both a CDC-ACM control interface and a CDC data interface
	 */
	static boolean isCdcAcm(UsbDevice device) {
		return findInterface(device, UsbConstants.USB_CLASS_COMM) != null
				&& findInterface(device, UsbConstants.USB_CLASS_CDC_DATA) != null;
	}

	private static UsbInterface findInterface(UsbDevice device, int usbClass) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface intf = device.getInterface(i);
			// The subclass test applies only to the COMM class, so any CDC data interface matches;
			// the first match in interface order wins.
			if (intf.getInterfaceClass() == usbClass && (usbClass != UsbConstants.USB_CLASS_COMM
					|| intf.getInterfaceSubclass() == USB_SUBCLASS_ACM)) {
				return intf;
			}
		}
		return null;
	}

	@Override
	public UsbDevice getDevice() {
		return mDevice;
	}

	@Override
	public List<UsbSerialPort> getPorts() {
		return Collections.singletonList(mPort);
	}

	@Override
	public String toString() {
		return "CDC-ACM " + mDevice.getDeviceName();
	}

	private class CdcAcmSerialPort implements UsbSerialPort {
		private UsbDeviceConnection mConnection;
		private UsbInterface mControlInterface;
		private UsbInterface mDataInterface;
		private UsbEndpoint mReadEndpoint;
		private UsbEndpoint mWriteEndpoint;
		private UsbRequest mReadRequest;

		@Override
		public UsbSerialDriver getDriver() {
			return CdcAcmSerialDriver.this;
		}

		@Override
		public void open(UsbDeviceConnection connection) throws IOException {
			if (mConnection != null) {
				throw new IOException("Already open");
			}
			mControlInterface = findInterface(mDevice, UsbConstants.USB_CLASS_COMM);
			mDataInterface = findInterface(mDevice, UsbConstants.USB_CLASS_CDC_DATA);
			if (mControlInterface == null || mDataInterface == null) {
				throw new IOException("No CDC-ACM interfaces");
			}
			if (!connection.claimInterface(mControlInterface, true)
					|| !connection.claimInterface(mDataInterface, true)) {
				throw new IOException("Could not claim the interfaces");
			}
			// If one direction has several bulk endpoints, the last one found is kept.
			for (int i = 0; i < mDataInterface.getEndpointCount(); i++) {
				UsbEndpoint ep = mDataInterface.getEndpoint(i);
				if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
						mReadEndpoint = ep;
					} else {
						mWriteEndpoint = ep;
					}
				}
			}
			if (mReadEndpoint == null || mWriteEndpoint == null) {
				throw new IOException("No bulk endpoints");
			}
			mReadRequest = new UsbRequest();
			if (!mReadRequest.initialize(connection, mReadEndpoint)) {
				throw new IOException("Could not set up reading");
			}
			// Set only after every check passes, so an open that throws leaves mConnection null
			// and read and write keep refusing.
			mConnection = connection;
			// DTR and RTS on: many devices send nothing until the host is there.
			connection.controlTransfer(USB_RT_ACM, SET_CONTROL_LINE_STATE, CONTROL_DTR_RTS,
					mControlInterface.getId(), null, 0, 5000);
		}

		@Override
		public void close() throws IOException {
			if (mConnection == null) {
				throw new IOException("Already closed");
			}
			// Undoes open in reverse: the read request, then both interfaces, then the connection;
			// clearing mConnection lets open run again.
			mReadRequest.cancel();
			mReadRequest.close();
			mConnection.releaseInterface(mDataInterface);
			mConnection.releaseInterface(mControlInterface);
			mConnection.close();
			mConnection = null;
		}

		@Override
		public int read(byte[] dest, int timeoutMs) throws IOException {
			// A local copy keeps the null check and the later requestWait on the same connection.
			UsbDeviceConnection connection = mConnection;
			if (connection == null) {
				throw new IOException("Not open");
			}
			// One packet a request: the device ends each transfer with a short packet.
			int len = Math.min(dest.length, mReadEndpoint.getMaxPacketSize());
			// The buffer spans dest[0..len), so its position after completion is the byte count;
			// with 64-byte packets and a 4096-byte dest, at most 64 come back.
			ByteBuffer buf = ByteBuffer.wrap(dest, 0, len);
			if (!mReadRequest.queue(buf)) {
				throw new IOException("Could not queue the read");
			}
			UsbRequest done;
			try {
				// A timeout of 0 or less waits with no limit.
				done = timeoutMs > 0 ? connection.requestWait(timeoutMs) : connection.requestWait();
			} catch (TimeoutException e) {
				// Nothing came in time: cancel, and take back the request (with what came since).
				mReadRequest.cancel();
				done = connection.requestWait();
			}
			if (done == null) {
				throw new IOException("Read failed");
			}
			return buf.position();
		}

		@Override
		public int write(byte[] src, int timeoutMs) throws IOException {
			UsbDeviceConnection connection = mConnection;
			if (connection == null) {
				throw new IOException("Not open");
			}
			int offset = 0;
			while (offset < src.length) {
				// Each bulkTransfer sends at most one packet; 150 bytes over a 64-byte endpoint go
				// as 64, 64, 22.
				int len = Math.min(src.length - offset, mWriteEndpoint.getMaxPacketSize());
				byte[] packet = new byte[len];
				System.arraycopy(src, offset, packet, 0, len);
				int n = connection.bulkTransfer(mWriteEndpoint, packet, len, timeoutMs);
				if (n <= 0) {
					throw new IOException("Write failed after " + offset + " of " + src.length
							+ " bytes");
				}
				// Advancing by n rather than len makes the next packet start with any bytes the
				// device did not take.
				offset += n;
			}
			return offset;
		}
	}
}
