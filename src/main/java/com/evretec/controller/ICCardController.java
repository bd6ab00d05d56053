/*
 * Gives callers one shared object for working with a contact IC card slot. Every call turns the
 * chosen CardType into its slot byte and passes it straight to the shared IdCardReader, returning
 * that reader's reply. checkCard polls with a timeout, iccPowerUp returns the raw reset reply,
 * iccPowerDown reports the result as a boolean, and isoCommand sends an APDU and wraps the reply.
 * No state is kept besides the stored context.
 */
package com.evretec.controller;

import android.content.Context;

import com.evretec.command.ApduResponse;
import com.evretec.command.idcard.IdCardReader;
import com.evretec.exception.SDKException;

public class ICCardController {
	public static final int ICC_CARD_0 = 0x01;
	private static ICCardController icCardController = null;
	/** 上下文 */
	private Context context = null;

	private ICCardController() {}

	private ICCardController(Context context) {
		this.context = context;
	}

	public static ICCardController getInstance() {
		if (icCardController == null) {
			synchronized (IDCardController.class) {
				if (icCardController == null) {
					icCardController = new ICCardController();
				}
			}
		}
		return icCardController;
	}

	/**
	 * The first getInstance call fixes the instance, so a context passed later is ignored, and if
	 * the no-argument form ran first the context stays null.
	 */
	public static ICCardController getInstance(Context context) {
		if (icCardController == null) {
			synchronized (IDCardController.class) {
				if (icCardController == null) {
					icCardController = new ICCardController(
							context.getApplicationContext());
				}
			}
		}
		return icCardController;
	}

	/**
	 * 开放给上层的内部枚举类型
	 * 
	 */
	public enum CardType {
		ICC_CARD_0(0),  //卡槽0
		ICC_CARD_1(1),  //卡槽1
		ICC_CARD_2(2),  //卡槽2
		ICC_CARD_3(3),  //卡槽3
		/**
		 * ICC_CARD_NO carries 4, one past the four slot values 0 to 3.
		 */
		ICC_CARD_NO(4);

		private final int value;

		private CardType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * 检测卡片状态
	 * 
	 * @param cardType 卡槽
	 * @param Timeout 超时时间
	 * @throws SDKException
	 * @return byte[]
	 */
	public byte[] checkCard(CardType cardType, int Timeout)
			throws SDKException {

		// Both values are cast to byte, so only the low 8 bits of Timeout reach the reader: 300 is
		// sent as 44.
		return IdCardReader.getInstance().transmitWithTimeout(
				(byte) cardType.getValue(), (byte) Timeout);
	}

	public byte[] iccPowerUp(CardType cardType)
			throws SDKException {

		/**
		 * 检测卡片重设时状态
		 */
		byte[] response = IdCardReader.getInstance()
				.readRawBuffer((byte) cardType.getValue());
		return response;
	}
	/**
	 * IC卡下电
	 * 
	 * @param cardType 卡槽
	 * @throws SDKException
	 * @return boolean
	 */
	public boolean iccPowerDown(CardType cardType)
			throws SDKException {
		boolean isDown = IdCardReader.getInstance().setMode((byte) cardType.getValue());
		return isDown;
	}

	/**
	 * 向IC卡发送ISO命令
	 *
	 * @param cardType 卡槽
	 * @param apdu 命令数据
	 * @throws SDKException
	 * @return ApduResponse
	 */
	public ApduResponse  isoCommand(CardType cardType,byte[] apdu)
			throws SDKException {
		ApduResponse apduResponse=new ApduResponse();
		byte[] response = IdCardReader.getInstance()
					.writeData((byte) cardType.getValue(), apdu);
		// A null or empty reply leaves the ApduResponse unfilled, so callers always get an object
		// back and must check its contents rather than test for null.
		if(response!=null && response.length!=0){
			apduResponse.setParams(response);
		}
		return apduResponse;
	}

	/**
	 * 启动
	 * 
	 */
	public void start() {
	}

	/**
	 * 停止
	 */
	public void stop() {
	}

}
