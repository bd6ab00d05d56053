/*
 * Holds only constants: string keys for request parameters such as timeout, key index, PAN and
 * length limit, and integer error codes that callers compare against.
 */
package com.evretec.smartposapi.ped;

public class PedConstant {
	
	public static final String BUNDLE_KEY_TIMEOUT = "timeout";
	public static final String BUNDLE_KEY_KEYSTORTYPE = "keyStorageType";
	public static final String BUNDLE_KEY_PINBLOCKTYPE = "pinblockType";
	public static final String BUNDLE_KEY_ALGORITHMTYPE = "algorithmType";
	public static final String BUNDLE_KEY_KEYINDEX = "keyIndex";
	public final static String BUNDLE_KEY_RANDOM = "random";
	public final static String BUNDLE_KEY_PAN = "pan";
	public final static String BUNDLE_KEY_ENCRYPTED = "encrypted";
	public final static String BUNDLE_KEY_LENLIMIT = "lenLimit";

	/**
	 * The five specific error codes run from -1 to -5, so each one is distinct and negative.
	 */
	public final static int ERROR_CODE_INPUT_EXECPTION = -1; //输入长度异常
	public final static int ERROR_CODE_TIME_OUT = -2; //超时
	public final static int ERROR_CODE_PLAIN_NULL = -3; //明文为空
	public final static int ERROR_CODE_ENCRYPT_FAIL = -4; //加密失败
	public final static int ERROR_CODE_CIPHER_NULL = -5; //密文为空
	// 自定义错误信息
	public static final int ERROR_CODE_OTHER = 0xFF;
	
}
