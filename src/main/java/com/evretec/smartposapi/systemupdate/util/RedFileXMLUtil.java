package com.evretec.smartposapi.systemupdate.util;

import android.util.Log;

import org.w3c.dom.Document;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * OEM配置文件解析
 */
public class RedFileXMLUtil {

	private static final String TAG = RedFileXMLUtil.class.getSimpleName();

	/**
	 * Reads the OEM partition's version, the text of the root element of its version file, e.g.
	 * {@code <OemVersion>V1.0.2_20200101</OemVersion>}.
	 *
	 * @param xmlPath the version file, e.g. /oem/OemVersion.xml
	 * @return the version, or "" when the file is absent or unreadable
	 */
	public static String getOemVersionStr(String xmlPath) {
		File f = new File(xmlPath);
		if (!f.isFile()) {
			return "";
		}
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
			return doc.getDocumentElement().getTextContent().trim();
		} catch (Exception e) {
			Log.e(TAG, "getOemVersionStr: " + e);
			return "";
		}
	}
}
