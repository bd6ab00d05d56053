package com.evretec.smartposapi.gmalgorithm;

/**
 * 国密SSL通道事件回调：SecureChannel收到K21的事件后调用（GMSSL实现）
 */
public interface GMSSLK21MainModeCallback {

    /**
     * The handshake ended (event 03).
     *
     * @param isSuccess whether the K21 and the server agreed on the session keys
     */
    void onInitResultCallback(boolean isSuccess);

    /**
     * The K21 encrypted application data for the server (event 05).
     *
     * @param data the bytes to pass to the server
     */
    void onSendResultCallback(byte[] data);

    /**
     * The K21 decrypted data that came from the server (event 07).
     *
     * @param data the plain data for the application
     */
    void onReceiveResultCallback(byte[] data);

    /**
     * The K21 has bytes for the server during the handshake (event 09).
     *
     * @param data the bytes to pass to the server
     * @return whether they could be passed on
     */
    boolean onSendCallback(byte[] data);

    /**
     * The K21 wants bytes from the server (event 0A).
     *
     * @param length how many bytes to read
     * @param data   receives them
     */
    void onReceiveCallback(int length, byte[] data);
}
