/*
 * Part of the stand-in for the vendor's EMV level 2 kernel (evretec.middleware.emvl2lib, a native
 * library that no registry serves; see EmvApi): a certification authority public key of the kernel's table
 */
package evretec.middleware.emvl2lib;


/**
 * A certification authority public key of the kernel's table.
 */
public class EmvCapk implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private byte[] rid;
	private byte index;
	private byte[] expDate;
	private byte hashInd;
	private byte arithInd;
	private byte[] modulus;
	private byte[] exponent;
	private byte[] checkSum;

	/**
	 * The key's fields, as the tags of a CAPK's TLV name them.
	 */
	public EmvCapk(byte[] rid, byte index, byte[] expDate, byte hashInd, byte arithInd, byte[] modulus,
			byte[] exponent, byte[] checkSum) {
		this.rid = rid;
		this.index = index;
		this.expDate = expDate;
		this.hashInd = hashInd;
		this.arithInd = arithInd;
		this.modulus = modulus;
		this.exponent = exponent;
		this.checkSum = checkSum;
	}

	/** @return the registered application provider identifier (9F06, 5 bytes) */
	public byte[] getRid() {
		return rid;
	}

	/** @return the key's index (9F22) */
	public byte getIndex() {
		return index;
	}

	/** @return the expiry date (DF05) */
	public byte[] getExpDate() {
		return expDate;
	}

	/** @return the hash algorithm indicator (DF06) */
	public byte getHashInd() {
		return hashInd;
	}

	/** @return the public key algorithm indicator (DF07) */
	public byte getArithInd() {
		return arithInd;
	}

	/** @return the modulus (DF02) */
	public byte[] getModulus() {
		return modulus;
	}

	/** @return the exponent (DF04) */
	public byte[] getExponent() {
		return exponent;
	}

	/** @return the checksum (DF03) */
	public byte[] getCheckSum() {
		return checkSum;
	}

	@Override
	public String toString() {
		return "EmvCapk{" + "rid=" + hex(rid) + ", " + "index=" + index + ", " + "expDate=" + hex(expDate) + ", " + "hashInd=" + hashInd + ", " + "arithInd=" + arithInd + ", " + "modulus=" + hex(modulus) + ", " + "exponent=" + hex(exponent) + ", " + "checkSum=" + hex(checkSum) + "}";
	}

	/** @return the bytes as hex text, or "null" */
	static String hex(byte[] b) {
		return b == null ? "null" : EmvApi.hex(b);
	}
}
