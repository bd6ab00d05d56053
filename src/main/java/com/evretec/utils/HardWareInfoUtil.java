package com.evretec.utils;

/**
 * 硬件配置信息解析
 * <p>Reads the hardware-info block that the K21 keeps (FF 0B, TerminalManager.getHardwareInfo):
 * entries of tag (1 byte), length (1 byte) and value. Tag 01 is the screen: value 00 none,
 * 01 display only, 02 touch screen.
 */
public class HardWareInfoUtil {

	private static final int TAG_SCREEN = 0x01;
	private static final int SCREEN_TOUCH = 0x02;

	private static HardWareInfoUtil self = null;
	private int screen = -1;

	private HardWareInfoUtil() {
	}

	/**
	 * @return the one instance
	 */
	public static HardWareInfoUtil getInstance() {
		if (self == null) {
			self = new HardWareInfoUtil();
		}
		return self;
	}

	/**
	 * Takes a hardware-info block.
	 *
	 * @param info the block as the K21 gave it
	 * @return false if it is null, empty or not made of whole entries
	 */
	public boolean init(byte[] info) {
		screen = -1;
		if (info == null || info.length == 0) {
			return false;
		}
		int pos = 0;
		while (pos + 2 <= info.length) {
			int tag = info[pos] & 0xFF, len = info[pos + 1] & 0xFF;
			if (pos + 2 + len > info.length) {
				return false;
			}
			if (tag == TAG_SCREEN && len > 0) {
				screen = info[pos + 2] & 0xFF;
			}
			pos += 2 + len;
		}
		return pos == info.length;
	}

	/**
	 * @return whether the block last taken names a touch screen
	 */
	public boolean isTouchScreenModel() {
		return screen == SCREEN_TOUCH;
	}
}
