/*
 * Sends key and serial-number commands to the terminal and reads back their results. Each method
 * packs its arguments into a byte array, using the inherited appendLLVARBuffer for variable-length
 * fields with a 2-byte length prefix each, and sends it under a 0x2D command head with one of the
 * sub-codes 0x01 to 0x06 through Transfer.getInstance().translate. A response code that differs
 * from SDKException.TERMINAL_CMD_RSP_CODE_OK[0] is thrown as an SDKException carrying that code.
 * Otherwise most methods treat a first response byte of 0x00 as success. The class has no per-call
 * state beyond its lazily created singleton.
 */
package com.evretec.command.i;

import android.util.Log;

import com.evretec.command.AbstractCommand;
import com.evretec.command.Transfer;
import com.evretec.command.TransferResult2;
import com.evretec.exception.SDKException;

/**
 * 密钥指令的实现类。
 */
public class SerialNumberOperation2 extends AbstractCommand {
	/**
	 * Shared instance, created on the first getInstance call and reused by every later call.
	 */
	private static SerialNumberOperation2 instance = null;

	private SerialNumberOperation2() {
	}

	/**
	 * The outer null check skips the lock once the instance exists. The inner check, made under
	 * the class lock, stops two threads that both saw null from each creating an instance.
	 */
	public static SerialNumberOperation2 getInstance() {
		if (instance == null) {
			synchronized (SerialNumberOperation2.class) {
				if (instance == null) {
					instance = new SerialNumberOperation2();
				}
			}
		}
		return instance;
	}

	/**
	 * Sends sub-command 0x01 with keyType and keyIndex and returns the response parameters exactly
	 * as received, with no status-byte check.
	 */
	public byte[] readSerialNumber(byte keyType, byte keyIndex) throws SDKException {
		byte[] bCommand = new byte[]{0x2D, 0x01};
		byte[] params = new byte[2];
		params[0] = keyType;
		params[1] = keyIndex;
		TransferResult2 transferResult = Transfer.getInstance().translate(bCommand, params, 2000, 0);
		if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult.getRespCode())){
			throw new SDKException(transferResult.getRespCode());
		}
		byte[] result = transferResult.getParams();
		return result;
	}
	/**
	 * A null serialNumber returns false without sending anything. Params are keyType, keyIndex,
	 * then a 2-byte length prefix and the serial bytes, so an 8-byte serial gives a 12-byte array.
	 */
	public boolean writeSerialNumber(byte keyType, byte keyIndex , byte[] serialNumber) throws SDKException {
		boolean blnResult = false;
		if(serialNumber != null){
			byte[] bCommand = new byte[]{0x2D, 0x02};
			byte[] params = new byte[2+2+serialNumber.length];
			params[0] = keyType;
			params[1] = keyIndex;
			
			appendLLVARBuffer(params, 2, serialNumber);
			TransferResult2 transferResult = Transfer.getInstance().translate(bCommand, params, 2000, 0);
			if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult.getRespCode())){
				throw new SDKException(transferResult.getRespCode());
			}
			// Success needs a non-empty response whose first byte is 0x00. An empty or missing
			// response gives false even though the response code was OK.
			if(transferResult.getParams()!=null && transferResult.getParams().length>0 && transferResult.getParams()[0] == 0x00){
				blnResult = true;
			}
		}
		return blnResult;
	}
	/**
	 * 写密钥块
	 */
	public boolean writeKeyBlock(byte keyType, byte keyIndex , byte[] keyBlock, byte[] keyBlockLen, byte[] checkData) throws SDKException {
		boolean blnResult = false;
		if(keyBlock != null && keyBlockLen!=null){
			byte[] bCommand = new byte[]{0x2D, 0x03};
			// Each of the three LLVAR fields reserves 2 prefix bytes, and a null checkData still
			// reserves its prefix but adds no data. For example, a 16-byte block, a 2-byte length
			// and null checkData give 2+2+16+2+2+2+0 = 26 bytes.
			int params_len = 2+2+ keyBlock.length+2+keyBlockLen.length+2+(checkData == null?0:checkData.length);
			byte[] params = new byte[params_len];
			params[0] = keyType;
			params[1] = keyIndex;
			
			// 依次追加三个LLVAR字段，每次返回下一个写入位置
			int offset = appendLLVARBuffer(params, 2, keyBlock);
			offset = appendLLVARBuffer(params, offset, keyBlockLen);
			appendLLVARBuffer(params, offset, checkData);
			TransferResult2 transferResult = Transfer.getInstance().translate(bCommand, params, 2000, 0);
			if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult.getRespCode())){
				throw new SDKException(transferResult.getRespCode());
			}
			if(transferResult.getParams()!=null && transferResult.getParams().length > 0 && transferResult.getParams()[0] == 0x00){
				blnResult = true;
			}
		}
		return blnResult;
	}

	/**
	 * The params carry no keyIndex, so the first LLVAR field starts at offset 1. A 16-byte key
	 * with a 3-byte KCV gives 1+2+16+2+3 = 24 bytes. If either array is null, nothing is sent and
	 * the result is false.
	 */
	public boolean importKey(byte keyType, byte[] byteKey, byte[] keyKCV) throws SDKException {
		boolean blnResult = false;
		if(byteKey != null && keyKCV != null){
			byte[] bCommand = new byte[]{0x2D, 0x05};
			int params_length = 1+2+byteKey.length+2+keyKCV.length;
			byte[] params = new byte[params_length];
			
			params[0] = keyType;
			int offset = appendLLVARBuffer(params, 1, byteKey);
			appendLLVARBuffer(params, offset, keyKCV);
			TransferResult2 transferResult = Transfer.getInstance().translate(bCommand, params, 2000, 0);
			if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult.getRespCode())){
				throw new SDKException(transferResult.getRespCode());
			}
			if(transferResult.getParams()!=null && transferResult.getParams().length > 0 && transferResult.getParams()[0] == 0x00){
				blnResult = true;
			}
		}
		return blnResult;
	}

	/**
	 * Sends sub-command 0x04 with pinKeyIndex as an LLVAR field. Data comes back only when the
	 * response has more than one byte and starts with 0x00; the LLVAR field at offset 1 is then
	 * unpacked. Any other response, or a null pinKeyIndex, returns null.
	 */
	public byte[] readKeyData(byte keyType, byte keyIndex, byte[] pinKeyIndex) throws SDKException {
		byte[] byteData=null;
		if(pinKeyIndex != null){
			byte[] bCommand = new byte[]{0x2D, 0x04};
			byte[] params = new byte[2+2+pinKeyIndex.length];
			params[0] = keyType;
			params[1] = keyIndex;
			appendLLVARBuffer(params, 2, pinKeyIndex);
			TransferResult2 transferResult = Transfer.getInstance().translate(bCommand, params, 2000, 0);
			if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult.getRespCode())){
				throw new SDKException(transferResult.getRespCode());
			}
			byte[] result = transferResult.getParams();
			if(result != null && result.length>1 && result[0] == 0x00){
				byteData=getLLVARBuffer(result, 1).data;
			}
		}
		return byteData;
	}
	/**
	 * Builds the same 0x2D 0x05 frame as importKey, but without its null guard: a null byteKey or
	 * keyKCV throws NullPointerException while the length is computed. The result is true whenever
	 * the response code is OK, whatever the status byte holds.
	 */
	public boolean importKeyUnchecked(byte keyType, byte[] byteKey, byte[] keyKCV)
			throws SDKException {
		byte[] bCommand = new byte[]{0x2D, 0x05};
		int params_length = 1+2+byteKey.length+2+keyKCV.length;
		byte[] params = new byte[params_length];
		
		params[0] = keyType;
		int offset = appendLLVARBuffer(params, 1, byteKey);
		appendLLVARBuffer(params, offset, keyKCV);
		TransferResult2 transferResult = Transfer.getInstance().translate(bCommand, params, 2000, 0);
		if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult.getRespCode())){
			throw new SDKException(transferResult.getRespCode());
		}
		return true;
	}
	
	/**
	 * Sub-command 0x06 is sent with null params, and the answer is true only when the first
	 * response byte is 0x00.
	 */
	public boolean isEncryptKeyExist() throws SDKException{
		boolean blnResult = false;
		Log.d("SerialNumberOperation", "isEncryptKeyExist run");
		byte[] bCommand = new byte[]{0x2D, 0x06};
		TransferResult2 transferResult = Transfer.getInstance().translate(bCommand, null, 2000, 0);
		if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult.getRespCode())){
			throw new SDKException(transferResult.getRespCode());
		}
		if(transferResult.getParams()!=null && transferResult.getParams().length>0 && transferResult.getParams()[0] == 0x00){
			blnResult = true;
		}
		return blnResult;
	}
}
