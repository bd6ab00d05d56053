/*
 * Provides the shared request and response plumbing for exchanging TLV-encoded messages with the
 * MTMS server. A caller passes its payload to one of the baseConnect overloads, which prepend the
 * request head, connect a ConnectionHelper to the configured address and retry as configured. The
 * caller can then hand the reply to baseAnalyze, which strips the header and decodes the tags;
 * analyze is left to subclasses. The TLV_ constants name tags for those payloads. ostream and conn
 * are per-instance fields written by baseConnect and released by close, so one instance can run
 * only one exchange at a time.
 */
package com.evretec.smartposapi.systemupdate;

import android.content.Context;

import com.evretec.smartposapi.systemupdate.tlv.Pair;
import com.evretec.smartposapi.systemupdate.tlv.TlvUtil;
import com.evretec.smartposapi.systemupdate.util.BytesUtil;
import com.evretec.smartposapi.systemupdate.util.CommonConfig;
import com.evretec.smartposapi.systemupdate.util.CommonHelper;
import com.evretec.smartposapi.systemupdate.util.ConnectionHelper;
import com.evretec.smartposapi.systemupdate.util.Constant;
import com.evretec.utils.StringUtil;
import com.evretec.utils.log4j.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;
import java.util.concurrent.Semaphore;

public abstract class BaseThread {
	/** 
	 * 1.签名认证码
	 */
	public static final String TLV_9F06 = "9F06";
	
	
	/** 
	 * 2.为明确与终端的连接是否为数据线连接而增加子标签
	 */
	public static final String TLV_9F0C = "9F0C";
	
	/** 
	 * 3.为明确与终端的连接使用哪一种网络连接方式而增加子标签
	 */
	public static final String TLV_9F0D = "9F0D";
	
	public static final String TLV_9F0E = "9F0E";
	
	public static final String TLV_9F0F = "9F0F";
	
	public static final String TLV_9F11 = "9F11";
	
	/** 
	 * 4.升级规则
	 */
	public static final String TLV_9F19 = "9F19";
	
	 /** 
     * 5.电池电量等级标识
     */
	public static final String TLV_9F1A = "9F1A";
	
	
	 /** 
     * 6.终端设备唯一标识
     */
	public static final String TLV_9F1C = "9F1C";
	
	/** 
	 * 7.加密算法
	 */
	public static final String TLV_9F27 = "9F27";
	
	
	/** 
	 * 8.密钥索引  
	 */
	public static final String TLV_9F28 = "9F28";
	
	/** 
	 * 9.主密钥密文 
	 */
	public static final String TLV_9F29 = "9F29";
	/** 
	 * 10.TMK校验值 
	 */
	public static final String TLV_9F2A = "9F2A";
	
	/**  
	 *11.应用指定方式
	 */
	public static final String TLV_9F2B = "9F2B";

	/**  
	 *12.应用类型
	 */
	public static final String TLV_9F2C = "9F2C";
	
	/** 
	 * 13.终端硬件序列号  
	 */
	public static final String TLV_9F2D = "9F2D";
	/** 
	 * 14.随机数  
	 */
	public static final String TLV_9F2E = "9F2E";
	/**  
	 * 15.交易流水号
	 */
	public static final String TLV_9F2F = "9F2F";
	/** 
	 * 16.需要升级的ID列表  
	 */
	public static final String TLV_9F30 = "9F30";
	/**  
	 * 17.用于安装组件的升级包MD5值
	 */
	public static final String TLV_9F31 = "9F31";
	/** 
	 * 18.需要升级静默安装的ID列表  
	 */
	public static final String TLV_9F32 = "9F32";
	/** 
	 * 19.备份到哪个路径  
	 */
	public static final String TLV_9F33 = "9F33";
	/** 
	 * 20.将flash1中的文件分发到flash中
	 */
	public static final String TLV_9F34 = "9F34";
	/** 
	 * 21.App登录密码
	 */
	public static final String TLV_9F35 = "9F35";
	/** 
	 * 22.需要控制的应用ID 
	 */
	public static final String TLV_9F36 = "9F36";
	/** 
	 * 23.控制应用的操作类型，目前只有启动和禁用，2字节长度（高字节无效）
	 */
	public static final String TLV_9F37 = "9F37";
	/** 
	 * 24.终端分类，该标签主要用于RPS和FTP升级方式
	 */
	public static final String TLV_9F38 = "9F38";
	/** 
	 * 25.App升级时参数控制！！！，目前只有静默安装App升级时是否恢复默认应用检测的操作类型，2字节长度（高字节无效）
	 */
	public static final String TLV_9F39 = "9F39";
	/** 
	 * 26.IP地址
	 */
	public static final String TLV_9F3A = "9F3A";
	/** 
	 * 27.IP地址+端口号
	 */
	public static final String TLV_9F3B = "9F3B";
	/**  
	 *28.开关Log
	 */
	public static final String TLV_9F3C = "9F3C";
	
	/**
	 * 29.二维码
	 */
	public static final String TLV_9F3D = "9F3D";
	
	

	/**  
	 *30.取flash1根节点根目录下的文件，发送给MTMS
	 */
	public static final String TLV_9F3E = "9F3E";
	
	
	/**  
	 *31.删除flashroot上的zip文件、xml和压缩包文件，不能是文件夹！
	 */
	public static final String TLV_9F3F = "9F3F";
	
	
	/**  
	 *32.删除文件夹（文件夹名称需要带上具体路径），For multidir only
	 */
	public static final String TLV_9F40 = "9F40";
	
	/**  
	 *33.设置APK上传路径
	 */
	public static final String TLV_9F41 = "9F41";
	/**  
	 *34.设置固件控制指令
	 */
	public static final String TLV_9F42 = "9F42";
	
	/** 
	 *35.备份外置卡文件到flash
	 */
	public static final String TLV_9F43 = "9F43";
	
	/** 
	 *36.删除外置卡文件夹
	 */
	public static final String TLV_9F44 = "9F44";
	
	/**  
	 * 37.系统日志组标志Tag
	 */
	public static final String TLV_BF45 = "BF45";
	
	
	/**
	 * 同步锁，任一时刻只能有一个线程请求服务器
	 */
	public static final Semaphore semaphore=new Semaphore(1);
	
	private final Logger logger = Logger.getLogger(BaseThread.class);
	
	/**
	 * Both this field and conn are replaced on every baseConnect call and closed in close.
	 */
	private ByteArrayOutputStream ostream = null;
	
	private ConnectionHelper conn = null;
	
	/**
	 * Declared to throw Exception, so callers must handle any failure from a subclass's parsing.
	 */
	public abstract boolean analyze(byte[] respData) throws Exception;
	
	public Map<String,Pair<Integer,byte[]>> baseAnalyze(byte[] respData, String strTaskName) 
	{
		Map<String,Pair<Integer,byte[]>> map = null;
		String sb = null;
		// Replies shorter than 11 bytes return null before decoding; a reply of exactly 11 bytes
		// gives an empty TLV block.
		if(respData == null || respData.length < 11){
			logger.error("报文长度错误");
			return map;
		}
		// 5 + 4 + 2 adds up to the 11 header bytes skipped by the copy, so the TLV block is
		// everything after them. A 30-byte reply gives bytes 11 to 29, a 19-byte block.
		byte[] tlv = new byte[respData.length - 5 - 4 - 2];
		System.arraycopy(respData, 11, tlv, 0, tlv.length);
		map = TlvUtil.decodingTLV(tlv);
		sb = TlvUtil.printLogStr(tlv);
		logger.info(strTaskName + "服务端应答日志:" + sb);
		return map;
	}
	
	
	
	public byte[] baseConnect(Context context, byte[] dataBuf, String strTaskName){
		byte[] rtnDataBuf = null;
		try{
			// Address, port, timeout and retry count are read again from CommonConfig on each
			// call.
			String ip = CommonConfig.getMtmsServAddr();
			int port = CommonConfig.getMtmsServPort();
			int timeout = CommonConfig.getUpTimeout();
			int reNum = CommonConfig.getUpReNum();
			
			ostream = new ByteArrayOutputStream();
			ostream.write(BytesUtil.getBytes(Constant.getRequestHead()));
			logger.info(strTaskName + ":"+ StringUtil.byte2HexStr(dataBuf));
			ostream.write(dataBuf);
			byte[] bytData = ostream.toByteArray();
			
			if(bytData == null){
				logger.error(strTaskName + "上送请求报文不正确");
				return rtnDataBuf;
			}
			
			// n starts at -1, so the first pass is attempt 0, and the loop repeats while n < reNum
			// after the increment, giving reNum + 1 attempts. With reNum = 2, attempts run at n =
			// 0, 1 and 2; with reNum = 0 there is exactly one.
			int n = -1;
			conn = new ConnectionHelper(ip, port, timeout,context);
			
			do {
				n++;
				// A failed connect retries without logging. A failed send logs and uses continue,
				// which in a do-while jumps to the condition, so it also uses up an attempt.
				if(conn.connect()){
					if(conn.send(bytData, strTaskName)){
						// The first successful send ends the loop whatever receive returns, so a
						// null reply is not retried.
						rtnDataBuf = conn.receive();
						break;
					}else{
						logger.error(strTaskName + "发送数据失败");
						continue;
					}
				}
			} while (n < reNum);
		}catch(Exception e){
			logger.error(strTaskName + "线程发生异常",e);
		}finally {
			// Runs on every exit, including the early return and exceptions, so the stream and
			// connection are always released.
			close();
		}
		return rtnDataBuf;
	}

	
	/**
	 * Same flow and retry count as the overload above, except that send is also given dataFile.
	 */
	public byte[] baseConnect(Context context, byte[] dataBuf, String strTaskName,File dataFile){
		byte[] rtnDataBuf = null;
		try{
			String ip = CommonConfig.getMtmsServAddr();
			int port = CommonConfig.getMtmsServPort();
			int timeout = CommonConfig.getUpTimeout();
			int reNum = CommonConfig.getUpReNum();
			
			ostream = new ByteArrayOutputStream();
			ostream.write(BytesUtil.getBytes(Constant.getRequestHead()));
			logger.info(strTaskName + ":"+ StringUtil.byte2HexStr(dataBuf));
			ostream.write(dataBuf);
			byte[] bytData = ostream.toByteArray();
			
			if(bytData == null){
				logger.error(strTaskName + "上送请求报文不正确");
				return rtnDataBuf;
			}
			
			int n = -1;
			conn = new ConnectionHelper(ip, port, timeout,context);
			
			do {
				n++;
				if(conn.connect()){
					if(conn.send(bytData, strTaskName,dataFile)){
						rtnDataBuf = conn.receive();
						break;
					}else{
						logger.error(strTaskName + "发送数据失败");
						continue;
					}
				}
			} while (n < reNum);
		}catch(Exception e){
			logger.error(strTaskName + "线程发生异常",e);
		}finally {
			close();
		}
		return rtnDataBuf;
	}
	
	
	/**
	 * Returns false only when closing throws. Null fields are skipped, so it can be called before
	 * any connect has been made.
	 */
	public boolean close(){
		try{
			if(ostream != null)
				ostream.close();
			if(conn != null)
				conn.close();
			return true;
		}catch(Exception e){
			logger.error("关闭连接发生异常",e);
			return false;
		}
	}
	
	public void rest(){
		CommonHelper.commonWait();
	}
}
