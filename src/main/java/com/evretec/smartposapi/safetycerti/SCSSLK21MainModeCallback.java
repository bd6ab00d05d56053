package com.evretec.smartposapi.safetycerti;

/**
 * K21主模式回调：K21执行交易（签到、消费、PIN测试、密码请求）时经应用与服务器通信
 * <p>SSLCommand.dealK21MainMode calls it for each request the K21 makes, until the K21 reports
 * the transaction's result.
 */
public interface SCSSLK21MainModeCallback {

    /**
     * The K21 has bytes for the server.
     *
     * @param data the bytes to pass to the server
     * @return whether they could be passed on
     */
    boolean onSendCallback(byte[] data);

    /**
     * The K21 wants bytes from the server.
     *
     * @param length how many bytes to read
     * @param data   receives them
     */
    void onReceiveCallback(int length, byte[] data);

    /**
     * The K21 ended the transaction.
     *
     * @param isSuccess whether the server approved it
     * @param data      the rest of the server's answer
     */
    void onResultCallback(boolean isSuccess, byte[] data);
}
