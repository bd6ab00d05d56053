package com.evretec.smartposapi.ped;

import android.content.Context;
import android.util.Log;

import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.utils.StringUtil;

/**
 * A touch-screen PIN entry session of SafetyPed, on its own thread: polls the K21's touch state
 * (1A 2D), reports each key with onInput, and on Enter asks the K21 for the PIN block (1A 1A,
 * the PIN stays in the K21) and reports it with onConfirm; Cancel ends in onCancel, a timeout or
 * a fault in onError. It leaves touch mode before it reports that final event, so that the
 * listener may start the next entry from it.
 * <p>The touch state the K21 answers (1A 2D): state (1 byte), PIN length so far (1), key (1).
 * States: 00 nothing new, 01 a key was pressed (key: '*' for a digit when the PIN is encrypted,
 * the digit '0'..'9' when it is not, 'B' backspace, 'R' clear), 02 Enter, 03 Cancel, 04 timeout,
 * FF no entry under way.
 * <p>cancel() ends the session with onCancel; an interrupt() alone (a newer session took over)
 * ends it silently and leaves the touch mode to the newer one.
 */
public class TouchPedAsynTask extends Thread {

	private static final String TAG = TouchPedAsynTask.class.getSimpleName();
	/** Time between two reads of the touch state, in ms. */
	private static final int POLL_MS = 100;

	static final int STATE_KEY = 0x01;
	static final int STATE_ENTER = 0x02;
	static final int STATE_CANCEL = 0x03;
	static final int STATE_TIMEOUT = 0x04;
	static final int STATE_NO_ENTRY = 0xFF;

	protected final Context context;
	private final int keyIndex;
	private final int desType;
	private final int keysType;
	private final byte pinblockType;
	private final String pan;
	private final byte[] random;
	private final boolean encrypted;
	private final OperationPedListener listener;

	private volatile boolean cancelled = false;
	private volatile boolean stopGetStatus = false;

	/**
	 * @param context the caller's context
	 * @param keyIndex the PIN key's index
	 * @param desType the cipher of the PIN block (1A 1A's last byte)
	 * @param keysType where the key and PIN are (4, 5, 7: the PIN entered on the touch screen,
	 *                 with a 3DES, SM4 or AES key)
	 * @param pinblockType the PIN block format (SafetyPed.PIN_BLOCK_*, Ped.ALGORITHMTYPE_*)
	 * @param pan the card number
	 * @param random data for the random-filled or CBC formats, or null
	 * @param encrypted whether the PIN stays in the K21 and only its block is reported
	 * @param listener receives the events
	 */
	public TouchPedAsynTask(Context context, int keyIndex, int desType, int keysType, byte pinblockType,
			String pan, byte[] random, boolean encrypted, OperationPedListener listener) {
		this.context = context;
		this.keyIndex = keyIndex;
		this.desType = desType;
		this.keysType = keysType;
		this.pinblockType = pinblockType;
		this.pan = pan;
		this.random = random;
		this.encrypted = encrypted;
		this.listener = listener;
	}

	/**
	 * Ends the session: the thread stops polling, leaves touch mode and reports onCancel.
	 */
	public void cancel() {
		cancelled = true;
	}

	/**
	 * @param stop true while the screen is off and the K21 has given up the touch panel: the
	 *             touch state is not read until false again
	 */
	public void setStopGetStatus(boolean stop) {
		stopGetStatus = stop;
	}

	@Override
	public void run() {
		boolean leave = true;
		Runnable last = null;
		StringBuilder plainPin = new StringBuilder();
		try {
			while (!cancelled) {
				byte[] st = stopGetStatus ? null : Ped.getInstance().getTouchScreenState();
				if (st != null && st.length >= 3 && !cancelled) {
					int len = st[1] & 0xFF;
					switch (st[0] & 0xFF) {
						case STATE_KEY:
							if (st[2] >= '0' && st[2] <= '9') {
								plainPin.append((char) st[2]);
							} else if (st[2] == 'B' && plainPin.length() > 0) {
								plainPin.setLength(plainPin.length() - 1);
							} else if (st[2] == 'R') {
								plainPin.setLength(0);
							}
							listener.onInput(len, st[2]);
							break;
						case STATE_ENTER:
							last = confirm(len, plainPin.toString());
							return;
						case STATE_CANCEL:
							last = listener::onCancel;
							return;
						case STATE_TIMEOUT:
							last = () -> listener.onError(PedConstant.ERROR_CODE_TIME_OUT);
							return;
						case STATE_NO_ENTRY:
							last = () -> listener.onError(PedConstant.ERROR_CODE_OTHER);
							return;
						default:
							break;
					}
				}
				Thread.sleep(POLL_MS);
			}
			last = listener::onCancel;
		} catch (InterruptedException e) {
			if (cancelled) {
				last = listener::onCancel;
			} else {
				leave = false;
			}
		} catch (SDKException e) {
			Log.e(TAG, "touch state: " + e.getErrCode());
			last = () -> listener.onError(PedConstant.ERROR_CODE_OTHER);
		} finally {
			if (leave) {
				try {
					leaveTouchMode();
				} catch (RuntimeException e) {
					Log.e(TAG, "leaveTouchMode: " + e);
				}
			}
			if (last != null) {
				last.run();
			}
		}
	}

	/**
	 * @return the final event of an Enter: the PIN block is asked for while the K21 still holds
	 *         the entry
	 */
	private Runnable confirm(int len, String plainPin) {
		if (len == 0) {
			return () -> listener.onConfirm(null, true);
		}
		if (!encrypted) {
			return () -> listener.onConfirm(plainPin.getBytes(), false);
		}
		String block;
		try {
			block = Ped.getInstance().encryptPIN(keyIndex, keysType, pinblockType, pan.getBytes(), "", random, (byte) desType);
		} catch (SDKException | PINPADException e) {
			Log.e(TAG, "encryptPIN: " + e);
			return () -> listener.onError(PedConstant.ERROR_CODE_ENCRYPT_FAIL);
		}
		if (StringUtil.isEmpty(block)) {
			return () -> listener.onError(PedConstant.ERROR_CODE_CIPHER_NULL);
		}
		byte[] pinBlock = StringUtil.hexStr2Bytes(block);
		return () -> listener.onConfirm(pinBlock, false);
	}

	/**
	 * Leaves SafetyPed's touch mode: releases the touch panel and restores the status bar, Home
	 * key and touch-panel owner.
	 */
	protected void leaveTouchMode() {
		SafetyPed.setTouchPinModel(context, false);
	}
}
