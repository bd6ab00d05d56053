/*
 * Part of the stand-in for the vendor's EMV level 2 kernel (evretec.middleware.emvl2lib, a native
 * library that no registry serves; see EmvApi): one application (AID) of the kernel's table with
 * its terminal parameters. As a native kernel's fixed fields, the version, action codes, floor
 * limit, threshold and default DDOL read back empty (never null) when unset; the other optional
 * fields read back null.
 */
package evretec.middleware.emvl2lib;

import java.io.Serializable;

/**
 * One application (AID) of the kernel's table with its terminal parameters.
 */
public class EmvAid implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final byte[] NONE = new byte[0];

	private final byte[] aid;
	private final byte appSelIndicator;
	private final byte[] appVer;
	private byte[] floorLimit, ecLimit, clLimit, clOfflineLimit, cvmLimit;
	private byte[] tacDefault, tacOnline, tacDenial;
	private byte[] thresholdValue;
	private byte maxTargetPercent, targetPercent;
	private byte[] transCurrCode, termCountryCode, cap, addCap, termTTQ;
	private byte type;
	private byte[] defaultDDOL;
	private byte isSupportOnlinePin;

	/**
	 * @param aid    the AID (9F06)
	 * @param selInd the application selection indicator (DF01): 0 a card AID that starts with
	 *               this one matches, any other only the same AID
	 * @param ver    the terminal's application version (9F09)
	 */
	public EmvAid(byte[] aid, byte selInd, byte[] ver) {
		this.aid = aid;
		this.appSelIndicator = selInd;
		this.appVer = ver;
	}

	/**
	 * Limits, each an amount in cents as 6 bytes BCD (or as given).
	 */
	public void setLimit(byte[] floor, byte[] ec, byte[] clLimit, byte[] clOfflineLimit, byte[] cvmLimit) {
		this.floorLimit = floor;
		this.ecLimit = ec;
		this.clLimit = clLimit;
		this.clOfflineLimit = clOfflineLimit;
		this.cvmLimit = cvmLimit;
	}

	/** Terminal action codes: default (DF11), online (DF12), denial (DF13). */
	public void setTac(byte[] dflt, byte[] online, byte[] denial) {
		this.tacDefault = dflt;
		this.tacOnline = online;
		this.tacDenial = denial;
	}

	/** Random transaction selection: threshold (DF15), maximum (DF16) and target (DF17) percent. */
	public void setRandomTransactionParam(byte[] threshold, byte maxPercent, byte percent) {
		this.thresholdValue = threshold;
		this.maxTargetPercent = maxPercent;
		this.targetPercent = percent;
	}

	/** The terminal's values for this application: 5F2A, 9F1A, 9F33, 9F40, 9F35, 9F66. */
	public void setTermAbilities(byte[] curr, byte[] country, byte[] cap, byte[] addCap, byte type, byte[] ttq) {
		this.transCurrCode = curr;
		this.termCountryCode = country;
		this.cap = cap;
		this.addCap = addCap;
		this.type = type;
		this.termTTQ = ttq;
	}

	/** @param ddol the default DDOL (DF14) */
	public void setDDOL(byte[] ddol) {
		this.defaultDDOL = ddol;
	}

	/** @param b the online PIN support flag (DF18) */
	public void setIsSupportOnlinePin(byte b) {
		this.isSupportOnlinePin = b;
	}

	private static byte[] fixed(byte[] b) {
		return b == null ? NONE : b;
	}

	/** @return the AID (9F06) */
	public byte[] getAid() {
		return aid;
	}

	/** @return the application selection indicator (DF01) */
	public byte getAppSelIndicator() {
		return appSelIndicator;
	}

	/** @return the terminal's application version (9F09) */
	public byte[] getAppVer() {
		return fixed(appVer);
	}

	/** @return TAC default (DF11) */
	public byte[] getTacDefault() {
		return fixed(tacDefault);
	}

	/** @return TAC online (DF12) */
	public byte[] getTacOnline() {
		return fixed(tacOnline);
	}

	/** @return TAC denial (DF13) */
	public byte[] getTacDenial() {
		return fixed(tacDenial);
	}

	/** @return the floor limit (9F1B) */
	public byte[] getFloorLimit() {
		return fixed(floorLimit);
	}

	/** @return the random selection threshold (DF15) */
	public byte[] getThresholdValue() {
		return fixed(thresholdValue);
	}

	/** @return the electronic cash limit (9F7B), or null */
	public byte[] getEcLimit() {
		return ecLimit;
	}

	/** @return the contactless offline limit (DF19), or null */
	public byte[] getClOfflineLimit() {
		return clOfflineLimit;
	}

	/** @return the contactless limit (DF20), or null */
	public byte[] getClLimit() {
		return clLimit;
	}

	/** @return the contactless CVM limit (DF21), or null */
	public byte[] getCvmLimit() {
		return cvmLimit;
	}

	/** @return the transaction currency code (5F2A), or null */
	public byte[] getTranscurrcode() {
		return transCurrCode;
	}

	/** @return the terminal country code (9F1A), or null */
	public byte[] getTermcountrycode() {
		return termCountryCode;
	}

	/** @return the terminal capabilities (9F33), or null */
	public byte[] getCap() {
		return cap;
	}

	/** @return the additional terminal capabilities (9F40), or null */
	public byte[] getAddcap() {
		return addCap;
	}

	/** @return the terminal transaction qualifiers (9F66), or null */
	public byte[] gettermTTQ() {
		return termTTQ;
	}

	/** @return the terminal type (9F35), 0 when unset */
	public byte getType() {
		return type;
	}

	/** @return the maximum target percent (DF16) */
	public byte getMaxTargetPercent() {
		return maxTargetPercent;
	}

	/** @return the target percent (DF17) */
	public byte getTargetPerent() {
		return targetPercent;
	}

	/** @return the default DDOL (DF14) */
	public byte[] getDefaultDDOL() {
		return fixed(defaultDDOL);
	}

	/** @return the online PIN support flag (DF18) */
	public byte getIsSupportOnlinePin() {
		return isSupportOnlinePin;
	}
}
