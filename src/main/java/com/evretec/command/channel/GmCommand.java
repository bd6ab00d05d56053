/*
 * Drives a connected terminal through two-byte command codes and fills the GMInfo, SM2KeyPair and
 * RSAKeyPair types with what it returns, behind one lazily created shared instance. Each method
 * packs its arguments into a request array of single bytes, fixed-size fields and length-prefixed
 * fields, using helpers inherited from AbstractCommand. It sends the command through the shared
 * Transfer instance and turns any response code other than the OK code into an SDKException. The
 * returned payload starts with a status byte, where 0 means success, followed by either fixed-size
 * fields or a two-byte length and its data. Calls are independent, and no state is kept between
 * them apart from the singleton.
 */
package com.evretec.command.channel;

import com.evretec.command.Transfer;
import com.evretec.command.AbstractCommand;
import com.evretec.command.TransferResult2;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.gmalgorithm.GMInfo;
import com.evretec.smartposapi.gmalgorithm.RSAKeyPair;
import com.evretec.smartposapi.gmalgorithm.SM2KeyPair;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;

/**
 * 国密接口
 */
public class GmCommand extends AbstractCommand {

    /**
     * Shared instance, created by the first getInstance call; the constructor is private, so
     * getInstance is the only way to obtain one.
     */
    private static GmCommand instance = null;
    private GmCommand(){

    }
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static GmCommand getInstance() {
        if(instance == null ){
            instance = new GmCommand();
        }
        return instance;
    }

    /**
     * Reads the terminal info block. The payload holds a status byte that must be 0, a two-byte
     * version length, the version bytes, a two-byte serial length and the serial bytes. A zero
     * length leaves the matching GMInfo field unset, and a non-zero status throws instead of
     * returning partial data.
     */
    public GMInfo  queryGMInfo() throws SDKException {
        byte []cmd = {0x1D,0x1A};
        TransferResult2 result = Transfer.getInstance().translate(cmd,null,2000,0);
        // Only the first entry of TERMINAL_CMD_RSP_CODE_OK is accepted; any other response code is
        // thrown as an SDKException carrying that code, before the payload is read.
        if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())){
            throw new SDKException(result.getRespCode());
        }
        // nPos must advance past every field in order, because the serial length is read directly
        // after the version bytes.
        int nPos = 0;
        byte [] params = result.getParams();
        GMInfo gmInfo = new GMInfo();
        byte flag = params[nPos++];
        if(flag != 0x00){
            throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER);
        }
        byte [] buf = new byte[2];
        buf[0] = params[nPos++];
        buf[1] = params[nPos++];
        // StringUtil.byte2HexStr turns the two length bytes into text, and Integer.valueOf parses
        // that text as a decimal number; text that is not all decimal digits raises
        // NumberFormatException.
        int version_len = Integer.valueOf(StringUtil.byte2HexStr(buf));
        if( version_len > 0){
            byte [] version = new byte[version_len];
            System.arraycopy(params,nPos,version,0,version.length);
            nPos += version.length;
            gmInfo.setGmVersion(StringUtil.byteToStr(version));
        }
        buf=new byte[2];
        buf[0] = params[nPos++];
        buf[1] = params[nPos++];
        int sn_len = Integer.valueOf(StringUtil.byte2HexStr(buf));
        if( sn_len > 0){
            byte [] sn = new byte[sn_len];
            System.arraycopy(params,nPos,sn,0,sn.length);
            nPos += sn.length;
            // Unlike the version, the serial number is stored through byte2HexStr rather than
            // byteToStr.
            gmInfo.setGmSN(StringUtil.byte2HexStr(sn));
        }

        return gmInfo;
    }
    /**
     * Sends the command with no payload. Success shows only in the response code, so this method
     * either returns true or throws; it never returns false.
     */
    public boolean enableGmMode() throws SDKException{
        byte []cmd = {0x2A,0x01};
        TransferResult2 result = Transfer.getInstance().translate(cmd,null,2000,0);
        if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())){
            throw new SDKException(result.getRespCode());
        }
        return true;
    }

    /**
     * The request is a flag byte, an algorithm type byte, then the public key and the data, each
     * as a length-prefixed field. The reply is a status byte, a two-byte length and that many
     * result bytes, which are returned.
     */
    public byte[] sm2Sign(byte flag, byte algorithm_type, byte [] public_key, byte [] signature_data) throws SDKException {
        byte []cmd = {0x2A,0x02};
        if(public_key == null || signature_data == null){
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        int nPos = 0;
        // The size is 1 byte for flag, 1 for type and 2 prefix bytes per field on top of the field
        // lengths; for example, a 64-byte key and 32-byte data give 64+32+6 = 102 bytes.
        byte [] params = new byte[public_key.length+signature_data.length+2+2+2];
        params[nPos++] = flag;
        params[nPos++] = algorithm_type;
        // appendLLVARBuffer returns the offset just past the field it wrote, and that offset feeds
        // the next append; the last append's return value is not needed.
        nPos = appendLLVARBuffer(params,nPos,public_key);
        appendLLVARBuffer(params,nPos,signature_data);

        TransferResult2 result = Transfer.getInstance().translate(cmd,params,10000,0);
        if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())){
            throw new SDKException(result.getRespCode());
        }
        params = result.getParams();

        // Data is returned only when the status is 0 and the array holds the whole declared
        // length. For example, if llvar2Len yields 32, at least 35 bytes (3 header bytes + 32) are
        // required. Every other shape gives null, not an exception.
        if(params!= null && params.length > 0 && params[0] == 0){
            if(params.length > 2){
                int len = LengthUtil.llvar2Len(params[1],params[2]);
                if(params.length >= len+3){
                    byte []sig = new byte[len];
                    System.arraycopy(params,3,sig,0,sig.length);
                    return sig;
                }
            }
        }
        return null;
    }

    /**
     * The payload is a status byte, then a 64-byte public key and a 32-byte private key, 97 bytes
     * in all. A non-zero status throws. A null, empty or shorter payload returns null.
     */
    public SM2KeyPair getSm2KeyPair() throws SDKException {
        byte []cmd = {0x2A,0x03};
        TransferResult2 result = Transfer.getInstance().translate(cmd,null,5000,0);
        if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())){
            throw new SDKException(result.getRespCode());
        }
        int nPos = 0;
        byte [] params = result.getParams();
        SM2KeyPair kekKeyPair =null;
        if(params != null && params.length > 0){
            if(params[0] != 0){
                throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER);
            }
            // Skips the status byte, so the key copies start at offset 1.
            nPos++;
            if(params.length>=97){
                byte[] publicKey = new byte[64];
                System.arraycopy(params, nPos, publicKey,0,publicKey.length);
                nPos+=publicKey.length;
                byte[] privateKey = new byte[32];
                System.arraycopy(params, nPos, privateKey,0,privateKey.length);
                nPos+=privateKey.length;

                kekKeyPair = new SM2KeyPair();
                kekKeyPair.setPrivateKey(privateKey);
                kekKeyPair.setPublicKey(publicKey);
            }
        }
        return kekKeyPair;
    }

    /**
     * Uses the same request sizing and reply parsing as sm2Sign and differs only in the command
     * code.
     */
    public byte[] sm2Encrypt(byte flag, byte algorithm_type, byte [] public_key, byte [] encrypt_data) throws SDKException {
        byte []cmd = {0x2A,0x04};
        if(public_key == null || encrypt_data == null){
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        int nPos = 0;
        byte [] params = new byte[public_key.length+encrypt_data.length+2+2+2];
        params[nPos++] = flag;
        params[nPos++] = algorithm_type;
        nPos = appendLLVARBuffer(params,nPos,public_key);
        appendLLVARBuffer(params,nPos,encrypt_data);

        TransferResult2 result = Transfer.getInstance().translate(cmd,params,10000,0);
        if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())){
            throw new SDKException(result.getRespCode());
        }
        params = result.getParams();

        if(params!= null && params.length > 0 && params[0] == 0){
            if(params.length > 2){
                int len = LengthUtil.llvar2Len(params[1],params[2]);
                if(params.length >= len+3){
                    byte []sig = new byte[len];
                    System.arraycopy(params,3,sig,0,sig.length);
                    return sig;
                }
            }
        }
        return null;
    }

    /**
     * Sends four length-prefixed fields in the order private key, data, user id, user param, with
     * 2 prefix bytes added per field when sizing. The result is a fixed 64 bytes after the status
     * byte, with no length prefix.
     */
    public byte[] getSm2Signature(byte []private_key, byte [] signature_data, byte[] userId, byte []user_param) throws SDKException {
        byte []cmd = {0x2A,0x05};
        if(private_key == null || user_param == null || userId == null || signature_data == null){
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        int nPos = 0;
        byte [] params = new byte[user_param.length+private_key.length+signature_data.length+userId.length+2+2+2+2];
        nPos = appendLLVARBuffer(params,nPos, private_key);

        nPos = appendLLVARBuffer(params,nPos,signature_data);

        nPos = appendLLVARBuffer(params,nPos,userId);

        appendLLVARBuffer(params,nPos,user_param);

        TransferResult2 result = Transfer.getInstance().translate(cmd,params,10000,0);
        if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())){
            throw new SDKException(result.getRespCode());
        }
        params = result.getParams();

        if(params != null && params.length > 0 && params[0] == 0){
            // At least 65 bytes (status + 64) are required; any extra bytes are ignored, and a
            // shorter or failed reply yields null.
            if(params.length > 64){
                byte []sig = new byte[64];
                System.arraycopy(params,1,sig,0,sig.length);
                return sig;
            }
        }
        return null;
    }

    /**
     * Sends the public key, then the user data, as two length-prefixed fields. The reply is parsed
     * like getSm2Signature: 64 bytes taken from offset 1.
     */
    public byte[] sm2Digest(byte[] public_key,byte[] user_data) throws SDKException {
        byte []cmd = {0x2A,0x06};
        if(user_data == null || public_key == null){
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        int nPos = 0;
        byte [] params = new byte[user_data.length+public_key.length+2+2];
        nPos = appendLLVARBuffer(params,nPos, public_key);

        appendLLVARBuffer(params,nPos,user_data);

        TransferResult2 result = Transfer.getInstance().translate(cmd,params,10000,0);
        if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())){
            throw new SDKException(result.getRespCode());
        }
        params = result.getParams();

        if(params != null && params.length > 0 && params[0] == 0){
            if(params.length > 64){
                byte []sig = new byte[64];
                System.arraycopy(params,1,sig,0,sig.length);
                return sig;
            }
        }
        return null;
    }

    /**
     * Sends five length-prefixed fields in the order public key, hash, signer id, signature,
     * signature param, which differs from the parameter order. The result is true only when the
     * status byte is 0.
     */
    public boolean verifySignature(byte[]  public_key, byte[] hash_data, byte[] signer_id, byte[] signature_data, byte [] signature_param ) throws SDKException {
        byte []cmd = {0x2A,0x07};
        if(public_key == null ||  signature_param == null ||
                hash_data == null || signer_id == null || signature_data == null){
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        int nPos = 0;
        byte [] params = new byte[hash_data.length+signer_id.length+signature_data.length+signature_param.length+public_key.length+2+2+2+2+2];

        nPos = appendLLVARBuffer(params,nPos, public_key);

        nPos = appendLLVARBuffer(params,nPos, hash_data);

        nPos = appendLLVARBuffer(params,nPos,signer_id);

        nPos = appendLLVARBuffer(params,nPos,signature_data);

        appendLLVARBuffer(params,nPos,signature_param);


        TransferResult2 result = Transfer.getInstance().translate(cmd,params,10000,0);
        if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())){
            throw new SDKException(result.getRespCode());
        }
        params = result.getParams();

        // A null or empty payload counts as a failed check and returns false; only a non-OK
        // response code throws.
        return params!= null && params.length > 0 && params[0] == 0;
    }

    /**
     * Sends the fields in the order MAC data, key, session key and uses the same boolean rule as
     * verifySignature.
     */
    public boolean verifyMac(byte []mac_data, byte[]key,   byte[] session_key ) throws SDKException {
        byte []cmd = {0x2A,0x08};
        if(mac_data == null ||  session_key == null ||
                key == null ){
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        int nPos = 0;
        byte [] params = new byte[mac_data.length+key.length+session_key.length+2+2+2];

        nPos = appendLLVARBuffer(params,nPos, mac_data);


        nPos = appendLLVARBuffer(params,nPos, key);


        appendLLVARBuffer(params,nPos, session_key);


        TransferResult2 result = Transfer.getInstance().translate(cmd,params,10000,0);
        if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())){
            throw new SDKException(result.getRespCode());
        }
        params = result.getParams();

        return params!= null && params.length > 0 && params[0] == 0;
    }

    /**
     * The request order here is session key, encrypted data, key, which differs from verifyMac.
     * The reply is length-prefixed data starting at offset 3.
     */
    public byte[] decryptData(byte []session_key, byte[] encrypt_data, byte[] key) throws SDKException {
        byte []cmd = {0x2A,0x09};
        if(encrypt_data == null ||  session_key == null ||
                key == null ){
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        int nPos = 0;
        byte [] params = new byte[encrypt_data.length+key.length+session_key.length+2+2+2];

        nPos = appendLLVARBuffer(params,nPos, session_key);


        nPos = appendLLVARBuffer(params,nPos, encrypt_data);

        appendLLVARBuffer(params,nPos, key);

        TransferResult2 result = Transfer.getInstance().translate(cmd,params,10000,0);
        if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())){
            throw new SDKException(result.getRespCode());
        }
        params = result.getParams();

        if(params!= null && params.length > 0 && params[0] == 0){
            if(params.length > 2){
                int len = LengthUtil.llvar2Len(params[1],params[2]);
                if(params.length >= len+3){
                    byte []sig = new byte[len];
                    System.arraycopy(params,3,sig,0,sig.length);
                    return sig;
                }
            }
        }
        return null;
    }

    public byte[] hashData(byte[] hash_data ) throws SDKException {
        byte []cmd = {0x2A,0x0A};
        if(hash_data == null ){
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        int nPos = 0;
        // The request is the input plus 2 prefix bytes; for example, 10 input bytes make a 12-byte
        // request.
        byte [] params = new byte[hash_data.length+2];

        appendLLVARBuffer(params,nPos, hash_data);

        TransferResult2 result = Transfer.getInstance().translate(cmd,params,10000,0);
        if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())){
            throw new SDKException(result.getRespCode());
        }
        params = result.getParams();

        if(params!= null && params.length > 0 && params[0] == 0){
            if(params.length > 2){
                int len = LengthUtil.llvar2Len(params[1],params[2]);
                if(params.length >= len+3){
                    byte []sig = new byte[len];
                    System.arraycopy(params,3,sig,0,sig.length);
                    return sig;
                }
            }
        }
        return null;
    }

    /**
     * The request is flag, mode, then key, IV and data as length-prefixed fields. The four extra
     * 2s cover the flag and mode bytes plus 2 prefix bytes for each of the three fields.
     */
    public byte[] sm4Encrypt(byte flag,byte mode,byte[] sm4_key, byte[] iv, byte[] encrypt_data) throws SDKException {
        byte []cmd = {0x2A,0x0B};
        if(iv == null ||  sm4_key == null ||
                encrypt_data == null ){
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        int nPos = 0;
        byte [] params = new byte[iv.length+encrypt_data.length+sm4_key.length+2+2+2+2];

        params[nPos++] = flag;
        params[nPos++] = mode;

        nPos = appendLLVARBuffer(params,nPos, sm4_key);


        nPos = appendLLVARBuffer(params,nPos, iv);

        appendLLVARBuffer(params,nPos, encrypt_data);


        TransferResult2 result = Transfer.getInstance().translate(cmd,params,10000,0);
        if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())){
            throw new SDKException(result.getRespCode());
        }
        params = result.getParams();

        if(params!= null && params.length > 0 && params[0] == 0){
            if(params.length > 2){
                int len = LengthUtil.llvar2Len(params[1],params[2]);
                if(params.length >= len+3){
                    byte []sig = new byte[len];
                    System.arraycopy(params,3,sig,0,sig.length);
                    return sig;
                }
            }
        }
        return null;
    }

    /**
     * Like sm4Encrypt but without the flag and mode bytes, so the buffer has only 6 extra bytes,
     * for the three prefixes.
     */
    public byte[] sm4Decrypt(byte[] sm4_key, byte[] iv, byte[] encrypt_data) throws SDKException {
        byte []cmd = {0x2A,0x0C};
        if(iv == null ||  sm4_key == null ||
                encrypt_data == null ){
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        int nPos = 0;
        byte [] params = new byte[iv.length+encrypt_data.length+sm4_key.length+2+2+2];

        nPos = appendLLVARBuffer(params,nPos, sm4_key);


        nPos = appendLLVARBuffer(params,nPos, iv);

        appendLLVARBuffer(params,nPos, encrypt_data);


        TransferResult2 result = Transfer.getInstance().translate(cmd,params,10000,0);
        if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())){
            throw new SDKException(result.getRespCode());
        }
        params = result.getParams();

        if(params!= null && params.length > 0 && params[0] == 0){
            if(params.length > 2){
                int len = LengthUtil.llvar2Len(params[1],params[2]);
                if(params.length >= len+3){
                    byte []sig = new byte[len];
                    System.arraycopy(params,3,sig,0,sig.length);
                    return sig;
                }
            }
        }
        return null;
    }

    /**
     * modulus_len is sent unchanged as the whole request payload. The reply is a status byte, a
     * 3-byte public exponent and then seven length-prefixed fields read in sequence.
     */
    public RSAKeyPair getRsaKeyPair(byte[] modulus_len) throws SDKException {

        byte []cmd = {0x2A,0x0D};
        if(modulus_len == null){
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        TransferResult2 result = Transfer.getInstance().translate(cmd,modulus_len,10000,0);
        if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())){
            throw new SDKException(result.getRespCode());
        }
        int nPos = 0;
        byte [] params = result.getParams();
        RSAKeyPair rsaKeyPair =null;
        if(params != null && params.length > 0 && params[0] == 0){
            nPos++;
            // A length above 3 guarantees that bytes 1 to 3 exist for the exponent copy.
            if(params.length > 3){
                byte []pub_exp = new byte[3];
                System.arraycopy(params,nPos,pub_exp,0,pub_exp.length);
                nPos+=pub_exp.length;
                if(params.length>5){
                    // Each getLLVARBuffer call starts at the previous field's nextOffset, so the
                    // seven fields must arrive in exactly this order. The length > 5 check only
                    // covers the first field's prefix at offsets 4 and 5.
                    ParsedBuffer pubkey = getLLVARBuffer(params,nPos);
                    ParsedBuffer modulus = getLLVARBuffer(params,pubkey.nextOffset);
                    ParsedBuffer factor1 = getLLVARBuffer(params,modulus.nextOffset);
                    ParsedBuffer factor2 = getLLVARBuffer(params,factor1.nextOffset);
                    ParsedBuffer exp1 = getLLVARBuffer(params,factor2.nextOffset);
                    ParsedBuffer exp2 = getLLVARBuffer(params,exp1.nextOffset);
                    ParsedBuffer crtCoeff = getLLVARBuffer(params,exp2.nextOffset);
                    nPos = crtCoeff.nextOffset;

                    rsaKeyPair = new RSAKeyPair();
                    // The first parsed field goes to setPublicKey and the second to setPrivateKey,
                    // followed by the two factors, the two exponents and lastly the CRT
                    // coefficient.
                    rsaKeyPair.setCRTCoefficient(crtCoeff.data);
                    rsaKeyPair.setPublicKeyExponent(pub_exp);
                    rsaKeyPair.setPublicKey(pubkey.data);
                    rsaKeyPair.setPrivateKey(modulus.data);
                    rsaKeyPair.setPrivateKeyFactor1(factor1.data);
                    rsaKeyPair.setPrivateKeyFactor2(factor2.data);
                    rsaKeyPair.setPrivateKeyExponent1(exp1.data);
                    rsaKeyPair.setPrivateKeyExponent2(exp2.data);

                }
            }
        }
        return rsaKeyPair;
    }

    /**
     * key_index must be exactly 3 bytes and initial_vector exactly 4. Both are written as fixed
     * fields with no prefix, then mac_flag and mac_data are written length-prefixed. For example,
     * a 1-byte flag and 8-byte data give 3+4+(2+1)+(2+8) = 20 bytes.
     */
    public byte[] calcMac(byte[] key_index, byte[] initial_vector, byte[] mac_flag, byte[] mac_data) throws SDKException {

        byte []cmd = {0x2A,0x0E};
        if(mac_data == null || key_index == null || mac_flag==null ||
                key_index.length != 3 || initial_vector == null || initial_vector.length != 4 ){
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        int nPos = 0;
        byte [] params = new byte[key_index.length+mac_flag.length+mac_data.length+initial_vector.length+2+2];
        nPos = appandFIXEDBuffer(params,nPos, key_index);

        nPos = appandFIXEDBuffer(params,nPos, initial_vector);

        nPos = appendLLVARBuffer(params,nPos, mac_flag);

        appendLLVARBuffer(params,nPos, mac_data);

        TransferResult2 result = Transfer.getInstance().translate(cmd,params,10000,0);
        if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())){
            throw new SDKException(result.getRespCode());
        }

        params = result.getParams();

        if(params!= null && params.length > 0 && params[0] == 0){
            if(params.length > 2){
                int len = LengthUtil.llvar2Len(params[1],params[2]);
                if(params.length >= len+3){
                    byte []sig = new byte[len];
                    System.arraycopy(params,3,sig,0,sig.length);
                    return sig;
                }
            }
        }
        return null;
    }

    /**
     * The request is a flag byte, a 3-byte key index, a 4-byte vector, then eight length-prefixed
     * fields. The order is mac_flag, field1, field3, field4, field5, field5_1, mac_material,
     * mac_data.
     */
    public byte[] computeSecureMac(byte flag, byte[] key_index, byte[] initial_vector, byte[] mac_flag, byte[] istr_variable_field1, byte[] istr_variable_field3,
                                 byte[] istr_variable_field4, byte[] istr_variable_field5, byte[] istr_variable_field5_1,
                                 byte[] mac_material, byte[] mac_data) throws SDKException {
        byte []cmd = {0x2A,0x0F};
        if(mac_flag == null || mac_data==null ||
                key_index == null || mac_material == null || key_index.length != 3 || initial_vector == null || initial_vector.length != 4 ){
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        // The five optional fields may be null and count as zero length when sizing. mac_flag,
        // mac_data and mac_material are mandatory, and data_len5 holds field3's length even though
        // field3 is appended before field4.
        int data_len1 = (istr_variable_field1==null)?0:istr_variable_field1.length;
        int data_len2 = (istr_variable_field4==null)?0:istr_variable_field4.length;
        int data_len3 = (istr_variable_field5==null)?0:istr_variable_field5.length;
        int data_len4 = (istr_variable_field5_1==null)?0:istr_variable_field5_1.length;
        int data_len5 = (istr_variable_field3==null)?0:istr_variable_field3.length;
        int nPos = 0;
        // The total is 1 flag byte + 3 + 4 + all field lengths + 16 prefix bytes, that is 2 each
        // for the eight length-prefixed fields.
        byte [] params = new byte[mac_flag.length+1+mac_material.length+key_index.length+2+2+data_len1+data_len2+data_len3+data_len4
                +data_len5+mac_data.length+initial_vector.length+2+2+2+2+2+2];
        params[nPos++] = flag;
        nPos = appandFIXEDBuffer(params,nPos, key_index);

        nPos = appandFIXEDBuffer(params,nPos, initial_vector);

        nPos = appendLLVARBuffer(params,nPos, mac_flag);

        nPos = appendLLVARBuffer(params,nPos, istr_variable_field1);

        nPos = appendLLVARBuffer(params,nPos, istr_variable_field3);

        nPos = appendLLVARBuffer(params,nPos, istr_variable_field4);

        nPos = appendLLVARBuffer(params,nPos, istr_variable_field5);

        nPos = appendLLVARBuffer(params,nPos, istr_variable_field5_1);

        nPos = appendLLVARBuffer(params,nPos, mac_material);

        appendLLVARBuffer(params,nPos, mac_data);

        TransferResult2 result = Transfer.getInstance().translate(cmd,params,10000,0);
        if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())){
            throw new SDKException(result.getRespCode());
        }

        params = result.getParams();

        if(params!= null && params.length > 0 && params[0] == 0){
            if(params.length > 2){
                int len = LengthUtil.llvar2Len(params[1],params[2]);
                if(params.length >= len+3){
                    byte []sig = new byte[len];
                    System.arraycopy(params,3,sig,0,sig.length);
                    return sig;
                }
            }
        }
        return null;
    }

    public byte[] getRandom(byte mode) throws SDKException{
        byte []cmd = {0x2A,0x10};
        // The mode byte alone forms the request payload.
        byte [] params = new byte[]{mode};

        TransferResult2 result = Transfer.getInstance().translate(cmd,params,10000,0);
        if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())){
            throw new SDKException(result.getRespCode());
        }

        params = result.getParams();

        if(params!= null && params.length > 0 && params[0] == 0){
            if(params.length > 2){
                int len = LengthUtil.llvar2Len(params[1],params[2]);
                if(params.length >= len+3){
                    byte []sig = new byte[len];
                    System.arraycopy(params,3,sig,0,sig.length);
                    return sig;
                }
            }
        }

        // Reached only when the success parse did not return. Unlike the other methods, a non-zero
        // status throws here. A status of 0 with a truncated payload, or a null or empty payload,
        // still returns null.
        if(params!= null && params.length > 0 && params[0] != 0){
            throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER);
        }
        return null;
    }

}
