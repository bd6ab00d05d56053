package com.evretec.smartposapi.gmalgorithm;

/**
 * 国密模块信息（K21 1D 1A）：版本与序列号
 */
public class GMInfo {

    private String gmVersion;
    private String gmSN;

    /**
     * @return the GM module's version text, or null when the K21 gave none
     */
    public String getGmVersion() {
        return gmVersion;
    }

    /**
     * @param gmVersion the GM module's version text
     */
    public void setGmVersion(String gmVersion) {
        this.gmVersion = gmVersion;
    }

    /**
     * @return the GM module's serial number as upper-case hex, or null when the K21 gave none
     */
    public String getGmSN() {
        return gmSN;
    }

    /**
     * @param gmSN the serial number as hex
     */
    public void setGmSN(String gmSN) {
        this.gmSN = gmSN;
    }

    @Override
    public String toString() {
        return "GMInfo [gmVersion=" + gmVersion + ", gmSN=" + gmSN + "]";
    }
}
