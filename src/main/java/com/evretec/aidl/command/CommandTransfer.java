package com.evretec.aidl.command;

import android.os.RemoteException;

/**
 * K21命令传输服务（由ROM的SoSDKService提供），参数与Transfer的同名方法相同
 */
public interface CommandTransfer {

	/**
	 * @param cmd CLA and INS
	 * @param params the command's params, or null
	 * @param timeoutMs how long to wait for the reply
	 * @param type Transfer.TRANS_TYPE_*
	 */
	TransferResult translate(byte[] cmd, byte[] params, int timeoutMs, int type) throws RemoteException;

	TransferResult translateForEcho(byte[] cmd, byte[] params, int timeoutMs) throws RemoteException;

	void setCustomBaudrateModel() throws RemoteException;

	void setNormalBaudrateModel() throws RemoteException;

	void connectK21(int baudrate) throws RemoteException;

	void write(byte[] data) throws RemoteException;
}
