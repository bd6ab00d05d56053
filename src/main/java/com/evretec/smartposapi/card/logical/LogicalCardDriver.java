package com.evretec.smartposapi.card.logical;

import com.evretec.command.AbstractCommand;
import com.evretec.command.terminal.cmd.TerminalCommands;
import com.evretec.exception.SDKException;
import com.evretec.utils.StringUtil;

/**
 * Logical card driver
 * for access logical card :442,102,1608 ...
 * this driver contains the general command of logic cards
 */
public class LogicalCardDriver extends AbstractCommand {

	// search card interface

	/**
	 * Logic card 442
	 */
	public static final int LOGICAL_CARD_FIND_442 = 0x02;
	/**
	 * Logic card 102
	 */
	public static final int LOGICAL_CARD_FIND_102 = 0x04;
	/**
	 *  Logic card 1608
	 */
	public static final int LOGICAL_CARD_FIND_1608 = 0x06;
	/**
	 * No logic card
	 */
	public static final int LOGICAL_CARD_NO_CARD = 0xff;
	/**
	 * 	Does not support card
	 */
	public static final int LOGICAL_CARD_NOT_SUPPORT = 0x0f;
	
	/**
	 * Returned by searchCard. 0xff is shared by NO_CARD and POWER_FAILED, so how to read it
	 * depends on which call returned it.
	 */
	public static final int LOGICAL_CARD_DATA_ERROR = 0xfe;
	/**
	 * Logic card powerup success
	 */
	public static final int LOGICAL_CARD_POWER_SUCCESS = 0x00;
	/**
	 * Logic card powerup failed
	 */
	public static final int LOGICAL_CARD_POWER_FAILED = 0xff;
	public static final int LOGICAL_CARD_POWER_DATA_ERROR = 0xfe;
	/**
	 * unsupport card
	 */
	public static final int LOGICAL_CARD_POWER_NOT_SUPPORTED_CARD = 0x0f;
	/**
	 * Power-up and power-down failure codes, separate from the 0xff general power failure.
	 */
	public static final int LOGICAL_CARD_POWER_UP_FAILED = 0x01;
	public static final int LOGICAL_CARD_POWER_DOWN_FAILED = 0x02;

	// 逻辑卡类型判别
	/**
	 * AT24
	 */
	public static final byte LOGICAL_CARD_TYPE_AT24 = 0x01;
	/**
	 * SLE 4442
	 */
	public static final byte LOGICAL_CARD_TYPE_SLE44X2 = 0x02;
	/**
	 * SLE 4428
	 */
	public static final byte LOGICAL_CARD_TYPE_SLE44X8 = 0x03;
	/**
	 * AT88SC102
	 */
	public static final byte LOGICAL_CARD_TYPE_AT88SC102 = 0x04;
	/**
	 * AT88SC1604
	 */
	public static final byte LOGICAL_CARD_TYPE_AT88SC1604 = 0x05;
	/**
	 * AT88SC1608
	 */
	public static final byte LOGICAL_CARD_TYPE_AT88SC1608 = 0x06;

	// 逻辑卡区声明
	/**
	 * Primaery area of logic card
	 */
	public static final byte LOGICAL_CARD_AREA_TYPE_PRIMAERY = 0x01;
	/**
	 * Protected area of logic card
	 */
	public static final byte LOGICAL_CARD_AREA_TYPE_PROTECTED = 0x02;
	/**
	 * Safe area of logic card
	 */
	public static final byte LOGICAL_CARD_AREA_TYPE_SAFE = 0x03;
	/**
	 * The area that stores the manufacturer code
	 */
	public static final byte LOGICAL_CARD_AREA_TYPE_VENDOR_CODE = 0x04;
	/**
	 * The area that stores the merchant code
	 */
	public static final byte LOGICAL_CARD_AREA_TYPE_MERCHANT_CODE = 0x05;
	/**
	 * The area that records the times of card password checking wrong
	 */
	public static final byte LOGICAL_CARD_AREA_TYPE_PASSWORD_CHECK_COUNTING = 0x06;
	/**
	 * Application area of 1608 card
	 */
	public static final byte LOGICAL_CARD_AREA_TYPR_APPLICATION_1 = (byte) 0x07;
	/**
	 * Application area of 1608 card
	 */
	public static final byte LOGICAL_CARD_AREA_TYPR_APPLICATION_2 = (byte) 0x08;
	/**
	 * All other areas of 1608 card
	 */
	public static final byte LOGICAL_CARD_AREA_TYPR_APPLICATION_ANY = (byte) 0x09;
	
	/**
	 * Area codes for user zones 0 to 7 of a 1608 card, one code per zone, running from 0x10 to
	 * 0x17.
	 */
	public static final byte LOGICAL_1608_CARD_AREA_TYPR_USER_0 = (byte) 0x10;
	public static final byte LOGICAL_1608_CARD_AREA_TYPR_USER_1 = (byte) 0x11;
	public static final byte LOGICAL_1608_CARD_AREA_TYPR_USER_2 = (byte) 0x12;
	public static final byte LOGICAL_1608_CARD_AREA_TYPR_USER_3 = (byte) 0x13;
	public static final byte LOGICAL_1608_CARD_AREA_TYPR_USER_4 = (byte) 0x14;
	public static final byte LOGICAL_1608_CARD_AREA_TYPR_USER_5 = (byte) 0x15;
	public static final byte LOGICAL_1608_CARD_AREA_TYPR_USER_6 = (byte) 0x16;
	public static final byte LOGICAL_1608_CARD_AREA_TYPR_USER_7 = (byte) 0x17;

	// 逻辑卡操作
	/**
	 * Read
	 */
	public static final byte LOGICAL_CARD_COMMUNICATE_READ = 0x01;
	/**
	 * Write
	 */
	public static final byte LOGICAL_CARD_COMMUNICATE_WRITE = 0x02;
	/**
	 * 密码认证
	 */
	public static final byte LOGICAL_CARD_COMMUNICATE_PASSWORD_AUTHENTICATE = 0x04;
	/**
	 * Password change
	 */
	public static final byte LOGICAL_CARD_COMMUNICATE_PASSWORD_MODIFIED = 0x08;
	/**
	 * Certification and read data
	 */
	public static final byte LOGICAL_CARD_COMMUNICATE_READ_AUTHENTICATE_1608 = 0x14;
	/**
	 * Certification and write in data
	 */
	public static final byte LOGICAL_CARD_COMMUNICATE_WRITE_AUTHENTICATE_1608 = 0x24;
	/**
	 * Wipe card
	 */
	public static final byte LOGICAL_CARD_COMMUNICATE_ERASE_CARD_102_FLASH = 0x10;
	


	/**
	 * Card search interface <br>
	 * Return to card code<br>
	 * This class is used to play the card operation according to the returned card code
	 * 
	 * @param slotID
	 * @throws SDKException
	 */
	public int searchCard(byte slotID) throws SDKException {
		// The raw state code is returned and should be compared against the LOGICAL_CARD_FIND_*
		// constants and the error codes above.
		return TerminalCommands.getInstance().queryState(slotID);
	}

	/**
	 * Logic card powerup interface
	 * 
	 * @param slotID
	 * @throws SDKException
	 */
	public int powerUp(byte slotID) throws SDKException {
		// Sub-command 0x01 is power-up. powerDown sends 0x02 to the same query.
		return TerminalCommands.getInstance().queryValue(slotID,
				(byte) 0x01);
	}

	/**
	 * Logic card powerdown interface
	 * 
	 * @param slotID
	 * @throws SDKException
	 */
	public int powerDown(byte slotID) throws SDKException {
		return TerminalCommands.getInstance().queryValue(slotID,
				(byte) 0x02);
	}

	/**
	 * Logic cards general communication interface
	 * addressArea :application area of address<br>
	 * This return value is checked only if the returned CommunicateResult value
	 * is successful and is successful only if the return code is 0 ,otherwise fails
	 * @param slotID
	 * @param flag :communication type <br>
	 * {@link #LOGICAL_CARD_COMMUNICATE_READ}  read <br>
	 * {@link #LOGICAL_CARD_COMMUNICATE_WRITE}  write<br>
	 * {@link #LOGICAL_CARD_COMMUNICATE_PASSWORD_AUTHENTICATE}certification of password <br>
	 * {@link #LOGICAL_CARD_COMMUNICATE_PASSWORD_MODIFIED}   password change<br>
	 * {@link #LOGICAL_CARD_COMMUNICATE_READ_AUTHENTICATE_1608}  read & certification   <br>
	 * {@link #LOGICAL_CARD_COMMUNICATE_WRITE_AUTHENTICATE_1608} write & certification<br>
	 * {@link #LOGICAL_CARD_COMMUNICATE_ERASE_CARD_102_FLASH}    clear card<br>
	 * @param cardArea:CARD area you would like to operate
	 * @param addressOrigin:start of card area
	 * @param len:data length
	 * @param authenicateData 该字节数组命令交互数据
	 * @throws SDKException
	 */
	public CommunicateResult communicate(byte slotID, byte flag,
			byte cardArea, int addressOrigin, int len, byte[] authenicateData)
			throws SDKException {
		// Address and length are narrowed to short before conversion to two bytes, so only the low
		// 16 bits are sent. For example, 70000 goes out as 4464.
		byte[] addressArea = StringUtil.shortToByteArrayTwo((short)addressOrigin);
		byte[] dataLength = StringUtil.shortToByteArrayTwo((short)len);
		byte[] revData = TerminalCommands.getInstance().sendBlock(slotID,
				flag, cardArea, addressArea, dataLength, authenicateData);
		CommunicateResult result = new CommunicateResult();
		// On a null or empty reply, the result is returned without a code or data ever being set.
		if (revData != null && revData.length > 0) {
			// The first reply byte is the status code, and the rest is read as a length-prefixed
			// buffer starting at offset 1.
			result.setCode(revData[0]);
			result.setResult(getLLVARBuffer(revData, 1).data);
		}
		return result;
	}

	/**
	 * Logic card write data interface <br>
	 * @param slotID
	 * @param cardArea
	 * @param addressOrigin
	 * @param authenicateData
	 */
	public boolean write(byte slotID, byte cardArea, int addressOrigin,
			byte[] authenicateData) {
		try {
			CommunicateResult result = communicate(slotID,
	                LOGICAL_CARD_COMMUNICATE_WRITE, cardArea, addressOrigin, 0, authenicateData);
			if (result.getCode() == 0) {
				return true;
			}
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Logic card read data interface
	 * 
	 * @param slotID
	 * @param cardArea
	 * @param addressOrigin
	 * @param len
	 */
	public byte[] read(byte slotID, byte cardArea, int addressOrigin, int len) {
		try {
			CommunicateResult result = communicate(slotID,
					LOGICAL_CARD_COMMUNICATE_READ, cardArea, addressOrigin,
					len, null);
			// A nonzero code and an exception both yield null, so callers cannot tell them apart.
			if (result.getCode() == 0) {
				return result.getResult();
			}
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * User authentication
	 * @param slotID
	 * @param cardArea
	 * @param authenicateData
	 */
	public boolean certification(byte slotID, byte cardArea,
			byte[] authenicateData) {
		try {
			CommunicateResult result = communicate(slotID,
					LOGICAL_CARD_COMMUNICATE_PASSWORD_AUTHENTICATE, cardArea,
					0, 0, authenicateData);
			if (result.getCode() == 0) {
				return true;
			}
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Clear some of the cards within the 102 and return to their original state, <br>
	 * that is, clear the cards within the 102 and return to their original state<br>
	 * @param slotID
	 * @param cardArea
	 * @param authenicateData
	 */
	public boolean deleteCertification(byte slotID, byte cardArea,
			byte[] authenicateData) {
		try {
			CommunicateResult result = communicate(slotID,
					LOGICAL_CARD_COMMUNICATE_ERASE_CARD_102_FLASH, cardArea,
					0, 0, authenicateData);
			if (result.getCode() == 0) {
				return true;
			}
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Logic card password change<br>
	 * not implemented, always returns false<br>
	 * @param oldAuthenicateData
	 * @param newAuthenicateData
	 */
	private boolean changePassword(byte[] oldAuthenicateData,
			byte[] newAuthenicateData) {
		return false;
	}
	
}
