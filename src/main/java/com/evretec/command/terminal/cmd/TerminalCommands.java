/*
 * Wraps three 0x3F terminal commands. Each builds its parameter bytes and sends them through
 * Transfer.translate in mode 0 with a 3000 ms timeout. It throws SDKException carrying the
 * response code unless that code equals the first TERMINAL_CMD_RSP_CODE_OK entry, then returns a
 * value taken from the reply parameters.
 */
package com.evretec.command.terminal.cmd;

import com.evretec.command.AbstractCommand;
import com.evretec.command.Transfer;
import com.evretec.command.TransferResult2;
import com.evretec.exception.SDKException;

public class TerminalCommands extends AbstractCommand {
    private static TerminalCommands instance = null;

    /**
     * Lazy singleton created without locking.
     */
    public static TerminalCommands getInstance() {
        if (instance == null) {
            instance = new TerminalCommands();
        }

        return instance;
    }

    /**
     * CMD： 0x3f01
     *
     * @param infoId
     * @return
     * @throws SDKException
     */
    public int queryState(byte infoId) throws SDKException {
        // 设置命令
        byte[] cmd = new byte[]{0x3f, 0x01};

        //设置参数
        byte[] params = new byte[1];
        params[0] = infoId;

        // 串口传输转义
        TransferResult2 result = Transfer.getInstance().translate(cmd,
                params, 3000, 0);

        // 检查是否返回正确
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        }

        byte[] resParams = result.getParams();
        // 0xFE (254) is returned when the reply has no params. If the first byte is 2, the second
        // byte is returned instead, so params {0x02, 0xFF} give 255 and {0x01} gives 1.
        int statusResult = 0xFE;
        if (resParams != null && resParams.length > 0) {
            // Read unsigned, so that 0xFF and 0xFE match the callers' constants.
            statusResult = resParams[0] & 0xFF;
            if (statusResult == 2) {
                // 有数据群，继续获取
                statusResult = resParams[1] & 0xFF;
            }
        }

        return statusResult;
    }

    /**
     * CMD： 0x3f02
     *
     * @param infoId
     * @param version
     * @return
     * @throws SDKException
     */
    public int queryValue(byte infoId, byte version) throws SDKException {
        // 设置命令
        byte[] cmd = new byte[]{0x3f, 0x02};

        //设置参数
        byte[] params = new byte[2];
        params[0] = infoId;
        params[1] = version;

        // 串口传输转义
        TransferResult2 result = Transfer.getInstance().translate(cmd,
                params, 3000, 0);

        // 检查是否返回正确
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        }

        byte[] rp = result.getParams();
        // 0xFE is returned when the response carries no params. Like queryState, the byte is
        // read unsigned.
        int res = 0xFE;
        if (rp != null && rp.length > 0) {
            res = rp[0] & 0xFF;
        }

        return res;
    }

    /**
     * CMD:0x3F,0x03
     *
     * @return 返回的byte数据
     * @throws SDKException
     */
    public byte[] sendBlock(byte cmd, byte appId, byte appIndex, byte[] btagNd,
                            byte[] btagDf, byte[] bData) throws SDKException {
        byte[] txCMD = new byte[]{0x3F, 0x03};
        // Both tags must be exactly two bytes; null or any other length is rejected before
        // anything is sent.
        if (btagNd == null || btagNd.length != 2) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        if (btagDf == null || btagDf.length != 2) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        byte[] params = null;
        int len = bData == null ? 0 : bData.length;
        // len + 9 covers three header bytes, two 2-byte tags at indexes 3 and 5, and len + 2 bytes
        // from index 7 for appendLLVARBuffer. Null data counts as length 0, and 10 data bytes give
        // a 19-byte buffer.
        params = new byte[len + 9];
        // 指令索引
        params[0] = cmd;
        params[1] = appId;
        params[2] = appIndex;
        // 数据索引
        int index = 3;

        // appandFIXEDBuffer returns the index after what it wrote, so the second tag starts where
        // the first ended.
        index = appandFIXEDBuffer(params, index, btagNd);
        index = appandFIXEDBuffer(params, index, btagDf);
        appendLLVARBuffer(params, index, bData);

        TransferResult2 result = Transfer.getInstance().translate(txCMD,
                params, 3000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result
                .getRespCode())) {
            throw new SDKException(result.getRespCode());
        }
        return result.getParams();
    }
}
