package com.evretec.smartposapi.gmalgorithm;

/**
 * 应用提供的数据收发通道：GMSSL经它在K21与服务器之间传递字节（如一个TCP连接）
 */
public interface IDataTransceiver {

    /**
     * Sends bytes to the server.
     *
     * @param data the bytes
     */
    void send(byte[] data);

    /**
     * Reads bytes from the server.
     *
     * @param data       receives them
     * @param len        how many bytes to read
     * @param timeoutSec how long to wait, in seconds
     * @return the count read
     */
    int read(byte[] data, int len, int timeoutSec);
}
