/*
 * Holds one parsed reply: the execute status, a response code string, the reply command byte and
 * its parameter bytes, with chainable setters for the first two.
 */
package com.evretec.command;

import java.util.Arrays;

/**
 * 交易结果
 *
 */
public class TransferResult2 {
	/**
	 * Stays -9999 until set; TransferPort treats it as an error other than -1 or -2.
	 */
	private int execute_id = -9999;
	private String resp_code = "";
	private byte CMDID;
	private byte[] params = null;

	public int getExecuteId() {
		return execute_id;
	}

	public TransferResult2 setExecuteId(int execute_id) {
		this.execute_id = execute_id;
		return this;
	}

	public String getRespCode() {
		return resp_code;
	}

	public TransferResult2 setRespCode(String resp_code) {
		this.resp_code = resp_code;
		return this;
	}

	public byte[] getParams() {
		return this.params;
	}

	public void setParams(byte[] params) {
		this.params = params;
	}

	public byte getRespCmd() {
		return CMDID;
	}

	public void setRespCmd(byte CMDID) {
		this.CMDID = CMDID;
	}

	@Override
	public String toString() {
		return "RespResult [execute_id=" + execute_id + ", respCode="
				+ resp_code + ", respCmd=" +CMDID+ ", params=" + Arrays.toString(params) + "]";
	}
}
