package com.evretec.smartposapi.ped;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.evretec.SoSDKManager;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.utils.StringUtil;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PedTouchPin class, used to initiate a session of PIN acquisition on a remapped keypad layout.
 */
@Deprecated
public class PedTouchPin{
	private static final String TAG = PedTouchPin.class.getSimpleName();
	private static final boolean D = false;
	
	/**
	 * Input exception
	 */
	public static final int ERROR_CODE_INPUT_EXECPTION = -1;
	/**
	 * input timedout
	 */
	public static final int ERROR_CODE_TIME_OUT = -2;
	/**
	 *plaintext pin null
	 */
	public static final int ERROR_CODE_PLAIN_NULL = -3;
	/**
	 * Pin encryption failed results empty or errored
	 */
	public static final int ERROR_CODE_ENCRYPT_FAIL = -4;

	/**
	 * Cryptogram is empty
	 */
	public static final int ERROR_CODE_CIPHER_NULL = -5;
	/**
	 * Other exceptions
	 */
	public static final int ERROR_CODE_OTHER = 0xFF;
	
	/**
	 * number key
	 */
	public static final String TAG_NUM = "N";
	/**
	 * delete button
	 */
	public static final String TAG_DEL = "B";
	/**
	 * cancel button
	 */
	public static final String TAG_CANCEL = "C";
	/**
	 * confirm button
	 */
	public static final String TAG_CONF = "E";


	/**
	 * default key
	 */
	public static final String TAG_DEF = "Z";

	/**
	 * Horizontal line separator ("-")
	 */
	public static final String SEPARATOR_HORIZONTAL_LINE = "-";
    /**
	 * Vertical line separator ("|")
	 */
	public static final String SEPARATOR_VERTICAL_LINE = "|";
	
	/**
	 * This is the regex form of the vertical line, for String.split. A bare "|" as a pattern
	 * matches the empty string and would split between every character.
	 */
	public static final String SEPARATOR_VERTICAL_LINE_DE = "\\|";

	private static Context mContext;
	/**
	 * Ten digit keys plus delete, confirm and cancel. This matches the 13 areas built by
	 * getAllBtnCoordStr and the length of the layout returned by parseRandomKeyBoard.
	 */
	private final int keyNum = 13;
	private int timeout_ms = 60 * 1000;

	private static PedTouchPin self = null;
	private List<KeyCoord> keyCoords = new ArrayList<KeyCoord>();
	private static SharedPreferences mPreferences = null;
	private static TouchPinAsynTask mTask = null;
	
	private static boolean mStatusBarState = false;
	private static boolean isSleepUseBroadcast = false;
	private static PowerManager.WakeLock mWakeLock = null;
	// The default is support/proc/gt1x_debug file
	private static boolean isSupportProcFile = true;
	private static PowerWatchThread mPowerThread = null;
	
	/**
	 * get object instance
	 * 
	 * @param context
	 * @return the shared instance
	 */
	@Deprecated
	public static PedTouchPin getInstance(Context context) {
		// Only the first call's context is kept; later callers get the same instance with that
		// context. Mode 0 is Context.MODE_PRIVATE.
		if (self == null) {
			self = new PedTouchPin();
			mContext = context;
			if (mPreferences == null) {
				mPreferences = context.getSharedPreferences("PinPadConfig", 0);
			}
		}
		return self;
	}
	
	/**
	 * Take over the touch screen and use the custom layout for PIN input.
	 * 
	 * @param keyIndex key index, 1 to 100
	 * @param pan      main account number
	 * @param pinLengths    allowed PIN lengths
	 * @param listener call back interface
	 * @throws PINPADException
	 * @deprecated
	 * This method uses the fixed algorithm mode 3;
	 * {@link #startPinInput(int, String, byte[], Bundle, OperationPedListener)} takes the settings from a Bundle.
	 */
	@Deprecated
	public void startPinInput(int keyIndex, String pan, byte[] pinLengths,
							  OperationPedListener listener) throws PINPADException {
		Log.d(TAG, "startPinInput=" + keyIndex);
		if (keyIndex < 1 || keyIndex > 100) {
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_KEYIDX_INVALID);
		}
		if (pan == null) {
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PAN_ERROR);
		}
		if (pinLengths == null) {
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_KEY_LENGTH);
		}
		if (pinLengths == null) {
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PARAM_ERROR);
		}
		if (timeout_ms < 0) {
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PARAM_ERROR);
		}
		setTouchPinModel(mContext, true);
		// The key length is ordered from small to large
		Arrays.sort(pinLengths);
		Log.i(TAG, "pin max= " + showLength(pinLengths));
		// Separate the length with |
		String pinLength = "";
		for (int i = 0; i < pinLengths.length; i++) {
			pinLength += pinLengths[i] + SEPARATOR_VERTICAL_LINE;
		}
		// Drops the trailing separator: {6, 4, 12} sorts to 4, 6, 12 and becomes "4|6|12". An
		// empty array leaves "", and the guard keeps it from reaching substring(0, -1).
		if (!StringUtil.isEmpty(pinLength)) {
			pinLength = pinLength.substring(0, pinLength.length() - 1);
		}
		try {
			// The timeout is sent in whole seconds, so 60000 ms becomes 60. The mode byte here is
			// always 0xFF.
			Log.i(TAG, "pinLength=" + pinLength);
			// Take over the touch screen
			boolean result = Ped.getInstance().takeoverTouchScreen(pinLength.getBytes(), timeout_ms / 1000, (byte) 0xFF);
			Log.d(TAG, "takeoverTouchScreen=" + result);
		} catch (SDKException e1) {
			e1.printStackTrace();
			setTouchPinModel(mContext, false);
			throw new PINPADException(e1.getErrCode());
		}
		if (mTask != null) {
			mTask.interrupt();
		}
		mTask = null;
		if (mTask == null) {
			mTask = new TouchPinAsynTask(mContext,
					keyIndex,
					3,
					pan,
					true,
					keyCoords,
					listener);
		}
		mTask.start();
	}
	
	/**
	 * Take over the touch screen and use the custom layout for PIN input, with settings from a Bundle.
	 * <p/><u>Parameter management:</u><br/>
	 * <ul>
	 * <li>sleepBroadcast: watch sleep and wake-up by broadcast instead of a polling thread (default false)</li>
	 * <li>pinAlgMode: algorithm mode (default 3)</li>
	 * <li>keysType: key type (default 4)</li>
	 * <li>desType: DES type (default 1)</li>
	 * <li>random: random data, may be absent</li>
	 * <li>encrypted: whether the PIN is encrypted (default true)</li>
	 * </ul>
	 *
	 * @param keyIndex    key index, 1 to 100
	 * @param pan         main account number
	 * @param pinLengths  PIN length array
	 * @param param       extras
	 * @param listener    Realize the interface callback method
	 */
	@Deprecated
	public void startPinInput(int keyIndex, String pan, byte[] pinLengths, Bundle param, OperationPedListener listener) throws PINPADException {
		Log.d(TAG, "startPinInput=" + keyIndex + ", " + showLength(pinLengths));
		if (keyIndex < 1 || keyIndex > 100) {
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_KEYIDX_INVALID);
		}
		if (pan == null) {
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PAN_ERROR);
		}
		if (pinLengths == null) {
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_KEY_LENGTH);
		}
		if (pinLengths == null) {
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PARAM_ERROR);
		}
		if (timeout_ms < 0) {
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PARAM_ERROR);
		}

		// param must not be null. setTouchPinModel(false) reads this same flag to stop watching,
		// so it must not change while input is running.
		isSleepUseBroadcast = param.getBoolean("sleepBroadcast", false);
		Log.d(TAG, "sleepBroadcast:" + isSleepUseBroadcast);
		setTouchPinModel(mContext, true);
		Arrays.sort(pinLengths);
		Log.d(TAG, "pinAlgMode:" + param.getInt("pinAlgMode"));
		Log.d(TAG, "keysType:" + param.getInt("keysType"));
		byte[] random = param.getByteArray("random");
		if (random != null)
			Log.d(TAG, "random:" + StringUtil.byte2HexStr(random));
		Log.d(TAG, "desType:" + param.getInt("desType"));
		// Separate the length with |
		String pinLength = "";
		for (int i = 0; i < pinLengths.length; i++) {
			pinLength += pinLengths[i] + SEPARATOR_VERTICAL_LINE;
		}
		if (!StringUtil.isEmpty(pinLength)) {
			pinLength = pinLength.substring(0, pinLength.length() - 1);
		}
		boolean isEncrypted = param.getBoolean("encrypted", true);
		Log.d(TAG, "encrypted:" + isEncrypted);
		// Mode byte sent with the takeover: 0xFF when the PIN is to be encrypted, 0 otherwise.
		int finalMode = isEncrypted ? 0xFF : 0;
		try {
			Log.i(TAG, "pinLength=" + pinLength);
			// Take over the touch screen
			boolean result = Ped.getInstance().takeoverTouchScreen(pinLength.getBytes(), timeout_ms / 1000, (byte) finalMode);
			Log.d(TAG, "takeoverTouchScreen=" + result);
		} catch (SDKException e1) {
			e1.printStackTrace();
			setTouchPinModel(mContext, false);
			throw new PINPADException(e1.getErrCode());
		}
		// Only one task is kept. The previous one is interrupted before it is replaced.
		if (mTask != null) {
			mTask.interrupt();
		}
		mTask = null;
		if (mTask == null) {
			// Missing keys fall back to 3, 4 and 1. The byte cast keeps only the low 8 bits of
			// desType.
			mTask = new TouchPinAsynTask(mContext,
					keyIndex,
					param.getInt("pinAlgMode", 3),
					param.getInt("keysType", 4),
					(byte) param.getInt("desType", 1),
					pan,
					param.getByteArray("random"),
					isEncrypted,
					keyCoords,
					listener);
		}
		mTask.start();
	}
	
	/**
	 * Cancel PIN input: cancels the running PIN input task.
	 */
	@Deprecated
	public void cancelPinInput() {
		Log.d(TAG, "cancelPinInput()");
		
		if (mTask != null) {
			mTask.cancel();
			mTask.interrupt();
		}
		mTask = null;
	}

	/**
	 * Set the keypad layout and obtain the digit layout.
	 * <p/>
	 * The input holds the button coordinates as 16-bit values, high byte first, four values per button.
	 * The returned array holds one byte per key, offset by 0x30; positions 3, 7 and 11 hold 11.
	 *
	 * @param btnCoords button coordinates
	 *
	 * @return the key values of the layout
	 *
	 * @throws PINPADException
	 */
	@Deprecated
	public byte[] setPinPadLayout(byte[] btnCoords) throws PINPADException {
		Log.d(TAG, "setPinPadLayout=" + StringUtil.byte2HexStr(btnCoords));
		if (btnCoords == null) {
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PARAM_ERROR);
		}
		String btnCoordStr = getAllBtnCoordStr(obtainButtonIndexs(btnCoords));
		if (StringUtil.isEmpty(btnCoordStr)) {
			throw new NullPointerException();
		}
		try {
			Log.i(TAG, "touchScreenPinpad=" + btnCoordStr);
            // Any exception from the pinpad call or from parsing its reply becomes
            // PINPAD_CODE_ERR_OTHER.
            byte[] layout = Ped.getInstance().touchScreenPinpad((byte) 0x01, keyNum, btnCoordStr.getBytes());
            byte[] keyCoord = parseRandomKeyBoard(new String(layout));
            if (keyCoord == null)
                return null;
            return keyCoord;
        } catch (Exception e) {
            e.printStackTrace();
            throw new PINPADException(PINPADException.PINPAD_CODE_ERR_OTHER);
		}
	}
	
	/**
	 * Get key coordinates: joins each byte pair, high byte first, into one value.
	 */
	private int[] obtainButtonIndexs(byte[] b) {
		// Expects an even number of bytes. Each pair becomes one value, high byte first: 0x01 0x2C
		// gives 300.
		int index[] = new int[b.length / 2];
		for (int i = 0; i < b.length; i++) {
			int value;
			value = (b[i] & 0xFF) << 8;
			i++;
			value = value | (b[i] & 0xFF);
			if (i / 2 < index.length) {
				index[i / 2] = value;
			}
		}
		return index;
	}
	
	/**
	 * Get key coordinates of all buttons and record them in the key list.
	 */
	private String getAllBtnCoordStr(int[] b) {
		// Reads cells 0 to 14 at four values each, so b needs at least 60 values, which is 120
		// input bytes. Cells 11 and 13 are not used. Each call appends 13 more entries to
		// keyCoords, and none are removed.
		StringBuffer buffer = new StringBuffer();
		// Digit keys first, then delete, confirm and cancel; the numbers are the button cells of the layout
		String btnStr = getBtnCoordString(TAG_NUM, b, 0);
		addKeyCoordToList(btnStr);
		buffer.append(btnStr + SEPARATOR_HORIZONTAL_LINE);
		btnStr = getBtnCoordString(TAG_NUM, b, 1);
		addKeyCoordToList(btnStr);
		buffer.append(btnStr + SEPARATOR_HORIZONTAL_LINE);
		btnStr = getBtnCoordString(TAG_NUM, b, 2);
		addKeyCoordToList(btnStr);
		buffer.append(btnStr + SEPARATOR_HORIZONTAL_LINE);
		btnStr = getBtnCoordString(TAG_NUM, b, 4);
		addKeyCoordToList(btnStr);
		buffer.append(btnStr + SEPARATOR_HORIZONTAL_LINE);
		btnStr = getBtnCoordString(TAG_NUM, b, 5);
		addKeyCoordToList(btnStr);
		buffer.append(btnStr + SEPARATOR_HORIZONTAL_LINE);
		btnStr = getBtnCoordString(TAG_NUM, b, 6);
		addKeyCoordToList(btnStr);
		buffer.append(btnStr + SEPARATOR_HORIZONTAL_LINE);
		btnStr = getBtnCoordString(TAG_NUM, b, 8);
		addKeyCoordToList(btnStr);
		buffer.append(btnStr + SEPARATOR_HORIZONTAL_LINE);
		btnStr = getBtnCoordString(TAG_NUM, b, 9);
		addKeyCoordToList(btnStr);
		buffer.append(btnStr + SEPARATOR_HORIZONTAL_LINE);
		btnStr = getBtnCoordString(TAG_NUM, b, 10);
		addKeyCoordToList(btnStr);
		buffer.append(btnStr + SEPARATOR_HORIZONTAL_LINE);
		btnStr = getBtnCoordString(TAG_NUM, b, 12);
		addKeyCoordToList(btnStr);
		buffer.append(btnStr + SEPARATOR_HORIZONTAL_LINE);
		btnStr = getBtnCoordString(TAG_DEL, b, 7);
		addKeyCoordToList(btnStr);
		buffer.append(btnStr + SEPARATOR_HORIZONTAL_LINE);
		btnStr = getBtnCoordString(TAG_CONF, b, 14);
		addKeyCoordToList(btnStr);
		buffer.append(btnStr + SEPARATOR_HORIZONTAL_LINE);
		btnStr = getBtnCoordString(TAG_CANCEL, b, 3);
		addKeyCoordToList(btnStr);
		buffer.append(btnStr + SEPARATOR_HORIZONTAL_LINE);
		return buffer.toString();
	}
	
	/**
	 * Add coordinate key-value pairs.
	 */
	private void addKeyCoordToList(String btnStr) {
		KeyCoord keyCoord = new KeyCoord(btnStr);
		keyCoords.add(keyCoord);
	}
	
	/**
	 * Get the button string.
	 */
	private String getBtnCoordString(String str, int[] b, int index) {
		Log.i(TAG, "getBtnCoordString: " + getBtnCoordinate(b, index));
		// Produces "tag|Z|x1|y1|x2|y2", e.g. "N|Z|0|0|100|80". getAllBtnCoordStr joins these with
		// "-" and leaves one trailing "-".
		return str + SEPARATOR_VERTICAL_LINE + TAG_DEF + SEPARATOR_VERTICAL_LINE
				+ getBtnCoordinate(b, index);
	}
	
	/**
	 * Get the button coordinates.
	 */
	private String getBtnCoordinate(int[] b, int index) {
		// Takes four consecutive values per cell; cell 2 reads b[8] to b[11].
		return b[index * 4] + SEPARATOR_VERTICAL_LINE + b[index * 4 + 1] + SEPARATOR_VERTICAL_LINE
				+ b[index * 4 + 2] + SEPARATOR_VERTICAL_LINE + b[index * 4 + 3];
	}
	
	/**
	 * Analytical keyboard information.
	 */
	private byte[] parseRandomKeyBoard(String str) {
		Log.d(TAG, "parseRandomKeyBoard=" + str);
		byte[] buffer = new byte[keyNum];
		List<Integer> keyNums = new ArrayList<Integer>();
		// Each reply entry has the form tag|value|x1|y1|x2|y2, e.g. "N|7|0|0|100|80". Only N
		// entries whose area is known add a digit, and they are added in reply order.
		String[] keys = str.split(SEPARATOR_HORIZONTAL_LINE);
		Log.i(TAG, "coord nums:" + keys.length);
		for (int i = 0; i < keys.length; i++) {
			String coord[] = keys[i].split(SEPARATOR_VERTICAL_LINE_DE);
			for (int j = 0; j < keyCoords.size(); j++) {
				KeyCoord keyCoord = keyCoords.get(j);
				// Coordinates are compared as decimal text, so the reply must format them exactly
				// as getBtnCoordinate did; "80" and "080" do not match. For N entries the first
				// matching area in keyCoords is used.
				if (!keyCoord.getStartX().equals(coord[2])) {
					continue;
				} else if (!keyCoord.getStartY().equals(coord[3])) {
					continue;
				} else if (!keyCoord.getEndX().equals(coord[4])) {
					continue;
				} else if (!keyCoord.getEndY().equals(coord[5])) {
					continue;
				} else if (TAG_NUM.equals(coord[0])) {
					keyNums.add(Integer.parseInt(coord[1]));
					keyCoords.get(j).setKeyValue((byte) Integer.parseInt(coord[1]));
					Log.d(TAG, "coord=" + coord[1]);
					break;
				}
			}
		}
		// Fill positions 3, 7 and 11 with 11
		keyNums.add(3, 11);
		keyNums.add(7, 11);
		keyNums.add(11, 11);
		for (int i = 0; i < buffer.length; i++) {
			// offset by '0' (0x30)
			buffer[i] = (byte) (keyNums.get(i) + 0x30);
		}
		Log.i(TAG, "return coords=" + StringUtil.byteToStr(buffer));
		return buffer;
	}
	
	/**
	 * Save the PIN lengths.
	 * 
	 * @param pinLength
	 */
	@Deprecated
	public void setPinLength(byte[] pinLength) {
		// Needs getInstance first, which creates mPreferences. Lengths are stored as a count plus
		// one entry each: {4, 6} gives KeyLength=2, Length0=4 and Length1=6.
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt("KeyLength", pinLength.length);
		for (int i = 0; i < pinLength.length; i++) {
			editor.putInt("Length" + i, pinLength[i]);
		}
		editor.commit();
	}
	
	/**
	 * Get the saved PIN lengths.
	 * 
	 * @return the lengths, or null if none are saved
	 */
	@SuppressWarnings("unused")
	private byte[] getPinLength() {
		byte[] pinLength = null;
		if (mPreferences != null) {
			// -1 means nothing was saved, and null is returned.
			int keyNum = mPreferences.getInt("KeyLength", -1);
			if (keyNum != -1) {
				pinLength = new byte[keyNum];
				for (int i = 0; i < keyNum; i++) {
					pinLength[i] = (byte) mPreferences.getInt("Length" + i, -1);
				}
			}
		}
		return pinLength;
	}

	/**
	 * Set up touch screen mode: switch Home key; switch status bar; K21 use of the touch panel;
	 * watch screen sleep and wake-up. Leaving the mode also releases the touch screen.
	 * 
	 * @param context
	 * @param enabled
	 */
	@Deprecated
	public static void setTouchPinModel(Context context, boolean enabled) {
		Log.d(TAG, "setTouchPinModel(" + enabled + ")");
		SoSDKManager sdkManager = (SoSDKManager) context
				.getSystemService("SoSDKService");
		try {
            if (!enabled) {
                Ped.getInstance().releaseTouchScreen();
                // Stops watching the same way it was started, chosen by isSleepUseBroadcast.
                // Unregistering a receiver that was never registered throws
                // IllegalArgumentException, which is not caught here.
                if (isSleepUseBroadcast) {
                    context.unregisterReceiver(mPowerReceiver);
                } else {
                    if (mPowerThread != null) {
                        mPowerThread.stopRequested = true;
                        mPowerThread.interrupt();
                        mPowerThread = null;
                    }
                }
            } else {
                if (isSleepUseBroadcast) {
                    context.registerReceiver(mPowerReceiver, getFilter());
                } else {
                    if (mPowerThread == null) {
                        mPowerThread = new PowerWatchThread();
                        mPowerThread.start();
                    }
                }
            }
            // The status bar state is saved before it is forced on, so that leaving the mode can
            // restore it; saving it afterwards would store the forced value. This reads mContext,
            // so getInstance must have run first.
            if (enabled) {
                getStatusBarState();
            }
            sdkManager.setStatusbarState(enabled ?  enabled : mStatusBarState);
            sdkManager.setKeyHomeState(enabled);
            sdkManager.setK21UsingTP(enabled);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (SDKException e) {
            e.printStackTrace();
		}
	}
	
	/**
	 * Acquire a wake lock that keeps the screen on. (Not used)
	 */
	@SuppressWarnings("unused")
	private static void unlockSystemScreen() {
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DPA");
		mWakeLock.acquire();
	}
	
	/**
	 * Release the wake lock. (Not used)
	 */
	@SuppressWarnings("unused")
	private static void releaseScreenLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	/**
	 * Save the current status bar state.
	 */
	private static void getStatusBarState() {
		SoSDKManager sdkManager = (SoSDKManager)mContext
				.getSystemService("SoSDKService");
		try {
			mStatusBarState = sdkManager.getStatusbarState();
			Log.d(TAG, "status bar state=" + mStatusBarState);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Compare two PIN length arrays element by element.
	 */
	@SuppressWarnings("unused")
	private boolean comparePinLength(byte[] typeLen, byte[] keyLen) {
		boolean result = false;
		if (typeLen == null || keyLen == null) {
			return result;
		} else if (typeLen.length != keyLen.length) {
			return result;
		}
		for (int i = 0; i < typeLen.length; i++) {
			if (typeLen[i] != keyLen[i]) {
				return result;
			}
		}
		return true;
	}
	
	/**
	 * Print the PIN lengths separated by spaces.
	 */
	private String showLength(byte[] keyLen) {
		// {4, 6} gives "4 6 " with a trailing space.
		String desc = "";
		for (int i = 0; i < keyLen.length; i++) {
			desc += keyLen[i] + " ";
		}
		return desc;
	}
	
	/**
	 * Switch touch screen configuration of screen on and screen off status.
	 * 
	 * @param isK21Screen
	 */
	private static void switchTouchScreen(boolean isK21Screen) {
		Log.d(TAG, "switchTouchScreen: isK21Screen=" + isK21Screen);
		try {
			// Set the state of K21 using TP
			setK21UsingTP(isK21Screen);
			Thread.sleep(100);
			// Get authority first, sleep for 100 and then set
			Ped.getInstance().switchInterruptTouchScreen(isK21Screen ? 0 : 1);
			// The task stops polling status while the screen is off and resumes on wake.
			if (mTask != null) {
				mTask.setStopGetStatus(isK21Screen ? false : true);
			}
		} catch (SDKException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Set whether K21 uses the touch panel.
	 * 
	 * @param isK21Screen true to let K21 use the touch panel
	 */
	private static void setK21UsingTP(boolean isK21Screen) {
		SoSDKManager sdkManager = (SoSDKManager) mContext
				.getSystemService("SoSDKService");
		try {
			// If you need to take over TP,true, give up TP,false
			boolean oldState = sdkManager.getK21UsingTPState();
			Log.d(TAG, "setK21UsingTP: isK21Screen=" + isK21Screen + " state=" + oldState);
			sdkManager.setK21UsingTP(isK21Screen);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Use to judge whether TP processing is complete. If it is completed, you can take over TP and use state ready.
	 * Returns true to indicate that the screen is ready to take over TP control.
	 * Falls back to PowerManager.isScreenOn when /proc/gt1x_debug can't be used.
	 * 
	 * @return whether the touch panel is ready
	 */
	@Deprecated
	public static boolean getScreenPrepareStatus() {
		FileReader fr = null;
		char[] buf = new char[512];
		try {
			fr = new FileReader("/proc/gt1x_debug");
			int len;
			// Reads in 512-character chunks and looks for the marker in each chunk on its own. A
			// state of "0" counts as ready.
			while ((len = fr.read(buf)) != -1) {
				String value = new String(buf, 0, len);
				if (value.contains("EvretecTpState=")) {
					int startIndex = value.indexOf("EvretecTpState=") + "EvretecTpState=".length();
					String state = value.substring(startIndex, startIndex + 1);
					Log.d(TAG, "getScreenStatus: state={" + state + "}");
					fr.close();
					return state.equalsIgnoreCase("0") ? true : false;
				}
			}
			// When there is no GT1X, use sAPI
			Log.e(TAG, "getScreenPrepareStatus: unsupport proc gt1x_debug, use PowerManager.isScreenOn");
			PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			fr.close();
			// With no marker in the file, the screen-on state is used as the readiness result.
			isSupportProcFile = false;
			return powerManager.isScreenOn();
		} catch (IOException e) {
			Log.e(TAG, "getScreenPrepareStatus: get state error, use PowerManager.isScreenOn");
			PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return powerManager.isScreenOn();
		}
	}
	
	/**
	 * Screen on/off filter for mPowerReceiver.
	 */
	private static IntentFilter getFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		return filter;
	}
	
	/**
	 * Broadcast Receiver, which monitors whether sleep and wake-up occur.
	 * When sleep occurs, broadcast processing occurs to cancel TP control and release TP;
	 * When the wake-up occurs, the TP control is taken over.
	 */
	private static BroadcastReceiver mPowerReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d(TAG, "onReceive: action=" + action);
			if (action == Intent.ACTION_SCREEN_OFF) {
				Log.e(TAG, "onReceive: screen off");
				// onReceive runs on the main thread, so the handoff, with its 100 ms wait, runs on
				// a new thread.
				new Thread(new Runnable() {

					@Override
					public void run() {
						switchTouchScreen(false);
					}
				}).start();
			} else if (action == Intent.ACTION_SCREEN_ON) {
				Log.e(TAG, "onReceive: screen on");
				new Thread(new Runnable() {
					
					private int screenCheckCount = 0;
					
					@Override
					public void run() {
						setK21UsingTP(true);
						// The default is 0 to start checking
						while (true) {
							// Loops until the panel has been ready on two checks. If it never
							// reports ready, this thread keeps polling.
							boolean getScreenStat = getScreenPrepareStatus();
							Log.d(TAG, "run: getScreenStat=" + getScreenStat);
							if (getScreenStat) {
								// Take over TP on each of 2 ready checks, 280 milliseconds apart
								if (screenCheckCount++ < 0) {
									continue;
								}
								switchTouchScreen(true);
								if (screenCheckCount == 2) {
									return;
								}
							}
							try {
								Thread.sleep(250 + 30);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
			}
		}
	};
	
	/**
	 * Polls the screen state and hands the touch panel over on sleep and wake-up.
	 */
	private static class PowerWatchThread extends Thread {

		private boolean isScreenOn = true;
		private boolean isScreenOff = false;
		private boolean stopRequested = false;
		
		@Override
		public void run() {
			PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
			int screenCheckCount = 0;
			// Screen off is handled once per off period, guarded by isScreenOff. Wake-up needs two
			// ready passes before the flags flip back, and the counter starts over at each screen
			// off.
			while (!stopRequested) {
				boolean nowScreenOn = powerManager.isScreenOn();
				Log.d(TAG, "run: isScreenOn=" + nowScreenOn);
				if (!nowScreenOn && !isScreenOff) {
					isScreenOff = true;
					isScreenOn = false;
					switchTouchScreen(false);
					screenCheckCount = 0;
				}
				// Stop is checked between steps, so a stop request made during a pass skips the
				// remaining handoff. interrupt() from setTouchPinModel cuts the sleep short.
				if(stopRequested)
					break;
				if (nowScreenOn && !isScreenOn) {
					boolean getScreenStat = getScreenPrepareStatus();
					Log.d(TAG, "run: getScreenStat=" + getScreenStat);
					setK21UsingTP(true);
					if (getScreenStat) {
						Log.e(TAG, "run: cnt=" + screenCheckCount);
						if (screenCheckCount++ >= 0) {
							switchTouchScreen(true);
							if (screenCheckCount == 2) {
								isScreenOn = true;
								isScreenOff = false;
								screenCheckCount = 0;
							}
						}
					}
				}
				Log.e(TAG, "run: isScreenOn=" + isScreenOn + " isScreenOff=" + isScreenOff);
				if(stopRequested)
					break;
				// The receiver's interval of 280 milliseconds plus 40 milliseconds
				try {
					Thread.sleep(250 + 30 + 40);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Coordinates of one key area and its key value.
	 */
	@Deprecated
	class KeyCoord {
		private String startX;
		private String startY;
		private String endX;
		private String endY;
		private byte keyValue = 0;
		
		/**
		 * Expects at least six "|"-separated fields, as built by getBtnCoordString; fields 2 to 5
		 * are the area. The coordinates are kept as text so they can be matched against the reply
		 * string.
		 */
		public KeyCoord(String btnStr) {
			String coord[] = btnStr.split(SEPARATOR_VERTICAL_LINE_DE);
			startX = coord[2];
			startY = coord[3];
			endX = coord[4];
			endY = coord[5];
		}

		public String getStartX() {
			return startX;
		}

		public void setStartX(String startX) {
			this.startX = startX;
		}

		public String getStartY() {
			return startY;
		}

		public void setStartY(String startY) {
			this.startY = startY;
		}

		public String getEndX() {
			return endX;
		}

		public void setEndX(String endX) {
			this.endX = endX;
		}

		public String getEndY() {
			return endY;
		}

		public void setEndY(String endY) {
			this.endY = endY;
		}

		public void setKeyValue(byte value) {
			this.keyValue = value;
		}

		public byte getKeyValue() {
			return keyValue;
		}
	}
}
