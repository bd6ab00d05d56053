/*
 * Holds shared settings: socket defaults, the frame head length and read chunk size that
 * ConnectionHelper uses, storage paths and name tags. Paths and tags are final, while ip, port,
 * timeout, retryNum and MODE are plain static fields that other code can reassign at run time.
 */
package com.evretec.smartposapi.systemupdate.util;

/**
 * 功能描述: 定义常量对象
 */
public class Constant {
    public static final String MTMS_XML = "";
    public static final String MTMS_YES = "YES";
    public static final String MTMS_NO = "";
    public static final String TMS = "01";
    public static final String TPDU = "";
    /**
     * Empty until some other code assigns it; port and timeout below are likewise only starting
     * values.
     */
    public static String ip = "";
    public static int port = 7080;
    public static int timeout = 10;
    public static int retryNum = 3;
    public static final int MSG_HEAD_LEN = 2;
    public static final int BUFFER_SIZE = 1024;

    //socsi素材文件配置文件
    public static final String OTG_PATH = "/storage/usbotg/init_project/data.project";
    //应用程序路径
    public static final String APP_PATH = "/mnt/sdcard/evretec_assistant/";
    //拷贝过来的app路径
    public static final String APP_PATH_SERVER = APP_PATH + "/verifi/";
    /**
     * Paths are joined by plain concatenation, so this one resolves to
     * /mnt/sdcard/evretec_assistant//verifi//lib/ with the doubled slashes kept.
     */
    public static final String APP_PATH_SERVER_LIB = APP_PATH_SERVER + "/lib/";
    public static final String APP_PATH_SERVER_LIB_ARM = APP_PATH_SERVER_LIB + "/arm/";
    public static final String APP_PACK = "evretec.middleware.apkverifyservice";


    //初始化签名
    public static final String KEY_PATH = APP_PATH_SERVER + "/key/";
    public static final String SRC_KEY_PATH = "/assets/";
    public static final String EVRETEC_CRT = "evretec.crt";
    public static final String CA_PK = "file:///android_asset/" + "ca_pk.key";


    //共享路径配置
    public static final String LIB_PATH = "/lib/armeabi-v7a/";
    public static final String SERVICE = "service";
    public static final String APP = "app";
    public static final String LOGO = "logo";
    public static final String ANIMATION = "animation";

    public static final String FILE = "file";


    //保存和  删除
    public static final String SAVE = "\0\0\0\0";
    public static final String DELETE = "delete";
    public static final String OTG_NMAE = "data.project";
    public static int MODE = 1;


    /**
     * Always returns an empty string.
     */
    public static String getRequestHead() {
        return "";
    }
}
