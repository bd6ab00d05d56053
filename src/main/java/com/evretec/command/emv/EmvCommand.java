/*
 * Drives a chip-card transaction on an attached terminal by sending two-byte commands with
 * optional payloads through Transfer.getInstance().translate. A response code other than the first
 * TERMINAL_CMD_RSP_CODE_OK entry becomes an SDKException. Synchronous requests return the response
 * parameters, usually with the length prefix removed by cutOffLLVARLength. The transaction itself
 * runs asynchronously: a start method stores the listener in the static callback, and listenResult
 * waits on a new thread for the next terminal response, then reports it as a step code plus a
 * Bundle. Steps that need an answer set one waiting flag, and the matching confirm method sends
 * only while that flag is set, then starts listening again.
 */
package com.evretec.command.emv;

import android.os.Bundle;

import com.evretec.command.AbstractCommand;
import com.evretec.command.Transfer;
import com.evretec.command.TransferResult2;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.emv.emvl2.EMVL2Callback;
import com.evretec.smartposapi.emv.emvl2.ICCardLog;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.CommonUtil;
import com.evretec.utils.HexUtil;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;
import com.evretec.utils.TlvUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One object is shared through getInstance, but callback and inProgress are static, so every
 * listener thread and caller reads and writes the same values.
 */
public class EmvCommand extends AbstractCommand {
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static EmvCommand instance = null;
    /**
     * Set to true before a transaction command is sent. The listener thread clears it in each
     * switch branch and when it catches an SDKException, so it is true while a step is
     * outstanding.
     */
    public static boolean inProgress = false;

    /**
     * Read by the listener thread only when a response arrives, so whichever listener was stored
     * last gets the event, even one set after the thread started.
     */
    private static EMVL2Callback callback;

    private static final String EMPTY = "";

    /**
     * Each of these five flags is set by listenResult when the matching step arrives. It is
     * cleared by startTransaction and by its confirm method before that method sends, which stops
     * an answer being sent twice or outside its step.
     */
    private boolean waitingAppChoice = false;
    private boolean waitingCardNoCheck = false;
    private boolean waitingPin = false;
    private boolean waitingRiskManage = false;
    private boolean waitingIdCheck = false;

    /**
     * Creates the object on the first call and returns the same one afterwards.
     */
    public static EmvCommand getInstance() {
        if (instance == null) {
            instance = new EmvCommand();
        }
        return instance;
    }

    /**
     * Sets the AID for the reader.
     *
     * @param filter may be null.
     * @return true if AID is set successfully.
     * @throws SDKException if the terminal does not answer OK
     */
    public boolean setAidList(byte[] filter) throws SDKException {
        // With a filter, the payload is the filter behind a two-byte length prefix, so a 5-byte
        // filter gives a 7-byte buffer. With a null filter, data stays null and the command is
        // sent with no payload.
        byte[] cmd = {0x1C, 0x11},
                data = null;
        if (filter != null) {
            data = new byte[filter.length + 2];
            super.appendLLVARBuffer(data, 0, filter);
        }

        // This call returns true or throws; it never returns false.
        TransferResult2 result = Transfer.getInstance().translate(cmd, data, 3000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        }
        return true;
    }

    /**
     * Verify pin.
     *
     * @param pinType  pin type.
     * @param pinBlock pin block.
     * @return true if the data is verified successfully, other return false.
     * @throws SDKException
     */
    public boolean verifyPin(final byte pinType, byte[] pinBlock) throws SDKException {
        byte[] cmd = {0x1C, 0x12},
                data = null;
        // A null block still sends three bytes: the type followed by two zero bytes from Java
        // array initialisation.
        if (pinBlock == null) {
            data = new byte[3];
            data[0] = pinType;
        } else {
            // With a block, the type goes at offset 0 and the length-prefixed block starts at
            // offset 1, so an 8-byte block gives an 11-byte payload.
            data = new byte[pinBlock.length + 2 + 1];
            data[0] = pinType;
            super.appendLLVARBuffer(data, 1, pinBlock);
        }
        TransferResult2 result = Transfer.getInstance().translate(cmd, data, 3000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        }

        // Only the first response byte is checked, rendered as two hex characters: FF means
        // failure and any other value means success.
        return !"FF".equals(StringUtil.byte2HexStr(result.getParams()).substring(0, 2));
    }

    /**
     * Verify card data.
     *
     * @param cardDataType card data type.
     * @param cardData     the data of card,may be null.
     * @return true if the data is verified successfully, other return false.
     * @throws SDKException
     */
    public boolean verifyCardData(final byte cardDataType, byte[] cardData) throws SDKException {
        byte[] cmd = {0x1C, 0x13},
                data = null;
        // Uses the same layout as verifyPin: a null cardData gives the type plus two zero bytes,
        // otherwise the type plus the length-prefixed data.
        if (cardData == null) {
            data = new byte[3];
            data[0] = cardDataType;
        } else {
            data = new byte[cardData.length + 2 + 1];
            data[0] = cardDataType;
            super.appendLLVARBuffer(data, 1, cardData);
        }
        TransferResult2 result = Transfer.getInstance().translate(cmd, data, 3000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        }

        return !"FF".equals(StringUtil.byte2HexStr(result.getParams()).substring(0, 2));
    }

    /**
     * Reads the card number information of PICC.
     *
     * @return The card no of IC card or null if the read fails.
     */
    public String readCardNo() throws SDKException {
        // Sends the same empty command and one-byte payload as readCardInfo, so both return
        // whatever sendAndParse builds from that exchange.
        return sendAndParse(new byte[]{}, new byte[]{0x04}, 3);
    }

    /**
     * 会抛出异常，try catch住
     * Reads the card hidden information of PICC.
     *
     * @return The card guid of IC card or null if the read fails.
     */
    public String readCardInfo() throws SDKException {
        // Identical request to readCardNo. A non-OK response code propagates as SDKException, so
        // callers need to catch it.
        return sendAndParse(new byte[]{}, new byte[]{0x04}, 3);
    }

    /**
     * 发送指令并解析结果
     *
     * @param cmd
     * @param data
     * @param timeout
     */
    private String sendAndParse(final byte[] cmd, final byte[] data, final int timeout) throws SDKException {
        // The request is sent with a fixed 3000 timeout. The timeout parameter is only passed
        // along when the method calls itself.
        TransferResult2 result = Transfer.getInstance().translate(cmd, data, 3000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        }

        // The first response byte is a continuation flag. The two bytes after it are skipped as a
        // length field, so the copied chunk is params length minus 3; a 10-byte response gives 7
        // bytes.
        byte flag = result.getParams()[0];
        byte[] real = new byte[result.getParams().length - 1 - 2];
        System.arraycopy(result.getParams(), 1 + 2, real, 0, real.length);
        // Flag 1 ends the chain with this chunk in hex. Flag 0 appends a bar and repeats the same
        // request, so two answers with flags 0 then 1 give "hexOfFirst|hexOfSecond". Any other
        // flag returns null.
        return 1 == flag ? // 第一位是1还是0
                StringUtil.byte2HexStr(real) :
                (0 == flag ? StringUtil.byte2HexStr(real) + "|" + sendAndParse(cmd, data, timeout) : null);
    }

    /**
     * Gets terminal data.
     *
     * @param filter The bytes of Tag list, can be null.
     * @return The terminal data.
     * @throws SDKException
     */
    public byte[] getTerminalData(byte[] filter) throws SDKException {
        // The filter is length-prefixed like in setAidList, and a null filter sends no payload.
        byte[] cmd = {0x1C, 0x21},
                data = null;
        if (filter != null) {
            data = new byte[filter.length + 2];
            super.appendLLVARBuffer(data, 0, filter);
        }
        TransferResult2 result = Transfer.getInstance().translate(cmd, data, 3000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        }
        // Returns the response parameters without their length prefix.
        return super.cutOffLLVARLength(result.getParams());
    }

    /**
     * Terminate the implement of emv card swipe function
     *
     * @throws SDKException
     */
    public void terminate() throws SDKException {
        // Sends the command with no payload and only checks the response code.
        byte[] cmd = {0x1C, 0x28},
                data = null;
        TransferResult2 result = Transfer.getInstance().translate(cmd, data, 3000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        }
    }

    /**
     * Gets card data.
     *
     * @param filter The bytes of Tag list,may be null.
     * @return The card data.
     * @throws SDKException
     */
    public byte[] getCardData(byte[] filter) throws SDKException {
        // Same request and response handling as getTerminalData, under a different command code.
        byte[] cmd = {0x1C, 0x22},
                data = null;
        if (filter != null) {
            data = new byte[filter.length + 2];
            super.appendLLVARBuffer(data, 0, filter);
        }
        TransferResult2 result = Transfer.getInstance().translate(cmd, data, 3000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        }
        return super.cutOffLLVARLength(result.getParams());
    }

    /**
     * Reads extended data.
     *
     * @param readTimeout Read time out in seconds.
     * @param tagList     Tag list, may be null.
     * @return The extended data in this operation.
     * @throws SDKException
     */
    public byte[] readExtendedData(int readTimeout, byte[] tagList) throws SDKException {
        byte[] cmd = {0x1C, 0x08},
                data = null;
        if (tagList != null) {
            data = new byte[tagList.length + 2];
            super.appendLLVARBuffer(data, 0, tagList);
        }
        // The timeout is given in seconds and multiplied by 1000 for translate, so 30 becomes
        // 30000.
        TransferResult2 result = Transfer.getInstance().translate(cmd, data, readTimeout * 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        }
        return super.cutOffLLVARLength(result.getParams());
    }

    /**
     * Reads record data.
     *
     * @param readTimeout Read card time out in seconds.
     * @param tagList     Tag list, may be null.
     * @return Emv record data.
     * @throws SDKException
     */
    public byte[] readRecordData(int readTimeout, byte[] tagList) throws SDKException {
        byte[] cmd = {0x1C, 0x05},
                data = null;
        if (tagList != null) {
            data = new byte[tagList.length + 2];
            super.appendLLVARBuffer(data, 0, tagList);
        }

        // Uses the same payload and timeout conversion as readExtendedData, under a different
        // command code.
        TransferResult2 result = Transfer.getInstance().translate(cmd, data, readTimeout * 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        }
        return super.cutOffLLVARLength(result.getParams());
    }

    /**
     * Starts transaction.
     *
     * @param readTimeout Read card time out in seconds.
     * @param transData   Transaction data, must not be null.
     * @param emvListener Asynchronous Listener for this operation.
     * @throws SDKException
     */
    public boolean startTransaction(int readTimeout, byte[] transData, final EMVL2Callback emvListener) throws SDKException {
        // Clears every waiting flag so that a step left over from an earlier transaction cannot
        // make a confirm method send now.
        waitingAppChoice = false;
        waitingCardNoCheck = false;
        waitingPin = false;
        waitingRiskManage = false;
        waitingIdCheck = false;

        inProgress = true;

        // The terminal manager is reset before the start command is built and sent.
        TerminalManager.getInstance().reset();

        byte[] cmd = {0x1C, 0x14},
                data;
        if (transData != null) {
            data = new byte[transData.length + 2];
            super.appendLLVARBuffer(data, 0, transData);
        } else {
            // transData is required. Unlike the other requests, a null value is rejected here with
            // SDK_CMD_ERROR_PARAM before anything is sent.
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        TransferResult2 result = Transfer.getInstance().translate(cmd, data, readTimeout * 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        }
        // The listener is stored only after an OK response, so a failed start leaves the previous
        // callback in place.
        callback = emvListener;
        // listenResult returns as soon as its thread starts, so this method returns true without
        // waiting for the first step.
        listenResult();
        return true;
    }

    /**
     * Reads the log.
     *
     * @param bLogIsBeimingdan log flag
     * @return emv log
     * @throws SDKException
     */
    public byte[] readLog(final byte bLogIsBeimingdan) throws SDKException {
        // The flag is sent as a single raw byte with no length prefix.
        byte[] cmd = {0x1C, 0x23},
                data = {bLogIsBeimingdan};

        TransferResult2 result = Transfer.getInstance().translate(cmd, data, 3000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        }
        return super.cutOffLLVARLength(result.getParams());
    }

    /**
     * Sends three raw bytes: the flag and the amount as low and high bytes. Unlike
     * startTransaction, it neither clears the waiting flags nor resets the terminal manager before
     * sending.
     */
    public boolean startTransactionDirect(final byte fGM1, final byte transAmtLow, final byte transAmtHigh, final EMVL2Callback emvListener) throws SDKException {
        byte[] cmd = {0x1C, 0x24},
                data = {fGM1, transAmtLow, transAmtHigh};

        inProgress = true;

        TransferResult2 result = Transfer.getInstance().translate(cmd, data, 3000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        }
        callback = emvListener;
        listenResult();
        return true;
    }

    /**
     * 处理每一步的回调
     * 响应【IC卡交易】指令返回
     */
    private void listenResult() throws SDKException {
        // Each call starts a new thread that handles exactly one response. Every confirm method
        // therefore calls listenResult again after it sends, which keeps the flow moving step by
        // step.
        new Thread() {
            @Override
            public void run() {
                try {
                    // With no command or payload and mode 2, translate waits up to 8000, in the
                    // same units as the other timeouts, for the terminal's next response.
                    TransferResult2 result = Transfer.getInstance().translate(null, null, 8000, 2);
                    Bundle bundle = new Bundle();
                    // Maps response command bytes to callback codes: 0x20 to 0, 0x15 to 1, 0x16 to
                    // 2, 0x17 to 3, 0x18 to 4, 0x19 to 5, 0x26 to 6, and any other byte to -1.
                    switch (result.getRespCmd()) {
                        // This branch sets no waiting flag, so no confirm method will send
                        // afterwards and no further listening is started.
                        case 0x20:
                            inProgress = false;
                            String firstResult = StringUtil.byte2HexStr(cutOffLLVARLength(result.getParams()));
                            bundle.putString("key_first_result", firstResult);
                            callback.callback(0, bundle);
                            break;
                        case 0x15:
                            inProgress = false;
                            waitingAppChoice = true;
                            String candidateList = StringUtil.byte2HexStr(cutOffLLVARLength(result.getParams()));
                            String list = EMPTY;
                            // The hex list loses its first byte (two characters) and is split on
                            // "84". Each piece then loses its own first byte, and the rest is
                            // decoded into a String with the platform charset.
                            if (!StringUtil.isEmpty(candidateList) && candidateList.length() > 2) {
                                candidateList = candidateList.substring(2);
                                String[] appNameArray = candidateList.split("84");
                                for (int i = 0; i < appNameArray.length; i++) {
                                    list += new String(StringUtil.hexStr2Bytes(appNameArray[i].substring(2))) +
                                            "|";
                                }
                            }
                            // Strips the trailing bar from the joined names; an empty list is
                            // passed on as it is.
                            bundle.putString("key_choose_app",
                                    list.isEmpty() ? list : list.substring(0, list.length() - 1));
                            bundle.putBoolean("key_is_first", true);
                            callback.callback(1, bundle);
                            break;
                        case 0x19:
                            inProgress = false;
                            waitingRiskManage = true;
                            String riskManage = StringUtil.byte2HexStr(cutOffLLVARLength(result.getParams()));
                            bundle.putString("key_risk_manage", riskManage);
                            callback.callback(5, bundle);
                            break;
                        // These parameters keep their length field. Byte 0 is passed as two hex
                        // characters, and bytes 1 and 2 are parsed from hex, so 01 03 3C gives
                        // "01", 3 and 60.
                        case 0x17:
                            waitingPin = true;
                            String remainTimes = StringUtil.byte2HexStr(result.getParams());
                            int times = Integer.parseInt(remainTimes.substring(2, 4), 16);
                            int timout = Integer.parseInt(remainTimes.substring(4, 6), 16);
                            bundle.putString("key_pin_type", remainTimes.substring(0, 2));
                            bundle.putInt("key_left_times", times);
                            bundle.putInt("key_pin_timeout", timout);
                            callback.callback(3, bundle);
                            // Here inProgress is cleared only after the callback returns, unlike
                            // most branches, which clear it first.
                            inProgress = false;
                            break;
                        case 0x16:
                            inProgress = false;
                            waitingCardNoCheck = true;
                            String cardNo = StringUtil.byte2HexStr(cutOffLLVARLength(result.getParams()));
                            // The hex string is parsed into a tag-to-value map. A null map yields
                            // a null value under key_cardno_check.
                            Map<String, String> cardNoMap = TlvUtil.tlvToMap(cardNo);
                            String returnNo = cardNoMap == null ? null : cardNoMap.get("").replace(EMPTY, EMPTY);
                            bundle.putString("key_cardno_check", returnNo);
                            callback.callback(2, bundle);
                            break;
                        case 0x18:
                            // As with the 0x17 branch, inProgress is cleared after the callback
                            // runs.
                            waitingIdCheck = true;
                            String idNo = StringUtil.byte2HexStr(cutOffLLVARLength(result.getParams()));
                            bundle.putString("key_id_check", idNo);
                            callback.callback(4, bundle);
                            inProgress = false;
                            break;
                        case 0x26:
                            inProgress = false;
                            String resp = StringUtil.byte2HexStr(cutOffLLVARLength(result.getParams()));
                            Map<String, String> respMap = TlvUtil.tlvToMap(resp);
                            String type = respMap.get("");
                            // Only response type "09" also attaches the parsed card log list,
                            // stored as a Serializable ArrayList.
                            if ("09".equals(type)) {
                                List<ICCardLog> cardLogs = new ArrayList<>();
                                cardLogs = parseCardLogs(respMap.get(""));
                                bundle.putSerializable("key_get_cardlog", (Serializable) cardLogs);
                            }
                            bundle.putString("key_resp_type", type);
                            callback.callback(6, bundle);
                            break;
                        // Any unknown response resets the terminal manager and reports -1 with a
                        // null bundle, so listeners must accept a null bundle for code -1.
                        default:
                            inProgress = false;
                            TerminalManager.getInstance().reset();
                            callback.callback(-1, null);
                            break;
                    }
                } catch (SDKException e) {
                    Log.e("", "emv error:" + e.toString());
                    e.printStackTrace();
                    try {
                        TerminalManager.getInstance().reset();
                    } catch (SDKException e1) {
                        e1.printStackTrace();
                    }
                    inProgress = false;
                    callback.callback(-1, null);
                }
                super.run();
            }
        }.start();
    }

    /**
     * Chooses target application.
     *
     * @param appTagLen length of App name.
     * @param appIndex  index
     * @return true if the application choice operate successfully, other return false.
     * @throws SDKException
     */
    public boolean chooseApplication(byte appTagLen, int appIndex) throws SDKException {
        // Sends only while an application choice is pending. Otherwise the method returns true
        // without sending anything.
        if (waitingAppChoice) {
            waitingAppChoice = false;
            inProgress = true;
            // appIndex is narrowed to one byte, so only values 0 to 255 are distinct.
            byte[] cmd = {0x1C, 0x15},
                    data = {appTagLen, (byte) appIndex};
            // In mode 1, success is judged by getExecuteId() being 0 rather than by the response
            // code, and the timeout is 3, not the 3000 used in mode 0 calls.
            TransferResult2 result = Transfer.getInstance().translate(cmd, data, 3, 1);
            if (result.getExecuteId() == 0) {
                listenResult();
                return true;
            } else {
                // The flag has already been cleared, so calling again after a false result returns
                // true without sending.
                return false;
            }
        }
        return true;
    }

    /**
     * @param cardNoConfirm confirm card number
     * @return false if the command could not be sent, other return true.
     * @throws SDKException
     */
    public boolean confirmCardNo(final byte cardNoConfirm) throws SDKException {
        // Same gate-send-listen pattern as chooseApplication, with a one-byte payload and timeout
        // 5.
        if (waitingCardNoCheck) {
            inProgress = true;
            waitingCardNoCheck = false;
            byte[] cmd = {0x1C, 0x16},
                    data = {cardNoConfirm};
            TransferResult2 result = Transfer.getInstance().translate(cmd, data, 5, 1);
            if (result.getExecuteId() == 0) {
                listenResult();
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * @param pinStatus Pin status.
     * @param pinTimes  Remain times.
     * @param maxTimes  Max times.
     * @param panBlock  pan block, padded to 20 characters
     * @param pinBlock  Pin block.
     * @param pinKeyId  pin key id, 0 is sent as 1
     * @param pinType   pin type.
     * @return false if the command could not be sent, other return true.
     * @throws SDKException
     */
    public boolean sendCardData(final byte pinStatus, final byte pinTimes, final byte maxTimes,
                                String panBlock, String pinBlock, final byte pinKeyId, final byte[] pinType)
            throws SDKException {
        // Sends only while a PIN step is pending. After a successful send it listens again and
        // returns true from the end of the method.
        if (waitingPin) {
            inProgress = true;
            waitingPin = false;
            byte[] cmd = {0x1C, 0x17};
            byte[] bPinBlock = HexUtil.toByte(StringUtil.isEmpty(panBlock) || pinBlock == null ? EMPTY : pinBlock);
            int dataLength = bPinBlock == null ? 0 : bPinBlock.length;
            // The 28 fixed bytes are 3 header bytes, 20 for the pan block, 1 key id byte and two
            // 2-byte length prefixes. An 8-byte PIN block with a 1-byte pinType therefore gives 37
            // bytes.
            dataLength += 28;
            dataLength += pinType == null ? 0 : pinType.length;
            byte[] data = new byte[dataLength];
            // Bytes 0 to 2 carry the status, remaining count and maximum count in that order.
            data[0] = pinStatus;
            data[1] = pinTimes;
            data[2] = maxTimes;
            int padLength = 20 - panBlock.length();
            if (padLength > 0) {
                for (int i = 0; i < padLength; i++) {
                    panBlock += EMPTY;
                }
            }
            System.arraycopy(HexUtil.toByte(panBlock), 0, data, 3,
                    panBlock.length());
            // The key id follows the pan block, and a key id of 0 is sent as 1.
            data[3 + panBlock.length()] = pinKeyId == 0 ? 1 : pinKeyId;
            // The PIN block is length-prefixed after the key id. The returned offset tells where
            // the length-prefixed pinType goes next.
            int offset = appendLLVARBuffer(data,
                    3 + panBlock.length() + 1,
                    bPinBlock);
            appendLLVARBuffer(data, offset, pinType);
            TransferResult2 result = Transfer.getInstance().translate(cmd, data, 5, 1);
            if (result.getExecuteId() == 0) {
                listenResult();
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * @param confirm confirm flag.
     * @return false if the command could not be sent, other return true.
     * @throws SDKException
     */
    public boolean confirmIdCheck(final byte confirm) throws SDKException {
        // Same gate-send-listen pattern with a one-byte confirm payload.
        if (waitingIdCheck) {
            inProgress = true;
            waitingIdCheck = false;
            byte[] cmd = {0x1C, 0x18},
                    data = {confirm};
            TransferResult2 result = Transfer.getInstance().translate(cmd, data, 5, 1);
            if (result.getExecuteId() == 0) {
                listenResult();
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends risk manage response data to Sdk.
     *
     * @param confirm       confirm flag.
     * @param riskManageTag risk manage tag data.
     * @return false if the command could not be sent, other return true.
     * @throws SDKException
     */
    public boolean confirmRiskManage(final byte confirm, byte[] riskManageTag) throws SDKException {
        // Sends only while a risk-management step is pending.
        if (waitingRiskManage) {
            inProgress = true;
            waitingRiskManage = false;
            byte[] cmd = {0x1C, 0x19};
            // The payload is the confirm byte plus a two-byte prefix and the tag data. A null tag
            // leaves three bytes, the confirm byte and two zeros, the same shape as verifyPin's
            // null case.
            byte[] confirmData = new byte[(riskManageTag == null ? 0 : riskManageTag.length) + 3];
            confirmData[0] = confirm;
            if (riskManageTag != null) {
                super.appendLLVARBuffer(confirmData, 1, riskManageTag);
            }
            TransferResult2 result = Transfer.getInstance().translate(cmd, confirmData, 5, 1);
            if (result.getExecuteId() == 0) {
                listenResult();
            } else {
                return false;
            }
        }
        return true;
    }


    /**
     * Sends online authorized data to Sdk.
     *
     * @param onlineData External authorized data.
     * @param advance    advance flag
     * @return received data, or null if the first byte of the answer is not 0.
     * @throws SDKException
     */
    public byte[] sendOnlineAuth(byte[] onlineData, final byte advance) throws SDKException {
        // Shares its command code with verifyOnlineAuth. Here the payload starts with 0x01 and the
        // advance flag, followed by the length-prefixed data, so its length is the data length
        // plus 4.
        byte[] cmd = {0x1C, 0x25},
                data = null, returnTlvData = null;
        if (onlineData != null) {
            data = new byte[onlineData.length + 4];
            data[0] = 0x01;
            data[1] = advance;
            super.appendLLVARBuffer(data, 2, onlineData);
        }
        TransferResult2 result = Transfer.getInstance().translate(cmd, data, 5000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        } else {
            // Only a leading 0x00 yields data: that byte is dropped, then the length prefix is
            // cut. Any other first byte returns null.
            if (result.getParams()[0] == 0x00) {
                data = new byte[result.getParams().length - 1];
                System.arraycopy(result.getParams(), 1, data, 0, result.getParams().length - 1);
                returnTlvData = super.cutOffLLVARLength(data);
            }
        }
        return returnTlvData;
    }

    /**
     * Verify online authorized data.
     *
     * @param onlineData External authorized data.
     * @return true if the result is verified successfully, other return false.
     * @throws SDKException
     */
    public boolean verifyOnlineAuth(final byte[] onlineData) throws SDKException {
        // Same command as sendOnlineAuth, with marker 0x00 and second byte 0xFF in place of 0x01
        // and the advance flag.
        byte[] cmd = {0x1C, 0x25}, data = null;
        if (onlineData != null) {
            data = new byte[onlineData.length + 4];
            data[0] = 0x00;
            data[1] = -1;
            super.appendLLVARBuffer(data, 2, onlineData);
        }
        TransferResult2 result = Transfer.getInstance().translate(cmd, data, 5000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        }
        // Returns true only when the first response byte is 0x00.
        return result.getParams()[0] == 0x00;
    }

    /**
     * 静态设置回调函数
     *
     * @param cb
     */
    public static void setCallback(EMVL2Callback cb) {
        // Replaces the shared listener. A listener thread that is already waiting also reports to
        // the new one, because it reads the field when the response arrives.
        callback = cb;
    }

    /**
     * Converts BCD code return by SDK to CardLog Objects
     *
     * @param logs BCD code of card logs.
     * @return List of Card Log Oject
     */
    private List<ICCardLog> parseCardLogs(final String logs) throws SDKException {
        List<ICCardLog> logList;
        // Null or empty input gives an empty list rather than null.
        if (!StringUtil.isEmpty(logs)) {
            String[] sLogs;
            String sLog;
            Map<String, String> tagMap;
            logList = new ArrayList<>();
            try {
                sLogs = logs.split(EMPTY);
                for (int i = 0; i < sLogs.length; i++) {
                    ICCardLog log = new ICCardLog();
                    sLog = sLogs[i];
                    tagMap = new HashMap<>();
                    // Each record is parsed into a tag map, and its values are copied into one
                    // ICCardLog.
                    tagMap = TlvUtil.tlvToMap(sLog);
                    //交易金额
                    log.setTransAmount(CommonUtil.unformatAmount(tagMap.get("")));
                    //其他金额
                    log.setOtherAmount(CommonUtil.unformatAmount(tagMap.get("")));
                    //交易日期
                    log.setTransDate(tagMap.get(""));
                    //交易时间
                    log.setTransTime(tagMap.get(""));
                    //终端国家代码
                    log.setTermCountryCode(tagMap.get(""));
                    //交易货币代码
                    log.setTransCurrencyCode(tagMap.get(""));
                    //应用交易计数器
                    log.setTransCount(tagMap.get(""));
                    //交易类型
                    String transType = tagMap.get("");
                    // A missing transaction type leaves valueByte null; the failure on the next
                    // line is caught below and becomes an SDKException.
                    byte[] valueByte = transType != null ? StringUtil.hexStr2Bytes(transType) : null;
                    log.setTransTypeInt(valueByte[0]);
                    // The hex merchant name has its "00" substrings removed before decoding. An
                    // empty result sets an empty name.
                    String merchantName = tagMap.get("").replace("00", EMPTY);
                    if (!StringUtil.isEmpty(merchantName)) {
                        log.setMerchantName(new String(StringUtil.hexStr2Bytes(merchantName), EMPTY));
                    } else {
                        log.setMerchantName(EMPTY);
                    }
                    logList.add(log);
                }
            } catch (Exception ex) {
                // Any failure while parsing a record discards the whole list and throws
                // TERMINAL_CMD_RSP_CODE_ERR_OTHER.
                throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER);
            }
        } else {
            logList = new ArrayList<>();
        }
        return logList;
    }

    /**
     * Sends two zero bytes. The method returns true or throws; it never returns false.
     */
    public boolean isReady() throws SDKException {
        byte[] cmd = {0x1C, 0x27},
                data = new byte[2];
        TransferResult2 result = Transfer.getInstance().translate(cmd, data, 3000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        }
        return true;
    }

    /**
     * Holds eight two-character keys, each mapped to EMPTY. The local variable of the same name in
     * parseCardLogs hides this field there.
     */
    private Map<String, String> tagMap = new HashMap<String, String>() {{
        put("31", EMPTY);
        put("00", EMPTY);
        put("03", EMPTY);
        put("60", EMPTY);
        put("62", EMPTY);
        put("63", EMPTY);
        put("17", EMPTY);
        put("28", EMPTY);
    }};
}
