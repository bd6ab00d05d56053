/*
 * Wraps the terminal's serial port as a process-wide singleton. open chooses a device path and
 * baud rate from Build.MODEL. transceive builds a frame with ProtocolCodec, writes it, then reads
 * STX, a two-byte length and that many bytes plus LRC and ETX, and hands them to the codec. Parse
 * results and read statuses are turned into SDKException codes. receive reads a frame without
 * sending one, sendWithoutResponse only sends, and readBytes writes a buffer and reads back the
 * same number of bytes. The public transfer methods are synchronized on the instance, so one
 * exchange finishes before another starts.
 */
package com.evretec.command.j;

import android.os.Build;
import android.serialport.SerialPort;
import android.util.Log;

import com.evretec.exception.SDKException;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SSLSerialPort extends SerialPort {
	private static SSLSerialPort instance ;
	
	/**
	 * Set from the first open's path and never changed afterwards. openSerialPort uses the freshly
	 * computed path, not this field.
	 */
	private String devicePath = null;
	/**
	 * open overwrites this for every model except HI96, and replaces it with customBaudrate when
	 * customBaudrateEnabled is set.
	 */
	public int baudrate =115200;
	/**
	 * Stops open from reopening an open port, and closeSerialPort clears it.
	 */
	public boolean opened =false;
	public boolean customBaudrateEnabled;
	public int customBaudrate = 1500000;
	private ProtocolCodec  codec;

	private final String TAG = "SSLTransfer";

	/**
	 * Clears only the static reference, so the next getInstance builds a new object with opened
	 * false. This object's port is not closed here.
	 */
	public void resetInstance(){
		instance = null;
	}
	/**
	 * 打开串口
	 */
	public boolean open(){
		boolean ret=true;
		try {
			String DeviceModel = Build.MODEL;
			String path="";
			if(DeviceModel.equalsIgnoreCase("HI96")){
				path = "/dev/ttyS1";
			}else if(DeviceModel.equalsIgnoreCase("X990")||DeviceModel.equalsIgnoreCase("P990")||DeviceModel.equalsIgnoreCase("i80")||DeviceModel.equalsIgnoreCase("A9")){
				path = "/dev/ttyHSL1";
				baudrate = 1500000;
			}else{
				path = "/dev/ttyHSL1";
				baudrate = 1500000;
			}
			if(devicePath==null)	devicePath=path;
			if(!opened){
				if(customBaudrateEnabled){
					baudrate = customBaudrate;
				}
				Log.i("SerialPort","isCustomBaudrate : "+ customBaudrateEnabled);
				Log.i("SerialPort","customBaudrate : "+ customBaudrate);
				ret= openSerialPort(new File(path),baudrate);
                // opened is set only after a successful openSerialPort, so a failed open can be
                // tried again.
                if(ret){
                       opened=true;
                }
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			ret=false;
		} catch (IOException e) {
			e.printStackTrace();
			ret=false;
		}
		
		return ret;
	}
	@Override
	public void closeSerialPort() {
		super.closeSerialPort();
		opened=false;
	}
	
	public static synchronized SSLSerialPort getInstance(){
		if(instance == null){
			instance = new SSLSerialPort();
		}
		return instance;
	}
	private SSLSerialPort() {
		codec = new ProtocolCodec();
	}
	
	
	
	/**
	 * Writing the request and reading its response happen under one lock, so another thread's
	 * traffic on this instance cannot interleave. An executeId of -1 maps to BACK_CMD_ERROR, -2 to
	 * LRC_ERROR and anything else nonzero to OTHER. An IOException becomes IO_ERROR.
	 */
	public synchronized RespResult transceive(byte[] bHead, byte[] bBody, int timeOut) throws SDKException {
	   	RespResult resp=null;
		byte [] req=codec.buildPacket(bHead, bBody);
		try {
			write(req);
			// 接收响应帧
			resp=receiveResponseFrame(bHead, timeOut);
			if(resp!=null){
				switch(resp.getExecuteId()){
					case 0:
						break;
					case -1:
						// 返回的命令不正确
						throw new SDKException(SDKException.COMMUNICATE_ERROR_BACK_CMD_ERROR);
					case -2:
						// LRC校检不正确
						throw new SDKException(SDKException.COMMUNICATE_ERROR_LRC_ERROR);
					default:
						// 其它错误
						throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			// 传输错误，IO错误
			throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
		}
		
		
		return resp;
	}

	/**
	 * 写入数据并读取等长的响应
	 * @param resp
	 * @param timeout
	 * @return
	 * @throws SDKException 
	 */
	public synchronized byte[] readBytes(byte[] resp, int timeout) throws SDKException {
		int status = 0;
		try {
			write(resp);
			resp = new byte[resp.length];
			status = read(resp, (2+timeout)*1000L);
				if(status != 0) {
					switch (status) {
						case 2 :
							throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
						case 4 :
							throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
						case 3 :
							throw new SDKException(SDKException.COMMUNICATE_ERROR_STOP);
						default :
							throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
					}
				}
			
		} catch (IOException e) {
			e.printStackTrace();
			throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
		}
		return resp;
	}
	
	/**
	 * Uses buildPacketOptionalHeader, so bHead may be null. The method either returns true or
	 * throws.
	 */
	public synchronized boolean sendWithoutResponse(byte[] bHead, byte[] bBody) throws SDKException {
	   	byte [] req=codec.buildPacketOptionalHeader(bHead, bBody);
		try {
			write(req);

		} catch (IOException e) {
			e.printStackTrace();
			// 传输错误，IO错误
			throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
		}
		
		
		return true;
	}
	
	/**
	 * 接收指令响应
	 * @param timeout
	 * @return
	 * @throws SDKException 
	 */
	public synchronized RespResult receive(int timeout) throws SDKException {
	   	RespResult resp=null;
		try {
			// 接收响应帧
			resp=receiveResponseMainMode(null, timeout);
			if(resp!=null){
				switch(resp.getExecuteId()){
					case 0:
						break;
					case -1:
						// 返回的命令不正确
						throw new SDKException(SDKException.COMMUNICATE_ERROR_BACK_CMD_ERROR);
					case -2:
						// LRC校检不正确
						throw new SDKException(SDKException.COMMUNICATE_ERROR_LRC_ERROR);
					default:
						// 其它错误
						throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			// 传输错误，IO错误
			throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
		}
		
		
		return resp;
	}
	
	/**
	 * Only the first byte waits (2+timeout)*1000 ms, and the later reads use a fixed 2000 ms.
	 * Nonzero statuses other than 2, 3 and 4 fall through to the first-byte check below.
	 */
	private RespResult receiveResponseMainMode(byte[] bHead,int timeout) throws SDKException, IOException {
		byte[] sCode = {0x33};

		int nRet = read(sCode, sCode.length,(2+timeout)*1000);
		Log.i("SerialPort", "readDataK21MainMode stxRet:" + nRet);
		if (nRet != 0) {
			switch (nRet) {
				case 2 :
					throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
				case 4 :
					throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
					
				case 3 :
					throw new SDKException(SDKException.COMMUNICATE_ERROR_STOP);
					
				default :
					
			}
		}
		if (sCode[0] == (byte) 0x02) { // STX
			byte[] sLen = new byte[2];
			int ret = read(sLen, sLen.length, 2000);
			if (ret != 0) {
				throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
			}
			int iLen = ByteUtil.bytesToIntWhereByteLengthEquals2(sLen);
			
			// The length counts the head plus data, and 2 more bytes are read for the LRC and ETX.
			// A length of 7 reads 9 bytes.
			byte[] sData = new byte[iLen+2];
			ret = read(sData, sData.length, 2000);
			if (ret != 0) {
				throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
			}
			if (sData[sData.length-1] != 0x03) {// ETX 错误
				throw new SDKException(SDKException.COMMUNICATE_ERROR_ETX_ERROR);
			}
			//校验获取执行结果和LRC
			RespResult parseResult=codec.parseResponse(sData);
			if(parseResult.getExecuteId()==0){
				// The raw frame is rebuilt with STX and the length bytes in front, but only when
				// parsing succeeded.
				byte[] rawFrame=new byte[sData.length+3];
				rawFrame[0]=sCode[0];
				rawFrame[1]=sLen[0];
				rawFrame[2]=sLen[1];
				System.arraycopy(sData, 0, rawFrame, 3,  sData.length);
				parseResult.setRawFrame(rawFrame);
				Log.d("SerialPort", "原始接收数据:" + StringUtil.byte2HexStr(parseResult.getRawFrame()));
			}
			return parseResult;
		}else if(sCode[0] == 0){
			throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
		} else {
			throw new SDKException(SDKException.COMMUNICATE_ERROR_STX_ERROR);
		}

	}
	
	/**
	 * 接收指令响应帧并校验
	 * @param bHead
	 * @param timeout
	 * @return
	 * @throws SDKException 
	 */
	private RespResult receiveResponseFrame(byte[] bHead,int timeout) throws SDKException, IOException {
		byte[] flag = {0x33};
		int ret = read(flag, flag.length, (2+timeout)*1000);
		if(ret != 0) {
			switch (ret) {
				case 2 :
					throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
				case 4 :
					throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
				case 3 :
					throw new SDKException(SDKException.COMMUNICATE_ERROR_STOP);
				default :
			}
		}
		if (flag[0] == (byte) 0x02) { // STX
			byte[] byteLen = new byte[2];
			ret = read(byteLen, byteLen.length, 2000);
			if (ret != 0) {
				throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
			}
			int iLen = ByteUtil.bytesToIntWhereByteLengthEquals2(byteLen);
			
			byte[] byteData = new byte[iLen+2];
			ret = read(byteData, byteData.length, 2000);
			if (ret != 0) {
				throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
			}
			byte[] rawFrame=new byte[byteData.length+3];
			rawFrame[0]=flag[0];
			rawFrame[1]=byteLen[0];
			rawFrame[2]=byteLen[1];
			System.arraycopy(byteData, 0, rawFrame, 3,  byteData.length);
			if (byteData[byteData.length-1] != 0x03) {// ETX 错误
				throw new SDKException(SDKException.COMMUNICATE_ERROR_ETX_ERROR);
			}
			
			//校验获取执行结果和LRC
			RespResult parseResult=codec.parseBody(byteData,bHead);
			
			if(parseResult.getExecuteId()==0){
				parseResult.setRawFrame(rawFrame);
			}
			return parseResult;
		}  else if(flag[0] == 0){
			throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
		} else {
			throw new SDKException(SDKException.COMMUNICATE_ERROR_STX_ERROR);
		}

	}

	public void flushOutput() throws IOException{
    	getOutputStream().flush();
    }

	@Override
	public void write(byte[] buffer) throws IOException {
		super.write(buffer);
	}

	@Override
	public int read(byte[] buffer, int len, long timeoutMilliSeconds) throws IOException {
		return super.read(buffer, len, timeoutMilliSeconds);
	}

	@Override
	public int read(byte[] buffer, long timeoutMilliSeconds) throws IOException {
		return super.read(buffer, timeoutMilliSeconds);
	}

	@Override
	public InputStream getInputStream() {
		return super.getInputStream();
	}
}
