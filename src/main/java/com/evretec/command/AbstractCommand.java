package com.evretec.command;

import com.evretec.exception.SDKException;
import com.evretec.utils.LengthUtil;

public abstract class AbstractCommand {
	
	protected final String TAG = "Command";
	
	protected AbstractCommand() {
	}
	
	/**
	 * 将固定长度数据 放到目标buffer中，不夹杂除消息内容之外的其他字节
	 * @param target 目标字节数组
	 * @param offset 偏移
	 * @param appand 需要添加的数据
	 * @return
	 */
	protected int appandFIXEDBuffer(byte[] target,int offset,byte[] appand){
		//appand 为null，那么直接返回，偏移不变
		if(appand!=null){
			// target must have room for appand.length bytes from offset, or arraycopy throws. For
			// example, offset 5 with 3 bytes returns 8.
			System.arraycopy(appand, 0, target, offset, appand.length);
			offset+=appand.length;
		}
		return offset;
	}
	
	
	/**
	 * LLVAR （若为null，缓冲区同样加入两个字节）<br>
	 * 在目标字节数组的offset位置，加入2个字节的长度，接着加入appand数据
	 * @param target
	 * @param offset
	 * @param appand
	 * @return
	 */
	protected int appendLLVARBuffer(byte[] target,int offset,byte[] appand){
		//不为null时附加长度和数据；否则写入两个字节的0长度
		if(appand!=null){
			// The field always takes 2 length bytes plus the data, so offset 5 with 3 bytes
			// returns 10.
			byte[] llvar = LengthUtil.len2LLVAR(appand.length);
			target[offset++] = llvar[0];
			target[offset++] = llvar[1];
			System.arraycopy(appand, 0, target, offset, appand.length);
			offset += appand.length;
		}else{
			// A null value still fills the 2-byte slot, so the fields after it keep their
			// positions.
			target[offset++] = (byte) 0x00;
			target[offset++] = (byte) 0x00;
		}
		return offset;
	}
	
	
	/**
	 * LLVAR切割，将长度信息切割掉，返回后面对应长度的数据
	 * @param buffer LLVAR开头的cmd buffer
	 * @return
	 */
	protected byte[] cutOffLLVARLength(byte[] buffer){
		byte[] rBuf = null;
		
		if(buffer!=null){
			// buffer must hold at least 2 + realLen bytes, and any bytes after the stated length
			// are ignored.
			int realLen = LengthUtil.llvar2Len(buffer[0], buffer[1]);
			//获取真实数据的长度
			rBuf  =  new byte[realLen];
			//将数据复制到rBuf中，buffer内偏移2位（长度信息）
			System.arraycopy(buffer, 2, rBuf, 0, rBuf.length);
		}
		return rBuf;
	}
	
	protected class ParsedBuffer{
		public int nextOffset = 0;
		/**
		 * Empty defaults mean an unfilled result never has null data.
		 */
		public byte[] data = new byte[]{};
	}
	
	
	/**
	 * 从参数buffer中 截取长度为size的信息，纯信息，不包含LLVAR添加的头部长度说明信息
	 * @param buffer
	 * @param size
	 * @param offset
	 * @return
	 */
	protected ParsedBuffer getFIXBuffer(byte[] buffer,int size,int offset){
		ParsedBuffer pb = new ParsedBuffer();
		byte[] returnBytes = new byte[size];
		// For example, offset 4 and size 3 copy buffer[4..6] and give nextOffset 7.
		System.arraycopy(buffer, offset, returnBytes, 0, size);
		offset += size;
		pb.nextOffset = offset;
		pb.data = returnBytes;
		return pb;
	}
	
	/**
	 * 从参数buffer中 截取LLVAR类型的信息，offset指示出长度前缀的位置
	 * 返回前缀之后对应长度的数据及下一个偏移，方便后续的数据解析
	 * @param buffer
	 * @param offset
	 * @return
	 */
	protected ParsedBuffer getLLVARBuffer(byte[] buffer,int offset){
		ParsedBuffer pb = new ParsedBuffer();
		// Both prefix bytes are consumed here, so the copy starts 2 past the given offset and
		// nextOffset is offset + 2 + size.
		int size = LengthUtil.llvar2Len(buffer[offset++], buffer[offset++]);
		byte[] returnBytes = new byte [size];
		System.arraycopy(buffer, offset, returnBytes, 0, size);
		offset += size;
		pb.nextOffset = offset;
		pb.data = returnBytes;
		return pb;
	}

	/**
	 * Sends cmd (CLA INS) with params and waits up to timeout milliseconds for the reply.
	 *
	 * @return the reply's params
	 * @throws SDKException with the reply's code when it is not 00
	 */
	protected byte[] translateOk(byte[] cmd, byte[] params, int timeout) throws SDKException {
		TransferResult2 tr = Transfer.getInstance().translate(cmd, params, timeout, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		}
		return tr.getParams();
	}
}
