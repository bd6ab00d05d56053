/*
 * Stand-in for the terminal ROM's system service "SoSDKService" (com.evretec.SoSDKManager). Its
 * K21 command service frames each command itself and passes it to the in-process K21 stand-in
 * (k21stub.K21Device), the same device that the serial port reaches. The start and the tests
 * register it as the system service "SoSDKService". The locks of the BACK, RECENT, HOME and POWER
 * keys, the status bar and the touch panel's owner are kept as plain state.
 */
package com.evretec;

import android.os.RemoteException;

import com.evretec.aidl.command.CommandTransfer;
import com.evretec.aidl.command.TransferResult;
import com.evretec.command.Transfer;

import k21stub.K21Device;

public class SoSDKManager {

	/** @return the version of the service's API (above 1.0.1, which the BACK key calls need) */
	public String getSoSDKApiVersion() {
		return "1.0.2";
	}

	private boolean keyBack, keyRecent, keyHome, keyPower;
	private boolean statusbar = true;

	/** @return whether the BACK key is locked */
	public boolean getKeyBackState() throws RemoteException {
		return keyBack;
	}

	/** Locks (true) or frees the BACK key. */
	public void setKeyBackState(boolean state) throws RemoteException {
		keyBack = state;
	}

	/** @return whether the RECENT key is locked */
	public boolean getKeyRecentState() throws RemoteException {
		return keyRecent;
	}

	/** Locks (true) or frees the RECENT key. */
	public void setKeyRecentState(boolean state) throws RemoteException {
		keyRecent = state;
	}

	/** @return whether the HOME key is locked */
	public boolean getKeyHomeState() throws RemoteException {
		return keyHome;
	}

	/** Locks (true) or frees the HOME key. */
	public void setKeyHomeState(boolean state) throws RemoteException {
		keyHome = state;
	}

	/** @return whether the POWER key is locked */
	public boolean getKeyPowerState() throws RemoteException {
		return keyPower;
	}

	/** Locks (true) or frees the POWER key. */
	public void setKeyPowerState(boolean state) throws RemoteException {
		keyPower = state;
	}

	/** @return whether the status bar is shown */
	public boolean getStatusbarState() throws RemoteException {
		return statusbar;
	}

	/** Shows (true) or hides the status bar. */
	public void setStatusbarState(boolean state) throws RemoteException {
		statusbar = state;
	}

	private boolean k21UsingTP = false;

	/** @param using whether the touch panel is given to the K21 (secure PIN entry) */
	public void setK21UsingTP(boolean using) throws RemoteException {
		k21UsingTP = using;
	}

	/** @return whether the touch panel is given to the K21 */
	public boolean getK21UsingTPState() throws RemoteException {
		return k21UsingTP;
	}

	/** @return whether the K21 reports an attack (the K21 stand-in's key terminal.tamper is not 0) */
	public boolean getK21SecurityStatus() throws RemoteException {
		return !"0".equals(K21Device.get().prop("terminal.tamper", "0"));
	}

	/** @return the K21 command service */
	public CommandTransfer getK21CommandService() throws RemoteException {
		return K21_COMMANDS;
	}

	private static final CommandTransfer K21_COMMANDS = new CommandTransfer() {
		private int seq = 0;

		@Override
		public synchronized TransferResult translate(byte[] cmd, byte[] params, int timeoutMs, int type) {
			TransferResult r = new TransferResult();
			if (type != Transfer.TRANS_TYPE_ONLY_READ) {
				seq = seq % 255 + 1;
				write(frame(cmd, params));
				if (type == Transfer.TRANS_TYPE_ONLY_SEND) {
					r.setExecuteId(0);
					return r;
				}
			}
			return read(r, cmd, timeoutMs);
		}

		@Override
		public TransferResult translateForEcho(byte[] cmd, byte[] params, int timeoutMs) {
			return translate(cmd, params, timeoutMs, Transfer.TRANS_TYPE_SEND_READ);
		}

		@Override
		public void setCustomBaudrateModel() {
		}

		@Override
		public void setNormalBaudrateModel() {
		}

		@Override
		public void connectK21(int baudrate) {
			K21Device.get().connect();
		}

		@Override
		public void write(byte[] data) {
			K21Device.get().write(data, 0, data.length);
		}

		private byte[] frame(byte[] cmd, byte[] params) {
			int pLen = params == null ? 0 : params.length;
			byte[] body = new byte[1 + cmd.length + pLen];
			body[0] = (byte) seq;
			System.arraycopy(cmd, 0, body, 1, cmd.length);
			if (pLen > 0) {
				System.arraycopy(params, 0, body, 1 + cmd.length, pLen);
			}
			return K21Device.frame(body);
		}

		/** Reads one frame: executeId 0, -1 (another command), -2 (LRC), -5 (STX) or -6 (timeout). */
		private TransferResult read(TransferResult r, byte[] cmd, int timeoutMs) {
			K21Device dev = K21Device.get();
			long end = System.currentTimeMillis() + Math.max(timeoutMs, 300);
			while (dev.available() < 3) {
				if (System.currentTimeMillis() > end) {
					return (TransferResult) r.setExecuteId(-6);
				}
				sleep();
			}
			if (dev.read() != 0x02) {
				return (TransferResult) r.setExecuteId(-5);
			}
			int h = dev.read(), l = dev.read();
			int bodyLen = (h >> 4) * 1000 + (h & 0x0F) * 100 + (l >> 4) * 10 + (l & 0x0F);
			while (dev.available() < bodyLen + 2) {
				sleep();
			}
			byte[] body = new byte[bodyLen];
			int lrc = h ^ l;
			for (int i = 0; i < bodyLen; i++) {
				body[i] = (byte) dev.read();
				lrc ^= body[i];
			}
			lrc ^= dev.read();
			if ((lrc & 0xFF) != dev.read()) {
				return (TransferResult) r.setExecuteId(-2);
			}
			if (cmd != null && (body[1] != cmd[0] || body[2] != cmd[1])) {
				return (TransferResult) r.setExecuteId(-1);
			}
			r.setRespCmd(body[2]);
			r.setRespCode(new String(body, 3, 2));
			byte[] params = new byte[bodyLen - 5];
			System.arraycopy(body, 5, params, 0, params.length);
			r.setParams(params);
			return (TransferResult) r.setExecuteId(0);
		}

		private void sleep() {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	};
}
