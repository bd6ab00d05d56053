package com.evretec.smartposapi.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * 图片工具：缩放与转换为打印点阵
 */
public class BitmapUtils {

	/**
	 * 按比例缩放
	 *
	 * @param h the new height, or 0 to keep the aspect ratio
	 */
	public static Bitmap ratio(Bitmap bitmap, int w, int h) {
		if (h == 0) {
			h = Math.max(1, Math.round((float) bitmap.getHeight() * w / bitmap.getWidth()));
		}
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/**
	 * 拉伸到指定宽高
	 */
	public static Bitmap ratio2(Bitmap bitmap, int w, int h) {
		return Bitmap.createScaledBitmap(bitmap, w, h, false);
	}

	/**
	 * 转换为打印点阵：每段最多32行，每行48字节（384点），高位在左，1为黑
	 *
	 * @param leftOffset dots left blank before the image
	 * @param reverse    black and white swapped
	 * @param threshold  a pixel darker than this gray level (0..255) prints
	 */
	public static byte[][] drawPxPonit(Bitmap bitmap, int w, int h, int leftOffset, boolean reverse, int threshold) {
		byte[][] bands = new byte[(h + 31) / 32][];
		for (int b = 0; b < bands.length; b++) {
			int rows = Math.min(32, h - b * 32);
			bands[b] = new byte[rows * 48];
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < w && x + leftOffset < 384; x++) {
					int c = bitmap.getPixel(x, b * 32 + y);
					int a = Color.alpha(c);
					int gray = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
					gray = (gray * a + 255 * (255 - a)) / 255;
					if ((gray < threshold) != reverse) {
						int d = x + leftOffset;
						bands[b][y * 48 + d / 8] |= (byte) (0x80 >> (d % 8));
					}
				}
			}
		}
		return bands;
	}
}
