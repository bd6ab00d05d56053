/*
 * Drives PIN entry on a touch screen that Ped takes over. initPed hands the screen to Ped with the
 * PIN length limits, sends every button's rectangle, and maps the digit layout in Ped's reply back
 * to the caller's key IDs. startPinInput then checks the PIN options, maps them to Ped key and
 * cipher types, sets the status bar, home key and K21UsingTP states through SoSDKManager, and
 * starts one TouchPedAsynTask. While input runs, a polling thread or a screen on/off receiver
 * switches touch control off when the screen goes off and back on once the panel reports ready.
 * endInputPin cancels the task, releases the screen, restores the status bar and drops the
 * singleton, so the call order getInstance, isSupported, initPed, startPinInput, endInputPin
 * matters.
 */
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
import com.evretec.smartposapi.systemupdate.util.CommonHelper;
import com.evretec.smartposapi.systemupdate.util.CommonUtils;
import com.evretec.smartposapi.terminal.DeviceInfo;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.HardWareInfoUtil;
import com.evretec.utils.StringUtil;

import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instance fields hold one session's button layout and parameters, while static fields hold the
 * context, task and screen-watch state shared with the static helpers, the polling thread and the
 * receiver.
 */
public class SafetyPed {

    private static final String TAG = SafetyPed.class.getSimpleName();
    private static final boolean D = false;

     /**
     * 随机键盘确认键
     */
    private static final String TAG_CONF = "E";
    /**
     * 随机键盘取消键
     */
    private static final String TAG_CANCEL = "C";
    /**
     * 随机键盘退格键
     */
    private static final String TAG_DEL = "B";

    /**
     * 随机键盘清除键;
     */
    private static final String TAG_DEL_ALL = "R";

    /**
     * 随机键盘数字键
     */
    private static final String TAG_NUM = "N";
    /** 随机键盘数字键默认值 */
    private static final String TAG_DEF = "Z";

    /** 竖线分隔符, .... */
    private static final String SEPARATOR_VERTICAL_LINE_DE = "\\|";
    /** 竖线分隔符, .... */
    private static final String SEPARATOR_VERTICAL_LINE = "|";
    /** 横线分隔符, .... */
    private static final String SEPARATOR_HORIZONTAL_LINE = "-";

    /**
     * Set only when getInstance creates a new instance; the static helpers, the polling thread and
     * the receiver all read it.
     */
    private static Context mContext;
    private static SafetyPed self = null;
    /**
     * Set by initPed; parseRandomKeyBoard matches Ped's reply against it, and startPinInput treats
     * null as not initialised.
     */
    private List<KeyCoorInfo> keyCoorInfoList = null;
    /**
     * initPed's parameter Bundle after defaults are filled in; startPinInput reads "encrypted"
     * from it.
     */
    private Bundle tempParam;
    /**
     * Overwritten by initPed with the bundle's "timeout", default 60, and passed to
     * takeoverTouchScreen.
     */
    private int timeout = 60;

    /**
     * The "PinPadConfig" preferences are created once and survive singleton resets; the stored PIN
     * length helpers read and write them.
     */
    private static SharedPreferences mPreferences = null;
    /**
     * At most one task is kept; a new start interrupts the old one, and switchTouchScreen tells
     * the current one to stop or resume status reads.
     */
    private static TouchPedAsynTask mTask = null;
    /**
     * Status bar state read on entering touch mode and restored on leaving it.
     */
    private static boolean mStatusBarState = false;
    /**
     * Chosen per startPinInput from "sleepBroadcast"; setTouchPinModel uses it both to start and
     * to stop a watcher, so it must not change in between.
     */
    private static boolean isSleepUseBroadcast = false;
    /**
     * Written only by isSupported; startPinInput refuses to run while it is false, so isSupported
     * must be called first.
     */
    private static boolean mIsSupported = false;
    /**
     * Holds a lock only between unlockSystemScreen and releaseScreenLock.
     */
    private static PowerManager.WakeLock mWakeLock = null;

    /**
     * Values for the "algorithmType" option; startPinInput maps each to a key storage type and a
     * DES type, and any other value falls back to MK/SK with 3DES.
     */
    public static final int PIN_ALGO_MKSK_3DES = 0x01; //MKSK 3Des加密
    public static final int PIN_ALGO_MKSK_AES = 0x02;
    public static final int PIN_ALGO_MKSK_SM4 = 0x03;
    public static final int PIN_ALGO_DUPKPT_3DES = 0x04;  //DUPKPT 3Des加密

    /**
     * Values for the "keyStorageType" option; when given they replace the storage type derived
     * from algorithmType but leave the DES type at -1.
     */
    public static final int PIN_KEYSTOR_MKSK_DES = 1;
    public static final int PIN_KEYSTOR_MKSK_SM4 = 3;
    public static final int PIN_KEYSTOR_MKSK_AES = 2;
    public static final int PIN_KEYSTOR_DUKPT_DES = 4;  //DUPKPT 3Des加密

    /**
     * Values for the "pinblockType" option, passed to the task as a byte; the default is
     * PIN_BLOCK_FORMAT_0.
     */
    public static final int PIN_BLOCK_FORMAT_0 = 0x03;   //ANSI9.8格式0
    public static final int PIN_BLOCK_FORMAT_1 = 0x04;   //ANSI9.8格式1
    public static final int PIN_BLOCK_FORMAT_2 = 0x05;   //ANSI9.8格式2
    public static final int PIN_BLOCK_FORMAT_3 = 0x06;   //ANSI9.8格式3

    public static final int PIN_BLOCK_CUSTOM_1 = 0x07;
    public static final int PIN_BLOCK_CUSTOM_2 = 0x08;
    /**
     * Values above 0x7F turn negative when startPinInput casts them to byte, e.g. 0x83 becomes
     * -125, with the bit pattern unchanged.
     */
    public static final int PIN_BLOCK_CUSTOM_3 = 0x83;
    public static final int PIN_BLOCK_CUSTOM_4 = 0x84;
    public static final int PIN_BLOCK_CUSTOM_5 = 0x85;
    public static final int PIN_BLOCK_CUSTOM_6 = 0x86;


    /**
     * The context and preferences are taken only when a new instance is made; a later call's
     * context is ignored until cancelPinInput clears self.
     */
    public static SafetyPed getInstance(Context context) {
        if (self == null) {
            self = new SafetyPed();
            mContext = context;
            if(mPreferences == null)
                mPreferences = context.getSharedPreferences("PinPadConfig", Context.MODE_PRIVATE);
        }

        return self;
    }

    /**
     * Returns false when the app version from the terminal compares below "1.4.2", otherwise
     * whether the hardware info decodes to a touch-screen model; an SDKException yields false. The
     * result is cached in mIsSupported for startPinInput.
     */
    public boolean isSupported() {
        boolean state = false;
        Log.d(TAG, "isSupported()");
        try {
            DeviceInfo info = TerminalManager.getInstance().getDeviceInfo();
            // An empty app version skips the version check and goes straight to the hardware test.
            if(info != null && !StringUtil.isEmpty(info.getAppVersion()) &&
                    CommonUtils.cmpVersion(CommonHelper.getK21AppVer(info.getAppVersion()),"1.4.2") < 0){
                Log.v(TAG,"k21 app is lower than 1.4.2");
                mIsSupported = false;
                return state;
            }
            byte[] hardwareInfo = TerminalManager.getInstance().getHardwareInfo();
            if(HardWareInfoUtil.getInstance().init(hardwareInfo)){
                state = HardWareInfoUtil.getInstance().isTouchScreenModel();
            }
        } catch (SDKException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "isSupported:" + state);
        mIsSupported = state;
        return state;
    }

    /**
     * 获取密码输入的UI界面，应用程序需根据界面传递相关参数
     * @param paramInit 控制键盘布局以及相关显示
     * @param keyCoorInfos 各按钮信息
     * @return 各数字按键ID对应的数字，参数不符合规范或接管触摸屏失败时返回null
     */
	public Map<String, String> initPed(Bundle paramInit, List<KeyCoorInfo> keyCoorInfos) {
        // Returns null for a null or invalid key list, a failed takeover, an empty layout string
        // or any exception; the Bundle passed in gets its defaults filled in place and is kept as
        // tempParam.
        Log.d(TAG, "initPed---paramInit:" + paramInit);

        if(keyCoorInfos != null){
            this.keyCoorInfoList = keyCoorInfos;
        } else {
            Log.e(TAG,"keyCoorInfos is null");
            return null;
        }
        // sendMap only serves to reject empty or repeated key IDs, e.g. IDs "k1","k1" fail on the
        // second entry; the map returned comes from Ped's reply.
        Map<String, String> sendMap = new HashMap<String, String>();
        for(int index = 0;index < keyCoorInfos.size();index++){
            String key = keyCoorInfos.get(index).getKeyId();
            if(StringUtil.isEmpty(key)){
                Log.e(TAG,"keyCoorInfos have key is empty");
                return null;
            }
            if(sendMap.containsKey(key)){
                Log.e(TAG,"keyCoorInfos have more than one of the same key:"+key);
                return null;
            }
            sendMap.put(key, "");
        }

        if(paramInit != null) {
            Log.d(TAG, "lenLimit:"+paramInit.getIntArray("lenLimit"));
            Log.d(TAG, "timeout:"+ paramInit.getInt("timeout"));
            if(paramInit.containsKey("encrypted"))
                Log.d(TAG, "encrypted:"+ paramInit.getBoolean("encrypted"));

            // Missing entries get lenLimit {0,6}, timeout 60 and encrypted true, written into the
            // caller's Bundle.
            if(!paramInit.containsKey("lenLimit"))
                paramInit.putIntArray("lenLimit", new int[] {0,6});
            if(!paramInit.containsKey("timeout"))
                paramInit.putInt("timeout", 60);
            if(!paramInit.containsKey("encrypted"))
                paramInit.putBoolean("encrypted", true);
        } else {
            paramInit = new Bundle();
            paramInit.putIntArray("lenLimit", new int[] {0,6});
            paramInit.putInt("timeout", 60);
            paramInit.putBoolean("encrypted", true);
        }
        tempParam = paramInit;
        //set pin length
        int[] lenArray = paramInit.getIntArray("lenLimit");
        // Limits are sorted and joined with "|": {6,0} becomes {0,6} and then "0|6". The trailing
        // separator is trimmed only for a non-empty string, so an empty array stays "" and
        // substring never gets -1.
        Arrays.sort(lenArray);
		String pinLength = "";
        for (int index = 0;index < lenArray.length;index++) {
            pinLength += lenArray[index]+SEPARATOR_VERTICAL_LINE;
        }
        if(!StringUtil.isEmpty(pinLength))
            pinLength = pinLength.substring(0, pinLength.length()-1);

        timeout = paramInit.getInt("timeout");
        // encrypted true sends byte -1 (0xFF), false sends 0.
        byte keyType = paramInit.getBoolean("encrypted",true) ? (byte) -1 : (byte) 0;
        Log.v(TAG, "pinLength=" + pinLength);

        try{
            // The screen is taken over before the layout is sent; a false result returns null
            // without sending the layout.
            boolean result = Ped.getInstance().takeoverTouchScreen(pinLength.getBytes(), timeout,keyType);
            Log.d(TAG, "takeoverTouchScreen=" + result);
            if(!result)return null;
            // An empty key list gives an empty string, so the layout is not sent and null is
            // returned.
            String s =getAllBtnCoordStr(keyCoorInfos);
            if(!StringUtil.isEmpty(s)) {
                // The first argument is 1 and the second is the button count; the reply is decoded
                // as text in the platform default charset before parsing.
                byte[] bRet = Ped.getInstance().touchScreenPinpad((byte) 1, keyCoorInfos.size(), s.getBytes());
                Map<String,String> map = parseRandomKeyBoard(new String(bRet));
                return map;
            }else{
                Log.e(TAG, "k21 return The password order is empty");
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
	}
    /**
     * Reply entries are split on "-" and fields on "|": code, value, x1, y1, x2, y2. Only N
     * entries whose four coordinates equal a stored button's, compared as decimal strings, are
     * kept as keyId to value; e.g. "N|7|10|20|110|80" with button "k3" at (10,20)-(110,80) gives
     * k3 to "7". Any exception, such as an entry with fewer than six fields, stops parsing and
     * returns what was mapped so far.
     */
    private Map<String, String> parseRandomKeyBoard(String keys) {
        Map<String, String> keyCon = new HashMap<String, String>();
        try {
            String[] strKeys = keys.split(SEPARATOR_HORIZONTAL_LINE);
            for (int i = 0; i < strKeys.length; i++) {
                String key = strKeys[i];
                String[] args = key.split(SEPARATOR_VERTICAL_LINE_DE);
                for(int index = 0;index < keyCoorInfoList.size(); index++){
                    KeyCoorInfo info = keyCoorInfoList.get(index);
                    if(info != null){
                        if((info.getX1()+"").equals(args[2])
                                && (info.getY1()+"").equals(args[3])
                                && (info.getX2()+"").equals(args[4])
                                && (info.getY2()+"").equals(args[5])
                                && TAG_NUM.equals(args[0])){
                            keyCon.put(info.getKeyId(), args[1]);
                            // The first matching button wins, so a later button with the same
                            // rectangle never gets a value.
                            break;
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyCon;
    }

    /**
     * 启动PIN输入
     * @param options PIN密码输入参数，如keyindex,密钥算法等
     * @param listener PIN密码输入回调函数
     */
    public void startPinInput(Bundle options, OperationPedListener listener) throws PINPADException {
        // Checks run in this order: null arguments, missing initPed state, isSupported not true,
        // then keyIndex within 1..100 and pan length within 13..20; each failure throws
        // PINPADException before any screen state changes.
        Log.d(TAG, "startPinInput-------");
        if(options == null || listener == null) {
            throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PARAM_ERROR);
        }if(keyCoorInfoList == null || tempParam == null){
            throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PARAM_NO_INIT);
        }if(!mIsSupported){
            Log.e(TAG, "please call isSupported() first， or not support-------");
            throw new PINPADException(PINPADException.PINPAD_CODE_ERR_OTHER);
        }
        Log.d(TAG, "keyIndex:" + options.getInt("keyIndex"));
        Log.d(TAG, "pan:" + options.getString("pan"));
        Log.d(TAG, "algorithmType:" + options.getInt("algorithmType"));
        Log.d(TAG, "pinblockType:" + options.getInt("pinblockType"));
        if(options.containsKey("random"))
            Log.d(TAG, "random:" + StringUtil.byte2HexStr(options.getByteArray("random")));
        Log.d(TAG, "keyStorType:" + options.getInt("keyStorageType"));

        int keyIndex = 1;
        // Only the algorithmType branch below sets desType, so it stays -1 when the caller
        // supplies keyStorageType.
        int desType = -1;
        int keyStorageType;

        if(!options.containsKey("keyIndex")){
            throw new PINPADException(PINPADException.PINPAD_CODE_ERR_KEYIDX_INVALID);
        } else {
            keyIndex = options.getInt("keyIndex",1);
            if(keyIndex < 1 || keyIndex > 100)throw new PINPADException(PINPADException.PINPAD_CODE_ERR_KEYIDX_INVALID);
        }

        if(!options.containsKey("pan")){
            throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PAN_ERROR);
        }else {
            String pan = options.getString("pan");
            if(pan.length() > 20 || pan.length() < 13)throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PAN_ERROR);
        }

        // Defaults are written into the caller's options Bundle and remain there after the call.
        if(!options.containsKey("algorithmType"))
            options.putInt("algorithmType", PIN_ALGO_MKSK_3DES);

        if(!options.containsKey("pinblockType"))
            options.putInt("pinblockType", PIN_BLOCK_FORMAT_0);

        // Without keyStorageType, algorithmType 0x03 gives KEYS_TYPE_SM4 with DES_TYPE_SM4, and an
        // unknown value such as 9 falls back to MK/SK with 3DES.
        if(!options.containsKey("keyStorageType")){
            switch (options.getInt("algorithmType")){
                case PIN_ALGO_MKSK_3DES:
                    keyStorageType = Ped.KEYS_TYPE_MK_SK;
                    desType = Ped.DES_TYPE_3DES;
                    break;
                case PIN_ALGO_MKSK_SM4:
                    keyStorageType = Ped.KEYS_TYPE_SM4;
                    desType = Ped.DES_TYPE_SM4;
                    break;
                case PIN_ALGO_MKSK_AES:
                    keyStorageType = Ped.KEYS_TYPE_AES;
                    desType = Ped.DES_TYPE_AES;
                    break;
                case PIN_ALGO_DUPKPT_3DES:
                    keyStorageType = Ped.KEYS_TYPE_DUKPT;
                    desType = Ped.DES_TYPE_3DES;
                    break;
                default:
                    keyStorageType = Ped.KEYS_TYPE_MK_SK;
                    desType = Ped.DES_TYPE_3DES;
                    break;
            }
        }else {
            // PIN_KEYSTOR_* values map one to one; anything else becomes KEYS_TYPE_MK_SK.
            switch (options.getInt("keyStorageType")){
                case PIN_KEYSTOR_MKSK_DES:
                    keyStorageType = Ped.KEYS_TYPE_MK_SK;
                    break;
                case PIN_KEYSTOR_MKSK_SM4:
                    keyStorageType = Ped.KEYS_TYPE_SM4;
                    break;
                case PIN_KEYSTOR_MKSK_AES:
                    keyStorageType = Ped.KEYS_TYPE_AES;
                    break;
                case PIN_KEYSTOR_DUKPT_DES:
                    keyStorageType = Ped.KEYS_TYPE_DUKPT;
                    break;
                default:
                    keyStorageType = Ped.KEYS_TYPE_MK_SK;
                    break;
            }
        }

        //key type to new
        int temp = keyStorageType;
        // Storage types are translated into Ped's screen input PIN types; DUKPT has no branch here
        // and passes through unchanged. The result replaces keyStorageType in options, which the
        // task constructor reads back.
        if(temp == Ped.KEYS_TYPE_SM4){
            temp = Ped.INPUT_PIN_TYPE_SM4_SCREEN;
        }else if(temp == Ped.KEYS_TYPE_AES){
            temp = Ped.INPUT_PIN_TYPE_AES_SCREEN;
        }else if(temp == Ped.KEYS_TYPE_MK_SK)
            temp = Ped.INPUT_PIN_TYPE_SCREEN;
        options.putInt("keyStorageType", temp);
        Log.d(TAG, "after desType:"+desType);
        Log.d(TAG, "after keysType:" + options.getInt("keyStorageType"));
        try {
            // Read before setTouchPinModel, which uses it to choose between the screen receiver
            // and the polling thread.
            isSleepUseBroadcast = options.getBoolean("sleepBroadcast", false);
            Log.v(TAG, "sleepBroadcast:" + isSleepUseBroadcast);
            setTouchPinModel(mContext, true);
            // Any earlier task is interrupted and dropped so only one task drives the touch
            // screen.
            if(mTask != null)mTask.interrupt();
            mTask = null;
            mTask = new TouchPedAsynTask(mContext, keyIndex,
                    desType,
                    options.getInt("keyStorageType",0),
                    (byte)options.getInt("pinblockType",PIN_BLOCK_FORMAT_0),
                    options.getString("pan"),
                    options.getByteArray("random")
                    ,tempParam.getBoolean("encrypted",true),
                    listener);
            mTask.start();
        } catch (Exception e) {
            // A failure while entering touch mode or building the task goes to endInputPin, which
            // leaves touch mode and resets the singleton.
            e.printStackTrace();
            endInputPin();
        }
    }

    /**
     * 结束PIN输入
     * @return 操作结果
     */
    public boolean endInputPin() {
        // Returns false only if cancelPinInput throws an unchecked exception; the RemoteException
        // and SDKException from the manager calls are already caught inside setTouchPinModel.
        Log.d(TAG, "endInputPin()---");
        boolean stat = true;
        try {
            cancelPinInput();
        } catch (Exception e) {
            e.printStackTrace();
            stat = false;
        }

        return stat;
    }

    private void cancelPinInput(){
        Log.d(TAG, "cancelPinInput()----");
        if(mTask!= null){
            mTask.cancel();
            mTask.interrupt();
        }
        // Touch mode is left even when no task exists, releasing the screen from Ped and restoring
        // the saved status bar state.
        setTouchPinModel(mContext, false);
        mTask = null;
        // With self cleared, the next getInstance builds a new instance without keyCoorInfoList
        // and tempParam, so initPed must run again; mIsSupported is static and survives.
        self = null;
    }


    /**
     * Builds one entry per button as code|Z|x1|y1|x2|y2 followed by "-". Types 1 to 4 map to E, C,
     * B and R, and any other type, 0 included, is a number key N; e.g. type 1 at (10,20)-(110,80)
     * gives "E|Z|10|20|110|80-".
     */
    private String getAllBtnCoordStr(List<KeyCoorInfo> keyCoorInfos){
        StringBuffer buffer = new StringBuffer();
        for(int index = 0;index < keyCoorInfos.size(); index++){
            String temp = TAG_NUM;
            if(keyCoorInfos.get(index).getType() == 1){
                temp = TAG_CONF;
            }else if(keyCoorInfos.get(index).getType() == 2){
                temp = TAG_CANCEL;
            }else if(keyCoorInfos.get(index).getType() == 3){
                temp = TAG_DEL;
            }else if(keyCoorInfos.get(index).getType() == 4){
                temp = TAG_DEL_ALL;
            }
            buffer.append(getBtnCoordString(temp,keyCoorInfos.get(index))+SEPARATOR_HORIZONTAL_LINE);
        }

        return buffer.toString();
    }
    /** 获取单个按钮的类型及坐标字符串 */
    private String getBtnCoordString(String KEY_TYPE,KeyCoorInfo keyInfo) {
        return KEY_TYPE +SEPARATOR_VERTICAL_LINE+ TAG_DEF +SEPARATOR_VERTICAL_LINE+ getBtnCoordinate(keyInfo);
    }
    /** 获取单个按钮的坐标字符串 */
    private String getBtnCoordinate(KeyCoorInfo keyInfo) {
        return keyInfo.getX1() + SEPARATOR_VERTICAL_LINE
                + keyInfo.getY1() + SEPARATOR_VERTICAL_LINE
                + keyInfo.getX2() + SEPARATOR_VERTICAL_LINE
                + keyInfo.getY2();
    }

	/**
	 * Stores the array length under "KeyLength" and each entry under "Length0", "Length1" and so
	 * on; {4,6} stores KeyLength=2, Length0=4, Length1=6, and commit writes synchronously.
	 */
	private void setPinLength(byte[] pinLength) {
		SharedPreferences.Editor edit = mPreferences.edit();
		edit.putInt("KeyLength", pinLength.length);
		for (int i=0; i<pinLength.length; i++) {
			edit.putInt("Length"+i, pinLength[i]);
		}
		edit.commit();
	}
	
	/**
	 * Returns null when the preferences do not exist or no length was stored; an element missing
	 * from storage reads as -1.
	 */
	private byte[] getPinLength() {
		byte[] pinLen = null;
		if (mPreferences != null) {
			int size = mPreferences.getInt("KeyLength", -1);
			if (size != -1) {
				pinLen = new byte[size];
				for (int i=0; i<size; i++) {
					pinLen[i] = (byte)mPreferences.getInt("Length"+i, -1);
				}
			}
		}
		
		return pinLen;
	}
	
	/**
	 * True only for two non-null arrays of equal length with equal bytes; two nulls compare false.
	 */
	private boolean comparePinLength(byte[] left, byte[] right) {
		boolean result = false;
		if (left != null && right != null && left.length == right.length) {
			result = true;
			for (int i=0; i<left.length; i++) {
				if (left[i] != right[i]) {
					result = false;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Each value is followed by a space, so {4,6} gives "4 6 " and an empty array gives "".
	 */
	private String showLength(byte[] pingLength) {
		String temp = "";

		for (int i=0; i<pingLength.length; i++) {
			temp += pingLength[i] + " ";
		}
		
		return temp;
	}

    /**
     * Entering starts the screen-off watcher and saves the status bar state before forcing it to
     * true. Leaving releases the screen from Ped, stops the watcher chosen by isSleepUseBroadcast
     * and restores the saved state; the home key and K21UsingTP states follow the enter flag both
     * ways.
     */
    protected static void setTouchPinModel(Context mContext, boolean enter) {
        Log.v(TAG, "setTouchPinModel(" + enter + ")");
        SoSDKManager manager = (SoSDKManager)mContext.getSystemService("SoSDKService");

        try {
            if (enter) {
                if (isSleepUseBroadcast) {
                    mContext.registerReceiver(mPowerReceiver, getFilter());
                } else {
                    // A running polling thread is reused instead of starting a second one.
                    if (mPowerThread == null) {
                        mPowerThread = new ScreenWatchThread();
                        mPowerThread.start();
                    }
                }

                // Must run before setStatusbarState(true) below, or the saved state would already
                // be the forced one.
                getStatusBarState();
            } else {
                // If this throws SDKException, the catch below skips the watcher teardown and the
                // manager calls that follow.
                Ped.getInstance().releaseTouchScreen();
                if (isSleepUseBroadcast) {
                    mContext.unregisterReceiver(mPowerReceiver);
                } else {
                    if (mPowerThread != null) {
                        mPowerThread.stopRequested = true;
                        mPowerThread.interrupt();
                        mPowerThread = null;
                    }
                }
            }

            Log.v(TAG, "set control to :" + enter);
            // If the status bar state was false on entry, entering sets true and leaving sets
            // false again.
            manager.setStatusbarState(enter?enter:mStatusBarState);
            manager.setKeyHomeState(enter);
            manager.setK21UsingTP(enter);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (SDKException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cleared by getScreenPrepareStatus when the proc file ends without its tag.
     */
    private static boolean isSupportProcFile = true;
    private static ScreenWatchThread mPowerThread = null;
    /**
     * Polls the screen every 320 ms. On the first off reading it switches touch control off; once
     * the screen is on and the proc status reads ready, it switches control back on and marks
     * input usable after the second ready reading.
     */
    private static class ScreenWatchThread extends Thread {
        /**
         * False from a screen-off reading until control has been switched back on twice.
         */
        private boolean pinCanUsed = true;
        /**
         * Makes the switch-off happen once per off period rather than on every poll.
         */
        private boolean screenChanged = false;
        /**
         * Set by setTouchPinModel on leaving touch mode; the loop checks it between steps so no
         * further switching happens after a stop.
         */
        private boolean stopRequested = false;

        @Override
        public void run() {

            int sleepCount = 0;
            PowerManager pManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            while (!stopRequested) {
                boolean isCurrentScreenOn = pManager.isScreenOn();

                if(!isCurrentScreenOn && !screenChanged) {
                    screenChanged = true;
                    pinCanUsed = false;
                    switchTouchScreen(false);
                    sleepCount = 0;
                }

                if(stopRequested) {break;}
                if(isCurrentScreenOn && !pinCanUsed) {
                    boolean isOn = getScreenPrepareStatus();
                    // K21UsingTP is set on every poll while waiting, whether or not the panel is
                    // ready yet.
                    setK21UsingTP(true);
                    // sleepCount++ >= 0 always holds because the count starts at 0, so every ready
                    // poll sends the switch: the first leaves sleepCount at 1, the second reaches
                    // 2 and resets the flags, so the switch is sent twice.
                    if(isOn && sleepCount++ >= 0) {
                        switchTouchScreen(true);
                        if(sleepCount == 2) {
                            pinCanUsed = true;
                            screenChanged = false;
                            sleepCount = 0;
                        }
                    }
                }

                if(stopRequested) {break;}
                // The interrupt from setTouchPinModel ends this sleep early; the exception is
                // ignored and the loop condition then sees stopRequested.
                try {
                    Thread.sleep(320);
                } catch (Exception e) {
                }
            }
        }
    }
    /**
     * Used instead of the polling thread when sleepBroadcast is true. Each branch works on a new
     * thread because switchTouchScreen sleeps and the screen-on path polls, which would otherwise
     * hold up onReceive.
     */
    private static BroadcastReceiver mPowerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: action=" + action);
            if(Intent.ACTION_SCREEN_OFF.equals(action)) {
                Log.e(TAG, "onReceive: screen off");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        switchTouchScreen(false);
                    }
                }).start();

            } else if(Intent.ACTION_SCREEN_ON.equals(action)) {
                Log.e(TAG, "onReceive: screen on");
                // Polls every 280 ms until the proc status reads ready twice, switching control on
                // at each ready reading; count goes from 0 to 1 on the first and from 1 to 2 on
                // the second, which returns.
                new Thread(new Runnable() {
                    private int count = 0;
                    @Override
                    public void run() {
                        setK21UsingTP(true);
                        while(true) {
                            if(getScreenPrepareStatus()) {
                                if(count++ >= 0) {
                                    switchTouchScreen(true);
                                    if(count == 2)
                                        return;
                                }
                            }
                            try {
                                Thread.sleep(280);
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
     * Covers only screen off and screen on, the two actions the receiver handles.
     */
    private static IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);

        return filter;
    }

    /**
     * The current state is read only for the log line and the new value is set regardless; a
     * RemoteException from either call is logged and swallowed.
     */
    private static void setK21UsingTP(boolean isUsing) {
        SoSDKManager manager = (SoSDKManager)mContext.getSystemService("SoSDKService");
        try {
            boolean state = manager.getK21UsingTPState();
            Log.d(TAG, "setK21UsingTP: isK21Screen=" + isUsing + " state=" + state);
            manager.setK21UsingTP(isUsing);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * K21UsingTP is set first, then after 100 ms switchInterruptTouchScreen gets 0 when isControl
     * is true and 1 when false, and finally the running task stops status reads when control is
     * off and resumes them when it is on.
     */
    private static void switchTouchScreen(boolean isControl) {
        Log.d(TAG, "switchTouchScreen: isK21Screen=" + isControl);
        try {
            setK21UsingTP(isControl);
            Thread.sleep(100);
            Ped.getInstance().switchInterruptTouchScreen(isControl? 0 : 1);
            if(mTask != null)mTask.setStopGetStatus(isControl? false : true);
        } catch (SDKException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The proc file is read in 512-char chunks until one contains "EvretecTpState=". The single
     * character after the tag is the state, and "0" means ready. If the file ends without the tag,
     * or reading fails, PowerManager.isScreenOn is used instead. A tag split across two chunks is
     * not found.
     */
    private static boolean getScreenPrepareStatus() {
        boolean isOn = false;
        String str = null;
        FileReader fr = null;
        char[] buf = new char[512];
        final String tag = "EvretecTpState=";

        try {
            fr = new FileReader("/proc/gt1x_debug");
            int readLength;
            while(true) {
                readLength = fr.read(buf);
                if(readLength == -1) {
                    Log.e(TAG, "getScreenPrepareStatus: unsupport proc gt1x_debug, use PowerManager.isScreenOn");
                    PowerManager pManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                    fr.close();
                    isSupportProcFile = false;
                    return pManager.isScreenOn();
                }
                str = new String(buf, 0, readLength);
                if(str.contains(tag)) {
                    break;
                }
            }

            int index = str.indexOf(tag);
            // Takes exactly the one character after the tag, e.g. "EvretecTpState=0" gives "0".
            str = str.substring(index + tag.length(), index + tag.length() + 1);

            Log.d(TAG, "getScreenStatus: state={" + str + "}");

            fr.close();

            if(str.equalsIgnoreCase("0"))
                isOn = true;
            else
                isOn = false;
        } catch (IOException e) {
            Log.e(TAG, "getScreenPrepareStatus: get state error, use PowerManager.isScreenOn");
            PowerManager pManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // fr stays null when the proc file could not be opened
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            isOn = pManager.isScreenOn();

            return isOn;
        }

        return isOn;
    }

    /**
     * Saves into mStatusBarState for setTouchPinModel to restore on exit; on RemoteException the
     * previously saved value is kept.
     */
    private static void getStatusBarState() {
        SoSDKManager manager = (SoSDKManager)mContext.getSystemService("SoSDKService");

        try {
            mStatusBarState = manager.getStatusbarState();
            Log.d(TAG, "status bar state=" + mStatusBarState);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acquires a full wake lock tagged "DPA" and keeps it in mWakeLock for releaseScreenLock.
     */
    private static void unlockSystemScreen() {
        PowerManager pManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DPA");
        mWakeLock.acquire();
    }

    /**
     * Release the screen lock
     */
    private static void releaseScreenLock() {
        // Only a lock that is still held is released and cleared; a null field makes this a no-op.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

	/**
	 * Parses one button entry in the code|value|x1|y1|x2|y2 form built by getBtnCoordString and
	 * keeps the four coordinates as strings; code and value are not stored, and type stays 0 until
	 * setType. As an inner class, each instance needs an enclosing SafetyPed.
	 */
	class BtnCoord {
		private String x1;
		private String y1;
		private String x2;
		private String y2;
		private byte type = 0x00;
		
		public BtnCoord(String btnCoord) {
			// An entry with fewer than six fields makes the constructor throw
			// ArrayIndexOutOfBoundsException.
			String[] split = btnCoord.split(SEPARATOR_VERTICAL_LINE_DE);
			x1 = split[2];
			y1 = split[3];
			x2 = split[4];
			y2 = split[5];
		}

		public String getX1() {
			return x1;
		}

		public void setX1(String x1) {
			this.x1 = x1;
		}

		public String getY1() {
			return y1;
		}

		public void setY1(String y1) {
			this.y1 = y1;
		}

		public String getX2() {
			return x2;
		}

		public void setX2(String x2) {
			this.x2 = x2;
		}

		public String getY2() {
			return y2;
		}

		public void setY2(String y2) {
			this.y2 = y2;
		}

		public void setType(byte type) {
			this.type = type;
		}
		

		public byte getType() {
			return type;
		}
	}

}
