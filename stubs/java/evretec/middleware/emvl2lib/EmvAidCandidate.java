/*
 * Part of the stand-in for the vendor's EMV level 2 kernel (evretec.middleware.emvl2lib, a native
 * library that no registry serves; see EmvApi): one application of the card that the terminal
 * supports, offered for selection.
 */
package evretec.middleware.emvl2lib;

/**
 * One application of the card that the terminal supports.
 */
public class EmvAidCandidate {
	/** The application preferred name (9F12), or null. */
	public byte[] mPreferredName;
	/** The application label (50), or null. */
	public byte[] mLabel;
	/** The application's AID (DF name). */
	public byte[] mAid;
}
