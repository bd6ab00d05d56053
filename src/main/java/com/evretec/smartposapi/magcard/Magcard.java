/*
 * Drives magnetic-stripe, contact and contactless card searches through the CmdMagcard singleton
 * and turns its raw reply bytes into result codes, card numbers or SearchResult objects. Every
 * search method first resets the terminal through TerminalManager and then sends the search with
 * the requested card-type mask. It reads the first reply byte as the card kind and the second as
 * its sub-status. Track reading merges a plaintext read with an encrypted read. The Mag_ methods
 * wrap reader control calls so that failures are logged rather than thrown.
 */
package com.evretec.smartposapi.magcard;

import com.evretec.command.magcard.CmdMagcard;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;

public class Magcard {

    /**
     * Shared instance behind getInstance; the private constructor leaves that method as the only
     * way to obtain one.
     */
    private static Magcard self = null;

    //算法类
    /**
     * ECB加密算法
     */
    public static final byte ENCRYPTION_ALGORITHM_ECB = 0x01;

    /**
     * BOX加密算法
     */
    public static final byte ENCRYPTION_ALGORITHM_BOX = 0x07;
    //////////////////////////

    /**
     * 上电后刷磁卡
     */
    public static final int ALREADY_SWIPE = 0;

    /**
     * 接触式ic卡类型
     */
    public static final int SEARCH_RESULT_IC_CARD_INSERTED = 2;

    /**
     * 读取成功
     */
    public static final int SEARCH_RESULT_READ_CARD_SUCCESS = 1;

    /**
     * 寻卡失败
     */
    public static final int SEARCH_RESULT_FAILED = -1;

    /**
     * 寻非接卡结果码
     */
    public static final int SEARCH_RESULT_SERCH_NON_CONTACT = 4;

    ///////////////寻卡模式类型///////////////////
    /**
     * 磁卡
     */
    public static final byte MAGNETIC_CARD = 0x01;

    /**
     * 读卡器插的接触卡
     */
    public static final byte IC_CARD = 0x02;

    /**
     * 磁条/IC卡
     */
    public static final byte MAGNETIC_AND_IC_CARD = 0x03;

    /**
     * 非接时
     **/
    public static final byte NON_CONTACT_CARD = 0x04;

    /**
     * 非接和磁条卡
     */
    public static final byte NON_CONTACT_AND_MAGNETIC_CARD = 0x05;

    /**
     * 非接和ic卡
     */
    public static final byte NON_CONTACT_AND_IC_CARD = 0x06;

    /**
     * 非接,ic,磁条卡
     */
    public static final byte NON_CONTACT_AND_MAGNETIC_AND_IC_CARD = 0x07;
    ///////////////////读卡类型///////////////////////
    /**
     * 读取1磁道数据
     */
    public static final byte READ_TRACK_1_DATA = 0x01;

    /**
     * 读取2磁道数据
     */
    public static final byte READ_TRACK_2_DATA = 0x02;

    /**
     * 读取1,2磁道数据
     */
    public static final byte READ_TRACK_1_2_DATA = 0x03;

    /**
     * 读取3磁道数据
     */
    public static final byte READ_TRACK_3_DATA = 0x04;

    /**
     * 读取1,3磁道数据
     */
    public static final byte READ_TRACK_1_3_DATA = 0x05;

    /**
     * 读取2,3磁道数据
     */
    public static final byte READ_TRACK_2_3_DATA = 0x06;

    /**
     * 读取1,2,3磁道数据
     */
    public static final byte READ_TRACK_1_2_3_DATA = 0x07;

    /**
     * 开始反馈的结果没有检查到磁卡位于磁卡头上。
     */
    public static final int DONE_BUT_NOT_SWIPE_CARD = 18;

    /**
     * 找到非接触M1卡
     */
    public static final int SEARCH_RESULT_FIND_NON_CONTAC_M1_CARD = 8;

    /**
     * 单例模式
     *
     * @return Magcard单例对象
     */
    public static Magcard getInstance() {
        if (null == self) {
            self = new Magcard();
        }
        return self;
    }

    /**
     * 寻卡
     *
     * @param timeout 超时时间设置
     * @return 寻卡结果码
     */
    public int search(int timeout) throws SDKException {

        // Defaults the card-type mask to MAGNETIC_CARD.
        return search(MAGNETIC_CARD, timeout);
    }

    /**
     * 寻卡
     *
     * @param cardType 寻卡模式
     * @return 寻卡结果码
     */
    public int search(byte cardType, int timeout) throws SDKException {
        TerminalManager.getInstance().reset();
        byte[] searchRespCode = CmdMagcard.getInstance().searchCard(cardType, timeout);

        // A reply that is null, shorter than two bytes or not matched below stays
        // SEARCH_RESULT_FAILED. For example, {1, 1} gives READ_CARD_SUCCESS, {1, 0} stays FAILED,
        // and {2, x} gives IC_CARD_INSERTED for any x. {4, 20} or {4, 36} gives SERCH_NON_CONTACT,
        // and {4, 68} gives FIND_NON_CONTAC_M1_CARD.
        int result = SEARCH_RESULT_FAILED;
        if (null != searchRespCode && searchRespCode.length > 1) {
            switch (searchRespCode[0]) {
                case 1://磁条卡
                    if (searchRespCode[1] == 1) {//已经刷卡
                        result = SEARCH_RESULT_READ_CARD_SUCCESS;
                    }
                    break;
                case 2://ic卡
                    result = SEARCH_RESULT_IC_CARD_INSERTED;
                    break;
                case 4://非接卡
                    if (searchRespCode[1] == 20
                            || searchRespCode[1] == 36) {
                        result = SEARCH_RESULT_SERCH_NON_CONTACT;
                    } else if (searchRespCode[1] == 68) {
                        //找到非接触M1卡
                        result = SEARCH_RESULT_FIND_NON_CONTAC_M1_CARD;
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * 读取M1卡
     *
     * @return 卡号
     */
    public String readM1Card(int timeout) throws SDKException {
        TerminalManager.getInstance().reset();
        // Searches for contactless cards only; a card number is produced only when the reply kind
        // is 4, the sub-status is 68 and at least four bytes arrived.
        byte[] searchRespCode = CmdMagcard.getInstance().searchCard(NON_CONTACT_CARD, timeout);
        String cardNumber = null;
        if (null != searchRespCode && searchRespCode.length > 1) {
            switch (searchRespCode[0]) {
                case 4://非接卡
                    if (searchRespCode[1] == 68 && searchRespCode.length >= 4) {
                        // Bytes 2 and 3 give the number length through LengthUtil.llvar2Len, and
                        // the number itself starts at byte 4.
                        int numberLen = LengthUtil.llvar2Len(searchRespCode[2], searchRespCode[3]);
                        System.out.println("numberLen : " + numberLen);
                        // The length must fit in what follows the four-byte header: with a 10-byte
                        // reply, a length of 6 copies bytes 4 to 9, while a length of 7 leaves
                        // cardNumber null.
                        if (numberLen >= 0 && numberLen <= searchRespCode.length - 4) {
                            byte[] number = new byte[numberLen];
                            System.arraycopy(searchRespCode, 4, number, 0, numberLen);
                            cardNumber = StringUtil.byte2HexStr(number);
                        }
                    }
                    break;
            }
        }
        return cardNumber;
    }

    /**
     * 读卡
     *
     * @param trackDataNeeded 要求的磁道数据
     * @return 磁道数据以及卡号
     */
    public CardInfo read(byte trackDataNeeded) throws SDKException {
        byte[] triDesKey = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x00,
                (byte) 0x00, (byte) 0x00};
        byte[] pinData = new byte[8];
        byte[] panData = new byte[12];
        CardInfo plainCardInfo = CmdMagcard.getInstance().readTrackUnEncrypt(false); // 读明文磁道数据
        // Encrypted read with index 0xFF, the BOX algorithm, the fixed key bytes above, flag 0x01
        // and the caller's track selection. It also passes zero-filled 8-byte and 12-byte PIN and
        // PAN buffers, LRC mode 0x00, no extra string and no LRC check.
        CardInfo encryptCartInfo = CmdMagcard.getInstance().readTrackDataWithEncrypted(
                (byte) 0xFF, ENCRYPTION_ALGORITHM_BOX,
                triDesKey, (byte) 0x01,
                trackDataNeeded,
                pinData, panData,
                (byte) 0x00, null, false);
        // 磁道数据取明文结果
        encryptCartInfo.setTk1(plainCardInfo.getTk1());
        // The encrypted result's tracks are replaced with the plaintext ones, so the caller gets
        // plaintext Tk1 to Tk3 together with whatever else the encrypted CardInfo holds.
        encryptCartInfo.setTk2(plainCardInfo.getTk2());
        encryptCartInfo.setTk3(plainCardInfo.getTk3());
        return encryptCartInfo;

    }

    public CardInfo readTrackDataWithEncrypted(byte mKSKIndex, byte suanFa, byte[] inputData, byte sFlag,
                                               byte errorCode, byte[] pinData, byte[] panData, byte lrcCheckMode,
                                               byte[] xStringVar, boolean needCheckLrc) throws SDKException {
        return CmdMagcard.getInstance().readTrackDataWithEncrypted(mKSKIndex, suanFa, inputData, sFlag, errorCode,
                pinData, panData, lrcCheckMode, xStringVar, needCheckLrc);
    }

    /**
     * 读明文磁道数据
     *
     * @return 磁卡信息
     */
    public CardInfo readUnEncryptTrack() throws SDKException {
        // Reads plaintext tracks with the LRC flag set to false; the overload below lets the
        // caller choose the flag.
        return CmdMagcard.getInstance().readTrackUnEncrypt(false);
    }

    public CardInfo readUnEncryptTrack(boolean bLrc) throws SDKException {
        return CmdMagcard.getInstance().readTrackUnEncrypt(bLrc);
    }

    /**
     * 停止刷卡
     *
     * @return 是否成功停止刷卡
     */
    public boolean stopSearchCard() throws SDKException {
        return CmdMagcard.getInstance().stopSearch();
    }

    /**
     * 设置标识位
     */
    public void setIsCheckLrc(boolean isCheckLrc) throws SDKException {
        CmdMagcard.getInstance().setCheckLrc(isCheckLrc);
    }

    public SearchResult searchCard(byte cardType, int timeout) throws SDKException {
        TerminalManager.getInstance().reset();
        byte[] searchRespCode = CmdMagcard.getInstance().searchCard(cardType, timeout);
        // Stays null when the reply is null or shorter than two bytes. Otherwise an object is
        // always returned, even for an unrecognised card kind, in which case no code is set.
        SearchResult searchResult = null;
        if (null != searchRespCode && searchRespCode.length > 1) {
            searchResult = new SearchResult();
            switch (searchRespCode[0]) {
                case 1://磁条卡
                    // Unlike search, the raw sub-status byte is kept for magstripe and contactless
                    // replies, so callers interpret values such as 1, 20, 36 or 68 themselves;
                    // contact cards always record 2.
                    searchResult.setSearchRespCode(searchRespCode[1]);
                    break;
                case 2://ic卡
                    searchResult.setSearchRespCode((byte) 2);
                    break;
                case 4://非接卡
                    searchResult.setSearchRespCode(searchRespCode[1]);
                    // The serial number uses the same length-prefixed layout and bounds check as
                    // readM1Card, but any contactless sub-status may carry it, not just 68.
                    if (searchRespCode.length >= 4) {
                        int numberLen = LengthUtil.llvar2Len(searchRespCode[2], searchRespCode[3]);
                        if (numberLen >= 0 && numberLen <= searchRespCode.length - 4) {
                            byte[] serialNo = new byte[numberLen];
                            System.arraycopy(searchRespCode, 4, serialNo, 0, numberLen);
                            searchResult.setSerialNo(serialNo);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return searchResult;
    }

    /**
     * Mag_Open, Mag_Close and Mag_Reset log any SDKException and return normally, so callers
     * cannot tell whether the reader command failed.
     */
    public void Mag_Open() {
        try {
            CmdMagcard.getInstance().openMagCardReader();
        } catch (SDKException e1) {
            e1.printStackTrace();
        }
    }

    public void Mag_Close() {

        try {
            CmdMagcard.getInstance().colsedMagCardReader();
        } catch (SDKException e1) {
            e1.printStackTrace();
        }
    }

    public void Mag_Reset() {
        try {
            // Issues the same close command as Mag_Close.
            CmdMagcard.getInstance().colsedMagCardReader();
        } catch (SDKException e1) {
            e1.printStackTrace();
        }
    }

    public int Mag_Swiped() {
        // -1 is returned when the status query throws; otherwise the value comes straight from
        // getSwipingCardStatus.
        int state = -1;

        try {
            state = CmdMagcard.getInstance().getSwipingCardStatus();
        } catch (SDKException e) {
            e.printStackTrace();
        }
        return state;
    }

    private Magcard() {
    }

}
