/*
 * Wraps MIFARE Plus card operations as terminal commands: each is sent through the shared Transfer
 * singleton as a two-byte command whose first byte is 0x5F and whose second byte picks the
 * operation. Every public method follows the same path. It builds a parameter buffer (fixed fields
 * first, then length-prefixed variable fields) and calls translate. If the terminal response code
 * is not OK it throws SDKException; otherwise it treats the first returned byte as the card-level
 * status. Methods return that status byte (or -1 for an empty reply), or wrap it in a
 * MifarePlusCommInfo whose other fields are filled only when the status is 0x00.
 */
package com.evretec.command.rf;

import com.evretec.command.AbstractCommand;
import com.evretec.command.Transfer;
import com.evretec.command.TransferResult2;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.rf.MifarePlusCommInfo;

public class MifarePlusCmd extends AbstractCommand {

    /**
     * Created lazily by getInstance; the private constructor keeps other code from making more
     * instances.
     */
    private static MifarePlusCmd instance = null;
    private final String tag = "CmdMifarePlusDriver";


    private MifarePlusCmd() {
    }

    /**
     * Tests instance before and after taking the class lock, so later calls skip synchronization
     * and concurrent first calls wait for one construction.
     */
    public static MifarePlusCmd getInstance() {
        if (instance == null) {
            synchronized (MifarePlusCmd.class) {
                if (instance == null) {
                    instance = new MifarePlusCmd();
                }
            }
        }
        return instance;
    }

    //获取PICC状态信息
    public byte getState() throws SDKException {
        byte[] command = {0x5F, 0x01};
        TransferResult2 transferResult2 = Transfer.getInstance().translate(command, null, 2000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult2.getRespCode())) {
            throw new SDKException(transferResult2.getRespCode());
        }
        byte[] params = transferResult2.getParams();
        byte state;
        if (hasPayload(params)) {
            state = params[0];
        } else {
            state = -1;
        }
        return state;
    }

    //获取PICC信息
    public MifarePlusCommInfo getCardInfo() throws SDKException {
        byte[] command = {0x5F, 0x02};
        MifarePlusCommInfo commInfo = new MifarePlusCommInfo();
        TransferResult2 transferResult2 = Transfer.getInstance().translate(command, null, 2000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult2.getRespCode())) {
            throw new SDKException(transferResult2.getRespCode());
        }
        byte[] params = transferResult2.getParams();
        // Successful reply layout is status 0x00, then SNR, ATQA and SAK as consecutive
        // length-prefixed fields, each read starting at the previous field's nextOffset.
        if (hasPayload(params) && params[0] == (byte) 0x00) {
            int offset = 1;
            AbstractCommand.ParsedBuffer snr = getLLVARBuffer(params, offset);
            commInfo.setSnr(snr.data);
            AbstractCommand.ParsedBuffer atqa = getLLVARBuffer(params, snr.nextOffset);
            commInfo.setAtqa(atqa.data);
            AbstractCommand.ParsedBuffer sak = getLLVARBuffer(params, atqa.nextOffset);
            commInfo.setSak(sak.data);
        }
        // respCode is set even on failure, so callers can tell a card error (nonzero status) from
        // an empty reply (-1); snr, atqa and sak stay unset in both cases.
        commInfo.setRespCode(hasPayload(params) ? params[0] : -1);
        return commInfo;
    }

    //获取ATS
    public MifarePlusCommInfo getAtsInfo() throws SDKException {
        byte[] command = {0x5F, 0x03};
        MifarePlusCommInfo commInfo = new MifarePlusCommInfo();
        TransferResult2 transferResult2 = Transfer.getInstance().translate(command, null, 2000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult2.getRespCode())) {
            throw new SDKException(transferResult2.getRespCode());
        }
        byte[] params = transferResult2.getParams();
        // A successful reply carries a single length-prefixed ATS field right after the status
        // byte.
        if (hasPayload(params) && params[0] == (byte) 0x00) {
            int offset = 1;
            AbstractCommand.ParsedBuffer ats = getLLVARBuffer(params, offset);
            commInfo.setAts(ats.data);
        }
        commInfo.setRespCode(hasPayload(params) ? params[0] : -1);
        return commInfo;
    }

    //PCD-PICC互相认证（PCD Capabilitis）
    public MifarePlusCommInfo getPcdCapsInfo(byte caps1, byte caps2, byte caps3, byte[] uid, byte[] opData, byte[] hostCmd, byte[] kmfData) throws SDKException {
        byte[] command = {0x5F, 0x04};
        int opDataLen = opData == null ? 0 : opData.length;
        int hostCmdLen = hostCmd == null ? 0 : hostCmd.length;
        int kmfDataLen = kmfData == null ? 0 : kmfData.length;
        // The constant 11 covers the three caps bytes, the fixed uid bytes and the length headers
        // of the three variable fields; null opData, hostCmd or kmfData are sized as zero length.
        byte[] params = new byte[11 + opDataLen + hostCmdLen + kmfDataLen];
        int offset = 0;
        params[offset++] = caps1;
        params[offset++] = caps2;
        params[offset++] = caps3;
        // uid is copied without a length header, so opData's header follows it directly.
        offset = appandFIXEDBuffer(params, offset, uid);
        offset = appendLLVARBuffer(params, offset, opData);
        offset = appendLLVARBuffer(params, offset, hostCmd);
        appendLLVARBuffer(params, offset, kmfData);
        MifarePlusCommInfo commInfo = new MifarePlusCommInfo();
        TransferResult2 transferResult2 = Transfer.getInstance().translate(command, params, 2000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult2.getRespCode())) {
            throw new SDKException(transferResult2.getRespCode());
        }
        byte[] rData = transferResult2.getParams();
        // On status 0x00 the reply holds pcdCaps1, pcdCaps2 and kmf as three length-prefixed
        // fields in that order.
        if (hasPayload(rData) && rData[0] == (byte) 0x00) {
            AbstractCommand.ParsedBuffer pcdCaps1 = getLLVARBuffer(rData, 1);
            commInfo.setPcdCaps1(pcdCaps1.data);
            AbstractCommand.ParsedBuffer pcdCaps2 = getLLVARBuffer(rData, pcdCaps1.nextOffset);
            commInfo.setPcdCaps2(pcdCaps2.data);
            AbstractCommand.ParsedBuffer kmf = getLLVARBuffer(rData, pcdCaps2.nextOffset);
            commInfo.setKmf(kmf.data);
        }
        commInfo.setRespCode(hasPayload(rData) ? rData[0] : -1);
        return commInfo;
    }

    //加载密钥
    public byte loadKey(byte keyType, byte[] plusCmd, byte[] keyData) throws SDKException {
        byte[] command = {0x5F, 0x05};
        // Five bytes cover keyType, the fixed plusCmd bytes and keyData's length header, so a
        // 16-byte key gives a 21-byte buffer; keyData must be non-null because its length is read
        // here.
        byte[] params = new byte[keyData.length + 5];
        int offset = 0;
        params[offset++] = keyType;
        offset = appandFIXEDBuffer(params, offset, plusCmd);
        appendLLVARBuffer(params, offset, keyData);
        TransferResult2 transferResult2 = Transfer.getInstance().translate(command, params, 2000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult2.getRespCode())) {
            throw new SDKException(transferResult2.getRespCode());
        }
        byte[] rData = transferResult2.getParams();
        return hasPayload(rData) ? rData[0] : -1;
    }

    /**
     * Sends the single mode byte and returns the card status byte, or -1 on an empty reply.
     */
    public byte setConfig(byte mode) throws SDKException {
        byte[] command = {0x5F, 0x06};
        byte[] params = {mode};
        TransferResult2 transferResult2 = Transfer.getInstance().translate(command, params, 2000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult2.getRespCode())) {
            throw new SDKException(transferResult2.getRespCode());
        }
        byte[] rData = transferResult2.getParams();
        return hasPayload(rData) ? rData[0] : -1;
    }

    //读取块数据
    public MifarePlusCommInfo readBlock(byte readType, byte keyType, byte sector, byte block, byte[] orderInfo, byte keyIndex, byte[] tagNum) throws SDKException {
        byte[] command = {0x5F, 0x07};
        MifarePlusCommInfo commInfo = new MifarePlusCommInfo();
        // Seven fixed bytes (readType, keyType, sector, block, two orderInfo bytes, keyIndex) come
        // first, then tagNum with a two-byte length header, so a 4-byte tagNum gives 13 bytes.
        // orderInfo needs at least two elements, and tagNum must be non-null.
        byte[] params = new byte[1 + 1 + 1 + 1 + 2 + 1 + tagNum.length + 2];
        params[0] = readType;
        params[1] = keyType;
        params[2] = sector;
        params[3] = block;
        params[4] = orderInfo[0];
        params[5] = orderInfo[1];
        params[6] = keyIndex;
        int offset = 7;
        appendLLVARBuffer(params, offset, tagNum);
        TransferResult2 transferResult2 = Transfer.getInstance().translate(command, params, 2000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult2.getRespCode())) {
            throw new SDKException(transferResult2.getRespCode());
        }
        byte[] rData = transferResult2.getParams();
        // Data is taken only for readType 0x00 with status 0x00. It is every byte after the
        // status, with no length prefix, so a 17-byte reply yields 16 data bytes.
        if (hasPayload(rData) && readType == (byte) 0x00 && rData[0] == (byte) 0x00) {
            byte[] readData = new byte[rData.length - 1];
            System.arraycopy(rData, 1, readData, 0, readData.length);
            commInfo.setReadData(readData);
        }
        commInfo.setRespCode(hasPayload(rData) ? rData[0] : -1);
        return commInfo;
    }

    //块数据写入
    public byte writeBlock(byte keyType, byte block, byte[] orderInfo, byte[] writeData) throws SDKException {
        byte[] command = {0x5F, 0x08};
        // Four fixed bytes (keyType, block, two orderInfo bytes), then writeData with a two-byte
        // length header, so 16 data bytes give a 22-byte buffer.
        byte[] params = new byte[1 + 1 + 2 + writeData.length + 2];
        params[0] = keyType;
        params[1] = block;
        params[2] = orderInfo[0];
        params[3] = orderInfo[1];
        int offset = 4;
        appendLLVARBuffer(params, offset, writeData);
        TransferResult2 transferResult2 = Transfer.getInstance().translate(command, params, 2000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult2.getRespCode())) {
            throw new SDKException(transferResult2.getRespCode());
        }
        byte[] rData = transferResult2.getParams();
        return hasPayload(rData) ? rData[0] : -1;
    }

    //获取PICC卡类型
    public MifarePlusCommInfo getCardType() throws SDKException {
        byte[] command = {0x5F, 0x09};
        MifarePlusCommInfo commInfo = new MifarePlusCommInfo();
        TransferResult2 transferResult2 = Transfer.getInstance().translate(command, null, 2000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult2.getRespCode())) {
            throw new SDKException(transferResult2.getRespCode());
        }
        byte[] params = transferResult2.getParams();
        // On success two single-byte fixed fields follow the status: card type, then card level.
        if (hasPayload(params) && params[0] == (byte) 0x00) {
            int offset = 1;
            AbstractCommand.ParsedBuffer type = getFIXBuffer(params, 1, offset);
            commInfo.setCardType(type.data[0]);
            AbstractCommand.ParsedBuffer level = getFIXBuffer(params, 1, type.nextOffset);
            commInfo.setCardLevel(level.data[0]);
        }
        commInfo.setRespCode(hasPayload(params) ? params[0] : -1);
        return commInfo;
    }

    //重置PICC状态
    public byte resetCard() throws SDKException {
        // Sends no parameters and returns the card status byte, or -1 when the reply is empty.
        byte[] command = {0x5F, 0x0A};
        TransferResult2 transferResult2 = Transfer.getInstance().translate(command, null, 2000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult2.getRespCode())) {
            throw new SDKException(transferResult2.getRespCode());
        }
        byte[] rData = transferResult2.getParams();

        return hasPayload(rData) ? rData[0] : -1;
    }

    // 判断byte数组是否有内容
    private boolean hasPayload(byte[] params) {
        return params != null && params.length > 0;
    }
}
