package com.evretec.command.security;

import com.evretec.command.j.RespResult;
import com.evretec.command.j.SSLSerialPort;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.safetycerti.SCSSLK21MainModeCallback;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.StringUtil;

/**
 * K21安全通道指令：经SSL串口（SSLSerialPort, ProtocolCodec帧 02|LEN|HEAD|DATA|LRC|03）
 * <p>Requests carry a 2-byte head A1 xx; the K21 answers with the same head, then a status byte
 * (0 = success) and its data. The transactions (sign-in A1 01, consume A1 02, PIN test A1 03,
 * password request A1 04) put the K21 in main mode: it then sends its own requests, head B1 xx,
 * which dealK21MainMode answers: B1 01 [data] pass data to the server (answered with B1 01 [0 ok
 * / 1 failed]); B1 02 [count, 2 bytes] read that many bytes from the server (answered with a
 * frame without head holding them); B1 03 [status][data] the transaction's result (the end).
 * readyACKToK21 writes the ACK byte 06 outside a frame; the K21 answers 06.
 */
public class SSLCommand {

    private static final byte HEAD = (byte) 0xA1;
    private static final byte MAIN_MODE_SEND = 0x01;
    private static final byte MAIN_MODE_RECEIVE = 0x02;
    private static final byte MAIN_MODE_RESULT = 0x03;
    private static final byte ACK = 0x06;
    /** Seconds: the first byte of a reply, and of each main-mode request. */
    private static final int TIMEOUT = 5;
    private static final int MAIN_MODE_TIMEOUT = 60;

    private static SSLCommand instance = null;
    private SCSSLK21MainModeCallback callback;

    private SSLCommand() {
    }

    /**
     * Returns the one shared instance, creating it on the first call.
     */
    public static SSLCommand getInstance() {
        if (instance == null) {
            instance = new SSLCommand();
        }
        return instance;
    }

    /**
     * @param callback receives the K21's main-mode requests
     */
    public void setCallback(SCSSLK21MainModeCallback callback) {
        this.callback = callback;
    }

    /**
     * A1 01: starts a sign-in.
     *
     * @return true if the K21 accepted it (main mode follows)
     */
    public boolean sign() throws SDKException {
        return status(transceive((byte) 0x01, null)) == 0;
    }

    /**
     * A1 02: starts a consume (sale).
     *
     * @param amount the amount as text
     * @return true if the K21 accepted it (main mode follows)
     */
    public boolean consume(String amount) throws SDKException {
        return status(transceive((byte) 0x02, text(amount))) == 0;
    }

    /**
     * A1 03: starts a PIN test.
     *
     * @param pin the PIN digits
     * @return true if the K21 accepted it (main mode follows)
     */
    public boolean pinTest(String pin) throws SDKException {
        return status(transceive((byte) 0x03, text(pin))) == 0;
    }

    /**
     * A1 04: starts a password request.
     *
     * @param pwd the request type
     * @return true if the K21 accepted it (main mode follows)
     */
    public boolean setPwdRequest(byte pwd) throws SDKException {
        return status(transceive((byte) 0x04, new byte[]{pwd})) == 0;
    }

    /**
     * Sends a command the caller builds.
     *
     * @param head the command's 2-byte head
     * @param data its data (may be null)
     * @return true if the K21 answered with status 0
     */
    public boolean passthroughToK21(byte[] head, byte[] data) throws SDKException {
        if (head == null || head.length != 2) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        return status(SSLSerialPort.getInstance().transceive(head, data, TIMEOUT)) == 0;
    }

    /**
     * A1 05: random bytes.
     *
     * @param len how many (0..255)
     */
    public byte[] getRandom(byte len) throws SDKException {
        return data(transceive((byte) 0x05, new byte[]{len}));
    }

    /**
     * A1 06: random bytes, the count in two bytes.
     *
     * @param len how many (0..65535)
     */
    public byte[] getRandom2(int len) throws SDKException {
        return data(transceive((byte) 0x06, ByteUtil.intToHexBytes(len)));
    }

    /**
     * A1 07: the K21's self-test over the data.
     *
     * @return the K21's SM3 digest of the data
     */
    public byte[] testK21SPOOM(byte[] data) throws SDKException {
        return data(transceive((byte) 0x07, data));
    }

    /**
     * A1 08: the K21 sends the data back.
     */
    public byte[] echo(byte[] data) throws SDKException {
        return data(transceive((byte) 0x08, data));
    }

    /**
     * A1 09: the K21's attack (tamper) status.
     *
     * @return the status byte (0 = not attacked)
     */
    public byte[] getAttackStatus() throws SDKException {
        return data(transceive((byte) 0x09, null));
    }

    /**
     * A1 0A: clears the K21's attack status.
     *
     * @return the status byte after clearing
     */
    public byte[] clearAttackStatus() throws SDKException {
        return data(transceive((byte) 0x0A, null));
    }

    /**
     * A1 0B: the K21 leaves its main-mode program.
     *
     * @return true if it did
     */
    public boolean exitK21MainPro() throws SDKException {
        return status(transceive((byte) 0x0B, null)) == 0;
    }

    /**
     * Tells the K21 that the host is ready: writes ACK (06) and reads the K21's ACK back.
     *
     * @return true if the K21 answered ACK
     */
    public boolean readyACKToK21() throws SDKException {
        byte[] resp = SSLSerialPort.getInstance().readBytes(new byte[]{ACK}, TIMEOUT);
        return resp[0] == ACK;
    }

    /**
     * Serves the K21's main-mode requests through the callback until the K21 reports the
     * transaction's result.
     */
    public void dealK21MainMode() throws SDKException {
        SSLSerialPort port = SSLSerialPort.getInstance();
        while (true) {
            RespResult req = port.receive(MAIN_MODE_TIMEOUT);
            byte[] p = req.getParams();
            switch (req.getRespCmd()) {
                case MAIN_MODE_SEND:
                    boolean sent = callback != null && callback.onSendCallback(p);
                    port.sendWithoutResponse(new byte[]{(byte) 0xB1, MAIN_MODE_SEND}, new byte[]{(byte) (sent ? 0 : 1)});
                    break;
                case MAIN_MODE_RECEIVE:
                    int len = ByteUtil.bytesToIntWhereByteLengthEquals2(p);
                    byte[] buf = new byte[len];
                    if (callback != null) {
                        callback.onReceiveCallback(len, buf);
                    }
                    port.sendWithoutResponse(null, buf);
                    break;
                case MAIN_MODE_RESULT:
                    if (callback != null) {
                        callback.onResultCallback(p[0] == 0, ByteUtil.subBytes(p, 1, p.length - 1));
                    }
                    return;
                default:
                    throw new SDKException(SDKException.COMMUNICATE_ERROR_BACK_CMD_ERROR);
            }
        }
    }

    private RespResult transceive(byte ins, byte[] data) throws SDKException {
        return SSLSerialPort.getInstance().transceive(new byte[]{HEAD, ins}, data, TIMEOUT);
    }

    /** @return the status byte after the reply's head */
    private int status(RespResult resp) throws SDKException {
        byte[] p = resp.getParams();
        if (p == null || p.length < 3) {
            throw new SDKException(SDKException.COMMUNICATE_ERR_RESULT_NULL);
        }
        return p[2] & 0xFF;
    }

    /** @return the data after the reply's head and status; a nonzero status throws */
    private byte[] data(RespResult resp) throws SDKException {
        if (status(resp) != 0) {
            throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER);
        }
        byte[] p = resp.getParams();
        return ByteUtil.subBytes(p, 3, p.length - 3);
    }

    private static byte[] text(String s) throws SDKException {
        if (s == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        return StringUtil.str2bytesGBK(s);
    }
}
