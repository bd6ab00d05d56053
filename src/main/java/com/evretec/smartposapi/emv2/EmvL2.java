/*
 * Runs EMV card transactions through a native kernel. Configuration calls load AIDs and CAPKs into
 * that kernel and re-run its init. A start call hands an EmvStartProcessParam to the kernel, which
 * then calls back into CardDriverCallback for reader power and APDU exchange, and into an
 * installed EmvCallback adapter to put questions to the application. In sync mode the adapter
 * forwards each question straight to SyncEmvCallback, and the online step happens inside the run.
 * In async mode a ProcessThread runs the kernel, and each answer arrives through a handler and is
 * polled from shared volatile flags. The singleton's fields hold one kernel, one installed
 * adapter, one prompt timer and one cached ICC log list, and every start first stops and joins any
 * earlier async run.
 */
package com.evretec.smartposapi.emv2;

import android.content.Context;
import android.util.Log;

import com.evretec.exception.SDKException;
import com.evretec.smartposapi.emv.emvl2.ICCardLog;
import com.evretec.smartposapi.emv.emvl2.TwiceAuthorResult;
import com.evretec.smartposapi.icc.Icc;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.CommonUtil;
import com.evretec.utils.DateUtil;
import com.evretec.utils.StringUtil;
import com.evretec.utils.TlvUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import evretec.middleware.emvl2lib.EmvAid;
import evretec.middleware.emvl2lib.EmvAidCandidate;
import evretec.middleware.emvl2lib.EmvApi;
import evretec.middleware.emvl2lib.EmvCallback;
import evretec.middleware.emvl2lib.EmvCallbackGetPinResult;
import evretec.middleware.emvl2lib.EmvCapk;
import evretec.middleware.emvl2lib.EmvDriverCallback;
import evretec.middleware.emvl2lib.EmvRiskManageResult;
import evretec.middleware.emvl2lib.EmvStartProcessParam;
import evretec.middleware.emvl2lib.EmvTermConfig;
import evretec.middleware.emvl2lib.emvl2convert.AidParamConvert;
import evretec.middleware.emvl2lib.emvl2convert.AidParamPacket;
import evretec.middleware.emvl2lib.emvl2convert.CapkConvert;
import evretec.middleware.emvl2lib.emvl2convert.CapkPacket;
import evretec.middleware.tlv.Tlv;

/**
 * Singleton wrapper around the EMV kernel. Public operations check init and return
 * ERROR_UNINITIALIZED or null until init() succeeds. Async prompts block the kernel thread until a
 * handler answers, the timeout fires or a new run starts.
 */
public class EmvL2 {
    private static final String TAG = "EmvL2";//定义常量

    /**
     * Returned by the int operations, and passed to processResult by the start methods, when
     * init() has not yet succeeded.
     */
    public final static int ERROR_UNINITIALIZED = -33;
    /**
     * Seconds before an unanswered async prompt gives up; setTimeoutTask turns 60 into a 60000 ms
     * timer. It is used by every async prompt except getPin, which waits without a limit.
     */
    public final static int GETPIN_TIMEOUT = 60;

    /**
     * Created once in getInstance with the card driver callback and shared by every call; callers
     * can also reach it directly through getEmvApi().
     */
    private static EmvApi mEmvApi = null;
    private static Context mContext = null;
    /**
     * Set only when the kernel's init returns 0, and every public operation gates on it; a later
     * failing init() leaves it as it was.
     */
    private static boolean init = false;
    /**
     * Passed to the kernel's init as GBK bytes and overwritten by each getInstance call, so the
     * next init() uses the most recent name.
     */
    private static String mPackageName = null;
    private static EmvL2 self = null;

    //异步EMV流程
    private ProcessThread mProcessThread = null;
    /**
     * Receives the sync adapter's forwarded prompts and the sync processResult; replaced on each
     * sync start.
     */
    private SyncEmvCallback mSyncEmvCallback = null;
    /**
     * Read by the async adapter on every prompt; when it is null, a prompt returns its preset
     * default at once.
     */
    private AsyncEmvCallback mAsyncEmvCallback = null;

    /**
     * Volatile because the polling loops on the kernel thread compare themselves to it:
     * stopProcessThread nulls it and a new async start replaces it, and either one ends a waiting
     * prompt.
     */
    private volatile AsyncCallbackAdapter mInserAsyncEmvCallback = null;
    private SyncCallbackAdapter mInserSyncEmvCallback = null;

    /**
     * Filled by getIccLogNumber and read by index through getIccLogWithIndex; rebuilt from scratch
     * on every count call.
     */
    private List<byte[]> logsList = new ArrayList<byte[]>();
    /**
     * The log type of the cached list; getIccLogWithIndex returns null when asked for a different
     * type.
     */
    private int logType = 0;

    /**
     * Read by the private startProcess on the run's thread; each public start sets it only after
     * the previous async run has been stopped.
     */
    private EmvStartProcessParam processParam = null;

    /**
     * Selects how the private startProcess reports: sync runs also carry out the online step,
     * while async runs only pass on the kernel's result.
     */
    private final int SYNC_TYPE_SYNC = 0x01;
    private final int SYNC_TYPE_ASYNC = 0x02;

    //panConfirm
    private volatile boolean stepPanConfirm = false;
    /**
     * Each prompt owns an answer slot and a volatile done-flag. The prompt resets both to -1 and
     * false, the handler writes the slot and then sets the flag, and the kernel thread returns the
     * slot once the flag, a timeout or a replaced adapter ends its loop.
     */
    private int panConfirmSelect = -1;
    //getPin
    private volatile boolean stepGetPin = false;
    private int getPinTag = -1;
    /**
     * Null together with tag -1 when the run is replaced before any PIN answer arrives.
     */
    private byte[] getPinResult = null;
    //aidSelect
    private int aidSelect = -1;
    private volatile boolean stepAidSelect = false;
    //termRiskManager
    private long termRiskManagerAmount = 0;
    private int termRiskManagerInBlack = -1;
    private volatile boolean stepTermRiskManager = false;
    //issuerReference
    private int issuerReferenceSelect = -1;
    private volatile boolean stepIssuerReference = false;
    //accountTypeSelect
    private int accountTypeSelect = -1;
    private volatile boolean stepAccountType = false;
    //certConfirm
    private int certConfirmSelect = -1;
    private volatile boolean stepCertConfirm = false;
    //lcdMsg
    private int lcdMsgSelect = -1;
    private volatile boolean stepLcdMsg = false;
    //ConfirmTransType
    private int confirmTransType = -1;
    private volatile boolean stepConfirmTransType = false;
    //confirmEC
    private int confirmSelect = -1;
    private volatile boolean stepConfirmEC = false;

    /**
     * Set by TimeoutTask on the Timer thread, cleared by setTimeoutTask before each timed prompt,
     * and read by the polling loops.
     */
    private volatile boolean isTimeout = false;
    /**
     * One timer serves all prompts, since one prompt at a time waits on the kernel thread;
     * stopTimer cancels it and drops it.
     */
    private Timer timer = null;
    private TimeoutTask timeoutTask = null;

    /**
     * 构造函数
     */
    private EmvL2() {
    }

    /**
     * Every call overwrites the static context and package name, even after the singleton exists.
     * The kernel and its driver callback are built only once, inside the double-checked lock, and
     * init stays false until init() succeeds.
     */
    public static EmvL2 getInstance(Context context, String packageName) {
        mContext = context;
        mPackageName = packageName;

        if (self == null)
            synchronized (EmvL2.class) {
                if (self == null) {
                    self = new EmvL2();
                    init = false;
                    mEmvApi = new EmvApi(new CardDriverCallback());
                }
            }

        return self;
    }


    /**
     * 初始化
     *
     * @return 0:初始化成功
     * otherwise:初始化失败
     */
    public int init() {
        Log.d(TAG, "init");
        // The package name is sent as GBK-encoded bytes. The bulk add methods call this again
        // after loading parameters and return its result.
        int res = mEmvApi.init(StringUtil.str2bytesGBK(mPackageName));
        if (res == 0) {
            init = true;
        }
        return res;
    }

    /**
     * 清除终端中的AID参数
     *
     * @return 0:清除成功
     * otherwise:清除失败
     */
    public int clearAids() {
        Log.d(TAG, "clearAids()");
        return init ? mEmvApi.clearAids() : ERROR_UNINITIALIZED;
    }

    /**
     * 添加指定AID,并初始化
     *
     * @param aids 参数
     * @return 0:添加成功
     * otherwise:添加失败
     */
    public int addAids(String[] aids) {
        Log.d(TAG, "addAids(String[] aids)");
        if (aids != null) {
            Log.d(TAG, "aids.length:" + aids.length + "  aids:" + Arrays.toString(aids));
        }
        // Starts at -1, so an empty array adds nothing, skips the re-init and returns -1.
        int res = -1;
        if (!init) {
            res = EmvL2.ERROR_UNINITIALIZED;
            return res;
        }
        if (aids != null) {
            // Each string is converted into an EmvAid and added in order. The loop stops at the
            // first non-zero kernel result and returns it, and AIDs added before that one stay in
            // the kernel.
            for (int i = 0; i < aids.length; i++) {
                AidParamConvert factory = new AidParamConvert(aids[i]);
                EmvAid aid = factory.getData();
                res = this.getEmvApi().addAid(aid);
                if (res != 0) break;
            }
            // Only after every add succeeds is the kernel initialized again, and that result
            // becomes the return value.
            if (res == 0) {
                res = init();
            }
        } else {
            // -2 marks a null array, which keeps it apart from the kernel's own codes.
            res = -2;
        }
        return res;
    }

    /**
     * 添加指定AID,并初始化
     *
     * @param aids 参数
     * @return 0:添加成功
     * otherwise:添加失败
     */
    public int addAids(EmvAid[] aids) {
        Log.d(TAG, "addAids(EmvAid[] aids)");
        int res = -1;
        if (!init) {
            res = EmvL2.ERROR_UNINITIALIZED;
            return res;
        }
        if (aids != null) {
            for (int i = 0; i < aids.length; i++) {
                // Same stop-at-first-failure rule as the String version, without any conversion.
                res = this.getEmvApi().addAid(aids[i]);
                if (res != 0) break;
            }
            if (res == 0) {
                res = init();
            }
        } else {
            res = -2;
        }
        return res;
    }

    /**
     * 添加指定AID
     *
     * @param aid 参数
     * @return 0:添加成功
     * otherwise:添加失败
     */
    public int addAid(EmvAid aid) {
        Log.d(TAG, "addAid(EmvAid aid)");
        int res = -1;
        if (!init) {
            res = EmvL2.ERROR_UNINITIALIZED;
            return res;
        }
        // Unlike the array versions, a single add does not re-run init().
        if (aid != null) {
            res = this.getEmvApi().addAid(aid);
        } else {
            res = -2;
        }
        return res;
    }


    /**
     * 添加终端中CAPK参数
     *
     * @return 0:添加成功
     * otherwise 添加失败
     */
    public int addCapks(String[] capks) {
        Log.d(TAG, "addCapks(String[] capks)");
        if (capks != null) {
            Log.d(TAG, "capks.length:" + capks.length + "  aids:" + Arrays.toString(capks));
        }
        int res = -1;
        if (!init) {
            res = EmvL2.ERROR_UNINITIALIZED;
            return res;
        }
        if (capks != null) {
            for (int i = 0; i < capks.length; i++) {
                // Each string is trimmed before conversion. When conversion yields null, the entry
                // is skipped and res keeps its previous value. A null first entry therefore leaves
                // -1 and ends the loop, while a null entry after a successful add is passed over.
                CapkConvert factory = new CapkConvert(capks[i].trim());
                EmvCapk capk = factory.getCapk();
                if (capk != null) {
                    Log.d(TAG, "EmvCapk :" + capk.toString());
                    res = this.getEmvApi().addCapk(capk);
                }
                if (res != 0) break;
            }
            if (res == 0) {
                res = init();
            }
        } else {
            res = -2;
        }
        return res;
    }

    /**
     * Adds each CAPK in order and stops at the first non-zero result; on full success it re-runs
     * init() and returns that result. An empty array gives -1 and a null array gives -2.
     */
    public int addCapks(EmvCapk[] capks) {
        Log.d(TAG, "addCapks(EmvCapk[] capks)");
        int res = -1;
        if (!init) {
            res = EmvL2.ERROR_UNINITIALIZED;
            return res;
        }
        if (capks != null) {
            for (int i = 0; i < capks.length; i++) {
                res = this.getEmvApi().addCapk(capks[i]);
                if (res != 0) break;
            }
            if (res == 0) {
                res = init();
            }
        } else {
            res = -2;
        }
        return res;
    }

    /**
     * Adds one CAPK without re-running init(); a null argument gives -2.
     */
    public int addCapk(EmvCapk capk) {
        Log.d(TAG, "addCapk(EmvCapk capk)");
        int res = -1;
        if (!init) {
            res = EmvL2.ERROR_UNINITIALIZED;
            return res;
        }
        if (capk != null) {
            res = this.getEmvApi().addCapk(capk);
        } else {
            res = -2;
        }
        return res;
    }

    /**
     * 获取EMVAPi的实例
     *
     * @return emvApi
     */
    public EmvApi getEmvApi() {
        return mEmvApi;
    }

    /**
     * 清除CAPK参数
     *
     * @return 0:清除成功
     * otherwise:清除失败
     */
    public int clearCapks() {
        Log.d(TAG, "clearCapks()");
        return init ? mEmvApi.clearCapk() : ERROR_UNINITIALIZED;
    }

    /**
     * 开始处理流程,异步模式
     *
     * @param param            处理参数
     * @param slEmvCallback 回调方法
     */
    public void startProcess(EmvStartProcessParam param, AsyncEmvCallback slEmvCallback) {
        Log.d(TAG, "startProcess(EmvStartProcessParam processParam, AsyncEmvCallback slEmvCallback) 异步");
        // Checked first, so an uninitialized call with a callback changes no state. With a null
        // callback the code carries on: the previous run is stopped and a new adapter installed
        // before the exception is thrown.
        if (!init && slEmvCallback != null) {
            slEmvCallback.processResult(EmvL2.ERROR_UNINITIALIZED);
            return;
        }
        // Must come before the field updates below, because the old thread can still read
        // mAsyncEmvCallback and processParam until it is joined.
        stopProcessThread();

        this.mAsyncEmvCallback = slEmvCallback;

        // 设置Callback
        mInserAsyncEmvCallback = new AsyncCallbackAdapter();
        // Each run gets a fresh adapter, so the polling loops of an earlier adapter see that they
        // are no longer current.
        getEmvApi().setCallback(mInserAsyncEmvCallback);

        if (slEmvCallback == null) {
            throw new RuntimeException(" SLEmvCallback 回调不能为空");
        }

        this.processParam = param;
        // The kernel runs on its own thread, so this call returns at once and the prompts block
        // that thread rather than the caller.
        mProcessThread = new ProcessThread();
        mProcessThread.start();
    }

    /**
     * A previous async thread stops waiting in its prompts once its adapter is no longer
     * installed, and is joined, so that it reports to its own callback and ends before the
     * kernel is reset and a new run takes over processParam.
     */
    private void stopProcessThread() {
        if (mProcessThread != null) {
            mInserAsyncEmvCallback = null;
            // When a start is called from inside an async callback, it runs on the process thread
            // itself. A thread joining itself would never return, so the join is skipped there.
            if (mProcessThread != Thread.currentThread()) {
                try {
                    mProcessThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Resets the kernel before the next run takes it over.
            mEmvApi.restProcess();
            mProcessThread = null;
        }
    }

    /**
     * 开始处理流程,同步模式
     */
    public void startProcess(EmvStartProcessParam param, SyncEmvCallback syncEmvCallback) {
        Log.d(TAG, "startProcess(EmvStartProcessParam processParam, SyncEmvCallback syncEmvCallback) 同步");
        if (!init && syncEmvCallback != null) {
            syncEmvCallback.processResult(EmvL2.ERROR_UNINITIALIZED);
            return;
        }
        // A sync start also ends any running async run, since both use the same kernel and its
        // single callback slot.
        stopProcessThread();
        this.mSyncEmvCallback = syncEmvCallback;

        // 设置Callback
        mInserSyncEmvCallback = new SyncCallbackAdapter();
        getEmvApi().setCallback(mInserSyncEmvCallback);

        if (syncEmvCallback == null) {
            throw new RuntimeException(" SLEmvCallback 回调不能为空");
        }
        this.processParam = param;
        //开始
        startProcess(SYNC_TYPE_SYNC);
    }

    /**
     * 复位EMV处理过程,恢复到最原始状态
     */
    public void resetProcess() {
        Log.d(TAG, "resetProcess");
        // Resets the kernel only; it leaves the async thread and adapter alone, whereas
        // stopProcessThread handles those and also does this reset.
        if (mEmvApi != null) {
            mEmvApi.restProcess();
        }
    }

    /**
     * 根据标签取EMV数据，16进制的tlv
     * 输入的TLV中DF35的值为标签列表，返回对应标签的tlv
     *
     * @param tagList 含DF35标签列表的TLV数据
     * @return 对应标签的返回的数据
     */
    public byte[] getTLVData(byte[] tagList) {
        Log.d(TAG, "getTLVData(byte[] tlv)");
        if (tagList != null) {
            Log.d(TAG, "tlv:" + StringUtil.byte2HexStr(tagList));
        }
        if (!init) {
            return null;
        }

        // The input is itself a TLV. The hex value under DF35 is the concatenated list of wanted
        // tags, and those tags are read back from the kernel (type 1).
        Map<String, String> map = TlvUtil.tlvToMap(tagList);
        String DF35 = map.get("DF35");
        Log.d(TAG, "DF35:" + DF35);
        return getTag(StringUtil.hexStr2Bytes(DF35), 1);
    }

    /**
     * 根据标签取EMV数据，16进制的tlv
     *
     * @param tagList tag 列表
     * @param type    0:从卡片读取  1:从内核读取
     * @return 对应tag的tlv
     */
    public byte[] getTag(byte[] tagList, int type) {
        Log.d(TAG, "getTag(byte[] tag, int type)");
        if (tagList != null) {
            Log.d(TAG, "tag:" + StringUtil.byte2HexStr(tagList) + "  type:" + type);
        }
        byte[] res = null;
        if (!init) {
            return res;
        }
        int[] value = null;
        if (tagList == null) {
            return res;
        }
        // Tlv.getAllTag splits the concatenated tag bytes into integer tags. Type 0 asks the card
        // for each tag in turn and appends the results, while any other type asks the kernel for
        // all of them at once, passing 1024 as the last argument.
        List<Integer> tagArray = Tlv.getAllTag(tagList);
        if (type == 0) {
            res = null;
            for (int i = 0; i < tagArray.size(); i++) {
                byte[] data = mEmvApi.getDataFromIcc(tagArray.get(i));
                // Under type 0 an empty tag list leaves res null.
                res = ByteUtil.append(res, data);
            }
        } else {
            value = new int[tagArray.size()];
            for (int i = 0; i < tagArray.size(); i++) {
                value[i] = tagArray.get(i);
            }
            res = mEmvApi.getKernelData(value, 1024);
        }
        return res;
    }

    /**
     * 取终端中已存储的AID参数信息
     *
     * @return 取出的AID参数
     */
    public List<byte[]> getAids() {
        Log.d(TAG, "getAids()");
        if (init) {
            // Null both when uninitialized and when no AID is stored. Entries the kernel returns
            // as null are skipped, so the list can be shorter than num; each EmvAid is packed back
            // into bytes by AidParamPacket.
            int num = mEmvApi.getAidsNum();

            if (num > 0) {
                List<byte[]> res = new ArrayList<byte[]>();
                for (int i = 0; i < num; i++) {
                    Log.i("", " i =" + i);
                    EmvAid aid = mEmvApi.getAid(i);

                    Log.i("", "aid =" + aid);
                    if (aid != null) {
                        AidParamPacket packet = new AidParamPacket(aid);
                        res.add(packet.packet());
                    }
                }
                return res;
            }
        }
        return null;
    }

    /**
     * 取终端中存储的CAPK参数
     *
     * @return 取出的CAPK参数
     */
    public List<byte[]> getCapks() {
        Log.d(TAG, "getCapks()");
        if (init) {
            // Same rules as getAids: null when nothing is stored, null entries skipped, and each
            // CAPK packed into bytes by CapkPacket.
            int num = mEmvApi.getCapksNum();
            if (num > 0) {
                List<byte[]> res = new ArrayList<byte[]>();
                for (int i = 0; i < num; i++) {
                    EmvCapk capk = mEmvApi.getCapk(i);
                    if (capk != null) {
                        CapkPacket packet = new CapkPacket(capk);
                        res.add(packet.packet());
                    }
                }
                return res;
            }
        }
        return null;
    }


    /**
     * 设置卡参数
     *
     * @param tag     要加入TLV数据的tag
     * @param content EMV格式的content
     * @return 0:添加成功
     * otherwise:添加失败
     */
    public int setTLV(int tag, byte[] content) {
        Log.d(TAG, "setTLV(int tag, byte[] value)");
        if (content != null) {
            Log.d(TAG, "tag:" + tag + "  value:" + StringUtil.byte2HexStr(content));
        }
        // content is logged only when it is non-null, but it is passed to the kernel as given.
        return init ? mEmvApi.setKernelData(tag, content) : EmvL2.ERROR_UNINITIALIZED;
    }

    /**
     * 设置LOG输出标识
     *
     * @param flag 0:关闭DEBUG   1:打开DEBUG
     */
    public void setDebugFlag(byte flag) {
        if (init) {
            // Ignored without any report until init() succeeds.
            mEmvApi.setDebugFlag(flag);
        }
    }

    /**
     * 取卡终端配置信息
     *
     * @return 终端配置信息
     */
    public EmvTermConfig getTermConfig() {
        Log.d(TAG, "getTermConfig()");
        return init ? mEmvApi.getTermConfig() : null;
    }

    /**
     * 设置终端配置信息
     *
     * @param tc 需要设置的终端信息
     */
    public void setTermConfig(EmvTermConfig tc) {
        Log.d(TAG, "setTermConfig(EmvTermConfig config)");
        if (init) {
            // Ignored without any report until init() succeeds.
            mEmvApi.setTermConfig(tc);
        }
    }


    /**
     * 取得交易日志条数
     *
     * @param type 0:普通交易日志	1：脱机交易日志
     * @return 交易日志条数
     */
    public int getIccLogNumber(int type) {
        Log.d(TAG, "getIccLogNumber(int type)  type:" + type);
        // The cache is cleared even on the uninitialized path, so a failed count also discards
        // earlier records.
        logsList = new ArrayList<byte[]>();
        if (init) {
            // The kernel gives the record count, and records are then read one by one by index.
            int cnt = mEmvApi.startGetIccLog(type);

            for (int i = 0; i < cnt; i++) {
                byte res[] = mEmvApi.readIccLog(type, i);
                Log.e(TAG, "log:" + StringUtil.byte2HexStr(res));
                // Reading stops at the first null record or at one whose hex is 6A83, so the
                // returned size can be smaller than cnt and later records are never read.
                if (res != null && !StringUtil.byte2HexStr(res).equalsIgnoreCase("6A83")) {
                    logsList.add(res);
                } else {
                    break;
                }
            }
            // Set only on the initialized path; getIccLogWithIndex compares against it.
            logType = type;
            return logsList.size();
        }
        return EmvL2.ERROR_UNINITIALIZED;
    }

    /**
     * 返回交易日志
     *
     * @param type  0:普通交易日志	1：脱机交易日志
     * @param index 记录号
     * @return 交易日志
     */
    public byte[] getIccLogWithIndex(int type, int index) {
        Log.d(TAG, "getIccLogWithIndex(int type, int index)  type:" + type + "  index:" + index);
        // Returns a cached record only when initialized, when the type matches the last count and
        // when index is inside the cache; after a count of 3, for example, index 3 gives null.
        return (init && logType == type && index <= logsList.size() - 1) ? logsList.get(index) : null;

    }

    public ICCardLog getICCardMedelWithIndex(int type, int index) {
        // Null when getIccLogWithIndex finds no record for this type and index.
        return parseBytesToICCardLog(getIccLogWithIndex(type, index));
    }

    /**
     * 取出交易日志信息例出
     * Null when there is no such record (null data).
     */
    private ICCardLog parseBytesToICCardLog(byte[] data) {
        if (data == null) {
            return null;
        }
        ICCardLog iccLog = new ICCardLog();
        String hex = StringUtil.byte2HexStr(data);
        // The record is turned back into hex and parsed as TLV; absent tags give null values that
        // are passed to the setters unchanged.
        Map<String, String> map = TlvUtil.tlvToMap(hex);

        iccLog.setTransAmount(CommonUtil.unformatAmount(map.get("9F02")));//交易金额
        iccLog.setOtherAmount(CommonUtil.unformatAmount(map.get("9F03")));//其他金额
        iccLog.setTransDate(map.get("9A"));//交易日期
        iccLog.setTransTime(map.get("9F21"));//交易时间
        iccLog.setTermCountryCode(map.get("9F1A"));//终端国家代码
        iccLog.setTransCurrencyCode(map.get("5F2A"));//交易货币
        iccLog.setTransCount(map.get("9F36"));//交易计数器

        String transType = map.get("9C");//交易类型
        if (transType != null) {
            // Only the first byte of 9C is used as the transaction type.
            byte transTypeByte[] = StringUtil.hexStr2Bytes(transType);
            iccLog.setTransTypeInt(transTypeByte[0]);
        }
        // 9F4E is decoded as GBK and its zero bytes removed. An absent or empty 9F4E gives an
        // empty merchant name.
        String busiName = map.get("9F4E");//特约商户名称
        if (!StringUtil.isEmpty(busiName)) {
            try {
                byte[] busiNameBuf = StringUtil.hexStr2Bytes(busiName);
                busiName = new String(busiNameBuf,"GBK").replace("\0", "");
                iccLog.setMerchantName(busiName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else {
            iccLog.setMerchantName("");
        }

        return iccLog;
    }


    /**
     * 启动从IC卡读取,交易日志流程
     *
     * @param type              信道上指定的卡类型
     * @param transType         交易类型
     * @param syncEmvCallback 回调方法对象
     */
    public void startGetIccLogProcess(final int type, final int transType,
                                      SyncEmvCallback syncEmvCallback) {

        Log.d(TAG, "startGetIccLogProcess(int channelType, int transTpye, SyncEmvCallback syncEmvCallback)");
        if (!init && syncEmvCallback != null) {
            syncEmvCallback.processResult(EmvL2.ERROR_UNINITIALIZED);
            return;
        }
        // Builds a zero-amount run with EC support and forced online both off. Channel 0 gets
        // processing type 0 and any other channel gets 2. Date and time are packed from digit
        // strings: yyyyMMdd gives eight digits in four bytes, and HHmmss gives six digits in
        // three.
        EmvStartProcessParam param = new EmvStartProcessParam();
        param.mCashbackAmt = 0;
        param.mChannelType = type;
        param.mIsQpbocForceOnline = false;
        param.mIsSupportEC = false;
        param.mProcType = (type == 0) ? 0 : 2;
        param.mTransAmt = 0;
        param.mTransDate = StringUtil.hexStr2Bytes(DateUtil.getCurDateStr("yyyyMMdd"));
        param.mTransTime = StringUtil.hexStr2Bytes(DateUtil.getCurDateStr("HHmmss"));
        param.mTransType = transType;
        param.mSeqNo = 100;
        this.startProcess(param, syncEmvCallback);
    }

    /**
     * 启动从IC卡读取,交易日志流程
     *
     * @param type              信道上指定的卡类型
     * @param transType         交易类型
     * @param slEmvCallback 回调方法对象
     */
    public void startGetIccLogProcess(final int type, final int transType,
                                      AsyncEmvCallback slEmvCallback) {

        Log.d(TAG, "startGetIccLogProcess(int channelType, int transTpye, SyncEmvCallback syncEmvCallback)");
        if (!init && slEmvCallback != null) {
            slEmvCallback.processResult(EmvL2.ERROR_UNINITIALIZED);
            return;
        }
        // Same parameters as the sync version, but the run is started through the async path.
        EmvStartProcessParam param = new EmvStartProcessParam();
        param.mCashbackAmt = 0;
        param.mChannelType = type;
        param.mIsQpbocForceOnline = false;
        param.mIsSupportEC = false;
        param.mProcType = (type == 0) ? 0 : 2;
        param.mTransAmt = 0;
        param.mTransDate = StringUtil.hexStr2Bytes(DateUtil.getCurDateStr("yyyyMMdd"));
        param.mTransTime = StringUtil.hexStr2Bytes(DateUtil.getCurDateStr("HHmmss"));
        param.mTransType = transType;
        param.mSeqNo = 100;
        this.startProcess(param, slEmvCallback);
    }

    /**
     * 读取 电子现金余额。
     * 必须在 startProcess 成功之后才能调用
     *
     * @return 具体电子现金余额
     */
    public long getECBalance(boolean isLimitEC) {
        Log.d(TAG, "getECBalance(boolean second)  second:" + isLimitEC);
        // Before init this returns ERROR_UNINITIALIZED widened to long.
        return init ? mEmvApi.getECBalance(isLimitEC) : EmvL2.ERROR_UNINITIALIZED;
    }

    /**
     * 读取IC卡所要求的交易货币代码
     * 必须在 startProcess 成功之后才能调用
     *
     * @return 具体读取到的货币代码，未初始化时返回 null
     */
    public byte[] getCurrencyCode(boolean second) {
        Log.d(TAG, "getCurrencyCode(boolean second)  second:" + second);
        return init ? mEmvApi.getCurrencyCode(second) : null;
    }

    /**
     * 启动从IC卡读取,电子现金余额的流程
     *
     * @param cardType          信道上指定的卡类型
     * @param syncEmvCallback 回调方法对象
     */
    public void startQueryECBalanceProcess(final int cardType, SyncEmvCallback syncEmvCallback) {
        Log.d(TAG, "startQueryECBalanceProcess(int channelType, SyncEmvCallback syncEmvCallback)");
        if (!init && syncEmvCallback != null) {
            syncEmvCallback.processResult(EmvL2.ERROR_UNINITIALIZED);
            return;
        }
        // Same parameters as the log-reading runs, except that the transaction type is fixed at 1.
        EmvStartProcessParam param = new EmvStartProcessParam();
        param.mCashbackAmt = 0;
        param.mChannelType = cardType;
        param.mIsQpbocForceOnline = false;
        param.mIsSupportEC = false;
        param.mProcType = (cardType == 0) ? 0 : 2;
        param.mTransAmt = 0;
        param.mTransDate = StringUtil.hexStr2Bytes(DateUtil.getCurDateStr("yyyyMMdd"));
        param.mTransTime = StringUtil.hexStr2Bytes(DateUtil.getCurDateStr("HHmmss"));
        param.mTransType = 1;
        param.mSeqNo = 100;
        this.startProcess(param, syncEmvCallback);
    }


    private void startProcess(int theType) {
        // Channel 1 powers up the RF reader here before the kernel starts; every other channel
        // starts the kernel directly.
        if (processParam.mChannelType == 1) {
            int ret = -1;

            try {
                // ret stays -1 when init throws and becomes -2 when it returns null. In either
                // case the kernel is not started and the callback receives -7788.
                ret = Icc.getInstance().init(Icc.INIT_TYEP_RF) != null ? 0 : -2;
            } catch (SDKException e) {
                e.printStackTrace();
            }
            if (ret != 0) {
                if (theType == SYNC_TYPE_ASYNC) {
                    if (mAsyncEmvCallback != null) {
                        mAsyncEmvCallback.processResult(-7788);
                    }
                } else if (theType == SYNC_TYPE_SYNC) {
                    if (mSyncEmvCallback != null) {
                        mSyncEmvCallback.processResult(-7788);
                    }
                }
                return;
            }
        }

        // Blocks until the kernel finishes, calling back into the installed adapter and the card
        // driver along the way.
        int ret = mEmvApi.startProcess(processParam);
        Log.i("", "startProcess ret =" + ret);

        // Async runs report the kernel's result unchanged, 3 included.
        if (theType == SYNC_TYPE_ASYNC) {
            if (mAsyncEmvCallback != null) {
                mAsyncEmvCallback.processResult(ret);
            }
        } else if (theType == SYNC_TYPE_SYNC) {
            if (mSyncEmvCallback != null) {
                // 3: 需要联机处理
                if (ret == 3) {
                    EmvOnlineResult onlineResult = mSyncEmvCallback.onOnlineProc();
                    int resultCode = onlineResult.getResultCode();
                    Log.d(TAG, "mSyncEmvCallback--intput onlineResult.getResultCode():" + resultCode);
                    // Maps the application's online result to the kernel's online type: 0 gives 1,
                    // -1 gives 2, -2 gives 0, -3 gives 3, and any other code falls back to 2. For
                    // example, resultCode -2 sends type 0 with the returned field 55 to
                    // onlineProcess, and that call's result is what gets reported.
                    int type = 2;
                    if (resultCode == 0) {
                        type = 1;
                    } else if (resultCode == -1) {
                        type = 2;
                    } else if (resultCode == -2) {
                        type = 0;
                    } else if (resultCode == -3) {
                        type = 3;
                    }
                    ret = getEmvApi().onlineProcess(type, onlineResult.getField55());
                    mSyncEmvCallback.processResult(ret);
                } else {
                    mSyncEmvCallback.processResult(ret);
                }
            }
        }
    }

    private void setTimeoutTask(int period) {
        // The flag is cleared first, so a stale timeout cannot end the new prompt's loop. Any
        // earlier timer and task are cancelled before a new one-shot task is scheduled.
        isTimeout = false;
        stopTimer();
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        timer = new Timer();
        timeoutTask = new TimeoutTask();
        // period is in seconds, so 60 becomes 60000 ms.
        timer.schedule(timeoutTask, period * 1000);
    }

    /**
     * Cancels the prompt's timer, so that it no longer sets isTimeout. The timer is already null
     * when another answer came first, e.g. the handler of an ended prompt answered again
     * (EMVL2.endPBOC).
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own thread. Besides a new run replacing the adapter, setting this
            // flag is the only way the polling loops end without an answer from the handler.
            isTimeout = true;
        }
    }

    /**
     * 再次授权，根据交易结果处理
     *
     * @param result   交易结果
     * @param iccInput 于55域内容
     */
    public TwiceAuthorResult twiceAuthorization(final String result, final String iccInput) throws Exception {
        Log.e(TAG, "twiceAuthorization(String respCode, String tlv)   respCode:" + result + "  tlv:" + iccInput);
        TwiceAuthorResult twiceAuthorResult = null;
        if (!init) {
            return null;
        }
        // Response code 00 maps to type 1, 01 maps to type 3, and anything else, null included,
        // maps to 2.
        int type = 2;
        if ("00".equals(result)) {
            type = 1;
        } else if ("01".equals(result)) {
            type = 3;
        }

        // A null iccInput sends an empty array instead of null.
        byte[] inputBuf = new byte[0];
        if (iccInput != null) {
            inputBuf = StringUtil.hexStr2Bytes(iccInput);
        }

        int ret = -1;
        ret = getEmvApi().onlineProcess(type, inputBuf);
        String field55 = "";
        String status = "02";
        // Kernel results 1 and 13 give status 01, results 2 and 14 give 02, and any other result
        // gives FF; ret 13, for example, yields 01.
        switch (ret) {
            case 1:
                status = "01";
                break;
            case 2:
                status = "02";
                break;
            case 13:
                status = "01";
                break;
            case 14:
                status = "02";
                break;
            default:
                status = "FF";
        }

        twiceAuthorResult = new TwiceAuthorResult();
        twiceAuthorResult.setStatus(status);
        // The TLV is always the empty string; no data is read back from the kernel here.
        twiceAuthorResult.setTlv(field55);
        return twiceAuthorResult;
    }


    ///////////////////////////////////////////////////////////////////////////
    //Private Class & Method
    ///////////////////////////////////////////////////////////////////////////
    private static class CardDriverCallback implements EmvDriverCallback {

        /**
         * The kernel calls these hooks to drive the reader through Icc on the IC or RF channel.
         * Power-on returns 0 when Icc init returns an object, -2 when it returns null and -1 when
         * it throws.
         */
        @Override
        public int ICCPowerOn() {
            int recode = -1;
            try {
                recode = Icc.getInstance().init(Icc.INIT_TYEP_IC) != null ? 0 : -2;
            } catch (SDKException e) {
                e.printStackTrace();
            }
            return recode;
        }

        @Override
        public int ICCPowerDown() {
            int recode = -1;
            try {
                // close returning true gives 0, false gives -2, and an exception gives -1.
                recode = Icc.getInstance().close(Icc.INIT_TYEP_IC) ? 0 : -2;
            } catch (SDKException e) {
                e.printStackTrace();
            }
            return recode;
        }

        @Override
        public int ICCApduExchange(byte[] pszSendApduBuf,
                                   byte[] pszRecvApduBuf) {
            // Returns -2 for missing or empty buffers, -3 when Icc gives no response, -4 when the
            // response does not fit the kernel's buffer, and -5 when IsoCommand throws. Otherwise
            // the response is copied to the start of the receive buffer and its length is
            // returned; a 2-byte response into a 256-byte buffer, for example, returns 2.
            if (pszRecvApduBuf == null || pszSendApduBuf == null
                    || pszSendApduBuf.length == 0 || pszRecvApduBuf.length == 0) {
                return -2;
            }

            int recode = -5;

            try {
                byte[] response = Icc.getInstance().IsoCommand(Icc.INIT_TYEP_IC, pszSendApduBuf);
                if (response == null) {
                    recode = -3;
                    return recode;
                }

                int recvLen = response.length;
                int rspLen = pszRecvApduBuf.length;
                Log.e("IsoCommand", "recvLen:" + recvLen);
                Log.e("IsoCommand", "rspLen:" + rspLen);

                if (rspLen < recvLen) {
                    recode = -4;
                } else {
                    // 正确返回应答长度
                    recode = recvLen;
                    System.arraycopy(response, 0, pszRecvApduBuf, 0, recvLen);
                }

            } catch (SDKException e) {
                e.printStackTrace();
            }
            return recode;
        }

        @Override
        public int RFApduExchange(byte[] pszSendApduBuf, byte[] pszRecvApduBuf) {
            // Same return codes as ICCApduExchange, on the RF channel.
            if (pszRecvApduBuf == null || pszSendApduBuf == null
                    || pszSendApduBuf.length == 0 || pszRecvApduBuf.length == 0) {
                return -2;
            }

            int recode = -5;

            try {
                byte[] response = Icc.getInstance().IsoCommand(Icc.INIT_TYEP_RF, pszSendApduBuf);
                if (response == null) {
                    return -3;
                }
                int recvLen = response.length;
                int rspLen = pszRecvApduBuf.length;

                if (rspLen < recvLen) {
                    recode = -4;
                } else {
                    // 正确返回应答长度
                    recode = recvLen;
                    System.arraycopy(response, 0, pszRecvApduBuf, 0, recvLen);
                }

            } catch (SDKException e) {
                e.printStackTrace();
            }
            return recode;
        }

        @Override
        public int RFPowerDown() {
            // Reports success without touching the reader.
            return 0;
        }

        @Override
        public int RFPowerUp() {
            // Same result codes as ICCPowerOn, but for the RF reader; the private startProcess
            // uses the same init for channel 1.
            int recode = -1;
            try {
                recode = Icc.getInstance().init(Icc.INIT_TYEP_RF) != null ? 0 : -2;
            } catch (SDKException e) {
                e.printStackTrace();
            }
            return recode;
        }
    }

    //#######################################################################
    // 异步 Callback
    //#######################################################################
    private class AsyncCallbackAdapter implements EmvCallback {
        /**
         * Every timed prompt follows one pattern: reset its slot and flag, arm the timer, hand the
         * question and a handler to the application, then poll on the kernel thread.
         */
        @Override
        public int aidSelect(EmvAidCandidate[] candidate_list, int list_cnt) {

            Log.d(TAG, "aidSelect");
            // Reset before the application is asked, so a timeout, a replaced adapter or a missing
            // callback all return -1.
            aidSelect = -1;
            stepAidSelect = false;
            if (mAsyncEmvCallback != null) {

                setTimeoutTask(GETPIN_TIMEOUT);
                mAsyncEmvCallback.aidSelect(candidate_list, list_cnt, new AidSelectHandler() {

                    @Override
                    public void onAidSelect(int select) {
                        Log.d(TAG, "onAidSelect--select index:" + select);
                        // Cancels the timer before the answer is published.
                        stopTimer();
                        aidSelect = select;
                        // The slot is written before the volatile flag, so the kernel thread that
                        // sees the flag also sees the selection.
                        stepAidSelect = true;
                    }
                });
                // Blocks the kernel's callback thread, polling every 100 ms until the handler sets
                // stepAidSelect, the timer sets isTimeout or a new run replaces this adapter. On
                // timeout the method returns the -1 it preset, so the kernel gets -1 when nobody
                // answers within GETPIN_TIMEOUT seconds.
                while (!isTimeout && !stepAidSelect && this == mInserAsyncEmvCallback) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return aidSelect;
        }

        @Override
        public EmvCallbackGetPinResult getPin(final int pinType, final int pinTimes) {

            Log.d(TAG, "getPin type =" + pinType);
            // No timer is armed here, so the loop ends only on an answer or when the run is
            // replaced; in the second case the kernel gets tag -1 and null data.
            stepGetPin = false;
            getPinTag = -1;
            getPinResult = null;
            if (mAsyncEmvCallback != null) {

                mAsyncEmvCallback.getPin(pinType, pinTimes, new GetPinHandler() {

                    @Override
                    public void onGetPin(int tag, byte[] data) {
                        // Tag and data are written before the volatile flag, so the kernel thread
                        // sees both once the flag is set.
                        getPinTag = tag;
                        getPinResult = data;
                        stepGetPin = true;
                    }
                });

                // 输入PIN不设超时
                while (!stepGetPin && this == mInserAsyncEmvCallback) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return new EmvCallbackGetPinResult(getPinTag, getPinResult);
        }

        @Override
        public int panConfirm(byte[] pan) {

            Log.d(TAG, "panConfirm pan =" + StringUtil.byte2HexStr(pan));
            stepPanConfirm = false;
            panConfirmSelect = -1;
            if (mAsyncEmvCallback != null) {

                setTimeoutTask(GETPIN_TIMEOUT);
                mAsyncEmvCallback.panCofirm(pan, new PanConfirmHandler() {

                    @Override
                    public void onPanConfirm(int result) {
                        panConfirmSelect = result;
                        stopTimer();
                        stepPanConfirm = true;
                    }
                });

                while (!isTimeout && !stepPanConfirm && this == mInserAsyncEmvCallback) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Timed out, replaced or without a callback, the kernel receives -1.
            return panConfirmSelect;
        }

        @Override
        public EmvRiskManageResult termRiskManage(byte[] pan, int panSN) {

            Log.d(TAG, "termRiskManage panSn =" + panSN);
            // Amount 0 and -1 are what the kernel receives when nobody answers.
            termRiskManagerAmount = 0;
            termRiskManagerInBlack = -1;
            stepTermRiskManager = false;
            if (mAsyncEmvCallback != null) {

                setTimeoutTask(GETPIN_TIMEOUT);
                Log.e(TAG, "test11 ");
                mAsyncEmvCallback.termRiskManager(pan, panSN, new TermRiskManageHandler() {

                    @Override
                    public void onTermRiskManager(long amount, int isInBlack) {
                        Log.e(TAG, "test6 ");
                        stopTimer();
                        termRiskManagerAmount = amount;
                        termRiskManagerInBlack = isInBlack;
                        stepTermRiskManager = true;
                    }
                });
                Log.e(TAG, "test22 ");
                while (!isTimeout && !stepTermRiskManager && this == mInserAsyncEmvCallback) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The handler's amount and second value go into EmvRiskManageResult in that order.
            return new EmvRiskManageResult(termRiskManagerAmount, termRiskManagerInBlack);
        }

        @Override
        public int issuerReference(byte[] outputMsg) {

            Log.d(TAG, "issuerReference");
            stepIssuerReference = false;
            issuerReferenceSelect = -1;
            if (mAsyncEmvCallback != null) {

                setTimeoutTask(GETPIN_TIMEOUT);
                mAsyncEmvCallback.issuerReference(outputMsg, new IssuerReferenceHandler() {

                    @Override
                    public void onIssuerReference(int result) {
                        issuerReferenceSelect = result;
                        stopTimer();
                        stepIssuerReference = true;
                    }
                });

                while (!stepIssuerReference && !isTimeout && this == mInserAsyncEmvCallback) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // -1 when the prompt times out, the run is replaced or there is no callback.
            return issuerReferenceSelect;
        }

        @Override
        public int accountTypeSelect() {

            Log.d(TAG, "accountTypeSelect");
            stepAccountType = false;
            accountTypeSelect = -1;
            if (mAsyncEmvCallback != null) {

                setTimeoutTask(GETPIN_TIMEOUT);
                mAsyncEmvCallback.accountTypeSelect(new AccountTypeSelectHandler() {

                    @Override
                    public void onAccountType(int result) {
                        accountTypeSelect = result;
                        stopTimer();
                        stepAccountType = true;
                    }
                });

                while (!stepAccountType && !isTimeout && this == mInserAsyncEmvCallback) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // -1 when the prompt times out, the run is replaced or there is no callback.
            return accountTypeSelect;
        }

        @Override
        public int certConfirm(int certType, byte[] certno) {

            Log.d(TAG, "certConfirm");
            stepCertConfirm = false;
            certConfirmSelect = -1;
            if (mAsyncEmvCallback != null) {
                setTimeoutTask(GETPIN_TIMEOUT);
                mAsyncEmvCallback.certConfirm(certType, certno, new CertConfirmHandler() {

                    @Override
                    public void onCertConfirm(int result) {
                        certConfirmSelect = result;
                        stopTimer();
                        stepCertConfirm = true;
                    }
                });

                while (!stepCertConfirm && !isTimeout && this == mInserAsyncEmvCallback) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // -1 when the prompt times out, the run is replaced or there is no callback.
            return certConfirmSelect;
        }

        @Override
        public int lcdMsg(byte[] line1, byte[] line2, boolean isImport, int msgType) {

            Log.d(TAG, "lcdMsg");
            // The kernel's display lines and flags are passed through as given; the handler's
            // answer, or -1, is returned.
            lcdMsgSelect = -1;
            stepLcdMsg = false;
            if (mAsyncEmvCallback != null) {
                setTimeoutTask(GETPIN_TIMEOUT);
                mAsyncEmvCallback.lcdMsg(line1, line2, isImport, msgType, new LcdMsgHandler() {

                    @Override
                    public void onLcdMsg(int result) {
                        lcdMsgSelect = result;
                        stopTimer();
                        stepLcdMsg = true;
                    }
                });

                while (!isTimeout && !stepLcdMsg && this == mInserAsyncEmvCallback) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return lcdMsgSelect;
        }

        @Override
        public int confirmEC() {

            Log.d(TAG, "confirmEC ");
            stepConfirmEC = false;
            confirmSelect = -1;
            if (mAsyncEmvCallback != null) {

                setTimeoutTask(GETPIN_TIMEOUT);
                mAsyncEmvCallback.confirmEC(new ConfirmEcHandler() {

                    @Override
                    public void onConfirmEc(int result) {
                        confirmSelect = result;
                        stopTimer();
                        stepConfirmEC = true;
                    }
                });

                while (!isTimeout && !stepConfirmEC && this == mInserAsyncEmvCallback) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // -1 when the prompt times out, the run is replaced or there is no callback.
            return confirmSelect;
        }

        @Override
        public int ConfirmTransType(byte[] pszTransName, int iSelectTransType) {

            Log.d(TAG, "ConfirmTransType ");
            stepConfirmTransType = false;
            // Unlike the other prompts, the preset is the kernel's proposed type, so the proposal
            // is confirmed when nobody answers.
            confirmTransType = iSelectTransType;
            if (mAsyncEmvCallback != null) {

                setTimeoutTask(GETPIN_TIMEOUT);
                mAsyncEmvCallback.confirmTransType(pszTransName, iSelectTransType,
                        new ConfirmTransTypeHandler() {

                            @Override
                            public void onConfirmTransType(int transType) {
                                confirmTransType = transType;
                                stopTimer();
                                stepConfirmTransType = true;
                            }
                        });

                while (!isTimeout && !stepConfirmTransType && this == mInserAsyncEmvCallback) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return confirmTransType;
        }

        @Override
        public int deleteOfflineFailRec(byte[] offlineFailRecList) {
            // Returns 0 without asking the application.
            return 0;
        }
    }


    /**
     * Runs the private startProcess in async mode. The thread ends once processResult has been
     * delivered, and that is the point stopProcessThread joins on.
     */
    private class ProcessThread extends Thread {
        public ProcessThread() {
        }

        @Override
        public void run() {
            // Thread.run does nothing here, because the thread was built without a Runnable.
            super.run();
            startProcess(SYNC_TYPE_ASYNC);
        }
    }

    //#######################################################################
    // 同步 Callback
    //#######################################################################
    private class SyncCallbackAdapter implements EmvCallback {
        /**
         * Sync prompts are answered on the kernel's calling thread by delegating to
         * mSyncEmvCallback and returning its value unchanged; no timer applies, so each prompt
         * waits as long as the application takes.
         */
        @Override
        public int aidSelect(EmvAidCandidate[] candidate_list, int timeout) {
            return mSyncEmvCallback.aidSelect(candidate_list, timeout);
        }

        @Override
        public EmvCallbackGetPinResult getPin(int type, int times) {
            return mSyncEmvCallback.getPin(type, times);
        }

        @Override
        public int panConfirm(byte[] pan) {
            return mSyncEmvCallback.panCofirm(pan);
        }

        @Override
        public EmvRiskManageResult termRiskManage(byte[] pan, int panSN) {
            return mSyncEmvCallback.termRiskManager(pan, panSN);
        }

        @Override
        public int issuerReference(byte[] outputMsg) {
            return mSyncEmvCallback.issuerReference(outputMsg);
        }

        @Override
        public int accountTypeSelect() {
            return mSyncEmvCallback.accountTypeSelect();
        }

        @Override
        public int certConfirm(int certType, byte[] certno) {
            return mSyncEmvCallback.certConfirm(certType, certno);
        }

        @Override
        public int lcdMsg(byte[] line1, byte[] line2, boolean isImport, int msgType) {
            return mSyncEmvCallback.lcdMsg(line1, line2, isImport, msgType);
        }

        @Override
        public int confirmEC() {
            return mSyncEmvCallback.confirmEC();
        }

        @Override
        public int ConfirmTransType(byte[] pszTransName, int iSelectTransType) {
            // Confirms the proposed transaction type without asking the application.
            return iSelectTransType;
        }

        @Override
        public int deleteOfflineFailRec(byte[] offlineFailRecList) {
            // Returns 0 without forwarding.
            return 0;
        }


    }

/////////////////////////////////////////////////////////////////////////////////////////////

    public interface AidSelectHandler {
        /**
         * Answers one async prompt, and the value passed becomes that prompt's result to the
         * kernel. A call made after the prompt timed out or its run was replaced does not change
         * what the kernel received for that prompt.
         */
        void onAidSelect(int aidIndex);
    }

    public interface GetPinHandler {
        /**
         * tag and data become the EmvCallbackGetPinResult returned to the kernel; until this is
         * called, the kernel thread waits with no time limit.
         */
        void onGetPin(int pinType, byte[] pin);
    }

    public interface PanConfirmHandler {
        void onPanConfirm(int confirmIndex);
    }

    public interface TermRiskManageHandler {
        /**
         * amount and the second value become the risk result, in that order.
         */
        void onTermRiskManager(long amount, int propPercent);
    }

    public interface IssuerReferenceHandler {
        void onIssuerReference(int confirmIndex);
    }

    public interface AccountTypeSelectHandler {
        void onAccountType(int accountTypeIndex);
    }

    public interface CertConfirmHandler {
        void onCertConfirm(int confirmIndex);
    }

    public interface LcdMsgHandler {
        void onLcdMsg(int Index);
    }

    public interface ConfirmEcHandler {
        void onConfirmEc(int confirmIndex);
    }

    public interface ConfirmTransTypeHandler {
        /**
         * The type passed replaces the kernel's proposed one.
         */
        void onConfirmTransType(int transType);
    }


}
