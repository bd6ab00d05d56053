/*
 * Font dot-matrix sizes, in order from 8 to 48 dots.
 */
package com.evretec.smartposapi.printer;

/**
 * 字体点阵大小：8、16、24、32、48点
 */
public enum FontLattice {
	EIGHT, SIXTEEN, TWENTY_FOUR, THIRTY_TWO, FORTY_EIGHT
}
