/*
 * Wraps the card-reader command singletons behind one lazily created object. The contact and
 * contactless presence checks wait for any running EMV command to finish before they query the
 * reader. checkCardOn then turns their raw replies into the state constants declared here. The
 * remaining methods pass slot numbers and command bytes straight to IdCardReader or CmdMagcard and
 * return their replies unchanged.
 */
package com.evretec.smartposapi.icc;

import com.evretec.command.emv.EmvCommand;
import com.evretec.command.idcard.IdCardReader;
import com.evretec.command.magcard.CmdMagcard;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.RFSearchResult;
import com.evretec.smartposapi.emv.emvflow.EMVL2;

public class Icc {

    /**
     * Shared instance, created on the first getInstance call and returned by every later one.
     */
    private static Icc self = null;

    public final static byte IC_CARD = 0;
    public final static byte RFID_CARD = 1;

    /**
     * States returned by checkCardOn: 0, 1 and 2 mirror the first byte of the contact reply, while
     * 16 and 17 report the contactless result.
     */
    public static final byte IC_CARD_ON = 1;
    public static final byte IC_CARD_POWER_ON = 2;
    public static final byte IC_CARD_OFF = 0;
    public static final byte RFID_CARD_OFF = 16;
    public static final byte RFID_CARD_ON = 17;

    /**
     * Selectors for checkCardOn: 0 checks the contact slot and 1 the contactless field; 2 has no
     * case there and yields TYPE_ERROR.
     */
    public static final byte ICC_CARD_0 = 0;
    public static final byte ICC_CARD_1 = 1;
    public static final byte ICC_CARD_2 = 2;

    /**
     * Negation of the character code of 'g', so -103; checkCardOn returns it for an unhandled type
     * or any SDKException.
     */
    public static final byte TYPE_ERROR = (byte)(0 - (byte)'g');

    public static final byte INIT_TYEP_IC = 0x00;
    public static final byte INIT_TYEP_PSAM1 = 0x01;
    public static final byte INIT_TYEP_PSAM2 = 0x02;
    public static final byte INIT_TYEP_PSAM3 = 0x03;
    public static final byte INIT_TYEP_RF = 0x04;

    public static Icc getInstance() {
        if (self == null) {
            self = new Icc();
        }

        return self;
    }

    public byte[] detection(byte cardslot) throws SDKException {
        // Polls EmvCommand.inProgress every 100 ms and queries the slot as soon as it clears. If
        // it is still set 5000 ms after this start time, the timeout SDKException is thrown. An
        // interrupted sleep is logged and polling resumes against the same start time, so the
        // deadline does not move.
        long startTime = System.currentTimeMillis();

        // 等待EMV流程结束，超过5秒则超时
        while (true) {
            try {
                do {
                    if (!EmvCommand.inProgress) {
                        return IdCardReader.getInstance().transmitWithTimeout(cardslot, 5);
                    }
                    Thread.sleep(100L);
                } while (System.currentTimeMillis() - startTime <= 5000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                continue;
            }

            throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT);
        }
    }

    public byte checkRfc() throws SDKException {
        // 4 is returned without any query when EMVL2 reports a running process. Otherwise the same
        // 5-second wait as detection applies, and a null RF status turns the result into -1.
        byte result = 4;
        if (!EMVL2.getInstance().getProcessState()) {
            long startTime = System.currentTimeMillis();
            while (true) {
                try {
                    do {
                        if (!EmvCommand.inProgress) {
                            RFSearchResult searchResult = CmdMagcard.getInstance().getRFCardStatus();
                            if (searchResult == null) {
                                result = -1;
                            }
                            return result;
                        }
                        Thread.sleep(100L);
                    } while (System.currentTimeMillis() - startTime <= 5000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
                throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT);
            }
        }
        return result;
    }

    public byte checkCardOn(byte type) {
        try {
            byte state=0,ret;
            switch(type) {
                case ICC_CARD_0:
                    byte[] RT = detection((byte)0);
                    // Only the first reply byte matters: 0 maps to state 0, 1 maps to 1, and any
                    // other value, such as 5, maps to 2.
                    if(RT[0] == 0) {
                        state = 0;
                    } else if(RT[0]==1) {
                        state = 1;
                    } else {
                        state = 2;
                    }
                    return state;
                case ICC_CARD_1:
                    ret = checkRfc();
                    // -1 from checkRfc becomes RFID_CARD_OFF (16); anything else, including the 4
                    // returned while EMVL2 is busy, becomes RFID_CARD_ON (17).
                    state = -1 == ret?RFID_CARD_OFF:RFID_CARD_ON;
                    return state;
            }

            return TYPE_ERROR;
        } catch (SDKException e) {
            e.printStackTrace();
            return TYPE_ERROR;
        }
    }

    public byte[] init(byte cardSolt) throws SDKException {
        byte[] atr = IdCardReader.getInstance().readBuffer(cardSolt);
        return atr;
    }

    public byte[] iccInit(byte option) throws SDKException {
        byte[] out = null;

        try {
            out = IdCardReader.getInstance().readBuffer(option);
        } catch (SDKException e) {
            // An error whose code matches the first entry of TERMINAL_CMD_RSP_CODE_ERR_OTHER is
            // reported as a null buffer instead of an exception; every other SDKException
            // propagates.
            if(!SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER[0].equals(e.getErrCode())) {
                throw e;
            }

            out = null;
        }

        return out;
    }

    public boolean close(byte cardSolt) throws SDKException {
        return IdCardReader.getInstance().setMode(cardSolt);
    }

    public byte[] IsoCommand(byte cardSolt, byte[] pack) throws SDKException {
        return IdCardReader.getInstance().writeData(cardSolt, pack);
    }

    public byte[] QRCode(byte timeout) throws SDKException {
        return IdCardReader.getInstance().readBlock(timeout);
    }

    public byte[] SAMCommond(byte slot, byte num, byte[] cmdByte) throws SDKException {
        return IdCardReader.getInstance().writeBlock(slot, num, cmdByte);
    }

    /**
     * Returns the contact insertion status from CmdMagcard without the EMV wait that detection
     * uses.
     */
    public int Icc_Ready() throws SDKException {
        return CmdMagcard.getInstance().getInsertCardStatus();
    }

    public RFSearchResult RF_Ready() throws SDKException {
        return CmdMagcard.getInstance().getRFCardStatus();
    }
}
