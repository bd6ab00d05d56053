/*
 * Part of the stand-in for the vendor's EMV level 2 kernel (evretec.middleware.emvl2lib, a native
 * library that no registry serves; see EmvApi): the kernel's questions to the app, asked on the
 * kernel's thread, which waits for each answer.
 */
package evretec.middleware.emvl2lib;

/**
 * The kernel's questions to the app.
 */
public interface EmvCallback {

	/**
	 * @param candidates the card's applications the terminal supports
	 * @param flag       0 on the first selection, 1 when a selected application failed
	 * @return the index chosen, or a negative value to cancel
	 */
	int aidSelect(EmvAidCandidate[] candidates, int flag);

	/**
	 * @param type  1 offline PIN, 2 last offline try, 3 online PIN, 4 electronic cash online
	 * @param times the PIN tries left (-1 unknown)
	 * @return the status and the PIN
	 */
	EmvCallbackGetPinResult getPin(int type, int times);

	/** @return 0 (or more) when the cardholder confirms the card number, negative to cancel */
	int panConfirm(byte[] pan);

	/**
	 * @param pan   the card number (5A)
	 * @param panSN the card sequence number (5F34), -1 when absent
	 * @return the app's part of terminal risk management
	 */
	EmvRiskManageResult termRiskManage(byte[] pan, int panSN);

	/** @return 0 when the issuer's referral approves, any other declines */
	int issuerReference(byte[] refData);

	/** @return the account type chosen */
	int accountTypeSelect();

	/**
	 * @param type   the cardholder's ID type (9F62)
	 * @param number the cardholder's ID number (9F61)
	 * @return 1 when the ID was checked
	 */
	int certConfirm(int type, byte[] number);

	/** @return the button pressed */
	int lcdMsg(byte[] line1, byte[] line2, boolean waitButton, int flag);

	/** @return 0 to use electronic cash, any other not to */
	int confirmEC();

	/**
	 * @param aid  the selected application's AID
	 * @param type the transaction type the kernel proposes (9C)
	 * @return the transaction type to use
	 */
	int ConfirmTransType(byte[] aid, int type);

	/** @return 0 when the failed offline records were deleted */
	int deleteOfflineFailRec(byte[] records);
}
