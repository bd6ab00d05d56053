package com.evretec.smartposapi.device.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the USB serial devices among those attached.
 */
public class UsbSerialProber {
	private static UsbSerialProber self = null;

	private UsbSerialProber() {
	}

	/**
	 * @return the prober that knows the CDC-ACM devices
	 */
	public static synchronized UsbSerialProber getDefaultProber() {
		if (self == null) {
			self = new UsbSerialProber();
		}
		return self;
	}

	/**
	 * @return a driver for each attached device that has a CDC-ACM serial port
	 */
	public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
		List<UsbSerialDriver> drivers = new ArrayList<UsbSerialDriver>();
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			if (CdcAcmSerialDriver.isCdcAcm(device)) {
				drivers.add(new CdcAcmSerialDriver(device));
			}
		}
		return drivers;
	}
}
