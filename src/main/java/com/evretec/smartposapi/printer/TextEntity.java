/*
 * Describes one text print entry as public mutable fields whose defaults make a left-aligned
 * 24-dot line in the default fonts, at scale 1, followed by a new line. The English size, typeface
 * and scale fields fall back to the Chinese ones when left at null or -1.
 */
package com.evretec.smartposapi.printer;

import android.graphics.Typeface;

/**
 * 文本打印条目
 */
public class TextEntity {
	public String text = "";
	/** 中文（码点≥255）字体 */
	public FontType chnFontType = FontType.DEFAULT;
	/** 英文（码点<255）字体 */
	public FontType engFontType = FontType.DEFAULT;
	/** 中文字体大小 */
	public FontLattice fontsize = FontLattice.TWENTY_FOUR;
	/** 英文字体大小，null时同fontsize */
	public FontLattice engfontsize = null;
	/** 自定义字体，非null时代替字体类型 */
	public Typeface chnFontTypeface = null;
	public Typeface engFontTypeface = null;
	public Align align = Align.LEFT;
	public boolean isBoldFont = false;
	public boolean isUnderLined = false;
	public boolean isItalic = false;
	/** 与下一个条目之间换行 */
	public boolean newline = true;
	/** false时与上一行共用一行 */
	public boolean isLineBreak = true;
	/** 宽、高倍数 */
	public float multipleWidth = 1;
	public float multipleHeight = 1;
	/** 英文宽、高倍数，-1 同中文 */
	public float engMultipeWidth = -1;
	public float engMultipeHeight = -1;
	/** 左偏移 */
	public int offset = 0;
	/** 删除线：0 无，1 实线，2 虚线 */
	public int lineThrough = 0;

	/**
	 * Keeps every field at its default.
	 */
	public TextEntity() {
	}

	public TextEntity(String text, FontLattice fontsize, boolean isBoldFont, Align align) {
		this.text = text;
		this.fontsize = fontsize;
		this.isBoldFont = isBoldFont;
		this.align = align;
	}

	public TextEntity(String text, FontType chnFontType, FontType engFontType, FontLattice fontsize,
			boolean isBoldFont, Align align, boolean newline) {
		// Chains to the four-argument constructor, so text, size, bold and alignment are set
		// before the fonts and newline.
		this(text, fontsize, isBoldFont, align);
		this.chnFontType = chnFontType;
		this.engFontType = engFontType;
		this.newline = newline;
	}
}
