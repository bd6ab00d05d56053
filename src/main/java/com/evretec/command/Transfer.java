/*
 * Routes command exchanges with a serial-connected module to one of two transports and turns
 * transport failures into SDKException codes. bindService must run first. It looks up the
 * SoSDKService system service and sets isSupport only when that service's API version is above
 * 0.9.5 and the command driver package is not at version code 5 or 6. Every other method asks
 * getCommandTransfer, which returns the remote CommandTransfer only while isSupport is true;
 * otherwise the call goes to the TransferPort singleton. translate and translateForEcho are
 * synchronized on the one shared instance, so only one of those exchanges runs at a time.
 */
package com.evretec.command;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import com.evretec.SoSDKManager;
import com.evretec.aidl.command.CommandTransfer;
import com.evretec.aidl.command.TransferResult;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.terminal.TerminalManager;

import java.io.IOException;

/**
 * 串口数据交换接口
 * <p> k21a需要安装sos软件，通过aidl传送消息，否则使用字节流数据进行传送
 */
public class Transfer {

    /**
     * 服务名称
     */
    private final static String SERVICE_NAME = "SoSDKService";

    private final String TAG="Transfer";

    /**
     * Set by bindService; isSupport is set to true only in the branch where this lookup returned
     * non-null.
     */
    private SoSDKManager sdkManager = null;

    /**
     * Kept from the last bindService call and used for the driver package version lookup.
     */
    private Context mContext = null;

    /**
     * Chooses the transport: true sends through the remote command service, false through
     * TransferPort. It stays false until bindService shows support, so calls made before binding
     * use the TransferPort path.
     */
    private boolean isSupport = false;

    /**
     * 只发送
     */
    public final static int TRANS_TYPE_ONLY_SEND = 1;

    /**
     * 只接收
     */
    public final static int TRANS_TYPE_ONLY_READ = 2;

    /**
     * 发送接收
     */
    public final static int TRANS_TYPE_SEND_READ = 0;

    /**
     * 无需登录发送接收
     */
    public final static int TRANS_TYPE_SEND_READ_NOT_LOGIN = 3;

    /**
     * 执行命令成功
     */
    private final int EXECUTE_ID_SUCCESS = 0;

    /**
     * 执行命令失败
     */
    private final int EXECUTE_ID_CMD_ERROR = -1;

    /**
     * LRC计算失败
     */
    private final int EXECUTE_ID_LRC_ERROR = -2;


    /**
     * 数据返回ETX错误
     */
    private final int EXECUTE_ID_COMMUNICATE_ERROR_ETX_ERROR = -4;

    /**
     * 数据返回STX错误
     */
    private final int EXECUTE_ID_COMMUNICATE_ERROR_STX_ERROR = -5;

    /**
     * 与PINPAD通信超时错误
     */
    private final int EXECUTE_ID_COMMUNICATE_ERROR_TIMEOUT = -6;

    /**
     * 输入、输出流读取数据错误
     */
    private final int EXECUTE_ID_COMMUNICATE_ERROR_IO_ERROR = -7;

    /**
     * 其他异常错误
     */
    private final int EXECUTE_ID_COMMUNICATE_ERROR_OTHER_ERROR = -8;

    /**
     * 多次执行多个命令，丢失数据错误
     */
    private final int EXECUTE_ID_COMMUNICATE_ERROR_LOST_DATA = -9;

    /**
     * 登陆错误
     */
    private final int EXECUTE_ID_COMMUNICATE_ERROR_LOGIN_FAIL = -10;

    /**
     * Lazily created singleton shared by all callers, including AbstractCommand.translateOk.
     */
    private static Transfer self = null;

    /**
     * Private so that getInstance is the only way to obtain the instance.
     */
    private Transfer() {
    }


    /**
     * 获取单例
     *
     * @return
     */
    public static Transfer getInstance() {
        // The unlocked check avoids synchronizing once the instance exists; the second check
        // inside the lock stops two threads that both saw null from creating two instances.
        if (self == null) {
            synchronized (Transfer.class) {
                if (self == null) {
                    self = new Transfer();
                }
            }
        }
        return self;
    }


    /**
     * 绑定服务AIDL
     *
     * @param mContext
     */
    public void bindService(Context mContext) {
        // A null context leaves the previous sdkManager and isSupport untouched.
        this.mContext = mContext;
        if (this.mContext != null) {
            try {
                if ((sdkManager = (SoSDKManager) this.mContext
                        .getSystemService(SERVICE_NAME)) != null) {
                    String soSDKApiVersion = sdkManager.getSoSDKApiVersion();
                    // The API version must be strictly newer than these three components to count
                    // as supported.
                    int[] targetInt = {0,9,5};
                    String[] apils = soSDKApiVersion.split("\\.");
                    int applen = apils.length;
                    int targetLen = targetInt.length;
                    // A version string that does not split into exactly three dot-separated parts
                    // leaves isSupport unchanged.
                    if(applen==targetLen){
                        //判断软件包版本
                        int versionCode = getVersionCode(this.mContext, "com.evretec.smartposcommanddriver");
                        Log.d(TAG,"versionCode ="+versionCode);
                        // Driver version codes 5 and 6 are excluded whatever the API version says;
                        // a missing package gives -1 from getVersionCode and goes on to the
                        // comparison.
                        if(versionCode == 5 || versionCode == 6){
                            isSupport = false;
                        }else {
                            isSupport = false;
                            // Compares parts from the left: the first larger part sets true, the
                            // first smaller part sets false, and equal parts move on. For example
                            // 0.10.0 passes at the second part (10 > 9), 0.9.4 fails at the third,
                            // and 0.9.5 itself ends the loop with false.
                            for (int i = 0; i < targetLen; i++) {
                                int currentVal = Integer.valueOf(apils[i]);
                                if (currentVal > targetInt[i]) {
                                    isSupport = true;
                                    break;
                                } else {
                                    if (currentVal == targetInt[i]) {
                                        isSupport = false;
                                    } else if (currentVal < targetInt[i]) {
                                        isSupport = false;
                                        break;
                                    }
                                }
                            }
                            Log.d(TAG,"isSupport com.evretec.smartposcommanddriver:"+isSupport);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure here is only logged, for example a non-numeric version part that
                // makes Integer.valueOf throw; isSupport keeps the value it held when the
                // exception occurred.
                e.printStackTrace();
            }
        }
	}


	/**
	 * Returns the installed package's versionCode, or -1 when the package is not found.
	 */
	public int getVersionCode(Context context,String pkgName) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			return -1;
		}
		return packageInfo.versionCode;
	}

    /**
     * 发送数据,并返回响应
     *
     * @param trans_type  参考TRANS_TYPE_
     * @param sendMessage 需要发送的数据
     * @param timeout     等待响应的毫秒数
     * @return 返回响应结果
     * @throws SDKException
     */
    public synchronized TransferResult2 translate(byte[] sendMessage, byte[] param, int timeout, int trans_type) throws SDKException {
        TransferResult2 ret_value = null;
        // While TerminalManager reports an update in progress, every exchange except
        // TRANS_TYPE_SEND_READ_NOT_LOGIN is answered locally with response code 72, and nothing is
        // sent.
        if (TerminalManager.getInstance().isOnUpdateK21() && trans_type != TRANS_TYPE_SEND_READ_NOT_LOGIN) {
            ret_value = new TransferResult2().setRespCode("72");
        } else {
            // getCommandTransfer is called again on the next line, so each call asks sdkManager
            // for the service afresh.
            if (getCommandTransfer() != null) {
                try {
                    TransferResult ret = getCommandTransfer().translate(sendMessage, param, timeout, trans_type);
                    // A nonzero execute id becomes an SDKException carrying the matching
                    // COMMUNICATE_ERROR code instead of a result.
                    if (ret.getExecuteId() != EXECUTE_ID_SUCCESS) {
                        String retCode = SDKException.COMMUNICATE_ERROR_OTHER[0];
                        // Ids without a case of their own, such as the login failure id -10, keep
                        // COMMUNICATE_ERROR_OTHER, and the lost-data id maps to that same code;
                        // for example an execute id of -6 throws with COMMUNICATE_ERROR_TIMEOUT.
                        switch (ret.getExecuteId()) {
                            case EXECUTE_ID_CMD_ERROR:
                                retCode = SDKException.COMMUNICATE_ERROR_BACK_CMD_ERROR[0];
                                break;
                            case EXECUTE_ID_LRC_ERROR:
                                retCode = SDKException.COMMUNICATE_ERROR_LRC_ERROR[0];
                                break;
                            case EXECUTE_ID_COMMUNICATE_ERROR_ETX_ERROR:
                                retCode = SDKException.COMMUNICATE_ERROR_ETX_ERROR[0];
                                break;
                            case EXECUTE_ID_COMMUNICATE_ERROR_STX_ERROR:
                                retCode = SDKException.COMMUNICATE_ERROR_STX_ERROR[0];
                                break;
                            case EXECUTE_ID_COMMUNICATE_ERROR_TIMEOUT:
                                retCode = SDKException.COMMUNICATE_ERROR_TIMEOUT[0];
                                break;
                            case EXECUTE_ID_COMMUNICATE_ERROR_IO_ERROR:
                                retCode = SDKException.COMMUNICATE_ERROR_IO_ERROR[0];
                                break;
                            case EXECUTE_ID_COMMUNICATE_ERROR_OTHER_ERROR:
                                retCode = SDKException.COMMUNICATE_ERROR_OTHER[0];
                                break;
                            case EXECUTE_ID_COMMUNICATE_ERROR_LOST_DATA:
                                retCode = SDKException.COMMUNICATE_ERROR_OTHER[0];
                                break;
                            default:
                                break;
                        }
                        throw new SDKException(retCode);
                    }
                    // On success all four fields are copied into a TransferResult2, the same type
                    // the TransferPort path returns.
                    ret_value = new TransferResult2();
                    ret_value.setExecuteId(ret.getExecuteId());
                    ret_value.setParams(ret.getParams());
                    ret_value.setRespCmd(ret.getRespCmd());
                    ret_value.setRespCode(ret.getRespCode());
                } catch (RemoteException e) {
                    // A failed binder call does not throw here. It returns a result whose response
                    // code is COMMUNICATE_ERROR_OTHER, and callers that compare against the OK
                    // code, as translateOk does, reject that result.
                    e.printStackTrace();
                    ret_value = new TransferResult2()
                            .setRespCode(SDKException.COMMUNICATE_ERROR_OTHER[0]);
                }
            } else {
                // Without the remote service, the same arguments, including trans_type, go to
                // TransferPort.
                ret_value = TransferPort.getInstance().translate(sendMessage, param, timeout, trans_type);
            }
        }
        return ret_value;
    }

    /**
     * 启用自定义波特率
     */
    public void setCustomBaudrateModel() {
        // The baud, connect and write methods all follow one rule: they use TransferPort when no
        // remote service is available and the remote command service otherwise, and a
        // RemoteException is only logged.
        if (getCommandTransfer() == null) {
            TransferPort.getInstance().enableFixedBaud();
        } else {
            try {
                getCommandTransfer().setCustomBaudrateModel();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 启用常规波特率
     */
    public void setNormalBaudrateModel() {
        if (getCommandTransfer() == null) {
            TransferPort.getInstance().disableFixedBaud();
        } else {
            try {
                getCommandTransfer().setNormalBaudrateModel();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 开启k21，设置串口波特率
     *
     * @param baudrate 波特率
     */
    public void connect(int baudrate) {
        if (getCommandTransfer() == null) {
            TransferPort.getInstance().openPort(baudrate);
        } else {
            try {
                getCommandTransfer().connectK21(baudrate);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 直接发送数据
     *
     * @param data 发送数据
     */
    public void write(byte[] data) {
        // An IOException from the port and a RemoteException from the service are both only
        // logged, so the caller gets no signal that a write failed.
        if (getCommandTransfer() == null) {
            try {
                TransferPort.getInstance().write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                getCommandTransfer().write(data);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * k21a 命令执行
     *
     * @return
     */
    private CommandTransfer getCommandTransfer() {
        // A RemoteException from the lookup is logged and null is returned, which sends the caller
        // down the TransferPort path for that call.
        if (isSupport) {
            try {
                return sdkManager.getK21CommandService();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 发送数据,用于回显测试
     *
     * @return
     * @throws SDKException
     */
    public synchronized TransferResult2 translateForEcho(byte[] sendMessage, byte[] param, int timeout) throws SDKException {
        TransferResult2 ret_value = null;
        // Unlike translate, this path neither checks TerminalManager's update state nor takes a
        // trans_type, and on the port side it calls transmit instead of translate.
        if (getCommandTransfer() == null) {
            ret_value = TransferPort.getInstance().transmit(sendMessage, param, timeout);
        } else {
            try {
                TransferResult ret = getCommandTransfer().translateForEcho(sendMessage, param, timeout);
                // Execute ids map to the same exception codes as in translate.
                if (ret.getExecuteId() != EXECUTE_ID_SUCCESS) {
                    String retCode = SDKException.COMMUNICATE_ERROR_OTHER[0];
                    switch (ret.getExecuteId()) {
                        case EXECUTE_ID_CMD_ERROR:
                            retCode = SDKException.COMMUNICATE_ERROR_BACK_CMD_ERROR[0];
                            break;
                        case EXECUTE_ID_LRC_ERROR:
                            retCode = SDKException.COMMUNICATE_ERROR_LRC_ERROR[0];
                            break;
                        case EXECUTE_ID_COMMUNICATE_ERROR_ETX_ERROR:
                            retCode = SDKException.COMMUNICATE_ERROR_ETX_ERROR[0];
                            break;
                        case EXECUTE_ID_COMMUNICATE_ERROR_STX_ERROR:
                            retCode = SDKException.COMMUNICATE_ERROR_STX_ERROR[0];
                            break;
                        case EXECUTE_ID_COMMUNICATE_ERROR_TIMEOUT:
                            retCode = SDKException.COMMUNICATE_ERROR_TIMEOUT[0];
                            break;
                        case EXECUTE_ID_COMMUNICATE_ERROR_IO_ERROR:
                            retCode = SDKException.COMMUNICATE_ERROR_IO_ERROR[0];
                            break;
                        case EXECUTE_ID_COMMUNICATE_ERROR_OTHER_ERROR:
                            retCode = SDKException.COMMUNICATE_ERROR_OTHER[0];
                            break;
                        case EXECUTE_ID_COMMUNICATE_ERROR_LOST_DATA:
                            retCode = SDKException.COMMUNICATE_ERROR_OTHER[0];
                            break;
                        default:
                            break;
                    }
                    throw new SDKException(retCode);
                }
                ret_value = new TransferResult2();
                ret_value.setExecuteId(ret.getExecuteId());
                ret_value.setParams(ret.getParams());
                ret_value.setRespCmd(ret.getRespCmd());
                ret_value.setRespCode(ret.getRespCode());
            } catch (RemoteException e) {
                // A RemoteException is only logged here and the method returns null, where
                // translate instead returns a result carrying an error code.
                e.printStackTrace();
            }
        }
        return ret_value;
    }
}
