/*
 * Stand-in for the PIN service app (package com.evretec.pinservice, bound with the action
 * com.evretec.aidlserver.PinService): the remote online-PIN screen, written for this project from
 * the SDK's side of the AIDL (DeviceServiceEngine, PinPad, PinPadInputListener,
 * PinServiceListener). Its onBind gives the DeviceServiceEngine; tests bind it under Robolectric
 * (shadowOf(app).setComponentNameAndServiceForBindServiceForIntent with that binder).
 *
 * inputOnlinePin runs one entry on a thread, through the SDK's PinServiceListener: takes the
 * touch panel (lengths from "lenLimit", default {0,6}; "timeout" in s, default 60; "encrypted"),
 * reads the touch state until Enter, Cancel or a timeout (the state's layout is the K21's 1A 2D:
 * state, PIN length, key), reports each key with onInput, asks for the PIN block on Enter
 * (encryptPIN with the "pan", the "pinAlgMode" as the block format, 0 meaning format 0 (03), and
 * the "keysType" moved to its touch-screen form: 0 to 4, 3 to 5, 6 to 7) and confirms it; then
 * releases the panel. cancelPinRequest ends a running entry with onCancel.
 */
package com.evretec.pinservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.evretec.aidl.pinservice.DeviceServiceEngine;
import com.evretec.aidl.pinservice.PinPad;
import com.evretec.aidl.pinservice.PinPadInputListener;
import com.evretec.aidl.pinservice.PinServiceListener;

public class PinService extends Service {

	private static final String TAG = "PinService";
	private static final int ERROR_TIME_OUT = -2, ERROR_ENCRYPT_FAIL = -4, ERROR_OTHER = 0xFF;

	private volatile Thread entry = null;
	private volatile boolean cancelled = false;

	private final PinPad.Stub pinPad = new PinPad.Stub() {
		@Override
		public void inputOnlinePin(byte keyIndex, Bundle param, PinPadInputListener in, PinServiceListener sdk) {
			Bundle p = param == null ? new Bundle() : param;
			cancelled = false;
			entry = new Thread(() -> run(keyIndex & 0xFF, p, in, sdk), "PinServiceEntry");
			entry.start();
		}

		@Override
		public boolean cancelPinRequest() {
			Thread t = entry;
			if (t == null || !t.isAlive()) {
				return false;
			}
			cancelled = true;
			t.interrupt();
			return true;
		}
	};

	private final DeviceServiceEngine.Stub engine = new DeviceServiceEngine.Stub() {
		@Override
		public PinPad getPinPad() {
			return pinPad;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return engine;
	}

	private void run(int keyIndex, Bundle p, PinPadInputListener in, PinServiceListener sdk) {
		boolean encrypted = p.getBoolean("encrypted", true);
		int[] lens = p.getIntArray("lenLimit") != null ? p.getIntArray("lenLimit") : new int[]{0, 6};
		StringBuilder lengths = new StringBuilder();
		for (int l : lens) {
			lengths.append(lengths.length() > 0 ? "|" : "").append(l);
		}
		try {
			if (!sdk.takeoverTouchScreen(lengths.toString().getBytes(), p.getInt("timeout", 60), (byte) (encrypted ? 0xFF : 0))) {
				in.onError(ERROR_OTHER);
				return;
			}
			try {
				StringBuilder digits = new StringBuilder();
				while (!cancelled) {
					byte[] st = sdk.getTouchScreenState();
					int state = st == null || st.length < 3 ? 0 : st[0] & 0xFF;
					if (state == 0x01) {
						if (st[2] >= '0' && st[2] <= '9') {
							digits.append((char) st[2]);
						}
						in.onInput(st[1], st[2]);
					} else if (state == 0x02) {
						confirm(keyIndex, p, st[1], encrypted, digits.toString(), in, sdk);
						return;
					} else if (state == 0x03) {
						in.onCancel();
						return;
					} else if (state == 0x04 || state == 0xFF) {
						in.onError(state == 0x04 ? ERROR_TIME_OUT : ERROR_OTHER);
						return;
					}
					Thread.sleep(100);
				}
				in.onCancel();
			} catch (InterruptedException e) {
				in.onCancel();
			} finally {
				sdk.releaseTouchScreen();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "entry: " + e);
		}
	}

	private void confirm(int keyIndex, Bundle p, int len, boolean encrypted, String digits,
			PinPadInputListener in, PinServiceListener sdk) throws RemoteException {
		if (len == 0) {
			in.onConfirm(null, true);
			return;
		}
		if (!encrypted) {
			in.onConfirm(digits.getBytes(), false);
			return;
		}
		int keysType = p.getInt("keysType", 0);
		keysType = keysType == 0 ? 4 : keysType == 3 ? 5 : keysType == 6 ? 7 : keysType;
		int format = p.getInt("pinAlgMode", 0) == 0 ? 0x03 : p.getInt("pinAlgMode");
		String pan = p.getString("pan", "");
		String block = sdk.encryptPIN(keyIndex, keysType, format, pan.getBytes(), "");
		if (block == null || block.isEmpty()) {
			in.onError(ERROR_ENCRYPT_FAIL);
			return;
		}
		byte[] b = new byte[block.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(block.substring(2 * i, 2 * i + 2), 16);
		}
		in.onConfirm(b, false);
	}
}
