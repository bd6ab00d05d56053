package com.evretec.smartposapi.gmalgorithm;

/**
 * DUKPT加密PIN的结果：PIN密文与所用密钥的KSN，均为十六进制
 */
public class PinResult {

    private String pinBlock;
    private String KSN;

    /**
     * @param pinBlock the encrypted PIN block as hex
     * @param KSN      the KSN of the key that encrypted it, as hex
     */
    public PinResult(String pinBlock, String KSN) {
        this.pinBlock = pinBlock;
        this.KSN = KSN;
    }

    /**
     * @return the encrypted PIN block as hex
     */
    public String getPinBlock() {
        return pinBlock;
    }

    /**
     * @return the KSN as hex
     */
    public String getKSN() {
        return KSN;
    }

    @Override
    public String toString() {
        return "PinResult [pinBlock=" + pinBlock + ", KSN=" + KSN + "]";
    }
}
