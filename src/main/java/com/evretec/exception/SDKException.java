package com.evretec.exception;

/**
 * SDK异常：错误码与错误信息
 * <p>Each code is a String[] pair: [0] the code, [1] its message. Codes of two characters are the
 * K21's own response codes; longer ones are raised on the host side.
 */
public class SDKException extends Exception {

	private static final long serialVersionUID = 1L;

	/** K21响应码：成功 */
	public static final String[] TERMINAL_CMD_RSP_CODE_OK = {"00", "success"};
	/** K21响应码：参数错误 */
	public static final String[] TERMINAL_CMD_RSP_CODE_ERR_PARAM = {"01", "terminal: parameter error"};
	/** K21响应码：超时 */
	public static final String[] TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT = {"02", "terminal: timeout"};
	/** K21响应码：其他错误 */
	public static final String[] TERMINAL_CMD_RSP_CODE_ERR_OTHER = {"99", "terminal: other error"};

	/** 参数错误 */
	public static final String[] SDK_CMD_ERROR_PARAM = {"1001", "parameter error"};
	/** 终端返回结果错误 */
	public static final String[] SDK_CMD_TERMINAL_RESULT = {"1002", "unexpected terminal result"};

	/** 返回命令与发送命令不一致 */
	public static final String[] COMMUNICATE_ERROR_BACK_CMD_ERROR = {"2001", "response command mismatch"};
	/** LRC校验错误 */
	public static final String[] COMMUNICATE_ERROR_LRC_ERROR = {"2002", "LRC error"};
	/** ETX错误 */
	public static final String[] COMMUNICATE_ERROR_ETX_ERROR = {"2004", "ETX error"};
	/** STX错误 */
	public static final String[] COMMUNICATE_ERROR_STX_ERROR = {"2005", "STX error"};
	/** 通信超时 */
	public static final String[] COMMUNICATE_ERROR_TIMEOUT = {"2006", "communication timeout"};
	/** 输入输出错误 */
	public static final String[] COMMUNICATE_ERROR_IO_ERROR = {"2007", "I/O error"};
	/** 其他通信错误 */
	public static final String[] COMMUNICATE_ERROR_OTHER = {"2008", "communication error"};
	/** 用户停止 */
	public static final String[] COMMUNICATE_ERROR_STOP = {"2009", "stopped"};
	/** 返回结果为空 */
	public static final String[] COMMUNICATE_ERR_RESULT_NULL = {"2010", "empty result"};
	/** 图片宽度超出 */
	public static final String[] COMMUNICATE_ERR_IMG_WIDTH = {"2011", "image too wide"};
	/** 图片解码失败 */
	public static final String[] COMMUNICATE_ERR_IMG_DECODE = {"2012", "image decode failed"};
	/** 图片解码文件不存在 */
	public static final String[] COMMUNICATE_ERR_IMG_DECODE_FILE_NOT_FOUND = {"2013", "image decode file not found"};

	private final String errCode;

	/**
	 * @param code one of the String[] codes above: [0] the code, [1] the message
	 */
	public SDKException(String[] code) {
		super(code[1]);
		this.errCode = code[0];
	}

	/**
	 * @param errCode a code, such as a response code the K21 returned
	 */
	public SDKException(String errCode) {
		super(errCode);
		this.errCode = errCode;
	}

	/**
	 * @return the error code ([0] of the String[] it was made from)
	 */
	public String getErrCode() {
		return errCode;
	}
}
