/*
 * Part of the stand-in for the vendor's EMV level 2 kernel (evretec.middleware.emvl2lib, a native
 * library that no registry serves; see EmvApi): the card readers, as the app gives them to the
 * kernel.
 */
package evretec.middleware.emvl2lib;

/**
 * The card readers the kernel works through.
 */
public interface EmvDriverCallback {

	/** @return 0 when the contact card is powered up */
	int ICCPowerOn();

	/** @return 0 when the contact card is powered down */
	int ICCPowerDown();

	/**
	 * @param send the command APDU
	 * @param recv room for the response
	 * @return the response's length (data, SW1, SW2), or a negative value on failure
	 */
	int ICCApduExchange(byte[] send, byte[] recv);

	/** As ICCApduExchange, with the contactless card. */
	int RFApduExchange(byte[] send, byte[] recv);

	/** @return 0 when the contactless card is powered up */
	int RFPowerUp();

	/** @return 0 when the contactless card is powered down */
	int RFPowerDown();
}
