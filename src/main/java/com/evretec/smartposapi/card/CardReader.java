package com.evretec.smartposapi.card;

import com.evretec.command.magcard.CmdMagcard;
import com.evretec.exception.SDKException;

/**
 * Swipe card equipment operating instructions of single
 */
public class CardReader {

	/**
	 * Swipe card success
	 */
	public static final int SUCCESS = 0;
	/**
	 * Card timeout
	 */
	public static final int OVERTIME = 1;
	/**
	 * brush mistake
	 */
	public static final int FAIL = -1;

	/**
	 * Open magnetic card function
	 */
	public static final int MAGNETIC_CARD = 0x01;
	/**
	 * Open IC function
	 */
	public static final int IC_CARD = 0x02;
	/**
	 * Open the rf function
	 */
	public static final int NON_CONTACT_CARD = 0x04;

	/**
	 * open Magnetic and IC card
	 */
	public static final int MAGNETIC_AND_IC_CARD = 0x03;
	/**
	 * Open ICAnd rf features
	 */
	public static final int NON_CONTACT_AND_IC_CARD = 0x06;
	/**
	 * Open magnetic card and rf features
	 */
	public static final int NON_CONTACT_AND_MAGNETIC_CARD = 0x05;
	/**
	 * open Magnetic, IC and rf features
	 */
	public static final int NON_CONTACT_AND_MAGNETIC_AND_IC_CARD = 0x07;

	/**
	 * Created on the first getInstance call and reused by every later call, so all callers share
	 * one set of search flags, timeouts and callbacks.
	 */
	private static CardReader self = null;
	private boolean magcOpen = false;
	private boolean icOpen = false;
	private boolean rfOpen = false;
	private boolean isStartSearch = false;
	private long magTimeout = 0;
	private long icTimeout = 0;
	private long rfTimeout = 0;
	private long magStartTime = 0;
	private long icStartTime = 0;
	private long rfStartTime = 0;

	private SearchThread searchCardThread = null;
	/**
	 * A timeout of 0 is replaced by this value. The int overload scales it to 9999999000 ms, about
	 * 115 days. The long overload uses it as 9999999 ms, about 2.8 hours.
	 */
	private final long MAX_TIMEOUT = 9999999L;

	// callbacks
	private MagCardSearchCallback magCardSearchCallback = null;
	private IcCardSearchCallback icCardSearchCallback = null;
	private RfSearchCallback rfSearchCallback = null;

	private boolean firstSearch = false;

	private CardReader() {

	}

	/**
	 * Whether to open magnetic card
	 */
	public boolean isMagOpen() {
		return magcOpen;
	}

	/**
	 * Gets an instance of class.
	 */
	public static CardReader getInstance() {
		if (self == null) {
			self = new CardReader();
		}
		return self;
	}

	/**
	 * Search card
	 * 
	 * @param cardType
	 *            Need to search card type, can be a direct combination, for
	 *            example, need to find the magnetic card and RF card MAGNETIC_CARD|
	 *            NON_CONTACT_CARD
	 * @param timeout
	 *            Time-out time if more than discoverable timeout automatically
	 *            ends card search thread
	 */
	public synchronized void searchCard(int cardType, int timeout) {
		// 寻卡类型按位与操作判断是否查询哪些卡
		if ((cardType & NON_CONTACT_CARD) == NON_CONTACT_CARD) {
			rfOpen = true;
			// The int overload takes seconds. For example, 30 becomes 30000 ms. The multiply
			// happens on the long field, so large second counts do not wrap as int.
			rfTimeout = timeout == 0 ? MAX_TIMEOUT : timeout;
			rfTimeout = rfTimeout * 1000;
			rfStartTime = System.currentTimeMillis();
		}
		if ((cardType & MAGNETIC_CARD) == MAGNETIC_CARD) {
			try {
				// If opening the reader throws, the error is only printed and magnetic polling is
				// still switched on.
				CmdMagcard.getInstance().openMagCardReader();
			} catch (SDKException e) {
				e.printStackTrace();
			}
			magcOpen = true;
			magTimeout = timeout == 0 ? MAX_TIMEOUT : timeout;
			magTimeout = magTimeout * 1000;
			magStartTime = System.currentTimeMillis();
		}
		if ((cardType & IC_CARD) == IC_CARD) {
			icOpen = true;
			icTimeout = timeout == 0 ? MAX_TIMEOUT : timeout;
			icTimeout = icTimeout * 1000;
			icStartTime = System.currentTimeMillis();
		}
		// Ready to search card thread has not begun
		if (searchCardThread == null) {
			isStartSearch = true;
			searchCardThread = new SearchThread();
			searchCardThread.start();
		}
	}

	/**
	 * Search card
	 * 
	 * @param cardType
	 *            Need to search card type, can be a direct combination, for
	 *            example, need to find the magnetic card and RF card MAGNETIC_CARD|
	 *            NON_CONTACT_CARD
	 * @param timeout
	 *            Time-out time if more than discoverable timeout automatically
	 *            ends card search thread
	 */
	public synchronized void searchCard(int cardType, long timeout) {
		// 寻卡类型按位与操作判断是否查询哪些卡
		if ((cardType & NON_CONTACT_CARD) == NON_CONTACT_CARD) {
			rfOpen = true;
			// The long overload takes milliseconds as given, with no scaling.
			rfTimeout = timeout == 0 ? MAX_TIMEOUT : timeout;
			rfStartTime = System.currentTimeMillis();
		}
		if ((cardType & MAGNETIC_CARD) == MAGNETIC_CARD) {
			try {
				CmdMagcard.getInstance().openMagCardReader();
			} catch (SDKException e) {
				e.printStackTrace();
			}
			magcOpen = true;
			magTimeout = timeout == 0 ? MAX_TIMEOUT : timeout;
			magStartTime = System.currentTimeMillis();
		}
		if ((cardType & IC_CARD) == IC_CARD) {
			icOpen = true;
			icTimeout = timeout == 0 ? MAX_TIMEOUT : timeout;
			icStartTime = System.currentTimeMillis();
		}
		// Ready to search card thread has not begun
		if (searchCardThread == null) {
			isStartSearch = true;
			searchCardThread = new SearchThread();
			searchCardThread.start();
		}
	}

	/**
	 * Search card thread
	 */
	private class SearchThread extends Thread {

		/**
		 * Set here so that, on the first loop pass only, the RF card is polled ahead of the
		 * magnetic and IC checks.
		 */
		public SearchThread() {
			// 第一次dufk时，应先刷rf卡,
			firstSearch = true;
		}

		@Override
		public void run() {
			long currentTime = 0L;
			while (isStartSearch) {
				// Once timeouts, failures or stopSearch have closed every type, the thread clears
				// itself and ends, so the next searchCard starts a new one. searchCard holds the
				// same lock: it opens a type before this check, or finds the thread gone.
				synchronized (CardReader.this) {
					if (!magcOpen && !icOpen && !rfOpen) {
						isStartSearch = false;
						searchCardThread = null;
						return;
					}
				}
				currentTime = System.currentTimeMillis();
				// The first card found by any type ends the whole search, because endSearch closes
				// every type.
				if (rfOpen && searchRFCard(currentTime)) {
					break;
				}
				if (magcOpen) {
					// 在第一次的时候，先寻非接卡
					if (firstSearch && rfOpen
							&& searchRFCard(currentTime) == true) {
						break;
					}
					if (searchMagCard(currentTime) == true) {
						break;
					}
				}
				if (icOpen) {
					// 在第一次的时候，先寻非接卡
					if (firstSearch && rfOpen
							&& searchRFCard(currentTime) == true) {
						break;
					}
					if (searchInsertCard(currentTime) == true) {
						break;
					}
				}
				// 第一次寻卡结束
				firstSearch = false;
				try {
					// Polling interval. Timeouts are only checked once per pass, so OVERTIME can
					// arrive up to about 100 ms plus command time after expiry.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Find magnetic card
	 */
	private boolean searchMagCard(long currentTime) {
		if (currentTime - magStartTime > magTimeout) {
			try {
				CmdMagcard.getInstance().colsedMagCardReader();
			} catch (Exception e) {
				e.printStackTrace();
			}
			magcOpen = false;
			if (magCardSearchCallback != null) {
				magCardSearchCallback.onSearchResult(OVERTIME);
			}
		} else {
			try {
				int rt = CmdMagcard.getInstance().getSwipingCardStatus();
				// Both 0 and 0x12 end the search, and the raw status is passed to the callback
				// unchanged.
				if (rt == SUCCESS || rt == 0x12) {
					CmdMagcard.getInstance().colsedMagCardReader();
					endSearch();
					if (magCardSearchCallback != null) {
						magCardSearchCallback.onSearchResult(rt);
					}
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A polling exception disables only this card type and reports FAIL. Any other
				// open types keep polling.
				magcOpen = false;
				if (magCardSearchCallback != null) {
					magCardSearchCallback.onSearchResult(FAIL);
				}
			}
		}
		return false;
	}

	/**
	 * Find non-contact card
	 */
	private boolean searchRFCard(long currentTime) {
		if (currentTime - rfStartTime > rfTimeout) {
			rfOpen = false;
			if (rfSearchCallback != null) {
				rfSearchCallback.onSearchResult(OVERTIME,0,null,null);
			}
		} else {
			try {
				RFSearchResult result = CmdMagcard.getInstance()
						.getRFCardStatus();
				if (result != null) {
					// An RF hit also closes the magnetic reader, since endSearch stops magnetic
					// polling as well.
					CmdMagcard.getInstance().colsedMagCardReader();
					byte cardType = result.getCaryType();
					endSearch();
					if (rfSearchCallback != null) {
						rfSearchCallback.onSearchResult(SUCCESS,cardType,result.getSNR(),result.getATQA());
					}
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				rfOpen = false;
				if (rfSearchCallback != null) {
					rfSearchCallback.onSearchResult(FAIL,0,null,null);
				}
			}
		}
		return false;
	}

	/**
	 * IC to search
	 */
	private boolean searchInsertCard(long currentTime) {
		// 处理寻卡机超时情况
		if (currentTime - icStartTime > icTimeout) {
			icOpen = false;
			if (icCardSearchCallback != null) {
				icCardSearchCallback.onSearchResult(OVERTIME);
			}
		} else {
			try {
				int rt = CmdMagcard.getInstance().getInsertCardStatus();
				// Status 2 is reported as SUCCESS and status 4 is reported as 2. Any other status
				// keeps polling.
				if (rt == 2) {
					CmdMagcard.getInstance().colsedMagCardReader();
					endSearch();

					if (icCardSearchCallback != null) {
						icCardSearchCallback.onSearchResult(SUCCESS);
					}
					return true;
				} else if (rt == 4) {
					CmdMagcard.getInstance().colsedMagCardReader();
					endSearch();
					if (icCardSearchCallback != null) {
						icCardSearchCallback.onSearchResult(2);
					}
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				icOpen = false;
				if (icCardSearchCallback != null) {
					icCardSearchCallback.onSearchResult(FAIL);
				}
			}
		}
		return false;
	}

	/**
	 * Card search thread end
	 * 
	 */
	private void endSearch() {
		icOpen = false;
		rfOpen = false;
		magcOpen = false;
		isStartSearch = false;
		searchCardThread = null;
	}

	/**
	 * Abort card search thread
	 * @param cardType
	 */
	public void stopSearch(int cardType) {
		if ((cardType & MAGNETIC_CARD) == MAGNETIC_CARD) {
			magcOpen = false;
			try {
				CmdMagcard.getInstance().colsedMagCardReader();
			} catch (SDKException e) {
				e.printStackTrace();
			}
		}
		if ((cardType & IC_CARD) == IC_CARD) {
			icOpen = false;
		}
		if ((cardType & NON_CONTACT_CARD) == NON_CONTACT_CARD) {
			rfOpen = false;
		}
	}

	/**
	 * Leaves the open flags untouched, so a running search thread keeps polling.
	 */
	public void closeCardReader() {
		try {
			CmdMagcard.getInstance().stopSearch();
		} catch (SDKException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callbacks are invoked on the search thread, not on the caller's thread.
	 */
	public void setMagCardSearchCallback(
			MagCardSearchCallback magCardSearchCallback) {
		this.magCardSearchCallback = magCardSearchCallback;
	}

	public void setIcCardSearchCallback(
			IcCardSearchCallback icCardSearchCallback) {
		this.icCardSearchCallback = icCardSearchCallback;
	}

	public void setRfSearchCallback(RfSearchCallback rfSearchCallback) {
		this.rfSearchCallback = rfSearchCallback;
	}
}
