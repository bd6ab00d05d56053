/*
 * Part of the stand-in for the vendor's EMV level 2 kernel (evretec.middleware.emvl2lib, a native
 * library that no registry serves; see EmvApi): the answer to the kernel's PIN prompt.
 */
package evretec.middleware.emvl2lib;

/**
 * The answer to the kernel's PIN prompt.
 */
public class EmvCallbackGetPinResult {
	private final int status;
	private final byte[] pin;

	/**
	 * @param status 0 entered, -2 bypassed, any other negative value cancelled (e.g. -7)
	 * @param pin    the PIN's digits as text (offline PIN), or the enciphered PIN block (online)
	 */
	public EmvCallbackGetPinResult(int status, byte[] pin) {
		this.status = status;
		this.pin = pin;
	}

	/** @return 0 entered, -2 bypassed, other negative values cancelled */
	public int getStatus() {
		return status;
	}

	/** @return the PIN as given */
	public byte[] getPin() {
		return pin;
	}
}
