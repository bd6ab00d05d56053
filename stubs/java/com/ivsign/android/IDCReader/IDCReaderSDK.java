/*
 * Stand-in for the vendor's ID card photo decoder (a native library that turns the photo data of
 * a resident ID card into a bitmap), written for this project from its caller, IdCardReader.
 *
 * unpack() takes what IdCardReader hands over: a 10-byte frame prefix (AA AA AA 96 69, length,
 * 00 00 90), then the card record: text length (2 bytes, big-endian), photo length (2 bytes),
 * the text, the photo. The photo of the K21 stand-in's ID card is 1024 bytes of 32 x 32 grey
 * pixels; this decoder scales it to the card photo's size, 102 x 126, and writes it as a 24-bit
 * BMP at <external storage>/wltlib/zp.bmp, where the caller reads it. The key argument is not used.
 */
package com.ivsign.android.IDCReader;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class IDCReaderSDK {

	private static final int W = 102, H = 126, SIDE = 32;

	/**
	 * @return 0: the decoder is ready
	 */
	public static int Init() {
		return 0;
	}

	/**
	 * Decodes the photo of a card record and writes it to wltlib/zp.bmp on external storage.
	 *
	 * @param data the frame prefix and the card record
	 * @param key  the decoder's key (not used here)
	 * @return 1 on success; -1 for data that is not a card record; -2 when the file can't be written
	 */
	public static int unpack(byte[] data, byte[] key) {
		if (data == null || data.length < 14 || (data[0] & 0xFF) != 0xAA || (data[3] & 0xFF) != 0x96
				|| (data[4] & 0xFF) != 0x69) {
			return -1;
		}
		int textLen = ((data[10] & 0xFF) << 8) | (data[11] & 0xFF);
		int photoLen = ((data[12] & 0xFF) << 8) | (data[13] & 0xFF);
		int photo = 14 + textLen;
		if (photoLen != SIDE * SIDE || data.length < photo + photoLen) {
			return -1;
		}
		int rowLen = (W * 3 + 3) / 4 * 4;
		byte[] bmp = new byte[54 + rowLen * H];
		le(bmp, 0, 0x4D42, 2);
		le(bmp, 2, bmp.length, 4);
		le(bmp, 10, 54, 4);
		le(bmp, 14, 40, 4);
		le(bmp, 18, W, 4);
		le(bmp, 22, H, 4);
		le(bmp, 26, 1, 2);
		le(bmp, 28, 24, 2);
		le(bmp, 34, rowLen * H, 4);
		for (int y = 0; y < H; y++) {
			int row = 54 + (H - 1 - y) * rowLen; // BMP rows run bottom-up
			for (int x = 0; x < W; x++) {
				byte g = data[photo + (y * SIDE / H) * SIDE + x * SIDE / W];
				bmp[row + 3 * x] = g;
				bmp[row + 3 * x + 1] = g;
				bmp[row + 3 * x + 2] = g;
			}
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "wltlib");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "zp.bmp"))) {
			out.write(bmp);
		} catch (IOException e) {
			return -2;
		}
		return 1;
	}

	private static void le(byte[] b, int off, int v, int n) {
		for (int i = 0; i < n; i++) {
			b[off + i] = (byte) (v >> (8 * i));
		}
	}
}
