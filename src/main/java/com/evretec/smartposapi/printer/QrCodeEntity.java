package com.evretec.smartposapi.printer;

/**
 * 二维码条目
 */
public class QrCodeEntity {
	/** 左偏移 */
	public int leftOffset;
	public int width;
	public int height;
	/** 纠错级别：0 L, 1 M, 2 Q, 3 H */
	public int errorCorrectionLevel = 2;
	/** 二维码内容 */
	public String barcode;
}
