/*
 * Wraps SecureChannel as a single GMSSL instance that sends key material and payloads to the
 * peripheral and collects its replies. Setup methods read a whole file and send it with a one-byte
 * tag: 1 for the CA certificate, 2 for the public key, 3 for the private key and 4 for the
 * password. Connect, send and receive each issue a channel command, then call pollEvents and read
 * state the callback methods set: isInitSucc, receiveResult, and the stored transceiver that
 * forwards outbound bytes. setDataTransceiver must come before SSLConnection, or the send
 * callbacks have nowhere to forward data.
 */
package com.evretec.smartposapi.gmalgorithm;

import com.evretec.command.channel.SecureChannel;
import com.evretec.exception.SDKException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 提供SSL接口。先调用addCACertificate和setPrivateKey导入证书。
 * 然后调用SSLConnection进行通信的初始化，初始化成功后便可以进行SSLSend和SSLReceive进行数据收发。 如果通信结束，需要调用SSLDisConnection销毁通信环境。
 */
public class GMSSL implements GMSSLK21MainModeCallback {
    private static GMSSL self = null;
    /**
     * Two-byte suite codes, all with high byte 0xE0; the SM4 codes differ from the matching SM1
     * codes by 0x10 in the low byte, for example 0x01 and 0x11.
     */
    public final byte[] AlgorithmType_ECDHE_SM1_SM3 = new byte[]{(byte) 0xE0, (byte) 0x01};
    public final byte[] AlgorithmType_ECC_SM1_SM3 = new byte[]{(byte) 0xE0, (byte) 0x03};
    public final byte[] AlgorithmType_IBSDH_SM1_SM3 = new byte[]{(byte) 0xE0, (byte) 0x05};
    public final byte[] AlgorithmType_IBC_SM1_SM3 = new byte[]{(byte) 0xE0, (byte) 0x07};
    public final byte[] AlgorithmType_RSA_SM1_SM3 = new byte[]{(byte) 0xE0, (byte) 0x09};
    public final byte[] AlgorithmType_RSA_SM1_SHA1 = new byte[]{(byte) 0xE0, (byte) 0x0A};
    public final byte[] AlgorithmType_ECDHE_SM4_SM3 = new byte[]{(byte) 0xE0, (byte) 0x11};
    public final byte[] AlgorithmType_ECC_SM4_SM3 = new byte[]{(byte) 0xE0, (byte) 0x13};
    public final byte[] AlgorithmType_IBSDH_SM4_SM3 = new byte[]{(byte) 0xE0, (byte) 0x15};
    public final byte[] AlgorithmType_IBC_SM4_SM3 = new byte[]{(byte) 0xE0, (byte) 0x17};
    public final byte[] AlgorithmType_RSA_SM4_SM3 = new byte[]{(byte) 0xE0, (byte) 0x19};
    public final byte[] AlgorithmType_RSA_SM4_SHA1 = new byte[]{(byte) 0xE0, (byte) 0x1A};
    /**
     * Results of SSLReceive; the shown SSLReceive returns only GMSSL_RECEIVE_OK or
     * GMSSL_RECEIVE_OTHER_EXCEPTION.
     */
    public static final int GMSSL_RECEIVE_OK = 0; //receive ok

    public static final int GMSSL_RECEIVE_TIMEOUT = -1; //receive timeout
    public static final int GMSSL_RECEIVE_OTHER_EXCEPTION = -2; //exception

    /**
     * Registering here means SecureChannel's callbacks reach this object, and getInstance keeps
     * that to the one instance it creates.
     */
    private GMSSL() {
        super();
        SecureChannel.getInstance().setCallback(this);
    }

    public static GMSSL getInstance() {
        if (null == self) {
            self = new GMSSL();
        }
        return self;
    }

    /**
     * 服务器端配置SECURE通道的CA证书列表
     *
     * @param certfile 证书文件路径
     * @return 操作成功/失败
     * @throws SDKException
     */
    public boolean addCACertificate(String certfile) throws SDKException {
        FileInputStream file;
        // A missing file is reported as false rather than as an exception; SDKException can come
        // only from the send.
        try {
            file = new FileInputStream(certfile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        byte[] digBuffer = getUpdateData(file);
        if (null != digBuffer) {
            // Tag 1 marks the bytes as the CA certificate; the other setters differ only in the
            // tag they send.
            return SecureChannel.getInstance().sendByteAndData((byte) 1, digBuffer);
        }
        return false;
    }

    /**
     * 服务器端配置SECURE通道的公钥
     *
     * @param keyfile 公钥文件路径
     * @return 操作成功/失败
     * @throws SDKException
     */
    public boolean setPublicKey(String keyfile) throws SDKException {
        FileInputStream file;
        try {
            file = new FileInputStream(keyfile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        byte[] digBuffer = getUpdateData(file);
        if (null != digBuffer) {
            // Tag 2 marks the public key.
            return SecureChannel.getInstance().sendByteAndData((byte) 2, digBuffer);
        }
        return false;
    }

    /**
     * 服务器端配置SECURE通道的私钥
     *
     * @param keyfile 私钥文件路径
     * @return 操作成功/失败
     * @throws SDKException
     */
    public boolean setPrivateKey(String keyfile) throws SDKException {
        FileInputStream file;
        try {
            file = new FileInputStream(keyfile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        byte[] digBuffer = getUpdateData(file);
        if (null != digBuffer) {
            // Tag 3 marks the private key.
            return SecureChannel.getInstance().sendByteAndData((byte) 3, digBuffer);
        }
        return false;
    }

    /**
     * 对于私钥加密过的文件进行解密
     *
     * @param password ca证书中的解密密码
     * @return 操作成功/失败
     * @throws SDKException
     */
    public boolean setCaPassword(byte[] password) throws SDKException {
        // Tag 4 marks the password; the bytes are sent as given, with no file read.
        return SecureChannel.getInstance().sendByteAndData((byte) 4, password);
    }

    /**
     * 初始化时需要调用该方法，设置SDK和外设的双向通讯方法 开启通信，此时外设会与服务器进行初始化通信。如果返回成功，说明双方能够完成密钥协商，可以进行通信。
     *
     * 调用setDataTransceiver后，如果外设收到数据，则会调用onReceiveResultCallback(byte[] apdu)方法。
     * 如果sdk需要向外设发送数据，则需要使用到IDataTransceiver facade传入的send(byte[] apdu)方法
     */
    public void setDataTransceiver(IDataTransceiver facade) {
        // Until a transceiver is set, onSendResultCallback drops outbound data and onSendCallback
        // returns false.
        transceiver = facade;
    }

    private IDataTransceiver transceiver = null;

    /**
     * 开启通信，此时外设会与服务器进行初始化通信。如果返回成功，说明双方能够完成密钥协商，可以进行通信。
     *
     * @param config 配置信息
     * @return 操作成功/失败
     * @throws SDKException
     */
    public boolean SSLConnection(byte[] config) throws SDKException {
        boolean ret = false;
        // If queryStatus fails, this returns false without polling. isInitSucc is never reset, so
        // it holds whatever onInitResultCallback last delivered.
        if (SecureChannel.getInstance().queryStatus()) {
            SecureChannel.getInstance().pollEvents();
            ret = isInitSucc;
        }
        return ret;
    }

    boolean isInitSucc = false;

    public void SSLDisConnection() throws SDKException {
        SecureChannel.getInstance().abort();
    }

    /**
     * SSL发送数据
     *
     * @param data 待发送数据
     * @return 操作成功/失败
     * @throws SDKException
     */
    public boolean SSLSend(byte[] data) throws SDKException {
        // True means sendPayload accepted the data, followed by one poll; it does not show that
        // the peer got it.
        if (SecureChannel.getInstance().sendPayload(data)) {
            SecureChannel.getInstance().pollEvents();
            return true;
        }
        return false;
    }

    /**
     * Holds only the latest payload from onReceiveResultCallback. Each delivery replaces it, and
     * it is null until the first one and after SSLReceive took it.
     */
    byte[] receiveResult = null;

    /**
     * SSL接收数据
     *
     * @param result    接收数据
     * @param data_Size 接收数据的长度
     * @param timeOut   超时时间
     * @return 取值：为0说明接收到数据；为-2说明接收异常，则需要重新发送所需数据再重新接收。
     * @throws SDKException
     */
    public int SSLReceive(byte[] result, int data_Size, long timeOut) throws SDKException {
        int ret = GMSSL_RECEIVE_OK;
        // The result of stopSession only decides whether to poll. The copy below runs either way,
        // and timeOut is not read.
        if (SecureChannel.getInstance().stopSession()) {
            SecureChannel.getInstance().pollEvents();
        }
        // A data_Size larger than result, or than the payload that came (none came: null),
        // returns OTHER_EXCEPTION without copying. Otherwise the first data_Size bytes of the
        // payload are copied, and the payload is taken, so that it is not returned again.
        if (data_Size > result.length || receiveResult == null || data_Size > receiveResult.length) {
            ret = GMSSL_RECEIVE_OTHER_EXCEPTION;
        } else {
            // For example, a 20-byte payload read with data_Size 8 into a 16-byte result copies 8
            // bytes; the other 12 are discarded when the payload is cleared.
            System.arraycopy(receiveResult, 0, result, 0, data_Size);
            receiveResult = null;
        }
        return ret;
    }

    @Override
    public void onInitResultCallback(boolean isSuccess) {
        // SSLConnection reads this flag after pollEvents.
        isInitSucc = isSuccess;
    }

    @Override
    public void onSendResultCallback(byte[] data) {
        if (transceiver != null) {
            transceiver.send(data);
        }
    }

    @Override
    public void onReceiveResultCallback(byte[] data) {
        // A second delivery before SSLReceive overwrites the first.
        receiveResult = data;
    }

    @Override
    public boolean onSendCallback(byte[] data) {
        // The return value reflects only whether a transceiver is set, not whether its send
        // succeeded.
        boolean isSendSuccess = false;
        if (transceiver != null) {
            isSendSuccess = true;
            transceiver.send(data);
        }
        return isSendSuccess;
    }

    @Override
    public void onReceiveCallback(int length, byte[] data) {
        if (transceiver != null) {
            transceiver.read(data, length, 30);
        }
    }

    /**
     * 读取输入流的全部内容；读取出错时返回整个缓冲区
     */
    private byte[] getUpdateData(InputStream inputStream) {

        byte[] result = null;
        // The fixed buffer holds 1,024,000 bytes; a longer stream makes arraycopy throw
        // IndexOutOfBoundsException, which this catch does not handle.
        byte[] content = new byte[1024 * 1000];
        int total = 0;
        int len = 0;
        try {
            while (len != -1) {
                byte[] data = new byte[1024];
                len = inputStream.read(data, 0, data.length);
                if (len > 0) {
                    System.arraycopy(data, 0, content, total, len);
                    total += len;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // This returns the full buffer with zero bytes past total, and the stream is not
            // closed on this path.
            return content;
        }
        // An empty file yields a zero-length array, which is not null, so the setters still send
        // it.
        result = new byte[total];
        System.arraycopy(content, 0, result, 0, total);
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

}
