/*
 * Drives the RF reader through terminal commands in the 0x2E group, each sent through the shared
 * Transfer singleton and rejected with SDKException when the terminal response code is not OK.
 * Field control, auto-poll and halt each send one status byte and report success only when the
 * reply's first byte is 0x00. searchCard parses a found card's type, SNR, ATQA and SAK. transceive
 * forwards a command byte plus length-prefixed data and returns the card's status and reply.
 */
package com.evretec.command.rf;

import com.evretec.command.AbstractCommand;
import com.evretec.command.Transfer;
import com.evretec.command.TransferResult2;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.RFSearchResult;
import com.evretec.smartposapi.card.rf.NfcCommInfo;

public class NfcCmd extends AbstractCommand {

    private static NfcCmd instance = null;

    private NfcCmd() {
    }

    /**
     * Checks instance outside and inside the class lock, so only early concurrent callers
     * synchronize.
     */
    public static NfcCmd getInstance() {
        if (instance == null) {
            synchronized (NfcCmd.class) {
                if (instance == null) {
                    instance = new NfcCmd();
                }
            }
        }
        return instance;
    }

    public boolean setRfField(byte status) throws SDKException {
        boolean success = true;

        byte[] command = new byte[]{0x2E, 0x01};
        byte[] params = new byte[]{status};

        TransferResult2 transferResult2 = Transfer.getInstance().translate(command, params, 2000, 0);

        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult2.getRespCode())) {
            throw new SDKException(transferResult2.getRespCode());
        }

        // A missing or empty reply counts as failure, the same as a nonzero status byte.
        if (transferResult2.getParams() == null || transferResult2.getParams().length <= 0
                || transferResult2.getParams()[0] != (byte) 0x00) {
            success = false;
        }
        return success;
    }

    // Search RF card
    public RFSearchResult searchCard(byte type) throws SDKException {

        RFSearchResult searchResult = null;

        byte[] command = new byte[]{0x2E, 0x04};
        byte[] params = new byte[]{type};

        TransferResult2 transferResult2 = Transfer.getInstance().translate(command, params, 1000, 0);

        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult2.getRespCode())) {
            throw new SDKException(transferResult2.getRespCode());
        }

        byte[] rData = transferResult2.getParams();
        // A card is reported only when the first reply byte is 0x04. Any other value, or an empty
        // reply, makes the method return null, so callers must null-check the result.
        if (rData != null && rData.length > 0 && rData[0] == (byte) 0x04) {
            searchResult = new RFSearchResult();
            int offset = 1;
            // After the 0x04 marker comes a one-byte card type, then the length-prefixed SNR.
            searchResult.setCaryType(rData[offset++]);

            AbstractCommand.ParsedBuffer snr = getLLVARBuffer(rData, offset);
            searchResult.setSNR(snr.data);
            offset = snr.nextOffset;

            // ATQA and SAK are optional: each is parsed only if bytes remain past the previous
            // field, so a short reply leaves them unset. SAK is stored through setInfo.
            if (offset < rData.length) {
                AbstractCommand.ParsedBuffer atqa = getLLVARBuffer(rData, offset);
                searchResult.setATQA(atqa.data);
                offset = atqa.nextOffset;

                if (offset < rData.length) {
                    AbstractCommand.ParsedBuffer sak = getLLVARBuffer(rData, offset);
                    searchResult.setInfo(sak.data);
                }
            }
        }

        return searchResult;
    }

    public NfcCommInfo transceive(byte command, byte[] params) throws SDKException {
        byte[] data = new byte[]{0x2E, 0x02};

        int paramsSize = params == null ? 0 : params.length;
        // One command byte, a two-byte length header and the data; null params are sized as zero
        // length, giving a 3-byte buffer.
        byte[] sendData = new byte[1 + 2 + paramsSize];
        int offset = 0;
        sendData[offset++] = command;
        offset = appendLLVARBuffer(sendData, offset, params);
        TransferResult2 transferResult2 = Transfer.getInstance().translate(data, sendData, 5000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult2.getRespCode())) {
            throw new SDKException(transferResult2.getRespCode());
        }
        NfcCommInfo nfcInfo = new NfcCommInfo();
        // On an empty reply the code keeps its default and data stays unset. Data is parsed as one
        // length-prefixed field only when the card status is 0x00.
        if (transferResult2.getParams() != null && transferResult2.getParams().length > 0) {
            nfcInfo.setCode(transferResult2.getParams()[0]);
            if (nfcInfo.getCode() == (byte) 0x00) {
                AbstractCommand.ParsedBuffer reply = getLLVARBuffer(transferResult2.getParams(), 1);
                nfcInfo.setData(reply.data);
            }
        }
        return nfcInfo;
    }

    /**
     * Same request and reply pattern as setRfField, under command 0x2E 0x03; false means the reply
     * was empty or its status was nonzero.
     */
    public boolean setAutoPoll(byte status) throws SDKException {
        boolean success = true;

        byte[] command = new byte[]{0x2E, 0x03};
        byte[] params = new byte[]{status};

        TransferResult2 transferResult2 = Transfer.getInstance().translate(command, params, 2000, 0);

        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult2.getRespCode())) {
            throw new SDKException(transferResult2.getRespCode());
        }

        if (transferResult2.getParams() == null || transferResult2.getParams().length <= 0
                || transferResult2.getParams()[0] != (byte) 0x00) {
            success = false;
        }

        return success;
    }

    /**
     * Same pattern under command 0x2E 0x05; success needs a non-empty reply whose first byte is
     * 0x00.
     */
    public boolean setHalt(byte status) throws SDKException {
        boolean success = true;

        byte[] command = new byte[]{0x2E, 0x05};
        byte[] params = new byte[]{status};

        TransferResult2 transferResult2 = Transfer.getInstance().translate(command, params, 2000, 0);

        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult2.getRespCode())) {
            throw new SDKException(transferResult2.getRespCode());
        }

        if (transferResult2.getParams() == null || transferResult2.getParams().length <= 0
                || transferResult2.getParams()[0] != (byte) 0x00) {
            success = false;
        }

        return success;
    }
}
