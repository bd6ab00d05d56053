package com.evretec.smartposapi.systemupdate.util.oem.bean;

/**
 * OEM包命令项
 * <p>One entry of an OEM package's command.xml (see RedFileXMLUtil.getFiles).
 */
public class XmlFiles {

	private String type;
	private String path;
	private String destPath;

	/** @return delete, animation, logo, file, app or service */
	public String getType() {
		return type;
	}

	/** @param type delete, animation, logo, file, app or service */
	public void setType(String type) {
		this.type = type;
	}

	/** @return the file in the package (relative), or for delete the path under /oem/ */
	public String getPath() {
		return path;
	}

	/** @param path the file in the package, or for delete the path under /oem/ */
	public void setPath(String path) {
		this.path = path;
	}

	/** @return where the file goes */
	public String getDestPath() {
		return destPath;
	}

	/** @param destPath where the file goes */
	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}
}
