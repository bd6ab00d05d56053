package com.evretec.smartposapi.gmalgorithm;

/**
 * SM2密钥对：公钥为点P的x、y坐标（各32字节），私钥32字节
 */
public class SM2KeyPair {

    private byte[] publicKey;
    private byte[] privateKey;

    /**
     * @return the public key, x followed by y (64 bytes)
     */
    public byte[] getPublicKey() {
        return publicKey;
    }

    /**
     * @param publicKey x followed by y (64 bytes)
     */
    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * @return the private key d (32 bytes)
     */
    public byte[] getPrivateKey() {
        return privateKey;
    }

    /**
     * @param privateKey the private key d (32 bytes)
     */
    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }
}
