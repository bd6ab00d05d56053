/*
 * Wraps a family of terminal commands that share the 0x2B command class into methods for opening,
 * checking, feeding, stopping and aborting a secure session. Every request goes through the shared
 * Transfer instance and throws SDKException unless the terminal returns the first OK response
 * code. pollEvents waits for unsolicited terminal events and passes them to the
 * GMSSLK21MainModeCallback set with setCallback; without a callback, events are read but dropped
 * and never acknowledged. Send and receive requests (0x09, 0x0A) make pollEvents call itself again
 * after they are answered, while other events end the loop.
 */
package com.evretec.command.channel;

import com.evretec.command.Transfer;
import com.evretec.command.AbstractCommand;
import com.evretec.command.TransferResult2;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.gmalgorithm.GMSSLK21MainModeCallback;
import com.evretec.utils.StringUtil;

public class SecureChannel extends AbstractCommand {


    /**
     * Created lazily on the first getInstance call and shared by all callers afterwards.
     */
    private static SecureChannel instance = null;
    /**
     * Receives the events dispatched by pollEvents; null until setCallback is called.
     */
    private GMSSLK21MainModeCallback callback;


    private SecureChannel() {

    }

    /**
     * Get single instance
     */
    public static SecureChannel getInstance() {
        if (null == instance) {
            instance = new SecureChannel();
        }
        return instance;
    }

    public boolean sendByteAndData(byte ins, byte[] params) throws SDKException {
        byte[] cmd = new byte[]{(byte) 0x2B, (byte) 0x01};
        // Layout is the instruction byte followed by a two-byte length and the data, so three
        // bytes are added; for 5 params bytes the buffer holds 8.
        byte[] buffer = new byte[3 + params.length];
        buffer[0] = ins;
        appendLLVARBuffer(buffer, 1, params);
        TransferResult2 result = Transfer.getInstance().translate(cmd, buffer, 10000, 0);
        // Only the first OK code counts as success; any other code becomes the exception's code.
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        }
        return true;
    }

    /**
     * query status
     */
    public boolean queryStatus() throws SDKException {
        byte[] cmd = new byte[]{(byte) 0x2B, (byte) 0x02};
        TransferResult2 result = Transfer.getInstance().translate(cmd, null, 2000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            throw new SDKException(result.getRespCode());
        } else {
            // Returns true only when the first reply byte is 0x00; a null or empty reply yields
            // false rather than an error.
            byte[] params = result.getParams();
            if (params != null && params.length > 0) {
                return params[0] == (byte) 0x00;
            }
            return false;
        }
    }


    public boolean sendPayload(byte[] payload) throws SDKException {
        byte[] cmd = new byte[]{(byte) 0x2B, (byte) 0x04};
        // Sized for a two-byte length prefix plus the payload, written from offset 0.
        byte[] caData = new byte[payload.length + 2];
        appendLLVARBuffer(caData, 0, payload);
        TransferResult2 result = Transfer.getInstance().translate(cmd, caData, 2000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            return true;
        } else {
            throw new SDKException(result.getRespCode());
        }
    }


    public boolean stopSession() throws SDKException {
        byte[] cmd = new byte[]{(byte) 0x2B, (byte) 0x05};
        TransferResult2 result = Transfer.getInstance().translate(cmd, null, 2000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            return true;
        } else {
            throw new SDKException(result.getRespCode());
        }
    }



    public void setCallback(GMSSLK21MainModeCallback callback) {
        this.callback = callback;
    }

    /**
     * Waits for an event from the terminal and dispatches it to the callback;
     * send and receive requests keep polling afterwards.
     */
    public void pollEvents() throws SDKException {
        // No command is sent here; the call only waits for the next terminal event, whose command
        // byte picks the branch below.
        TransferResult2 result = Transfer.getInstance().translate(null, null, 30000, 2);
        switch (result.getRespCmd()) {
            case 0x03:
                if (this.callback != null) {
                    // Assumes the event carries at least one byte; 0x00 means the init succeeded.
                    boolean success = result.getParams()[0] == 0x00 ? true : false;
                    // The acknowledgement goes out before the callback runs, unlike the 0x05 and
                    // 0x07 events, which are acknowledged after.
                    Transfer.getInstance().translate(new byte[]{}, null, 30, 1);
                    this.callback.onInitResultCallback(success);
                }
                break;
            case 0x05:
                if (this.callback != null) {
                    ParsedBuffer parsedTLVBuffer = getLLVARBuffer(result.getParams(), 0);
                    this.callback.onSendResultCallback(parsedTLVBuffer.data);
                    Transfer.getInstance().translate(new byte[]{}, null, 30, 1);
                }
                break;
            case 0x07:
                if (this.callback != null) {
                    ParsedBuffer parsedTLVBuffer = getLLVARBuffer(result.getParams(), 0);
                    this.callback.onReceiveResultCallback(parsedTLVBuffer.data);
                    Transfer.getInstance().translate(new byte[]{}, null, 30, 1);
                }
                break;
            case 0x09:
                if (this.callback != null) {
                    ParsedBuffer parsedTLVBuffer = getLLVARBuffer(result.getParams(), 0);
                    this.callback.onSendCallback(parsedTLVBuffer.data);
                    Transfer.getInstance().translate(new byte[]{}, null, 30, 1);
                    // Calls itself again after the acknowledgement, so a run of send requests is
                    // handled in one call chain.
                    pollEvents();
                }
                break;
            case 0x0A:
                if (this.callback != null) {
                    ParsedBuffer parsedTLVBuffer = getFIXBuffer(result.getParams(), 4, 0);
                    // The four fixed bytes are turned into text and parsed as a decimal number,
                    // e.g. "0016" gives 16; non-numeric text makes Integer.valueOf throw
                    // NumberFormatException.
                    int revLen = Integer.valueOf(StringUtil.byteToStr(parsedTLVBuffer.data));
                    // the reply carries the data behind a two-byte length field
                    if (revLen < 0 || revLen > 0xFFFF) {
                        throw new IllegalStateException("invalid receive length: " + revLen);
                    }
                    // Starts zero-filled, and whatever the callback writes into it is sent back
                    // unchanged.
                    byte[] bytes = new byte[revLen];
                    this.callback.onReceiveCallback(revLen, bytes);
                    // With revLen 16 the reply is 18 bytes: the length prefix and the 16 data
                    // bytes.
                    byte[] caData = new byte[bytes.length + 2];
                    appendLLVARBuffer(caData, 0, bytes);
                    byte[] cmd = new byte[]{(byte) 0x2B, (byte) 0x0A};
                    // Answers with the same 0x2B 0x0A command before polling again for the next
                    // event.
                    Transfer.getInstance().translate(cmd, caData, 30, 1);
                    pollEvents();
                }
                break;
        }
    }

    public boolean abort() throws SDKException {
        byte[] cmd = new byte[]{(byte) 0x2B, (byte) 0x08};
        TransferResult2 result = Transfer.getInstance().translate(cmd, null, 2000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
            return true;
        } else {
            throw new SDKException(result.getRespCode());
        }
    }
}
