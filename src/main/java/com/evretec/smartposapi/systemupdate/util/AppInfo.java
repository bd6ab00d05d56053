package com.evretec.smartposapi.systemupdate.util;

/**
 * 已安装应用信息
 * <p>A row of the app_info table: a program the update installed.
 */
public class AppInfo {

	private int id;
	private String programid;
	private String pkgname;
	private String type;
	private String version;
	private String paramVersion;
	private String mediaVersion;
	private String status;
	private String vsn;

	/** @return the row's id */
	public int getId() {
		return id;
	}

	/** @param id the row's id */
	public void setId(int id) {
		this.id = id;
	}

	/** @return the program (K21APP, OEM...) */
	public String getProgramid() {
		return programid;
	}

	/** @param programid the program (K21APP, OEM...) */
	public void setProgramid(String programid) {
		this.programid = programid;
	}

	/** @return the package name */
	public String getPkgname() {
		return pkgname;
	}

	/** @param pkgname the package name */
	public void setPkgname(String pkgname) {
		this.pkgname = pkgname;
	}

	/** @return the program's type ("3" a driver) */
	public String getType() {
		return type;
	}

	/** @param type the program's type ("3" a driver) */
	public void setType(String type) {
		this.type = type;
	}

	/** @return the installed version */
	public String getVersion() {
		return version;
	}

	/** @param version the installed version */
	public void setVersion(String version) {
		this.version = version;
	}

	/** @return the parameters' version */
	public String getParamVersion() {
		return paramVersion;
	}

	/** @param paramVersion the parameters' version */
	public void setParamVersion(String paramVersion) {
		this.paramVersion = paramVersion;
	}

	/** @return the media version (the package's size) */
	public String getMediaVersion() {
		return mediaVersion;
	}

	/** @param mediaVersion the media version (the package's size) */
	public void setMediaVersion(String mediaVersion) {
		this.mediaVersion = mediaVersion;
	}

	/** @return the status the server gave */
	public String getStatus() {
		return status;
	}

	/** @param status the status the server gave */
	public void setStatus(String status) {
		this.status = status;
	}

	/** @return the version number */
	public String getVsn() {
		return vsn;
	}

	/** @param vsn the version number */
	public void setVsn(String vsn) {
		this.vsn = vsn;
	}
}
