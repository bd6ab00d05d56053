/*
 * Detects and reads payment cards through the shared CmdMagcard command object. search asks the
 * device to search for one card type with a timeout in seconds. search2 polls swipe, insert and
 * contactless status itself, using cardType as a bit mask, and returns the first status that means
 * a card is present. read then fetches the unencrypted track data. The magnetic reader is opened
 * before polling and closed after, but only when bit 0x01 is requested.
 */
package com.evretec.controller;

import android.content.Context;

import com.evretec.command.magcard.CmdMagcard;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.RFSearchResult;
import com.evretec.smartposapi.magcard.CardInfo;

/**
 * 磁条卡操作类
 * 
 * 
 */
public class MagCardController {

	/** 磁条卡控制类 */
	private static MagCardController magCardController = null;

	/** 上下文 */
	private Context context = null;

	public static MagCardController getInstance() {
		if (magCardController == null) {
			synchronized (MagCardController.class) {
				if (magCardController == null) {
					magCardController = new MagCardController();
				}
			}
		}
		return magCardController;
	}

	private MagCardController() {
		super();
	}

	public static MagCardController getInstance(Context context) {
		if (magCardController == null) {
			synchronized (MagCardController.class) {
				if (magCardController == null) {
					magCardController = new MagCardController(
							context.getApplicationContext());
				}
			}
		}
		return magCardController;
	}

	private MagCardController(Context context) {
		super();
		this.context = context;
	}

	/**
	 * 搜索读卡器磁条卡(带超时)
	 * 
	 * @param timeOut
	 *            -超时时间(秒)
	 * @return int 返回搜索到的卡类型
	 * @throws SDKException
	 */
	
	public int search(int timeOut) throws SDKException {
		
		// Searches only for type 0x01, the same value search2 uses for swiping.
		return search(0x01, timeOut);
	}

	/**
	 * 搜索读卡器
	 * 
	 * @param cardType
	 *            -要搜索的卡类型
	 * @param timeOut
	 *            -超时时间(秒)
	 * @return int 返回搜索结果的第二个字节(卡类型)
	 * 
	 * @throws SDKException
	 */
	public int search(int cardType, int timeOut) throws SDKException {
		// Seconds become ms. The reply needs at least two bytes, and reply[1] is a signed byte, so
		// types above 0x7F come back negative.
		byte[] reply = CmdMagcard.getInstance().searchCard((byte) cardType, timeOut * 1000);
		return reply[1];
	}

	public int search2(int cardType, int timeout) throws SDKException {

		long timeoutTm = timeout * 1000;
		long startTime = System.currentTimeMillis();

		int cardstatus = 0;
		// The bits are 0x01 for swipe, 0x02 for an inserted contact card and 0x04 for contactless.
		// For example, 0x05 opens the magnetic reader, and each round checks swipe and then
		// contactless, sleeping 50 ms before each check.
		if ((cardType & 0x01) == 0x01) {
			openMagCardReader();
		}
		
		do {
			
			// The deadline is checked once per round, so a round with all three bits set can run
			// about 150 ms plus call time past it. With no known bit set, nothing is polled and
			// the loop just spins until the timeout.
			if ((System.currentTimeMillis() - startTime) >= timeoutTm) {
				System.out.println("超时啦" + cardstatus);
				// 关闭读卡器
				if ((cardType & 0x01) == 0x01) {
					colsedMagCardReader();
				}
				throw new SDKException(
						SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT);
			}
			if ((cardType & 0x01) == 0x01) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				cardstatus = getSwipingCardStatus();
				// A swipe status of 0 is reported to the caller as 0x01, so the return value tells
				// which source found a card.
				if (cardstatus == 0) {
					cardstatus = 0x01;
					break;
				}
			}

			if ((cardType & 0x02) == 0x02) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				cardstatus = getInsertCardStatus();
				// Only the 2.5 V and 3 V codes end the wait; any other status, 0x01 included,
				// keeps the loop polling.
				if (cardstatus == 0x02 || cardstatus == 0x04) {
					break;
				}
			}
			//查询卡的类型
			if ((cardType & 0x04) == 0x04) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 按无符号值比较，0x84 才能匹配
				cardstatus = getRFIDCardStatus() & 0xFF;
				if (cardstatus == 0x14 | cardstatus == 0x24 | cardstatus == 0x44 | cardstatus == 0x84  ) {
					break;
				}
			}
			
		} while (true);
		// 关闭读卡器
		if ((cardType & 0x01) == 0x01) {
			colsedMagCardReader();
		}

		return cardstatus;

	}

	public CardInfo read() throws SDKException {
		return CmdMagcard.getInstance().readTrackUnEncrypt(false);
	}

	/**
	 * 开启磁条卡读卡器
	 * 
	 * @throws SDKException
	 */
	private void openMagCardReader() throws SDKException {
		CmdMagcard.getInstance().openMagCardReader();
	}

	/**
	 * 关闭磁条卡读卡器
	 * 
	 * @throws SDKException
	 */
	private void colsedMagCardReader() throws SDKException {
		CmdMagcard.getInstance().colsedMagCardReader();
	}

	/**
	 * 获取刷卡状态
	 * 
	 * @throws SDKException
	 * @return int 用户刷卡的状态，请参照相关枚举
	 */
	private int getSwipingCardStatus() throws SDKException {
		return CmdMagcard.getInstance().getSwipingCardStatus();
	}

	/**
	 * 获取插卡的状态
	 * 
	 * @throws SDKException
	 * @return int 插卡的状态，请参照相关枚举 0x00:无须接触卡,0x01:识别到接触卡,0x02:识别到 2.5V 卡,
	 *         0x04:识别到 3V 卡
	 */
	private int getInsertCardStatus() throws SDKException {
		return CmdMagcard.getInstance().getInsertCardStatus();
	}

	 //搜寻免接触
	private byte getRFIDCardStatus() throws SDKException {
		byte cdrtype = 0x00;
		RFSearchResult resRFSearchResult = CmdMagcard.getInstance().getRFCardStatus();
		if (resRFSearchResult != null ) {
			// A null search result is treated as 0x00, which matches none of the codes search2
			// waits for.
			cdrtype = resRFSearchResult.getCaryType();
		}
		return cdrtype;
	}
}
