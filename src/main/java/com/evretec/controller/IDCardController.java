/*
 * Reads ID card data through the shared IdCardReader, and each public wrapper passes one reader
 * call through and turns any failure into an SDKException. readIDCard hands the whole timeout to
 * the reader. readIDCard2 runs its own timed sequence: power on, poll until the reader reports
 * ready, poll searchCard until it returns card data, then power off in finally. Its two inner
 * loops share one deadline, and each gets only the time that is left. SAMCommond forwards a slot,
 * position and command block without wrapping exceptions.
 */
package com.evretec.controller;

import android.content.Context;

import com.evretec.command.idcard.IdCardInfo;
import com.evretec.command.idcard.IdCardReader;
import com.evretec.exception.SDKException;

import java.io.IOException;

/**
 * 身份证操作
 * 
 * 
 */
public class IDCardController {

	private static IDCardController idCardController = null;

	/** 上下文 */
	public Context context = null;

	public static IDCardController getInstance() {
		if (idCardController == null) {
			synchronized (IDCardController.class) {
				if (idCardController == null) {
					idCardController = new IDCardController();
				}
			}
		}
		return idCardController;
	}
	
	private IDCardController() {
		super();
	}
	
	
	/**
	 * Only the first call creates the instance, so a later context is ignored; unlike the IC card
	 * controller, this one stores the context as given.
	 */
	public static IDCardController getInstance(Context context) {
		if (idCardController == null) {
			synchronized (IDCardController.class) {
				if (idCardController == null) {
					idCardController = new IDCardController(context);
				}
			}
		}
		return idCardController;
	}
	
	private IDCardController(Context context) {
		super();
		this.context = context;
	}

	public IdCardInfo readIDCard(int timeout) throws SDKException, IOException {
		try {
			IdCardInfo idCardInfo = IdCardReader.getInstance().readCardInfo(
					timeout);
			return idCardInfo;
		} catch (Exception e) {
			// An SDKException is rethrown as a new one with the same error code, dropping its
			// stack trace, and any other exception becomes an SDKException that holds only its
			// message. Every wrapper below repeats this pattern.
			if (e instanceof SDKException) {
				throw new SDKException(((SDKException) e).getErrCode());
			} else {
				throw new SDKException(e.getMessage());
			}
		}
	}

	/**
	 * 
	 * @return true:上电成功，false：上电失败
	 * @throws SDKException
	 */
	public boolean isPowerUpForIDCard() throws SDKException {
		try {
			return IdCardReader.getInstance().authenticate();
		} catch (Exception e) {
			if (e instanceof SDKException) {
				throw new SDKException(((SDKException) e).getErrCode());
			} else {
				throw new SDKException(e.getMessage());
			}
		}
	}
	/**
	 * Returns 1 whenever it returns; otherwise it throws the timeout error. The clock is checked
	 * before each 50 ms sleep, so a timeout of 0 or less fails at once even if the card is ready.
	 * An interrupt during the sleep is printed and polling goes on.
	 */
	private int detectIDCardWhile(long timeout) throws SDKException {
		powerOn();
		long statrTime = System.currentTimeMillis();
		do {

			if ((System.currentTimeMillis() - statrTime) >= timeout) {
				System.out.println("超时啦");
				throw new SDKException(
						SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT[0]);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (isReady() == false);
		return 1;
	}

	/**
	 * Unlike detectIDCardWhile, this loop tries searchCard only after the sleep, so the first
	 * attempt comes about 50 ms in. A null result keeps it polling until the deadline.
	 */
	private IdCardInfo readIDcardInfoWhile(long timeout) throws SDKException {
		long statrTime = System.currentTimeMillis();
		do {
			if ((System.currentTimeMillis() - statrTime) >= timeout) {
				System.out.println("超时啦");
				throw new SDKException(
						SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT[0]);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			IdCardInfo idCardInfo = searchCard();
			if (idCardInfo != null) {
				return idCardInfo;
			}
		} while (true);

	}

	public IdCardInfo readIDCard2(int timeout) throws SDKException {
		// Seconds become ms: a timeout of 5 gives 5000, and if detection uses 1200 ms the read
		// loop gets the remaining 3800.
		long timeoutTm = timeout*1000;
		long startTime = System.currentTimeMillis();
		try {
			long currentTime = System.currentTimeMillis();
			if ((currentTime - startTime) >= timeoutTm) {
				System.out.println("超时啦1");
				throw new SDKException(
						SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT[0]);
			}
			int dect = detectIDCardWhile(timeoutTm- (currentTime-startTime));
			
			long currentTime1 = System.currentTimeMillis();
			if ((currentTime1 - startTime) >= timeoutTm) {
				System.out.println("超时啦2");
				throw new SDKException(
						SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT[0]);
			}
			if (dect == 1) {
				IdCardInfo idcardinfo = readIDcardInfoWhile(timeoutTm- (currentTime1-startTime));
				return idcardinfo;
			} else {
				return null;
			}
		}catch (Exception e) {
			if (e instanceof SDKException) {
				throw new SDKException(((SDKException) e).getErrCode());
			} else {
				throw new SDKException(e.getMessage());
			}
		}finally{
			// Runs after success, timeout and failure alike, so powerOff follows every attempt; an
			// exception it throws replaces the one already in flight.
			powerOff();
		}
	}

	public boolean powerOn() throws SDKException {
		try {
			return IdCardReader.getInstance().isReady();
		} catch (Exception e) {
			if (e instanceof SDKException) {
				throw new SDKException(((SDKException) e).getErrCode());
			} else {
				throw new SDKException(e.getMessage());
			}
		}
	}
	
	public boolean powerOff() throws SDKException {
		try {
			return IdCardReader.getInstance().checkCardState();
		} catch (Exception e) {
			if (e instanceof SDKException) {
				throw new SDKException(((SDKException) e).getErrCode());
			} else {
				throw new SDKException(e.getMessage());
			}
		}
	}

	// 是否上电
	public boolean isReady() throws SDKException {
		try {
			return IdCardReader.getInstance().checkPowerState();
		} catch (Exception e) {
			if (e instanceof SDKException) {
				throw new SDKException(((SDKException) e).getErrCode());
			} else {
				throw new SDKException(e.getMessage());
			}
		}
	}

	// 搜寻卡片
	public IdCardInfo searchCard() throws SDKException {
		try {
			return IdCardReader.getInstance().readIdCardTimed();
		} catch (Exception e) {
			if (e instanceof SDKException) {
				throw new SDKException(((SDKException) e).getErrCode());
			} else {
				throw new SDKException(e.getMessage());
			}
		}
	}

	//SAM命令回复
	public byte[] SAMCommond(ICCardController.CardType cardType,byte position,byte[] commond) throws SDKException {
		// Unlike the other calls, this one passes any exception from the reader to the caller
		// unwrapped.
		byte[] response = IdCardReader.getInstance()
				.writeBlock((byte) cardType.getValue(),position, commond);
		return response;
	}
}
