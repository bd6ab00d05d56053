package com.evretec.smartposapi.emv.emvl2;

/**
 * The data of one EMV transaction that the app starts (EMVL2.beginExecuteProcess).
 */
public class PBOCData {
    private boolean supportEC;
    private boolean mandatoryOnline;
    private boolean supportGM;
    private boolean pbocForceOnline;
    private boolean callbackEC;
    private boolean callbackConfirmTransType;
    private long amount;
    private long otherAmount;
    private int processType;
    private int inputType;
    private int transFlow;
    private int serialNumber;
    private byte transType;
    private String ifdSerialNum;
    private String tradeDate;
    private String tradeTime;
    private byte[] mTransCurrCode;
    private byte[] mTermCountryCode;
    private byte[] mCap;
    private byte[] mAddCap;
    private byte[] mType;

    /** @return whether electronic cash may be used */
    public boolean isSupportEC() {
        return supportEC;
    }

    /** @param supportEC whether electronic cash may be used */
    public void setSupportEC(boolean supportEC) {
        this.supportEC = supportEC;
    }

    /** @return whether a contactless (qPBOC) transaction must go online */
    public boolean isMandatoryOnline() {
        return mandatoryOnline;
    }

    /** @param mandatoryOnline whether a contactless (qPBOC) transaction must go online */
    public void setMandatoryOnline(boolean mandatoryOnline) {
        this.mandatoryOnline = mandatoryOnline;
    }

    /** @return whether the SM (GM) algorithms are supported */
    public boolean isSupportGM() {
        return supportGM;
    }

    /** @param supportGM whether the SM (GM) algorithms are supported */
    public void setSupportGM(boolean supportGM) {
        this.supportGM = supportGM;
    }

    /** @return whether a contact transaction must go online */
    public boolean isPbocForceOnline() {
        return pbocForceOnline;
    }

    /** @param pbocForceOnline whether a contact transaction must go online */
    public void setPbocForceOnline(boolean pbocForceOnline) {
        this.pbocForceOnline = pbocForceOnline;
    }

    /** @return whether the app is asked to use electronic cash (code 7) */
    public boolean isCallbackEC() {
        return callbackEC;
    }

    /** @param callbackEC whether the app is asked to use electronic cash (code 7) */
    public void setCallbackEC(boolean callbackEC) {
        this.callbackEC = callbackEC;
    }

    /** @return whether the app is asked to confirm the transaction type (code 8) */
    public boolean isCallbackConfirmTransType() {
        return callbackConfirmTransType;
    }

    /** @param callbackConfirmTransType whether the app is asked to confirm the transaction type (code 8) */
    public void setCallbackConfirmTransType(boolean callbackConfirmTransType) {
        this.callbackConfirmTransType = callbackConfirmTransType;
    }

    /** @return the amount in cents (9F02) */
    public long getAmount() {
        return amount;
    }

    /** @param amount the amount in cents (9F02) */
    public void setAmount(long amount) {
        this.amount = amount;
    }

    /** @return the other (cashback) amount in cents (9F03) */
    public long getOtherAmount() {
        return otherAmount;
    }

    /** @param otherAmount the other (cashback) amount in cents (9F03) */
    public void setOtherAmount(long otherAmount) {
        this.otherAmount = otherAmount;
    }

    /** @return the kernel's transaction type: 0 transaction, 1 electronic cash balance, 2 card log, 3 load log */
    public int getProcessType() {
        return processType;
    }

    /** @param processType the kernel's transaction type: 0 transaction, 1 electronic cash balance, 2 card log, 3 load log */
    public void setProcessType(int processType) {
        this.processType = processType;
    }

    /** @return how the card is read: 2 contact, any other contactless */
    public int getInputType() {
        return inputType;
    }

    /** @param inputType how the card is read: 2 contact, any other contactless */
    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    /** @return the kernel's flow (its process type) */
    public int getTransFlow() {
        return transFlow;
    }

    /** @param transFlow the kernel's flow (its process type) */
    public void setTransFlow(int transFlow) {
        this.transFlow = transFlow;
    }

    /** @return the transaction sequence counter (9F41) */
    public int getSerialNumber() {
        return serialNumber;
    }

    /** @param serialNumber the transaction sequence counter (9F41) */
    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    /** @return the transaction type (9C), e.g. 0x00 goods and services */
    public byte getTransType() {
        return transType;
    }

    /** @param transType the transaction type (9C), e.g. 0x00 goods and services */
    public void setTransType(byte transType) {
        this.transType = transType;
    }

    /** @return the interface device serial number (9F1E), 8 characters */
    public String getIfdSerialNum() {
        return ifdSerialNum;
    }

    /** @param ifdSerialNum the interface device serial number (9F1E), 8 characters */
    public void setIfdSerialNum(String ifdSerialNum) {
        this.ifdSerialNum = ifdSerialNum;
    }

    /** @return the date (9A) as hex text, YYMMDD */
    public String getTradeDate() {
        return tradeDate;
    }

    /** @param tradeDate the date (9A) as hex text, YYMMDD */
    public void setTradeDate(String tradeDate) {
        this.tradeDate = tradeDate;
    }

    /** @return the time (9F21) as hex text, HHMMSS */
    public String getTradeTime() {
        return tradeTime;
    }

    /** @param tradeTime the time (9F21) as hex text, HHMMSS */
    public void setTradeTime(String tradeTime) {
        this.tradeTime = tradeTime;
    }

    /** @return the transaction currency code (5F2A) */
    public byte[] getmTransCurrCode() {
        return mTransCurrCode;
    }

    /** @param mTransCurrCode the transaction currency code (5F2A) */
    public void setmTransCurrCode(byte[] mTransCurrCode) {
        this.mTransCurrCode = mTransCurrCode;
    }

    /** @return the terminal country code (9F1A) */
    public byte[] getmTermCountryCode() {
        return mTermCountryCode;
    }

    /** @param mTermCountryCode the terminal country code (9F1A) */
    public void setmTermCountryCode(byte[] mTermCountryCode) {
        this.mTermCountryCode = mTermCountryCode;
    }

    /** @return the terminal capabilities (9F33) */
    public byte[] getmCap() {
        return mCap;
    }

    /** @param mCap the terminal capabilities (9F33) */
    public void setmCap(byte[] mCap) {
        this.mCap = mCap;
    }

    /** @return the additional terminal capabilities (9F40) */
    public byte[] getmAddCap() {
        return mAddCap;
    }

    /** @param mAddCap the additional terminal capabilities (9F40) */
    public void setmAddCap(byte[] mAddCap) {
        this.mAddCap = mAddCap;
    }

    /** @return the terminal type (9F35) */
    public byte[] getmType() {
        return mType;
    }

    /** @param mType the terminal type (9F35) */
    public void setmType(byte[] mType) {
        this.mType = mType;
    }
}
