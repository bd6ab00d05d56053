package com.evretec.smartposapi.systemupdate.util;

/**
 * 下载与升级结果
 * <p>A row of the result_log table: the result of one download or update.
 */
public class ResultLog {

	private int id;
	private String jobid;
	private String programid;
	private String type;
	private String version;
	private String result;
	private String begintime;
	private String endtime;
	private String savePath;
	private String fileType;

	/** @return the row's id */
	public int getId() {
		return id;
	}

	/** @param id the row's id */
	public void setId(int id) {
		this.id = id;
	}

	/** @return the server's job */
	public String getJobid() {
		return jobid;
	}

	/** @param jobid the server's job */
	public void setJobid(String jobid) {
		this.jobid = jobid;
	}

	/** @return the program */
	public String getProgramid() {
		return programid;
	}

	/** @param programid the program */
	public void setProgramid(String programid) {
		this.programid = programid;
	}

	/** @return the program's type */
	public String getType() {
		return type;
	}

	/** @param type the program's type */
	public void setType(String type) {
		this.type = type;
	}

	/** @return the version */
	public String getVersion() {
		return version;
	}

	/** @param version the version */
	public void setVersion(String version) {
		this.version = version;
	}

	/** @return "0" done, "1" failed */
	public String getResult() {
		return result;
	}

	/** @param result "0" done, "1" failed */
	public void setResult(String result) {
		this.result = result;
	}

	/** @return when it began, yyyyMMddHHmmss */
	public String getBegintime() {
		return begintime;
	}

	/** @param begintime when it began, yyyyMMddHHmmss */
	public void setBegintime(String begintime) {
		this.begintime = begintime;
	}

	/** @return when it ended, yyyyMMddHHmmss */
	public String getEndtime() {
		return endtime;
	}

	/** @param endtime when it ended, yyyyMMddHHmmss */
	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	/** @return the downloaded file ("-1": the mirror has no such package) */
	public String getSavePath() {
		return savePath;
	}

	/** @param savePath the downloaded file ("-1": the mirror has no such package) */
	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	/** @return the downloaded file's type (its suffix: bin, zip) */
	public String getFileType() {
		return fileType;
	}

	/** @param fileType the downloaded file's type (its suffix: bin, zip) */
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
}
