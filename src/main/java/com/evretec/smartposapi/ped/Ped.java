package com.evretec.smartposapi.ped;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.evretec.aidl.pinservice.DeviceServiceEngine;
import com.evretec.aidl.pinservice.PinPad;
import com.evretec.aidl.pinservice.PinPadInputListener;
import com.evretec.aidl.pinservice.PinServiceListener;
import com.evretec.command.pinpad.PinPadCommand;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.utils.DESUtil;
import com.evretec.utils.EncryptUtil;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;

import java.util.Arrays;

public class Ped {
	private static Ped self = null;
	private DeviceServiceEngine engine ;
	/**
	 * Binding uses this action together with the package set in startPinInput. Both must match the
	 * installed PIN service.
	 */
	public static final String ACTION="com.evretec.aidlserver.PinService";
	private PinPad mPadinPad=null;
	private boolean isBinded=false;

	// 设备默认主密钥（占位值）
	private final byte[] DEFAULT_MASTER_KEY = new byte[] {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};//16
	
	// 卡片数据掩码算法
	public static final byte PAN_FLAG_PAN = (byte)0x00;	
	public static final byte PAN_FLAG_PAN_HASH_VALUE = (byte)0x01;	
	public static final byte PAN_FLAG_ENCRYPTED_PINBLOCK = (byte)0x09;	
	
	// PIN运算算法
	public static final byte ALGORITHMTYPE_PINBLOCK = (byte)0x02;	
	/**
	 * The CBC variants share the low bits of their non-CBC counterparts, with the high bit set.
	 * For example, 0x83 pairs with 0x03 and 0x86 pairs with 0x06.
	 */
	public static final byte ALGORITHMTYPE_CBC_NOTUSE_PAN_SUPPLY_RANDOM = (byte)0x84;	
	public static final byte ALGORITHMTYPE_CBC_NOTUSE_PAN_SUPPLY_F = (byte)0x85;	
	public static final byte ALGORITHMTYPE_CBC_USE_PAN_SUPPLY_F = (byte)0x83;	
	public static final byte ALGORITHMTYPE_CBC_USE_PAN_SUPPLY_RANDOM = (byte)0x86;	
	public static final byte ALGORITHMTYPE_USE_PAN_SUPPLY_F = (byte)0x03;	
	public static final byte ALGORITHMTYPE_NONUSE_PAN_SUPPLY_RANDOM = (byte)0x04;	
	public static final byte ALGORITHMTYPE_DO_NOTHING = (byte)0x08;	
	public static final byte ALGORITHMTYPE_NONUSE_PAN_SUPPLY_F = (byte)0x05;	
	public static final byte ALGORITHMTYPE_USE_PAN_SUPPLY_RANDOM = (byte)0x06;	
	public static final byte ALGORITHMTYPE_USE_SM4 = (byte)0x07;	
	
	// 密钥类型
	public static final byte KEYS_TYPE_MK_SK = (byte)0x00;	
	public static final byte KEYS_TYPE_DUKPT = (byte)0x01;
	public static final byte KEYS_TYPE_FIXED = (byte)0x02;
	public static final byte KEYS_TYPE_SM4 = (byte)0x03;
	/**
	 * KEYS_TYPE_AES has the value 0x06, so 0x04 and 0x05 are not defined in this group.
	 */
	public static final byte KEYS_TYPE_AES = (byte)0x06;
	
	/**
	 * The AES key type codes reuse numbers from the DES set: 0x05 is also KEY_TYPE_MASTER_KEY and
	 * 0x06 is also KEY_TYPE_DES_KEY. The meaning of a code therefore depends on the call it is
	 * passed to.
	 */
	public static final byte KEY_TYPE_AES_TRANSFER_KEY = 0x24;
	public static final byte KEY_TYPE_AES_ENCTYPTED_KEY = 0x05;
	public static final byte KEY_TYPE_AES_UNENCTYPTED_KEY = 0x06;
	public static final byte KEY_TYPE_AES_MASTER_KEY = 0x25;

	public static final byte KEY_TYPE_ENCTYPTED_KEY = 0x01;	
	public static final byte KEY_TYPE_UNENCTYPTED_KEY = 0x02;	
	public static final byte KEY_TYPE_TRANSFER_KEY = 0x04;	
	public static final byte KEY_TYPE_MASTER_KEY = 0x05;	
	public static final byte KEY_TYPE_GM_ENCTYPTED_KEY = 0x03;	
	public static final byte KEY_TYPE_GM_UNENCTYPTED_KEY = 0x04;	
	public static final byte KEY_TYPE_DES_KEY = 0x06;
	public static final byte KEY_TYPE_SM4_TRANSFER_KEY = 0x14;
	public static final byte KEY_TYPE_SM4_MASTER_KEY = 0x15;
	
	// 明文主密钥类型
	public static final byte KEK_TYPE_TRANS_ENCTYPT_MASTER = (byte)0x01;	
	public static final byte KEK_TYPE_MASTER_ENCTYPT_MASTER = (byte)0x02;	
	public static final byte KEK_TYPE_TRANS_ENCTYPT_TRANS = (byte)0x03;	
	public static final byte KEK_TYPE_TRANS_ISSUING_PRIVATE = (byte)0x04;	
	/**
	 * 0xFF marks a key sent unencrypted, unlike the other KEK types in this group, which all name
	 * a decrypting key.
	 */
	public static final byte KEK_TYPE_UNENCTYPT_MASTER = (byte)0xFF;	
	
	public static final byte DES_TYPE_DES = 0x00;
	public static final byte DES_TYPE_3DES = 0x01;
	public static final byte DES_TYPE_SM4 = 0x02;
	public static final byte DES_TYPE_AES = 0x03;

	// 密钥用途定义
	/** 数据密钥*/
	public static final byte	WORK_KEY_TYPE_DATA_KEY	= 0x01;
	/** PIN密钥 */
	public static final byte	WORK_KEY_TYPE_PIN_KEY	= 0x02;
	/** MAC密钥 */
	public static final byte	WORK_KEY_TYPE_MAC_KEY	= 0x03;
	// 密钥用途定义-国密
	public static final byte	WORK_KEY_TYPE_SM4_DATA_KEY	= 0x11;
	public static final byte	WORK_KEY_TYPE_SM4_PIN_KEY	= 0x12;
	public static final byte	WORK_KEY_TYPE_SM4_MAC_KEY	= 0x13;
	
	public static final byte	WORK_KEY_TYPE_AES_DATA_KEY = 0x21;
	public static final byte 	WORK_KEY_TYPE_AES_PIN_KEY = 0x22;
	public static final byte 	WORK_KEY_TYPE_AES_MAC_KEY = 0x23;
	
	// mac类型
	public static final byte MAC_KEY_TYPE_DES = (byte)0x01;	
	public static final byte MAC_KEY_TYPE_SM4 = (byte)0x02;	
	public static final byte MAC_KEY_TYPE_AES = (byte)0x03;	

	// des类型
	public static final byte DESPLOCK_RITHM_MODE_ENCRYPT = (byte)0x00;	
	public static final byte DESPLOCK_RITHM_MODE_DECRYPT = (byte)0x01;	

	// 加密模式
	public static final byte ENCRYPT_MODE_CBC_ENCRYPT	= (byte)0x01;
	public static final byte ENCRYPT_MODE_ECB_ENCRYPT	= (byte)0x02;
	public static final byte ENCRYPT_MODE_CBC_DECRYPT	= (byte)0x03;
	public static final byte ENCRYPT_MODE_ECB_DECRYPT	= (byte)0x04;
	public static final byte ENCRYPT_MODE_DIRECT_ENCRYPT = (byte)0x0F;
	public static final byte ENCRYPT_MODE__DIRECT_DECRYPT = (byte)0xF0;
	
	public static final byte MAC_CALCULATION_MODE_MAC_X99 = (byte)0x00;	
	public static final byte MAC_CALCULATION_MODE_MAC_X919 = (byte)0x01;	
	public static final byte MAC_CALCULATION_MODE_ECB = (byte)0x02;	
	public static final byte MAC_CALCULATION_MODE_MAC_9606 = (byte)0x03;	
	public static final byte MAC_CALCULATION_MODE_MAC_CBC = (byte)0x04;	
	
	public static final byte DECODE_KEY_TYPE_DES_MASTER = (byte)0x00;	
	public static final byte DECODE_KEY_TYPE_TRANS = (byte)0x01;	
	public static final byte DECODE_KEY_TYPE_SM4_MASTER = (byte)0x02;	
	public static final byte DECODE_KEY_TYPE_AES_MASTER = (byte)0x03;	

	public static final byte DELETE_KEY_TYPE_DES = (byte)0x00;	
	public static final byte DELETE_KEY_TYPE_SM4 = (byte)0x01;	
	public static final byte DELETE_KEY_TYPE_AES = (byte)0x02;	

	public static final byte DES_COMPUTATATION_KEY_TYPE_DES = (byte)0x00;	
	public static final byte DES_COMPUTATATION_KEY_TYPE_TMS = (byte)0x01;	
	public static final byte DES_COMPUTATATION_KEY_TYPE_SM4_TMS = (byte)0x02;	
	public static final byte DES_COMPUTATATION_KEY_TYPE_AES_TMS = (byte)0x03;	

	// 屏幕输入PIN类型
	public static final byte INPUT_PIN_TYPE_SCREEN = (byte)0x04;
	public static final byte INPUT_PIN_TYPE_SM4_SCREEN = (byte)0x05;
	public static final byte INPUT_PIN_TYPE_AES_SCREEN = (byte)0x07;

	private int mPinKeyIndex;
	private Bundle param;
	private Context context;
	private OperationPedListener listener;

	// 服务生命周期管理
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing mPadinPad here makes cancelPinRequest return false after the service goes
			// away.
			isBinded = false;
			mPadinPad = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			engine = DeviceServiceEngine.Stub.asInterface(service);
			Log.e("TAG", "engine:"+engine);
			try {
				mPadinPad = engine.getPinPad();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			Log.e("TAG", "mPadinPad:"+mPadinPad);
			isBinded = true;

			// PIN entry starts only once the binding completes. The index, bundle and listener
			// saved by startPinInput are read here, not when the bind was requested.
			doStartPinInputAfterConnected();
		}
	};

	/**
	 * 密码键盘输入回调，转发给调用方的监听器
	 */
	private PinPadInputListener pinInputListener = new PinPadInputListener.Stub() {

		@Override
		public void onInput(int len, int key) throws RemoteException {
			listener.onInput(len, key);
		}

		@Override
		public void onError(int errorCode) throws RemoteException {
			// The three terminal callbacks release the service before notifying the caller. By the
			// time the listener runs, mPadinPad is null and cancelPinRequest returns false.
			unBind();
			listener.onError(errorCode);
		}

		@Override
		public void onConfirm(byte[] encPinBlock, boolean isNonePin) throws RemoteException {
			unBind();
			listener.onConfirm(encPinBlock, isNonePin);
		}

		@Override
		public void onCancel() throws RemoteException {
			unBind();
			listener.onCancel();
		}
	};

	/**
	 * 服务需要调取的方法，如数据加工或直接回调，异步请在对应方法中自行处理
	 */
	private PinServiceListener pinServiceListener = new PinServiceListener.Stub() {

		@Override
		public boolean takeoverTouchScreen(byte[] pinLengths, int timeout, byte mode) throws RemoteException {
			boolean res = false;
			try {
				res = getInstance().takeoverTouchScreen(pinLengths, timeout, mode);
			} catch (SDKException e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		public boolean releaseTouchScreen() throws RemoteException {
			boolean res = false;
			try {
				res = getInstance().releaseTouchScreen();
			} catch (SDKException e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		public byte[] getTouchScreenState() throws RemoteException {
			byte[] state = null;
			try {
				state = getInstance().getTouchScreenState();
			} catch (SDKException e) {
				e.printStackTrace();
			}
			return state;
		}

		@Override
		public String encryptPIN(int mKeyIdx, int keysType, int algpriType, byte[] pan, String pin)
				throws RemoteException {
			String encrypt = null;
			try {
				encrypt = getInstance().encryptPIN(mKeyIdx, keysType, algpriType, pan, pin);
			} catch (SDKException | PINPADException e) {
				e.printStackTrace();
			}
			return encrypt;
		}
	};

	/**
	 * Lazily creates the one shared instance. The binder callbacks always route to this instance
	 * through getInstance.
	 */
	public static Ped getInstance(){
		if(self == null){
			self = new Ped();
		}
		return self;
	}

	private Ped(){}


	/**
	 * 加载主密钥
	 * @param mKeyIdx 主密钥索引
	 * @param isUsed 是否加密传输
	 * @param masterKey 主密钥
	 * @param checkValue 密钥校验值
	 * @return 是否成功
	 * @throws SDKException
	 */
	public boolean loadTMK(byte mKeyIdx, boolean isUsed,
						   String masterKey, String checkValue) throws SDKException, PINPADException{
		// Always loads through KEK_TYPE_TRANS_ENCTYPT_MASTER in ECB mode with
		// WORK_KEY_TYPE_DATA_KEY as the decryption index. isUsed is passed as false whatever the
		// caller gives.
		return loadMKey(KEK_TYPE_TRANS_ENCTYPT_MASTER, mKeyIdx, masterKey, WORK_KEY_TYPE_DATA_KEY, ENCRYPT_MODE_ECB_ENCRYPT, checkValue, false);
	}


	
	/**
	 * 加载主密钥
	 * @param mKeyIdx 主密钥索引
	 * @param masterKey 主密钥
	 * @param isUsed 是否使用密文
	 * @return 是否成功
	 * @throws SDKException
	 */
	public boolean loadMKey(byte mKeyIdx, String masterKey, boolean isUsed) throws SDKException, PINPADException{
		// Loads through KEK_TYPE_MASTER_ENCTYPT_MASTER in ECB mode with no check value, so success
		// means only that no exception was thrown.
		return loadMKey(KEK_TYPE_MASTER_ENCTYPT_MASTER, mKeyIdx, masterKey, WORK_KEY_TYPE_DATA_KEY, ENCRYPT_MODE_ECB_ENCRYPT, null, isUsed);
	}

	/**
	 * 加载加密主密钥
	 * @param mKeyType 主密钥类型 KEK_TYPE_TRANS_ENCTYPT_MASTER(main key-->tmk) KEK_TYPE_MASTER_ENCTYPT_MASTER(main key-->main) KEK_TYPE_TRANS_ENCTYPT_TRANS(tmk-->tmk) KEK_TYPE_TRANS_ISSUING_PRIVATE(tmk-->main)
	 * @param mKeyIdx 主密钥索引
	 * @param masterKey 主密钥
	 * @param downloadKeyId 解密密钥索引
	 * @param checkValue 校验值
	 * @param isUsed 是否使用密文	 true使用密文存储-->存满100个密钥 false明文
	 * @return 是否成功
	 * @throws SDKException
	 */
	public boolean loadEncryptMKey(byte mKeyType,byte mKeyIdx, String masterKey, int downloadKeyId, String checkValue, boolean isUsed) throws SDKException, PINPADException{
		// Same as loadMKey, but in CBC mode with a caller-chosen decryption key index, which must
		// be 1..100.
		return loadMKey(mKeyType, mKeyIdx, masterKey, downloadKeyId, ENCRYPT_MODE_CBC_ENCRYPT, checkValue, isUsed);
	}

	/**
	 * 加载主密钥  keySeq keyIdx的数字不能超过100
	 * @param mKeyType 主密钥类型 KEK_TYPE_TRANS_ENCTYPT_MASTER(main key-->tmk) KEK_TYPE_MASTER_ENCTYPT_MASTER(main key-->main) KEK_TYPE_TRANS_ENCTYPT_TRANS(tmk-->tmk) KEK_TYPE_TRANS_ISSUING_PRIVATE(tmk-->main)
	 * @param mKeyIdx 主密钥索引
	 * @param masterKey 主密钥
	 * @param downloadKeyId 解密密钥索引
	 * @param encryptMode 加密模式 ：ENCRYPT_MODE_CBC_ENCRYPT(对明文主密钥加密时，需要使用cbc加密)，ENCRYPT_MODE_ECB_ENCRYPT
	 * @param checkValue 校验值
	 * @param isUsed 是否使用密文	 true使用密文存储-->存满100个密钥 false明文
	 * @return 是否成功
	 * @throws SDKException
	 */
	public boolean loadMKey(byte mKeyType,byte mKeyIdx, String masterKey, int downloadKeyId, int encryptMode, String checkValue, boolean isUsed) throws SDKException, PINPADException{
		boolean bRet = false;

		// Both indices must be 1..100 inclusive. Outside that range the method returns false
		// without sending any command.
		if((mKeyIdx >= 1 && mKeyIdx <= 100) && (downloadKeyId >= 1 && downloadKeyId <= 100)) {

			byte[] checkValueb = null;
			if(!TextUtils.isEmpty(checkValue)) {
				checkValueb = StringUtil.hexStr2Bytes(checkValue);
			}
			byte[] keysTMK = StringUtil.hexStr2Bytes(masterKey);

			byte[] kt = PinPadCommand.getInstance().encryptWithKey(mKeyType, mKeyIdx,(byte) downloadKeyId, isUsed, encryptMode, keysTMK,checkValueb);

			// With no check value, success means only that the command returned without throwing.
			if(TextUtils.isEmpty(checkValue)){
				bRet = true;
			} else {
				// Only the first checkValue.length()/2 bytes of the device reply are compared. For
				// example, "A1B2C3D4" compares 4 bytes against the start of kt.
				byte[] temp2 = new byte[checkValue.length() / 2];
				System.arraycopy(kt, 0, temp2, 0, temp2.length);
				if (Arrays.equals(temp2, StringUtil.hexStr2Bytes(checkValue))) {
					//Check success
					bRet = true;
				}
			}
		}

		return bRet;

	}

	public byte[] calculateKeyCheckValue(String masterKey) {
		byte[] checkValue = new byte[8];
		byte[] checkValueTmp = null;
		if (masterKey != null) {
			// 16 hex characters are an 8-byte single-length key, checked with DES. 32 hex
			// characters are a 16-byte double-length key, checked with triple DES. Any other
			// length, or null, returns null.
			if (masterKey.length() == 16) {
				byte[] cz = StringUtil			//字节运算 校验
						.hexStr2Bytes("0000000000000000");
				byte[] mk = StringUtil.hexStr2Bytes(masterKey);
				byte[] temp;
				// The check value is the encryption of an 8-byte zero block under the key.
				temp = DESUtil.encrypt(cz, mk);
				checkValueTmp = temp;
				System.arraycopy(temp, 0, checkValue, 0, checkValue.length);
			} else if (masterKey.length() == 32) {
				byte[] cz = StringUtil.hexStr2Bytes("0000000000000000");
				byte[] mk = StringUtil.hexStr2Bytes(masterKey);
				byte[] temp;
				temp = EncryptUtil.TDES_DOUBLE(cz, mk);
				checkValueTmp = temp;
				System.arraycopy(temp, 0, checkValue, 0, checkValue.length);
			}
		}

		return checkValueTmp;
	}

	/**
	 * 主密钥无加密写入
	 * @param keyIndex 主密钥索引
	 * @param localMK 当前主密钥
	 * @param currentMK 新主密钥
	 * @return 是否成功
	 */
	public boolean updateMasterKey(int keyIndex,byte[] localMK,byte[] currentMK) {
		if (localMK == null || currentMK == null) {
			return false;
		}

		// 设备中主密钥的校验值
		byte[] checkValue = null;
		try {
			checkValue = calculateWKeyKCV((byte) keyIndex, KEY_TYPE_MASTER_KEY);
		}catch (PINPADException e){
			e.printStackTrace();
			// The device reporting PINPAD_CODE_ERR_ORIGIN_KEY_EXIST is taken to mean the slot
			// still holds DEFAULT_MASTER_KEY, so the check value is computed from that key on the
			// host instead of being read from the device.
			if (PINPADException.PINPAD_CODE_ERR_ORIGIN_KEY_EXIST[0].equals(e.getErrCode())) {
				checkValue = calculateKeyCheckValue(StringUtil.byte2HexStr(DEFAULT_MASTER_KEY));
			}
		} catch (SDKException e) {
			e.printStackTrace();
		}

		byte[] checkValueLocal = calculateKeyCheckValue(StringUtil.byte2HexStr(localMK));

		// The new key is written only when the device's check value for this slot equals the one
		// computed from localMK. A mismatch, a failed read, or a localMK length other than 8 or 16
		// bytes returns false without writing anything.
		if (checkValue != null && checkValueLocal != null && Arrays.equals(checkValue, checkValueLocal)) {
			try {
				byte[] checkValueNew = calculateKeyCheckValue(StringUtil.byte2HexStr(currentMK));
				// The new key's own check value is sent along, so the device confirms the load.
				// Any exception here also ends in false.
				return loadMKey(KEK_TYPE_TRANS_ENCTYPT_MASTER,(byte) keyIndex, StringUtil.byte2HexStr(currentMK), WORK_KEY_TYPE_DATA_KEY, ENCRYPT_MODE_ECB_ENCRYPT, StringUtil.byte2HexStr(checkValueNew), false);
			} catch (SDKException e) {
				e.printStackTrace();
			}catch (PINPADException e){
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * 加密数据
	 * @param keyType 密钥类型 WORK_KEY_TYPE_DATA_KEY
	 * @param keyIndex key index
	 * @param algorithm DES_TYPE_3DES DES_TYPE_DES
	 * @param encryptMode ENCRYPT_MODE_CBC_ENCRYPT ENCRYPT_MODE_ECB_ENCRYPT ENCRYPT_MODE_CBC_DECRYPT ENCRYPT_MODE_ECB_DECRYPT
	 * @param inputData 输入数据
	 * @param ivData 向量数组
	 * @return 加密后数据
	 * @throws SDKException
	 */
	public byte[] desEncByWKey(byte keyType, byte keyIndex, byte algorithm, byte encryptMode, byte[]  inputData, byte[] ivData) throws SDKException, PINPADException{
		// Sends no optional data.
		return desEncByWKey(keyType, keyIndex,  algorithm, encryptMode, inputData, ivData, null);
	}

	/**
	 * 加密数据
	 * @param keyType 密钥类型 WORK_KEY_TYPE_DATA_KEY
	 * @param keyIndex key index
	 * @param algorithm DES_TYPE_3DES DES_TYPE_DES
	 * @param encryptMode ENCRYPT_MODE_CBC_ENCRYPT(01) ENCRYPT_MODE_ECB_ENCRYPT(02) ENCRYPT_MODE_CBC_DECRYPT(03) ENCRYPT_MODE_ECB_DECRYPT(04) 
	 * @param inputData 输入数据
	 * @param ivData 向量数组
	 * @param optionalData 附加数据
	 * @return 加密后数据
	 * @throws SDKException
	 */
	public byte[] desEncByWKey(byte keyType, byte keyIndex, byte algorithm, byte encryptMode, byte[]  inputData, byte[] ivData, byte[] optionalData) throws SDKException, PINPADException{
		return  PinPadCommand.getInstance().getEncryptedData(keyType, keyIndex, algorithm, encryptMode, inputData, ivData, optionalData);
	}

	public MACResult calculateMAC(byte keyType, byte kekType, String inputData, byte[] ivData, byte macType, byte[] optionalData) throws SDKException, PINPADException{
		// Without an explicit algorithm, the MAC is computed with DES_TYPE_3DES.
		return calculateMAC(keyType, kekType, inputData, ivData, macType, optionalData, DES_TYPE_3DES);
	}

	/**
	 * 计算mac
	 * @param keyType 密钥类型
	 * @param kekType keyindex 0x02
	 * @param inputData mac data；
	 * @param ivData mac iv
	 * @param macType mac算法类型   8
	 * @param optionalData 附加数据
	 * @param algorithm DES_TYPE_3DES：01 DES_TYPE_DES：00
	 * @return 计算后的MAC
	 * @throws SDKException
	 */
	public MACResult calculateMAC(byte keyType, byte kekType, String inputData, byte[] ivData, byte macType, byte[] optionalData, byte algorithm) throws SDKException, PINPADException{
		// inputData is a hex string and is converted to bytes before sending.
		byte[] inputData1 = StringUtil.hexStr2Bytes(inputData);
		
		return PinPadCommand.getInstance().calculateMac(keyType, (byte)0, kekType, (byte)3, inputData1,ivData, macType, optionalData, algorithm);
	}
	/**
	 * 计算mac
	 * @param keyType 密钥类型
	 * @param kekType keyindex 0x02
	 * @param inputData mac data；
	 * @param ivData mac iv
	 * @param macType mac算法类型   8
	 * @return 计算后的MAC
	 * @throws SDKException
	 */
	public MACResult calculateMAC(byte keyType, byte kekType, String inputData, byte[] ivData, byte macType) throws SDKException, PINPADException{
		return  calculateMAC(keyType,  kekType,  inputData,  ivData,  macType, null);
	}

	/**
	 * 加密pin
	 * @param mKeyIdx pin对应密钥索引
	 * @param keysType 密钥类型
	 * @param algorithmType 加密算法类型
	 * @param cardNum 卡号
	 * @param pinNum pin数值(160个)
	 * @return pin密文
	 * @throws SDKException
	 */
	public String encryptPIN(int mKeyIdx, int keysType, int algorithmType,
			byte[] cardNum, String pinNum) throws SDKException, PINPADException{
		// The int arguments are narrowed to byte here, so only the low 8 bits reach the device.
		return encryptPIN((byte)mKeyIdx, (byte)keysType, (byte)algorithmType, cardNum, pinNum, null);
	}

	/**
	 * 加密pin
	 * @param mKeyIdx pin对应密钥索引
	 * @param keysType 密钥类型
	 * @param algorithmType 加密算法类型
	 * @param cardNum 卡号
	 * @param pinNum pin数值(160个)
	 * @param optionalData 附加数据
	 * @return pin密文
	 * @throws SDKException
	 */
	public String encryptPIN(int mKeyIdx, int keysType, int algorithmType,
			byte[] cardNum, String pinNum, byte[] optionalData) throws SDKException, PINPADException{
		// Without an explicit algorithm, DES_TYPE_3DES is used.
		return encryptPIN((byte)mKeyIdx, (byte)keysType, (byte)algorithmType, cardNum, pinNum, optionalData, DES_TYPE_3DES);
	}

	/**
	 *加密pin
	 * @param mKeyIdx pin对应密钥索引
	 * @param keysType 密钥类型
	 * @param algorithmType 加密算法类型
	 * @param cardNum 卡号
	 * @param pinNum pin数值(160个)
	 * @param optionalData 附加数据
	 * @param algorithm 帐号模式
	 * @return pin密文
	 * @throws SDKException
	 */
	public String encryptPIN(int mKeyIdx, int keysType, int algorithmType, byte[] cardNum, String pinNum, byte[] optionalData, byte algorithm) throws SDKException, PINPADException{
		Log.d("TAG","mKeyIdx:"+mKeyIdx+"  keysType:" +keysType +"  panFlag:"+algorithmType+"   desType:"+algorithm);
		String[] result = PinPadCommand.getInstance().inquireKeyInfo((byte)mKeyIdx,(byte)keysType,(byte)algorithmType,cardNum,pinNum,optionalData,algorithm);
		// Only the first element of the service reply is returned as the PIN cipher text.
		return result[0];
	}


	/**
	 * 加载工作密钥
	 * @param mKeyIdx 主密钥索引
	 * @param keyType 密钥用途
	 * @param encrypedKey 密钥密文
	 * @param checkValue 密钥校验位
	 * @return 下载是否成功
	 * @throws SDKException
	 */
	public boolean loadWorkKey(byte mKeyIdx, byte keyType,
			String encrypedKey, String checkValue) throws SDKException, PINPADException {
		boolean bRet = false;
		byte[] checkValueb = null;
		// Only null skips the check-value comparison here. When a value is given, the first
		// checkValue.length()/2 bytes of the reply must match.
		if(null != checkValue){
			checkValueb = StringUtil.hexStr2Bytes(checkValue);
		}
		// mKeyIdx is passed both as the master key index and as the work key index, with algorithm
		// type 0.
		byte[] k = PinPadCommand.getInstance().encryptBlock(keyType, mKeyIdx,mKeyIdx, (byte) 0,StringUtil.hexStr2Bytes(encrypedKey),checkValueb);

		if(null == checkValue){
			bRet = true;
		} else {
			byte[] temp2 = new byte[checkValue.length() / 2];
			System.arraycopy(k, 0, temp2, 0, temp2.length);
			if(Arrays.equals(temp2, StringUtil.hexStr2Bytes(checkValue))){
				//Check success
				bRet = true;
			}
		}

		return bRet;
	}

	public boolean loadWorkKeyByIdx(byte mKeyIdx, byte keyType,byte keyIdx, String encrypedKey, String checkValue) throws SDKException, PINPADException {
		// The algorithm type defaults to 0x00.
		return loadWorkKeyByIdx(mKeyIdx, keyType, keyIdx, (byte) 0x00, encrypedKey, checkValue);
	}

	/**
	 * 加载工作密钥
	 * @param mKeyIdx 主密钥索引
	 * @param keyType 密钥类型
	 * @param keyIdx 工作密钥序号
	 * @param algType 算法类型 分组加密算法类型 0x00 单长度密钥模式ECB 0x02分组长度双倍 0x03分组长度密钥双倍
	 * @param encrypedKey 密文
	 * @param checkValue 校验值
	 * @return 成功与否
	 * @throws SDKException
	 */
	public boolean loadWorkKeyByIdx(byte mKeyIdx, byte keyType,byte keyIdx, byte algType, String encrypedKey, String checkValue) throws SDKException, PINPADException {
		boolean bRet = false;
		byte[] checkValueb = null;
		// A null checkValue is not sent to the device. The comparison is skipped when checkValue
		// is either null or empty.
		if(null != checkValue){
			checkValueb = StringUtil.hexStr2Bytes(checkValue);
		}
		byte[] k = PinPadCommand.getInstance().encryptBlock(keyType, mKeyIdx, keyIdx, algType, StringUtil.hexStr2Bytes(encrypedKey), checkValueb);

		if(TextUtils.isEmpty(checkValue)){
			bRet = true;
		} else {
			byte[] temp2 = new byte[checkValue.length() / 2];
			System.arraycopy(k, 0, temp2, 0, temp2.length);
			if(Arrays.equals(temp2, StringUtil.hexStr2Bytes(checkValue))){
				//Check success
				bRet = true;
			}
		}

		return bRet;
	}

	/**
	 * 加载tdes密钥
	 * 使用外部密钥机加密无外秘传输
	 * @param mKeyIdx 主密钥索引
	 * @param keyType 密钥用途
	 * @param keyIdx 密钥索引
	 * @param encrypedKey 密钥密文
	 * @param checkValue 密钥校验值
	 * @return 是否成功
	 * @throws SDKException
	 */
	public boolean loadTWK(byte mKeyIdx, byte keyType, byte keyIdx, String encrypedKey, String checkValue) throws SDKException, PINPADException {
		boolean bRet = false;
		byte[] checkValueb = null;
		if(null != checkValue){
			checkValueb = StringUtil.hexStr2Bytes(checkValue);
		}
		// Same as loadWorkKeyByIdx, but the algorithm type is always 0x01.
		byte[] k = PinPadCommand.getInstance().encryptBlock(keyType, mKeyIdx, keyIdx, (byte) 0x01, StringUtil.hexStr2Bytes(encrypedKey), checkValueb);
		if(TextUtils.isEmpty(checkValue)){
			bRet = true;
		} else {
			byte[] temp2 = new byte[checkValue.length() / 2];
			System.arraycopy(k, 0, temp2, 0, temp2.length);
			if(Arrays.equals(temp2, StringUtil.hexStr2Bytes(checkValue))){
				//Check success
				bRet = true;
			}
		}

		return bRet;
	}
	

	/**
	 * 加载明文des密钥
	 * @param keyidx 密钥索引
	 * @param keyData 密钥数据
	 * @return 成功与否
	 */
	public boolean loadPlainDesKey(byte keyidx, String keyData) throws SDKException,PINPADException{
		boolean bRet =  PinPadCommand.getInstance().loadWorkingKey(keyidx, StringUtil.hexStr2Bytes(keyData));
		return bRet;
	}


	/**
	 * 计算key 校验值
	 * @param keyIndex 密钥索引
	 * @param keyType 密钥类型
	 * @return 校验位
	 * @throws SDKException
	 */
	public byte[] calculateWKeyKCV(byte keyIndex, byte keyType) throws SDKException, PINPADException{
		return PinPadCommand.getInstance().getKeyInfo(keyIndex, keyType);
	}

	public byte[] DESComputation(byte mKeyIdx, byte hexKeySeq,byte keysType, byte algorithmType, byte[] cardNum ) throws PINPADException, SDKException {
		return PinPadCommand.getInstance().getEncryptedPin(mKeyIdx, hexKeySeq,keysType, algorithmType, cardNum);
	}

	public boolean deleteMasterKey(byte mKeyIdx) throws PINPADException, SDKException {
		// Without a key type, DES_TYPE_DES is passed.
		return deleteMasterKey(mKeyIdx, DES_TYPE_DES);
	}

	/**
	 * 删除密钥操作
	 * @param keyIdx 主密钥索引
	 * @param keyType 密钥类型
	 * @return 删除操作成功与否
	 * @throws PINPADException
	 * @throws SDKException
	 */
	public boolean deleteMasterKey(byte keyIdx, byte keyType) throws PINPADException, SDKException {
		return PinPadCommand.getInstance().activateKey(keyIdx, keyType);
	}

	/**
	 *清空密钥区
	 * @return 成功与否
	 * @throws PINPADException
	 * @throws SDKException
	 */
	public boolean formatKeyArea() throws PINPADException, SDKException {
		return PinPadCommand.getInstance().resetPinPad();
	}

	/**
	 *获取随机数
	 * @param length 长度
	 * @return 随机数
	 * @throws SDKException
	 */
	public byte[] getRandom(byte length) throws SDKException {
		return PinPadCommand.getInstance().getRandomBytes(length);
	}

	/**
	 * 获取随机数
	 * @param length 长度
	 * @return 随机数
	 * @throws SDKException
	 */
	public byte[] getRandom(int length) throws SDKException {
		return PinPadCommand.getInstance().getRandomBytes(length);
	}

	/**
	 *加载主密钥
	 * @param mKeyIdx 主密钥索引
	 * @param encryptKeyIdx 解密密钥索引
	 * @param keyExchangeKey 使用外部密钥机加密无外秘传输
	 * @param result 校验值
	 * @return 成功与否
	 * @throws PINPADException
	 * @throws SDKException
	 */
	public boolean loadKEK(byte mKeyIdx, byte encryptKeyIdx,
						   byte[] keyExchangeKey, byte[] result) throws PINPADException, SDKException {
		return PinPadCommand.getInstance().loadPinKeyData(mKeyIdx, encryptKeyIdx, result, keyExchangeKey);
	}

	/**
	 *加载明文key
	 * @param mKeyIdx 密钥索引
	 * @param keyData 密钥数据
	 * @param kvb 校验值
	 * @return 成功与否
	 * @throws SDKException
	 */
	public boolean loadPlainKEK(byte mKeyIdx, byte[] keyData, byte[] kvb) throws SDKException, PINPADException{
		boolean bRet = false;

		// Null or empty key data throws SDK_CMD_ERROR_PARAM before anything is sent.
		if(keyData == null || keyData.length <= 0){
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}

		// The key is loaded as KEK_TYPE_TRANS_ENCTYPT_TRANS into mKeyIdx, with decryption key
		// index 1 and isUsed set to false.
		byte[] temp = PinPadCommand.getInstance().encryptWithKey(KEK_TYPE_TRANS_ENCTYPT_TRANS,mKeyIdx, (byte) 0x01, false,(byte)0x02, keyData, kvb);
		if(null == kvb){
			bRet = true;
		} else {
			// A check value shorter than 4 bytes throws SDK_CMD_ERROR_PARAM. Only its first 4
			// bytes are compared with the first 4 bytes of the reply, and any further bytes are
			// ignored.
			if(kvb.length < 4){
				throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
			}
			byte[] kvbTmp = new byte[4];
			System.arraycopy(kvb, 0, kvbTmp, 0, kvbTmp.length);
			byte[] tempTmp = new byte[4];
			System.arraycopy(temp, 0, tempTmp, 0, tempTmp.length);
			if(Arrays.equals(tempTmp, kvbTmp)){
				//Check success
				bRet = true;
			}
		}

		return bRet;
	}

	/**
	 * 检查是否存在密钥
	 * @param keyType 密钥用途
	 * @param mKeyIdx 密钥索引
	 * @return 是否存在
	 */
	public boolean isKeyExist(int keyType, int mKeyIdx) {
		boolean isExist = false;
		try {
			// Any exception, or a null check value, counts as "no key". The indices are narrowed
			// to byte, so values above 127 wrap to negative.
			byte[] kvb = calculateWKeyKCV((byte)mKeyIdx, (byte)keyType);
			if (kvb != null) {
				isExist = true;
			}else{
				isExist = false;
			}
		} catch (SDKException e) {
			e.printStackTrace();
		} catch (PINPADException e) {
			e.printStackTrace();
		}

		return isExist;
	}

	/**
	 * 触摸屏按键转码
	 * @param touchMode 触摸屏区域
	 * @param mode 模式
	 * @param touchACode 触摸屏按键数据
	 * @return 转码结果
	 * @throws SDKException
	 */
	public byte[] touchScreenPinpad(byte touchMode, int mode,
									byte[] touchACode) throws SDKException, PINPADException{
		byte[] pinCharacter = PinPadCommand.getInstance().getKeyValue(touchMode, (byte)mode, touchACode);
		return pinCharacter;
	}

	/**
	 * 启动触屏pin加密
	 * @param pinLengths 允许的PIN长度，以|分隔，如"4|6"
	 * @param timeout 超时时间（秒）
	 * @param mode 0xFF：PIN留在K21中只给出密文；0：给出明文
	 * @return 成功与否
	 * @throws SDKException
	 */
	public boolean takeoverTouchScreen(byte[] pinLengths, int timeout, byte mode) throws SDKException{
		// The first byte selects the request. 0 takes over the touch screen here, and
		// releaseTouchScreen sends 1 with no lengths.
		return PinPadCommand.getInstance().sendPinRequest((byte)0, pinLengths, (byte)timeout, mode);
	}

	/**
	 * 退出触摸屏加密功能
	 * @return 成功与否
	 * @throws SDKException
	 */
	public boolean releaseTouchScreen() throws SDKException{
		return PinPadCommand.getInstance().sendPinRequest((byte)1, null, (byte)0, (byte)0xFF);
	}

	/**
	 * 切换触摸屏状态
	 * @param value 0关闭 1开启
	 * @return 成功与否
	 * @throws SDKException
	 */
	public boolean switchInterruptTouchScreen(int value) throws SDKException{
		// value is narrowed to byte, with 0 meaning off and 1 meaning on.
		return PinPadCommand.getInstance().setPinMode((byte)value);
	}

	/**
	 * 获取触摸屏状态
	 * @return 触摸屏状态
	 * @throws SDKException
	 */
	public byte[] getTouchScreenState() throws SDKException{
		byte[] state = PinPadCommand.getInstance().getDeviceInfo();
		return state;
	}
	
	public void startPinInput(Context context,int mPinKeyIndex, Bundle param,
							  OperationPedListener listener) throws SDKException {
		if (param == null) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		// Defaults are written into the caller's Bundle itself. "encrypted" mirrors "isOnline" and
		// is true when that key is absent. "pinAlgMode" defaults to 0, and "keysType" defaults to
		// KEYS_TYPE_MK_SK.
		if (param != null) {
			if (param.containsKey("isOnline")) {
				param.putBoolean("encrypted", param.getBoolean("isOnline"));
			} else {
				param.putBoolean("encrypted", true);
			}

			if(!param.containsKey("pinAlgMode")){
				param.putInt("pinAlgMode", 0);
			}

			if(!param.containsKey("keysType")){
				param.putInt("keysType", Ped.KEYS_TYPE_MK_SK);
			}
		}

		// These fields are shared by every request. A second call before the first finishes
		// replaces the context, index, bundle and listener that the pending connection will use.
		this.context=context;
		this.mPinKeyIndex = mPinKeyIndex;
		this.param = param;
		this.listener = listener;
		
		Intent intent=new Intent(ACTION);
		intent.setPackage("com.evretec.pinservice");
		// The binding is released only by unBind, which the error, confirm and cancel callbacks
		// call.
		boolean bindRes = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		Log.d("bindRes-----:" + bindRes);
	}


	public boolean cancelPinRequest() throws RemoteException {
		// Returns false when there is no live connection to the PIN service.
		return   (mPadinPad==null)?false:mPadinPad.cancelPinRequest();
	}

	/**
	 * 服务连接后启动PIN输入
	 */
	private void doStartPinInputAfterConnected() {
		try {
			if (mPadinPad == null) {
				throw new RemoteException("the service gave no PIN pad");
			}
			// The key index is narrowed to byte, and the Bundle passed is the one with defaults
			// added by startPinInput.
			mPadinPad.inputOnlinePin((byte)mPinKeyIndex, param, pinInputListener, pinServiceListener);
		} catch (RemoteException e) {

			e.printStackTrace();
			// the entry can't start: the service is released and the caller told
			unBind();
			listener.onError(PedConstant.ERROR_CODE_OTHER);
		}
	}

	public void unBind(){
		// The isBinded guard makes repeated calls harmless, so unbindService runs at most once per
		// binding.
		if(isBinded){
			Log.e("tag", "unBind-----");
			context.unbindService(serviceConnection);
			mPadinPad=null;
			isBinded=false;
		}
	}
}
