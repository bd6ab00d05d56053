/*
 * Part of the stand-in for the vendor's EMV level 2 kernel (evretec.middleware.emvl2lib, a native
 * library that no registry serves; see EmvApi): the terminal's configuration the kernel keeps (with its tables)
 */
package evretec.middleware.emvl2lib;


/**
 * The terminal's configuration the kernel keeps (with its tables).
 */
public class EmvTermConfig implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private byte[] capability;
	private byte[] merchCateCode;
	private byte[] merchId;
	private byte[] merchName;
	private byte[] termId;
	private byte termType;
	private byte[] referCurrCode;
	private int referCurrExp;
	private byte[] transCurrCode;
	private int transCurrExp;
	private byte[] countryCode;
	private byte[] extCapability;

	/** @return the terminal capabilities (9F33) */
	public byte[] getCapability() {
		return capability;
	}

	/** @param capability the terminal capabilities (9F33) */
	public void setCapability(byte[] capability) {
		this.capability = capability;
	}

	/** @return the merchant category code (9F15) */
	public byte[] getMerchCateCode() {
		return merchCateCode;
	}

	/** @param merchCateCode the merchant category code (9F15) */
	public void setMerchCateCode(byte[] merchCateCode) {
		this.merchCateCode = merchCateCode;
	}

	/** @return the merchant identifier (9F16) */
	public byte[] getMerchId() {
		return merchId;
	}

	/** @param merchId the merchant identifier (9F16) */
	public void setMerchId(byte[] merchId) {
		this.merchId = merchId;
	}

	/** @return the merchant's name and location (9F4E) */
	public byte[] getMerchName() {
		return merchName;
	}

	/** @param merchName the merchant's name and location (9F4E) */
	public void setMerchName(byte[] merchName) {
		this.merchName = merchName;
	}

	/** @return the terminal identification (9F1C) */
	public byte[] getTermId() {
		return termId;
	}

	/** @param termId the terminal identification (9F1C) */
	public void setTermId(byte[] termId) {
		this.termId = termId;
	}

	/** @return the terminal type (9F35) */
	public byte getTermType() {
		return termType;
	}

	/** @param termType the terminal type (9F35) */
	public void setTermType(byte termType) {
		this.termType = termType;
	}

	/** @return the reference currency code (9F3C) */
	public byte[] getReferCurrCode() {
		return referCurrCode;
	}

	/** @param referCurrCode the reference currency code (9F3C) */
	public void setReferCurrCode(byte[] referCurrCode) {
		this.referCurrCode = referCurrCode;
	}

	/** @return the reference currency exponent (9F3D) */
	public int getReferCurrExp() {
		return referCurrExp;
	}

	/** @param referCurrExp the reference currency exponent (9F3D) */
	public void setReferCurrExp(int referCurrExp) {
		this.referCurrExp = referCurrExp;
	}

	/** @return the transaction currency code (5F2A) */
	public byte[] getTransCurrCode() {
		return transCurrCode;
	}

	/** @param transCurrCode the transaction currency code (5F2A) */
	public void setTransCurrCode(byte[] transCurrCode) {
		this.transCurrCode = transCurrCode;
	}

	/** @return the transaction currency exponent (5F36) */
	public int getTransCurrExp() {
		return transCurrExp;
	}

	/** @param transCurrExp the transaction currency exponent (5F36) */
	public void setTransCurrExp(int transCurrExp) {
		this.transCurrExp = transCurrExp;
	}

	/** @return the terminal country code (9F1A) */
	public byte[] getCountryCode() {
		return countryCode;
	}

	/** @param countryCode the terminal country code (9F1A) */
	public void setCountryCode(byte[] countryCode) {
		this.countryCode = countryCode;
	}

	/** @return the additional terminal capabilities (9F40) */
	public byte[] getExtCapability() {
		return extCapability;
	}

	/** @param extCapability the additional terminal capabilities (9F40) */
	public void setExtCapability(byte[] extCapability) {
		this.extCapability = extCapability;
	}

	@Override
	public String toString() {
		return "EmvTermConfig{" + "capability=" + EmvCapk.hex(capability) + ", " + "merchCateCode=" + EmvCapk.hex(merchCateCode) + ", " + "merchId=" + EmvCapk.hex(merchId) + ", " + "merchName=" + EmvCapk.hex(merchName) + ", " + "termId=" + EmvCapk.hex(termId) + ", " + "termType=" + termType + ", " + "referCurrCode=" + EmvCapk.hex(referCurrCode) + ", " + "referCurrExp=" + referCurrExp + ", " + "transCurrCode=" + EmvCapk.hex(transCurrCode) + ", " + "transCurrExp=" + transCurrExp + ", " + "countryCode=" + EmvCapk.hex(countryCode) + ", " + "extCapability=" + EmvCapk.hex(extCapability) + "}";
	}
}
