package com.evretec.smartposapi.ped;

/**
 * A MAC the K21 computed, as hex text, and for DUKPT the KSN it was computed under.
 */
public class MACResult {

	private String MAC;
	private String KSN;

	/**
	 * @return the MAC as upper-case hex
	 */
	public String getMAC() {
		return MAC;
	}

	/**
	 * @param MAC the MAC as hex
	 */
	public void setMAC(String MAC) {
		this.MAC = MAC;
	}

	/**
	 * @return the KSN (DUKPT), or null
	 */
	public String getKSN() {
		return KSN;
	}

	/**
	 * @param KSN the KSN (DUKPT)
	 */
	public void setKSN(String KSN) {
		this.KSN = KSN;
	}
}
