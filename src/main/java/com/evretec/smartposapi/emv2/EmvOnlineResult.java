package com.evretec.smartposapi.emv2;

/**
 * What the host answered to an online authorisation.
 */
public class EmvOnlineResult {
    private final int resultCode;
    private final byte[] field55;

    /**
     * @param resultCode 0 approved, -1 declined, -2 not online, -3 referral
     * @param field55    the issuer's data (TLV: 8A, 91, 71, 72), may be null
     */
    public EmvOnlineResult(int resultCode, byte[] field55) {
        this.resultCode = resultCode;
        this.field55 = field55;
    }

    /** @return 0 approved, -1 declined, -2 not online, -3 referral */
    public int getResultCode() {
        return resultCode;
    }

    /** @return the issuer's data (TLV) */
    public byte[] getField55() {
        return field55;
    }
}
