/*
 * Drives a serial link to a device on a tty port. It picks the device path by phone model, makes
 * sure the link answers a ping before use, and frames each command with FrameCodec under a shared
 * sequence number. It then writes the frame and reads back a reply that starts with 0x02 and has
 * 0x03 near its end, which the codec parses into a TransferResult2. One shared instance is reached
 * through getInstance, and translate and transmit are synchronized so one exchange finishes before
 * the next starts. If the first open at the model's fast rate fails the ping, the device is
 * power-cycled through K21GpioController and a per-model list of baud rates is tried until one
 * answers or about a second passes.
 */
package com.evretec.command;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.serialport.SerialPort;
import android.util.Log;

import com.evretec.command.status.TerminalCommand;
import com.evretec.exception.SDKException;
import com.evretec.k21gpio.K21GpioController;
import com.evretec.utils.StringUtil;
import com.evretec.utils.log4j.Log4jUtil;

import java.io.File;
import java.io.IOException;

public class TransferPort extends SerialPort {

	/**
	 * When true, ensureConnected opens at fixedBaud only and skips both the ping and the rate
	 * search; set through enableFixedBaud.
	 */
	public boolean fixedBaudMode = false;
	public int fixedBaud = 115200;

	private final String tag = "Transfer";
	private static TransferPort instance = null;
	private FrameCodec frameCodec;
	private final int baudRate = 115200;
	private final int baudRateFast = 1500000;
	private final int baudRateMax = 3000000;
	/**
	 * Budget for the rate search loop in ensureConnected; it is checked only between passes over
	 * the rate list, so one pass can run past it.
	 */
	private final long timeoutMs = 1000;
	/**
	 * Cleared on a start-byte read timeout and by the fixed-baud toggles, which makes the next
	 * translate in modes 0 to 2 reconnect.
	 */
	private boolean connected = false;

	/**
	 * Static, so translate and transmit share one counter; it runs 1..255 and wraps 255 back to 1,
	 * so after the first increment it never sends 0.
	 */
	private static int sequence = 0;

	private final String modelP990XD = "P990-XD";
	private final String modelHI96 = "HI96";
	private final String modelX990 = "X990";
	private final String modelA9 = "A9";
	private final String modelI80 = "i80";

	private final String devicePathS1 = "/dev/ttyS1";
	private final String devicePathHsl1 = "/dev/ttyHSL1";
	private PowerManager.WakeLock wakeLock;
	private Context context = null;

	private void setContext(Context c) {
		context = c;
	}

	private TransferPort() {
		frameCodec = new FrameCodec();
	}

	/**
	 * Only drops the static reference; the next getInstance builds a new object with its own
	 * FrameCodec and connected set to false.
	 */
	public void releaseInstance() {

		instance = null;
	}


	/**
	 * Returns false instead of throwing when the device cannot be opened; HI96 uses ttyS1 and
	 * every other model uses ttyHSL1.
	 */
	public boolean openPort(int baud) {
		boolean ret = false;
		try {
			// 判断型号(例如hi96用ttyS1，其他想办法用ttyHSL1)
			String devicePath;
			if (Build.MODEL.equalsIgnoreCase(modelHI96)) {
				devicePath = devicePathS1;
			} else if (Build.MODEL.equalsIgnoreCase(modelX990)
					|| Build.MODEL.equalsIgnoreCase(modelA9) || Build.MODEL.equalsIgnoreCase(modelI80) ||
					Build.MODEL.equalsIgnoreCase(modelP990XD)) {
				devicePath = devicePathHsl1;
			} else {
				devicePath = devicePathHsl1;
			}


			ret = openSerialPort(new File(devicePath), baud);

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Double-checked lazy creation under the class lock, so concurrent first calls get one shared
	 * instance.
	 */
	public static TransferPort getInstance() {
		if (instance == null) {
			synchronized (TransferPort.class) {
				if (instance == null) {
					instance = new TransferPort();
				}
			}
		}

		return instance;
	}

	/**
	 *
	 * @param cmd
	 * @param bParams
	 * @param timeout
	 *            读取超时，小于300时按300毫秒
	 * @param serMode
	 *            串口发送模式, 0:发送并等待响应，1:只发送，2:只读取响应，
	 *            3:同0但不检查连接
	 *
	 * @return
	 * @throws SDKException
	 */
	public synchronized TransferResult2 translate(byte[] cmd, byte[] bParams,
                                                  int timeout, int serMode) throws SDKException {

		// Mode 3 skips ensureConnected, so a caller can exchange frames before the link is marked
		// connected; a mode outside 0 to 3 sends nothing and returns null.
		TransferResult2 result = null;
		if (serMode != 3)
			ensureConnected();
		// The counter also advances in read-only mode 2, where no frame is built.
		sequence++;
		if (sequence > 255) {
			sequence = 1;
		}

		if (serMode == 0 ||  serMode == 3) {
			// 通常模式
			byte[] sendData = frameCodec.buildFrame((byte) sequence,
					cmd, bParams);
			try {
				write(sendData);

				// step 2: 等待响应
				result = readResponse(cmd, timeout, 0);

				// step 3: 处理结果
				int execute_id = result.getExecuteId();
				// 0 passes; -1 and -2 map to the back-command and LRC error codes, and any other
				// value, including TransferResult2's default of -9999, maps to
				// COMMUNICATE_ERROR_OTHER.
				if (execute_id == 0) {
				} else if (execute_id == -1) {
					throw new SDKException(
							SDKException.COMMUNICATE_ERROR_BACK_CMD_ERROR);
				} else if (execute_id == -2) {
					throw new SDKException(
							SDKException.COMMUNICATE_ERROR_LRC_ERROR);
				} else {
					throw new SDKException(
							SDKException.COMMUNICATE_ERROR_OTHER);
				}
			} catch (IOException e) {

				e.printStackTrace();
				throw new SDKException(
						SDKException.COMMUNICATE_ERROR_IO_ERROR);
			}

		} else if (serMode == 1) {
			// 模式1：只发送命令
			byte[] sendData = frameCodec.buildSendOnlyFrame((byte) sequence,
					cmd, bParams);
			try {
				write(sendData);
				// Mode 1 builds the frame with buildSendOnlyFrame and reports success as soon as
				// write returns, without reading a reply.
				result = new TransferResult2();
				// 模式1下发送成功即返回
				result.setExecuteId(0);
			} catch (IOException e) {

				e.printStackTrace();
				throw new SDKException(
						SDKException.COMMUNICATE_ERROR_IO_ERROR);
			}

		} else if (serMode == 2) {
			// 模式2：只读取响应
			try {
				// Type 1 makes readResponse parse with parseFrame, with no source command to match
				// the reply against.
				result = readResponse(null, timeout, 1);
				// step 3: 处理结果
				int execute_id = result.getExecuteId();
				if (execute_id == 0) {
				} else if (execute_id == -1) {
					throw new SDKException(
							SDKException.COMMUNICATE_ERROR_BACK_CMD_ERROR);
				} else if (execute_id == -2) {
					throw new SDKException(
							SDKException.COMMUNICATE_ERROR_LRC_ERROR);
				} else {
					throw new SDKException(
							SDKException.COMMUNICATE_ERROR_OTHER);
				}
			} catch (IOException e) {

				e.printStackTrace();
				throw new SDKException(
						SDKException.COMMUNICATE_ERROR_IO_ERROR);
			}

		}

		return result;
	}

	private TransferResult2 readResponse(byte[] srcCmd, int timeout, int type)
			throws SDKException, IOException {
		// Reads one reply: a start byte, a two-byte length, then len + 2 bytes whose
		// second-to-last must be 0x03, with the final byte handed on to the codec.
		byte[] r_stx = new byte[]{0x33};
		// read status: 0 success, 2 timeout, 3 stop request, 4 I/O error. The first wait is at
		// least 300 ms, so a timeout of 100 waits 300. Only a timeout on the start byte closes the
		// port and clears connected.
		int iResult = read(r_stx, r_stx.length, (timeout < 300 ? 300 : timeout));
		if (iResult != 0) {
			if (iResult == 2) {
				connected = false;
				closeSerialPort();
				throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);

			} else if (iResult == 4) {
				throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);

			} else if (iResult == 3) {
				// 用户请求停止
				throw new SDKException(SDKException.COMMUNICATE_ERROR_STOP);
			}

		}
		// One leading 0x00 is skipped by reading one more byte with a fixed 1000 ms wait; a second
		// zero then fails the STX check.
		if (r_stx[0] == 0) {
			Log.d(tag, "stx 首字节读到0");
			iResult = read(r_stx, r_stx.length, 1000);
			if (iResult != 0) {
				if (iResult == 2) {
					connected = false;
					closeSerialPort();
					throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);

				} else if (iResult == 4) {
					throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);

				} else if (iResult == 3) {
					// 用户请求停止
					throw new SDKException(SDKException.COMMUNICATE_ERROR_STOP);
				}
			}
		}

		if (r_stx[0] != (byte) 0x02) {
			throw new SDKException(SDKException.COMMUNICATE_ERROR_STX_ERROR);
		}
		byte[] lenBytes = new byte[2];
		iResult = read(lenBytes, lenBytes.length, 2000);
		if (iResult != 0) {
			// Timeouts after the start byte neither close the port nor clear connected.
			throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
		}
		// The two length bytes go through StringUtil.byte2HexStr and the resulting text is parsed
		// as base 10. If that helper yields hex digits, bytes 0x01 0x23 give a length of 123.
		int len = Integer.valueOf(StringUtil.byte2HexStr(lenBytes));
		byte[] rData = new byte[len + 2];
		iResult = read(rData, rData.length, 2000);
		if (iResult != 0) {
			throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
		}
		if (rData[rData.length - 2] != (byte) 0x03) {
			throw new SDKException(SDKException.COMMUNICATE_ERROR_ETX_ERROR);
		}
		TransferResult2 result = null;
		if (type == 1) {
			result = frameCodec.parseFrame(rData);
		} else {
			result = frameCodec.parseResponse(rData, srcCmd);
		}
		return result;
	}

	private synchronized void ensureConnected() throws SDKException {
		// Returns at once when already connected; Log4j is configured on every reconnect attempt
		// before the port is opened.
		if (!connected) {


			// 初始化Log4j参数
			new Log4jUtil();
			Log4jUtil.configure();


			if (fixedBaudMode) {
				//默认采用115200波特率
				//初始化
				if (TransferPort.getInstance().openPort(fixedBaud)) {
					connected = true;
				}

				if (!connected) {
					throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
				}
			} else {
				// 为了提高效率，首先用默认速率进行链路测试
				boolean bOk = false;
				// Fast path: open at the model's preferred rate and ping; on success no power
				// cycle happens.
				if (TransferPort.getInstance().openPort(getBaudRate())
						&& isLinkReady()) {
					bOk = true;
					connected = true;
				}
				// On failure the device is powered off for 50 ms and back on. It is then given
				// 3000 ms on P990-XD and i80 or 1000 ms on other models before the rate search
				// starts.
				if (bOk) {
					return;
				}
				// 该函数改变了波特率需要重启设备
				new K21GpioController().K21PowerOff();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				new K21GpioController().K21PowerOn();


				if (Build.MODEL.equalsIgnoreCase(modelP990XD) || Build.MODEL.equalsIgnoreCase(modelI80)) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				long timeStart = System.currentTimeMillis();
				//试波特率
				int baudRateTry[] = {baudRateMax};


				// Rates are tried in order: P990-XD uses 1500000 then 115200, HI96 uses 1500000
				// then 3000000, and any other model uses 3000000 only.
				if (Build.MODEL.equalsIgnoreCase(modelP990XD)) {
					baudRateTry = new int[]{baudRateFast, baudRate};
				} else if (Build.MODEL.equalsIgnoreCase(modelHI96)) {
					baudRateTry = new int[]{baudRateFast, baudRateMax};
				}

				// Open device
				while (System.currentTimeMillis() - timeStart < timeoutMs) {
					boolean openSuccess = false;
					for (int i = 0; i < baudRateTry.length; i++) {
						openSuccess = TransferPort.getInstance().openPort(
								baudRateTry[i]);
						if (!openSuccess) {
							continue;
						}
						// A failed ping closes the port and waits 200 ms before the next rate; a
						// failed open just moves on.
						connected = isLinkReady();
						if (!connected) {
							//先关闭链接
							TransferPort.getInstance().closeSerialPort();
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						break;
					}
					// Leaves the timed loop at the first rate that both opens and pings; otherwise
					// the whole list is retried until timeoutMs has passed since timeStart.
					if (openSuccess && connected) {
						break;
					}
				}
				if (!connected) {
					throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
				}
			}
		}
	}

	/**
	 * 获取最大波特率
	 *
	 * @return
	 */
	public int getBaudRate() {
		// HI96 and P990-XD get 1500000 and every other model gets 3000000; ensureConnected tries
		// this rate first.
		int baudRateMax = 3000000;
		if (Build.MODEL.equalsIgnoreCase(modelHI96) || Build.MODEL.equalsIgnoreCase(modelP990XD)) {
			baudRateMax = 1500000;
		} else if (Build.MODEL.equalsIgnoreCase(modelX990) || Build.MODEL.equalsIgnoreCase(modelA9)) {

		} else if (Build.MODEL.equalsIgnoreCase(modelI80)) {

		}
		return baudRateMax;
	}

	public void enableFixedBaud() {
		// Clearing connected makes the next translate outside mode 3 run ensureConnected again
		// under the new mode.
		fixedBaudMode = true;
		connected = false;
	}

	public void disableFixedBaud() {
		fixedBaudMode = false;
		connected = false;
	}


	public boolean isLinkReady() {
		// Ready means TerminalCommand's ping returned true; ensureConnected calls this right after
		// each successful open.
		boolean ret = TerminalCommand.getInstance().ping();
		return ret;
	}

	/**
	 * 透传
	 *
	 * @param cmd
	 * @param bParams
	 * @param timeout
	 *            读取超时，小于300时按300毫秒
	 * @return
	 * @throws SDKException
	 */
	public synchronized TransferResult2 transmit(byte[] cmd, byte[] bParams,
			int timeout) throws SDKException {

		// Same send-and-wait exchange as translate mode 0, but it never calls ensureConnected, so
		// the port must already be open; it shares the sequence counter with translate.
		TransferResult2 result = null;
		sequence++;
		if (sequence > 255) {
			sequence = 1;
		}

		byte[] sendData = frameCodec.buildFrame((byte) sequence, cmd, bParams);

		try {
			write(sendData);
			// step 2: 等待响应
			result = readResponse(cmd, timeout, 0);

			// step 3: 处理结果
			int execute_id = result.getExecuteId();
			if (execute_id == 0) {
			} else if (execute_id == -1) {
				throw new SDKException(
						SDKException.COMMUNICATE_ERROR_BACK_CMD_ERROR);
			} else if (execute_id == -2) {
				throw new SDKException(
						SDKException.COMMUNICATE_ERROR_LRC_ERROR);
			} else {
				throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
		}

		return result;
	}

	public void acquireWakeLock() {
		// Does nothing while context is null; the partial wake lock is kept in wakeLock so
		// releaseWakeLock can release it.
		if (context!=null){
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DPA");
			wakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}


}
