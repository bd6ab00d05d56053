package com.evretec.command.security;

import com.evretec.command.AbstractCommand;
import com.evretec.exception.SDKException;
import com.evretec.utils.ByteUtil;

/**
 * 安全认证指令（K21 2C）：按名称保存在K21内的密钥对、私钥运算与证书
 * <p>Names and data go as LLVAR fields (2 BCD length bytes, then the bytes; null is sent as
 * 00 00). Replies start with a status byte, 0 = success. The reply params are returned whole,
 * for SafetyCertification to parse.
 */
public class SafetyCertCommand extends AbstractCommand {

    private static SafetyCertCommand instance = null;

    private SafetyCertCommand() {
    }

    /**
     * Returns the one shared instance, creating it on the first call.
     */
    public static SafetyCertCommand getInstance() {
        if (instance == null) {
            instance = new SafetyCertCommand();
        }
        return instance;
    }

    /**
     * 2C 01: creates a key pair under a name, replacing one of that name.
     *
     * @param aid    0x01 SM2, 0x02 RSA
     * @param modLen the modulus length in bytes, 2 bytes most significant first (RSA)
     * @param name   the key's name
     * @return the reply: [status]
     */
    public byte[] createKeyPair(byte aid, byte[] modLen, byte[] name) throws SDKException {
        if (modLen == null || modLen.length != 2 || name == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        return send((byte) 0x01, pack(new byte[]{aid, modLen[0], modLen[1]}, name), 30000);
    }

    /**
     * 2C 02: deletes the key pair of a name.
     *
     * @param name the key's name
     * @return true if the K21 deleted it
     */
    public boolean deletePrivateKey(byte[] name) throws SDKException {
        byte[] resp = send((byte) 0x02, pack(new byte[0], name), 5000);
        return resp != null && resp.length > 0 && resp[0] == 0;
    }

    /**
     * 2C 03: the public part of a key pair.
     *
     * @param aid  0x01 SM2, 0x02 RSA
     * @param name the key's name
     * @return the reply: [status][e, 3 bytes][LLVAR modulus length in bits as text][LLVAR N]
     */
    public byte[] getKeyPair(byte aid, byte[] name) throws SDKException {
        return send((byte) 0x03, pack(new byte[]{aid}, name), 5000);
    }

    /**
     * 2C 04: a private key operation: the raw RSA private operation on a block as long as the
     * modulus (an SM2 key signs the input as the digest e and gives r followed by s).
     *
     * @param aid  0x01 SM2, 0x02 RSA
     * @param mode 0x00 CRT, 0x01 standard
     * @param name the key's name
     * @param in   the input
     * @return the reply: [status][LLVAR output]
     */
    public byte[] privateKeyOperation(byte aid, byte mode, byte[] name, byte[] in) throws SDKException {
        if (in == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        return send((byte) 0x04, pack(new byte[]{aid, mode}, name, in), 10000);
    }

    /**
     * 2C 05: stores or reads the certificate that belongs to a key pair.
     *
     * @param mode      0x00 set: predicate is the certificate; 0x01 get
     * @param predicate the certificate (set), or the key's name when keyidx is null (get)
     * @param keyidx    the name of the key pair the certificate belongs to
     * @return the reply: [status][LLVAR certificate] (set: an empty one)
     */
    public byte[] certificateAccess(byte mode, byte[] predicate, byte[] keyidx) throws SDKException {
        return send((byte) 0x05, pack(new byte[]{mode}, predicate, keyidx), 5000);
    }

    /**
     * 2C 06: the modulus length of a key pair.
     *
     * @param name the key's name
     * @return the modulus length in bytes
     * @throws SDKException TERMINAL_CMD_RSP_CODE_ERR_OTHER when the K21 has no such key
     */
    public int getPrivateKeyModelLength(byte[] name) throws SDKException {
        byte[] resp = send((byte) 0x06, pack(new byte[0], name), 5000);
        if (resp == null || resp.length < 3 || resp[0] != 0) {
            throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER);
        }
        return ByteUtil.bytesToIntWhereByteLengthEquals2(ByteUtil.subBytes(resp, 1, 2));
    }

    /**
     * 2C 07: exports an RSA key pair's private key.
     *
     * @param aid  0x02 RSA
     * @param name the key's name
     * @return the reply: [status], then LLVAR d, the key's name, N, e, p, q, dp, dq, qinv
     */
    public byte[] readRsaPrivateKey(byte aid, byte[] name) throws SDKException {
        return send((byte) 0x07, pack(new byte[]{aid}, name), 5000);
    }

    /**
     * 2C 08: imports an RSA private key (unsigned big-endian values) under a name.
     *
     * @return the K21's status (0 = success)
     */
    public int loadRsaPrivateCrtKey(byte aid, byte[] name, byte[] d, byte[] n, byte[] e, byte[] p, byte[] q,
                                    byte[] dp, byte[] dq, byte[] qinv) throws SDKException {
        byte[] resp = send((byte) 0x08, pack(new byte[]{aid}, name, d, n, e, p, q, dp, dq, qinv), 5000);
        if (resp == null || resp.length == 0) {
            throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER);
        }
        return resp[0] & 0xFF;
    }

    /**
     * @return the fixed bytes, then each field as LLVAR (null as an empty one)
     */
    private byte[] pack(byte[] fixed, byte[]... fields) {
        int len = fixed.length;
        for (byte[] f : fields) {
            len += 2 + (f == null ? 0 : f.length);
        }
        byte[] params = new byte[len];
        int offset = appandFIXEDBuffer(params, 0, fixed);
        for (byte[] f : fields) {
            offset = appendLLVARBuffer(params, offset, f);
        }
        return params;
    }

    private byte[] send(byte ins, byte[] params, int timeout) throws SDKException {
        return translateOk(new byte[]{0x2C, ins}, params, timeout);
    }
}
