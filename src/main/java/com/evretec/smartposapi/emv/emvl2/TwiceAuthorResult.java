package com.evretec.smartposapi.emv.emvl2;

/**
 * The outcome of completing an online transaction: the kernel's result, its response code and
 * the transaction's data.
 */
public class TwiceAuthorResult {
    private int result;
    private String status;
    private String tlv;

    /** @return the kernel's result, e.g. 1 accepted, 2 refused */
    public int getResult() {
        return result;
    }

    /** @param result the kernel's result */
    public void setResult(int result) {
        this.result = result;
    }

    /** @return the response code as two hex characters, e.g. "01" accepted */
    public String getStatus() {
        return status;
    }

    /** @param status the response code */
    public void setStatus(String status) {
        this.status = status;
    }

    /** @return the transaction's data, TLV as hex text */
    public String getTlv() {
        return tlv;
    }

    /** @param tlv the transaction's data, TLV as hex text */
    public void setTlv(String tlv) {
        this.tlv = tlv;
    }
}
