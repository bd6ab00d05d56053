/*
 * Holds the keys for passing PIN-entry parameters such as PAN, key index, length limit and timeout
 * in a bundle. It also holds that entry's error codes: negative values for specific failures and
 * 0xFF for any other error.
 */
package com.evretec.smartposapi.ped;

public class KeyBoardConstant {

	public final static String BUNDLE_KEY_PAN = "pan";

	public final static String BUNDLE_KEY_ENCRYPTED = "encrypted";

	public final static String BUNDLE_KEY_KEYSTORTYPE = "keyStorageType";

	public final static String BUNDLE_KEY_ALGORITHMTYPE = "algorithmType";

	public final static String BUNDLE_KEY_PINBLOCKTYPE = "pinblockType";

	public final static String BUNDLE_KEY_TIMEOUT = "timeout";

	public final static String BUNDLE_KEY_KEYINDEX = "keyIndex";

	public final static String BUNDLE_KEY_LENLIMIT = "lenLimit";

	public final static String BUNDLE_KEY_RANDOM = "random";

    public static final int ERROR_CODE_INPUT_EXECPTION = -1;
	public final static int ERROR_CODE_TIME_OUT = -2;
	public static final int ERROR_CODE_PLAIN_NULL = -3;
	public static final int ERROR_CODE_ENCRYPT_FAIL = -4;
	public static final int ERROR_CODE_CIPHER_NULL = -5;
    /**
     * 0xFF is 255, so unlike the other codes it is positive.
     */
    public static final int ERROR_CODE_OTHER = 0xFF;//其他错误
}
