/*
 * Alignment choices for print entries, vertical ones included.
 */
package com.evretec.smartposapi.printer;

/**
 * 对齐方式
 */
public enum Align {
	LEFT, CENTER, RIGHT, TOP, BOTTOM
}
