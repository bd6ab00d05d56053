package com.evretec.exception;

/**
 * PIN pad exception: a status byte the K21's PIN pad reported (two upper-case hex digits, e.g.
 * "04"), or a fault the SDK found in the arguments before sending.
 * <p>Like SDKException, each code is a String[] pair: [0] the code, [1] its message. The two are
 * separate exceptions: callers catch them side by side.
 */
public class PINPADException extends Exception {

	private static final long serialVersionUID = 1L;

	/** K21 status: the key slot still holds the device's original key */
	public static final String[] PINPAD_CODE_ERR_ORIGIN_KEY_EXIST = {"04", "pinpad: original key in the slot"};

	/** 密钥索引错误 */
	public static final String[] PINPAD_CODE_ERR_KEYIDX_INVALID = {"3001", "pinpad: key index invalid"};
	/** PIN长度错误 */
	public static final String[] PINPAD_CODE_ERR_KEY_LENGTH = {"3002", "pinpad: PIN length error"};
	/** 卡号错误 */
	public static final String[] PINPAD_CODE_ERR_PAN_ERROR = {"3003", "pinpad: PAN error"};
	/** 参数错误 */
	public static final String[] PINPAD_CODE_ERR_PARAM_ERROR = {"3004", "pinpad: parameter error"};
	/** 未初始化 */
	public static final String[] PINPAD_CODE_ERR_PARAM_NO_INIT = {"3005", "pinpad: not initialised"};
	/** 其他错误 */
	public static final String[] PINPAD_CODE_ERR_OTHER = {"3099", "pinpad: other error"};

	private final String errCode;

	/**
	 * @param code one of the String[] codes above: [0] the code, [1] the message
	 */
	public PINPADException(String[] code) {
		super(code[1]);
		this.errCode = code[0];
	}

	/**
	 * @param errCode the status the K21 reported, as two hex digits
	 */
	public PINPADException(String errCode) {
		super(errCode);
		this.errCode = errCode;
	}

	/**
	 * @return the error code ([0] of the String[] it was made from, or the K21's status)
	 */
	public String getErrCode() {
		return errCode;
	}
}
