package com.evretec.smartposapi.gmalgorithm;

import com.evretec.command.channel.GmCommand;
import com.evretec.command.status.TerminalCommand;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.terminal.OnUpdateCallback;
import com.evretec.utils.StringUtil;

import java.io.InputStream;

/**
 * 本类成员函数能实现更新国密固件的检查、升级，恢复，重载固件；
 * 实现国密算法SM1/SM2/SM3/SM4算法，密钥的创建和主密钥的获取/传递；
 * 实现RSA算法的加解密运算。
 */
public class GMAlgorithm {


    /**
     * 设置进入国密模式
     *
     * @return true 设置成功
     * @throws SDKException
     */
    public boolean init() throws SDKException {
        return GmCommand.getInstance().enableGmMode();
    }

    /**
     * 下载
     *
     * @param inputStream RAMS/ROMS文件
     * @param callback
     */
    public void downloadGM(InputStream inputStream, OnUpdateCallback callback) {
        TerminalCommand.getInstance().updateFirmware(inputStream, callback);
    }

    /**
     * 处理完毕升级固件后执行，更新国密固件（用于模块冷重启）
     *
     * @return 返回设备状态 参考导入COS固件返回值
     * @throws SDKException
     */
    public int updateGM() throws SDKException {
        return TerminalCommand.getInstance().getTamperStatus();
    }

    /**
     * 回读国密算法更新固件前的设备状态 参考导入COS固件返回值
     *
     * @return 返回设备状态
     * @throws SDKException
     */
    public int gmDownloadMode() throws SDKException {
        return TerminalCommand.getInstance().getKeyStatus();
    }

    // ////////////////////////////////////////////SM1////////////////////////////////////////////////

    /**
     * SM1运算
     *
     * @param keyIndex    密钥索引，取值[0-31]：目前支持32个区
     * @param ksn_num     KSN号，KSN/REC号
     * @param keyParam    取值[5-16]：密钥分散用长度+分散信息KEY
     * @param cryptParam0 取值6~3538：运算数据长度+运算数据
     * @return 计算完毕的数据
     * @throws SDKException
     */
    public byte[] SM1(byte keyIndex, byte ksn_num, byte[] keyParam, byte[] cryptParam0)
            throws SDKException {
        return GmCommand.getInstance().sm2Sign(keyIndex, ksn_num, keyParam, cryptParam0);
    }

    // ////////////////////////////////////////////SM2////////////////////////////////////////////////


    /**
     * 生成一对国密算法SM2密钥
     *
     * @return 目前nCount支持512bit和256bit两种，去掉nCount后协议可减少两个字节,公钥和私钥格式暂为x+y+n，之后可能会更改。
     * @throws SDKException
     */
    public SM2KeyPair SM2CreateKeys() throws SDKException {
        return GmCommand.getInstance().getSm2KeyPair();

    }

    /**
     * SM2加密/解密
     *
     * @param keyIndex    密钥索引，取值[0-31]：目前支持32个区
     * @param ksn_num     KSN号，KSN/REC号
     * @param keyParam    取值[5-16]：密钥分散用长度+分散信息KEY
     * @param cryptParam0 取值[6-3538]：运算数据长度+运算数据
     * @return 计算完毕的数据
     * @throws SDKException
     */
    public byte[] SM2(byte keyIndex, byte ksn_num, byte[] keyParam, byte[] cryptParam0)
            throws SDKException {
        return GmCommand.getInstance().sm2Encrypt(keyIndex, ksn_num, keyParam, cryptParam0);
    }

    /**
     * SM2待签名的数据签名;
     *
     * @param eValue    Hz\r4+数据长度；
     * @param SM2K      sm2签名用的私钥K,64字节
     * @param splitinfo sm2签名用的sm2制度索引值n，与sm2私钥的长度一致.
     * @param PK        sm2签名用的公钥,按顺序点P(x,y)，分别取32字节
     * @return 签名数据,取值[64]::r+s
     * @throws SDKException
     */
    public byte[] SM2Sign(byte[] eValue, byte[] SM2K, byte[] splitinfo, byte[] PK)
            throws SDKException {
        return GmCommand.getInstance().getSm2Signature(eValue, SM2K, splitinfo, PK);
    }

    /**
     * SM2先签名预处理计算
     *
     * @param IDa    用户身份ID，userid值需和软件中产生签名时的值一致*
     * @param pk     sm2签名用的公钥,按顺序点P(x,y)，分别取32字节
     * @return hash值
     * @throws SDKException
     */
    public byte[] SM2SignPre(byte[] IDa, byte[] pk)
            throws SDKException {
        return GmCommand.getInstance().sm2Digest(IDa, pk);
    }


    /**
     * 验证sm2的签名
     *
     * @param eValue    hz\r4
     * @param r         sm2签r,32字节；
     * @param s         sm2签名s,32字节；
     * @param PK        sm2签名用的公钥,按顺序点P(x,y)，分别取32字节
     * @param splitinfo sm2签名用的sm2制度索引值n，与sm2私钥的长度一致.
     * @return true 签名成功
     * @throws SDKException
     */
    public boolean SM2CheckSign(byte[] eValue, byte[] r, byte[] s, byte[] PK,
                                byte[] splitinfo) throws SDKException {
        return GmCommand.getInstance().verifySignature(eValue, r, s, PK, splitinfo);
    }

    /**
     * 验证sm2签名预处理的签名。
     *
     * @param r:sm2签r,32字节；
     * @param s:sm2签名s,32字节；
     * @param PK:sm2签名用的sm2公钥,按顺序点P(x,y)，分别取32字节
     * @return true 验证成功
     * @throws SDKException
     */
    public boolean SM2CheckSignPre(byte[] r, byte[] s, byte[] PK) throws SDKException {
        return GmCommand.getInstance().verifyMac(r, s, PK);
    }

    /**
     * SM2签名从结束签名的数据中获取e
     *
     * @param Eout      16字节的ID散列值,Z的长度
     * @param Eout_Hz4  16字节的ID散列值,Z的长度
     * @param Ma        30字节的待签名数据,Z的长度
     * @return E的MAC值
     * @throws SDKException
     */
    public byte[] SM2GetSignDigest(byte[] Eout, byte[] Eout_Hz4, byte[] Ma) throws SDKException {
        return GmCommand.getInstance().decryptData(Eout, Eout_Hz4, Ma);
    }

    // ////////////////////////////////////////////SM3////////////////////////////////////////////////

    /**
     * 计算SM3
     *
     * @param data 待散列数据
     * @return SM3数值
     * @throws SDKException
     */
    public byte[] SM3(byte[] data) throws SDKException {
        return GmCommand.getInstance().hashData(data);
    }

    // ////////////////////////////////////////////SM4////////////////////////////////////////////////

    /**
     * SM4加密/解密
     *
     * @param mode      加密/解密
     * @param KeyIndex  密钥索引，可选0-15
     * @param splitinfo 密钥分散因子
     * @param cryptData 加解密数据
     * @param IV        初始向量(当cryptType为01时，从从接口中输入，cryptType为00时，流水号默认为0)
     * @return 加密后数据
     * @throws SDKException
     */
    public byte[] SM4(byte mode, byte KeyIndex, byte[] splitinfo, byte[] cryptData, byte[] IV) throws SDKException {

        // Only when KeyIndex is 0x01 is the caller's IV sent. For any other index, 16 zero bytes
        // are sent and IV is ignored. With KeyIndex 0x01 a null IV is passed on as null.
        byte[] data = new byte[16];
        if (KeyIndex == 0x01) {
            data = IV;
        }
        return GmCommand.getInstance().sm4Encrypt(mode, KeyIndex, splitinfo, cryptData, data);
    }

    /**
     * 计算SM4 MAC
     *
     * @param splitinfo sm4分散因子
     * @param calDate   sm4计算mac所需要的数据
     * @param iV        初始向量
     * @return mac
     * @throws SDKException
     */
    public byte[] SM4CalculateMAC(byte[] splitinfo, byte[] calDate, byte[] iV) throws SDKException {
        return GmCommand.getInstance().sm4Decrypt(splitinfo, calDate, iV);
    }

    // ////////////////////////////////////////////RSA////////////////////////////////////////////////

    /**
     * 创建RSA秘钥对
     *
     * @param BitsLen 目前支持1024及1024以上1bit的位宽度。比如bitslen=1024,就是1024bit长的RSA公私钥对，和秘钥按顺序排列为N+e+d+p+q+dp+dq+qinv.
     * @return rsa密钥
     * @throws SDKException
     */
    public RSAKeyPair createRSAKeyPair(int BitsLen) throws SDKException {
        // Accepts multiples of 8 from 512 to 9992. 511 fails the modulo test, and 9992 is the
        // largest multiple of 8 below 9999. This keeps the decimal length at four digits so it
        // fits the 4-byte field below.
        if (BitsLen < 511 || BitsLen > 9999 || (BitsLen % 8) != 0) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        String bitslenStr = BitsLen + "";

        // The bit length is sent as decimal digit characters, left-aligned and zero-padded to 4
        // bytes. GBK encodes digits as single ASCII bytes. Examples: 1024 becomes '1','0','2','4',
        // and 512 becomes '5','1','2',0x00.
        byte[] bitslen = new byte[4];
        byte[] bitsbuf = StringUtil.str2bytesGBK(bitslenStr);
        System.arraycopy(bitsbuf, 0, bitslen, 0, bitsbuf.length);
        return GmCommand.getInstance().getRsaKeyPair(bitslen);
    }

    /**
     * 用公钥进行解密计算/验证
     *
     * @param cryptData      待运算的数据内容,取值[6-512]：数据的位数值（4个字节，支持到1024位）+数据内容（以1024位RSA运算为例，长度最好为N的长度128字节）。
     * @param N              RSA的模数N，长度和BitsLen新一致。
     * @param exponent_value RSA的公钥e,或私钥d.一般有3（小端序为0xmay0x03）
     *                       65537（小端序0xmay0x01,0x00,0x01）.长度按e和N中较小者计算。
     * @return 取值[6-512]：数据的位数值（4个字节，支持到1024位）+数据内容（以1024位RSA运算为例，长度最好为N的长度128字节）
     * @throws SDKException
     */
    public byte[] RSAPublicKeyComputation(byte[] cryptData, byte[] N, byte[] exponent_value) throws SDKException {

        if (N == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        // The bit length comes from the modulus size: a 128-byte N gives "1024". N longer than
        // 1249 bytes yields five digits, and the copy into the 4-byte field then throws
        // ArrayIndexOutOfBoundsException.
        String bitslenStr = (N.length * 8) + "";

        byte[] bitslen = new byte[4];
        byte[] bitsbuf = StringUtil.str2bytesGBK(bitslenStr);
        System.arraycopy(bitsbuf, 0, bitslen, 0, bitsbuf.length);

        return GmCommand.getInstance().calcMac(exponent_value, bitslen, N, cryptData);
    }

    /**
     * 用私钥进行加密计算/签名
     *
     * @param cryptData      待运算的数据内容
     * @param N              RSA的模数N
     * @param exponent_value RSA的公钥e,或者私钥d
     * @param splitinfo      分散用数据：
     * @return 取值[6-512]：数据的位数值（4个字节，支持到1024位）+数据内容（以1024位RSA运算为例，长度最好为N的长度128字节）
     * @throws SDKException
     */
    public byte[] RSAPrivateKeyComputation(byte[] cryptData, byte[] N, byte[] exponent_value, byte[] splitinfo)
            throws SDKException {
        if (N == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        // The same 4-byte decimal length field as in RSAPublicKeyComputation, derived from N. The
        // same 1249-byte limit applies.
        String bitslenStr = (N.length * 8) + "";
        byte[] bitslen = new byte[4];
        byte[] bitsbuf = StringUtil.str2bytesGBK(bitslenStr);
        System.arraycopy(bitsbuf, 0, bitslen, 0, bitsbuf.length);
        // Mode 0x01 uses only N and the given exponent. The CRT component slots are sent as null.
        return GmCommand.getInstance().computeSecureMac((byte) 0x01, splitinfo, bitslen, N,
                null, null, null, null, null, exponent_value, cryptData);
    }


    /**
     * 生成随机数
     *
     * @param length 要生成的随机数长度
     * @return 指定长度的随机数
     * @throws SDKException
     */
    public byte[] getRandom(int length) throws SDKException {
        // Range 0-255 keeps the length within one unsigned byte. 255 is sent as (byte) 0xFF, and 0
        // is accepted.
        if (length < 0 || length > 255) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        return GmCommand.getInstance().getRandom((byte) length);
    }

    /**
     * CTR_RSA_Private，一般公钥加密是按密钥按顺序排为n+e+d+p+q+dp+dq+co
     *
     * @param rsaKeyPair rsa密钥
     * @param encryptData resv传入00。
     * @return 取值[6-512]：数据的位数值（4个字节，支持到1024位）+数据内容（以1024位RSA运算为例，长度最好为N的长度128字节）。
     * @throws SDKException
     */
    public byte[] RSAPrivateKeyComputationCTR(RSAKeyPair rsaKeyPair, byte[] encryptData) throws SDKException {
        if (rsaKeyPair == null || rsaKeyPair.getPrivateKey() == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        // Here the bit length is taken from the private key array, not from a modulus. A 128-byte
        // private key gives "1024".
        String bitslenStr = (rsaKeyPair.getPrivateKey().length * 8) + "";
        byte[] bitslen = new byte[4];
        byte[] bitsbuf = StringUtil.str2bytesGBK(bitslenStr);
        System.arraycopy(bitsbuf, 0, bitslen, 0, bitsbuf.length);
        // Mode 0x00 passes the full CRT key set: both factors, both CRT exponents and the
        // coefficient.
        return GmCommand.getInstance().computeSecureMac((byte) 0x00, rsaKeyPair.getPublicKeyExponent(), bitslen, rsaKeyPair.getPrivateKey(),
                rsaKeyPair.getPrivateKeyFactor1(), rsaKeyPair.getPrivateKeyFactor2(), rsaKeyPair.getPrivateKeyExponent1(),
                rsaKeyPair.getPrivateKeyExponent2(), rsaKeyPair.getCRTCoefficient(), rsaKeyPair.getPublicKey(), encryptData);
    }

    /**
     * 查询国密版本信息
     *
     * @return 返回信息
     * @throws SDKException
     */
    public GMInfo getGMVersion() throws SDKException {
        return GmCommand.getInstance().queryGMInfo();
    }

}
