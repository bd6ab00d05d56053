/*
 * Font families a text entry can name for its characters.
 */
package com.evretec.smartposapi.printer;

/**
 * 字体类型
 */
public enum FontType {
	DEFAULT, SIMKAI, SIMSUM, FZZDX, MSGOTHIC, MSYH, IMPACT_REGULAR, AVENIR_NEXT_CONDENSED_BLOD, APP_SELF_DEFINE
}
