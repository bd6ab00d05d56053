package com.evretec.smartposapi.gmalgorithm;

import com.evretec.command.magcard.CmdMagcard;
import com.evretec.command.pinpad.PinPadCommand;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.magcard.CardInfo;
import com.evretec.smartposapi.ped.MACResult;
import com.evretec.utils.StringUtil;

import java.io.UnsupportedEncodingException;

/**
 * 本类成员函数能实现导入DUKPT密钥，获取当前DUKPT密钥KSN，利用当前DUKPT密钥进行MAC计算、
 * 加密磁道、刷卡加密PIN,ECB模式和CBC模式，检查密钥是否存在、删除DUKPT密钥。
 */

public class Dukpt {

    /**
     * Pairs the hex ciphertext with the hex KSN. The KSN is read from the pin pad right after the
     * operation that produced the ciphertext.
     */
    public class EncryptDataResult {
        private String ciphertext;
        private String KSN;

        public EncryptDataResult(String ciphertext, String KSN) {
            super();
            this.ciphertext = ciphertext;
            this.KSN = KSN;
        }

        public String getCiphertext() {
            return ciphertext;
        }

        public String getKSN() {
            return KSN;
        }

        @Override
        public String toString() {
            return "EncryptDataResult [ciphertext=" + ciphertext + ", KSN=" + KSN + "]";
        }
    }

    private static Dukpt self = null;

    /**
     * Created on the first call and reused by later calls.
     */
    public static Dukpt getInstance() {
        if (null == self) {
            self = new Dukpt();
        }
        return self;
    }


    /**
     * 写入DUKPT主密钥
     *
     * @param index   取值[0-9]：索引号
     * @param txKey   取值[0-1]：加密写入的密钥则密钥索引
     * @param type    密钥类型,取值[0-2]：0-TDK,1-PIN,2-MAC
     * @param TPK     TPK密文
     * @param KSN     取值[20]:KSN
     * @param keyCv   取值[8]:如果不需要验证keyCV，则填充8个字节0
     * @return keyCV  取值[8]:可以不需要验证keyCV，则可以不返回keyCV
     * @throws SDKException
     * @throws PINPADException
     */
    public byte[] loadDukptKey(byte index, byte txKey, byte type, byte[] TPK, byte[] KSN, byte[] keyCv) throws SDKException, PINPADException {
        return PinPadCommand.getInstance().getKeyCheck(index, txKey, type, TPK, KSN, keyCv);
    }

    /**
     * 查询当前的KSN
     *
     * @return KSN
     * @throws SDKException
     * @throws PINPADException
     */
    public byte[] getCurrentukptKsn() throws SDKException, PINPADException {
        return PinPadCommand.getInstance().getSerialNumber();
    }

    /**
     * 利用DUKPT计算MAC
     *
     * @param KeyIndex 主密钥所在分区
     * @param KeyType 主密钥类型
     * @param calData 参与在MAC计算的数据，4字节的长度+数据内容,
     *               若该条命令是MAC计算命令服务的后续命令，则命令属性为0取值范围十六进制字符串
     * @param iv   计算MAC的向量
     * @param padding   取值[0,1]:0x00-无填充
     *                              0x01-0x80 follow by 0x00 pad
     * @param burstMode   取值[0,1]:分包模式:0x00-第一次发送数据
     *                              0x01-继续发送上次计算的中间值
     * @param calEnable   取值[true,false]：为真是进行计算；为假，进行参与MAC计算的次数统计
     * @return MAC计算结果及KSN
     * @throws SDKException
     * @throws PINPADException
     */
    public MACResult calculateMAC(byte KeyIndex, byte KeyType, String calData, byte[] iv, byte padding, byte burstMode,
                                  boolean calEnable) throws SDKException, PINPADException {
        // When calEnable is true, burstMode is sent as is. When false, the top bit is set to
        // request counting instead of computing. Example: burstMode 0x01 gives 0x80 + 0x01 = 0x81.
        byte CalEnable = (byte) (calEnable == true ? burstMode
                : (0b10000000 + burstMode));

        // calData is a hex string and is converted to bytes here, so it must have an even number
        // of hex digits.
        MACResult macresult = PinPadCommand.getInstance().calculateMac(KeyIndex, (byte) 1, KeyType, (byte) 0x03,
                StringUtil.hexStr2Bytes(calData), iv, padding, null, CalEnable);

        // The KSN is queried after the MAC command, so it reports the key state the device holds
        // after this calculation.
        macresult.setKSN(StringUtil.byte2HexStr(getCurrentukptKsn()));
        return macresult;
    }

    /**
     * 刷卡，取磁道数据加密
     *
     * @param mode 取值[0~2或0xF1]：磁条卡的物理读卡模式
     * @param timeout 取值[0~255]:指定读卡设备的超时时间，时间为秒
     * @param KeyIndex   加密磁道密钥的存放区域
     * @param stripeKeyType   取值[0-2]：0-TDK,1-PIN,2-MAC
     * @param masterKeyIndex   磁条卡查找密钥组别
     * @param desc   取值[32]:设定界面信息显示
     * @param cacheEnable   为真是进行计算；为假，进行参与MAC计算的次数统计
     * @return 各磁道加密数据：tk1[2-79],tk2[0-37],tk3[0-104]長度：字节；
     */
    public CardInfo readTrackDataWithEncrypted(byte mode, byte[] timeout, byte KeyIndex, byte stripeKeyType,
                                  byte masterKeyIndex, byte[] desc, boolean cacheEnable) throws SDKException, PINPADException {

        CardInfo cardInfo = CmdMagcard.getInstance().readTrackDataWithEncrypted((byte) 1, mode, timeout, KeyIndex,
                stripeKeyType, "12345678".getBytes(), "123456789012".getBytes(), masterKeyIndex, desc, cacheEnable);
        try {
            cardInfo.setEncryptedTk2(StringUtil.byte2HexStr(cardInfo.getEncryptedTk2().getBytes("ISO-8859-1")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The KSN is read after the swipe so it matches the key used for this card.
        cardInfo.setDupktKSN(StringUtil.byte2HexStr(getCurrentukptKsn()));
        return cardInfo;
    }

    /**
     *DUKPT的ECB模式加密PIN
     *
     * @param keyIndex 密钥存放索引
     * @param PIN   明文PIN
     * @param padType   取值[0,1]：0x00-\time PIN和数据各自填充到8字节的\balance补齐8字节，再进行3DES运算
     *                          0x01-\ANSI x9.8 补0补齐8字节
     * @return 返回PIN密文
     * @throws SDKException
     * @throws PINPADException
     */
    public PinResult encryptPinblockEcb(int keyIndex, String PIN, byte padType) throws SDKException, PINPADException {
        // The PIN string goes to the device unchanged, and result[0] is taken as the ciphertext.
        String[] result = PinPadCommand.getInstance().inquireKeyInfo((byte) keyIndex, (byte) 0x01, (byte) 0x02, null,
                PIN, null, padType);
        return new PinResult(result[0], StringUtil.byte2HexStr(getCurrentukptKsn()));
    }

    /**
     *DUKPT的CBC模式加密PIN
     *
     * @param keyIndex 密钥存放索引
     * @param PIN   明文PIN
     * @param xordata   做异或运算的数据
     * @param padType   取值[0,1]：0x00-\time PIN和数据各自填充到8字节的\balance补齐8字节，再进行3DES运算
     *                          0x01-\ANSI x9.8 补0补齐8字节
     * @return 返回PIN密文
     * @throws SDKException
     * @throws PINPADException
     */
    public PinResult encryptPinblockCbc(int keyIndex, String PIN, byte[] xordata, byte padType) throws SDKException, PINPADException {

        String p_info = PIN;
        if (null != xordata) {
            byte[] pinblock = StringUtil.hexStr2Bytes(PIN);
            // PIN is parsed as hex. xordata must be a multiple of 8 bytes and no longer than that
            // block, or SDK_CMD_ERROR_PARAM is thrown. An empty xordata passes this check and
            // leaves the block unchanged.
            if (xordata.length % 8 != 0 || xordata.length > pinblock.length) {
                throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
            }

            // Only the first xordata.length bytes are XORed, and later bytes keep their value.
            // Example: 0x12 ^ 0xFF = 0xED.
            for (int i = 0; i < xordata.length; i++) {
                pinblock[i] ^= xordata[i];
            }
            // The XORed block is sent in place of the PIN. With null xordata the PIN is sent
            // exactly as given.
            p_info = StringUtil.byte2HexStr(pinblock);
        }

        String[] result = PinPadCommand.getInstance().inquireKeyInfo((byte) keyIndex, (byte) 0x01, (byte) 0x02, null,
                p_info, null, padType);

        return new PinResult(result[0], StringUtil.byte2HexStr(getCurrentukptKsn()));
    }

    /**
     * 检查密钥是否存在
     *
     * @param keyIndex 密钥索引
     * @return true isExist
     * @throws SDKException
     * @throws PINPADException
     */
    public boolean isDukptKeyExist(byte keyIndex) throws SDKException, PINPADException {
        return PinPadCommand.getInstance().checkStatus(keyIndex);
    }

    /**
     * 删除DUKPT密钥
     *
     * @throws SDKException
     * @throws PINPADException
     */
    public void delDukptKey(byte keyIndex) throws SDKException, PINPADException {
        PinPadCommand.getInstance().setLanguage(keyIndex);
    }

    /**
     * DUKPT密钥数据加密
     *
     * @param masterKeyIndex 终端主密钥索引
     * @param cryptMode    数据加密类型：0x01:ECBNOPAD 0x02:CBCNOPAD 0x03:ECBWITHPAD
     *                                        0x04:CBCWITHPAD
     * @param padType 填充类型 0x00=左对齐，右补F；0x01=右对齐，左部补0；0x02=ANSI X9.8标准填充数据
     * @param cryptData 参与加密的数据，若该命令为数据加密服务命令的后续命令，则长度为0
     * @param IV    初始化向量，当选择为ECBNOPAD和ECBWITHPAD时直接传8个字节0。
     * @return 密文及KSN
     * @throws SDKException
     * @throws PINPADException
     */
    public EncryptDataResult encryptData(byte masterKeyIndex, byte cryptMode, byte padType, String cryptData, byte[] IV)
            throws SDKException, PINPADException {

        // Maps cryptMode to the device encryption type: 0x02 gives 0x11 and 0x03 gives 0x21. Every
        // other value, including 0x01 and 0x04, gives 0x01. cryptMode itself is still passed
        // through unchanged.
        byte encryptedType = 0x01;
        if (cryptMode == 0x02) {
            encryptedType = 0x11;
        } else if (cryptMode == 0x03) {
            encryptedType = 0x21;
        }

        byte[] results = PinPadCommand.getInstance().updateKeyBlock((byte) 0x01, masterKeyIndex, encryptedType, padType,
                cryptMode, StringUtil.hexStr2Bytes(cryptData), IV, null);

        // The KSN is read after the encryption so it matches the key that produced this
        // ciphertext.
        EncryptDataResult result = new EncryptDataResult(StringUtil.byte2HexStr(results),
                StringUtil.byte2HexStr(getCurrentukptKsn()));
        return result;
    }
}
