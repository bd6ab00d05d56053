package com.evretec.utils;

/**
 * 通用工具（金额等）
 */
public class CommonUtil {
}
