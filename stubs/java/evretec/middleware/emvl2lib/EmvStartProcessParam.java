/*
 * Part of the stand-in for the vendor's EMV level 2 kernel (evretec.middleware.emvl2lib, a native
 * library that no registry serves; see EmvApi): what a transaction starts with.
 */
package evretec.middleware.emvl2lib;

/**
 * What a transaction starts with. Byte arrays left null take the kernel's configuration.
 */
public class EmvStartProcessParam {
	/** The other (cashback) amount in cents (9F03); above 0 the kernel asks to confirm the type. */
	public long mCashbackAmt;
	/** The amount in cents (9F02). */
	public long mTransAmt;
	/** 0 the contact card, 1 the contactless card. */
	public int mChannelType;
	/** The flow (not used by this stand-in: every flow is the full one). */
	public int mProcType;
	/** 0 a transaction, 1 read the electronic cash balance, 2 the card's transaction log, 3 its load log. */
	public int mTransType;
	/** The transaction sequence counter (9F41). */
	public int mSeqNo;
	/** The transaction type (9C). */
	public byte mTag9CValue;
	/** 1 when the SM algorithms are supported (not used by this stand-in). */
	public byte mSupportSM;
	/** Whether a contactless transaction goes online whatever its risk. */
	public boolean mIsQpbocForceOnline;
	/** Whether electronic cash may be used (the kernel then asks confirmEC). */
	public boolean mIsSupportEC;
	/** Whether a contact transaction goes online whatever its risk. */
	public boolean mIsPbocForceOnline;
	/** The interface device serial number (9F1E), up to 8 characters. */
	public String mIfdSerialNum;
	/** The date (9A) YYMMDD and time (9F21) HHMMSS, BCD. */
	public byte[] mTransDate, mTransTime;
	/** 5F2A, 9F1A, 9F33, 9F40, 9F35. */
	public byte[] mTransCurrCode, mTermCountryCode, mCap, mAddCap, mType;
}
