/*
 * Builds black-and-white barcode and QR bitmaps with zxing. Both builders go through encode, which
 * asks for UTF-8 and no margin and turns any encoder failure into null, and then paint each module
 * as opaque black or white. generateQRCode is Create2DCode with QR and error correction level M.
 */
package com.evretec.smartposapi.printer;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * 条码、二维码图片生成（zxing）
 */
public class GraphicsCodeUtils {

	/**
	 * 一维码，每个模块pxPerModule个像素
	 *
	 * @return the code h pixels high, or null when it is wider than maxW or can't be encoded
	 */
	public static Bitmap CreateOneDCodeByPixel(String content, int maxW, int h, BarcodeFormat format, int pxPerModule) {
		// A width of 0 lets the encoder return its smallest matrix, one column per module, and a
		// 1D code's columns are uniform, so reading row 0 is enough. For example, a 95-module code
		// at pxPerModule 2 is 190 pixels wide: it fits a maxW of 384 and returns null for a maxW
		// of 150.
		BitMatrix m = encode(content, format, 0, h, null);
		if (m == null || m.getWidth() * pxPerModule > maxW) {
			return null;
		}
		Bitmap bmp = Bitmap.createBitmap(m.getWidth() * pxPerModule, h, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < bmp.getWidth(); x++) {
			int c = m.get(x / pxPerModule, 0) ? 0xFF000000 : 0xFFFFFFFF;
			for (int y = 0; y < h; y++) {
				bmp.setPixel(x, y, c);
			}
		}
		return bmp;
	}

	/**
	 * 二维码，纠错级别M
	 */
	public static Bitmap generateQRCode(String content, int w, int h) {
		return Create2DCode(content, BarcodeFormat.QR_CODE, w, h, 1);
	}

	/**
	 * 按宽高生成条码图片
	 *
	 * @param ecLevel QR error correction: 0 L, 1 M, 2 Q, 3 H
	 * @return the code, or null when it can't be encoded
	 */
	public static Bitmap Create2DCode(String content, BarcodeFormat format, int w, int h, int ecLevel) {
		ErrorCorrectionLevel level = null;
		if (format == BarcodeFormat.QR_CODE) {
			// ecLevel is clamped to 0..3, so 5 gives H and -1 gives L; formats other than QR get
			// no level hint.
			level = new ErrorCorrectionLevel[]{ErrorCorrectionLevel.L, ErrorCorrectionLevel.M,
					ErrorCorrectionLevel.Q, ErrorCorrectionLevel.H}[Math.max(0, Math.min(3, ecLevel))];
		}
		BitMatrix m = encode(content, format, w, h, level);
		if (m == null) {
			return null;
		}
		Bitmap bmp = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				bmp.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
			}
		}
		return bmp;
	}

	private static BitMatrix encode(String content, BarcodeFormat format, int w, int h, ErrorCorrectionLevel level) {
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 0);
		if (level != null) {
			hints.put(EncodeHintType.ERROR_CORRECTION, level);
		}
		try {
			return new MultiFormatWriter().encode(content, format, w, h, hints);
		} catch (WriterException | IllegalArgumentException e) {
			return null;
		}
	}
}
