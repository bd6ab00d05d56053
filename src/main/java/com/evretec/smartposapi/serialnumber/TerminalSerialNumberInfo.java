package com.evretec.smartposapi.serialnumber;

/**
 * 终端序列号信息（K21 2D 01）：状态、个性化产品序列号、终端型号、认证随机数
 */
public class TerminalSerialNumberInfo {

	/** 状态字节 */
	private byte ret;
	/** 个性化产品序列号 */
	private String SN;
	/** 终端型号 */
	private String terminalModel;
	/** 认证随机数 */
	private byte[] random;

	/**
	 * @return the status byte the K21 returned (0x00 = success)
	 */
	public byte getRet() {
		return ret;
	}

	/**
	 * @param ret the status byte
	 */
	public void setRet(byte ret) {
		this.ret = ret;
	}

	/**
	 * @return the personalised product serial number
	 */
	public String getSN() {
		return SN;
	}

	/**
	 * @param SN the personalised product serial number
	 */
	public void setSN(String SN) {
		this.SN = SN;
	}

	/**
	 * @return the terminal model text
	 */
	public String getTerminalModel() {
		return terminalModel;
	}

	/**
	 * @param terminalModel the terminal model text
	 */
	public void setTerminalModel(String terminalModel) {
		this.terminalModel = terminalModel;
	}

	/**
	 * @return the authentication random
	 */
	public byte[] getRandom() {
		return random;
	}

	/**
	 * @param random the authentication random
	 */
	public void setRandom(byte[] random) {
		this.random = random;
	}
}
