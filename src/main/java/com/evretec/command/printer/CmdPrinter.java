package com.evretec.command.printer;

import com.evretec.command.AbstractCommand;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.printer.PrintRespCode;
import com.evretec.smartposapi.printer.PrinterParameter;

/**
 * K21打印机命令集（CLA 1E）
 * <p>Replies that carry a printer status hold one status byte: 00 ok, 08 paper out, 10 wrong
 * paper type, 20 too hot, 40 busy, 80 voltage too low.
 */
public class CmdPrinter extends AbstractCommand {

	private static final byte CLA = 0x1E;
	private static CmdPrinter self = null;

	public static CmdPrinter getInstance() {
		if (self == null) {
			self = new CmdPrinter();
		}
		return self;
	}

	private byte[] send(int ins, byte[] params, int timeout) throws SDKException {
		return translateOk(new byte[]{CLA, (byte) ins}, params, timeout);
	}

	/**
	 * @return the code that a printer status byte stands for
	 */
	public static PrintRespCode toRespCode(byte status) {
		switch (status & 0xFF) {
			case 0x00:
				return PrintRespCode.Print_Success;
			case 0x08:
				return PrintRespCode.Printer_PaperLack;
			case 0x10:
				return PrintRespCode.Printer_PaperTypeError;
			case 0x20:
				return PrintRespCode.Printre_TooHot;
			case 0x40:
				return PrintRespCode.Printer_Busy;
			case 0x80:
				return PrintRespCode.Printer_Vol_TooLow;
			default:
				return PrintRespCode.print_Unknow;
		}
	}

	/**
	 * 初始化打印机
	 */
	public boolean initPrinter() throws SDKException {
		send(0x01, null, 2000);
		return true;
	}

	/**
	 * 获取打印机状态
	 */
	public PrintRespCode getPrinterStatus() throws SDKException {
		return toRespCode(send(0x02, null, 2000)[0]);
	}

	/**
	 * 读取参数：按parameterType读取，结果写入parameterNumber
	 */
	public void getParameter(PrinterParameter parameter) throws SDKException {
		parameter.parameterNumber = send(0x03, new byte[]{(byte) parameter.parameterType}, 2000)[0] & 0xFF;
	}

	/**
	 * 设置参数
	 */
	public boolean setParameter(PrinterParameter parameter) throws SDKException {
		return setParameter(parameter.parameterType, parameter.parameterNumber);
	}

	/**
	 * 设置参数
	 *
	 * @param type  parameter type, e.g. 7 heat (gray level)
	 * @param value its value
	 */
	public boolean setParameter(int type, int value) throws SDKException {
		send(0x04, new byte[]{(byte) type, (byte) value}, 2000);
		return true;
	}

	/**
	 * 打印
	 *
	 * @param mode   4D raster, 4A text, 4F black mark, FF image header
	 * @param header strip header (e.g. width and height, BCD), or null
	 * @param format 8 format bytes
	 * @param data   the data to print
	 */
	public PrintRespCode print(byte mode, byte p1, byte p2, byte[] header, byte[] format, byte[] data)
			throws SDKException {
		int hLen = header == null ? 0 : header.length;
		byte[] params = new byte[3 + 2 + hLen + format.length + data.length];
		params[0] = mode;
		params[1] = p1;
		params[2] = p2;
		int offset = appendLLVARBuffer(params, 3, header);
		offset = appandFIXEDBuffer(params, offset, format);
		appandFIXEDBuffer(params, offset, data);
		return toRespCode(send(0x05, params, 10000)[0]);
	}

	/**
	 * 走纸
	 *
	 * @param direction 'L' forward, 'B' back
	 * @param lines     dot rows
	 */
	public boolean movePaper(byte direction, byte lines) throws SDKException {
		send(0x06, new byte[]{direction, lines}, 5000);
		return true;
	}

	/**
	 * 检查黑标
	 */
	public PrintRespCode checkBlackmark() throws SDKException {
		return toRespCode(send(0x07, null, 5000)[0]);
	}

	/**
	 * 设置字体
	 */
	public boolean setFont(byte font) throws SDKException {
		send(0x09, new byte[]{font}, 2000);
		return true;
	}

	/**
	 * 打印机绘制条码
	 *
	 * @param type       0/1/2 CODE128 A/B/C, FF QR code
	 * @param width      module width (Printer2) or alignment (Printer2Controller)
	 * @param height     height as LLVAR (2 bytes BCD)
	 * @param leftOffset left offset (Printer2) or error correction level (Printer2Controller)
	 * @param content    the code's text, GBK
	 */
	public PrintRespCode printDimensionalBarCode(int type, int width, byte[] height, int leftOffset, byte[] content)
			throws SDKException {
		byte[] params = new byte[1 + 2 + 2 + 2 + content.length];
		params[0] = (byte) type;
		params[1] = (byte) (width >> 8);
		params[2] = (byte) width;
		params[3] = height[0];
		params[4] = height[1];
		params[5] = (byte) (leftOffset >> 8);
		params[6] = (byte) leftOffset;
		appandFIXEDBuffer(params, 7, content);
		return toRespCode(send(0x08, params, 10000)[0]);
	}
}
