package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;
import android.util.Log;

import com.evretec.smartposapi.systemupdate.util.oem.bean.XmlFiles;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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

	/**
	 * Reads an OEM package's command.xml: a root element holding one element {@code <file>} per
	 * step, with the attributes type (delete, animation, logo, file, app, service), path (the file
	 * in the package, or for delete the path under /oem/) and destPath (where it goes), e.g.
	 * {@code <command><file type="file" path="files/a.txt" destPath="/oem/a.txt"/></command>}.
	 *
	 * @param xmlPath the command.xml
	 * @param context the caller's context
	 * @return the steps in order, or null when the file is absent or unreadable
	 */
	public List<XmlFiles> getFiles(String xmlPath, Context context) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(xmlPath));
			NodeList nodes = doc.getElementsByTagName("file");
			List<XmlFiles> files = new ArrayList<XmlFiles>();
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				XmlFiles f = new XmlFiles();
				f.setType(e.getAttribute("type"));
				f.setPath(e.getAttribute("path"));
				f.setDestPath(e.getAttribute("destPath"));
				files.add(f);
			}
			return files;
		} catch (Exception e) {
			Log.e(TAG, "getFiles: " + e);
			return null;
		}
	}
}
