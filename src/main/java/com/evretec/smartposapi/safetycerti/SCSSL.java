package com.evretec.smartposapi.safetycerti;

import android.util.Log;

import com.evretec.command.security.SSLCommand;
import com.evretec.command.j.SSLSerialPort;
import com.evretec.exception.SDKException;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.StringUtil;

/**
 * Singleton front end over SSLCommand for the K21 secure channel. An instance is handed out only
 * while the serial port can be opened.
 */
public class SCSSL {
    private static SCSSL self = null;

    /**
     * get instance of SCSSL
     *
     * @return SCSSL instance, or null if the serial port could not be opened
     */
    public static SCSSL getInstance() {

        // The port is opened on every call. If the open fails, the method returns null even when
        // an instance already exists. The instance itself is created once and reused.
        if (SSLSerialPort.getInstance().open()) {
            if (self == null) {
                self = new SCSSL();
            }
            return self;
        } else {
            return null;
        }
    }

    /**
     * sign
     *
     * @return whether sign succeeded or not
     */
    public boolean sign() {

        try {
            // Main-mode handling runs only after a successful sign. Send failures are caught here,
            // so false covers both a refused command and a failed send.
            if (SSLCommand.getInstance().sign()) {
                SSLCommand.getInstance().dealK21MainMode();
                return true;
            }
        } catch (SDKException e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * consume
     *
     * @param amount the amount of consume
     * @return consume success or not
     */
    public boolean consume(String amount) {
        try {
            // Same pattern as sign(): main-mode handling runs on success only, and an SDKException
            // also ends in false.
            if (SSLCommand.getInstance().consume(amount)) {
                SSLCommand.getInstance().dealK21MainMode();
                return true;
            }
        } catch (SDKException e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * get a random
     *
     * @param len random length
     * @return the random
     * @throws SDKException exception if send failed
     */
    public byte[] getRandom(byte len) throws SDKException {

        return SSLCommand.getInstance().getRandom(len);
    }

    /**
     * get a random
     *
     * @param len random length
     * @return return random
     * @throws SDKException exception if send failed
     */
    public byte[] getRandom2(int len) throws SDKException {

        Log.i("xx", StringUtil.byte2HexStr(ByteUtil.intToHexBytes(len)));
        return SSLCommand.getInstance().getRandom2(len);
    }

    /**
     * test k21spoom
     *
     * @param data test data, 1~50 characters
     * @return the result, or null if data is empty or longer than 50 characters
     * @throws SDKException exception if send failed
     */
    public byte[] testK21SPOOM(String data) throws SDKException {
        // Empty input, or input longer than 50 characters, is rejected before anything is sent.
        // The limit counts characters, while getBytes() uses the platform charset, so non-ASCII
        // text can send more than 50 bytes.
        if (StringUtil.isEmpty(data) || data.length() > 50) {
            return null;
        }

        return SSLCommand.getInstance().testK21SPOOM(data.getBytes());

    }


    /**
     * echo data
     *
     * @param data data to send
     * @return the returned bytes
     * @throws SDKException exception if send failed
     */
    public byte[] echo(byte[] data) throws SDKException {

        return SSLCommand.getInstance().echo(data);
    }

    /**
     * get the attack status of k21
     *
     * @return the attack status of k21
     * @throws SDKException exception if send failed
     */
    public byte[] getAttacksta() throws SDKException {

        return SSLCommand.getInstance().getAttackStatus();
    }

    /**
     * clear the attack status of k21
     *
     * @return the result of clearing the attack status
     * @throws SDKException exception if send failed
     */
    public byte[] clearAttacksta() throws SDKException {


        return SSLCommand.getInstance().clearAttackStatus();
    }

    /**
     * pass a command through to k21
     *
     * @param head      command header as a BCD string
     * @param domanData command data
     * @return whether the command succeeded or not
     * @throws SDKException exception if send failed
     */
    public boolean passthroughToK21(String head, byte[] domanData) throws SDKException {
        boolean b = false;
        // A null header returns false without sending anything. Unlike sign() and consume(), an
        // SDKException from the send propagates to the caller.
        if (head != null) {
            byte[] header = StringUtil.hexStr2Bytes(head);
            if (SSLCommand.getInstance().passthroughToK21(header, domanData)) {
                SSLCommand.getInstance().dealK21MainMode();
                b = true;
            }
        }

        return b;

    }

    /**
     * request the password
     *
     * @param pwd request type
     * @return whether the request succeeded or not
     * @throws SDKException exception if send failed
     */
    public boolean setPwdRequest(byte pwd) throws SDKException {
        boolean b = false;
        // Main-mode handling follows only a successful request. Send failures are not caught here.
        if (SSLCommand.getInstance().setPwdRequest(pwd)) {
            SSLCommand.getInstance().dealK21MainMode();
            b = true;
        }
        return b;
    }

    /**
     * exit the mode of k21 main
     *
     * @return exit result
     * @throws SDKException exception if send failed
     */
    public boolean exitK21MainPro() throws SDKException {

        return SSLCommand.getInstance().exitK21MainPro();
    }

    /**
     * pin test
     *
     * @param pin pin to test
     * @return whether the test succeeded or not
     * @throws SDKException exception if send failed
     */
    public boolean pinTest(String pin) throws SDKException {

        try {
            // Exceptions are swallowed as in sign(), so false also means the send failed.
            if (SSLCommand.getInstance().pinTest(pin)) {
                SSLCommand.getInstance().dealK21MainMode();
                return true;
            }
        } catch (SDKException e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * ready send ack to k21
     *
     * @return set response ready successfully or not
     */
    public boolean readyACKToK21() throws SDKException {

        return SSLCommand.getInstance().readyACKToK21();
    }

    /**
     * k21 deals with the main mode.
     *
     * @return always true
     */
    public boolean toDealK21MainMode() throws SDKException {


        // Main-mode handling runs unconditionally. The true result only shows that no exception
        // was thrown.
        SSLCommand.getInstance().dealK21MainMode();

        return true;

    }

    /**
     * callback of the mode of k21 main
     *
     * @param callback callback of the k21 main mode
     */
    public void setCallback(SCSSLK21MainModeCallback callback) {

        SSLCommand.getInstance().setCallback(callback);
    }

    /**
     * This method is used close the serialport and  change baudrate to open again.
     *
     * @param baudrate the new baudrate you want to change to open serialport again.
     */
    public static void changeBaudrate(int baudrate) {
        // The port is closed first, and there is a 150 ms pause before it is reopened.
        SSLSerialPort.getInstance().closeSerialPort();
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The custom baudrate flag and value are set before open() so they are already in place
        // when the port reopens.
        SSLSerialPort.getInstance().customBaudrateEnabled = true;
        SSLSerialPort.getInstance().customBaudrate = baudrate;
        SSLSerialPort.getInstance().open();
    }


}
