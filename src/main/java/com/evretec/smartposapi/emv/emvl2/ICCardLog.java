package com.evretec.smartposapi.emv.emvl2;

import java.io.Serializable;

/**
 * One record of a card's transaction or load log.
 */
public class ICCardLog implements Serializable {
    private static final long serialVersionUID = 1L;

    private String transAmount;
    private String otherAmount;
    private String transDate;
    private String transTime;
    private String termCountryCode;
    private String transCurrencyCode;
    private String transCount;
    private String merchantName;
    private int transTypeInt;

    /** @return the amount (9F02), e.g. "10.00" */
    public String getTransAmount() {
        return transAmount;
    }

    /** @param transAmount the amount */
    public void setTransAmount(String transAmount) {
        this.transAmount = transAmount;
    }

    /** @return the other amount (9F03) */
    public String getOtherAmount() {
        return otherAmount;
    }

    /** @param otherAmount the other amount */
    public void setOtherAmount(String otherAmount) {
        this.otherAmount = otherAmount;
    }

    /** @return the date (9A), YYMMDD */
    public String getTransDate() {
        return transDate;
    }

    /** @param transDate the date */
    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    /** @return the time (9F21), HHMMSS */
    public String getTransTime() {
        return transTime;
    }

    /** @param transTime the time */
    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    /** @return the terminal's country code (9F1A) */
    public String getTermCountryCode() {
        return termCountryCode;
    }

    /** @param termCountryCode the terminal's country code */
    public void setTermCountryCode(String termCountryCode) {
        this.termCountryCode = termCountryCode;
    }

    /** @return the currency code (5F2A) */
    public String getTransCurrencyCode() {
        return transCurrencyCode;
    }

    /** @param transCurrencyCode the currency code */
    public void setTransCurrencyCode(String transCurrencyCode) {
        this.transCurrencyCode = transCurrencyCode;
    }

    /** @return the application transaction counter (9F36), hex */
    public String getTransCount() {
        return transCount;
    }

    /** @param transCount the application transaction counter */
    public void setTransCount(String transCount) {
        this.transCount = transCount;
    }

    /** @return the merchant's name (9F4E) */
    public String getMerchantName() {
        return merchantName;
    }

    /** @param merchantName the merchant's name */
    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    /** @return the transaction type (9C) */
    public int getTransTypeInt() {
        return transTypeInt;
    }

    /** @param transTypeInt the transaction type */
    public void setTransTypeInt(int transTypeInt) {
        this.transTypeInt = transTypeInt;
    }
}
