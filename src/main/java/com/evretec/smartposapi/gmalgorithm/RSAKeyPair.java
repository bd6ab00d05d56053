package com.evretec.smartposapi.gmalgorithm;

/**
 * RSA密钥对（K21 2A 0D）：模数N、公钥指数e、私钥指数d及CRT分量，均为大端无符号字节
 */
public class RSAKeyPair {

    private byte[] publicKey;
    private byte[] privateKey;
    private byte[] publicKeyExponent;
    private byte[] privateKeyFactor1;
    private byte[] privateKeyFactor2;
    private byte[] privateKeyExponent1;
    private byte[] privateKeyExponent2;
    private byte[] CRTCoefficient;

    /**
     * @return the modulus N
     */
    public byte[] getPublicKey() {
        return publicKey;
    }

    /**
     * @param publicKey the modulus N
     */
    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * @return the private exponent d
     */
    public byte[] getPrivateKey() {
        return privateKey;
    }

    /**
     * @param privateKey the private exponent d
     */
    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * @return the public exponent e (3 bytes, e.g. 01 00 01)
     */
    public byte[] getPublicKeyExponent() {
        return publicKeyExponent;
    }

    /**
     * @param publicKeyExponent the public exponent e (3 bytes)
     */
    public void setPublicKeyExponent(byte[] publicKeyExponent) {
        this.publicKeyExponent = publicKeyExponent;
    }

    /**
     * @return the prime p
     */
    public byte[] getPrivateKeyFactor1() {
        return privateKeyFactor1;
    }

    /**
     * @param privateKeyFactor1 the prime p
     */
    public void setPrivateKeyFactor1(byte[] privateKeyFactor1) {
        this.privateKeyFactor1 = privateKeyFactor1;
    }

    /**
     * @return the prime q
     */
    public byte[] getPrivateKeyFactor2() {
        return privateKeyFactor2;
    }

    /**
     * @param privateKeyFactor2 the prime q
     */
    public void setPrivateKeyFactor2(byte[] privateKeyFactor2) {
        this.privateKeyFactor2 = privateKeyFactor2;
    }

    /**
     * @return dp = d mod (p-1)
     */
    public byte[] getPrivateKeyExponent1() {
        return privateKeyExponent1;
    }

    /**
     * @param privateKeyExponent1 dp = d mod (p-1)
     */
    public void setPrivateKeyExponent1(byte[] privateKeyExponent1) {
        this.privateKeyExponent1 = privateKeyExponent1;
    }

    /**
     * @return dq = d mod (q-1)
     */
    public byte[] getPrivateKeyExponent2() {
        return privateKeyExponent2;
    }

    /**
     * @param privateKeyExponent2 dq = d mod (q-1)
     */
    public void setPrivateKeyExponent2(byte[] privateKeyExponent2) {
        this.privateKeyExponent2 = privateKeyExponent2;
    }

    /**
     * @return qinv = q^-1 mod p
     */
    public byte[] getCRTCoefficient() {
        return CRTCoefficient;
    }

    /**
     * @param CRTCoefficient qinv = q^-1 mod p
     */
    public void setCRTCoefficient(byte[] CRTCoefficient) {
        this.CRTCoefficient = CRTCoefficient;
    }
}
