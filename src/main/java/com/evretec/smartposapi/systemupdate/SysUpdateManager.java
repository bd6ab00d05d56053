/*
 * Runs a terminal update cycle against a management server, sharing static state between two
 * background threads. upTermInfos sends the installed program versions as a TLV request, and
 * uploadTermInfoAnalyze stores each offered update as a Strategy with downloaded flag "2".
 * downloadAndUpdate then fetches those packages from a mirror, checks their MD5 and marks them
 * "0". updateAction installs them as K21 firmware over the serial link, as a ROM OTA package
 * through RecoverySystem, or as an OEM package, and may reboot afterwards. getInstance must run
 * first, and upTermInfos must have stored a server address before downloadAndUpdate will start;
 * the isRunning flag makes a second worker give up while one is active.
 */
package com.evretec.smartposapi.systemupdate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.FileUtils;
import android.os.RecoverySystem;
import android.util.Log;

import com.evretec.command.Transfer;
import com.evretec.command.TransferPort;
import com.evretec.k21gpio.K21GpioController;
import com.evretec.smartposapi.DeviceMaster;
import com.evretec.smartposapi.systemupdate.tlv.Pair;
import com.evretec.smartposapi.systemupdate.tlv.TagBinaryValue;
import com.evretec.smartposapi.systemupdate.tlv.TagHexValue;
import com.evretec.smartposapi.systemupdate.tlv.Tlv;
import com.evretec.smartposapi.systemupdate.tlv.TlvUtil;
import com.evretec.smartposapi.systemupdate.util.AppInfo;
import com.evretec.smartposapi.systemupdate.util.AppInfoDao;
import com.evretec.smartposapi.systemupdate.util.AppInfoDaoImpl;
import com.evretec.smartposapi.systemupdate.util.BytesUtil;
import com.evretec.smartposapi.systemupdate.util.CommonConfig;
import com.evretec.smartposapi.systemupdate.util.CommonConst;
import com.evretec.smartposapi.systemupdate.util.CommonHelper;
import com.evretec.smartposapi.systemupdate.util.CommonUtils;
import com.evretec.smartposapi.systemupdate.util.ComparatorStrategy;
import com.evretec.smartposapi.systemupdate.util.Constant;
import com.evretec.smartposapi.systemupdate.util.DownloadHelper;
import com.evretec.smartposapi.systemupdate.util.FileOptUtil;
import com.evretec.smartposapi.systemupdate.util.PowerManagerUtils;
import com.evretec.smartposapi.systemupdate.util.RandomAccessFileMd5;
import com.evretec.smartposapi.systemupdate.util.ResponseCodeConst;
import com.evretec.smartposapi.systemupdate.util.ResultLog;
import com.evretec.smartposapi.systemupdate.util.ResultLogDao;
import com.evretec.smartposapi.systemupdate.util.ResultLogDaoImpl;
import com.evretec.smartposapi.systemupdate.util.Strategy;
import com.evretec.smartposapi.systemupdate.util.StrategyDao;
import com.evretec.smartposapi.systemupdate.util.StrategyDaoImpl;
import com.evretec.smartposapi.systemupdate.util.oem.OemUpdateUtils;
import com.evretec.smartposapi.terminal.OnUpdateCallback;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.StringUtil;
import com.evretec.utils.log4j.Level;
import com.evretec.utils.log4j.LogConfigurator;
import com.evretec.utils.log4j.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton worker; results reach callers only through the OnUpInfoCallback and
 * OnSysUpdateCallback stored in static fields, not through return values.
 */
public class SysUpdateManager extends BaseThread {

	/**
	 * Created on the first getInstance call with a non-null context; the context from that first
	 * call is kept for the life of the process.
	 */
	private static SysUpdateManager self = null;

	private static Context mContext;

	private final static Logger logger = Logger
			.getLogger(SysUpdateManager.class);

	private static StrategyDao strategyDao;

	private static ResultLogDao resultLogDao;

	private static AppInfoDao appInfoDao;

	/**
	 * Shared by the upload thread and the download/update thread. Each sets it at the start of run
	 * and clears it in finally. A thread that finds it already set logs and exits without calling
	 * any callback.
	 */
	private static boolean isRunning = false;

	/**
	 * Server address stored by upTermInfos; downloadAndUpdate refuses to start while it is still
	 * empty.
	 */
	private static String mIp = "";

	private static OnUpInfoCallback mOnUpInfoCallback = null;

	private static OnSysUpdateCallback mSysUpdateCallback = null;

	@SuppressWarnings("unused")
	private final String TAG = SysUpdateManager.class.getSimpleName();

	/**
	 * Written by the OnUpdateCallback in updateK21APPorSys and polled by that method's wait loop;
	 * updating turns false once the K21 update reports an end or an error.
	 */
	private boolean updating = true;
	private boolean updateResult = false;

	/**
	 * Set only after a successful OEM install; the finally block of updateAction reboots the
	 * device when it is true.
	 */
	private boolean needRestart = false;

	/**
	 * Installed versions keyed by program id (for example "ROM" or "OEM"), filled by writeAppInfo
	 * during the upload request. It is read while parsing the reply and while building the
	 * UpdateAppInfo list, then cleared at the end of each upload run.
	 */
	private Map<String, String> terminalAppInfoMap = new HashMap<String, String>();

	private SysUpdateManager() {
	};

	/**
	 * Returns null for a null context. Every call, not just the first, reconfigures logging,
	 * initialises DeviceMaster and recreates the three DAOs. A later context is ignored once the
	 * singleton exists.
	 */
	public static SysUpdateManager getInstance(Context context) {
		if (context == null) {
			return null;
		}
		if (self == null) {
			self = new SysUpdateManager();
			mContext = context;
		}
		String path = configLog4j();
		logger.info("日志路径:" + path);
		// DeviceMaster.getInstance().init(context) runs inside the string being logged, so this
		// line is also what initialises DeviceMaster; deleting the log line would drop that call.
		Log.d("MTMS", "=======================MTMS xxx DeviceMaster.getInstance().init:"+DeviceMaster.getInstance().init(context));
		init();
		return self;
	}

	/**
	 * Replaces the static DAOs on every getInstance call, all bound to the first stored context.
	 */
	private static void init() {
		appInfoDao = new AppInfoDaoImpl(mContext);
		strategyDao = new StrategyDaoImpl(mContext);
		resultLogDao = new ResultLogDaoImpl(mContext);
	}

	/**
	 * 终端信息上送
	 * 
	 * @param onUpInfoCallback
	 * @param ip
	 * @return
	 */
	public boolean upTermInfos(final OnUpInfoCallback onUpInfoCallback,
			final String ip) {
		// Returns false at once for a missing context, callback or address. Otherwise it starts
		// the worker and returns true, and the outcome is reported only through onUpEnd or
		// onError.
		logger.debug("upTermInfos  onUpInfoCallback:" + onUpInfoCallback);
		if (mContext == null) {
			return false;
		}
		if (onUpInfoCallback == null) {
			return false;
		}
		if (StringUtil.isEmpty(ip)) {
			return false;
		}
		mOnUpInfoCallback = onUpInfoCallback;
		mIp = ip;

		// Refreshes CommonConfig with the new address before the thread starts, so the request
		// sent from the thread uses it.
		CommonConfig.refresh(mContext, mIp);

		Thread thread = new Thread() {
			@Override
			public void run() {
				logger.debug("isRunning:" + isRunning);
				if (isRunning) {
					logger.error("后台正在运行");
					return;
				}
				isRunning = true;
				try {
					// uploadTermInfo has already reported the failure through onError, so the
					// thread only clears the version map and stops.
					if (!uploadTermInfo()) {
						terminalAppInfoMap.clear();
						return;
					}
					// 成功开始计算耗费的流量
					List<UpdateAppInfo> mList = new ArrayList<UpdateAppInfo>();
					UpdateAppInfo mUpdateAppInfo = new UpdateAppInfo();
					double totalDownloadSize = 0;
					// 获取下载任务
					List<Strategy> mStrategies = strategyDao.getAppTask("2");
					if (mStrategies != null && mStrategies.size() >= 1) {
						// 获取这些任务还需要下载的大小累加 和 组织

						for (int i = 0; i < mStrategies.size(); i++) {
							UpdateAppInfo mUpdateAppInfo1 = new UpdateAppInfo();
							mUpdateAppInfo1.setOldVer(terminalAppInfoMap
									.get(mStrategies.get(i).getProgramid()));
							mUpdateAppInfo1.setNewVer(mStrategies.get(i)
									.getVersion());
							mUpdateAppInfo1.setProgramid(mStrategies.get(i)
									.getProgramid());
							// 可以更新的增量文件大小-已下载文件大小=剩下的需要下载的文件大小
							double downsize = Double
									.parseDouble((mStrategies.get(i)
											.getUpMediaVsn()));
							// File.length returns 0 for a file that does not exist yet, so a fresh
							// task counts its full size.
							File downedFie = new File(
									CommonConst
											.getAppPackagePath(mStrategies
													.get(i)));
							double downedsize = new Double(downedFie.length());
							if (downsize - downedsize < 0) {
								downsize = 0;
							} else {
								downsize = downsize - downedsize;
							}
							mUpdateAppInfo1.setDownloadSize(downsize);
							totalDownloadSize += downsize;
							mList.add(mUpdateAppInfo1);
						}
					} else {
						logger.debug(".........终端信息上送---无应用下载任务");
					}

					// Tasks that are already downloaded add an entry with a download size of zero.
					List<Strategy> mStrategies2 = strategyDao.getAppTask("0");
					if (mStrategies2 != null && mStrategies2.size() >= 1) {
						// 更新任务无需再下载
						for (int i = 0; i < mStrategies2.size(); i++) {
							UpdateAppInfo mUpdateAppInfo1 = new UpdateAppInfo();
							mUpdateAppInfo1.setOldVer(terminalAppInfoMap
									.get(mStrategies2.get(i).getProgramid()));
							mUpdateAppInfo1.setNewVer(mStrategies2.get(i)
									.getVersion());
							mUpdateAppInfo1.setProgramid(mStrategies2.get(i)
									.getProgramid());
							mUpdateAppInfo1.setDownloadSize(0);
							mList.add(mUpdateAppInfo1);
						}
					} else {
						logger.debug(".........终端信息上送---无应用更新任务");
					}
					// isUpdate is true when either query produced at least one entry.
					boolean isUpdate = (mList != null && mList.size() > 0) ? true
							: false;
					// 估算所需时间（秒）
					double needSconed = (totalDownloadSize / 1024 / 1024) * 7
							+ 300;
					terminalAppInfoMap.clear();
					boolean isMobile = getNetworkType(mContext);
					mOnUpInfoCallback.onUpEnd(isUpdate, mList, isMobile,
							(int) needSconed);
				} catch (Exception e) {
					e.printStackTrace();
					mOnUpInfoCallback.onError("-1", "终端信息上送出现未知异常");
					return;
				} finally {
					// Runs on every exit, including the early return above, so a failed upload
					// does not block later runs.
					isRunning = false;
				}
			}
		};

		thread.start();

		return true;
	}

	/**
	 * 升级之前的下载动作 （所有）
	 * 
	 * @param onSysUpdateCallback
	 * @return
	 */
	public boolean downloadAndUpdate(final OnSysUpdateCallback onSysUpdateCallback) {
		// Stores the callback before checking mIp, so the new callback replaces the old one even
		// when the call returns false.
		logger.debug("downloadAndUpdate  onSysUpdateCallback:"
				+ onSysUpdateCallback);
		if (mContext == null) {
			return false;
		}
		if (onSysUpdateCallback == null) {
			return false;
		}
		mSysUpdateCallback = onSysUpdateCallback;
		if (StringUtil.isEmpty(mIp)) {
			logger.error("mip: null");
			return false;
		}

		Thread thread = new Thread() {
			@Override
			public void run() {
				logger.debug("downloadAndUpdate isRunning:" + isRunning);
				if (isRunning) {
					logger.error("后台正在运行");
					return;
				}
				isRunning = true;
				try {

					// download returns false only after it has already called onError, so nothing
					// more is reported on that path.
					if (mtmsDownload()) {
						List<Strategy> mStrategies = strategyDao
								.getAppTask("0");
						// If no task reached downloaded "0", the caller gets onEndUpdate(false)
						// and no install is attempted.
						if (mStrategies == null || mStrategies.size() < 1) {
							logger.info("..........没有应用可以更新");
							mSysUpdateCallback.onEndUpdate(false);
							return;
						}
						// updateAction reports its own end through onEndUpdate.
						mtmsUpdate();

					}
				} catch (Exception e) {
					e.printStackTrace();
					mSysUpdateCallback.onEndUpdate(false);
					return;
				} finally {
					isRunning = false;
				}
			}
		};

		thread.start();

		return true;

	}

	/**
	 * 获取网络状态
	 * 
	 * @param context
	 * @return 当前网络为移动网络时返回true
	 */
	private boolean getNetworkType(Context context) {
		// Returns true only when the active network's type is TYPE_MOBILE; Wi-Fi and other types
		// give false.
		boolean isMobile = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) {
			isMobile = true;
		}
		return isMobile;
	}

	/**
	 * 终端信息上送
	 * 
	 * @return
	 */
	private boolean uploadTermInfo() {
		// Returns true only when a reply arrives and its response code is "00". A null reply maps
		// to "NC", a non-"00" code is passed to the callback with its text from
		// ResponseCodeConst.map, and an exception maps to "-1".
		boolean flag = true;
		// 向服务端发送请求上送终端信息
		try {
			byte[] recvbyte = uploadTermInfoConnect("0");
			// TLV格式 解析
			if (recvbyte == null) {
				mOnUpInfoCallback.onError("NC",
						ResponseCodeConst.map.get("NC"));
				flag = false;
			} else {
				logger.debug("终端信息上送应答日志:"
						+ StringUtil.byte2HexStr(recvbyte));
				String responeCode = uploadTermInfoAnalyze(recvbyte);
				if (!"00".equals(responeCode)) {
					mOnUpInfoCallback.onError(responeCode,
							ResponseCodeConst.map.get(responeCode));
					flag = false;
				}
			}
		} catch (Exception e) {
			e.toString();
			mOnUpInfoCallback.onError("-1", "终端信息上送出现异常");
			flag = false;
		}
		return flag;
	}

	/**
	 * 终端信息上送
	 * 
	 * @param reqeutType
	 *            请求类型
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public byte[] uploadTermInfoConnect(String reqeutType) {

		// Request map keyed by tag. The same Tlv builder is reused: setTag and setValue are
		// chained, then put copies the current pair into the map.
		Map<String, Pair<Integer, byte[]>> map = new HashMap<String, Pair<Integer, byte[]>>();
		String TmSerialno = DevFactory.getIBaseSysDev(mContext).getTmSerialNum(
				mContext);
		String TerminalId = DevFactory.getIBaseSysDev(mContext).getBandNum();

		Tlv stringTv = new TagBinaryValue<>();
		// Tag 9F30 is "03" here; connectHeart sends "00" in the same tag and leaves out 9F1E and
		// the application list.
		stringTv.setTag("9F30").setValue(BytesUtil.getBytes("03")).put(map);
		stringTv.setTag("9F3E").setValue(BytesUtil.getBytes(TmSerialno))
				.put(map);
		stringTv.setTag("9F07").setValue(BytesUtil.getBytes(TerminalId))
				.put(map);
		stringTv.setTag("9F1E").setValue(BytesUtil.getBytes(reqeutType))
				.put(map);
		// Also fills terminalAppInfoMap, sets the persist.histroy.oem property and prunes stored
		// ROM/OEM strategies. If it throws, the failure is only logged and the request is still
		// sent.
		try {
			@SuppressWarnings("unused")
			boolean res = writeAppInfo(map);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("获取终端应用信息异常" + e.toString());
		}
		// Timestamp down to milliseconds, in yyyyMMddHHmmssSSS form.
		stringTv.setTag("9F21")
				.setValue(
						BytesUtil.getBytes(CommonUtils
								.getCurrentDate("yyyyMMddHHmmssSSS")))
				.put(map);
		Tlv hexTv = new TagHexValue<>();
		hexTv.setTag("9F18").setValue(1000).put(map);
		byte[] request = TlvUtil.encodingTLV(map);
		logger.info("终端信息上送请求报文TLV格式:"
				+ TlvUtil.printLogStr(request));

		// The reply is handed back raw; uploadTermInfo treats null as no connection and passes
		// other bytes to uploadTermInfoAnalyze.
		return baseConnect(mContext, request, "终端信息上送");
	}

	/**
	 * 信息写入到指定的FIELD域
	 * 
	 * @param map
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	private boolean writeAppInfo(Map<String, Pair<Integer, byte[]>> map) {
		// Always returns true; problems surface as exceptions to uploadTermInfoConnect.
		boolean res = true;
		int numIndex = 0;

		/**
		 * <p>
		 * 终端应用信息，使用"|"作为分隔，例如： 3|1000|1||1.0||
		 * <p>
		 * 终端类型|应用ID号|终端状态|增量支持与否 0-不支持，1-支持|增量版本|更新对象|版本
		 */

		Tlv hexTv = new TagHexValue<>();

		appInfoDao.get();

		// 获取终端应用版本信息
		terminalAppInfoMap = CommonHelper.getFixAppVersion();

		// 根据当前ROM版本设置历史OEM标志
		String currentRomVer = CommonHelper.getRomVer(terminalAppInfoMap
				.get("ROM"));
		// The property is "1" when the ROM version is empty or cmpVersion ranks the fixed
		// reference above it, and "0" otherwise.
		if (StringUtil.isEmpty(currentRomVer)
				|| CommonUtils.cmpVersion("201707140000", currentRomVer) > 0) {
			CommonHelper.setprop("persist.histroy.oem", "1");
		} else {
			CommonHelper.setprop("persist.histroy.oem", "0");
		}
		logger.debug("yxz__"
				+ CommonHelper.getprop("persist.histroy.oem", "-1"));
		// Drops stored ROM or OEM strategies whose version already matches the installed one,
		// together with the files in their save directory. Deleting through the DAO leaves this
		// list unchanged, so the index loop stays valid.
		List<Strategy> strategies = strategyDao.get();
		if (strategies != null && strategies.size() > 0) {
			// 删除与当前ROM或OEM版本一致的策略
			for (int i = 0; i < strategies.size(); i++) {
				if (strategies.get(i).getProgramid().equals("ROM")
						|| strategies.get(i).getProgramid().equals("OEM")) {
					if (strategies.get(i).getProgramid().equals("ROM") ? CommonHelper.getRomVer(terminalAppInfoMap.get("ROM"))
							.equals(CommonHelper.getRomVer(
									strategies.get(i).getVersion()))
							: CommonHelper.getOemVer(
									terminalAppInfoMap.get("OEM")).equals(
									CommonHelper.getOemVer(strategies.get(i)
											.getVersion()))) {
						strategyDao.delete(strategies.get(i));
						FileOptUtil.deleteDirFile(
								new File(strategies.get(i).getSavepath())
										.getParent(), false);
						logger.warn("版本一致不更新:" + strategies.get(i).getVersion()
								+ "  Programid:"
								+ strategies.get(i).getProgramid());
					}
				}
			}

		}

		// One entry per installed program, so count always equals the map size.
		String[] st = new String[terminalAppInfoMap.size()];

		int count = 0;

		for (String key : terminalAppInfoMap.keySet()) {
			logger.debug("已存在的终端应用：" + key + "   "
					+ terminalAppInfoMap.get(key));

			// Each entry follows the format above with terminal type "3" and status 1. For
			// example, key "OEM" at version "1.2" gives "3|OEM|1||1.2||".
			st[numIndex++] = "3" + "|" + key + "|" + 1 + "||"
					+ terminalAppInfoMap.get(key) + "||";
			count++;
		}

		// 9F40 carries the entry count, and BF47 below carries the packed entries.
		hexTv.setTag("9F40").setValue(count).put(map);

		logger.debug("终端应用个数为：" + count);

		byte[] encodingArray = TlvUtil.packArray(new ArrayList(Arrays
				.asList(st)));

		TagBinaryValue binaryTlv = new TagBinaryValue();

		binaryTlv.setTag("BF47").setValue(encodingArray).put(map);

		return res;
	}

	/**
	 * 终端信息上送结果解析
	 * 
	 * @param recvbyte
	 * @throws Exception
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public String uploadTermInfoAnalyze(byte[] recvbyte) throws Exception {
		// Returns "F2" for no bytes, "F1" when the TLV cannot be parsed, and otherwise the 9F0F
		// code. Strategies are stored only when that code is "00".
		String res_code = "00";
		if (recvbyte == null) {
			return "F2";
		}
		// TLV格式 解析
		Map<String, Pair<Integer, byte[]>> parseList = baseAnalyze(recvbyte,
				"终端信息上送");
		if (parseList == null) {
			return "F1";
		}

		TagBinaryValue stringTv = new TagBinaryValue<>();
		res_code = new String((byte[]) stringTv.setTag("9F0F")
				.getValue(parseList));
		if (!"00".equals(res_code)) {
			logger.error("终端信息上送线程得到应答码：" + res_code);
			return res_code;
		}

		// 服务器IP解析
		String MirrorsStr = new String((byte[]) stringTv.setTag("9F19")
				.getValue(parseList)).trim();
		logger.debug("mirrors:" + MirrorsStr);

		String MirrorsStr_backup = new String((byte[]) stringTv.setTag("9F1A")
				.getValue(parseList)).trim();
		logger.info("mirrors：" + MirrorsStr + "    mirrorsBackup：" + MirrorsStr_backup);

		Tlv hexTlv = new TagHexValue();
		// 9F41 gives the number of offered updates; when it is zero, BF48 is not read at all.
		Long upcount = Long.parseLong(hexTlv.setTag("9F41")
				.getValue(parseList).toString());
		logger.info("可更新应用的个数为：" + upcount);
		logger.info("------------------------------------------------------------------------");

		if (upcount > 0) {
			Strategy mStrategy = new Strategy();
			for (Pair<Integer, byte[]> value : TlvUtil
					.unpackArray((byte[]) stringTv.setTag("BF48")
							.getValue(parseList))) {

				// 将升级策略保存到本地数据库 并且标记未下载 等到线程去下载
				String str = new String(value.getValue());
				logger.debug(str);
				// The limit of -1 keeps trailing empty fields, so field positions stay fixed. A
				// record with fewer than 14 fields throws, and uploadTermInfo reports that as
				// "-1".
				String[] s = str.split("\\|", -1);
				mStrategy.setType(s[0]);
				mStrategy.setProgramid(s[1]);
				mStrategy.setStatus(s[2]);
				mStrategy.setUpParamFlag(s[3]);
				mStrategy.setUpParamVsn(s[4]);
				mStrategy.setUpVsnFlag(s[5]);
				mStrategy.setVersion(s[6].trim());
				mStrategy.setMd5(s[7]);
				// Fields 9 and 10 are overwritten by fields 13 and 12 two lines later, so only
				// fields 12 and 13 take effect; fields 8 and 11 are not read.
				mStrategy.setUpMediaFlag(s[9]);
				mStrategy.setUpMediaVsn(s[10]);
				mStrategy.setUpMediaVsn(s[12]);
				mStrategy.setUpMediaFlag(s[13]);
				mStrategy.setMirrors(MirrorsStr);
				mStrategy.setMirrorsBackup(MirrorsStr_backup);
				// Marks the task as not yet downloaded, which is the state download() picks up.
				mStrategy.setDownloaded("2");

				logger.debug("----------------------------------------");
				logger.debug("-------应用id:" + mStrategy.getProgramid());
				logger.debug("-------应用版本:" + mStrategy.getVersion());
				logger.debug("-------增量与否:" + mStrategy.getUpMediaFlag());
				logger.debug("------------md5:" + mStrategy.getMd5());
				logger.debug("------------下载文件大小 :" + mStrategy.getUpMediaVsn());
				logger.debug("----------------------------------------");

				// OEM and ROM offers that equal the installed version are skipped. A ROM offer is
				// compared only when an installed ROM version is known.
				if ("OEM".equals(mStrategy.getProgramid())) {
					if (CommonHelper
							.getOemVer(terminalAppInfoMap.get("OEM"))
							.equals(CommonHelper.getOemVer(mStrategy
									.getVersion()))) {
						logger.debug("oem版本一致不更新:" + mStrategy.getVersion());
						logger.warn("oem版本一致不更新:" + mStrategy.getVersion());
						continue;
					}
				} else if ("ROM".equals(mStrategy.getProgramid())) {
					if (!StringUtil.isEmpty(terminalAppInfoMap.get("ROM"))
							&& CommonHelper
									.getRomVer(terminalAppInfoMap.get("ROM"))
									.equals(CommonHelper.getRomVer(mStrategy
											.getVersion()))) {
						logger.debug("rom版本一致不更新:" + mStrategy.getVersion());
						logger.warn("rom版本一致不更新:" + mStrategy.getVersion());
						continue;
					}
				} else {
					// 非ROM和OEM应用 不做版本比较
					logger.error("非ROM或者OEM 应用，不保存终端信息结果   不更新");
				}

				logger.error("【终端发现新版本应用】:" + "Programid:" + mStrategy.getProgramid() + "  "
						+ "Version:" + mStrategy.getVersion());
				// A strategy that is new by id, version and MD5 first removes every stored
				// strategy with the same program id. Incremental packages (UpMediaFlag "1") also
				// lose their package directory, so no partial old file is resumed. An exact
				// duplicate is left as is.
				if (!strategyDao.isStrategyExists(mStrategy.getProgramid(),
						mStrategy.getVersion(), mStrategy.getMd5())) {
					// 如果已经存在老的版本 则把老的给删掉
					List<Strategy> stlist = strategyDao.get();
					if (stlist != null && stlist.size() > 0) {
						for (int i = 0; i < stlist.size(); i++) {
							if (stlist.get(i).getProgramid()
									.equals(mStrategy.getProgramid())) {
								strategyDao.delete(stlist.get(i));
							}
						}
					}

					if ("1".equals(mStrategy.getUpMediaFlag())) {
						// 增量包需要把文件删除
						FileOptUtil.deleteDir(new File(CommonConst
								.getAppPackagePath(mStrategy)).getParentFile());
					}
					strategyDao.save(mStrategy);
				} else {
					logger.debug("该任务已经存在表中，将不再重复插入任务--getProgramid："
							+ mStrategy.getProgramid() + "    Version:"
							+ mStrategy.getVersion() + "     md5:"
							+ mStrategy.getMd5());
				}
			}
		} else {
			logger.warn("没有可以更新的应用");
		}
		return res_code;
	}

	@Override
	public boolean analyze(byte[] recvbyte) throws Exception {
		return false;
	}

	/**
	 * 保存应用更新结果信息
	 * 
	 * @param isSucc
	 *            true 成功 false 失败
	 * @param mStrategy
	 * @return
	 */
	public boolean saveUpdateResult(boolean isSucc, Strategy mStrategy) {
		// Upserts the result log keyed by program id, type and version. The result is copied from
		// the strategy's downloaded field, and begin and end time are both set to now. Returns
		// false only when an exception is caught.
		try {
			ResultLogDao resultLogDao = new ResultLogDaoImpl(mContext);

			ResultLog mResultLog = resultLogDao.getFirstLogByProAndType(
					mStrategy.getProgramid(), mStrategy.getType(),
					mStrategy.getVersion());

			String endtime = CommonUtils
					.getCurrentDate("yyyyMMddHHmmss");

			if (mResultLog != null) {
				// 数据库有就更新
				mResultLog.setJobid(mStrategy.getJobid());
				mResultLog.setProgramid(mStrategy.getProgramid());
				mResultLog.setType(mStrategy.getType());
				mResultLog.setVersion(mStrategy.getVersion());
				logger.info("saveUpdateResult:" + mStrategy.getVersion() + " "
						+ mStrategy.getSavepath());
				mResultLog.setResult(mStrategy.getDownloaded());
				mResultLog.setBegintime(endtime);
				mResultLog.setEndtime(endtime);
				mResultLog.setSavePath(mStrategy.getSavepath());
				resultLogDao.update(mResultLog);
			} else {
				// 数据库没有就新建插入
				mResultLog = new ResultLog();
				mResultLog.setJobid(mStrategy.getJobid());
				mResultLog.setProgramid(mStrategy.getProgramid());
				mResultLog.setType(mStrategy.getType());
				mResultLog.setVersion(mStrategy.getVersion());
				logger.info("saveUpdateResult:" + mStrategy.getVersion() + " "
						+ mStrategy.getSavepath());
				mResultLog.setResult(mStrategy.getDownloaded());
				mResultLog.setBegintime(endtime);
				mResultLog.setEndtime(endtime);
				mResultLog.setSavePath(mStrategy.getSavepath());
				resultLogDao.save(mResultLog);
			}

			logger.info("保存或更新结果日志成功");
			return true;
		} catch (Exception e) {
			logger.error("联机更新线程记录更新结果发生异常", e);
		}
		return false;
	}

	/**
	 * 下载所有的应用和驱动
	 * 
	 * @return
	 */
	private boolean mtmsDownload() {
		return download();
	}

	/**
	 * 本地同步组件自动获取策略并且下载相关的文件
	 * 
	 * @return
	 */
	public boolean download() {

		// downLoadfailcount is only logged; the retry limit comes from downCount below.
		int downLoadfailcount = 1;
		int downLoadfailtimeInterval = 2 * 1000;
		
		try {
			List<Strategy> mStrategies = strategyDao.getAppTask("2");
			// An empty task list counts as success, so downloadAndUpdate goes on to look for
			// install tasks.
			if (mStrategies == null || mStrategies.size() < 1) {
				logger.debug(".........无应用下载任务");
				mSysUpdateCallback.onProgressMessage("无应用下载任务");
				return true;
			}
			// A failed heartbeat reports "NC" before any mirror is contacted.
			if (null == connectHeart()) {
				logger.debug("net can not connect!!!");
				mSysUpdateCallback.onError("NC",
						ResponseCodeConst.map.get("NC"));
				return false;
			}
			mSysUpdateCallback.onProgressMessage("正在下载应用程序......");
			Collections.sort(mStrategies, new ComparatorStrategy());
			DownloadHelper downloadHelper = null;
			for (Strategy mStrategy : mStrategies) {
				boolean downloadResult = false;
				logger.debug("可重新下载的次数：" + downLoadfailcount);
				logger.debug("每次下载的时间间隔（毫秒）：" + downLoadfailtimeInterval);
				// Constant.timeout is in seconds and is converted to milliseconds for
				// DownloadHelper.
				int timeout = Constant.timeout * 1000;
				logger.debug("连接的超时时限(单位毫秒)：" + timeout);
				int downCount = -1;
				ResultLog mResultLog = new ResultLog();
				String begintimeTemp = CommonUtils.getCurrentDate("yyyyMMddHHmmss");
				String programid = mStrategy.getProgramid();
				String type = mStrategy.getType();
				String version = mStrategy.getVersion();

				// 失败次数达到上限后结束重试
				while (downCount < 1) {
					try {
						String mirrorsStr = mStrategy.getMirrors();
						// An empty mirror list ends the whole batch at once with "-5", not just
						// this strategy.
						if (StringUtil.isEmpty(mirrorsStr)) {
							mSysUpdateCallback.onError("-5", "下载镜像点为空");
							return false;
						}
						String mirror = getMirror(mirrorsStr,mContext);
						// A mirror entry is "ip:port". A missing ip or a port that will not parse
						// uses up an attempt without the 2 s pause.
						String[] mirrorInfo = mirror.split(":");
						String ip = mirrorInfo[0];
						int port = 0;
						if (CommonUtils.isEmptyString(ip)) {
							logger.error("ip 地址为空");
							downCount += 1;
							continue;
						}
						logger.info("应用下载连接ip:" + ip);
						try {
							port = Integer.parseInt(mirrorInfo[1]);
						} catch (Exception e) {
							logger.error("下载端口字符串转换为整型发生异常", e);
							downCount += 1;
							continue;
						}
						logger.info("下载镜像点IP地址：" + ip + "    端口：" + port);

						downloadHelper = new DownloadHelper(ip, port,
								timeout, mStrategy, mContext, mSysUpdateCallback);
						if (downloadHelper == null) {
							logger.error("实例化DownloadThread失败");
							continue;
						}
						if (!downloadHelper.connect()) {
							logger.error("连接下载服务器失败");

							try {
								Thread.sleep(downLoadfailtimeInterval);
							} catch (InterruptedException e) {
							}
							downCount += 1;
							continue;
						}
						if (!downloadHelper.send()) {
							logger.error("发送文件断点下载请求失败");

							try {
								Thread.sleep(downLoadfailtimeInterval);
							} catch (InterruptedException e) {
							}
							downCount += 1;
							continue;
						}
						// Result "0" means the file arrived. A save path of "-1" also stops
						// retrying, and unless the result is "0", saveDownloadResult then treats
						// it as a failure and drops the strategy.
						mResultLog = downloadHelper.receive();
						if ("0".equals(mResultLog.getResult())) {
							downloadResult = true;
							break;
						} else if ("-1".equals(mResultLog.getSavePath())) {
							downloadResult = true;
							break;
						} else {
							try {
								logger.debug("sleep  index:" + downCount);
								Thread.sleep(downLoadfailtimeInterval);
							} catch (InterruptedException e) {
							}
							downCount += 1;// 初始值为-1
							continue;
						}
					} catch (Exception e) {
						logger.error("下载线程控制下载流程发生异常，应用标示：" + mStrategy.getProgramid()
								+ "    版本：" + mStrategy.getVersion(), e);
						downCount += 1;// 初始值为-1
						continue;
					}
				}
				logger.info("下载结束：" + downloadResult);
				// 下载结束
				try {
					// After two failed attempts the remaining strategies are abandoned and "NC" is
					// reported. For example, the connection fails twice, downCount reaches 1, and
					// the method returns false.
					if (downCount >= 1) {
						mSysUpdateCallback.onError("NC",
								ResponseCodeConst.map.get("NC"));
						return false;
					} else {
						mResultLog.setProgramid(programid);
						mResultLog.setType(type);
						mResultLog.setVersion(version);
						mResultLog.setBegintime(begintimeTemp);
						// An empty result defaults to "1", which saveDownloadResult handles as a
						// failure.
						if (CommonUtils.isEmptyString(mResultLog.getResult())) {
							mResultLog.setResult("1");
						}
					}
					saveDownloadResult(mResultLog, mResultLog.getResult(),
							mResultLog.getSavePath(), mStrategy);
				} catch (Exception e) {
					logger.error("应用下载异常，应用标识：" + mStrategy.getProgramid()
							+ "  版本：" + mStrategy.getVersion());
					continue;
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}
		return true;
	}

	private String getMirror(String mirrorsStr, Context context) {
		// Picks a mirror from the last two digits of the serial number modulo the mirror count.
		// For example, a serial ending "37" with three mirrors gives 37 % 3 = 1, the second entry.
		// Any error, such as a non-digit suffix, falls back to the first mirror.
		String[] mirrors = mirrorsStr.split("\\|");
		String mirrorInfo = null;
		try {
			int mirrorNum = mirrors.length;// 镜像的数目
			String TmSerialno = DevFactory.getIBaseSysDev(context)
					.getTmSerialNum(context);
			// 取序列号的最后2位
			int TerminalNum = Integer.parseInt(TmSerialno.substring(
					TmSerialno.length() - 2).toString());
			int mirrorserial = TerminalNum % mirrorNum;// 获得镜像下标
			logger.debug("snSub:" + TerminalNum + "  mirrorNum:" + mirrorNum
					+ "  index:" + mirrorserial + "   mirrorArr[index]:"
					+ mirrors[mirrorserial]);
			mirrorInfo = mirrors[mirrorserial];// 镜像信息
		} catch (Exception e) {
			mirrorInfo = mirrors[0];
		}
		return mirrorInfo;
	}

	/**
	 * 保存下载结果以及校验MD5
	 * 
	 * @param mResultLog
	 * @param result
	 * @param downloadFilePath
	 * @param mStrategy
	 * @return
	 */
	public boolean saveDownloadResult(ResultLog mResultLog, String result,
			String downloadFilePath, Strategy mStrategy) {
		// Only result "0" leads to the MD5 check; every other result, and any exception, goes
		// through downFail, which removes the strategy.
		boolean flag = false;
		try {
			if ("0".equals(result)) {
				String md5Value = RandomAccessFileMd5.getFileMd5(new File(
						downloadFilePath));
				// The comparison uses String.equals, so the stored MD5 must match the computed
				// text exactly, including letter case.
				if (CommonUtils.isEmptyString(md5Value)
						|| !md5Value.equals(mStrategy.getMd5())) {
					logger.info("MD5校验证错误");
					mSysUpdateCallback.onError("F3",
							ResponseCodeConst.map.get("F3"));

					// If the first delete of the package directory reports failure, it is tried
					// once more.
					if (!FileOptUtil.deleteDir(new File(
							CommonConst.getAppPackagePath(mStrategy))
							.getParentFile())) {
						FileOptUtil.deleteDir(new File(CommonConst
								.getAppPackagePath(mStrategy)).getParentFile());
					}

					logger.info("下载文件：" + downloadFilePath);
					logger.info("更新策略的MD5值："
							+ mStrategy.getMd5());
					logger.info("下载文件的MD5值：" + (null == md5Value ? "null" : md5Value));
					logger.info("MtmsDownloadThread校验下载文件失败");
					logger.info("删除策略，ID：" + mStrategy.getId());

					mResultLog.setResult("1");
					flag = resultLogDao.save(mResultLog);
				} else {

					logger.info("MtmsDownloadThread校验下载文件的Md5值通过");
					// On a match the strategy records where the file is and moves to downloaded
					// "0", making it visible to updateAction. The result log is written only when
					// the strategy update succeeds, but true is returned either way.
					mStrategy.setSavepath(downloadFilePath);
					mStrategy.setFilename(mResultLog.getFileType());
					mStrategy.setDownloaded("0");

					// 下载完成后 需要更新 文件名 和 保存地址 以及下载成功了
					if (strategyDao.update(mStrategy)) {
						// 只有更新策略数据库成功了 才保存结果日志
						resultLogDao.save(mResultLog);
					}
					flag = true;

				}
			} else {
				flag = downFail(mResultLog, mStrategy);
			}
		} catch (Exception e) {
			logger.error("保存下载结果发生异常，删除任务--" + e.toString());
			flag = downFail(mResultLog, mStrategy);
		}
		return flag;
	}

	/**
	 * 下载失败的处理
	 * 
	 * @param mResultLog
	 * @param mStrategy
	 * @return
	 */
	private boolean downFail(ResultLog mResultLog, Strategy mStrategy) {
		// Deletes the strategy, retrying once if the DAO reports failure, then stamps the end time
		// and saves the log. Returns the log save result.
		boolean flag = false;
		logger.info("应用下载失败，删除任务");
		if (!strategyDao.delete(mStrategy)) {
			// 失败就在删除一下
			strategyDao.delete(mStrategy);
		}
		String endtime = CommonUtils
				.getCurrentDate("yyyyMMddHHmmss");
		mResultLog.setEndtime(endtime);
		// 下载失败了 也要录入日志
		flag = resultLogDao.save(mResultLog);
		return flag;
	}

	/**
	 * 更新所有已下载的应用和驱动
	 */
	private void mtmsUpdate() {
		updateAction();
	}

	/**
	 * 升级操作：获取升级列表并逐个升级，需要时重启设备
	 **/
	public void updateAction() {
		CommonHelper helper;
		List<Strategy> mStrategies = null;

		try {
			try {
				
				// Installs only tasks in downloaded state "0", in ComparatorStrategy order.
				mStrategies = strategyDao.getAppTask("0");
				if (mStrategies == null || mStrategies.size() < 1) {
					logger.info("..........没有应用可以更新");
					return;
				}

				// 记住之前的待机状态
				CommonHelper.getKeyPowerState(mContext);
				// 升级过程中 一直处于待机状态 不进行休眠 休眠后 屏幕会黑屏
				CommonHelper.setKeyPowerState(mContext, true);
				helper = CommonHelper.getInstance();
				helper.acquireWakeLock(mContext);

				Collections.sort(mStrategies, new ComparatorStrategy());

				logger.info("更新任务:" + mStrategies.size());

				@SuppressWarnings("unused")
				String currentTime = CommonUtils
						.getCurrentDate("yyyyMMddHHmmss");

				mSysUpdateCallback.onProgressMessage("正在更新应用和驱动");

				boolean updateSuccess = true;
				// Each strategy is attempted even after one fails. An exception in one is logged
				// but does not clear updateSuccess.
				for (Strategy mStrategy : mStrategies) {
					try {
						if (!updateApps(mStrategy)) {
							logger.error("升级失败！！！");
							updateSuccess = false;
						}
					} catch (Exception e) {
						logger.error(
								"应用id：" + mStrategy.getId() + "更新出现异常", e);
					}

				}
				mSysUpdateCallback.onProgressMessage("升级结束");
				mSysUpdateCallback.onEndUpdate(updateSuccess);

			} catch (Exception e) {
				// An exception before the loop finishes returns without calling onEndUpdate.
				logger.error("联机更新线程发生异常", e);
				return;
			}
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		} finally {
			// 系统重启
			if (needRestart) {
				PowerManagerUtils.reboot(mContext);
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			CommonHelper.setKeyPowerState(mContext,
					CommonHelper.oldKeyPowerState);
			// 恢复公机待机状态
			helper = CommonHelper.getInstance();
			helper.releaseWakeLock();
		}

	}

	/**
	 * 将制定的strategy更新至设备
	 * 
	 * @param mStrategy
	 * @return
	 */
	public boolean updateApps(Strategy mStrategy) {
		// Only type "3" entries are installed; any other type returns true without doing anything.
		boolean flag = true;
		if (mStrategy == null) {
			logger.info("策略对象是null");
			return false;
		}
		if ("3".equals(mStrategy.getType())) {
			String endTime;
			String beginTime;
			try {
				beginTime = CommonUtils
						.getCurrentDate("yyyyMMddHHmmss");
				// 保存升级结果
				saveUpdateResult(false, mStrategy);

				// 更新到系统或者更新到某个目录下
				flag = updateDriver(mStrategy);

				endTime = CommonUtils
						.getCurrentDate("yyyyMMddHHmmss");
				if (flag) {

					flag = saveUpdateResult(flag, mStrategy);

				}

			} catch (Exception e) {
				logger.error("UploadResultThread线程出现异常", e);
			}

		}

		return flag;
	}

	/**
	 * 根据升级列表，对整个系统进行应用和驱动安装
	 * 
	 * @param mStrategy
	 *            机具中任务列表单条记录
	 * @return
	 */
	public boolean updateDriver(Strategy mStrategy) {
		boolean result = false;
		if (mStrategy == null) {
			logger.info("策略对象是null");
			return result;
		}

		try {
			logger.info("strategy.getFilename():" + mStrategy.getFilename());

			// The program id prefix picks the installer; K21APP and K21SYS share the same serial
			// path.
			if (mStrategy.getProgramid().startsWith("K21APP")) {
				// 更新k21应用 驱动
				logger.error("更新k21应用  驱动-----");
				result = doLoopUpdateK21(mStrategy.getSavepath());
			} else if (mStrategy.getProgramid().startsWith("K21SYS")) {
				// 更新k21系统 驱动
				logger.error("更新k21系统  驱动-----");
				result = doLoopUpdateK21(mStrategy.getSavepath());
			} else if (mStrategy.getProgramid().startsWith("ROM")) {
				// 执行OTA升级
				mSysUpdateCallback.onProgressMessage("正在更新ROM驱动");
				logger.error("更新android rom 驱动-----");
				// updateOTA always returns false, so a ROM entry never counts as a success here,
				// and updateAction then reports false.
				result = updateOTA(mStrategy.getSavepath());

			} else if (mStrategy.getProgramid().startsWith("OEM")) {
				mSysUpdateCallback.onProgressMessage("正在更新OEM驱动");
				logger.debug("更新OEM 驱动-----");
				result = updateOem(mStrategy.getSavepath());
				// A failed OEM install returns before the cleanup below, so its strategy and files
				// remain.
				if (!result) {
					logger.error("升级OEM失败");
					mSysUpdateCallback.onError("-3", "OEM升级失败");
					return result;
				} else {

					// A successful OEM install asks updateAction to reboot once all tasks are
					// done.
					needRestart = true;
				}
			} else {
				logger.error("未知驱动类型");
				return result;
			}
			// 无论是否更新成功了 都要删除升级之前的驱动和版本
			updateOraddDriverInfo(mStrategy);
			deleteTrash(mStrategy);

		} catch (Exception e) {
			logger.error("更新中间层驱动出现异常", e);
		}
		logger.error("驱动更新结果-----:" + result);
		return result;
	}

	public boolean updateOem(String packagePath) {
		// The fixed extraction paths are removed in finally, whether the install succeeds, fails
		// or throws. An IOException returns false.
		OemUpdateUtils oemUpdateUtils = new OemUpdateUtils(packagePath);
		try {
			return oemUpdateUtils.installOem(mContext);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			FileOptUtil.deleteDir("/mnt/sdcard/mtms/files");
			FileOptUtil.deleteFile("/mnt/sdcard/mtms/command.xml");
		}
		logger.debug("---updateOem");
		return false;
	}

	/**
	 * 删除升级之前的版本和文件
	 * 
	 * @param mStrategy
	 *            下载策略
	 */
	public void deleteTrash(Strategy mStrategy) {
		// 删除升级之前的版本和文件
		if (strategyDao.delete(mStrategy)) {
			// Files are removed only after the strategy row was deleted successfully.
			if (FileOptUtil.deleteDirFile(new File(mStrategy.getSavepath())
					.getParent(), false)) {
			}
		}
	}

	/**
	 * 更新AppInfo表的信息
	 * 
	 * @param mStrategy
	 *            下载策略
	 */
	public boolean updateOraddDriverInfo(Strategy mStrategy) {
		// Upserts by program id and type. An update also copies the media version, while a new row
		// also sets program id and type. Always returns true.
		AppInfo mAppInfo = null;
		mAppInfo = appInfoDao.getByProgramId(mStrategy.getProgramid(),
				mStrategy.getType());
		if (mAppInfo != null) {
			// 更新
			mAppInfo.setPkgname(mStrategy.getProgramid());
			mAppInfo.setVersion(mStrategy.getVersion());
			mAppInfo.setMediaVersion(mStrategy.getUpMediaVsn());
			mAppInfo.setStatus(mStrategy.getStatus());
			appInfoDao.update(mAppInfo);
		} else {
			// 添加
			mAppInfo = new AppInfo();
			mAppInfo.setPkgname(mStrategy.getProgramid());
			mAppInfo.setVersion(mStrategy.getVersion());
			mAppInfo.setProgramid(mStrategy.getProgramid());
			mAppInfo.setType(mStrategy.getType());
			mAppInfo.setStatus(mStrategy.getStatus());
			appInfoDao.save(mAppInfo);
		}

		return true;
	}

	private boolean updateOTA(final String packagePath) {

		boolean res;
		try {
			// Deletes every .zip already in /cache/. If the directory cannot be listed, list()
			// returns null and the resulting exception is only printed.
			String mSystemUpdatesPath = "/cache/";
			String[] tempMtmsFile = new File(mSystemUpdatesPath).list();
			for (int i = 0; i < tempMtmsFile.length; i++) {
				if (tempMtmsFile[i].endsWith(".zip")) {
					new File(mSystemUpdatesPath + tempMtmsFile[i]).delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		File mmcFile = new File(packagePath);
		String desPath = "/cache/" + mmcFile.getName();
		File desFile = new File(desPath);
		desFile.delete();
		// The package is copied into /cache/ under the same name, after any old copy is deleted;
		// RecoverySystem installs from there.
		res = FileUtils.copyFile(mmcFile, desFile);
		logger.info("拷贝结果:" + res + "    desFile:" + desFile);

		if (res) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// 安装OTA
			try {
				// RecoverySystem.installPackage reboots into recovery. The sleeps below keep this
				// thread waiting while that happens: 100 s for packages over 10,485,760 bytes,
				// otherwise 5 s.
				RecoverySystem.installPackage(mContext, desFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				long fileLength = desFile.length();
				logger.info("length:" + fileLength);
				if (fileLength > 10 * 1024 * 1024) {
					Thread.sleep(100000); // 100秒 10Mb以上时
				} else {
					Thread.sleep(5000); // 5秒
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private boolean doLoopUpdateK21(String path) {
		boolean result = false;
		// Up to three tries, stopping at the first success. For example, fail, fail, succeed
		// returns true after the third try.
		for (int i = 0; i < 3; i++) {
			if (updateK21APPorSys(path)) {
				result = true;
				break;
			}
			logger.info("update failed--one times  i:" + i);
		}
		logger.info("update result:" + result);
		return result;
	}

	private boolean updateK21APPorSys(String path) {
		boolean result = false;
		K21GpioController controller = null;
		try {

			// Switches the link to the custom rate and power-cycles the K21 with 1 s off, so it
			// restarts at 1,500,000 baud.
			Transfer.getInstance().setCustomBaudrateModel();
			logger.info("设置为自定义波特率1.5M");
			controller = new K21GpioController();
			controller.K21PowerOff();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			controller.K21PowerOn();

			Transfer.getInstance().connect(1500000);

			// "SUDO" is written 15 times, 20 ms apart (about 300 ms), and the 4 s pause follows
			// before the image is sent.
			for (int i = 0; i < 15; i++) {
				byte[] buffer = "SUDO".getBytes();
				try {
					Transfer.getInstance().write(buffer);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			logger.info("设置为升级模式成功");
			try {
				Thread.sleep(4000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			FileInputStream is;
			try {
				is = new FileInputStream(new File(path));
			} catch (IOException e1) {
				e1.printStackTrace();
				is = null;
			}
			// Both flags are reset before updateApp, so a callback from an earlier run cannot end
			// this wait early.
			updating = true;
			updateResult = false;
			TerminalManager.getInstance().updateApp(is, new OnUpdateCallback() {

				@Override
				public void onError(String code, String message) {
					logger.error("升级应用出现错误");
					resetModel();
					updateResult = false;
					updating = false;
				}

				@Override
				public void onProgress(int progress) {
					logger.error("升级进度:" + progress);
				}

				@Override
				public void onEndUpdate(boolean success) {
					resetModel();
					updateResult = success;
					updating = false;
					logger.error("升级成功");
				}
			});
			// Polls once per second until onError or onEndUpdate clears updating. Each callback
			// has already restored the normal baud rate and power-cycled the K21 through
			// resetModel.
			while (updating) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				logger.info("updating。。。。。。。。。。");
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Waits for the K21 link to come back, then power-cycles it once more with 1 s off and
			// 2 s to settle before returning the callback's result.
			readK21Info();
			controller.K21PowerOff();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			controller.K21PowerOn();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			logger.debug("xx:" + updateResult);
			return updateResult;

		} catch (Exception e) {
			logger.error("更新K21发生异常", e);
		}

		return result;
	}

	private void readK21Info() {
		 // Up to 3 × 3 = 9 link checks. Each failed check sleeps 10 s, and each round of three
		 // adds another 10 s, so at most 120 s. It returns at the first success and reports
		 // nothing back.
		 int times = 3;
		 int timesfor = 3;
		 int timessleep = 10 * 1000;
		 for (int j = 0; j < times; j++) {
		 for (int i = 0; i < timesfor; i++) {
		 boolean res = getDeviceInfo();
		 Log.i("tag","读取到K21信息:"+res+"   i:"+j+"  j:"+i);
		 if (res) {
				Log.i("tag","成功读取到k21信息");
		 return;
		 }
		try {
			Thread.sleep(timessleep);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		 }
		try {
			Thread.sleep(timessleep);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		 }
	}

	private boolean getDeviceInfo() {
		// Reconnects at the port's current baud rate, then reports whether the link is ready.
		Transfer.getInstance().connect(
				TransferPort.getInstance().getBaudRate());
		return TransferPort.getInstance().isLinkReady();
	}

	private void resetModel() {
		// Restores the normal baud rate, then power-cycles the K21 with 1 s off and 0.5 s to
		// start.
		Transfer.getInstance().setNormalBaudrateModel();
		K21GpioController controller = new K21GpioController();
		controller.K21PowerOff();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		controller.K21PowerOn();
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private static String configLog4j() {

		/* 设置日志输出路径 */
		LogConfigurator logConfigurator = new LogConfigurator();
		// Logs go to a file, rotating at 5 MiB (5,242,880 bytes) with five backups. Root level is
		// DEBUG, while org.apache is limited to ERROR.
		logConfigurator.setFileName(AppInfoConst.LOG_PATH);
		logConfigurator.setRootLevel(Level.DEBUG);
		logConfigurator.setLevel("org.apache", Level.ERROR);
		logConfigurator.setMaxFileSize(1024 * 1024 * 5);
		logConfigurator.setMaxBackupSize(5);
		logConfigurator.setUseFileAppender(true);
		logConfigurator.configure();
		return AppInfoConst.LOG_PATH;
	}

	/**
	 * Minimal request that download uses to test the connection: the header tags with 9F30 "00"
	 * and no application list. A null reply means the server could not be reached.
	 */
	public byte[] connectHeart() {

		Map<String, Pair<Integer, byte[]>> map = new HashMap<String, Pair<Integer, byte[]>>();
		String TmSerialno = DevFactory.getIBaseSysDev(mContext).getTmSerialNum(
				mContext);
		String TerminalId = DevFactory.getIBaseSysDev(mContext).getBandNum();

		Tlv stringTv = new TagBinaryValue<>();
		stringTv.setTag("9F30").setValue(BytesUtil.getBytes("00")).put(map);
		stringTv.setTag("9F3E").setValue(BytesUtil.getBytes(TmSerialno))
				.put(map);
		stringTv.setTag("9F07").setValue(BytesUtil.getBytes(TerminalId))
				.put(map);

		stringTv.setTag("9F21")
				.setValue(
						BytesUtil.getBytes(CommonUtils
								.getCurrentDate("yyyyMMddHHmmssSSS")))
				.put(map);

		Tlv hexTv = new TagHexValue<>();
		hexTv.setTag("9F18").setValue(1000).put(map);

		byte[] request = TlvUtil.encodingTLV(map);
		logger.debug("testNet:" + StringUtil.byte2HexStr(request));
		return baseConnect(mContext, request, "testNet");
	}

}
