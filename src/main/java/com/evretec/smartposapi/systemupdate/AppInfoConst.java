/*
 * Holds the identifiers and fixed values the update code uses to name components. These are ID
 * strings for the main app, the MTMS client, the ROM and each hardware driver, plus package and
 * activity names, MTMS log paths, and type and status codes. The static map turns a component ID
 * into a Chinese display label. Its keys are the ID constants themselves, so a new component needs
 * both a constant and a put to get a label. An ID without an entry, such as OEM_DRIVER, makes get
 * return null.
 */
package com.evretec.smartposapi.systemupdate;

import java.util.HashMap;
import java.util.Map;

public class AppInfoConst {
	/**
	 * The map is filled by an instance initializer in an anonymous HashMap subclass, which is why
	 * it carries a serialVersionUID. The constants it reads are declared further down, but they
	 * are compile-time constant strings, so their values are already fixed when this initializer
	 * runs. The map is public and mutable, so any caller can add or replace labels.
	 */
	public static final Map<String, String> map = new HashMap<String, String>(){
		
		private static final long serialVersionUID = 2532617323748845335L;

		{
			put(AppInfoConst.MASTERAPP, "主应用");
			put(AppInfoConst.MTMS, "MTMS客户端应用");
			put(AppInfoConst.PRINTER_DRIVER, "打印机驱动");
			put(AppInfoConst.MAG_CARD_READER_DRIVER, "磁条卡刷卡器驱动");
			put(AppInfoConst.PINPAD_DRIVER, "密码键盘驱动");
			put(AppInfoConst.IC_CARD_READER_DRIVER, "IC卡驱动");
			put(AppInfoConst.CPU_CARD_DRIVER, "CPU卡驱动");
			put(AppInfoConst.RF_CARD_READER_DRIVER, "RF射频卡驱动");
			put(AppInfoConst.PSAM_READER_DRIVER, "PSAM卡驱动");
			put(AppInfoConst.MODULE_3G_DRIVER, "3G模块驱动");
			put(AppInfoConst.CAMERA_DRIVER, "摄像头驱动");
			put(AppInfoConst.SCANNER_DRIVER, "扫描头驱动");
			put(AppInfoConst.WIRELESS_DRIVER, "无线网络驱动");
			put(AppInfoConst.GPS_DRIVER, "GPS驱动");
			put(AppInfoConst.BLUETOOTH_DRIVER, "蓝牙驱动");
			put(AppInfoConst.NG_ID_CARD_DRIVER, "二代身份证驱动");
			
			// Unlike the numbered drivers, the input method ID is "DR20".
			put(AppInfoConst.INPUT_METHOD_DRIVER, "输入法驱动");
			put(AppInfoConst.SIGNATURE_DRIVER, "签名驱动");
			put(AppInfoConst.SCREEN_DRIVER, "液晶屏驱动");
			put(AppInfoConst.WATCH_DOG_DRIVER, "系统监控驱动");
			put(AppInfoConst.UPDATEMID2_DRIVER, "二次开发平台驱动");
			put(AppInfoConst.MIDDLE_WIRE_DRIVER,"中间层组件驱动");
			put(AppInfoConst.MIDDLE_WIRE_DRIVER,"中间层组件驱动");
			put(AppInfoConst.K21APP_DRIVER, "K21应用驱动");
			put(AppInfoConst.K21SYS_DRIVER, "K21系统驱动");
			
			// The gap between "Android" and "ROM" is a full-width space, so any text compared
			// against this label must use the same character.
			put(AppInfoConst.ROM_DRIVER, "Android　ROM");
		}
	};
	/** 
	 * 主应用
	 */
	public static final String MASTERAPP = "MAIN";
	
	/**
	 * No label is registered in map for this ID.
	 */
	public static final String OEM_DRIVER="OEM";
	
	/** 
	 * 主应用包名
	 */
	public static String MASTERAPP_PKGNAME = "com.centerm.zjrc";
	/**
	 * This field and the two package and activity fields beside it are not final, so callers can
	 * change them at runtime and every later reader sees the new value.
	 */
	public static  String MASTERAPP_PKGNAME_COMMON= "com.centerm.zjrc";
	/**
	 * 主Activity
	 */
	public static String MASTERAPP_ACTIVITYS_COMMON = "com.centerm.zjrc.activity.AdActivity,com.centerm.zjrc.activity.MainActivity";
	/** 
	 * MTMS
	 */
	public static final String MTMS = "MTMS";
	/** 
	 * Android ROM
	 */
	public static final String ROM_DRIVER = "ROM";
	/** 
	 * MTMS包名
	 */
	public static final String MTMS_PKGNAME = "com.evretec.mtms";
	/** 
	 * MTMS守护进程包名
	 */
	public static final String MTMS_DAEMON_PKGNAME = "com.evretec.mtms.daemon";
	/** 
	 * MTMS守护进程名
	 */
	public static final String MTMS_DAEMON = "com.evretec.mtms.daemon";
	
	
	/** 
	 * 打印机驱动
	 */
	public static final String PRINTER_DRIVER = "01";
	/** 
	 * 磁条卡刷卡器驱动
	 */
	public static final String MAG_CARD_READER_DRIVER = "02";
	/** 
	 * 密码键盘驱动
	 */
	public static final String PINPAD_DRIVER = "03";
	/** 
	 * IC卡驱动
	 */
	public static final String IC_CARD_READER_DRIVER = "04";
	/** 
	 * CPU卡驱动
	 */
	public static final String CPU_CARD_DRIVER = "05";
	/** 
	 * RF射频卡驱动
	 */
	public static final String RF_CARD_READER_DRIVER = "06";
	/** 
	 * PSAM卡驱动
	 */
	public static final String PSAM_READER_DRIVER = "07";
	/** 
	 * 3G模块驱动
	 */
	public static final String MODULE_3G_DRIVER = "08";
	/** 
	 * 摄像头驱动
	 */
	public static final String CAMERA_DRIVER = "09";
	/** 
	 * 扫描头驱动
	 */
	public static final String SCANNER_DRIVER = "10";
	/** 
	 * 无线网络驱动
	 */
	public static final String WIRELESS_DRIVER = "11";
	/** 
	 * GPS驱动
	 */
	public static final String GPS_DRIVER = "12";
	/** 
	 * 蓝牙驱动
	 */
	public static final String BLUETOOTH_DRIVER = "13";
	/** 
	 * 二代身份证驱动
	 */
	public static final String NG_ID_CARD_DRIVER = "14";
	
	/** 
	 * Launcher包名
	 */
	public static final String LAUNCHER_PKGNAME = "com.android.launcher3";
	/** 
	 * 输入法驱动
	 */
	public static final String INPUT_METHOD_DRIVER = "DR20"; 
	/** 
	 * settings包名
	 */
	public static final String SETTINGS_PKGNAME = "com.android.settings";
	/** 
	 * 签名驱动
	 */
	public static final String SIGNATURE_DRIVER = "16"; 
	/** 
	 * 液晶屏驱动
	 */
	public static final String SCREEN_DRIVER = "17"; 
	/** 
	 * 系统监控驱动
	 */
	public static final String WATCH_DOG_DRIVER = "18"; 
	/** 
	 * 二次开发平台驱动
	 */
	public static final String UPDATEMID2_DRIVER = "21"; 
	/**
	 *  中间层组件驱动
	 */
	public static final String MIDDLE_WIRE_DRIVER = "99";
	
	/** 
	 * K21 应用驱动
	 */
	public static final String K21APP_DRIVER = "K21APP"; 
	
	/** 
	 * K21 系统驱动
	 */
	public static final String K21SYS_DRIVER = "K21SYS"; 
	
	/** 
	 * MTMS日志文件
	 */
	public static final String LOG_PATH = "/mnt/sdcard/mtms_log/mtms.log";
	/** 
	 * MTMS日志目录
	 */
	public static final String LOG_PATH_DIR = "/mnt/sdcard/mtms_log/";
	/** 
	 * MTMS日志目录备份
	 */
	public static final String LOG_PATH_DIR_BAK = "/mnt/sdcard/mtms_log_bak/";
	
	/** 
	 * 类型_监控
	 */
	public static final String TYPE_CONTRL = "1";
	/** 
	 * 类型_通用
	 */
	public static final String TYPE_GENE = "2";
	/** 
	 * 类型_驱动
	 */
	public static final String TYPE_DRIVE = "3";
	/** 
	 * 类型_应用
	 */
	public static final String TYPE_MTMS = "0";
	/** 
	 * 状态_无升级标识
	 */
	public static final String STATUS_NOMOR = "1";
	/** 
	 * 状态_在升级名单中但禁止标志
	 */
	public static final String STATUS_FORBI = "2";
	/** 
	 * 状态_被升级标志
	 */
	public static final String STATUS_DELETE = "3";
}
