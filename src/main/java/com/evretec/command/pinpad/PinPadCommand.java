/*
 * Wraps the pin pad's key, PIN, MAC, encryption and device-info commands behind one shared
 * instance. Each method packs its arguments into a byte buffer of fixed bytes, two-byte
 * length-prefixed fields (appendLLVARBuffer) and fixed-width fields (appandFIXEDBuffer). It sends
 * the buffer through Transfer.getInstance().translate with a two-byte command code that starts
 * with 26, then rejects any response code other than SDKException.TERMINAL_CMD_RSP_CODE_OK[0].
 * Most methods then read params[0] as a device status byte, where 0 means success, before cutting
 * the result out of the bytes that follow. calculateMac, getEncryptedData and updateKeyBlock first
 * ask TerminalCommand for the device model to decide whether the IV field is 16 or 8 bytes wide.
 */
package com.evretec.command.pinpad;

import com.evretec.command.AbstractCommand;
import com.evretec.command.Transfer;
import com.evretec.command.TransferResult2;
import com.evretec.command.status.DeviceModel;
import com.evretec.command.status.TerminalCommand;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.ped.MACResult;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;

import java.util.Arrays;

/**
 * The class holds no per-call state; its only field is the shared instance, so every command
 * method depends only on its arguments and on the shared Transfer and TerminalCommand objects.
 */
public class PinPadCommand extends AbstractCommand {
    private static PinPadCommand ins = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PinPadCommand getInstance()
    {
        if (ins == null) {
            ins = new PinPadCommand();
        }
        return ins;
    }


    /**
     * Sends command 26,5 and returns the 8- or 16-byte result that follows the status byte;
     * encryptMethod 17, 18 or 19 selects 16 bytes, any other value 8.
     */
    public byte[] encryptBlock(byte encryptMethod, byte keyType, byte keyIndex, byte desMode, byte[] pszInput, byte[] pszOutHead)
            throws SDKException, PINPADException
    {
        byte[] cmd = {26, 5};
        byte[] sendBuffer = null;

        TransferResult2 result = null;
        if (pszInput == null) throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        int headLen = pszOutHead == null ? 0 : pszOutHead.length;
        // The size counts 3 fixed bytes, a 2-byte length plus the input, the desMode byte and a
        // 2-byte length plus the head; e.g. an 8-byte input with no head gives 16 bytes: fields at
        // 0–2, length at 3–4, data at 5–12, desMode at 13, head length at 14–15.
        sendBuffer = new byte[3 + 2 + pszInput.length + 1 + 2 + headLen];
        sendBuffer[0] = encryptMethod;
        sendBuffer[1] = keyType;
        sendBuffer[2] = keyIndex;
        // appendLLVARBuffer returns the index just past the field it wrote, so desMode lands right
        // after the input data.
        int offset = appendLLVARBuffer(sendBuffer, 3, pszInput);
        sendBuffer[offset] = desMode;
        appendLLVARBuffer(sendBuffer, offset + 1, pszOutHead);


        result = Transfer.getInstance().translate(cmd, sendBuffer, 10000, 0);
        // A non-OK transport response code is raised as SDKException carrying that code, before
        // params is read at all.
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) throw new SDKException(result.getRespCode());
        byte[] params = result.getParams();

        // params[0] is the device status; a nonzero value is raised as PINPADException with the
        // byte in hex, e.g. 0x05 becomes "05".
        boolean ret = (params[0] == 0);
        if (!ret) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[] { params[0] }));
        }
        byte[] res = null;
        if ((encryptMethod == 17) || (encryptMethod == 18) || (encryptMethod == 19)) {
            // The result starts at params[1], so a 16-byte result needs at least 17 bytes of
            // params and an 8-byte one at least 9; shorter replies are rejected as
            // SDK_CMD_TERMINAL_RESULT.
            if (params.length < 17) throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
            res = new byte[16];
        } else {
            if (params.length < 9) throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
            res = new byte[8];
        }
        System.arraycopy(params, 1, res, 0, res.length);

        return res;
    }

    /**
     * Sends command 26,2 with the key selection, a master-key flag, nNum, the data and optional
     * diversification data, and returns 8 bytes or, when nNum is 3, 16 bytes.
     */
    public byte[] encryptWithKey(byte keyAlg, byte keyType, byte keyIndex, boolean isMasterKey, int nNum, byte[] pDataIn, byte[] diverseData)
            throws SDKException, PINPADException
    {
        byte[] cmd = {26, 2};
        byte[] sendBuffer = null;
        TransferResult2 result = null;

        if (pDataIn == null) throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

        int pDiLen = diverseData == null ? 0 : diverseData.length;
        // 7 bytes cover the five single-byte fields plus the two length bytes written at 5 and 6,
        // and 2 more hold the diversification length, so a null diverseData still gets its length
        // slot.
        sendBuffer = new byte[pDataIn.length + 7 + 2 + pDiLen];
        sendBuffer[0] = keyAlg;
        sendBuffer[1] = keyType;
        sendBuffer[2] = keyIndex;
        // The boolean is sent as 1 or 0; nNum is cast to one byte, so only its low 8 bits reach
        // the device.
        sendBuffer[3] = ((byte)(isMasterKey ? 1 : 0));
        sendBuffer[4] = ((byte)nNum);

        byte[] length = LengthUtil.len2LLVAR(pDataIn.length);

        sendBuffer[5] = length[0];
        sendBuffer[6] = length[1];

        System.arraycopy(pDataIn, 0, sendBuffer, 7, pDataIn.length);
        appendLLVARBuffer(sendBuffer, pDataIn.length + 7, diverseData);

        result = Transfer.getInstance().translate(cmd, sendBuffer, 5000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) throw new SDKException(result.getRespCode());
         byte[] params = result.getParams();

        boolean ret = (params[0] == 0);
        if (!ret) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[] { params[0] }));
        }
        byte[] res = null;
        if (nNum == 3) {
            if (params.length < 17) throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
            res = new byte[16];
        } else {
            if (params.length < 9) throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
            res = new byte[8];
        }
        System.arraycopy(params, 1, res, 0, res.length);

        return res;
    }

    /**
     * Sends command 26,4 after zero-padding the input to whole 8-byte blocks, and returns the MAC
     * as a hex string inside a MACResult: 16 bytes when cMacMode is 2, otherwise 8.
     */
    public MACResult calculateMac(byte cKeyEncryptionType, byte cKeyType, byte cKeyIdx, byte cMacIdx, byte[] pszInData, byte[] pszMacKey, byte cMacMode, byte[] pDiversify, byte cVariant)
            throws SDKException, PINPADException
    {
        if (pszInData == null) throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        // pad the input data to a multiple of 8 bytes
        int length = pszInData.length;
        // Example: 13 input bytes give add = 5, so data is 13 + 8 − 5 = 16 bytes, with the last
        // three left at zero by the new array; a 16-byte input is copied unchanged.
        int add = length % 8;
        byte[] data = null;
        if (add != 0) {
            data = new byte[length + 8 - add];
        } else {
            data = new byte[length];
        }
        System.arraycopy(pszInData, 0, data, 0, pszInData.length);

        int pDivLen = pDiversify == null ? 0 : pDiversify.length;
        byte[] sendBuffer = null;
        byte[] iv = null;


        // these device models take a 16-byte IV, the others an 8-byte one
        DeviceModel model = TerminalCommand.getInstance().getDeviceModel();
        // Model type 1 above version 122, type 4 and type 5 take a 16-byte IV here; every other
        // model gets 8 bytes.
        if (((model.getModelType() == 1) && (model.getVersion() > 122)) || (model.getModelType() == 4) || (model.getModelType() == 5)) {
            // The size covers 4 single bytes, 2 length bytes, the data, the IV, the mode byte, 2
            // length bytes, the diversification data and the variant byte; e.g. 16 data bytes, a
            // 16-byte IV and no diversification give 1 + 9 + 16 + 16 = 42.
            sendBuffer = new byte[1 + (9 + data.length + 16) + pDivLen];
            iv = new byte[16];
            // pszMacKey fills the IV from its start and is zero-padded; a value longer than the IV
            // width is not copied, leaving an all-zero IV.
            if ((pszMacKey != null) && (pszMacKey.length <= 16)) {
                System.arraycopy(pszMacKey, 0, iv, 0, pszMacKey.length);
            }
        }
        else {
            sendBuffer = new byte[1 + (9 + data.length + 8) + pDivLen];
            iv = new byte[8];
            if ((pszMacKey != null) && (pszMacKey.length <= 8)) {
                System.arraycopy(pszMacKey, 0, iv, 0, pszMacKey.length);
            }
        }
        sendBuffer[0] = cKeyEncryptionType;
        sendBuffer[1] = cKeyType;
        sendBuffer[2] = cKeyIdx;
        sendBuffer[3] = cMacIdx;

        byte[] lenBuf = LengthUtil.len2LLVAR(data.length);
        sendBuffer[4] = lenBuf[0];
        sendBuffer[5] = lenBuf[1];

        System.arraycopy(data, 0, sendBuffer, 6, data.length);

        // The IV goes in at its full fixed width with no length prefix, and the mode byte follows
        // at the returned offset.
        int offset = appandFIXEDBuffer(sendBuffer, 6 + data.length, iv);

        sendBuffer[offset] = cMacMode;

        offset = appendLLVARBuffer(sendBuffer, offset + 1, pDiversify);
        sendBuffer[offset] = cVariant;

        byte[] cmd = { 26, 4 };

        TransferResult2 result = Transfer.getInstance().translate(cmd, sendBuffer, 5000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) throw new SDKException(result.getRespCode());
        byte[] params = result.getParams();

        boolean ret = (params[0] == 0);
        if (!ret) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[] { params[0] }));
        }
        MACResult macResult = new MACResult();
        byte[] mac = new byte[8];
        // The MAC is copied from params[1] without a length check, so a reply shorter than 9 or 17
        // bytes ends in an ArrayIndexOutOfBoundsException instead of an SDKException.
        if (cMacMode == 2) {
            mac = new byte[16];
        }
        System.arraycopy(params, 1, mac, 0, mac.length);
        macResult.setMAC(StringUtil.byte2HexStr(mac));

        return macResult;
    }


    /**
     * Sends command 26,26 with a key selection, a 20-byte RID, the public key, an optional
     * signature and a network-check flag; the LLVAR field after the status byte is returned as hex
     * in the first array element.
     */
    public String[] inquireKeyInfo(byte cKeyAlg, byte cKeyType, byte cKeyIdx, byte[] rid, String pszPublicKey, byte[] pszSign, byte cCheckNet)
            throws SDKException, PINPADException
    {
        byte[] cmd = {26, 26};
        byte[] psxPub = null;
        // A null public key is refused; an empty one is accepted only for key types 4, 5 and 7.
        if ((pszPublicKey == null) || ((pszPublicKey.length() <= 0) && (cKeyType != 4) && (cKeyType != 5) && (cKeyType != 7)))
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        psxPub = StringUtil.str2bytesGBK(pszPublicKey);
        int signLen = pszSign == null ? 0 : pszSign.length;
        // 27 counts the 3 key bytes, the 20-byte RID and two 2-byte length prefixes, and the final
        // 1 is cCheckNet; e.g. a 64-byte key and no signature give 92 bytes.
        byte[] sendBuffer = new byte[signLen + (psxPub.length + 27) + 1];

        sendBuffer[0] = cKeyAlg;
        sendBuffer[1] = cKeyType;
        sendBuffer[2] = cKeyIdx;

        // the RID field is 20 bytes, padded with 0xFF
        byte[] rid2 = new byte[20];
        // (byte) −1 is 0xFF, so any RID bytes not supplied stay 0xFF.
        Arrays.fill(rid2, (byte)-1);
        if (rid != null) {
            // A RID longer than 20 bytes is not copied, so the field is sent as twenty 0xFF bytes.
            if (rid.length <= 20) {
                System.arraycopy(rid, 0, rid2, 0, rid.length);
            }
        }
        System.arraycopy(rid2, 0, sendBuffer, 3, rid2.length);


        int offset = appendLLVARBuffer(sendBuffer, 3 + rid2.length, psxPub);
        offset = appendLLVARBuffer(sendBuffer, offset, pszSign);
        sendBuffer[offset] = cCheckNet;

        TransferResult2 result = Transfer.getInstance().translate(cmd, sendBuffer, 1000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) throw new SDKException(result.getRespCode());
        byte[] params = result.getParams();

        boolean ret = (params[0] == 0);

        if (!ret) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[] { params[0] }));
        }
         // The reply holds a length-prefixed field starting right after the status byte at index
         // 1.
         AbstractCommand.ParsedBuffer parsedBuffer = getLLVARBuffer(params, 1);

        String[] keyInfo = new String[2];

        keyInfo[0] = StringUtil.byte2HexStr(parsedBuffer.data);
        return keyInfo;
    }

    /**
     * Sends command 26,27 with the key type and the length-prefixed key data; it returns true on
     * status 0 and throws on any other outcome.
     */
    public boolean loadWorkingKey(byte keyType, byte[] input)
            throws SDKException, PINPADException
    {
        boolean ret = false;

        byte[] cmd = {26, 27};
        byte[] sendBuffer = null;

        TransferResult2 result = null;
        if (input == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        // One type byte, two length bytes and the data; e.g. 16 bytes of input give a 19-byte
        // buffer.
        sendBuffer = new byte[1 + input.length + 2];
        sendBuffer[0] = keyType;

        appendLLVARBuffer(sendBuffer, 1, input);

        result = Transfer.getInstance().translate(cmd, sendBuffer, 5000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        }
        byte[] params = result.getParams();

        ret = params[0] == 0;
        if (!ret) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[] { params[0] }));
        }
        return ret;
    }


    /**
     * Sends command 26,28 with two bytes and returns 16 bytes when keyType is 17, 18 or 19,
     * otherwise 8; here the width follows keyType, not encryptMethod.
     */
    public byte[] getKeyInfo(byte encryptMethod, byte keyType)
            throws SDKException, PINPADException
    {
        byte[] cmd = {26, 28};
        byte[] sendBuffer = null;

        TransferResult2 result = null;
        sendBuffer = new byte[2];
        sendBuffer[0] = encryptMethod;
        sendBuffer[1] = keyType;


        result = Transfer.getInstance().translate(cmd, sendBuffer, 10000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode()))
            throw new SDKException(result.getRespCode());
        byte[] params = result.getParams();

        boolean ret = params[0] == 0;
        if (!ret) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[] { params[0] }));
        }
        byte[] res = null;
        if ((keyType == 17) || (keyType == 18) || (keyType == 19)) {
            if (params.length < 17) throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
            res = new byte[16];
        } else {
            if (params.length < 9) throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
            res = new byte[8];
        }
        System.arraycopy(params, 1, res, 0, res.length);

        return res;
    }

    /**
     * Sends command 26,29 with four selector bytes and the length-prefixed input, and returns the
     * length-prefixed data that follows the status byte.
     */
    public byte[] getEncryptedPin(byte encryptMethod, byte pinKeyType, byte pinKeyIndex, byte macKeyIndex, byte[] input)
            throws PINPADException, SDKException
    {
        byte[] cmd = {26, 29};
        byte[] sendBuffer = null;
        TransferResult2 result = null;

        if (input == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        sendBuffer = new byte[4 + input.length + 2];
        sendBuffer[0] = encryptMethod;
        sendBuffer[1] = pinKeyType;
        sendBuffer[2] = pinKeyIndex;
        sendBuffer[3] = macKeyIndex;
        appendLLVARBuffer(sendBuffer, 4, input);

        result = Transfer.getInstance().translate(cmd, sendBuffer, 5000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        }
        byte[] params = result.getParams();

        boolean ret = params[0] == 0;
        if (!ret) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[] { params[0] }));
        }
         AbstractCommand.ParsedBuffer parsedBuffer = getLLVARBuffer(params, 1);
        return parsedBuffer.data;
    }

    /**
     * Sends command 26,3 with four selector bytes, the length-prefixed input, a fixed-width IV and
     * optional length-prefixed diversification data, and returns the length-prefixed result.
     */
    public byte[] getEncryptedData(byte encryptMethod, byte desMode, byte pinKeyIndex, byte macKeyIndex, byte[] pInput, byte[] pszIv, byte[] pDiverseData)
            throws SDKException, PINPADException
    {
        byte[] cmd = {26, 3};
        byte[] sendBuffer = null;
        TransferResult2 result = null;

        if (pInput == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        // Despite its name, ivLength holds the diversification data length; the IV width is set by
        // the model check below.
        int ivLength = pDiverseData == null ? 0 : pDiverseData.length;

        byte[] resvect = null;
        // these device models take a 16-byte IV, the others an 8-byte one
        DeviceModel model = TerminalCommand.getInstance().getDeviceModel();
        // Unlike calculateMac, only model type 1 above version 122 and type 4 get a 16-byte IV
        // here; type 5 falls to the 8-byte branch.
        if (((model.getModelType() == 1) && (model.getVersion() > 122)) || (model.getModelType() == 4)) {
            // 8 + 16 covers the 4 selector bytes, two length prefixes and the 16-byte IV; with an
            // 8-byte IV the same fields total 16 plus the input and diversification data.
            sendBuffer = new byte[8 + (pInput.length + 16) + ivLength];
            resvect = new byte[16];
            // A shorter IV is zero-padded on the right; one longer than the width is dropped,
            // leaving zeros.
            if ((pszIv != null) && (pszIv.length <= 16)) {
                System.arraycopy(pszIv, 0, resvect, 0, pszIv.length);
            }
        }
        else {
            sendBuffer = new byte[pInput.length + 16 + ivLength];
            resvect = new byte[8];
            if ((pszIv != null) && (pszIv.length <= 8)) {
                System.arraycopy(pszIv, 0, resvect, 0, pszIv.length);
            }
        }

        sendBuffer[0] = encryptMethod;
        sendBuffer[1] = desMode;
        sendBuffer[2] = pinKeyIndex;
        sendBuffer[3] = macKeyIndex;

        int offset = appendLLVARBuffer(sendBuffer, 4, pInput);
        offset = appandFIXEDBuffer(sendBuffer, offset, resvect);
        appendLLVARBuffer(sendBuffer, offset, pDiverseData);
        result = Transfer.getInstance().translate(cmd, sendBuffer, 5000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode()))
            throw new SDKException(result.getRespCode());
        byte[] params = result.getParams();

        boolean ret = params[0] == 0;
        if (!ret) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[] { params[0] }));
        }
         AbstractCommand.ParsedBuffer parsedBuffer = getLLVARBuffer(params, 1);
        return parsedBuffer.data;
    }

    /**
     * Sends command 26,30 with a key type and index; it returns true only on status 0 and
     * otherwise throws.
     */
    public boolean activateKey(byte cKeyType, byte cKeyIdx) throws PINPADException, SDKException {
        boolean ret = false;

        byte[] cmd = {26, 30};
        byte[] sendBuffer = null;

        TransferResult2 result = null;
        sendBuffer = new byte[2];
        sendBuffer[0] = cKeyType;
        sendBuffer[1] = cKeyIdx;

        result = Transfer.getInstance().translate(cmd, sendBuffer, 5000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        }
        byte[] params = result.getParams();


        ret = params[0] == 0;
        if (!ret) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[] { params[0] }));
        }
        return ret;
    }

    /**
     * Sends command 26,31 with no payload and checks only the response code; params is not read,
     * so the result is true or an exception.
     */
    public boolean resetPinPad()
            throws PINPADException, SDKException
    {
        byte[] cmd = {26, 31};


        TransferResult2 result = null;


        result = Transfer.getInstance().translate(cmd, null, 5000, 0);

        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        }
        return true;
    }

    /**
     * 获取随机因子
     */
    public byte[] getRandomBytes(int length) throws SDKException {
        // The count must fit one unsigned byte, 0 to 255; the cast below turns 255 into byte −1,
        // whose bits are 0xFF.
        if ((length < 0) || (length > 255)) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        byte[] cmd = {26, 42};
        byte[] sendBuffer = new byte[1];
        sendBuffer[0] = ((byte)length);
        TransferResult2 result = Transfer.getInstance().translate(cmd, sendBuffer, 5000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) throw new SDKException(result.getRespCode());
        // The reply has no status byte to check; the length-prefixed field is read from index 0.
        return getLLVARBuffer(result.getParams(), 0).data;
    }


    /**
     * Sends command 26,25 with a key type, a master-key index, an optional 3-byte ID and
     * length-prefixed data; it returns true on status 0 and otherwise throws.
     */
    public boolean loadPinKeyData(byte cKeyType, byte cMKIdx, byte[] pID, byte[] pData)
            throws PINPADException, SDKException
    {
        byte[] cmd = {26, 25};
        byte[] sendBuffer = null;


        boolean ret = false;

        TransferResult2 result = null;
        // 4 counts the two single bytes and the two length bytes of pData; e.g. a 3-byte ID and 16
        // data bytes give 4 + 3 + 16 = 23.
        int iLen = 4;
        if (pID != null) {
            // When pID is given it must be exactly 3 bytes; null leaves the ID out of the buffer
            // size.
            if (pID.length != 3) {
                throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
            }

            iLen += pID.length;
        }

        sendBuffer = new byte[pData != null ? iLen + pData.length : iLen];
        sendBuffer[0] = cKeyType;
        sendBuffer[1] = cMKIdx;

        int offset = appandFIXEDBuffer(sendBuffer, 2, pID);
        appendLLVARBuffer(sendBuffer, offset, pData);

        result = Transfer.getInstance().translate(cmd, sendBuffer, 10000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        }

        byte[] params = result.getParams();


        ret = params[0] == 0;
        if (!ret) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[] { params[0] }));
        }
        return ret;
    }

    /**
     * Sends command 26,44 with a key type, index and length-prefixed sKey; sKey must be non-null
     * because its length sizes the buffer.
     */
    public byte[] getKeyValue(byte cKeyType, byte cKeyIdx, byte[] sKey)
            throws SDKException
    {
        byte[] cmd = {26, 44};
        byte[] sendBuffer = new byte[4 + sKey.length];
        sendBuffer[0] = cKeyType;
        sendBuffer[1] = cKeyIdx;

        appendLLVARBuffer(sendBuffer, 2, sKey);

        TransferResult2 result = Transfer.getInstance().translate(cmd, sendBuffer, 10000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) throw new SDKException(result.getRespCode());
        byte[] params2 = result.getParams();

        boolean ret = params2[0] == 0;
        if (!ret) {
            // Unlike most methods here, a nonzero status becomes an SDKException whose message is
            // the signed decimal value of the byte, e.g. 0xF0 gives "-16".
            throw new SDKException("" + params2[0]);
        }
        // Dropping the status byte and parsing from index 0 reads the same length-prefixed field
        // that starts at params[1].
        byte[] params = new byte[params2.length - 1];
        System.arraycopy(params2, 1, params, 0, params.length);
        return getLLVARBuffer(params, 0).data;
    }

    /**
     * Sends command 26,45 with no payload and returns params as received, without checking the
     * response code or a status byte.
     */
    public byte[] getDeviceInfo()
            throws SDKException
    {
        byte[] cmd = {26, 45};
        TransferResult2 result = Transfer.getInstance().translate(cmd, null, 10000, 0);
        return result.getParams();
    }

    public boolean setPinMode(byte cPinMode)
            throws SDKException
    {
        byte[] cmd = {26, 47};
        boolean isRight = true;
        // Only modes 0 and 1 are accepted.
        if ((cPinMode != 0) && (cPinMode != 1))
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        byte[] sendBuffer = new byte[1];
        sendBuffer[0] = cPinMode;

        TransferResult2 result = Transfer.getInstance().translate(cmd, sendBuffer, 10000, 0);
        // A non-OK response code yields false instead of an exception, and the reply params are
        // not inspected.
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) isRight = false;
        return isRight;
    }

    /**
     * Sends command 26,46 with a count, an optional length-prefixed buffer, a color byte and a
     * clear flag, and returns false rather than throwing on a non-OK response code.
     */
    public boolean sendPinRequest(byte cCount, byte[] asBuf, byte cColor, byte cIsClear)
            throws SDKException
    {
        byte[] cmd = {26, 46};
        boolean isRight = true;
        // The call is refused only when cCount is 0 and asBuf is null together.
        if ((cCount == 0) && (asBuf == null)) throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        byte[] sendBuffer = null;
        if (asBuf == null) {
            sendBuffer = new byte[3 + 2];
        } else {
            sendBuffer = new byte[3 + asBuf.length + 2];
        }
        sendBuffer[0] = cCount;
        int offset = 1;
        // With asBuf of 4 bytes the layout is count at 0, length at 1–2, data at 3–6, color at 7,
        // flag at 8; with null asBuf, color and flag sit at indexes 1 and 2.
        if (asBuf != null) offset = appendLLVARBuffer(sendBuffer, 1, asBuf);
        sendBuffer[offset] = cColor;
        sendBuffer[offset + 1] = cIsClear;
        TransferResult2 result = Transfer.getInstance().translate(cmd, sendBuffer, 10000, 0);

        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) isRight = false;
        return isRight;
    }

    /**
     * Sends command 26,23 with two length-prefixed key values, a key index and optional
     * length-prefixed check data, and returns the length-prefixed field after the status byte.
     */
    public byte[] getKeyCheck(byte cKeyAlg, byte cKeyType, byte cKeyIndex, byte[] sKey, byte[] sKey2, byte[] sChkData)
            throws SDKException, PINPADException
    {
        byte[] cmd = {26, 23};
        if ((sKey2 == null) || (sKey == null)) throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        int lLen = sChkData == null ? 2 : 2 + sChkData.length;
        // The size works out to 9 fixed and length bytes plus the three variable fields: 2 single
        // bytes, three 2-byte prefixes and the index byte; e.g. two 16-byte keys and no check data
        // give 41.
        byte[] sendBuffer = new byte[3 + sKey.length + 2 + sKey2.length + 2 + lLen];
        sendBuffer[0] = cKeyAlg;
        sendBuffer[1] = cKeyType;
        int offset = appendLLVARBuffer(sendBuffer, 2, sKey);
        offset = appendLLVARBuffer(sendBuffer, offset, sKey2);
        // cKeyIndex is placed after both keys even though it is the third parameter.
        sendBuffer[offset] = cKeyIndex;
        appendLLVARBuffer(sendBuffer, offset + 1, sChkData);

        byte[] data = null;
        TransferResult2 result = Transfer.getInstance().translate(cmd, sendBuffer, 5000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) throw new SDKException(result.getRespCode());
        byte[] params = result.getParams();

        boolean ret = params[0] == 0;
        if (!ret) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[] { params[0] }));
        }
         AbstractCommand.ParsedBuffer parsedBuffer = getLLVARBuffer(params, 1);
        data = parsedBuffer.data;
        return data;
    }

    /**
     * Sends command 26,49 with no payload and returns the length-prefixed field after the status
     * byte.
     */
    public byte[] getSerialNumber()
            throws SDKException, PINPADException
    {
        byte[] cmd = {26, 49};


        TransferResult2 result = Transfer.getInstance().translate(cmd, null, 5000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) throw new SDKException(result.getRespCode());
        byte[] params = result.getParams();

        boolean ret = params[0] == 0;
        if (!ret) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[] { params[0] }));
        }
         AbstractCommand.ParsedBuffer parsedBuffer = getLLVARBuffer(params, 1);
        return parsedBuffer.data;
    }

    /**
     * Sends command 26,51 and returns whether the status byte is 0; a nonzero status gives false
     * rather than a PINPADException.
     */
    public boolean checkStatus(byte cKeyType)
            throws SDKException, PINPADException
    {
        byte[] cmd = {26, 51};
        byte[] sendBuffer = new byte[1];
        sendBuffer[0] = cKeyType;
        TransferResult2 result = Transfer.getInstance().translate(cmd, sendBuffer, 5000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) throw new SDKException(result.getRespCode());

        byte[] params = result.getParams();

        return params[0] == 0;
    }

    /**
     * Sends command 26,50 with one byte, named cKeyType, as the payload, and throws on a non-OK
     * response code or a nonzero status; nothing is returned.
     */
    public void setLanguage(byte cKeyType)
            throws SDKException, PINPADException
    {
        byte[] cmd = {26, 50};
        byte[] sendBuffer = new byte[1];
        sendBuffer[0] = cKeyType;
        TransferResult2 result = Transfer.getInstance().translate(cmd, sendBuffer, 5000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) throw new SDKException(result.getRespCode());

        byte[] params = result.getParams();
        boolean ret = params[0] == 0;
        if (!ret) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[] { params[0] }));
        }
    }

    /**
     * Sends command 26,52 with five header bytes, the length-prefixed input, a fixed-width IV and
     * optional length-prefixed diversification data, and returns the length-prefixed field found
     * in the reply.
     */
    public byte[] updateKeyBlock(byte tid, byte newTid, byte encryptMethod, byte desMode, byte subType, byte[] pInput, byte[] pszIv, byte[] pDiverseData)
            throws SDKException, PINPADException
    {
        byte[] cmd = { 26, 52 };
        byte[] sendBuffer = null;
        TransferResult2 result = null;

        if (pInput == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        // As in getEncryptedData, ivLength is the diversification data length, not the IV length.
        int ivLength = pDiverseData == null ? 0 : pDiverseData.length;

        byte[] resvect = null;
        // these device models take a 16-byte IV, the others an 8-byte one
        DeviceModel model = TerminalCommand.getInstance().getDeviceModel();
        if (((model.getModelType() == 1) && (model.getVersion() > 122)) || (model.getModelType() == 4)) {
            // 17 + 8 covers 5 header bytes, two length prefixes and a 16-byte IV; e.g. 16 input
            // bytes and no diversification give 41, against 33 with the 8-byte IV.
            sendBuffer = new byte[17 + pInput.length + 8 + ivLength];
            resvect = new byte[16];
            if ((pszIv != null) && (pszIv.length <= 16)) {
                System.arraycopy(pszIv, 0, resvect, 0, pszIv.length);
            }
        }
        else {
            sendBuffer = new byte[17 + pInput.length + ivLength];
            resvect = new byte[8];
            if ((pszIv != null) && (pszIv.length <= 8)) {
                System.arraycopy(pszIv, 0, resvect, 0, pszIv.length);
            }
        }

        sendBuffer[0] = tid;
        sendBuffer[1] = newTid;
        sendBuffer[2] = encryptMethod;
        sendBuffer[3] = desMode;
        sendBuffer[4] = subType;

        int offset = appendLLVARBuffer(sendBuffer, 5, pInput);
        offset = appandFIXEDBuffer(sendBuffer, offset, resvect);
        appendLLVARBuffer(sendBuffer, offset, pDiverseData);
        result = Transfer.getInstance().translate(cmd, sendBuffer, 5000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) throw new SDKException(result.getRespCode());
        byte[] params = result.getParams();

        boolean ret = params[0] == 0;
        if (!ret) {
            throw new PINPADException(StringUtil.byte2HexStr(new byte[] { params[0] }));
        }

         // The returned field is parsed from index 11 of params, so the status byte and the ten
         // bytes after it are skipped.
         AbstractCommand.ParsedBuffer parsedBuffer = getLLVARBuffer(params, 11);
        return parsedBuffer.data;
    }
}
