/*
 * Part of the stand-in for the vendor's EMV level 2 kernel (evretec.middleware.emvl2lib, a native
 * library that no registry serves; see EmvApi): the app's part of terminal risk management.
 */
package evretec.middleware.emvl2lib;

/**
 * The app's part of terminal risk management.
 */
public class EmvRiskManageResult {
	private final long amount;
	private final int inBlack;

	/**
	 * @param amount  the amounts of this card's recent transactions, in cents, counted against the
	 *                floor limit
	 * @param inBlack 1 when the card is on the exception file
	 */
	public EmvRiskManageResult(long amount, int inBlack) {
		this.amount = amount;
		this.inBlack = inBlack;
	}

	/** @return the recent amounts, in cents */
	public long getAmount() {
		return amount;
	}

	/** @return 1 when the card is on the exception file */
	public int getInBlack() {
		return inBlack;
	}
}
