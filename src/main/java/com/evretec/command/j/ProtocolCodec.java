/*
 * Builds and parses serial frames laid out as STX 0x02, a two-byte length, a two-byte command
 * head, data, an LRC byte and ETX 0x03. buildPacket and buildPacketOptionalHeader write outgoing
 * frames, with the LRC taken over the head and data only. parseBody and parseResponse take the
 * bytes that follow STX and the length field, split out the payload, and compare the received LRC
 * with a recomputed one. They report the outcome in RespResult.executeId: 0 for a match, -2 for an
 * LRC mismatch and -1 for a too-short input. The class keeps no state, so one instance can serve
 * every call.
 */
package com.evretec.command.j;

import android.util.Log;

import com.evretec.utils.LrcUtil;
import com.evretec.utils.StringUtil;

public class ProtocolCodec {
	private static final boolean DEBUG=false;
	public static final String TAG = "handleprotocol";

	/**
	 * 构建协议指令帧
	 * @param bHead
	 * @param bBody
	 * @return
	 */
	public byte[] buildPacket(byte[] bHead, byte[] bBody){

		byte[] tmp = null;
		int len = 0;
		int index = 0;
		// A null or empty body both give len 0, which makes a 7-byte frame holding only the head.
		if(bBody != null && bBody.length>0){
			len = bBody.length;
		}
		
		//构建指令帧 	STX 	, Head 	,Data  	,LRC	, ETX
		tmp = new byte[1 + 2 +2 + len +1+1];
		
		//设置LRC校检位起始位置
		index=3;
		//设置STX 0x02
		tmp[0] = 2;
		// 设置指令头+数据长度
		byte[] byteLen = StringUtil.shortToByteArrayTwo((short)(len + 2));
		// The length field counts the head plus the data, so a 3-byte body writes 5.
		tmp[1] = byteLen[0];
		tmp[2] = byteLen[1];
		
		// 设置指令头
		tmp[3] = bHead[0];
		tmp[4] = bHead[1];
		Log.i("rest", "test");
		// 设置数据
		if(len>0){
			System.arraycopy(bBody, 0, tmp, 5, len);
			// index now points at the LRC slot. For a 3-byte body it becomes 3+3+2 = 8 in a
			// 10-byte frame, which puts the LRC at 8 and ETX at 9.
			index += len+2;
		}else{
			index +=2;
		}
		
		byte[] byteLRC = new byte[len+2];
		// The copy starts at index-len-2, which is always 3, so the LRC covers the head and data
		// but not STX or the length bytes.
		System.arraycopy(tmp, index-len-2, byteLRC, 0, byteLRC.length);

		//设置LRC校检位
		byte bLRC = (byte)LrcUtil.lrc_check(byteLRC);
		tmp[index++] = bLRC;
		
		//设置ETX结束
		tmp[index++] = 3;
		
		Log.d("handleProtocol", "请求报文:" + StringUtil.byte2HexStr(tmp));
		return tmp;
	}
	
	/**
	 * 检测负载的正确性
	 * @param body
	 * @return
	 */
	public RespResult parseBody(byte[] body,byte[] head) {
		RespResult respResult=new RespResult();
		int result;
		byte[] payload = null;
		byte recvLrc;
		int index=0;
		
		// body holds the head plus data, then the LRC and ETX. The payload keeps the head bytes,
		// and input of 2 bytes or fewer is reported as -1.
		result = body.length - 2; //排除lrc和etx的数据长度
		if(result > 0){
			payload = new byte[result];
			
			System.arraycopy(body, index, payload, 0, payload.length);
			index=index+result;
			
			respResult.setParams(payload);
			
			// The received LRC is the second-to-last byte. The recomputed LRC covers the same
			// bytes as the payload, matching the range buildPacket uses.
			recvLrc =body[index++];   //校验值
			
			//计算出LRC校检位
			byte[] byteLRC = new byte[body.length-2];
			System.arraycopy(body, 0, byteLRC, 0, byteLRC.length);
			int lrc = LrcUtil.lrc_check(byteLRC);
			
			Log.d(TAG, "返回数据:" + StringUtil.byte2HexStr(respResult.getParams()));
			
			// respCode is set to "00" even on an LRC mismatch, so callers must check executeId.
			respResult.setRespCode("00");
			
			if(recvLrc != (byte)lrc){
				respResult.setExecuteId(-2);
			}else{
				respResult.setExecuteId(0);
			}
			return respResult;
		}else{
			// Receive data length is invalid
			// 接收数据无效
			respResult.setExecuteId(-1);
			return respResult;
		}
	}

	/**
	 * 解析响应帧
	 * @param resp
	 * @return
	 */
	public RespResult parseResponse(byte[] resp){

		RespResult respResult=new RespResult();
		// respCmd is taken from the second head byte before any length check.
		respResult.setRespCmd(resp[1]);
		
		
		int result;
		byte[] payload = null;
		byte recvLrc;
		int index=0;
		
		// Unlike parseBody, the payload drops the two head bytes. A 9-byte input gives a 5-byte
		// payload from offsets 2 to 6, with the LRC at 7 and ETX at 8, while the LRC is still
		// computed over offsets 0 to 6. A frame with a head but no data has result 0 and is
		// reported as -1.
		result = resp.length - 4; //排除指令头和lrc和etx的数据长度
		if(result > 0){
			payload = new byte[result];
			
			System.arraycopy(resp, index+2, payload, 0, payload.length);
			index=index+result+2;
			
			respResult.setParams(payload);
			
			recvLrc =resp[index++];   //校验值
			
			//计算出LRC校检位
			byte[] byteLRC = new byte[resp.length-2];
			System.arraycopy(resp, 0, byteLRC, 0, byteLRC.length);
			int lrc = LrcUtil.lrc_check(byteLRC);
			
			Log.d(TAG, "返回数据:" + StringUtil.byte2HexStr(respResult.getParams()));
			
			respResult.setRespCode("00");
			
			if(recvLrc != (byte)lrc){
				respResult.setExecuteId(-2);
			}else{
				respResult.setExecuteId(0);
			}
			return respResult;
		}else{
			// Receive data length is invalid
			// 接收数据无效
			respResult.setExecuteId(-1);
			return respResult;
		}
	}
	
	/**
	 * 构建协议指令帧
	 * @param bHead
	 * @param bBody
	 * @return
	 */
	public byte[] buildPacketOptionalHeader(byte[] bHead, byte[] bBody){

		byte[] tmp = null;
		int len = 0;
		int index = 0;
		int startLrc =3;
		
		if(bBody != null && bBody.length>0){
			len = bBody.length;
		}
		
		//构建指令帧 STX, Head , Data ,LRC, ETX
		tmp = new byte[1 + 2 + len +(bHead!=null?2:0)+1+1];
		
		//设置STX 0x02
		tmp[0] = 2;
		// The length starts as the data-only count and is replaced by the data-plus-head count
		// when a head is given.
		byte[] byteLen = StringUtil.shortToByteArrayTwo((short)(len));
		if(bHead!=null){
			// 设置指令头+数据长度
			byteLen = StringUtil.shortToByteArrayTwo((short)(len + 2));
		}
		
		//设置LRC校检位起始位置
		index=3; 
		//设置数据长度
		tmp[1] = byteLen[0];
		tmp[2] = byteLen[1];
		
		if(bHead!=null){
			// 设置指令头
			tmp[3] = bHead[0];
			tmp[4] = bHead[1];
			index=5;
		}
		Log.i("rest", "test");
		// 设置数据
		if(len>0){
			System.arraycopy(bBody, 0, tmp, index, len);
			index += len;
		}
		int lrcLength= len;
		if(bHead!=null){
			lrcLength += 2;
		}
		byte[] byteLRC = new byte[lrcLength];
		// startLrc stays at 3, so the LRC always begins right after the length field and covers
		// whichever of the head and data are present.
		System.arraycopy(tmp, startLrc, byteLRC, 0, byteLRC.length);

		//设置LRC校检位
		byte bLRC = (byte)LrcUtil.lrc_check(byteLRC);
		tmp[index++] = bLRC;
		
		//设置ETX结束
		tmp[index++] = 3;
		
		Log.d("handleProtocol", "请求报文:" + StringUtil.byte2HexStr(tmp));
		return tmp;
	}
	
}
