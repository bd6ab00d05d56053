/*
 * Exchanges length-prefixed messages with a server over one TCP socket. connect opens the socket
 * and wraps its streams. send writes a frame made of a two-byte length head from
 * BytesUtil.shortToBytes and the body, optionally followed by a file's bytes, and receive reads
 * one frame back. The socket and both streams are shared fields that close sets to null, and
 * receive always calls close, so each exchange runs connect, send, receive, and the next exchange
 * needs another connect.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;

import com.evretec.utils.StringUtil;
import com.evretec.utils.log4j.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ConnectionHelper {
    private final Logger logger = Logger.getLogger(ConnectionHelper.class);

    private Socket socket;
    private String ip;
    private int port;
    /**
     * In milliseconds, used both as the connect timeout and as the read timeout through
     * setSoTimeout.
     */
    private int timeout;
    private DataOutputStream output;
    private DataInputStream input;
    private Context context;

    public ConnectionHelper(String ip, int port, int timeout, Context context) {
        super();
        this.ip = ip;
        this.port = port;
        this.timeout = timeout;
        this.context = context;
    }

    /**
     * Returns false instead of throwing when the address cannot be reached or the timeout runs
     * out, closing whatever was half opened. On success input and output are set, which send and
     * receive check before doing anything.
     */
    public synchronized boolean connect() throws Exception {
        try {
            InetSocketAddress sockAddr = new InetSocketAddress(ip, port);
            logger.info("" + ip + "" + port + "");
            socket = new Socket();
            socket.setSoTimeout(timeout);
            socket.connect(sockAddr, timeout);
            if (socket != null && socket.isConnected()) {
                input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                // Both streams are buffered, so output only reaches the socket after flush, which
                // each send calls.
                output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                return true;
            }
            close();
            logger.error("");
            return false;
        } catch (Exception e) {
            close();
            logger.error("连接服务平台发生异常", e);
            return false;
        }
    }

    /**
     * 功能描述: 接受报文
     */
    public byte[] receive() {
        byte[] bytes = null;
        try {
            if (input == null) {
                return bytes;
            }
            // The head is MSG_HEAD_LEN (two) bytes, and BytesUtil.getShort turns it into the body
            // length that sizes the result array.
            byte[] head = new byte[Constant.MSG_HEAD_LEN];
            input.readFully(head); // 先读取固定长度的报文头
            logger.info("总报文长度：" + StringUtil.byte2HexStr(head));
            int len = BytesUtil.getShort(head);// 根据总报文长度，读取实际报文长度
            logger.info("预计接收的有效报文长度：" + len);
            bytes = new byte[len];

            // -- 报文内容可能过长，循环读取
            if (len >= Constant.BUFFER_SIZE) {
                // For bodies of BUFFER_SIZE bytes or more, reads in chunks of at most 1024 and
                // never past len: for len 3000 the reads ask for 1024, 1024 and then 952 bytes,
                // and since read may return fewer, offset tracks how much has arrived.
                int offset = 0;
                byte[] cache = new byte[Constant.BUFFER_SIZE];
                int size = 0;
                while (offset < len && (size = input.read(cache, 0, Math.min(cache.length, len - offset))) != -1) {
                    System.arraycopy(cache, 0, bytes, offset, size);
                    offset += size;
                }
            } else {
                // 开始获取正文内容
                input.readFully(bytes);
                logger.info(bytes.length);
            }
            logger.info("实际接收的报文长度：" + bytes.length + "实际接收的报文内容：" + StringUtil.byte2HexStr(bytes));
        } catch (Exception e) {
            // Any read failure, including a read timeout, yields null.
            logger.error("Socket接受报文异常", e);
            bytes = null;
        } finally {
            // The connection is closed after every receive, whether it succeeded or not.
            close();
        }
        return bytes;
    }

    /**
     * 功能描述: 发送报文
     */
    public boolean send(byte[] msg, String name) throws Exception {
        // Without a successful connect, or after close, nothing is sent.
        if (output == null) {
            return false;
        }
        try {
            // 对发送报文进行组包
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The head counts only msg, and the logged length subtracts the head again to give the
            // body size.
            baos.write(BytesUtil.shortToBytes(msg.length));
            baos.write(msg);
            byte[] bytes = baos.toByteArray();
            baos.close();
            output.write(bytes);
            output.flush();
            logger.info("" + name + "" + (bytes.length - Constant.MSG_HEAD_LEN) + "" + StringUtil.byte2HexStr(bytes));
        } catch (Exception e) {
            // A write failure closes the connection, so later sends return false until connect is
            // called again.
            close();
            logger.error("Socket发送请求异常", e);
            return false;
        }
        return true;
    }

    /**
     * 功能描述: 发送报文
     */
    public boolean send(byte[] msg, String name, File file) throws Exception {
        if (output == null) {
            return false;
        }
        try {
            // 对发送报文进行组包
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The head still counts only msg, and the whole file is read into memory and appended
            // after it: a 10-byte msg and a 100-byte file send 112 bytes with a head of 10.
            baos.write(BytesUtil.shortToBytes(msg.length));
            baos.write(msg);
            FileInputStream fileInputStream = new FileInputStream(file);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = fileInputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            fileInputStream.close();
            byteArrayOutputStream.close();
            baos.write(byteArrayOutputStream.toByteArray());
            byte[] bytes = baos.toByteArray();
            baos.close();
            output.write(bytes);
            output.flush();
            logger.info("" + name + "" + (bytes.length - Constant.MSG_HEAD_LEN) + "" + StringUtil.byte2HexStr(bytes));
        } catch (Exception e) {
            close();
            logger.error("Socket发送请求异常", e);
            return false;
        }
        return true;
    }

    /**
     * 功能描述: 关闭网络
     */
    public boolean close() {
        // Closes input, output and socket in that order and sets each field to null, so repeated
        // calls do nothing more. If a close throws, the later ones are skipped and false is
        // returned.
        try {
            if (input != null) {
                input.close();
                input = null;
            }
            if (output != null) {
                output.close();
                output = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
            logger.error("", e);
            return false;
        }
        return true;
    }
}
