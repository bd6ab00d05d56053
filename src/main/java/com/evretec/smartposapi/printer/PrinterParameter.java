/*
 * A mutable pair: a printer parameter's type and its value.
 */
package com.evretec.smartposapi.printer;

/**
 * 打印机参数：类型（7 加热灰度）与取值
 */
public class PrinterParameter {
	public int parameterType;
	public int parameterNumber;
}
