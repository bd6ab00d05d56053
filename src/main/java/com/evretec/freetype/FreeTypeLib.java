package com.evretec.freetype;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;

/**
 * 点阵字库：从TTF生成单色字模
 * <p>One face at a time. A glyph of size dots is size x size bits, row-major, MSB left; a code
 * point below 255 is drawn within the left size/2 columns.
 */
public class FreeTypeLib {

	private Typeface face = null;

	/**
	 * 加载字库，先释放之前的字库
	 *
	 * @return 0 when the TTF loaded, -1 otherwise
	 */
	public int init(String path) {
		deinit();
		if (path == null || !new File(path).isFile()) {
			return -1;
		}
		try {
			face = Typeface.createFromFile(path);
		} catch (RuntimeException e) {
			return -1;
		}
		return 0;
	}

	/**
	 * 释放字库
	 */
	public void deinit() {
		face = null;
	}

	/**
	 * @return the glyph as size*size/8 bytes, or null without a loaded face
	 */
	public byte[] getCharMonoBitmap(int codePoint, int size) {
		if (face == null) {
			return null;
		}
		String s = new String(Character.toChars(codePoint));
		int cell = codePoint < 255 ? size / 2 : size;
		Paint paint = new Paint();
		paint.setTypeface(face);
		paint.setTextSize(size);
		paint.setColor(Color.BLACK);
		float w = paint.measureText(s);
		if (w > cell) {
			paint.setTextScaleX(cell / w);
		}
		Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		new Canvas(bmp).drawText(s, 0, size - paint.getFontMetrics().descent, paint);
		byte[] glyph = new byte[size * size / 8];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < cell; x++) {
				if (Color.red(bmp.getPixel(x, y)) < 128) {
					int bit = y * size + x;
					glyph[bit / 8] |= (byte) (0x80 >> (bit % 8));
				}
			}
		}
		return glyph;
	}
}
