/*
 * Wraps an EMV level 2 kernel for a payment terminal: it loads and reloads the kernel, keeps its
 * AID and CA public key lists and terminal settings, and drives card transactions and card log
 * reads. A transaction starts with beginExecuteProcess. Its kernel callbacks store each pending
 * question's handler in a field and pass the question to the caller's EMVL2Callback as a Bundle.
 * The caller answers through chooseAid, cardNoCheck, inputPin, identityCheck, riskManage,
 * confirmEC or confirmTransType, each of which replies to the stored handler and clears it. The
 * final kernel result goes through escape to a two-character response code, and twiceAuthorization
 * later feeds the host's answer back to the kernel. Starting a run, or calling endPBOC, while
 * another run is active first cancels every pending handler and lets the old run finish before
 * anything new starts.
 */
package com.evretec.smartposapi.emv.emvflow;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.emv.emvl2.EMVL2Callback;
import com.evretec.smartposapi.emv.emvl2.ICCardLog;
import com.evretec.smartposapi.emv.emvl2.PBOCData;
import com.evretec.smartposapi.emv.emvl2.TwiceAuthorResult;
import com.evretec.smartposapi.emv2.AsyncEmvCallback;
import com.evretec.smartposapi.emv2.EmvL2;
import com.evretec.smartposapi.emv2.EmvOnlineResult;
import com.evretec.smartposapi.emv2.SyncEmvCallback;
import com.evretec.smartposapi.icc.Icc;
import com.evretec.smartposapi.ped.Ped;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.CommonUtil;
import com.evretec.utils.FileUtils;
import com.evretec.utils.StringUtil;
import com.evretec.utils.TlvUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import evretec.middleware.emvl2lib.EmvAid;
import evretec.middleware.emvl2lib.EmvAidCandidate;
import evretec.middleware.emvl2lib.EmvApi;
import evretec.middleware.emvl2lib.EmvCallbackGetPinResult;
import evretec.middleware.emvl2lib.EmvCapk;
import evretec.middleware.emvl2lib.EmvRiskManageResult;
import evretec.middleware.emvl2lib.EmvStartProcessParam;
import evretec.middleware.emvl2lib.EmvTermConfig;
import evretec.middleware.emvl2lib.emvl2convert.AidParamConvert;
import evretec.middleware.emvl2lib.emvl2convert.AidParamPacket;
import evretec.middleware.emvl2lib.emvl2convert.CapkConvert;
import evretec.middleware.emvl2lib.emvl2convert.CapkPacket;
import evretec.middleware.tlv.Tlv;
import evretec.middleware.tlv.TlvUnit;

public class EMVL2 {
    private static final String TAG = EMVL2.class.getSimpleName();

    /**
     * Codes passed as the first argument of EMVL2Callback.callback, telling the caller which
     * Bundle keys to read: 0 carries the run's final result and 6 the card log list.
     */
    public static final int CALLBACKRESULT_CODE_FIRST_RESULT = 0;
    public static final int CALLBACKRESULT_CODE_CHOOSE_AID = 1;
    public static final int CALLBACKRESULT_CODE_CARDNO_CHECK = 2;
    public static final int CALLBACKRESULT_CODE_INPUT_PIN = 3;
    public static final int CALLBACKRESULT_CODE_ID_CHECK = 4;
    public static final int CALLBACKRESULT_CODE_RISK_MANAGE = 5;
    public static final int CALLBACKRESULT_CODE_GET_CARDLOG = 6;
    public static final int CALLBACKRESULT_CODE_USE_EC = 7;
    public static final int CALLBACKRESULT_CODE_CONFIRM_TRANS_TYPE = 8;

    /**
     * Two-character response codes produced by escape from kernel results and sent under DF75;
     * several kernel results share one code, for example -13, -7 and -1326 all give "FC".
     */
    public static final String RESULT_CODE_SUCCESS = "00";
    public static final String RESULT_CODE_FAILD = "FF";
    public static final String RESULT_CODE_CANCEL = "FC";
    public static final String RESULT_CODE_OTHER_INTERFACE = "FE";
    public static final String RESULT_CODE_SUCCESS_EC_OFFLINE_ACCEPT = "0D";
    public static final String RESULT_CODE_SUCCESS_EC_OFFLINE_REFUSE = "0E";
    public static final String RESULT_CODE_IC_ONLINE = "03";
    public static final String RESULT_CODE_SUCCESS_IC_BALANCE = "0C";
    public static final String RESULT_CODE_PARA_ERR = "F9";
    public static final String RESULT_INVALID_SEQ = "E1";

    public static final String RESULT_CODE_RF_PBOC_ONLINE = "0A";
    public static final String RESULT_CODE_RF_QPBOC_ONLINE = "0F";
    public static final String RESULT_CODE_CARD_REMOVED = "FD";
    public static final String RESULT_CODE_ACCEPT = "01";
    public static final String RESULT_CODE_SUCCESS_RF_BALANCE = "11";
    public static final String RESULT_CODE_REFUSE = "02";
    public static final String RESULT_CODE_AAC = "04";
    public static final String RESULT_CODE_SUCCESS_CARDLOG = "09";
    public static final String RESULT_CODE_CANDIDATELIST_EMPTY = "F8";

    public static final String RESULT_CODE_COMMAND_FAIL = "FB";
    public static final String RESULT_CODE_CARD_BLOCK = "FA";
    public static final String RESULT_CODE_APP_BLOCK = "F7";
    public static final String RESULT_CODE_AUTH_FAIL = "F6";
    public static final String RESULT_CODE_APP_INEFFECT = "F5";
    public static final String RESULT_CODE_APP_EXPIRED = "F4";
    public static final String RESULT_CODE_CVM_FAIL = "F3";
    public static final String RESULT_CODE_ARPC_FAIL = "F2";
    public static final String RESULT_CODE_SCRIPT_FAIL = "F1";
    public static final String RESULT_CODE_GPO_FAIL = "F0";

    /**
     * PIN types as getPin writes them under KEY_PIN_TYPE: the kernel's mode is printed as two
     * decimal digits, so mode 3 gives "03", and mode 3 is also the only mode that marks the PIN as
     * online.
     */
    public static final String PINTYPE_CODE_OFFLINE = "01";
    public static final String PINTYPE_CODE_LASTOFFLINE = "02";
    public static final String PINTYPE_CODE_ONLINE = "03";
    public static final String PINTYPE_CODE_EC_ONLINE = "04";

    /**
     * Bundle keys for the data sent with each callback; KEY_FIRST_RESULT holds a TLV string and
     * KEY_FIRST_RESULT_NUMBER the raw kernel result of the same run.
     */
    public static final String KEY_CHOOSE_APP = "key_choose_app";
    public static final String KEY_CARDNO_CHECK = "key_cardno_check";
    public static final String KEY_ID_CHECK = "key_id_check";
    public static final String KEY_PIN_TYPE = "key_pin_type";
    public static final String KEY_PIN_TIMEOUT = "key_pin_timeout";
    public static final String KEY_LEFT_TIME = "key_left_times";
    public static final String KEY_RISK_MANAGE = "key_risk_manage";
    public static final String KEY_FIRST_RESULT = "key_first_result";
    public static final String KEY_FIRST_RESULT_NUMBER = "key_first_result_number";
    public static final String KEY_GET_CARDLOG = "key_get_cardlog";
    public static final String KEY_RESP_TPYE = "key_resp_type";
    public static final String KEY_IS_FIRST = "key_is_first";
    public static final String KEY_AID = "key_aid";
    public static final String KEY_DEFAULT_TRANS_TYPE = "key_default_transtype";

    /**
     * The single instance and the kernel wrapper; mEmvL2 stays null until init runs, and most
     * methods only log or return false, null or -1 while it is null.
     */
    private static EMVL2 self = null;
    private static EmvL2 mEmvL2 = null;
    /**
     * Kept so that operateAID, operateRID and setParam can call init again after a change; while
     * either value is null those reloads are skipped.
     */
    private String packageName = null;
    private Context context = null;
    /**
     * Set while a running transaction is being cancelled; termRiskManager and processResult check
     * it, answering at once and resetting instead of reporting a result.
     */
    private boolean resetPboc = false;
    /**
     * Each handler field holds the kernel's pending question until the caller answers through the
     * matching public method, which replies and sets the field back to null; resetPboc replies to
     * whichever are still set.
     */
    private EmvL2.PanConfirmHandler panConfirmHandler = null;
    private EmvL2.GetPinHandler getPinHandler = null;
    private EmvL2.AidSelectHandler aidSelectHandler = null;
    private EmvL2.TermRiskManageHandler termRiskManageHandler = null;
    private EmvL2.LcdMsgHandler lcdMsgHandler = null;
    private EmvL2.CertConfirmHandler certConfirmHandler = null;
    private EmvL2.AccountTypeSelectHandler accountTypeSelectHandler = null;
    private EmvL2.IssuerReferenceHandler issuerReferenceHandler = null;

    private EmvL2.ConfirmEcHandler confirmEcHandler = null;
    private EmvL2.ConfirmTransTypeHandler confirmTransTypeHandler = null;
    /**
     * onlinePin is set when the kernel asks for PIN mode 3, and inputPin then stores the encrypted
     * PIN in encryptPin, which processResult returns under DF36; startNewProcess clears both for
     * each run.
     */
    private boolean onlinePin = false;
    private String encryptPin = null;
    /**
     * True from startNewProcess until processResult; while true, beginExecuteProcess and endPBOC
     * cancel instead of starting or resetting directly, and setParam defers its TLV into
     * tempParam.
     */
    private boolean inProcess = false;
    /**
     * Data, callback and flag of a run requested while another was active; processResult starts
     * that run after the cancelled one ends.
     */
    private PBOCData tempPbocdata = null;
    private EMVL2Callback tempEmvl2Callback = null;
    private boolean tempProcess = false;
    /**
     * isSupportEC answers the EC question when callBackEC is false; callBackEC and
     * callbackConfirmTransType come from PBOCData and decide whether those two questions go to the
     * caller or are answered here.
     */
    private boolean isSupportEC;
    private boolean callBackEC = false;
    private boolean callbackConfirmTransType = false;
    /**
     * The kernel's proposed transaction type, kept so that resetPboc can answer a pending type
     * question with it; -1 when none is pending.
     */
    private int oldTransType = -1;
    /**
     * A TLV handed to setParam during a run; processResult applies it just before a queued run
     * starts.
     */
    private byte[] tempParam = null;
    /**
     * keepMap holds up to five terminal tags from the last setParam and overrides PBOCData for the
     * next startNewProcess only; balanceMap is filled by the callback inside getECBalance.
     */
    private Map<String, String> keepMap = null;
    private Map<String, String> balanceMap = null;


    private EMVL2() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static EMVL2 getInstance() {
        if (self == null)
            self = new EMVL2();

        return self;
    }

    /**
     * Stores the arguments for later reloads, moves kernel files lying beside the package path
     * into it, then returns the kernel's init code; callers in this class count only 0 as success.
     */
    public int init(Context context, String packageName) {
        this.packageName = packageName;
        this.context = context;

        moveKernelFiles(packageName);

        mEmvL2 = EmvL2.getInstance(context, packageName);

        return mEmvL2.init();
    }

    /**
     * For each of two kernel files, a file named by appending the name straight to path is copied
     * under path as a directory, e.g. with path "/x", "/xca.pk" becomes "/x/ca.pk"; the old file
     * is deleted only when the copy succeeds, and an absent file is left alone.
     */
    private void moveKernelFiles(String path) {
        String oldCapkPath = path + "ca.pk";
        if (FileUtils.isFileExists(oldCapkPath)) {
            boolean ret = FileUtils.copyFile(oldCapkPath, path + "/ca.pk");

            if (ret) {
                FileUtils.deleteFile(oldCapkPath);
            }
        }

        String oldKernelPath = path + "kernel_52.app";
        if (FileUtils.isFileExists(oldKernelPath)) {
            boolean ret = FileUtils.copyFile(oldKernelPath, path + "/kernel_52.app");

            if (ret) {
                FileUtils.deleteFile(oldKernelPath);
            }
        }
    }

    /**
     * Gives null before init.
     */
    public EmvApi getEmvApi() {
        return mEmvL2 != null ? mEmvL2.getEmvApi() : null;
    }

    /**
     * Changes the kernel's AID list: mode 1 clears it, mode 2 adds one AID that AidParamConvert
     * builds from value, and mode 3 deletes the AID whose hex bytes are value; any other mode
     * leaves ret at -1 and returns false without touching the kernel.
     */
    public boolean operateAID(byte mode, String value) throws SDKException {
        if (mEmvL2 == null) {
            return false;
        }

        // An add needs data to parse, so an empty value is thrown as a parameter error rather than
        // returned as false.
        if (mode == 0x02) {
            if (StringUtil.isEmpty(value)) {
                throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
            }
        }

        int ret = -1;
        EmvAid aid = null;
        switch (mode) {
            case 0x01:
                ret = mEmvL2.clearAids();
                break;
            case 0x02:
                aid = new AidParamConvert(value).getData();
                ret = mEmvL2.addAid(aid);
                break;
            case 0x03:
                // A delete with an empty value returns false before any kernel call.
                if (!StringUtil.isEmpty(value)) {
                    ret = mEmvL2.getEmvApi().deleteAid(StringUtil.hexStr2Bytes(value));
                } else {
                    return false;
                }
                break;
        }

        // reload the kernel after a successful change
        if(ret == 0){
            // The list has already changed here, but without context or package name it cannot be
            // reloaded, so false is returned.
            if (context == null || packageName == null) {
                return false;
            }
            // From here the result reflects the reload: a change that succeeded still returns
            // false if init fails.
            ret = init(context, packageName);
        }

        return ret == 0;
    }

    /**
     * Returns each stored AID packed back into its parameter format as one hex string, in kernel
     * index order; with no AIDs it returns null rather than an empty array.
     */
    public String[] getAID() throws SDKException {
        if (mEmvL2 == null)
            return null;

        String[] aids = null;
        int aidsNum = mEmvL2.getEmvApi().getAidsNum();
        if (aidsNum > 0) {
            aids = new String[aidsNum];
            for (int i = 0; i < aidsNum; i++) {
                EmvAid emvAid = mEmvL2.getEmvApi().getAid(i);
                AidParamPacket aidParamPacket = new AidParamPacket(emvAid);
                aids[i] = StringUtil.byte2HexStr(aidParamPacket.packet());
            }
        }
        return aids;
    }

    /**
     * Works like getAID for CA public keys, each packed by CapkPacket; null when none are stored.
     */
    public String[] getRID() throws SDKException {
        if (mEmvL2 == null)
            return null;

        String[] rids = null;
        int capksNum = mEmvL2.getEmvApi().getCapksNum();
        if (capksNum > 0) {
            rids = new String[capksNum];
            for (int i = 0; i < capksNum; i++) {
                EmvCapk emvCapk = mEmvL2.getEmvApi().getCapk(i);
                CapkPacket capkPacket = new CapkPacket(emvCapk);
                rids[i] = StringUtil.byte2HexStr(capkPacket.packet());
            }
        }
        return rids;
    }

    /**
     * Mode 1 clears the CA public keys, mode 2 adds one parsed by CapkConvert from value, and mode
     * 3 deletes the key named by tags 9F06 and 9F22 inside a TLV value; other modes return false,
     * and a successful change reloads the kernel as in operateAID.
     */
    public boolean operateRID(byte mode, String value) throws SDKException {
        if (mEmvL2 == null) {
            return false;
        }

        if (mode == 0x02) {
            if (StringUtil.isEmpty(value)) {
                throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
            }
        }

        int ret = -1;

        EmvCapk capk = null;
        String tmpstring = null;
        byte[] rids = null;
        int index = 0;

        switch (mode) {
            case 0x01:
                ret = mEmvL2.clearCapks();
                break;
            case 0x02:
                capk = new CapkConvert(value).getCapk();
                ret = mEmvL2.addCapk(capk);
                break;
            case 0x03:
                if (!StringUtil.isEmpty(value)) {
                    Map<String, String> tmp = TlvUtil.tlvToMap(value);
                    // A missing or empty 9F06 or 9F22 returns false and nothing is deleted.
                    tmpstring = tmp.get("9F06");
                    if(TextUtils.isEmpty(tmpstring)) {
                        return false;
                    }
                    rids = StringUtil.hexStr2Bytes(tmpstring);
                    tmpstring = tmp.get("9F22");
                    if(TextUtils.isEmpty(tmpstring)) {
                        return false;
                    }
                    // The key index in 9F22 is one byte in hex, e.g. "C1" gives 193.
                    index = Integer.valueOf(tmpstring, 16);
                    ret = mEmvL2.getEmvApi().deleteCapk(rids, index);
                } else {
                    return false;
                }
                break;
        }

        // reload the kernel after a successful change
        if(ret == 0){
            if (context == null || packageName == null) {
                return false;
            }
            ret = init(context, packageName);
        }
        return ret == 0;
    }

    /**
     * 二次授权（联机交易）
     * @param resultCode 授权结果码
     * @param tlv 刷卡返送的二次授权数据块
     */
    public TwiceAuthorResult twiceAuthorization(String resultCode, String tlv) throws Exception {
        if (mEmvL2 == null) {
            return null;
        }

        // Host result codes map to kernel types: "00" gives 1, "01" gives 3, "FFFF" gives 0, and
        // every other code gives 2.
        int type = 2;
        if ("00".equals(resultCode)) {
            type = 1;
        } else if ("01".equals(resultCode)) {
            type = 3;
        } else if ("FFFF".equals(resultCode)) {
            type = 0;
        }

        // Builds the data returned to the card: the host TLV, or an empty map when there is none,
        // with 8A put last so it replaces any 8A already in tlv.
        Map<String, String> reverApduMap = null;
        if (StringUtil.isEmpty(tlv)) {
            reverApduMap = new HashMap<String, String>();
        } else {
            reverApduMap = TlvUtil.tlvToMap(tlv);
        }
        try {
            // 8A carries the hex of the result code's characters, not the code itself: "00" is
            // stored as "3030"; if GBK were unsupported the exception is only printed and 8A keeps
            // whatever tlv held.
            reverApduMap.put("8A", StringUtil.byte2HexStr((resultCode.getBytes("GBK"))));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] reserveApdu = TlvUtil.mapToTlv(reverApduMap);

        // The kernel's online result becomes both the raw result and, through escape, the status
        // string, e.g. 2 gives "02".
        int result = mEmvL2.getEmvApi().onlineProcess(type, reserveApdu);
        // A fixed list of tags, written back to back in hex, is split into tags and read from the
        // kernel in one getTag call with flag 1; the hex of that TLV goes into the result.
        byte[] needData = getTag(StringUtil.hexStr2Bytes(
                "9F33959F379F1E9F109F269F3682DF319F1A9A5F344F9B9F79509F129F279C9F025F2A9F039F359F34849F098A9F74917172"), 1);

        TwiceAuthorResult emvp_online_struct = new TwiceAuthorResult();
        emvp_online_struct.setResult(result);
        emvp_online_struct.setStatus(escape(result));
        emvp_online_struct.setTlv(StringUtil.byte2HexStr(needData));

        return emvp_online_struct;
    }

    /**
     * Returns true once the kernel exists. While a run is active it only cancels the pending
     * questions; that run then ends, and its processResult resets the kernel and closes the
     * contactless reader. With no run active it resets and closes them here at once.
     */
    public boolean endPBOC() throws SDKException {
        if (mEmvL2 == null) {
            return false;
        }

        if (inProcess) {
            resetPboc();
        } else {
            inProcess = false;
            mEmvL2.resetProcess();
            Icc.getInstance().close(Icc.INIT_TYEP_RF);
        }

        return true;
    }

    /**
     * Sets resetPboc, then gives every pending question a negative answer so a kernel run waiting
     * on the caller can finish: -1 for most, status -7 with no PIN for getPin, random number 0
     * with result -1 for risk management, and the kernel's own proposal for the transaction type.
     * Each handler is cleared, so a late answer from the caller finds nothing to reply to.
     * lcdMsgHandler is not touched because lcdMsg answers at once.
     */
    private void resetPboc() {
        Log.d(TAG, "resetPboc");
        resetPboc = true;
        if (panConfirmHandler != null) {
            panConfirmHandler.onPanConfirm(-1);
            panConfirmHandler = null;
        }
        if (getPinHandler != null) {
            getPinHandler.onGetPin(-7, null);
            getPinHandler = null;
        }
        if (aidSelectHandler != null) {
            aidSelectHandler.onAidSelect(-1);
            aidSelectHandler = null;
        }
        if (termRiskManageHandler != null) {
            termRiskManageHandler.onTermRiskManager(0, -1);
            termRiskManageHandler = null;
        }
        if (certConfirmHandler != null) {
            certConfirmHandler.onCertConfirm(-1);
            certConfirmHandler = null;
        }
        if (accountTypeSelectHandler != null) {
            accountTypeSelectHandler.onAccountType(-1);
            accountTypeSelectHandler = null;
        }
        if (issuerReferenceHandler != null) {
            issuerReferenceHandler.onIssuerReference(-1);
            issuerReferenceHandler = null;
        }
        if (confirmEcHandler != null) {
            confirmEcHandler.onConfirmEc(-1);
            confirmEcHandler = null;
        }
        if (confirmTransTypeHandler != null) {
            confirmTransTypeHandler.onConfirmTransType(oldTransType);
            oldTransType = -1;
            confirmTransTypeHandler = null;
        }
    }

    /**
     * True while a transaction run is active.
     */
    public boolean getProcessState() {
        return inProcess;
    }

    /**
     * Starts a transaction. If one is active, the request goes into the temp fields and the active
     * run is cancelled, and its processResult then starts this one. A null pbocData throws before
     * any state changes; with no kernel the call only logs.
     */
    public void beginExecuteProcess(final PBOCData pbocData, final EMVL2Callback callback) throws SDKException {
        if (mEmvL2 == null) {
            Log.e(TAG, "beginExecuteProcess mEmvL2 not inited");
            return;
        }
        if (pbocData == null) {
            throw new RuntimeException("pbocData not null");
        }

        Log.d(TAG, "beginExecuteProcess inProcess=" + inProcess);
        if (inProcess) {
            tempPbocdata = pbocData;
            tempEmvl2Callback = callback;
            tempProcess = true;
            resetPboc();
        } else {
            // Clears a flag left by an earlier cancel so the new run's callbacks are not treated
            // as cancelled.
            resetPboc = false;
            startNewProcess(pbocData, callback);
        }
    }

    /**
     * Resets per-run state, fills EmvStartProcessParam from pbocData, and hands the kernel
     * callbacks that either forward a question to callback or answer it here. It is called from
     * beginExecuteProcess and from processResult when a queued run follows a cancelled one.
     */
    private void startNewProcess(final PBOCData pbocData, final EMVL2Callback callback) {
        inProcess = true;
        onlinePin = false;
        encryptPin = null;
        callBackEC = false;
        callbackConfirmTransType = false;
        oldTransType = -1;

        Log.d(TAG, "startNewProcess resetPboc = " + resetPboc);
        Log.d(TAG, "startNewProcess");
        Log.d(TAG, "isSupportEC:"+pbocData.isSupportEC());
        Log.d(TAG, "mTransAmt:"+pbocData.getAmount());
        Log.d(TAG, "mTransType:"+pbocData.getProcessType());
        Log.d(TAG, "mTag9CValue:"+pbocData.getTransType());

        EmvStartProcessParam startProcessParam = new EmvStartProcessParam();
        startProcessParam.mCashbackAmt = pbocData.getOtherAmount();
        // Input type 2 selects channel 0; every other input type selects channel 1.
        startProcessParam.mChannelType = pbocData.getInputType() == 2 ? 0 : 1;
        startProcessParam.mIsQpbocForceOnline = pbocData.isMandatoryOnline();
        startProcessParam.mIsSupportEC = pbocData.isSupportEC();
        startProcessParam.mProcType = pbocData.getTransFlow();
        startProcessParam.mTransAmt = pbocData.getAmount();
        startProcessParam.mTransDate = StringUtil.hexStr2Bytes(pbocData.getTradeDate()); // 9A
        startProcessParam.mTransTime = StringUtil.hexStr2Bytes(pbocData.getTradeTime()); // 9F21
        startProcessParam.mTransType = pbocData.getProcessType();
        startProcessParam.mTag9CValue = pbocData.getTransType();
        startProcessParam.mSeqNo = pbocData.getSerialNumber();
        // The support flag goes to the kernel as one byte, 1 or 0.
        startProcessParam.mSupportSM = pbocData.isSupportGM() ? (byte)0x01 : (byte)0x00;
        startProcessParam.mIsPbocForceOnline = pbocData.isPbocForceOnline();
        startProcessParam.mIfdSerialNum = pbocData.getIfdSerialNum();

        this.callBackEC = pbocData.isCallbackEC();
        this.callbackConfirmTransType = pbocData.isCallbackConfirmTransType();

        // Values saved by the last setParam override pbocData for these five tags in this run
        // only, since keepMap is cleared after use; a tag missing from keepMap leaves that field
        // unset instead of falling back to pbocData.
        if (keepMap != null && !keepMap.isEmpty()) {
            Log.d(TAG, "keepMap no empty");
            String tmpString = keepMap.get("5F2A");
            if (!TextUtils.isEmpty(tmpString)) {
                startProcessParam.mTransCurrCode = StringUtil.hexStr2Bytes(tmpString);
            }

            tmpString = keepMap.get("9F1A");
            if (!TextUtils.isEmpty(tmpString)) {
                startProcessParam.mTermCountryCode = StringUtil.hexStr2Bytes(tmpString);
            }

            tmpString = keepMap.get("9F33");
            if (!TextUtils.isEmpty(tmpString)) {
                startProcessParam.mCap = StringUtil.hexStr2Bytes(tmpString);
            }

            tmpString = keepMap.get("9F40");
            if (!TextUtils.isEmpty(tmpString)) {
                startProcessParam.mAddCap = StringUtil.hexStr2Bytes(tmpString);
            }

            tmpString = keepMap.get("9F35");
            if (!TextUtils.isEmpty(tmpString)) {
                startProcessParam.mType = StringUtil.hexStr2Bytes(tmpString);
            }

            keepMap = null;
        } else {
            startProcessParam.mTransCurrCode = pbocData.getmTransCurrCode(); // 5F2A
            startProcessParam.mTermCountryCode = pbocData.getmTermCountryCode(); // 9F1A
            startProcessParam.mCap = pbocData.getmCap(); // 9F33
            startProcessParam.mAddCap = pbocData.getmAddCap(); // 9F40
            startProcessParam.mType = pbocData.getmType(); // 9F35
        }

        this.isSupportEC = pbocData.isSupportEC();
        // Each callback below runs when the kernel needs a decision and keeps the kernel's handler
        // in a field until the caller answers.
        mEmvL2.startProcess(startProcessParam, new AsyncEmvCallback() {
            @Override
            public void panCofirm(byte[] pan, EmvL2.PanConfirmHandler handler) {
                panConfirmHandler = handler;
                if (callback != null) {
                    Bundle bundle = new Bundle();
                    // The PAN goes out with its padding removed: every 'F' is dropped from the hex
                    // form, so "1234F" becomes "1234", and a null PAN gives an empty string. The
                    // caller answers through cardNoCheck.
                    String cardNo = pan != null ? StringUtil.byte2HexStr(pan).replace("F", "") : "";
                    bundle.putString(KEY_CARDNO_CHECK, cardNo);
                    callback.callback(CALLBACKRESULT_CODE_CARDNO_CHECK, bundle);
                }
            }

            @Override
            public void getPin(int mode, int restCount, EmvL2.GetPinHandler handler) {
                getPinHandler = handler;
                if (callback != null) {
                    // Only mode 3 marks the PIN as online, which makes inputPin encrypt it and
                    // processResult return it.
                    if (mode == 0x03) { // online PIN
                        onlinePin = true;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_PIN_TYPE, String.format(Locale.US,"%02d", mode));
                    // The timeout sent to the caller is fixed at 60 and restCount is passed as
                    // given; the caller answers through inputPin.
                    bundle.putInt(KEY_PIN_TIMEOUT, 60);
                    bundle.putInt(KEY_LEFT_TIME, restCount);
                    callback.callback(CALLBACKRESULT_CODE_INPUT_PIN, bundle);
                }
            }

            @Override
            public void aidSelect(EmvAidCandidate[] emvAidCandidates, int flag, EmvL2.AidSelectHandler handler) {
                aidSelectHandler = handler;
                if (callback != null) {
                    Bundle bundle = new Bundle();
                    StringBuffer temp = new StringBuffer();
                    // Each candidate adds its preferred name, else its label, else its AID bytes
                    // as text, followed by '|', so two candidates give "A|B|"; a candidate with
                    // none of these adds nothing. The caller answers with chooseAid.
                    for (int i = 0; i < emvAidCandidates.length; i++) {
                        if (emvAidCandidates[i].mPreferredName != null) {
                            temp.append(new String(emvAidCandidates[i].mPreferredName) + '|');
                        } else if (emvAidCandidates[i].mLabel != null) {
                            temp.append(new String(emvAidCandidates[i].mLabel) + '|');
                        } else if (emvAidCandidates[i].mAid != null) {
                            temp.append(new String(emvAidCandidates[i].mAid) + '|');
                        }

                    }
                    bundle.putString(KEY_CHOOSE_APP, temp.toString());
                    // Flag 0 is reported as the first selection and any other flag as a repeat.
                    if (flag == 0x00) {
                        bundle.putBoolean(KEY_IS_FIRST, true);
                    } else {
                        bundle.putBoolean(KEY_IS_FIRST, false);
                    }
                    callback.callback(CALLBACKRESULT_CODE_CHOOSE_AID, bundle);
                }
            }

            @Override
            public void termRiskManager(byte[] pan, int panSeqNo, EmvL2.TermRiskManageHandler handler) {
                termRiskManageHandler = handler;
                // Asked after the run was cancelled at the ID check: answered at once.
                if (resetPboc) {
                    resetPboc();
                } else if (callback != null) {
                    Bundle bundle = new Bundle();
                    Map<String, String> temp = new HashMap<String, String>();
                    // The PAN goes out as 5A in hex, and a non-negative sequence number as 5F34 in
                    // two decimal digits, e.g. 1 gives "01"; the caller answers through
                    // riskManage.
                    temp.put("5A", StringUtil.byte2HexStr(pan));
                    if (panSeqNo >= 0) {
                        temp.put("5F34", String.format(Locale.US, "%02d", panSeqNo));
                    }
                    bundle.putString(KEY_RISK_MANAGE, TlvUtil.mapToTlvStr(temp));
                    callback.callback(CALLBACKRESULT_CODE_RISK_MANAGE, bundle);
                }
            }

            @Override
            public void issuerReference(byte[] bRefTxEntryPoint, EmvL2.IssuerReferenceHandler handler) {
                // The question is answered here with 1 and never forwarded to the caller, and the
                // handler is dropped, so that resetPboc does not answer it again.
                issuerReferenceHandler = handler;

                // current no issuer reference
                handler.onIssuerReference(1);
                issuerReferenceHandler = null;
            }

            @Override
            public void accountTypeSelect(EmvL2.AccountTypeSelectHandler handler) {
                // Like issuerReference, this is answered here with 1 and cleared, so the caller is
                // never asked.
                accountTypeSelectHandler = handler;

                // current no account type select
                accountTypeSelectHandler.onAccountType(1);
                accountTypeSelectHandler = null;
            }

            /**
             * 身份证联网核查
             */
            @Override
            public void certConfirm(int IdType, byte[] IdNumber, EmvL2.CertConfirmHandler handler) {
                // The ID type goes out as 9F62 in decimal text and the ID number as 9F61 in hex;
                // the caller answers through identityCheck.
                certConfirmHandler = handler;
                if (callback != null) {
                    Bundle bundle = new Bundle();
                    Map<String, String> temp = new HashMap<String, String>();
                    temp.put("9F62", "" + IdType);
                    temp.put("9F61", StringUtil.byte2HexStr(IdNumber));
                    bundle.putString(KEY_ID_CHECK, TlvUtil.mapToTlvStr(temp));
                    callback.callback(CALLBACKRESULT_CODE_ID_CHECK, bundle);
                }
            }

            @Override
            public void lcdMsg(byte[] LcdMsg, byte[] button, boolean isWaitBtn, int flag, EmvL2.LcdMsgHandler handler) {
                // Answered with 1 at once; the handler stays in the field, but no other code in
                // this class reads that field.
                lcdMsgHandler = handler;

                // current no display message
                lcdMsgHandler.onLcdMsg(1);
            }

            @Override
            public void confirmEC(EmvL2.ConfirmEcHandler handler) {
                confirmEcHandler = handler;
                // With callBackEC the caller decides through confirmEC(boolean). Otherwise the
                // answer follows pbocData, 0 for EC support and 1 without it, and the handler is
                // cleared at once.
                if (callBackEC) {
                    Bundle bundle = new Bundle();
                    callback.callback(CALLBACKRESULT_CODE_USE_EC, bundle);
                } else {
                    confirmEcHandler.onConfirmEc(isSupportEC ? 0 : 1);
                    confirmEcHandler = null;
                }
            }

            @Override
            public void confirmTransType(byte[] aid, int transType, EmvL2.ConfirmTransTypeHandler handler) {
                // The proposal is stored first so a cancel can still answer with it. With
                // callbackConfirmTransType the caller gets the proposed type and the AID and
                // answers through confirmTransType; otherwise the proposal is accepted unchanged.
                oldTransType = transType;

                confirmTransTypeHandler = handler;
                if (callbackConfirmTransType) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(KEY_DEFAULT_TRANS_TYPE, transType);
                    bundle.putByteArray(KEY_AID, aid);
                    callback.callback(CALLBACKRESULT_CODE_CONFIRM_TRANS_TYPE, bundle);
                } else {
                    confirmTransTypeHandler.onConfirmTransType(transType);
                    confirmTransTypeHandler = null;
                }
            }

            @Override
            public void processResult(int result) {
                Log.d(TAG, "processResult,inProcess：" + inProcess);
                Log.d(TAG, "processResult,tempProcess：" + tempProcess);
                Log.d(TAG, "processResult,resetPboc：" + resetPboc);
                // Cleared first, so that setParam below applies the deferred TLV instead of
                // deferring it again, and its keepMap then feeds the queued run.
                inProcess = false;
                if (resetPboc) {
                    resetPboc = false;
                    mEmvL2.resetProcess();
                    try {
                        Icc.getInstance().close(Icc.INIT_TYEP_RF);
                    } catch (SDKException e) {
                        e.printStackTrace();
                    }
                    if (tempProcess) {
                        if (tempParam != null) {
                            try {
                                setParam(tempParam);
                            } catch (SDKException e) {
                                e.printStackTrace();
                            }
                        }
                        startNewProcess(tempPbocdata, tempEmvl2Callback);
                        tempProcess = false;
                    }
                } else {
                    Log.d(TAG, "processResult-ret:" + result);
                    // For example result 3 gives "03" for an online request, and results escape
                    // does not list give "FF".
                    final String respType = escape(result);
                    Bundle bundle = new Bundle();
                    Map<String, String> retMap = new HashMap<String, String>();
                    retMap.put("DF75", respType);
                    if (encryptPin != null) {
                        retMap.put("DF36", encryptPin);
                    }

                    try {
                        // The PAN sequence number is read from the kernel after the run and passed
                        // on only when present and non-empty.
                        byte[] panSeqTlv = getTag(StringUtil.hexStr2Bytes("5F34"), 1);
                        if (panSeqTlv != null) {
                            Map<String, String> panSeqMap = TlvUtil.tlvToMap(panSeqTlv);
                            String panSeqNo = panSeqMap.get("5F34");
                            if (!TextUtils.isEmpty(panSeqNo)) {
                                retMap.put("5F34", panSeqNo);
                            }
                        }
                    } catch (SDKException e1) {
                        e1.printStackTrace();
                    }
                    bundle.putString(KEY_FIRST_RESULT, TlvUtil.mapToTlvStr(retMap));
                    // The numeric result travels beside the TLV so callers can tell apart results
                    // that escape maps to the same code.
                    bundle.putInt(KEY_FIRST_RESULT_NUMBER, result);
                    if (callback != null) {
                        callback.callback(CALLBACKRESULT_CODE_FIRST_RESULT, bundle);
                    }
                }
            }
        });
    }

    /**
     * kernel result to response type
     */
    private String escape(int result) {
        // Any result not listed in the switch gives "FF", the same as -1.
        String resp = RESULT_CODE_FAILD;
        switch (result) {
            case 0:
                resp = RESULT_CODE_SUCCESS;
                break;
            case 1:
                resp = RESULT_CODE_ACCEPT;
                break;
            case 2:
                resp = RESULT_CODE_REFUSE;
                break;
            case 3:
                resp = RESULT_CODE_IC_ONLINE;
                break;
            case 9:
                resp = RESULT_CODE_SUCCESS_CARDLOG;
                break;
            case 12:
                resp = RESULT_CODE_SUCCESS_IC_BALANCE;
                break;
            case 13:
                resp = RESULT_CODE_SUCCESS_EC_OFFLINE_ACCEPT;
                break;
            case 14:
                resp = RESULT_CODE_SUCCESS_EC_OFFLINE_REFUSE;
                break;
            case 15:
                resp = RESULT_CODE_RF_QPBOC_ONLINE;
                break;
            case 17:
                resp = RESULT_CODE_SUCCESS_RF_BALANCE;
                break;
            case -1:
                resp = RESULT_CODE_FAILD;
                break;
            case -3:
                resp = RESULT_CODE_PARA_ERR;
                break;
            case -13:
                resp = RESULT_CODE_CANCEL;
                break;
            case -14:
                resp = RESULT_CODE_OTHER_INTERFACE;
                break;
            // -1322 and -1328 both give "F8", just as -14 and -2105 both give "FE".
            case -1322:
                resp = RESULT_CODE_CANDIDATELIST_EMPTY;
                break;
            case -1321:
                resp = RESULT_CODE_CARD_REMOVED;
                break;
            case -1332:
                resp = RESULT_CODE_CARD_BLOCK;
                break;
            case -2105:
                resp = RESULT_CODE_OTHER_INTERFACE;
                break;
            case -1326:
                resp = RESULT_CODE_CANCEL;
                break;
            case -1328:
                resp = RESULT_CODE_CANDIDATELIST_EMPTY;
                break;
            case -1904:
                resp = RESULT_CODE_SCRIPT_FAIL;
                break;
            case -7:
                resp = RESULT_CODE_CANCEL;
                break;
            case -3312:
                resp = RESULT_INVALID_SEQ;
                break;
            case -1504:
                resp = RESULT_CODE_COMMAND_FAIL;
                break;
            case -1703:
                resp = RESULT_CODE_CANCEL;
                break;
            case -1333:
                resp = RESULT_CODE_APP_BLOCK;
                break;
            case -3310:
                resp = RESULT_CODE_CANCEL;
                break;
            case -1444:
                resp = RESULT_CODE_GPO_FAIL;
                break;
        }

        return resp;
    }

    /**
     * unused
     */
    public boolean clearLog() throws SDKException {
        // Returns true without touching the kernel.
        return true;
    }

    /**
     * Passes the flag straight to the kernel; before init it only logs.
     */
    public void setDebugFlag(byte param) {
        if (mEmvL2 == null) {
            Log.e(TAG, "mEmvL2 not inited");
            return;
        }

        mEmvL2.setDebugFlag(param);
    }

    /**
     * 获取交易日志笔数
     */
    public int getIccLogNumber(int type) {
        // Gives -1 before init, otherwise the kernel's count for the given log type.
        int ret = -1;
        if (mEmvL2 == null) {
            Log.e(TAG, "mEmvL2 not inited");
            return ret;
        }

        ret = mEmvL2.getIccLogNumber(type);

        return ret;
    }

    /**
     * Gives null before init, otherwise the kernel's record for that type and index.
     */
    public ICCardLog getICCardMedelWithIndex(int type, int index) {
        ICCardLog result = null;
        if (mEmvL2 == null) {
            Log.e(TAG, "mEmvL2 not inited");
            return result;
        }

        result = mEmvL2.getICCardMedelWithIndex(type, index);

        return result;
    }

    /**
     * Runs a balance query whose callbacks answer every question at once with 0 or null. It
     * returns balanceMap as it stands when startQueryECBalanceProcess returns, so balances appear
     * only if processResult ran before that return; otherwise, and when no purse exists, the
     * result is null.
     */
    public Map<String, String> getECBalance(byte type) throws SDKException {
        balanceMap = null;

        mEmvL2.startQueryECBalanceProcess(type, new SyncEmvCallback() {

            @Override
            public int panCofirm(byte[] pan) {
                return 0;
            }

            @Override
            public EmvCallbackGetPinResult getPin(int type, int restCount) {
                return null;
            }

            @Override
            public int aidSelect(EmvAidCandidate[] emvAidCandidates, int flag) {
                return 0;
            }

            @Override
            public EmvRiskManageResult termRiskManager(byte[] pan, int panSeqNo) {
                return null;
            }

            @Override
            public int issuerReference(byte[] bRefTxEntryPoint) {
                return 0;
            }

            @Override
            public int accountTypeSelect() {
                return 0;
            }

            @Override
            public int certConfirm(int IdType, byte[] IdNumber) {
                return 0;
            }

            @Override
            public int lcdMsg(byte[] LcdMsg, byte[] button, boolean isWaitBtn, int flag) {
                return 0;
            }

            @Override
            public int confirmEC() {
                return 0;
            }

            @Override
            public EmvOnlineResult onOnlineProc() {
                return null;
            }

            @Override
            public void processResult(int result) {
                // Only results 0x11 and 0x0C, the two balance results that escape turns into "11"
                // and "0C", read balances.
                if (result == 0x11 || result == 0x0C) {
                    balanceMap = new HashMap<String, String>();
                    // 第一电子现金
                    long balance = mEmvL2.getECBalance(false);
                    if (balance >= 0) {
                        byte[] currencyCode = mEmvL2.getCurrencyCode(false);
                        // Balances are zero-padded to twelve digits, e.g. 1500 gives
                        // "000000001500", and a negative balance means that purse is absent; the
                        // first purse goes under 9F79 and 9F51, the second under DF79 and DF71.
                        String tmpBalanceString = String.format(Locale.US,"%012d", balance);
                        balanceMap.put("9F79", tmpBalanceString);
                        balanceMap.put("9F51", StringUtil.byte2HexStr(currencyCode));
                    } else {
                        Log.d("", "第一电子现金不存在");
                    }

                    // 第二电子现金
                    balance = mEmvL2.getECBalance(true);
                    if (balance >= 0) {
                        String tmpBalanceString = String.format(Locale.US,"%012d", balance);
                        byte[] currencyCode = mEmvL2.getCurrencyCode(true);
                        balanceMap.put("DF79", tmpBalanceString);
                        balanceMap.put("DF71", StringUtil.byte2HexStr(currencyCode));
                    } else {
                        Log.d("", "第二电子现金不存在");
                    }
                }
                // When neither purse was found the map is empty, and it is turned into null.
                if (balanceMap != null && balanceMap.isEmpty()) {
                    balanceMap = null;
                }
            }
        });

        return balanceMap;
    }

    /**
     * Reads the card's transaction log asynchronously and returns true before any result arrives,
     * or false for a null callback. Only application selection reaches the caller, through
     * chooseAid; the EC and transaction type questions are answered here, and the other callbacks
     * have empty bodies.
     */
    public boolean getTranLog(int emvLogMode, byte needData, final EMVL2Callback callback) {
        if (callback == null) {
            return false;
        }

        mEmvL2.startGetIccLogProcess(emvLogMode, 2, new AsyncEmvCallback() {
            @Override
            public void panCofirm(byte[] pan, EmvL2.PanConfirmHandler panConfirmHandler) {

            }

            @Override
            public void getPin(int type, int restCount, EmvL2.GetPinHandler getPinHandler) {

            }

            @Override
            public void aidSelect(EmvAidCandidate[] candidates, int flag, EmvL2.AidSelectHandler aidSelectHandler) {
                // Stored in the shared field so that chooseAid, the same method used during
                // transactions, answers it.
                EMVL2.this.aidSelectHandler = aidSelectHandler;
                Bundle bundle = new Bundle();
                StringBuffer temp = new StringBuffer();
                for (int i = 0; i < candidates.length; i++) {
                    if (candidates[i].mPreferredName != null) {
                        temp.append(new String(candidates[i].mPreferredName) + '|');
                    } else if (candidates[i].mLabel != null) {
                        temp.append(new String(candidates[i].mLabel) + '|');
                    } else if (candidates[i].mAid != null) {
                        temp.append(new String(candidates[i].mAid) + '|');
                    }
                }
                bundle.putString(KEY_CHOOSE_APP, temp.toString());
                if (flag == 0x00) {
                    bundle.putBoolean(KEY_IS_FIRST, true);
                } else {
                    bundle.putBoolean(KEY_IS_FIRST, false);
                }
                callback.callback(CALLBACKRESULT_CODE_CHOOSE_AID, bundle);
            }

            @Override
            public void termRiskManager(byte[] pan, int panSeqNo, EmvL2.TermRiskManageHandler tempTermRiskManageHandler) {

            }

            @Override
            public void issuerReference(byte[] bRefTxEntryPoint, EmvL2.IssuerReferenceHandler issuerReferenceHandler) {

            }

            @Override
            public void accountTypeSelect(EmvL2.AccountTypeSelectHandler accoutTypeSelectHandler) {

            }

            @Override
            public void certConfirm(int idType, byte[] idNumber, EmvL2.CertConfirmHandler certConfirmHandler) {

            }

            @Override
            public void lcdMsg(byte[] lcdMsg, byte[] button, boolean isWaitBtn, int lcdFlag, EmvL2.LcdMsgHandler lcdMsgHandler) {

            }

            @Override
            public void confirmEC(EmvL2.ConfirmEcHandler confirmEcHandler) {
                confirmEcHandler.onConfirmEc(-1);
            }

            @Override
            public void confirmTransType(byte[] aid, int oldTransType, EmvL2.ConfirmTransTypeHandler confirmTransTypeHandler) {
                confirmTransTypeHandler.onConfirmTransType(oldTransType);
            }

            @Override
            public void processResult(int result) {
                Bundle bundle = new Bundle();
                String respType = escape(result);
                bundle.putString(KEY_RESP_TPYE, respType);
                // For result 9 every record of log type 10 is parsed and sent under
                // KEY_GET_CARDLOG; any other result sends only the response code.
                if (result == 9) {
                    int num = mEmvL2.getIccLogNumber(10);
                    List<ICCardLog> logList = new ArrayList<ICCardLog>();
                    for (int i = 0; i < num; i++) {
                        byte[] logData = mEmvL2.getIccLogWithIndex(10, i);
                        ICCardLog log = parseLog(logData);
                        logList.add(log);
                    }
                    bundle.putSerializable(KEY_GET_CARDLOG, (Serializable)logList);
                }
                callback.callback(CALLBACKRESULT_CODE_GET_CARDLOG, bundle);
            }
        });

        return true;
    }

    /**
     * Converts one TLV log record into an ICCardLog. Amounts are unformatted, the transaction type
     * is the signed first byte of 9C, e.g. "31" gives 49, and the merchant name is decoded as GBK
     * with its zero bytes removed, or set to "" when nothing is left or 9F4E is absent.
     */
    private ICCardLog parseLog(byte[] logData) {
        ICCardLog log = new ICCardLog();
        Map<String, String> logTlvMap = TlvUtil.tlvToMap(logData);
        String tmpString = logTlvMap.get("9F02"); // 授权金额
        tmpString = CommonUtil.unformatAmount(tmpString);
        log.setTransAmount(tmpString);
        tmpString = logTlvMap.get("9F03"); // 其他金额
        tmpString = CommonUtil.unformatAmount(tmpString);
        log.setOtherAmount(tmpString);
        tmpString = logTlvMap.get("9A"); // 终端交易日期
        log.setTransDate(tmpString);
        tmpString = logTlvMap.get("9F21"); // 终端交易时间
        log.setTransTime(tmpString);
        tmpString = logTlvMap.get("9F1A"); // 终端国家代码
        log.setTermCountryCode(tmpString);
        tmpString = logTlvMap.get("5F2A"); // 交易货币代码
        log.setTransCurrencyCode(tmpString);
        tmpString = logTlvMap.get("9F36"); // 应用交易计数器
        log.setTransCount(tmpString);
        tmpString = logTlvMap.get("9C"); // 交易类型
        byte[] tmp = null;
        if (tmpString != null) {
            tmp = StringUtil.hexStr2Bytes(tmpString);
            log.setTransTypeInt(tmp[0]);
        }
        tmpString = logTlvMap.get("9F4E"); // 商户名称
        if (!StringUtil.isEmpty(tmpString)) {
            String gbk = StringUtil.byteToGBK(StringUtil.hexStr2Bytes(tmpString)).replace("\0", "");
            log.setMerchantName(gbk);
        } else {
            log.setMerchantName("");
        }

        return log;
    }

    /**
     * Works like getTranLog for the kernel's log kind 3, except that the first candidate is chosen
     * with index 0 without asking, and the response code is the result's low byte in hex rather
     * than escape's code, e.g. 9 gives "09" and -1 gives "FF".
     */
    public boolean getTransferenceLog(byte emvLogMode, byte needData, final EMVL2Callback callback) throws SDKException {
        if (callback == null) {
            return false;
        }

        mEmvL2.startGetIccLogProcess(emvLogMode, 3, new AsyncEmvCallback() {
            @Override
            public void panCofirm(byte[] pan, EmvL2.PanConfirmHandler panConfirmHandler) {

            }

            @Override
            public void getPin(int type, int restCount, EmvL2.GetPinHandler getPinHandler) {

            }

            @Override
            public void aidSelect(EmvAidCandidate[] candidates, int flag, EmvL2.AidSelectHandler aidSelectHandler) {
                aidSelectHandler.onAidSelect(0);
            }

            @Override
            public void termRiskManager(byte[] pan, int panSeqNo, EmvL2.TermRiskManageHandler tempTermRiskManageHandler) {

            }

            @Override
            public void issuerReference(byte[] bRefTxEntryPoint, EmvL2.IssuerReferenceHandler issuerReferenceHandler) {

            }

            @Override
            public void accountTypeSelect(EmvL2.AccountTypeSelectHandler accoutTypeSelectHandler) {

            }

            @Override
            public void certConfirm(int idType, byte[] idNumber, EmvL2.CertConfirmHandler certConfirmHandler) {

            }

            @Override
            public void lcdMsg(byte[] lcdMsg, byte[] button, boolean isWaitBtn, int lcdFlag, EmvL2.LcdMsgHandler lcdMsgHandler) {

            }

            @Override
            public void confirmEC(EmvL2.ConfirmEcHandler confirmEcHandler) {
                confirmEcHandler.onConfirmEc(-1);
            }

            @Override
            public void confirmTransType(byte[] aid, int oldTransType, EmvL2.ConfirmTransTypeHandler confirmTransTypeHandler) {
                confirmTransTypeHandler.onConfirmTransType(oldTransType);
            }

            @Override
            public void processResult(int result) {
                Bundle bundle = new Bundle();
                String respType = StringUtil.byte2HexStr(new byte[] {(byte)result});
                bundle.putString(KEY_RESP_TPYE, respType);
                // For result 9 the records of log type 39 are parsed and sent.
                if (result == 9) {
                    int num = mEmvL2.getIccLogNumber(39);
                    List<ICCardLog> logList = new ArrayList<ICCardLog>();
                    for (int i = 0; i < num; i++) {
                        byte[] logData = mEmvL2.getIccLogWithIndex(39, i);
                        ICCardLog log = parseLog(logData);
                        logList.add(log);
                    }
                    bundle.putSerializable(KEY_GET_CARDLOG, (Serializable)logList);
                }
                callback.callback(CALLBACKRESULT_CODE_GET_CARDLOG, bundle);
            }
        });

        return true;
    }

    /**
     * Applies terminal settings from a TLV. During a run it only stores the TLV and returns true,
     * and processResult applies it before a queued run. Otherwise it saves the start-of-run tags
     * in keepMap, builds an EmvTermConfig, and reloads the kernel, returning true only when init
     * gives 0; without context or package name it returns false after setting the config.
     */
    public boolean setParam(byte[] tlv) throws SDKException {
        if (mEmvL2 == null) {
            Log.e(TAG, "setParam mEmvL2 not inined");
            return false;
        }

        if (tlv == null) {
            return false;
        }

        if (inProcess) {
            tempParam = tlv;
        } else {
            keepParam(tlv);

            Map<String, String> needStTemp = TlvUtil.tlvToMap(tlv);

            EmvTermConfig termConfig = new EmvTermConfig();
            // 9F33, 9F15, 9F3C, 5F2A, 9F1A and 9F40 are set with no emptiness check, unlike the
            // optional tags in between.
            termConfig.setCapability(StringUtil.hexStr2Bytes(needStTemp.get("9F33")));
            termConfig.setMerchCateCode(StringUtil.hexStr2Bytes(needStTemp.get("9F15")));
            String tempStr = needStTemp.get("9F16");
            if (!TextUtils.isEmpty(tempStr)) {
                termConfig.setMerchId(StringUtil.hexStr2Bytes(tempStr));
            }
            tempStr = needStTemp.get("9F4E");
            if (!TextUtils.isEmpty(tempStr)) {
                termConfig.setMerchName(StringUtil.hexStr2Bytes(tempStr));
            }
            tempStr = needStTemp.get("9F1C");
            if (!TextUtils.isEmpty(tempStr)) {
                termConfig.setTermId(StringUtil.hexStr2Bytes(tempStr));
            }
            tempStr = needStTemp.get("9F35");
            byte[] termTypeBytes = StringUtil.hexStr2Bytes(tempStr);

            if (!TextUtils.isEmpty(tempStr)) {
                // Only the first byte of 9F35 is used as the terminal type.
                termConfig.setTermType(termTypeBytes[0]);
            }
            termConfig.setReferCurrCode(StringUtil.hexStr2Bytes(needStTemp.get("9F3C")));
            tempStr = needStTemp.get("9F3D");
            if (!TextUtils.isEmpty(tempStr)) {
                // Both currency exponents are read as decimal text, e.g. "02" gives 2.
                termConfig.setReferCurrExp(Integer.valueOf(tempStr));
            }
            termConfig.setTransCurrCode(StringUtil.hexStr2Bytes(needStTemp.get("5F2A")));
            tempStr = needStTemp.get("5F36");
            if (!TextUtils.isEmpty(tempStr)) {
                termConfig.setTransCurrExp(Integer.valueOf(tempStr));
            }
            termConfig.setCountryCode(StringUtil.hexStr2Bytes(needStTemp.get("9F1A")));
            termConfig.setExtCapability(StringUtil.hexStr2Bytes(needStTemp.get("9F40")));

            Log.d("EMVL2", "setTermConfig:"+termConfig.toString());
            mEmvL2.setTermConfig(termConfig);
            int ret = -1;

            if (context != null && packageName != null) {
                ret = init(context, packageName);
            }

            return ret == 0;
        }

        return true;
    }

    /**
     * Drops the saved start-of-run tags so the next run takes them from its PBOCData.
     */
    public void cleanTempParam() {
        keepMap = null;
    }

    /**
     * Copies 9F35, 9F33, 9F40, 5F2A and 9F1A, skipping any that are missing or empty; a new map
     * replaces the old one, so a tag absent now is not carried over from before.
     */
    private void keepParam(byte[] tlv) {
        Map<String, String> needSt = TlvUtil.tlvToMap(tlv);
        keepMap = new HashMap<String, String>();
        setMapValue(needSt, keepMap, "9F35");
        setMapValue(needSt, keepMap, "9F33");
        setMapValue(needSt, keepMap, "9F40");

        setMapValue(needSt, keepMap, "5F2A");
        setMapValue(needSt, keepMap, "9F1A");
    }

    private void setMapValue(Map<String, String> original, Map<String, String> temp, String key) {
        String tempStr = original.get(key);
        if (!TextUtils.isEmpty(tempStr)) {
            temp.put(key, tempStr);
        }
    }

    /**
     * 读取DF35中所列标签的内核数据（TLV格式）
     */
    public byte[] getTLVData(byte[] retTlv) throws SDKException {
        Map<String, String> retTlvMap = TlvUtil.tlvToMap(retTlv);
        String tagList = retTlvMap.get("DF35");
        // The DF35 value is a list of tags back to back, read from the kernel in one getTag call
        // with flag 1.
        byte[] returnTlv = getTag(StringUtil.hexStr2Bytes(tagList), 1);

        return returnTlv;
    }

    /**
     * Result 1 selects the candidate at index and any other result sends -1; with no pending
     * selection nothing happens, and true is returned in every case.
     */
    public boolean chooseAid(byte result, int index) throws SDKException {
        if (aidSelectHandler != null) {
            if (result == 1) {
                aidSelectHandler.onAidSelect(index);
            } else {
                aidSelectHandler.onAidSelect(-1);
            }
            aidSelectHandler = null;
        }

        return true;
    }

    /**
     * Forwards result unchanged to the pending PAN question; returns true even when none is
     * pending.
     */
    public boolean cardNoCheck(byte result) throws SDKException {
        if (panConfirmHandler != null) {
            panConfirmHandler.onPanConfirm(result);
            panConfirmHandler = null;
        }

        return true;
    }

    /**
     * true sends 0 and false sends 1, the same values the kernel callback uses when it answers by
     * itself.
     */
    public boolean confirmEC(boolean isUse) {
        if (confirmEcHandler != null) {
            confirmEcHandler.onConfirmEc(isUse ? 0 : 1);
            confirmEcHandler = null;
        }

        return true;
    }

    /**
     * Sends the chosen type to a pending question, or does nothing when none is pending; returns
     * true either way.
     */
    public boolean confirmTransType(int transType) {
        if (confirmTransTypeHandler != null) {
            confirmTransTypeHandler.onConfirmTransType(transType);
            confirmTransTypeHandler = null;
        }

        return true;
    }

    /**
     * pinLen must be 0 to 9. In mode 1 a non-empty alg gives status 0. For an online PIN, pinLen 9
     * means alg already holds the encrypted block, and any other length except 8 is encrypted
     * through the PIN pad; a PIN pad that fails to encrypt it gives -7. Mode 1 with an empty alg
     * and mode 2 give status -2, and any other mode gives -7, which escape reports as cancel.
     */
    public boolean inputPin(byte pinpadId, byte keyId, byte pinLen, String pinBlock, String alg, byte mode) throws SDKException {
        // A length outside 0 to 9 returns false without answering, so the kernel's PIN question
        // stays pending.
        if ((pinLen < 0) || (pinLen > 9)) {
            return false;
        }

        if (getPinHandler != null) {
            int pinStatus = -2;

            switch (mode) {
                case 1:
                    if (!TextUtils.isEmpty(alg)) {
                        // An offline PIN, or an online one of length 8, gets status 0 with no
                        // encryption, and encryptPin then stays null.
                        if (onlinePin && pinLen != 0x08) {
                            if (pinLen == 0x09) {
                                encryptPin = alg;
                            } else {
                                try {
                                    encryptPin  = Ped.getInstance().encryptPIN(pinpadId, keyId, pinLen, pinBlock.getBytes(), alg);
                                } catch (PINPADException e) {
                                    e.printStackTrace();
                                    pinStatus = -7;
                                    // Leaves the switch at once, so the status 0 below is skipped.
                                    break;
                                }
                            }
                        }
                        pinStatus = 0;
                    }
                    break;
                case 2:
                    break;
                default:
                    pinStatus = -7;
                    break;
            }
            // alg goes back to the kernel as GBK bytes in every case; pinBlock is used only for
            // encryption.
            getPinHandler.onGetPin(pinStatus, StringUtil.str2bytesGBK(alg));
            getPinHandler = null;
        }

        return true;
    }

    /**
     * An authResult of 0 is sent as 1 and any other value as itself, e.g. 2 stays 2; returns true
     * even with no pending question.
     */
    public boolean identityCheck(byte authResult) throws SDKException {
        if (certConfirmHandler != null) {
            if (authResult == 0) {
                certConfirmHandler.onCertConfirm(1);
            } else {
                certConfirmHandler.onCertConfirm(authResult);
            }
            certConfirmHandler = null;
        }

        return true;
    }

    /**
     * The handler takes its arguments in the opposite order, random number first.
     */
    public boolean riskManage(byte riskManageResult, long randomNumber) throws SDKException {
        if (termRiskManageHandler != null) {
            termRiskManageHandler.onTermRiskManager(randomNumber, riskManageResult);
            termRiskManageHandler = null;
        }

        return true;
    }

    /**
     * Reads tags into TLV bytes; tagName may hold several tags back to back, split by
     * Tlv.getAllTag. Flag 0 reads each tag from the card and appends a TLV for each one that
     * returns data, flag 1 asks the kernel for all of them in one call, and flag 2 looks tagName
     * up in the terminal configuration. Any other flag, or a null tagName, gives null.
     */
    public byte[] getTag(byte[] tagName, int flag) throws SDKException {
        byte[] result = null;
        if (mEmvL2 == null) {
            Log.e(TAG, "getTag mEmvL2 not inited");
            return null;
        }

        if (tagName != null) {
            List<Integer> list = Tlv.getAllTag(tagName);
            if (flag == 0) { // get card data
                byte[] data = null;
                for (int i = 0; i < list.size(); i++) {
                    data = mEmvL2.getEmvApi().getDataFromIcc(list.get(i));
                    if (data != null) {
                        Tlv packetTlv = new Tlv();
                        packetTlv.add(new TlvUnit(list.get(i), data.length, data));
                        result = ByteUtil.append(result, packetTlv.packet());
                    }
                }
            } else if (flag == 1) {
                int[] uesTag = new int[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    uesTag[i] = list.get(i);
                }
                result = mEmvL2.getEmvApi().getKernelData(uesTag, 1024);
            } else if (flag == 2) {
                // The configuration lookup compares the whole of tagName with one tag, so it
                // answers one tag at a time and a list gives null.
                byte[] configData = getTermConfig(tagName);
                if (configData != null) {
                    result = configData;
                }
            }
        }

        return result;
    }

    /**
     * Returns the one matching terminal setting as a TLV, or null when the tag is not handled or
     * its value is null or empty. Tags are compared ignoring case, so upper- and lower-case hex
     * both match.
     */
    private byte[] getTermConfig(byte[] tagName) {
        byte[] result = null;
        if (mEmvL2 == null) {
            Log.e(TAG, "mEmvL2 not inited");
            return result;
        }

        EmvTermConfig termConfig = mEmvL2.getEmvApi().getTermConfig();
        String configTag = StringUtil.byte2HexStr(tagName);
        Map<String, String> reMap = new HashMap<String, String>();

        Log.d("EMVL2", "getTermConfig:"+termConfig.toString());
        Log.d("EMVL2", "configTag:"+configTag);

        if (termConfig != null) {
            if ("9F33".equalsIgnoreCase(configTag)) {
                byte[] cap = termConfig.getCapability();
                if (cap != null) {
                    String capStr = StringUtil.byte2HexStr(cap);
                    if (!TextUtils.isEmpty(capStr)) {
                        reMap.put("9F33", capStr);
                        return TlvUtil.mapToTlv(reMap);
                    }
                }
            }

            if ("9F15".equalsIgnoreCase(configTag)) {
                byte[] merchCateCode = termConfig.getMerchCateCode();
                if (merchCateCode != null) {
                    String merchCateCodeStr = StringUtil.byte2HexStr(merchCateCode);
                    if (!TextUtils.isEmpty(merchCateCodeStr)) {
                        reMap.put("9F15", merchCateCodeStr);
                        return TlvUtil.mapToTlv(reMap);
                    }
                }
            }

            if ("9F16".equalsIgnoreCase(configTag)) {
                byte[] merchId = termConfig.getMerchId();
                if (merchId != null) {
                    String merchIdStr = StringUtil.byte2HexStr(merchId);
                    if (!TextUtils.isEmpty(merchIdStr)) {
                        reMap.put("9F16", merchIdStr);
                        return TlvUtil.mapToTlv(reMap);
                    }
                }
            }

            if ("9F4E".equalsIgnoreCase(configTag)) {
                byte[] merchName = termConfig.getMerchName();
                if (merchName != null) {
                    String merchNameStr = StringUtil.byte2HexStr(merchName);
                    if (!TextUtils.isEmpty(merchNameStr)) {
                        reMap.put("9F4E", merchNameStr);
                        return TlvUtil.mapToTlv(reMap);
                    }
                }
            }

            if ("9F1C".equalsIgnoreCase(configTag)) {
                byte[] termId = termConfig.getTermId();
                if (termId != null) {
                    String termIdStr = StringUtil.byte2HexStr(termId);
                    if (!TextUtils.isEmpty(termIdStr)) {
                        reMap.put("9F1C", termIdStr);
                        return TlvUtil.mapToTlv(reMap);
                    }
                }
            }

            if ("9F35".equalsIgnoreCase(configTag)) {
                // Numeric settings are written as the decimal text of the number, e.g. 34 gives
                // "34"; that text is never empty, so these tags always return a TLV.
                String termTypeStr = ""+termConfig.getTermType();
                if (!TextUtils.isEmpty(termTypeStr)) {
                    reMap.put("9F35", termTypeStr);
                    return TlvUtil.mapToTlv(reMap);
                }
            }

            if ("9F3C".equalsIgnoreCase(configTag)) {
                byte[] referCurrCode = termConfig.getReferCurrCode();
                if (referCurrCode != null) {
                    String referCurrCodeStr = StringUtil.byte2HexStr(referCurrCode);
                    if (!TextUtils.isEmpty(referCurrCodeStr)) {
                        reMap.put("9F3C", referCurrCodeStr);
                        return TlvUtil.mapToTlv(reMap);
                    }
                }
            }

            if ("9F3D".equalsIgnoreCase(configTag)) {
                String referCurrExpStr = "" + termConfig.getReferCurrExp();
                if (!TextUtils.isEmpty(referCurrExpStr)) {
                    reMap.put("9F3D", referCurrExpStr);
                    return TlvUtil.mapToTlv(reMap);
                }
            }

            if ("5F2A".equalsIgnoreCase(configTag)) {
                byte[] transCurrCode = termConfig.getTransCurrCode();
                if (transCurrCode != null) {
                    String transCurrCodeStr = StringUtil.byte2HexStr(transCurrCode);
                    if (!TextUtils.isEmpty(transCurrCodeStr)) {
                        reMap.put("5F2A", transCurrCodeStr);
                        return TlvUtil.mapToTlv(reMap);
                    }
                }
            }

            if ("5F36".equalsIgnoreCase(configTag)) {
                String transCurrExpStr = "" + termConfig.getTransCurrExp();
                if (!TextUtils.isEmpty(transCurrExpStr)) {
                    reMap.put("5F36", transCurrExpStr);
                    return TlvUtil.mapToTlv(reMap);
                }
            }

            if ("9F1A".equalsIgnoreCase(configTag)) {
                byte[] countryCode = termConfig.getCountryCode();
                if (countryCode != null) {
                    String countryCodeStr = StringUtil.byte2HexStr(countryCode);
                    if (!TextUtils.isEmpty(countryCodeStr)) {
                        reMap.put("9F1A", countryCodeStr);
                        return TlvUtil.mapToTlv(reMap);
                    }
                }
            }

            if ("9F40".equalsIgnoreCase(configTag)) {
                byte[] extCapability = termConfig.getExtCapability();
                if (extCapability != null) {
                    String extCapabilityStr = StringUtil.byte2HexStr(extCapability);
                    if (!TextUtils.isEmpty(extCapabilityStr)) {
                        reMap.put("9F40", extCapabilityStr);
                        // The last tag stores into result, which the final return gives back.
                        result = TlvUtil.mapToTlv(reMap);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Writes the same value to every tag in tagName and stops at the first non-zero return; it is
     * true only when every write gives 0, and an empty tag list leaves ret at -1 and returns
     * false.
     */
    public boolean setTag(byte[] tagName, byte[] newValue) throws SDKException {
        List<Integer> needSetTagList = Tlv.getAllTag(tagName);
        if (needSetTagList != null) {
            int ret = -1;
            for (int i = 0; i < needSetTagList.size(); i++) {
                ret = getEmvApi().setKernelData(needSetTagList.get(i), newValue);
                if (ret != 0)
                    break;
            }

            return ret == 0;
        }

        return false;
    }

    /**
     * Keeps nothing; each flow receives its callback as a parameter instead.
     */
    public void setCallback(EMVL2Callback callback) {
    }
}
