/*
 * Exposes serial-number and key operations of the secure module through a lazily created
 * singleton. Each public method passes its arguments unchanged to the SerialNumberOperation2
 * singleton and returns its result. Only queryTerminalSn adds work: it turns the raw reply into a
 * TerminalSerialNumberInfo by reading a status byte and then three consecutive length-prefixed
 * fields. Argument order differs between methods: the query and getEncryptedSn take the algorithm
 * first, while the write and load methods take the terminal model first.
 */
package com.evretec.smartposapi.serialnumber;

import com.evretec.command.AbstractCommand;
import com.evretec.command.i.SerialNumberOperation2;
import com.evretec.exception.SDKException;
import com.evretec.utils.StringUtil;

public class SerialNumberOperation extends AbstractCommand {
	/**
	 * SM4算法标识
	 */
	public static final byte ALGORITHM_IDENTIFIES_SM4 = 0x01;
	/**
	 * DES算法标识
	 */
	public static final byte ALGORITHM_IDENTIFIES_DES = 0x00;

	/**
	 * Terminal-model codes passed as the terminalModel byte of the methods here; they reach
	 * SerialNumberOperation2 unchanged.
	 */
	public static final byte TERMINAL_MODEL_X990 = 0x01;
	public static final byte TERMINAL_MODEL_I80 = 0x02;
	public static final byte TERMINAL_MODEL_HI96 = 0x03;
	public static final byte TERMINAL_MODEL_P990 = 0x04;

	/**
	 * Holds the single instance created by getInstance; the private constructor stops any other
	 * instance from being made.
	 */
	private static SerialNumberOperation self = null;

	private SerialNumberOperation() {
	}

	/**
	 * 获取该类实例
	 * 
	 * @return 该类单例
	 */
	public static SerialNumberOperation getInstance() {
		// The outer null check avoids taking the class lock once the instance exists. The inner
		// check, inside the lock, stops two threads that both saw null from each creating one.
		if (self == null) {
			synchronized (SerialNumberOperation.class) {
				if (self == null) {
					self = new SerialNumberOperation();
				}
			}
		}
		return self;
	}

	/**
	 * 查询个性化SN
	 * 
	 * @param algorithmIdentifies
	 *            SM4算法标识：ALGORITHM_IDENTIFIES_SM4
	 *            </br> DES算法标识：ALGORITHM_IDENTIFIES_DES
	 * @param terminalModel
	 *            TERMINAL_MODEL_X990、TERMINAL_MODEL_I80、TERMINAL_MODEL_HI96、TERMINAL_MODEL_P990
	 * @return 无返回数据时返回空终端序列号信息,否则返回终端序列号信息
	 */

	public TerminalSerialNumberInfo queryTerminalSn(
			byte algorithmIdentifies, byte terminalModel) throws SDKException {
		// The reply is read as a status byte followed by the product serial number, the terminal
		// model and an authentication random, each field taken with getLLVARBuffer from
		// AbstractCommand.
		byte[] data = SerialNumberOperation2.getInstance()
				.readSerialNumber(algorithmIdentifies, terminalModel);

		TerminalSerialNumberInfo terminalSerialNumberInfo = new TerminalSerialNumberInfo();
		// On a null or empty reply the method returns a freshly constructed object with no status,
		// SN, model or random set, rather than null.
		if (data != null && data.length > 0) {
			// Offset 0 holds the status, so parsing starts at 1. Each later field starts at the
			// nextOffset of the one before it, so the three reads must stay in this order.
			terminalSerialNumberInfo.setRet(data[0]);
			/* 个性化产品序列号 */
			ParsedBuffer snBuffer = getLLVARBuffer(data, 1);
			/* 终端型号 */
			ParsedBuffer modelBuffer = getLLVARBuffer(data,
					snBuffer.nextOffset);
			/* 认证随机数 */
			ParsedBuffer randomBuffer = getLLVARBuffer(data,
					modelBuffer.nextOffset);
			// SN and model are decoded as GBK text, while the random is kept as raw bytes.
			terminalSerialNumberInfo.setSN(StringUtil
					.byteToGBK(snBuffer.data));
			terminalSerialNumberInfo.setTerminalModel(StringUtil
					.byteToGBK(modelBuffer.data));
			terminalSerialNumberInfo.setRandom(randomBuffer.data);
		}

		return terminalSerialNumberInfo;
	}

	/**
	 * 向安全存储器注入外部认证证书
	 * 
	 * @param terminalModel
	 *            TERMINAL_MODEL_X990、TERMINAL_MODEL_I80、TERMINAL_MODEL_HI96、TERMINAL_MODEL_P990
	 * @param algorithmIdentifies
	 *            SM4算法标识：ALGORITHM_IDENTIFIES_SM4
	 *            </br> DES算法标识：ALGORITHM_IDENTIFIES_DES
	 * @param externalCertificationData
	 *            外部认证证书数据
	 * @return 成功或失败 true:成功 false:失败
	 */
	public boolean externalCertification(byte terminalModel,
			byte algorithmIdentifies, byte[] externalCertificationData)
			throws SDKException {
		// The true or false result comes straight from SerialNumberOperation2; nothing is checked
		// here.
		return SerialNumberOperation2.getInstance().writeSerialNumber(
				terminalModel, algorithmIdentifies, externalCertificationData);
	}

	/**
	 * 将产品序列号明文注入加密存储区域
	 * 
	 * @param terminalModel
	 *            TERMINAL_MODEL_X990、TERMINAL_MODEL_I80、TERMINAL_MODEL_HI96、TERMINAL_MODEL_P990
	 * @param algorithmIdentifies
	 *            SM4算法标识：ALGORITHM_IDENTIFIES_SM4
	 *            </br> DES算法标识：ALGORITHM_IDENTIFIES_DES
	 * @param plaintextProductSerialNumber
	 *            产品序列号明文
	 * @param encryptRootKeyValue
	 *            PED生成序列号加密根密钥的CipherCode值
	 * @param encryptRootKeyCheckValue
	 *            PED生成序列号加密根密钥的CheckValue值
	 * @return 成功或失败 true:成功 false:失败
	 */
	public boolean loadEnctyptSnKey(byte terminalModel,
			byte algorithmIdentifies, byte[] plaintextProductSerialNumber,
			byte[] encryptRootKeyValue, byte[] encryptRootKeyCheckValue)
			throws SDKException {
		// Forwards the plaintext SN, the root key cipher value and its check value in that order.
		return SerialNumberOperation2.getInstance().writeKeyBlock(terminalModel,
				algorithmIdentifies, plaintextProductSerialNumber,
				encryptRootKeyValue, encryptRootKeyCheckValue);
	}

	/**
	 * 将厂商标识VN和终端类型注入终端
	 * 
	 * @param terminalModel
	 *            TERMINAL_MODEL_X990、TERMINAL_MODEL_I80、TERMINAL_MODEL_HI96、TERMINAL_MODEL_P990
	 * @param vendorCode VN
     * @param indexs 加密根密钥索引
	 * @return 成功或失败
	 */
	public boolean loadVnAndTerminalType(byte terminalModel,
			byte[] vendorCode,byte[] indexs) throws SDKException {
		return SerialNumberOperation2.getInstance().importKey(terminalModel,
				vendorCode,indexs);
	}

	/**
	 * 用于获取个性化产品SN密文
	 * 
	 * @param algorithmIdentifies
	 *            SM4算法标识：ALGORITHM_IDENTIFIES_SM4
	 *            </br> DES算法标识：ALGORITHM_IDENTIFIES_DES
	 * @param terminalModel
	 *            TERMINAL_MODEL_X990、TERMINAL_MODEL_I80、TERMINAL_MODEL_HI96、TERMINAL_MODEL_P990
	 * @param clientNumber
	 *            客户号
	 * @return 产品SN密文
	 */
	public byte[] getEncryptedSn(byte algorithmIdentifies, byte terminalModel,
			byte[] clientNumber) throws SDKException {
		return SerialNumberOperation2.getInstance().readKeyData(
				algorithmIdentifies, terminalModel, clientNumber);
	}

	/**
	 * 判断加密根密钥是否存在
	 * 
	 * @return true：存在 false：不存在
	 */
	public boolean isEncryptKeyExist() throws SDKException {
		return SerialNumberOperation2.getInstance().isEncryptKeyExist();
	}

}
