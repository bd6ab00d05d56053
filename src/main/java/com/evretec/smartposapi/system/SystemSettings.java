/*
 * Forwards device key and status bar settings to an SDK manager obtained from the Android system
 * service named in SERVICE_NAME, through one process-wide instance. init must run first: until the
 * manager is stored, the back-key methods report CODE_ERROR_NOSUPPORT and the other methods fail
 * inside their try blocks and report CODE_ERROR_EXCEPTION. Getters map the boolean reply to
 * CODE_STATE_TRUE or CODE_STATE_FALSE, setters answer CODE_SET_STATE_TRUE, and any thrown
 * exception is printed and turned into CODE_ERROR_EXCEPTION. Only the back-key pair first checks
 * the service's API version through supportVersion.
 */
package com.evretec.smartposapi.system;

import android.content.Context;

import com.evretec.SoSDKManager;
import com.evretec.command.Transfer;

/**
 * 系统设置类
 */
public class SystemSettings {
	private final String TAG = "SystemSettings";

	/**
	 * Stays null until init stores it; supportVersion and every get and set method go through it.
	 */
	private SoSDKManager sdkManager = null;
	private Context mContext = null;
	/**
	 * Lowest service API version, compared part by part in supportVersion, that the back-key
	 * methods accept.
	 */
	private final int[] VERSION_101 = { 1, 0, 1 };
	private final int[] VERSION_095 = { 0, 9, 5 };
	/**
	 * 状态为真
	 */
	public final static int CODE_STATE_TRUE = 1;
	/**
	 * 状态为假
	 */
	public final static int CODE_STATE_FALSE = 0;
	/**
	 * 接口返回为真
	 */
	public final static int CODE_SET_STATE_TRUE = 1;
	/**
	 * 基准错误
	 */
	public final static int CODE_ERROR_BASE = -1;
	/**
	 * 版本不支持
	 */
	public final static int CODE_ERROR_NOSUPPORT = -2;
	/**
	 * 其它异常
	 */
	public final static int CODE_ERROR_EXCEPTION = -3;
	private final static String SERVICE_NAME = "SoSDKService";

	private static SystemSettings self = null;

	/**
	 * Creation is checked twice so the lock is only taken while the instance is still null. The
	 * lock is on Transfer.class, not on this class. Because the single instance holds sdkManager,
	 * one init call serves all later callers.
	 */
	public static SystemSettings getInstance() {

		if (self == null) {
			synchronized (Transfer.class) {
				if (self == null) {
					self = new SystemSettings();
				}
			}
		}
		return self;
	}

	private SystemSettings() {
	}

	/**
	 * 初始化，获取SDK系统服务
	 * 
	 * @param context 上下文对象
	 * @return 是否初始化成功
	 */
	public boolean init(Context context) {
		// The context is used only for the service lookup below.
		this.mContext = context;
		boolean isInit = false;
		try {
			// A cast of null succeeds, so isInit becomes true whenever the lookup does not throw,
			// even if no service is registered under that name.
			sdkManager = (SoSDKManager) mContext.getSystemService(SERVICE_NAME);
			isInit = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isInit;
	}

	//数字型版本比较
	private boolean supportVersion(int[] versions) {
		boolean isSupport = false;
		try {
			if (sdkManager != null) {
				String mVersion = sdkManager.getSoSDKApiVersion();
				// The dot is escaped because split takes a regex. A version with a different
				// number of parts, such as "1.0" against {1, 0, 1}, is never supported.
				String[] ms = mVersion.split("\\.");
				if (ms.length == versions.length) {
					// Parts are compared from the most significant one, and the first part that
					// differs decides; all parts equal is supported. For example, against
					// {1, 0, 1}, "1.0.2" and "1.0.1" are supported, "1.0.0" is not, and "0.9.9"
					// stops at the first part.
					for (int i = 0; i < ms.length; i++) {
						// A non-numeric part throws NumberFormatException, which is caught below
						// and leaves the result false.
						int mv = Integer.valueOf(ms[i]);
						int vv = versions[i];
						if (mv > vv || mv == vv && i == ms.length - 1) {
							isSupport = true;
							break;
						} else if (mv != vv) {
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isSupport;
	}

	/**
	 * 获取是否禁用BACK功能状态
	 * 
	 * @return 是否禁用BACK功能状态
	 */
	public int getKeyBackState() {
		// Returns CODE_ERROR_NOSUPPORT without calling the manager when the manager is null or its
		// version is older than 1.0.1 or unreadable.
		if (supportVersion(VERSION_101)) {
			try {
				return sdkManager.getKeyBackState() ? CODE_STATE_TRUE
						: CODE_STATE_FALSE;
			} catch (Exception e) {
				e.printStackTrace();
				return CODE_ERROR_EXCEPTION;
			}
		} else {
			return CODE_ERROR_NOSUPPORT;
		}
	}

	/**
	 * 设置是否禁用BACK功能
	 * 
	 * @param isEnable 是否禁用BACK功能
	 * @return 是否设置禁用BACK功能状态成功
	 */
	public int setKeyBackState(boolean isEnable) {
		if (supportVersion(VERSION_101)) {
			try {
				sdkManager.setKeyBackState(isEnable);
				return CODE_SET_STATE_TRUE;
			} catch (Exception e) {
				e.printStackTrace();
				return CODE_ERROR_EXCEPTION;
			}
		} else {
			return CODE_ERROR_NOSUPPORT;
		}
	}

	/**
	 * 获取是否禁用RECENT功能状态
	 * 
	 * @return 是否禁用RECENT功能状态
	 */
	public int getKeyRecentState() {
		// There is no version check here, so a null manager shows up as a caught exception and
		// CODE_ERROR_EXCEPTION.
		try {
			return sdkManager.getKeyRecentState() ? CODE_STATE_TRUE
					: CODE_STATE_FALSE;
		} catch (Exception e) {
			e.printStackTrace();
			return CODE_ERROR_EXCEPTION;
		}

	}

	/**
	 * 设置是否禁用RECENT功能状态
	 * 
	 * @param isEnable 是否禁用RECENT功能
	 * @return 是否设置禁用RECENT功能状态成功
	 */
	public int setKeyRecentState(boolean isEnable) {
		try {
			sdkManager.setKeyRecentState(isEnable);
			return CODE_SET_STATE_TRUE;
		} catch (Exception e) {
			e.printStackTrace();
			return CODE_ERROR_EXCEPTION;
		}

	}

	/**
	 * 获取是否禁用HOME功能状态
	 * 
	 * @return 是否禁用HOME功能状态
	 */
	public int getKeyHomeState() {
		try {
			return sdkManager.getKeyHomeState() ? CODE_STATE_TRUE
					: CODE_STATE_FALSE;
		} catch (Exception e) {
			e.printStackTrace();
			return CODE_ERROR_EXCEPTION;
		}

	}

	/**
	 * 设置是否禁用HOME功能状态
	 * 
	 * @param isEnable 是否禁用HOME功能
	 * @return 是否设置禁用Home功能状态成功
	 */
	public int setKeyHomeState(boolean isEnable) {

		try {
			sdkManager.setKeyHomeState(isEnable);
			return CODE_SET_STATE_TRUE;
		} catch (Exception e) {
			e.printStackTrace();
			return CODE_ERROR_EXCEPTION;
		}

	}

	/**
	 * 获取是否禁用POWER功能状态
	 * 
	 * @return 是否禁用POWER功能状态
	 */
	public int getKeyPowerState() {
		try {
			return sdkManager.getKeyPowerState() ? CODE_STATE_TRUE
					: CODE_STATE_FALSE;
		} catch (Exception e) {
			e.printStackTrace();
			return CODE_ERROR_EXCEPTION;
		}

	}

	/**
	 * 设置是否禁用POWER功能状态
	 * 
	 * @param isEnable 是否禁用POWER功能
	 * @return 是否设置禁用Power功能状态成功
	 */
	public int setKeyPowerState(boolean isEnable) {
		try {
			sdkManager.setKeyPowerState(isEnable);
			return CODE_SET_STATE_TRUE;
		} catch (Exception e) {
			e.printStackTrace();
			return CODE_ERROR_EXCEPTION;
		}

	}

	/**
	 * 获取是否显示StatusBar状态
	 * 
	 * @return 是否显示StatusBar状态
	 */
	public int getStatusbarState() {
		try {
			return sdkManager.getStatusbarState() ? CODE_STATE_TRUE
					: CODE_STATE_FALSE;
		} catch (Exception e) {
			e.printStackTrace();
			return CODE_ERROR_EXCEPTION;
		}

	}

	/**
	 * 设置是否显示StatusBar状态
	 * 
	 * @param isEnable 是否显示StatusBar
	 * @return 是否设置会显示状态成功
	 */
	public int setStatusbarState(boolean isEnable) {
		try {
			sdkManager.setStatusbarState(isEnable);
			return CODE_SET_STATE_TRUE;
		} catch (Exception e) {
			e.printStackTrace();
			return CODE_ERROR_EXCEPTION;
		}

	}

}
