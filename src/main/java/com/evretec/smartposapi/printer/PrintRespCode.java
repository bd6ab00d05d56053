package com.evretec.smartposapi.printer;

/**
 * 打印结果码
 */
public enum PrintRespCode {
	/** 打印成功 */
	Print_Success,
	/** 没有打印内容 */
	Print_NO_CONTENT,
	/** 打印机忙 */
	Printer_Busy,
	/** 打印失败 */
	Printer_Fail,
	/** 字库不存在 */
	Printer_NO_TTF,
	/** 缺纸 */
	Printer_PaperLack,
	/** 纸张类型错误 */
	Printer_PaperTypeError,
	/** 打印机过热 */
	Printre_TooHot,
	/** 电压过低 */
	Printer_Vol_TooLow,
	/** 图片过宽 */
	Printer_Bitmap_TooWide,
	/** 未知错误 */
	print_Unknow
}
