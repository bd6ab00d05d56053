package com.evretec.smartposapi.systemupdate;

/**
 * 可更新应用信息
 * <p>One update the server offers, as OnUpInfoCallback.onUpEnd lists it.
 */
public class UpdateAppInfo {

	private String programid;
	private String oldVer;
	private String newVer;
	private double downloadSize;

	/** @return the program: K21APP, K21SYS, ROM, OEM... */
	public String getProgramid() {
		return programid;
	}

	/** @param programid the program */
	public void setProgramid(String programid) {
		this.programid = programid;
	}

	/** @return the version the terminal has (null when it reported none) */
	public String getOldVer() {
		return oldVer;
	}

	/** @param oldVer the version the terminal has */
	public void setOldVer(String oldVer) {
		this.oldVer = oldVer;
	}

	/** @return the version offered */
	public String getNewVer() {
		return newVer;
	}

	/** @param newVer the version offered */
	public void setNewVer(String newVer) {
		this.newVer = newVer;
	}

	/** @return the bytes still to download */
	public double getDownloadSize() {
		return downloadSize;
	}

	/** @param downloadSize the bytes still to download */
	public void setDownloadSize(double downloadSize) {
		this.downloadSize = downloadSize;
	}
}
