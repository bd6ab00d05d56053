/*
 * Sends command frames to the attached terminal through the Transfer singleton and decodes the
 * replies into values, flags, strings or a DeviceInfo. Most public methods follow the same
 * pattern. Each builds a two-byte class/instruction pair and optional parameter bytes, then calls
 * translate or translateForEcho with a timeout. It checks the reply code against
 * TERMINAL_CMD_RSP_CODE_OK, then throws, returns a flag, or parses the reply parameters. The three
 * update methods run on a background thread and share the instance fields step, offset, progress,
 * finished and updating, which is why the class is used as a single reused instance. Each loop
 * repeats a per-step send method, and handleUpdateResponse moves step from 1 (start) through 2
 * (data blocks) to 3 (MD5 check) until step passes 3 or finished is set. Most two-byte length
 * fields are read by rendering them as hex and parsing the digits as decimal.
 */
package com.evretec.command.status;

import android.os.Build;
import android.util.Log;

import com.evretec.command.AbstractCommand;
import com.evretec.command.Transfer;
import com.evretec.command.TransferResult2;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.terminal.DeviceInfo;
import com.evretec.smartposapi.terminal.OnUpdateCallback;
import com.evretec.utils.FileUtils;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The Class TerminalCommand. 与终端状态相关的命令集合的实现
 */
public class TerminalCommand extends AbstractCommand {
	/**
	 * Created on the first getInstance call and then reused, so the update state fields below
	 * persist between updates.
	 */
	private static TerminalCommand instance = null;
	/**
	 * Largest payload per data frame during an update. For example, a 4500-byte file goes out as
	 * blocks of 2000, 2000 and 500 bytes.
	 */
	private int blockSize = 2000;// 数据块标准
	/**
	 * Current update phase: 1 is the start frame, 2 is the data blocks, 3 is the MD5 check. Each
	 * update loop stops once handleUpdateResponse pushes this past 3.
	 */
	private int step;
	/**
	 * Percentage last reported to the callback. It is set to 100 only when the step 3 reply is
	 * accepted, and each update thread checks for that value to decide success.
	 */
	private int progress = 0;// 当前进度
	/**
	 * Number of source bytes already sent. Step 2 keeps repeating until this equals the source
	 * length.
	 */
	private int offset = 0;// 偏移量
	/**
	 * Set when a reply is null, carries a status other than "00", or echoes a different step. This
	 * ends the loop early, leaving progress below 100, so the update is reported as failed.
	 */
	private boolean finished = false;// 是否完成
	/**
	 * Refuses a new update while one is running. It is set before the worker thread starts and
	 * cleared by the worker when its loop ends or an SDKException is caught.
	 */
	private boolean updating = false;
	/**
	 * Upper-cased hex MD5 of the whole source, filled only by doUpdateStep in step 3.
	 * updateFirmware compares it with expectedMd5.
	 */
	String computedMd5 = "";
	/**
	 * Hex of the step 3 reply without its first three bytes (step echo and two status bytes).
	 * updateFirmware requires it to equal computedMd5 before reporting success.
	 */
	String expectedMd5 = "";

	/**
	 * Gets the single instance of TerminalCommand.
	 * 
	 * @return single instance of TerminalCommand
	 */
	public static TerminalCommand getInstance() {
		// Check-then-create with no locking; the first caller creates the instance.
		if (instance == null)
			instance = new TerminalCommand();
		return instance;
	}
	/**
	 * 获取设备信息
	 *
	 * @return 返回设备信息集合
	 * @throws SDKException the sDK exception
	 */
	public DeviceInfo getDeviceInfo() throws SDKException {
		// Reply layout in order: 12-byte serial, 1 byte, 16-byte app version, 10 reserved bytes, 1
		// status byte, 64-byte firmware version, then variable fields each preceded by a two-byte
		// length.
		byte[] cla_ins = new byte[]{(byte) 0xf1, (byte) 0x01};
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, null, 2000, 0);
		// A code other than OK is turned into an SDKException carrying that code, so nothing below
		// runs on failure.
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode()))
			throw new SDKException(tr.getRespCode());

		DeviceInfo dev = new DeviceInfo();
		// Read cursor into the reply. Every field advances it by exactly the bytes it consumed, so
		// the fields must be read in this order.
		int index = 0;
		byte[] b = tr.getParams();
		// Fixed-width text fields are zero-padded. trimNullBytes keeps only the bytes before the
		// first zero before the text is decoded.
		byte[] b1 = new byte[12];
		System.arraycopy(b, index, b1, 0, b1.length);
		index = index + b1.length;
		dev.setTermSN(StringUtil.byteToStr(trimNullBytes(b1)));//TermSN

		byte[] b2 = new byte[1];
		b2[0] = b[index];
		index = index + 1;
		// The single privatize byte is kept as its hex form rather than as text.
		dev.setPrivatize(StringUtil.byte2HexStr(b2));//Privatize

		byte[] b3 = new byte[16];
		System.arraycopy(b, index, b3, 0, b3.length);
		index = index + b3.length;
		dev.setAppVersion(StringUtil.byteToStr(trimNullBytes(b3)));//Application Version

		byte[] b4 = new byte[10];
		System.arraycopy(b, index, b4, 0, b4.length);
		index = index + b4.length;
		// The ten reserved bytes are kept as hex so their content is preserved without
		// interpretation.
		dev.setRetain(StringUtil.byte2HexStr(b4));//RFU

		dev.setDeviceStatus(b[index]);// Device Status
		index = index + 1;

		byte[] b5 = new byte[64];
		System.arraycopy(b, index, b5, 0, b5.length);
		index = index + b5.length;
		dev.setFirmwareVersion(StringUtil.byteToStr(trimNullBytes(b5)));//Firmware V

		byte[] b6 = new byte[2];
		b6[0] = b[index];
		index = index + 1;
		b6[1] = b[index];
		index = index + 1;
		// The two length bytes are rendered as hex and parsed as decimal. For example, 0x01 0x20
		// becomes "0120", which is 120 bytes. A nibble above 9 makes Integer.valueOf throw
		// NumberFormatException. A zero length leaves the CSN unset and consumes no data bytes.
		int len6 = Integer.valueOf(StringUtil.byte2HexStr(b6));//CSN 长度
		if (len6 > 0) {
			byte[] b6_1 = new byte[len6];
			System.arraycopy(b, index, b6_1, 0, b6_1.length);
			index = index + b6_1.length;
			dev.setCSN(StringUtil.byteToStr(b6_1));
		}

		byte[] b7 = new byte[2];
		b7[0] = b[index];
		index = index + 1;
		b7[1] = b[index];
		index = index + 1;
		// Same decimal-digit length rule as the CSN. A zero length leaves the KSN unset.
		int len7 = Integer.valueOf(StringUtil.byte2HexStr(b7));//KSN 长度
		if (len7 > 0) {
			byte[] b7_1 = new byte[len7];
			System.arraycopy(b, index, b7_1, 0, b7_1.length);
			index = index + b7_1.length;
			dev.setKSN(StringUtil.byteToStr(b7_1));
		}

		// Product ID and manufacturer ID are fixed two-byte fields kept as hex strings.
		byte[] b9 = new byte[2];//Product ID
		System.arraycopy(b, index, b9, 0, b9.length);
		index = index + b9.length;
		dev.setProductID(StringUtil.byte2HexStr(b9));

		byte[] b10 = new byte[2];//Manufacturer ID
		System.arraycopy(b, index, b10, 0, b10.length);
		index = index + b10.length;
		dev.setManufacturerID(StringUtil.byte2HexStr(b10));

		byte[] b11 = new byte[2];
		b11[0] = b[index];
		index = index + 1;
		b11[1] = b[index];
		index = index + 1;
		// Length-prefixed production serial, with the same decimal-digit length rule as above.
		int len11 = Integer.valueOf(StringUtil.byte2HexStr(b11));
		if (len11 > 0) {
			byte[] b11_1 = new byte[len11];
			System.arraycopy(b, index, b11_1, 0, b11_1.length);
			index = index + b11_1.length;
			dev.setProduceSN(StringUtil.byteToStr(b11_1));
		}

		byte[] b12 = new byte[2];
		b12[0] = b[index];
		index = index + 1;
		b12[1] = b[index];
		index = index + 1;
		// Boot version is decoded as GBK text. formatBuildDate later reads fixed character
		// positions from it.
		int len12 = Integer.valueOf(StringUtil.byte2HexStr(b12));
		if (len12 > 0) {
			byte[] b12_1 = new byte[len12];
			System.arraycopy(b, index, b12_1, 0, b12_1.length);
			dev.setBootVersion(StringUtil.byteToGBK(b12_1));
			index += b12_1.length;
		}

		// For the two listed Build.MODEL values, builds the spliced version as "VA." + last five
		// app-version chars without dots + ".S." + firmware chars 7–10 without dots + "." + the
		// formatted boot date. For example, an app version ending in "1.2.3" contributes "123".
		// This needs an app version of at least 5 characters and a firmware version of at least
		// 11, otherwise substring throws.
		String model = android.os.Build.MODEL;
		if ("X990".equals(model) || "X970".equals(model)) {
			StringBuffer sb = new StringBuffer();
			sb.append("VA.");
			int len = dev.getAppVersion().length();
			String version = dev.getAppVersion().substring(len - 5, len);
			sb.append(version.replace(".", ""));
			sb.append(".S.");
			String firmware = dev.getFirmwareVersion().substring(7, 11);
			sb.append(firmware.replace(".", ""));
			sb.append(".");
			// Without a boot version, the spliced string ends with the trailing dot.
			if (dev.getBootVersion()!=null) {
				sb.append(formatBuildDate(dev.getBootVersion()));
			}
			dev.setSpliceVersion(sb.toString());
		}
		// The remaining fields are optional. Each is read only when enough bytes remain, so a
		// shorter reply returns the info parsed so far instead of overrunning the array.
		if (b.length >= index + 2) {
			byte[] b13 = new byte[2];
			b13[0] = b[index];
			index = index + 1;
			b13[1] = b[index];
			index = index + 1;
			int len13 = Integer.valueOf(StringUtil.byte2HexStr(b13));
			if (len13 > 0) {
				byte[] b13_1 = new byte[len13];

				// A declared name length that runs past the reply returns immediately, leaving the
				// Bluetooth name and everything after it unset.
				if (b.length < index + b13_1.length) {
					return dev;
				}
				System.arraycopy(b, index, b13_1, 0, b13_1.length);

				dev.setDeviceBlueName(StringUtil.byteToGBK(b13_1));
				index += b13_1.length;
			}

			if (b.length >= index + 2) {
				byte[] b14 = new byte[2];
				b14[0] = b[index];
				index = index + 1;
				b14[1] = b[index];
				index = index + 1;
				int len14 = Integer.valueOf(StringUtil.byte2HexStr(b14));
				if (len14 > 0) {
					byte[] b14_1 = new byte[len14];

					// Same early return for an address length that overruns the reply. The name,
					// if already read, is kept.
					if (b.length < index + b14_1.length) {
						return dev;
					}
					System.arraycopy(b, index, b14_1, 0, b14_1.length);

					dev.setDeviceBlueAddress(StringUtil.byteToGBK(b14_1));
					index += b14_1.length;
				}

				// The hardware version is a fixed four-byte field stored as hex, read only when at
				// least four bytes remain after the address.
				if (b.length - index >= 4) {
					byte[] b15 = new byte[4];
					if (b.length >= index + b15.length) {
						System.arraycopy(b, index, b15, 0, b15.length);

						dev.setHardwareVersion(StringUtil.byte2HexStr(b15));
					}
				}
			}
		}
		return dev;
	}
	/**
	 * Reads fixed positions from the boot string: month abbreviation at 1–3, day at 5–6,
	 * four-digit year at 8–11, hour at 13–14, minute at 16–17. Output is year, month number,
	 * two-digit day, hour, minute, giving twelve digits. A string shorter than 18 characters makes
	 * substring throw.
	 */
	private String formatBuildDate(String boot) {
		StringBuffer sb = new StringBuffer();
		String month = boot.substring(1, 4);
		String strDay = boot.substring(5, 7);
		// The day is trimmed so a space-padded " 5" parses as 5 and is re-padded below to "05". A
		// non-numeric day throws NumberFormatException.
		int day = Integer.valueOf(strDay.trim());
		// Locale.US keeps the digits ASCII whatever the device locale is.
		String day1 = String.format(Locale.US, "%02d", day);
		String time = boot.substring(8, 12);
		String hour = boot.substring(13, 15);
		String min = boot.substring(16, 18);
		sb.append(time);
		String month1 = monthToNumber(month);
		sb.append(month1);
		sb.append(day1).append(hour).append(min);
		return sb.toString();
	}
	/**
	 * Maps a case-sensitive English three-letter month abbreviation to a two-digit number. Any
	 * other text, including lowercase, yields "00".
	 */
	private String monthToNumber(String month) {
		String month1 = "00";
		switch (month) {
			case "Jan":
				month1 = "01";
				break;
			case "Feb":
				month1 = "02";
				break;
			case "Mar":
				month1 = "03";
				break;
			case "Apr":
				month1 = "04";
				break;
			case "May":
				month1 = "05";
				break;
			case "Jun":
				month1 = "06";
				break;
			case "Jul":
				month1 = "07";
				break;
			case "Aug":
				month1 = "08";
				break;
			case "Sep":
				month1 = "09";
				break;
			case "Oct":
				month1 = "10";
				break;
			case "Nov":
				month1 = "11";
				break;
			case "Dec":
				month1 = "12";
				break;
		}
		return month1;
	}

	/**
	 * 简单校验设备是否存在的实现
	 *
	 * @return true - 简单校验存在，false - 简单校验不存在
	 */
	public boolean ping() {
		// Sends the same instruction as getDeviceInfo through translateForEcho with a 200 timeout.
		// Only whether an exception occurs matters; the reply content is ignored.
		boolean isExisted = true;
		try {
			byte[] cla_ins = new byte[]{(byte) 0xf1, (byte) 0x01};
			Transfer.getInstance().translateForEcho(cla_ins, null, 200);
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof SDKException) {
				SDKException e2 = (SDKException) e;
				// A timeout returns false directly. Every other exception also ends in false
				// through isExisted, so both paths give the same answer.
				if (SDKException.COMMUNICATE_ERROR_TIMEOUT[0].equals(e2.getErrCode())) {
					return false;
				}
			}
			isExisted = false;
		}
		return isExisted;
	}

	/**
	 * Returns null unless the reply code is OK and the first parameter byte is 0. The data then
	 * comes from a length-prefixed field that starts at offset 1.
	 */
	public byte[] readLLVARData() throws SDKException {
		byte[] rs = null;
		byte[] cla_ins = new byte[]{(byte) 0xff, (byte) 0x0b};

		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, null, 2000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			byte[] params = tr.getParams();
			if (params != null && params.length > 0 && params[0] == 0) {
				rs = getLLVARBuffer(params, 1).data;
			} 
		}
		return rs;
	}

	public boolean sendLLVARData(byte[] bytes) throws SDKException {
		boolean isSuccess = false;
		byte[] cla_ins = new byte[]{(byte) 0xff, (byte) 0x0a};
		// Two extra bytes leave room for the length prefix that appendLLVARBuffer writes in front
		// of the data.
		byte[] params = new byte[bytes.length + 2];
		appendLLVARBuffer(params, 0, bytes);
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, params, 2000, 0);
		// A non-OK code returns false instead of throwing, unlike most commands here. A null bytes
		// argument throws NullPointerException at the allocation above.
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			byte[] ret = tr.getParams();
			if (ret != null && ret.length > 0 && ret[0] == 0) {
				isSuccess = true;
			} else {
				isSuccess = false;
			}
		} 
		return isSuccess;
	}

	/**
	 * Copies bytes up to the first zero byte. With no zero, the whole array is copied; a leading
	 * zero yields an empty array.
	 */
	private byte[] trimNullBytes(byte[] bytes) {
		int effectiveLen = -1;
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == 0x00) {
				effectiveLen = i;
				break;
			}
		}
		if (effectiveLen == -1) {
			effectiveLen = bytes.length;
		}
		byte[] newBytes = new byte[effectiveLen];
		System.arraycopy(bytes, 0, newBytes, 0, effectiveLen);
		return newBytes;
	}

	/**
	 * 设备reboot的实现
	 *
	 * @return 返回是否成功
	 * @throws SDKException the sDK exception
	 */
	public boolean reboot() throws SDKException {
		// Uses a longer 10000 timeout than the query commands. Success always returns true, and
		// failure is reported only by the exception.
		byte[] cla_ins = new byte[]{(byte) 0x1d, (byte) 0x08};
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, null, 10000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode()))
			throw new SDKException(tr.getRespCode());
		return true;
	}

	/**
	 * 发送两个字节设置参数的实现
	 *
	 * @param key_id    the key_id
	 * @param dukpt_key the dukpt_key
	 * @return 返回是否成功
	 * @throws SDKException the sDK exception
	 */
	public boolean setSetting(byte key_id, byte dukpt_key) throws SDKException {
		byte[] cla_ins = new byte[]{(byte) 0x1d, (byte) 0x02};
		// The two bytes are sent raw, key id first, with no length prefix.
		byte[] params = new byte[]{key_id, dukpt_key};
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, params, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode()))
			throw new SDKException(tr.getRespCode());
		return true;
	}

	/**
	 * Sets the params4.
	 *
	 * @param param1 the new params4
	 * @param param2 the param2
	 * @param param3 the param3
	 * @param param4 the param4
	 * @return true, if successful
	 * @throws SDKException the sDK exception
	 */
	public boolean setParams4(int param1, int param2, int param3, int param4) throws SDKException {
		byte[] cla_ins = new byte[]{0x1d, 0x01};

		// Each int is cast to short, so values above 32767 wrap, and shortToByteArrayTwo converts
		// it to two bytes. The four results fill the 8-byte buffer in argument order.
		byte[] p1Bytes = StringUtil.shortToByteArrayTwo((short) param1);
		byte[] p2Bytes = StringUtil.shortToByteArrayTwo((short) param2);
		byte[] p3Bytes = StringUtil.shortToByteArrayTwo((short) param3);
		byte[] p4Bytes = StringUtil.shortToByteArrayTwo((short) param4);

		byte[] time = new byte[8];
		int offset = 0;
		// appandFIXEDBuffer returns the offset after the bytes it wrote, which chains the four
		// writes to offsets 0, 2, 4 and 6.
		offset = appandFIXEDBuffer(time, offset, p1Bytes);
		offset = appandFIXEDBuffer(time, offset, p2Bytes);
		offset = appandFIXEDBuffer(time, offset, p3Bytes);
		offset = appandFIXEDBuffer(time, offset, p4Bytes);

		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, time, 10000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode()))
			throw new SDKException(tr.getRespCode());
		return true;
	}

	/**
	 * 获取指定ADC通道电压值的实现
	 *
	 * @param adc_channel ADC通道
	 * @return the voltage 电压值
	 * @throws SDKException the sDK exception
	 */
	public String getVoltage(int adc_channel) throws SDKException {
		byte[] cla_ins = new byte[]{(byte) 0x1d, (byte) 0x0F};
		// The channel number is truncated to a single byte.
		byte[] adc_channels = new byte[]{(byte) adc_channel};

		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, adc_channels, 5000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			String data = null;
			if (tr.getParams() != null) {
				// The reply is an ASCII decimal reading padded with NUL characters, which are
				// removed before parsing. A non-numeric reply throws NumberFormatException.
				String origData = StringUtil.byteToStr(tr.getParams());
				origData = origData.replace("\0", "");
				int intData = Integer.valueOf(origData);
				// Scales the reading as value / 1024 × 3.3. For example, "512" gives 0.5 × 3.3 =
				// 1.65, formatted as "1.65". DecimalFormat follows the default locale, so the
				// decimal separator can differ.
				float v1 = (float) ((intData / 1024.0f) * 3.3);
				DecimalFormat decimalFormat = new DecimalFormat("0.00");
				data = decimalFormat.format(v1);
			}
			// A reply with no parameters returns null even though the code was OK.
			return data;
		} else {
			throw new SDKException(tr.getRespCode());
		}
	}

	/**
	 * 升级固件的实现
	 *
	 * @param inputStream   the input stream 升级固件文件的输入流
	 * @param updateHandler the update handler 升级固件的回调接口
	 */
	public void updateFirmware(final InputStream inputStream, final OnUpdateCallback updateHandler) {
		// Returns immediately and does nothing when an update is already running. Results arrive
		// only through the callback, from the worker thread.
		if (!updating) {
			updating = true; // before the thread starts, so that a second call is refused
			new Thread() {
				@Override
				public void run() {
					// 对于升级分为3个步骤
					// （1）发送升级开始帧（携带第一块数据）到终端
					// （2）分块发送升级文件到终端
					// （3）对升级文件进行校验
					try {
						if (inputStream != null) {
							// Reads the whole file into memory and closes the stream before any
							// frame is sent. A read failure surfaces as an SDKException handled by
							// the catch below.
							byte[] src = readStreamFully(inputStream);
							// Resets the shared state because the instance is reused. Leftover
							// offset or step values from an earlier update would otherwise start
							// the loop mid-file.
							finished = false;
							step = 1;
							progress = 0;
							offset = 0;
							// Each pass sends exactly one frame. handleUpdateResponse decides
							// whether to advance, repeat step 2, or stop.
							do {
								doUpdateStep(src, updateHandler);
								Log.d("Command", "step = " + step + " isExist = " + finished);
							} while (!(step > 3 || finished));
							updating = false;
							if (updateHandler != null) {
								// Success needs both a completed step 3 (progress 100) and the
								// terminal's MD5 matching the locally computed one. Otherwise
								// onEndUpdate receives false.
								if (progress == 100) {
									if (computedMd5.equals(expectedMd5)) {
										updateHandler.onEndUpdate(true);
									} else {
										Log.i("Command", "MD5值校验失败");
										updateHandler.onEndUpdate(false);
									}
								} else {
									updateHandler.onEndUpdate(false);
								}
							}
						} else {
							// A null stream clears the flag at once and reports
							// SDK_CMD_ERROR_PARAM without contacting the terminal.
							updating = false;
							if (updateHandler != null) {
								updateHandler.onError(SDKException.SDK_CMD_ERROR_PARAM[0], "输入流不能为空");
							}
						}
					} catch (SDKException e) {
						e.printStackTrace();
						// The flag is cleared before the callback so the handler can start another
						// update from inside onError.
						updating = false;
						if (updateHandler != null) {
							updateHandler.onError(e.getErrCode(), e.getMessage());
						}
					}
				}
			}.start();
		}
	}

	/**
	 * 进行升级固件的步骤
	 *
	 * @param src   the src
	 * @param handler the update handler
	 * @throws SDKException the sDK exception
	 */
	private void doUpdateStep(byte[] src, OnUpdateCallback handler) throws SDKException {
		byte[] data = null;
		MessageDigest md = null;
		switch (step) {
			case 1:// 发送升级开始帧（携带第一块数据）
				// The start frame already carries the first block. When the file is shorter than
				// blockSize, offset is 0 and length % blockSize equals the whole length; for
				// example, 1500 bytes go in one 1500-byte frame.
				if (offset + blockSize > src.length) {
					int remainSize = src.length % blockSize;
					data = new byte[remainSize];
					System.arraycopy(src, offset, data, 0, remainSize);
					offset += remainSize;
				} else {
					data = new byte[blockSize];
					System.arraycopy(src, offset, data, 0, blockSize);
					offset += blockSize;
				}
				data = sendUpdateFrame((byte) 1, data);
				break;
			case 2:// 分块发送升级文件到终端
				// Sends whatever remains when less than a full block is left. For example, for
				// 4500 bytes, step 1 sends 0–1999, then step 2 sends 2000–3999 and a final 500
				// bytes.
				if (offset + blockSize > src.length) {
					int remainSize = src.length - offset;
					data = new byte[remainSize];
					System.arraycopy(src, offset, data, 0, remainSize);
					offset += remainSize;
				} else {
					data = new byte[blockSize];
					System.arraycopy(src, offset, data, 0, blockSize);
					offset += blockSize;
				}
				data = sendUpdateFrame((byte) 2, data);
				break;
			case 3:// 对升级文件进行校验
				try {
					// MD5 is an algorithm every Java platform is required to provide, so the catch
					// branch is not expected to run.
					md = MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				md.update(src, 0, src.length);
				byte[] byteArray = md.digest();

				String md5AllStr = "";
				for (int i = 0; i < byteArray.length; i++) {
					// Adding 0x100 forces three hex digits and substring(1) drops the leading "1".
					// For example, 0x0a becomes "10a" and then "0a", which keeps each byte at two
					// lowercase digits.
					md5AllStr += Integer.toString((byteArray[i] & 0xFF) + 0x100, 16).substring(1);
				}
				// The hex string is converted back to the 16 raw digest bytes, and those raw bytes
				// are what the step 3 frame carries.
				data = StringUtil.hexStr2Bytes(md5AllStr);
				data = sendUpdateFrame((byte) 3, data);
				computedMd5 = md5AllStr.toUpperCase();
				// Skips six hex characters, which are the three header bytes also read by
				// handleUpdateResponse, and keeps the rest as the terminal's MD5.
				expectedMd5 = StringUtil.byte2HexStr(data).substring(6, StringUtil.byte2HexStr(data).length());
				break;
		}
		// A null reply is treated as the end of the update. It sets finished, so the loop exits
		// with progress below 100.
		if (data == null) {
			finished = true;
		} else {
			handleUpdateResponse(src, data, handler);
		}
	}

	/**
	 * 发送升级文件帧到终端
	 *
	 * @param updateStep 升级文件帧的步骤
	 * @param params     the params
	 * @return the byte[] 返回指令的返回数据
	 * @throws SDKException the sDK exception
	 */
	private byte[] sendUpdateFrame(byte updateStep, byte[] params) throws SDKException {
		byte[] cla_ins = new byte[]{(byte) 0x1d, (byte) 0x17};
		byte[] size = null;
		// Frame layout is [step][two-byte length][payload]. With null params only the three header
		// bytes are allocated.
		if (params == null) {
			size = new byte[3];
		} else {
			size = new byte[params.length + 3];
		}
		size[0] = updateStep;
		appendLLVARBuffer(size, 1, params);
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, size, 10000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode()))
			throw new SDKException(tr.getRespCode());
		return tr.getParams();
	}

	/**
	 * Gets the tamper status.
	 *
	 * @return 状态字节为0x00返回0；0x01返回1；0xFF返回2；其他返回3
	 */
	public int getTamperStatus() throws SDKException {
		// Same request pattern as getKeyStatus but a different instruction. Both replies are
		// interpreted by parseStatus.
		byte[] cla_ins = new byte[]{(byte) 0x1d, (byte) 0x19};
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, null, 10000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode()))
			throw new SDKException(tr.getRespCode());
		return parseStatus(tr);
	}

	/**
	 * Maps the first reply byte: 0x00 gives 0, 0x01 gives 1, 0xFF (the signed byte -1) gives 2,
	 * and anything else gives 3. An empty parameter array throws ArrayIndexOutOfBoundsException.
	 */
	private int parseStatus(TransferResult2 tr) throws SDKException {
		byte param = tr.getParams()[0];
		Log.i("RespResult", StringUtil.byte2HexStr(new byte[]{param}));
		int rs;
		if (param == 0x00) {
			rs = 0;
		} else if (param == 0x01) {
			rs = 1;
		} else if (param == -1) {
			rs = 2;
		} else {
			rs = 3;
		}
		return rs;
	}

	/**
	 * Gets the key status.
	 *
	 * @return 状态字节为0x00返回0；0x01返回1；0xFF返回2；其他返回3
	 */
	public int getKeyStatus() throws SDKException {
		byte[] cla_ins = new byte[]{(byte) 0x1d, (byte) 0x18};
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, null, 10000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode()))
			throw new SDKException(tr.getRespCode());
		return parseStatus(tr);
	}

	/**
	 * Same threaded flow as updateFirmware, with three differences. The start frame carries no
	 * data. Frames go through sendUpdateBlock. Success depends only on reaching progress 100, with
	 * no MD5 comparison. Any other exception is also caught and reported as "Other error".
	 */
	public void updateFirmwareExtended(final InputStream inputStream, final OnUpdateCallback updateHandler) {
		if (!updating) {
			updating = true; // before the thread starts, so that a second call is refused
			new Thread() {
				@Override
				public void run() {
					// 对于升级分为3个步骤
					// （1）发送升级开始帧
					// （2）分块发送升级文件到终端
					// （3）对升级文件进行校验
					try {
						if (inputStream != null) {
							byte[] src = readStreamFully(inputStream);
							// The shared state is reset here for the same reason as in
							// updateFirmware.
							finished = false;
							step = 1;
							progress = 0;
							offset = 0;
							do {
								doUpdateStepExtended(src, updateHandler);
								Log.d("Command", "step = " + step + " isExist = " + finished);
							} while (!(step > 3 || finished));
							updating = false;
							if (updateHandler != null) {
								if (progress == 100) {
									updateHandler.onEndUpdate(true);
								} else {
									updateHandler.onEndUpdate(false);
								}
							}
						} else {
							updating = false;
							if (updateHandler != null) {
								updateHandler.onError(SDKException.SDK_CMD_ERROR_PARAM[0], "输入流不能为空");
							}
						}
					} catch (SDKException e) {
						e.printStackTrace();
						updating = false;
						if (updateHandler != null) {
							updateHandler.onError(e.getErrCode(), e.getMessage());
						}
					} catch (Exception e) {
						e.printStackTrace();
						updating = false;
						if (updateHandler != null) {
							updateHandler.onError("Other error", e.getMessage());
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Do update step extended.
	 *
	 * @param src           the src
	 * @param updateHandler the update handler
	 * @throws SDKException the sDK exception
	 */
	private void doUpdateStepExtended(byte[] src, OnUpdateCallback updateHandler) throws SDKException {
		byte[] data = null;
		MessageDigest md = null;
		switch (step) {
			case 1:// 发送升级开始帧
				// The start frame is sent with no payload, so step 2 begins at offset 0.
				data = sendUpdateBlock(1, null);
				break;
			case 2:// 分块发送升级文件到终端
				if (offset + blockSize > src.length) {
					// Because blocks start at offset 0 and advance by blockSize, the remainder
					// equals the bytes left. For example, 4500 % 2000 = 500 at offset 4000. When
					// the length is an exact multiple, only full blocks are sent and this branch
					// is never taken.
					int remainSize = src.length % blockSize;
					data = new byte[remainSize];
					System.arraycopy(src, offset, data, 0, remainSize);
					offset += remainSize;
				} else {
					data = new byte[blockSize];
					System.arraycopy(src, offset, data, 0, blockSize);
					offset += blockSize;
				}
				data = sendUpdateBlock(2, data);
				break;
			case 3:// 对升级文件进行校验
				try {
					md = MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				md.update(src, 0, src.length);
				byte[] byteArray = md.digest();

				String md5AllStr = "";
				for (int i = 0; i < byteArray.length; i++) {
					md5AllStr += Integer.toString((byteArray[i] & 0xFF) + 0x100, 16).substring(1);
				}
				// The same 16-byte digest as in doUpdateStep is sent in the step 3 frame, but the
				// reply is only status-checked.
				data = StringUtil.hexStr2Bytes(md5AllStr);
				data = sendUpdateBlock(3, data);
				break;
		}
		if (data == null) {
			finished = true;
		} else {
			handleUpdateResponse(src, data, updateHandler);
		}
	}

	/**
	 * Read stream fully.
	 *
	 * @param inStream the in stream
	 * @return the byte[]
	 * @throws SDKException COMMUNICATE_ERROR_IO_ERROR when the stream can't be read
	 */
	private byte[] readStreamFully(InputStream inStream) throws SDKException {
		// Copies the stream into memory through FileUtils.copy. A copy failure becomes
		// COMMUNICATE_ERROR_IO_ERROR and the stream is left open. A failure in close is only
		// logged, and the data is still returned.
		byte[] data = null;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			FileUtils.copy(inStream, buffer);
		} catch (IOException e) {
			e.printStackTrace();
			// 读取失败时不发送
			throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
		}
		data = buffer.toByteArray();
		try {
			inStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Send update block.
	 *
	 * @param updateStep the update step
	 * @param params     the params
	 * @return the byte[]
	 * @throws SDKException the sDK exception
	 */
	private byte[] sendUpdateBlock(int updateStep, byte[] params) throws SDKException {
		// Same [step][two-byte length][payload] layout as sendUpdateFrame, but with a different
		// instruction, a 3000 timeout and a final argument of 3.
		byte[] cla_ins = new byte[]{(byte) 0x1d, (byte) 0x09};
		byte[] size = null;
		if (params == null) {
			size = new byte[3];
		} else {
			size = new byte[params.length + 3];
		}
		size[0] = (byte) updateStep;
		appendLLVARBuffer(size, 1, params);
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, size, 3000, 3);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode()))
			throw new SDKException(tr.getRespCode());
		return tr.getParams();
	}

	/**
	 * Update named file.
	 *
	 * @param fileName      the file name
	 * @param inputStream   the input stream
	 * @param updateHandler the update handler
	 */
	public void updateNamedFile(final String fileName, final InputStream inputStream,
	                            final OnUpdateCallback updateHandler) {
		// Same threaded three-step flow as the firmware updates. The file name is GBK-encoded once
		// and sent with every frame so the terminal knows which file each frame belongs to.
		Log.d("Command", "isDownload:" + updating);
		if (!updating) {
			updating = true; // before the thread starts, so that a second call is refused
			new Thread() {
				@Override
				public void run() {
					// 对于升级分为3个步骤
					// （1）发送升级文件的名称到终端
					// （2）分块发送升级文件到终端
					// （3）对升级文件进行校验
					try {
						if (inputStream != null) {
							byte[] src = readStreamFully(inputStream);
							// A name that cannot be encoded would fail inside the worker, after
							// the updating flag is already set.
							byte[] fName = StringUtil.str2bytesGBK(fileName);
							finished = false;
							step = 1;
							progress = 0;
							offset = 0;
							do {
								// Success is judged only by progress reaching 100 after the step 3
								// reply.
								doNamedUpdateStep(fName, src, updateHandler);
								Log.d("Command", "step = " + step + " isExist = " + finished + " lastPro =" + progress);
							} while (!(step > 3 || finished));
							updating = false;
							if (updateHandler != null) {
								if (progress == 100) {
									updateHandler.onEndUpdate(true);
								} else {
									updateHandler.onEndUpdate(false);
								}
							}
						} else {
							updating = false;
							if (updateHandler != null) {
								updateHandler.onError(SDKException.SDK_CMD_ERROR_PARAM[0], "输入流不能为空");
							}
						}
					} catch (SDKException e) {
						e.printStackTrace();
						updating = false;
						if (updateHandler != null) {
							updateHandler.onError(e.getErrCode(), e.getMessage());
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Do named update step.
	 *
	 * @param fName    the f name
	 * @param src       the src
	 * @param my_handler the my_handler
	 * @throws SDKException the sDK exception
	 */
	private void doNamedUpdateStep(byte[] fName, byte[] src, OnUpdateCallback my_handler) throws SDKException {
		byte[] data = null;
		MessageDigest md = null;
		switch (step) {
			case 1:// 发送升级文件名称
				// Step 1 sends only the name and the step byte, with an empty payload field.
				data = sendNamedUpdateFrame((byte) 1, fName, null);
				break;
			case 2:// 分块发送升级文件到终端
				if (offset + blockSize > src.length) {
					// Same remainder rule as doUpdateStepExtended: blocks start at offset 0, so
					// length % blockSize is exactly what is left.
					int remainSize = src.length % blockSize;
					data = new byte[remainSize];
					System.arraycopy(src, offset, data, 0, remainSize);
					offset += remainSize;
				} else {
					data = new byte[blockSize];
					System.arraycopy(src, offset, data, 0, blockSize);
					offset += blockSize;
				}
				data = sendNamedUpdateFrame((byte) 2, fName, data);
				break;
			case 3:// 对升级文件进行校验
				try {
					md = MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				md.update(src, 0, src.length);
				byte[] byteArray = md.digest();

				String md5AllStr = "";
				for (int i = 0; i < byteArray.length; i++) {
					md5AllStr += Integer.toString((byteArray[i] & 0xFF) + 0x100, 16).substring(1);
				}
				data = StringUtil.hexStr2Bytes(md5AllStr);
				data = sendNamedUpdateFrame((byte) 3, fName, data);
				break;
		}
		if (data == null) {
			finished = true;
		} else {
			handleUpdateResponse(src, data, my_handler);
		}
	}

	/**
	 * Send named update frame.
	 *
	 * @param updateStep the update step
	 * @param name       the name
	 * @param params     the params
	 * @return the byte[]
	 * @throws SDKException the sDK exception
	 */
	private byte[] sendNamedUpdateFrame(byte updateStep, byte[] name, byte[] params) throws SDKException {
		// Frame layout is [two-byte name length][name][step][two-byte payload length][payload].
		// The extra 5 bytes are 2 + 1 + 2. For example, an 8-byte name with a 2000-byte block
		// gives 2013 bytes, with the step at index 10 and the payload length at 11–12.
		byte[] cla_ins = new byte[]{(byte) 0x1d, (byte) 0x0d};
		byte[] size = null;
		if (params == null) {
			size = new byte[name.length + 5];
		} else {
			size = new byte[name.length + params.length + 5];
		}
		int offsets = 0;
		// appendLLVARBuffer returns the position after the name, which is where the step byte
		// goes.
		offsets = appendLLVARBuffer(size, offsets, name);
		size[offsets] = updateStep;
		appendLLVARBuffer(size, offsets + 1, params);
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, size, 10000, 3);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode()))
			throw new SDKException(tr.getRespCode());
		return tr.getParams();
	}

	/**
	 * Handle update response.
	 *
	 * @param src      the src
	 * @param data       the data
	 * @param my_handler the my_handler
	 */
	private void handleUpdateResponse(byte[] src, byte[] data, OnUpdateCallback my_handler) {
		// Get the result
		byte receivedStep = data[0];
		// Reply layout is [step echo][two ASCII status characters]. The status is decoded with the
		// platform charset and must equal "00" to continue.
		byte[] errCode = new byte[2];
		errCode[0] = data[1];
		errCode[1] = data[2];
		String errCodeStr = new String(errCode);
		// Any other status ends the update, and the loop then reports failure.
		if ("00".equals(errCodeStr)) {
			// A reply for a different step means the terminal and this side are out of sync, so
			// the update stops rather than guessing.
			if (receivedStep != step) {
				finished = true;
			} else {
				// Accepting step 3 sets progress to 100. The else branch below then increments
				// step to 4, which ends the loop.
				if (step == 3) {
					progress = 100;
					if (my_handler != null) {
						my_handler.onProgress(100);
					}
				}
				// Step 2 repeats without changing step until every byte is sent. A percentage is
				// reported only when it increases. For example, for 4500 bytes, 44% is reported
				// after 2000 bytes and 88% after 4000. At 4500 bytes the step moves to 3 without a
				// report.
				if (step == 2) {
					// Not finished yet
					if (offset == src.length) {
						// To the next step
						step += 1;
					} else {
						// Calculate the progress
						int new_progress = offset * 100 / src.length;
						if (new_progress > progress) {
							if (my_handler != null) {
								my_handler.onProgress(new_progress);
							}
							progress = new_progress;
						}
					}
				} else {
					// Steps 1 and 3 advance by one on each accepted reply.
					step += 1;
				}
			}
		} else {
			finished = true;
		}
	}

	/**
	 * Gets the counter.
	 *
	 * @return the value of the counter
	 * @throws SDKException the sDK exception
	 */
	public int getCounter() throws SDKException {
		byte[] cla_ins = new byte[]{(byte) 0x1d, (byte) 0x0e};
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, null, 10000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode()))
			throw new SDKException(tr.getRespCode());
		// An empty reply gives -1. Otherwise the reply is ASCII decimal text, and non-digits throw
		// NumberFormatException.
		return tr.getParams() == null || tr.getParams().length <= 0 ? -1
				: Integer.valueOf(StringUtil.byteToStr(tr.getParams()));
	}

	/**
	 * Factory reset.
	 *
	 * @throws SDKException the sDK exception
	 */
	public void factoryReset() throws SDKException {
		byte[] cla_ins = new byte[]{(byte) 0xfe, (byte) 0x05};
		// No parameters are sent and nothing is returned. Only the reply code matters.
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, null, 2000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode()))
			throw new SDKException(tr.getRespCode());
	}

	public String readRawHexData() throws SDKException {
		String result = "";
		byte[] cla_ins = new byte[]{(byte) 0xfc, (byte) 0x01};
		// Returns the reply parameters as one hex string, or "" when there are none.
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, null, 2000, 3);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		}
		if (tr.getParams() != null && tr.getParams().length > 0) {
			result = StringUtil.byte2HexStr(tr.getParams());
			Log.d("Command", "ret-->" + result);
		}
		return result;
	}

	public String sendHexCommand(String commandHex) throws SDKException {
		byte[] cla_ins = new byte[]{(byte) 0xfc, (byte) 0x02};
		// The hex text is converted to raw bytes before sending.
		byte[] send_bytes = StringUtil.hexStr2Bytes(commandHex);
		String rs = "";
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, send_bytes, 60000, 0);
		Log.d("Command", "getRespCode-->" + tr.getRespCode());

		// Returns the reply code string for an OK or parameter-error code and "" for any other
		// code. Terminal codes never cause a throw here.
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode()))
			return tr.getRespCode();
		else if (SDKException.TERMINAL_CMD_RSP_CODE_ERR_PARAM[0].equals(tr.getRespCode()))
			return tr.getRespCode();
		else
			return rs;
	}

	public String lockOnline(byte[] bytes) throws SDKException {
		String rs = "";
		byte[] cla_ins = new byte[]{(byte) 0xfc, (byte) 0x03};
		// Sends the bytes unchanged and reports the result the same way as sendHexCommand: the
		// code string for OK or parameter error, otherwise "".
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, bytes, 60000, 0);
		Log.d("Command", "lockOnline-RespCode-->" + tr.getRespCode());

		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode()))
			return tr.getRespCode();
		else if (SDKException.TERMINAL_CMD_RSP_CODE_ERR_PARAM[0].equals(tr.getRespCode()))
			return tr.getRespCode();
		else
			return rs;
	}

	/**
	 * 发送K21加密
	 *
	 * @param data
	 * @return
	 * @throws SDKException
	 */
	public byte[] encryptK21(byte[] data) throws SDKException {
		byte[] rs = null;
		byte[] cla_ins = new byte[]{(byte) 0xfc, (byte) 0x04};
		// Request layout is [two-byte length from len2LLVAR][data].
		int totalLen = data.length + 2;
		byte[] sendByte = new byte[totalLen];

		byte[] buffer = LengthUtil.len2LLVAR(data.length);

		System.arraycopy(buffer, 0, sendByte, 0, buffer.length);
		System.arraycopy(data, 0, sendByte, 2, data.length);

		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, sendByte, 60000, 0);
		Log.d("Command", "k21Encrypt-RespCode-->" + tr.getRespCode());

		// A non-OK code or an empty reply returns null instead of throwing.
		if ((SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) && (tr.getParams() != null && tr.getParams().length > 0)) {
			byte[] result_b = tr.getParams();
			Log.d("Command", "k21Encrypt-result_b-->" + StringUtil.byte2HexStr(tr.getParams()));
			int index = 0;

			byte[] header = new byte[2];
			System.arraycopy(result_b, 0, header, 0, header.length);
			index += header.length;
			String header_str = StringUtil.byte2HexStr(header);
			// The reply begins with a two-byte length whose hex digits are read as decimal. That
			// many bytes are then copied out; for example, 0x00 0x16 means 16 bytes.
			int resultLen = Integer.parseInt(header_str);
			rs = new byte[resultLen];
			System.arraycopy(result_b, index, rs, 0, rs.length);
		}
		return rs;
	}

	/**
	 * 获取终端信息
	 * @param keyId
	 * @param param
	 * @return
	 * @throws SDKException
	 * @throws IOException
	 */
	public Map<String, byte[]> getTerminalInfoMap(String keyId, String param) throws SDKException, IOException {
		byte[] cla_ins = new byte[]{(byte) 0xfc, (byte) 0x05};
		Map<String, byte[]> map = null;
		// Both strings are encoded with the platform default charset and each is sent with its own
		// two-byte length prefix.
		byte[] keyIdBytes = keyId.getBytes();
		byte[] keyParamBytes = param.getBytes();

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		bo.write(LengthUtil.len2LLVAR(keyIdBytes.length));
		bo.write(keyIdBytes);
		bo.write(LengthUtil.len2LLVAR(keyParamBytes.length));
		bo.write(keyParamBytes);

		map = new HashMap<String, byte[]>();
		Log.d("Command", "bo-->" + StringUtil.byte2HexStr(bo.toByteArray()));
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, bo.toByteArray(), 20000, 0);
		Log.i("Command", "getRespCode-->" + tr.getRespCode());
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			byte[] result_b = tr.getParams();

			Log.d("Command", "k21Encrypt-result_b-->" + StringUtil.byte2HexStr(tr.getParams()));

			// The reply holds these eight fields back to back, each with a two-byte decimal-digit
			// length. They are stored under these keys in this order, so the order here must match
			// the terminal's.
			String tenvAttr[] = {"PN", "SN", "RANDOM", "IMEI", "TAMPER-TIMESTAMP", "TAMPER-CODE", "FIRMWARE-VERSION", "SHA(TINFO)"};

			int index = 0;
			for (int i = 0; i < tenvAttr.length; i++) {
				byte[] header = new byte[2];
				System.arraycopy(result_b, index, header, 0, header.length);
				index += header.length;
				String header_str = StringUtil.byte2HexStr(header);
				int total_l = Integer.parseInt(header_str);
				byte[] totalByte = new byte[total_l];
				System.arraycopy(result_b, index, totalByte, 0, totalByte.length);
				index += totalByte.length;
				map.put(tenvAttr[i], totalByte);
			}
		} else {
			// A non-OK code yields null rather than an empty map or an exception.
			map = null;
		}
		return map;
	}

	/**
	 * 解锁认证
	 * @param clearK
	 * @param ciphertext
	 * @return
	 * @throws SDKException
	 * @throws IOException
	 */
	public String verifyUnlock(byte[] clearK, byte[] ciphertext) throws SDKException, IOException {
		// Sends [len][clearK][len][ciphertext]. The reply code is returned unchecked, so the
		// caller must interpret it.
		byte[] cla_ins = new byte[]{(byte) 0xfc, (byte) 0x06};
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		bo.write(LengthUtil.len2LLVAR(clearK.length));
		bo.write(clearK);
		bo.write(LengthUtil.len2LLVAR(ciphertext.length));
		bo.write(ciphertext);

		Log.d("Command", "bo-->" + bo.size() + " bytes");
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, bo.toByteArray(), 20000, 0);

		return tr.getRespCode();
	}

	/**
	 * 解锁认证
	 * @param clearK
	 * @param ciphertext
	 * @param type
	 * @return
	 * @throws SDKException
	 * @throws IOException
	 */
	public String verifyUnlockWithAlg(byte[] clearK, byte[] ciphertext, byte type) throws SDKException, IOException {
		// Same body as verifyUnlock with the type byte appended last.
		// ByteArrayOutputStream.write(int) writes only the low 8 bits.
		byte[] cla_ins = new byte[]{(byte) 0xfc, (byte) 0x08};
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		bo.write(LengthUtil.len2LLVAR(clearK.length));
		bo.write(clearK);
		bo.write(LengthUtil.len2LLVAR(ciphertext.length));
		bo.write(ciphertext);
		bo.write(type);

		Log.d("Command", "veriyUnLockForAlg-->" + bo.size() + " bytes");
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, bo.toByteArray(), 20000, 0);

		return tr.getRespCode();
	}

	/**
	 * 数据透传
	 * @param bytes
	 * @return
	 * @throws SDKException
	 * @throws IOException
	 */
	public byte[] transmit(byte[] bytes) throws SDKException, IOException {
		byte[] cla_ins = new byte[]{(byte) 0x2f, (byte) 0x01};

		Log.d("Command", "transmission-->" + StringUtil.byte2HexStr(bytes));
		// Returns the reply parameters whatever the reply code is. Any check is left to the
		// caller.
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, bytes, 20000, 3);
		return tr.getParams();
	}

	/**
	 * Sets the string param.
	 *
	 * @param type the type
	 * @param str  the str
	 * @return true, if successful
	 * @throws SDKException the sDK exception
	 */
	public boolean setStringParam(byte type, String str) throws SDKException {
		byte[] cla_ins = new byte[]{(byte) 0xff, (byte) 0x01};
		// Request layout is [type][two-byte length][GBK text]. If the conversion yields null, a
		// zero length with no text is sent.
		byte[] str_bytes = StringUtil.str2bytesGBK(str);
		int strLen = 0;
		if (str_bytes != null)
			strLen = str_bytes.length;
		byte[] my_bytes = new byte[strLen + 3];
		my_bytes[0] = type;

		byte[] buffer = LengthUtil.len2LLVAR(strLen);
		my_bytes[1] = buffer[0];
		my_bytes[2] = buffer[1];
		if (str_bytes != null)
			System.arraycopy(str_bytes, 0, my_bytes, 3, strLen);
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, my_bytes, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode()))
			throw new SDKException(tr.getRespCode());
		return true;
	}

	/**
	 * Read string param.
	 *
	 * @param type the type
	 * @return the string
	 * @throws SDKException the sDK exception
	 */
	public String readStringParam(byte type) throws SDKException {
		// The reply is [two-byte length][GBK text], decoded through llvar2Len. A null reply
		// becomes COMMUNICATE_ERR_RESULT_NULL.
		byte[] cla_ins = new byte[]{(byte) 0xff, (byte) 0x02};
		byte[] my_bytes = new byte[1];
		my_bytes[0] = type;
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, my_bytes, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode()))
			throw new SDKException(tr.getRespCode());
		if (tr.getParams() == null)
			throw new SDKException(SDKException.COMMUNICATE_ERR_RESULT_NULL);
		byte[] params = tr.getParams();
		byte[] size = new byte[2];
		System.arraycopy(params, 0, size, 0, 2);
		byte[] resData = new byte[LengthUtil.llvar2Len(size[0], size[1])];
		System.arraycopy(params, 2, resData, 0, resData.length);
		return StringUtil.byteToGBK(resData);
	}

	/**
	 * Checks if is ready.
	 *
	 * @return true, if is ready
	 * @throws SDKException the sDK exception
	 */
	public boolean isReady() throws SDKException {
		boolean ret = false;
		byte[] cla_ins = new byte[]{(byte) 0xff, (byte) 0x03};
		// Uses a timeout of 5, far shorter than the other commands. Only a first reply byte of
		// 0x00 counts as ready.
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, null, 5, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode()))
			throw new SDKException(tr.getRespCode());
		if (tr.getParams() == null)
			throw new SDKException(SDKException.COMMUNICATE_ERR_RESULT_NULL);
		byte resultParam = tr.getParams()[0];
		if (resultParam == 0x00) {
			ret = true;
		}
		return ret;
	}

	/**
	 * 打开指定功能.
	 *
	 * @return true, if successful
	 * @throws SDKException the sDK exception
	 */
	public boolean enableFeature(int key) throws SDKException {
		byte[] cla_ins = new byte[]{(byte) 0xfe, (byte) 0x01};
		// The key is truncated to one byte. A non-OK code gives false instead of an exception, and
		// the same applies to disableFeature, clearFeatures and setMode.
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, new byte[]{(byte) key}, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 关闭指定功能.
	 *
	 * @return true, if successful
	 * @throws SDKException the sDK exception
	 */
	public boolean disableFeature(int key) throws SDKException {
		byte[] cla_ins = new byte[]{(byte) 0xfe, (byte) 0x02};
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, new byte[]{(byte) key}, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 清空功能设置.
	 *
	 * @return true, if successful
	 * @throws SDKException the sDK exception
	 */
	public boolean clearFeatures() throws SDKException {
		byte[] cla_ins = new byte[]{(byte) 0xfe, (byte) 0x03};
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, null, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Sets the mode.
	 *
	 * @param mode the mode
	 * @return true, if successful
	 * @throws SDKException the sDK exception
	 */
	public boolean setMode(int mode) throws SDKException {
		byte[] cla_ins = new byte[]{(byte) 0xf1, 0x04};
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, new byte[]{(byte) mode}, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Gets the mode.
	 *
	 * @return the mode
	 * @throws SDKException the sDK exception
	 */
	public int getMode() throws SDKException {
		byte[] cla_ins = new byte[]{(byte) 0xf1, 0x05};
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, null, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		} else {
			// The reply byte is sign-extended to int, so 0xFF comes back as -1.
			return tr.getParams()[0];
		}
	}

	/**
	 * Gets the level.
	 *
	 * @return the level
	 * @throws SDKException the sDK exception
	 */
	public byte getLevel() throws SDKException {
		byte[] cla_ins = new byte[]{(byte) 0x1d, (byte) 0x14};
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, null, 2000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		} else {
			// Returns the raw first reply byte. An empty reply throws
			// ArrayIndexOutOfBoundsException.
			return tr.getParams()[0];
		}
	}

	/**
	 * Sets the level.
	 *
	 * @param iLevel the i level
	 * @return true, if successful
	 * @throws SDKException the sDK exception
	 */
	public boolean setLevel(byte iLevel) throws SDKException {
		byte[] cla_ins = new byte[]{(byte) 0x1d, (byte) 0x13};
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, new byte[]{iLevel}, 2000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		} else {
			return true;
		}
	}

	/**
	 * Sets the date time.
	 *
	 * @param datetime 14位日期时间字符串
	 * @return true, if successful
	 * @throws SDKException the sDK exception
	 */
	public boolean setDateTime(String datetime) throws SDKException {
		boolean result = false;
		// Only the length is checked: a null or non-14-character string returns false without
		// sending. The content is not validated.
		if (datetime == null || datetime.length() != 14) {
			return false;
		}
		byte[] cla_ins = new byte[]{(byte) 0x1d, (byte) 0x04};
		// The characters are sent with the platform default charset, one byte per digit.
		byte[] params = datetime.getBytes();
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, params, 2000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Gets the date time.
	 *
	 * @return the date time
	 * @throws SDKException the sDK exception
	 */
	public String getDateTime() throws SDKException {
		byte[] cla_ins = new byte[]{(byte) 0x1d, (byte) 0x05};
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, null, 2000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		} else {
			// Decodes the reply with the platform default charset. A null reply would throw when
			// building the string.
			return new String(tr.getParams());
		}
	}

	/**
	 * Gets the check code.
	 *
	 * @return the check code (4字节的十六进制字符串)
	 * @throws SDKException the sDK exception
	 */
	public String getCheckCode() throws SDKException {
		byte[] cla_ins = new byte[]{(byte) 0xf1, (byte) 0x06};
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, null, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		}

		// Exactly four bytes are required; any other length becomes COMMUNICATE_ERROR_OTHER.
		if (tr.getParams() == null || tr.getParams().length != 4)
			throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
		return StringUtil.byte2HexStr(tr.getParams());
	}

	/**
	 * Gets the power mode.
	 *
	 * @return the power mode
	 * @throws SDKException the sDK exception
	 */
	public byte getPowerMode() throws SDKException {
		byte[] cla_ins = new byte[]{(byte) 0xf1, (byte) 0x07};
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, null, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		}

		// Unlike getMode and getLevel, an empty reply here is turned into
		// COMMUNICATE_ERR_RESULT_NULL.
		if (tr.getParams() == null || tr.getParams().length <= 0)
			throw new SDKException(SDKException.COMMUNICATE_ERR_RESULT_NULL);
		return tr.getParams()[0];
	}

	/**
	 * Check result.
	 *
	 * @param checkValue the check value
	 * @return true, if successful
	 * @throws SDKException the sDK exception
	 */
	public boolean checkResult(int checkValue) throws SDKException {
		boolean ret = false;
		byte[] cla_ins = new byte[]{(byte) 0x1d, (byte) 0x12};
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, new byte[]{(byte) checkValue}, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		} else {
			// Only 0x00 gives true. Every other first byte leaves the result false.
			switch (tr.getParams()[0]) {
				case 0x00:
					ret = true;
					break;
			}
		}
		return ret;
	}

	/**
	 * Sets the length params.
	 *
	 * @param param1 the new length params
	 * @param param2 the param2
	 * @param param3 the param3
	 * @param param4 the param4
	 * @return true, if successful
	 * @throws SDKException the sDK exception
	 */
	public boolean setLengthParams(int param1, int param2, int param3, int param4) throws SDKException {
		// Same instruction as setParams4, but each value is encoded by len2LLVAR. The 8-byte
		// buffer assumes two bytes per value.
		byte[] cla_ins = new byte[]{(byte) 0x1d, (byte) 0x01};

		int paramLen = 8;
		byte[] pin_params = new byte[paramLen];
		int off = 0;

		byte[] dataBuffer = LengthUtil.len2LLVAR(param1);
		System.arraycopy(dataBuffer, 0, pin_params, off, dataBuffer.length);
		off += dataBuffer.length;

		dataBuffer = LengthUtil.len2LLVAR(param2);
		System.arraycopy(dataBuffer, 0, pin_params, off, dataBuffer.length);
		off += dataBuffer.length;

		dataBuffer = LengthUtil.len2LLVAR(param3);
		System.arraycopy(dataBuffer, 0, pin_params, off, dataBuffer.length);
		off += dataBuffer.length;

		dataBuffer = LengthUtil.len2LLVAR(param4);
		System.arraycopy(dataBuffer, 0, pin_params, off, dataBuffer.length);

		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, pin_params, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		}
		return true;
	}

	/**
	 * Exchange data.
	 *
	 * @param data the data
	 * @return the byte[]
	 * @throws SDKException the sDK exception
	 */
	public byte[] exchangeData(byte[] data) throws SDKException {
		// Null or empty data is rejected before sending. The reply is decoded as a length-prefixed
		// field starting at offset 0.
		if (data == null || data.length <= 0)
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		byte[] cla_ins = new byte[]{0x1d, 0x0a};
		byte[] send = new byte[data.length + 2];
		appendLLVARBuffer(send, 0, data);
		TransferResult2 tr = Transfer.getInstance().translateForEcho(cla_ins, send, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		}
		return getLLVARBuffer(tr.getParams(), 0).data;
	}

	/**
	 * Exchange byte.
	 *
	 * @param data the data
	 * @return the byte[]
	 * @throws SDKException the sDK exception
	 */
	public byte[] exchangeByte(byte data) throws SDKException {
		// A zero byte is rejected as a parameter error without contacting the terminal.
		if (data == 0x00)
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		byte[] cla_ins = new byte[]{0x1d, 0x0b};
		TransferResult2 tr = Transfer.getInstance().translateForEcho(cla_ins, new byte[]{data}, 5);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		}
		// Like exchangeData, returns only the data part of the length-prefixed reply.
		return getLLVARBuffer(tr.getParams(), 0).data;
	}

	/**
	 * Gets the device model.
	 *
	 * @return the device model
	 * @throws SDKException the sDK exception
	 */
	public DeviceModel getDeviceModel() throws SDKException {
		// Costs a full getDeviceInfo round trip. The model number is set by the first substring
		// that matches, checked in this order. No match leaves the model at DeviceModel's default.
		DeviceInfo info = getDeviceInfo();
		String appVersion = info.getAppVersion();
		int appVersionLength = info.getAppVersion().length();
		DeviceModel deviceModel = new DeviceModel();
		if (appVersion.contains("X990")) {
			deviceModel.setModel(1);
		} else if (appVersion.contains("H6")) {
			deviceModel.setModel(3);
		} else if(appVersion.contains("P990")){
			deviceModel.setModel(2);
		} else if (appVersion.contains("I80")) {
			deviceModel.setModel(4);
		} else if (appVersion.contains("X970")) {
			deviceModel.setModel(5);
		}

		// The version is the last five app-version characters with dots removed, parsed as an int.
		// For example, "1.2.3" gives 123. A version shorter than five characters throws.
		deviceModel.setVersion(Integer.valueOf(info.getAppVersion().substring(appVersionLength - 5,
				appVersionLength).replace(".", "")));
		return deviceModel;
	}

	public byte[] writeStringData(String data) throws SDKException {
		byte[] cla_ins = new byte[]{0x1f, 0x01};

		// The string is encoded with the platform default charset. The frame is [0x01 type][length
		// from toBcdLength][bytes].
		byte[] strBytes = data.getBytes();
		byte[] length = toBcdLength(strBytes.length);
		byte[] params = new byte[strBytes.length + 3];
		// Data Type
		params[0] = (byte) 0x01;
		// Length
		params[1] = length[0];
		params[2] = length[1];
		System.arraycopy(strBytes, 0, params, 3, strBytes.length);
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, params, 2000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		}
		// Responded data
		byte[] data1 = tr.getParams();
		// An empty reply returns null rather than an empty array.
		if (data1 == null || data1.length <= 0)
			return null;
		return tr.getParams();
	}

	/**
	 * Verify pin.
	 *
	 * @param pincount the pincount
	 * @return true, if successful
	 * @throws SDKException the sDK exception
	 */
	public boolean verifyPin(byte pincount) throws SDKException {
		boolean isVerified = true;
		byte[] cla_ins = new byte[]{(byte) 0xf1, 0x10};
		// A first reply byte of 0x00 means verified. A missing reply or any other byte gives
		// false.
		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, new byte[]{pincount}, 2000, 3);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		}
		byte[] data1 = tr.getParams();
		if (data1 == null || data1.length <= 0) {
			isVerified = false;
		} else {
			if (data1[0] != (byte) 0x00) {
				isVerified = false;
			}
		}
		return isVerified;
	}

	// 高字节为长度除以100的原值，低字节为余数的BCD码
	private byte[] toBcdLength(int length) {
		// The first byte holds length / 100 as a plain binary value; the second holds the
		// remainder in BCD. For example, 123 gives 0x01 0x23 and 1234 gives 0x0C 0x34. Lengths of
		// 25600 or more wrap in the first byte.
		byte[] result = new byte[2];
		result[0] = (byte) (length / 100);
		result[1] = toBcdByte(length % 100);
		return result;
	}

	/**
	 * Packs the tens digit into the high nibble and the units digit into the low nibble; for
	 * example, 45 becomes 0x45. This is only meaningful for 0–99.
	 */
	public static byte toBcdByte(int ch) {
		byte b;

		int ch2 = ch / 10;
		int ch1 = ch % 10;
		b = (byte) ((ch2 << 4) | ch1);
		return b;

	}

	/**
	 * 查询终端密钥状态的实现
	 *
	 * @return 终端密钥的检查信息
	 * @throws SDKException the sDK exception
	 */
	public String getTerminalKey() throws SDKException {
		// The reply is [status][two-byte decimal-digit length][check bytes]. Only a status of 0x00
		// yields the hex string. Other statuses, or an empty reply, give null.
		String keyit = null;
		byte[] cla_ins = new byte[]{(byte) 0x2d, (byte) 0xff};

		TransferResult2 tr = Transfer.getInstance().translate(cla_ins, null, 2000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		}
		byte[] data1 = tr.getParams();
		if (data1 == null || data1.length <= 0)
			return null;
		if (data1[0] == 0x00) {
			int offset = 1;
			byte[] keyData = new byte[2];
			System.arraycopy(data1, offset, keyData, 0, keyData.length);
			offset += keyData.length;
			String keyDataStr = StringUtil.byte2HexStr(keyData);
			// The length bytes are read as decimal digits, so 0x00 0x08 means 8 check bytes.
			int keyData2int = Integer.parseInt(keyDataStr);
			keyData = new byte[keyData2int];
			System.arraycopy(data1, offset, keyData, 0, keyData.length);
			offset += keyData.length;
			keyit = StringUtil.byte2HexStr(keyData);
		}
		return keyit;
	}

	/**
	 * Returns a fixed value without querying the terminal.
	 */
	public String getRamSize() {
		String ramSize = "1G";
		return ramSize;
	}

	/**
	 * Returns a fixed value without querying the terminal, like getRamSize.
	 */
	public String getStorageSize() {
		String storageSize = "8G";
		return storageSize;
	}
}
