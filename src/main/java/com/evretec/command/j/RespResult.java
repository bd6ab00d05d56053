/*
 * Holds the outcome of one received frame: the executeId status, the response code string, the
 * payload, the second head byte and the complete raw frame. The setters and getters store and
 * return array references as they are, without copying.
 */
package com.evretec.command.j;

import java.util.Arrays;

public class RespResult {
	
	// 0 代表之行成功
	// -1 命令发送错误
	// -2 LRC错误
	private int executeId = -1;
	
	private String respCode = "";
	private byte[] params = null;
	private byte respCmd;
	/**
	 * Filled in by SSLSerialPort only when executeId is 0. It holds STX, the two length bytes and
	 * everything after them.
	 */
	private byte[] rawFrame;

	public int getExecuteId() {
		return executeId;
	}

	public void setExecuteId(int executeId) {
		this.executeId = executeId;
	}

	public String getRespCode() {
		return respCode;
	}

	public void setRespCode(String respCode) {
		this.respCode = respCode;
	}

	public byte[] getParams() {
		return params;
	}

	public void setParams(byte[] params) {
		this.params = params;
	}

	public byte getRespCmd() {
		return respCmd;
	}

	public void setRespCmd(byte respCmd) {
		this.respCmd = respCmd;
	}

	public byte[] getRawFrame() {
		return rawFrame;
	}

	public void setRawFrame(byte[] rawFrame) {
		this.rawFrame = rawFrame;
	}

	@Override
	public String toString() {
		return "RespResult [execute_id=" + executeId + ", respCode="
				+ respCode + ", respCmd=" + respCmd + ", params="
				+ Arrays.toString(params) + "]";
	}

}
