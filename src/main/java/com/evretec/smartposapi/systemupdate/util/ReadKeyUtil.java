package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;

import com.evretec.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 根公钥读取
 */
public class ReadKeyUtil {

	/**
	 * @return the CA's public key, the text of the app's asset named by Constant.CA_PK (a PEM
	 *         "PUBLIC KEY"), or "" when it can't be read
	 */
	public static String readKey(Context context) {
		String name = Constant.CA_PK.substring(Constant.CA_PK.lastIndexOf('/') + 1);
		try (InputStream in = context.getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileUtils.copy(in, out);
			return new String(out.toByteArray(), StandardCharsets.US_ASCII);
		} catch (Exception e) {
			return "";
		}
	}
}
