/*
 * Wraps a security command channel for key management on the terminal: creating and reading key
 * pairs, deleting keys, running private-key operations, reading or writing certificate access
 * data, and exporting or importing RSA CRT private keys. Each method forwards its arguments to the
 * single SafetyCertCommand instance. Where a method parses the reply, byte 0 is a status code and
 * the fields after it each start with two length bytes, walked with one running index. Replies of
 * three bytes or fewer are not parsed. Export puts a zero byte in front of each RSA number and
 * import strips one, so BigInteger values stay positive both ways.
 */
package com.evretec.smartposapi.safetycerti;

import com.evretec.command.security.SafetyCertCommand;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.terminal.AccessResult;
import com.evretec.smartposapi.terminal.OperationResult;
import com.evretec.smartposapi.terminal.PbpvKeyPair;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;

import java.math.BigInteger;
import java.security.spec.RSAPrivateCrtKeySpec;

public class SafetyCertification {

    /**
     * Lazily created shared instance; the class holds no other state, so every caller gets the
     * same wrapper.
     */
    private static SafetyCertification self = null;

    /**
     * Private, so instances come only from getInstance.
     */
    private SafetyCertification() {

    }

    public static SafetyCertification getInstance() {

        // Checked once without the lock so later calls skip synchronization, and again inside the
        // lock so two threads racing on the first call do not both construct an instance.
        if (self == null) {
            synchronized (SafetyCertification.class) {
                if (self == null) {
                    self = new SafetyCertification();
                }
            }
        }
        return self;
    }

    /**
     * Algorithm identifier SM2
     */
    public static final byte ALGORITHM_IDENTIFIER_SM2 = 0x01;
    /**
     * Algorithm identifier RSA
     */
    public static final byte ALGORITHM_IDENTIFIER_RSA = 0x02;
    /**
     * Access mode set
     */
    public static final byte ACCESSMODE_SET = 0x00;
    /**
     * Access mode get
     */
    public static final byte ACCESSMODE_GET = 0x01;
    /**
     * RSA key calculation method crt
     */
    public static final byte CALCULATIONMODE_CRT = 0x00;
    /**
     * RSA key calculation method std
     */
    public static final byte CALCULATIONMODE_STD = 0x01;

    /**
     * create a key pair
     *
     * @param aid        Algorithm identifier SM2:0x01 RSA:0x02
     * @param pkModLen   The number of bytes of the public key modulus
     * @param keyName    the key's name
     * @return    true if the terminal answered with status 0
     * @throws SDKException exception if send failed
     */
    public boolean createKeyPair(byte aid, int pkModLen, byte[] keyName) throws SDKException {
        // The cast keeps only the low 16 bits of pkModLen, so a 256-byte modulus becomes the short
        // 0x0100 before it is turned into two bytes.
        byte[] pkModLenBytes = StringUtil.shortToByteArrayTwo((short) pkModLen);
        byte[] resp = SafetyCertCommand.getInstance().createKeyPair(aid, pkModLenBytes, keyName);
        // Success needs a non-empty reply whose first byte is status 0; a null or empty reply and
        // any nonzero status both give false.
        if (resp != null && resp.length > 0 && resp[0] == 0) {
            return true;
        }
        return false;
    }

    /**
     * delete saved private key
     *
     * @param aid key identifier
     * @return whether the key was deleted or not
     * @throws SDKException exception if send failed
     */
    public boolean deletePrivateKey(byte[] aid) throws SDKException {
        return SafetyCertCommand.getInstance().deletePrivateKey(aid);
    }


    /**
     * Get the public key corresponding to the private key
     *
     * @param aid      algorithm identifier
     * @param keyName  the key's name
     * @return the key pair; only the status is set if the terminal reported an error
     * @throws SDKException exception if send failed
     */
    public PbpvKeyPair getKeyPair(byte aid, byte[] keyName) throws SDKException {
        byte[] resp = SafetyCertCommand.getInstance().getKeyPair(aid, keyName);
        // The key pair is returned even on failure; if the reply is null or at most three bytes
        // long, no field is set, not even the status.
        PbpvKeyPair keyPair = new PbpvKeyPair();
        int index = 0;
        if (resp != null && resp.length > 3) {
            byte RespCode = resp[index++];
            // A nonzero status ends parsing at once, with only the status filled in.
            if (RespCode != 0) {
                keyPair.setStatus(RespCode);
                return keyPair;
            }
            // The public exponent has a fixed width of three bytes, so 65537 would arrive as 01 00
            // 01.
            byte[] PublicKeyExponent = new byte[3];
            System.arraycopy(resp, index, PublicKeyExponent, 0, PublicKeyExponent.length);
            index += PublicKeyExponent.length;
            keyPair.setPublicKeyExponent(PublicKeyExponent);
            //公钥模的总长度
            byte PublicKeyModLenHigh = resp[index++];
            byte PublicKeyModLenLow = resp[index++];
            // The modulus-length field is itself variable: two length bytes, then that many bytes
            // holding the length as text digits, which Integer.valueOf parses. Four bytes spelling
            // 2048 give 2048, and non-digit text throws NumberFormatException.
            int PublicKeyModLen = LengthUtil.llvar2Len(PublicKeyModLenHigh, PublicKeyModLenLow);
            // A zero length skips the field, leaving the modulus length unset on the key pair.
            if (PublicKeyModLen > 0) {
                byte[] bytes = new byte[PublicKeyModLen];
                System.arraycopy(resp, index, bytes, 0, bytes.length);
                index += bytes.length;
                keyPair.setPublicKeyModelLength(Integer.valueOf(StringUtil.byteToGBK(bytes)));
            }
            byte PublicKeyLenHigh = resp[index++];
            byte PublicKeyLenLow = resp[index++];
            // The public key is the last field, so the index is not advanced after copying it, and
            // any bytes after it are ignored.
            int PublicKeyLen = LengthUtil.llvar2Len(PublicKeyLenHigh, PublicKeyLenLow);
            if (PublicKeyLen > 0) {
                byte[] bytes = new byte[PublicKeyLen];
                System.arraycopy(resp, index, bytes, 0, PublicKeyLen);
                keyPair.setPublicKey(bytes);
            }
        }
        return keyPair;
    }


    /**
     * use the private key to process input data
     *
     * @param aid      algorithm identifier
     * @param calcMode calculation mode
     * @param keyidx   key index
     * @param indata   input data
     * @return status and output data
     * @throws SDKException exception if send failed
     */
    public OperationResult privateKeyOperation(byte aid, byte calcMode, byte[] keyidx, byte[] indata) throws SDKException {
        byte[] resp = SafetyCertCommand.getInstance().privateKeyOperation(aid, calcMode, keyidx, indata);
        OperationResult result = new OperationResult();
        int index = 0;
        // The status is stored whatever its value, and the data is copied even when the status is
        // nonzero, so callers must check the status before trusting the data.
        if (resp != null && resp.length > 3) {
            byte RespCode = resp[index++];
            result.setStatus(RespCode);
            byte respLenHigh = resp[index++];
            byte respLenLow = resp[index++];
            int respLen = LengthUtil.llvar2Len(respLenHigh, respLenLow);
            byte[] data = new byte[respLen];
            // System.arraycopy throws IndexOutOfBoundsException if the declared length exceeds the
            // bytes after the three-byte header, for example length 10 with only 6 bytes left.
            System.arraycopy(resp, index, data, 0, respLen);
            result.setData(data);
        }
        return result;
    }

    /**
     * access control of the certificate
     *
     * @param accessMode 0x00:set 0x01:get
     * @param predicate  access data
     * @param keyidx     KeyIndex
     * @return AccessResult
     * @throws SDKException exception if send failed
     */
    public AccessResult certificateAccess(byte accessMode, byte[] predicate, byte[] keyidx) throws SDKException {


        byte[] resp = SafetyCertCommand.getInstance().certificateAccess(accessMode, predicate, keyidx);
        AccessResult result = new AccessResult();
        int index = 0;
        // Same layout as the private-key reply: a status byte, two length bytes, then the data; a
        // reply of three bytes or fewer yields a result with neither status nor data set.
        if (resp != null && resp.length > 3) {
            byte RespCode = resp[index++];
            result.setStatus(RespCode);
            byte respLenHigh = resp[index++];
            byte respLenLow = resp[index++];
            int respLen = LengthUtil.llvar2Len(respLenHigh, respLenLow);
            byte[] data = new byte[respLen];
            System.arraycopy(resp, index, data, 0, respLen);
            result.setData(data);
        }
        return result;
    }

    /**
     * Get the length of the private key modulus.
     *
     * @param aid key identifier
     * @return the modulus length
     * @throws SDKException exception if send failed
     */
    public int getPrivateKeyModelLength(byte[] aid) throws SDKException {
        return SafetyCertCommand.getInstance().getPrivateKeyModelLength(aid);
    }

    /**
     * Get rsa private key
     *
     * @param aid key identifier
     * @return the key, or null if it could not be read
     * @throws SDKException exception if send failed
     */
    public RSAPrivateCrtKeySpec getRsaPrivateCrtKey(byte[] aid) throws SDKException {
        // The algorithm identifier is always RSA here, whichever key aid names.
        byte[] resp = SafetyCertCommand.getInstance().readRsaPrivateKey(ALGORITHM_IDENTIFIER_RSA, aid);
        int index = 0;
        if (resp != null && resp.length > 3) {
            byte RespCode = resp[index++];
            // A nonzero status is logged and gives null, so null covers both a short reply and an
            // error status.
            if (RespCode != 0) {
                Log.d("SafetyCertification", "getStdRsaPrivateKey fail code:" + RespCode);
                return null;
            }
            byte[] Ed = null;

            // Fields follow in this order: private exponent, an unused field, modulus, public
            // exponent, p, q, the two prime exponents and the CRT coefficient, each as two length
            // bytes and then the value.
            byte[] privateKeyExponentLengthBytes = new byte[2];
            System.arraycopy(resp, index, privateKeyExponentLengthBytes, 0, privateKeyExponentLengthBytes.length);
            index += privateKeyExponentLengthBytes.length;
            int privateKeyExponentLength = LengthUtil.llvar2Len(privateKeyExponentLengthBytes[0], privateKeyExponentLengthBytes[1]);
            // The buffer is one byte longer and the copy starts at offset 1, leaving a leading
            // zero. BigInteger reads big-endian two's complement, so a modulus starting with 0xC3
            // would otherwise become negative.
            Ed = new byte[1 + privateKeyExponentLength];
            System.arraycopy(resp, index, Ed, 1, privateKeyExponentLength);
            index += privateKeyExponentLength;

            // this field is read but not used
            byte[] skippedLengthBytes = new byte[2];
            System.arraycopy(resp, index, skippedLengthBytes, 0, skippedLengthBytes.length);
            index += skippedLengthBytes.length;
            int skippedLength = LengthUtil.llvar2Len(skippedLengthBytes[0], skippedLengthBytes[1]);
            byte[] skipped = new byte[skippedLength];
            System.arraycopy(resp, index, skipped, 0, skippedLength);
            index += skipped.length;

            byte[] keyModLengthBytes = new byte[2];
            System.arraycopy(resp, index, keyModLengthBytes, 0, keyModLengthBytes.length);
            index += keyModLengthBytes.length;
            int keyModLength = LengthUtil.llvar2Len(keyModLengthBytes[0], keyModLengthBytes[1]);
            byte[] N = new byte[1 + keyModLength];
            System.arraycopy(resp, index, N, 1, keyModLength);
            index += keyModLength;

            byte[] publicKeyExponentLengthBytes = new byte[2];
            System.arraycopy(resp, index, publicKeyExponentLengthBytes, 0, publicKeyExponentLengthBytes.length);
            index += publicKeyExponentLengthBytes.length;
            int publicKeyExponentLength = LengthUtil.llvar2Len(publicKeyExponentLengthBytes[0], publicKeyExponentLengthBytes[1]);
            byte[] Ee = new byte[1 + publicKeyExponentLength];
            System.arraycopy(resp, index, Ee, 1, publicKeyExponentLength);
            index += publicKeyExponentLength;

            byte[] p = null;
            byte[] spLengthBytes = new byte[2];
            System.arraycopy(resp, index, spLengthBytes, 0, spLengthBytes.length);
            index += spLengthBytes.length;
            int spLength = LengthUtil.llvar2Len(spLengthBytes[0], spLengthBytes[1]);
            p = new byte[spLength + 1];
            System.arraycopy(resp, index, p, 1, spLength);
            // Adding p.length - 1 equals adding spLength, the same advance the other fields use.
            index += p.length - 1;

            byte[] q = null;
            byte[] sqLengthBytes = new byte[2];
            System.arraycopy(resp, index, sqLengthBytes, 0, sqLengthBytes.length);
            index += sqLengthBytes.length;
            int sqLength = LengthUtil.llvar2Len(sqLengthBytes[0], sqLengthBytes[1]);
            q = new byte[sqLength + 1];
            System.arraycopy(resp, index, q, 1, sqLength);
            index += q.length - 1;

            byte[] pe = null;
            byte[] dpLengthBytes = new byte[2];
            System.arraycopy(resp, index, dpLengthBytes, 0, dpLengthBytes.length);
            index += dpLengthBytes.length;
            int dpLength = LengthUtil.llvar2Len(dpLengthBytes[0], dpLengthBytes[1]);
            pe = new byte[dpLength + 1];
            System.arraycopy(resp, index, pe, 1, dpLength);
            index += pe.length - 1;

            byte[] qe = null;
            byte[] dqLengthBytes = new byte[2];
            System.arraycopy(resp, index, dqLengthBytes, 0, dqLengthBytes.length);
            index += dqLengthBytes.length;
            int dqLength = LengthUtil.llvar2Len(dqLengthBytes[0], dqLengthBytes[1]);
            qe = new byte[dqLength + 1];
            System.arraycopy(resp, index, qe, 1, dqLength);
            index += qe.length - 1;

            byte[] u = null;
            byte[] uLengthBytes = new byte[2];
            System.arraycopy(resp, index, uLengthBytes, 0, uLengthBytes.length);
            index += uLengthBytes.length;
            int uLength = LengthUtil.llvar2Len(uLengthBytes[0], uLengthBytes[1]);
            u = new byte[uLength + 1];
            // The coefficient is the last field, so the index is not advanced.
            System.arraycopy(resp, index, u, 1, uLength);


            // Arguments follow the RSAPrivateCrtKeySpec constructor order: modulus, public
            // exponent, private exponent, p, q, the prime exponents for p and q, then the CRT
            // coefficient.
            return new RSAPrivateCrtKeySpec(new BigInteger(N), new BigInteger(Ee), new BigInteger(Ed), new BigInteger(p), new BigInteger(q), new BigInteger(pe), new BigInteger(qe), new BigInteger(u));
        }
        return null;
    }

    /**
     * Load the private key calculation factor
     *
     * @param aid              RSA id
     * @param rsaPrivateCrtKey key to load
     * @return result code of the terminal
     * @throws SDKException exception if send failed
     */
    public int loadRsaPrivateCrtKey(byte[] aid, RSAPrivateCrtKeySpec rsaPrivateCrtKey) throws SDKException {

        // toByteArray gives the minimal big-endian two's-complement form, which has an extra
        // leading zero byte whenever the top bit of the highest magnitude byte is set; a 2048-bit
        // modulus therefore comes out as 257 bytes.
        byte[] Ed = rsaPrivateCrtKey.getPrivateExponent().toByteArray();
        byte[] N = rsaPrivateCrtKey.getModulus().toByteArray();
        byte[] Ee = rsaPrivateCrtKey.getPublicExponent().toByteArray();
        byte[] p = rsaPrivateCrtKey.getPrimeP().toByteArray();
        byte[] q = rsaPrivateCrtKey.getPrimeQ().toByteArray();
        byte[] pe = rsaPrivateCrtKey.getPrimeExponentP().toByteArray();
        byte[] qe = rsaPrivateCrtKey.getPrimeExponentQ().toByteArray();
        byte[] u = rsaPrivateCrtKey.getCrtCoefficient().toByteArray();
        // strip the leading sign byte added by BigInteger
        int EdOffset = 0;
        // For each number, offset 1 and a length one shorter drop that zero byte: 257 bytes become
        // offset 1 with length 256, while 65537 (01 00 01) keeps offset 0 and length 3. A zero
        // value serialises to the single byte 0 and so is passed as an empty slice.
        if (Ed[0] == 0) {
            EdOffset = 1;
        }
        int EdLength = Ed.length;
        if (Ed[0] == 0) {
            EdLength = EdLength - 1;
        }
        int NOffset = 0;
        if (N[0] == 0) {
            NOffset = 1;
        }
        int NLength = N.length;
        if (N[0] == 0) {
            NLength = NLength - 1;
        }
        int EeOffset = 0;
        if (Ee[0] == 0) {
            EeOffset = 1;
        }
        int EeLength = Ee.length;
        if (Ee[0] == 0) {
            EeLength = EeLength - 1;
        }
        int pOffset = 0;
        if (p[0] == 0) {
            pOffset = 1;
        }
        int pLength = p.length;
        if (p[0] == 0) {
            pLength = pLength - 1;
        }
        int qOffset = 0;
        if (q[0] == 0) {
            qOffset = 1;
        }
        int qLength = q.length;
        if (q[0] == 0) {
            qLength = qLength - 1;
        }
        int peOffset = 0;
        if (pe[0] == 0) {
            peOffset = 1;
        }
        int peLength = pe.length;
        if (pe[0] == 0) {
            peLength = peLength - 1;
        }
        int qeOffset = 0;
        if (qe[0] == 0) {
            qeOffset = 1;
        }
        int qeLength = qe.length;
        if (qe[0] == 0) {
            qeLength = qeLength - 1;
        }
        int uOffset = 0;
        if (u[0] == 0) {
            uOffset = 1;
        }
        int uLength = u.length;
        if (u[0] == 0) {
            uLength = uLength - 1;
        }

        // The numbers are sent in the order private exponent, modulus, public exponent, p, q, the
        // two prime exponents and the coefficient. The RSA identifier is fixed, and the terminal's
        // result code is returned unchanged.
        return SafetyCertCommand.getInstance().loadRsaPrivateCrtKey(ALGORITHM_IDENTIFIER_RSA, aid,
                ByteUtil.subBytes(Ed, EdOffset, EdLength),
                ByteUtil.subBytes(N, NOffset, NLength),
                ByteUtil.subBytes(Ee, EeOffset, EeLength),
                ByteUtil.subBytes(p, pOffset, pLength),
                ByteUtil.subBytes(q, qOffset, qLength),
                ByteUtil.subBytes(pe, peOffset, peLength),
                ByteUtil.subBytes(qe, qeOffset, qeLength),
                ByteUtil.subBytes(u, uOffset, uLength));


    }
}
