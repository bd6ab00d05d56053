/*
 * Wraps the terminal's security SDK and a certificate directory behind one singleton. Key pairs
 * are named by caller aliases, which getPrivateKeyName maps through an index text file to
 * generated internal names before any SafetyCertification or SSLApi call. Certificates are stored
 * as .pem text files, one subdirectory per certificate type. DER input is wrapped in PEM armor on
 * write and unwrapped on read, and isInsideDir keeps the paths that are written and deleted inside
 * that subdirectory. getInstance must be called first with a Context, because isTampered reaches
 * the system service through the stored context; setProperty and getProperty keep small string
 * settings in a Properties file.
 */
package evretec.middleware.ssl;

import android.content.Context;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.evretec.SoSDKManager;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.safetycerti.SafetyCertification;
import com.evretec.smartposapi.serialnumber.SerialNumberOperation;
import com.evretec.smartposapi.terminal.OperationResult;
import com.evretec.smartposapi.terminal.PbpvKeyPair;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.StringUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import evretec.middleware.keys.SafetyKeyContainer;
import evretec.middleware.util.ShellUtil;

@SuppressWarnings("deprecation")
public class HSM {
	private static final String TAG = HSM.class.getSimpleName();

	/**
	 * Certificate type codes: each one selects its own storage subdirectory in
	 * checkCertStorageFile, and each public method accepts a different subset of them.
	 */
	public final static int CERT_TYPE_TERMINAL_OWNER = 1;
	public final static int CERT_TYPE_PUBLIC_KEY = 2;
	public final static int CERT_TYPE_APP_ROOT = 3;
    public final static int CERT_TYPE_COMM_ROOT = 4; 

	/**
	 * Format codes for the bytes that callers pass in or get back. Files on disk are PEM text in
	 * both cases, and DER is converted by writeCertData and getCertificate.
	 */
	public final static int CERT_FORMAT_PEM = 0;
	public final static int CERT_FORMAT_DER = 1;
	
	/**
	 * Shared by all callers. mContext is set only on the first getInstance call and is used by
	 * isTampered to reach the SDK system service.
	 */
	private static HSM instance = null;
	private static Context mContext = null;

	public static HSM getInstance(Context context) {
        if (null == instance) {
            // A Context passed on later calls is ignored, because the instance already exists.
            mContext = context;
            instance = new HSM();
        }

        return instance;
    }
	
	/**
	 * Check whether the terminal has been tampered, return valid only if the
	 * terminal has not been tampered
	 * 
	 * @return True if the terminal has been tampered, otherwise False
	 * @throws SDKException when the security service can't be asked
	 */
	public boolean isTampered() throws SDKException {
		Log.d(TAG, "isTampered()");
		// The GPIO value is only logged; the returned result comes solely from
		// getK21SecurityStatus below.
		String security = TerminalManager.getInstance().getSafeGpioValue();
		Log.d(TAG, "security=" + security);
		boolean res = false;
		SoSDKManager sdkManager = (SoSDKManager) mContext.getSystemService("SoSDKService");
		try {
			res = sdkManager.getK21SecurityStatus();
		} catch (RemoteException e) {
			e.printStackTrace();
			// A failed remote call is reported as SDKException rather than as false, so it cannot
			// be confused with a real status answer.
			throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
		}
		return res;
	}
	
	/**
	 * Generate random data.
	 * 
	 * @param bitLen
	 * @return
	 * @throws SDKException
	 */
	public byte[] generateRandom(int bitLen) throws SDKException{
		// A container built with a null name is used, as in getPrivateKeyName, when no key alias
		// is involved.
		return new SafetyKeyContainer(null).getRandom(bitLen);
	}
	
	/**
	 * Generate the asymmetric key pair.
	 * 
	 * @param keyName
	 *            the key pair name
	 * @param keyLength
	 *            the key pair size
	 * @return 0 if the key pair is generated successfully, -1 if it is failed
	 *         to generate the key pair, and -2 if errors occur on other unknown
	 *         conditions
	 * @throws SDKException
	 */
	public int generateKeyPair(String keyName, int keyLength) throws SDKException{
		Log.d(TAG, "generateKeyPair=" + keyName + ", " + keyLength);
		long start = System.currentTimeMillis();
		// This check runs before the try, so parameter errors reach the caller as SDKException,
		// while SDK failures inside the try become -2.
		if (keyName == null || keyLength < 0) {
			throw new SDKException(
					SDKException.SDK_CMD_ERROR_PARAM);
		}
		try {
			// The caller's alias is replaced by its indexed name. The first use of an alias
			// registers a new entry in the index file.
			String realKeyName = getPrivateKeyName(keyName);
			Log.i(TAG, "real key name=" + realKeyName);

			// keyLength is given in bits and the SDK takes bytes, so 2048 becomes 256. The indexed
			// name is passed as UTF-8 bytes.
			if (SafetyCertification.getInstance().createKeyPair(SafetyCertification.ALGORITHM_IDENTIFIER_RSA,
					keyLength / 8, realKeyName.getBytes("UTF-8"))){
				Log.i(TAG, "use time=" + (System.currentTimeMillis() - start));
				return 0;
			} else {
				Log.e(TAG, "生成公私钥对失败");
				return -1;
			}

		} catch (SDKException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Reached only when an SDKException or an encoding error was caught above.
		return -2;
	}

	/**
	 * Inject the public key certificate.
	 * 
	 * @param issuer
	 *            the issuer name
	 * @param subject
	 *            the subject name
	 * @param certData
	 *            the public key certificate
	 * @return true if the certificate is injected, otherwise false
	 * @throws SDKException
	 */
	public boolean injectPublicKeyCertificate(String issuer, String subject,
			byte[] certData, int certFormat) throws SDKException{

		Log.d(TAG, "injectPublicKeyCertificate=" + issuer + ", " + subject
				+ ", " + certData + ", " + certFormat);
		if (issuer == null || subject == null || certData == null
				|| ((certFormat != CERT_FORMAT_PEM) && (certFormat != CERT_FORMAT_DER))) {
			throw new SDKException(
					SDKException.SDK_CMD_ERROR_PARAM);
		}

		// Public key certificates are stored under the subject name. The issuer is only checked
		// for null and logged.
		boolean res = writeCertData(CERT_TYPE_PUBLIC_KEY, issuer,
				subject, certData, certFormat);
		return res;
	}

	/**
	 * Inject the CA root or cross-certificate.
	 * 
	 * @param certType
	 *            above CERT_TYPE
	 * @param certName
	 *            the certificate name
	 * @param certData
	 *            the certificate
	 * @return true if the certificate is injected, otherwise false
	 * @throws SDKException
	 */
	public boolean injectRootCertificate(int certType, String certName,
			byte[] certData, int certFormat) throws SDKException{
		Log.d(TAG, "injectRootCertificate=" + certType + ", " + certName + ", "
				+ certData + ", " + certFormat);
		// && binds tighter than ||, so this throws when the type is not one of the three root
		// types or when the name, data or format is invalid. CERT_TYPE_PUBLIC_KEY is refused here
		// and goes through injectPublicKeyCertificate instead.
		if ((certType != CERT_TYPE_TERMINAL_OWNER)
				&& (certType != CERT_TYPE_APP_ROOT) 
				&& (certType != CERT_TYPE_COMM_ROOT)
				|| certName == null || certData == null
				|| ((certFormat != CERT_FORMAT_PEM) && (certFormat != CERT_FORMAT_DER))) {
			throw new SDKException(
					SDKException.SDK_CMD_ERROR_PARAM);
		}

		boolean res = writeCertData(certType, certName, null, certData,
				certFormat);

		return res;
	}

	/**
	 * Writes one certificate as <dir>/<name>.pem, using subject when it is given and certName
	 * otherwise. It returns true when at least certData.length payload bytes ended up in the file.
	 * An existing file with the same name is overwritten, and I/O failures give false.
	 */
	private boolean writeCertData(int certType, String certName,
			String subject, byte[] certData, int certFormat) {

		boolean flag = false;
		String filePath = checkCertStorageFile(certType);
		if (filePath == null) {
			return flag;
		}

		Log.d(TAG, "file path=" + filePath);

		File certFile = new File(filePath + "/" + (subject != null ? subject : certName) + PEM_SUFFIX);

		FileOutputStream outputStream = null;
		try {
			// Rejects names that resolve outside the type directory, such as one containing ../,
			// before any file is created.
			if (!isInsideDir(new File(filePath), certFile)) {
				Log.e(TAG, "invalid cert name=" + certName);
				return false;
			}
			// A new file gets mode 644, read-write for the owner and read-only for everyone else.
			// waitFor makes the chmod finish before the write starts.
			if (!certFile.exists()) {
				certFile.createNewFile();
				Process chmod = new ProcessBuilder("chmod", "644", certFile.getAbsolutePath()).start();
				Log.d(TAG, "chmod:" + chmod.waitFor());
			}
			
			// Opened without append, so an existing certificate of that name is replaced.
			outputStream = new FileOutputStream(certFile);
			int count = 0;
			if (certFormat == CERT_FORMAT_PEM) {
				outputStream.write(certData);
				// FileOutputStream is unbuffered, so the file length already reflects the write
				// before close.
				count = (int) certFile.length();
			} else {
				// DER input is armored as PEM. Base64.DEFAULT breaks lines every 76 characters and
				// ends with a newline, and the decode in getCertificate receives these line breaks
				// along with the Base64 text.
				outputStream.write("-----BEGIN CERTIFICATE-----\n".getBytes());
				outputStream.write(Base64.encodeToString(certData,
						Base64.DEFAULT).getBytes());
				outputStream.write("\n-----END CERTIFICATE-----".getBytes());
				
				// The payload size is the file length minus the 28-byte header and the 26-byte
				// footer. For 300 DER bytes the Base64 text is 400 characters plus line breaks, so
				// count exceeds 300 and the write counts as successful.
				count = (int) (certFile.length()
						- "-----BEGIN CERTIFICATE-----\n".getBytes().length - "\n-----END CERTIFICATE-----"
						.getBytes().length);
			}

			if (count >= certData.length) {
				flag = true;
			} else {
				flag = false;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					// A failed close overrides an otherwise successful write.
					return false;
				}
			}
		}

		return flag;
	}
	
	/**
	 * Get the specified certificate.
	 * 
	 * @param certType
	 *            the certificate type CERT_TYPE_
	 * @param certName
	 *            the certificate name (subject name if the certType is
	 *            CERT_TYPE_PUBLIC_KEY)
	 * @param certFormat
	 *            the certificate format CERT_FORMAT_
	 * @return the data of the certificate, or null if the certificate does not exist 
	 */
	public byte[] getCertificate(int certType, String certName, int certFormat) throws SDKException{
		Log.d(TAG, "getCertificate=" + certType + ", " + certName + ", "
				+ certFormat);

		// All four types are accepted here, including CERT_TYPE_PUBLIC_KEY, whose files are named
		// after the subject rather than a certificate name.
		if ((certType != CERT_TYPE_TERMINAL_OWNER)
				&& (certType != CERT_TYPE_APP_ROOT) 
				&& (certType != CERT_TYPE_COMM_ROOT)
				&& (certType != CERT_TYPE_PUBLIC_KEY) || certName == null
				|| ((certFormat != CERT_FORMAT_PEM) && (certFormat != CERT_FORMAT_DER))) {
			throw new SDKException(
					SDKException.SDK_CMD_ERROR_PARAM);
		}

		String filePath = checkCertStorageFile(certType);
		if (filePath == null) {
			return null;
		}
		
		File f = new File(filePath);
		
		Log.d(TAG, "file path = " + f.getAbsolutePath());
		
		File cf = null;
		// Files are matched by their name with .pem removed, and the first exact match wins.
		for(File file: f.listFiles()){
			Log.i(TAG, "file name="+file.getName());
			
			String cfName = file.getName().replace(PEM_SUFFIX, "");
			if(cfName.equals(certName)){
				cf = file;
				break;
			}
		}
		
		if(cf != null){
			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(cf);
				// The whole file is read into one buffer sized from its length.
				byte[] result = new byte[(int) cf.length()];
				inputStream.read(result, 0, result.length);
				if(certFormat == CERT_FORMAT_PEM){
					Log.i(TAG, "get " + certName +PEM_SUFFIX+"=\n"+StringUtil.byteToStr(result));
					return result;
				} else {
					// Reverses the armoring done by writeCertData: both markers are removed and
					// the remaining text is Base64-decoded back to DER.
					String res = StringUtil.byteToStr(result);
					String der = "-----BEGIN CERTIFICATE-----\n";
					String data = res.replace(der, "");
					res = "\n-----END CERTIFICATE-----";
					data = data.replace(res, "");
					byte[] der_data = Base64.decode(data, Base64.DEFAULT);
					Log.i(TAG, "get "+certName+".der=\n"+ StringUtil.byte2HexStr(der_data));
					return der_data;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Storage layout: one subdirectory per type under CERT_PEM, with each file named <name>.pem.
	 */
	private static final String ROOT_FILE_PATH = "/data/yunsocsi";
	private static final String FILE_PEM = "/CERT_PEM/";
	private static final String FILE_TERMINAL_OWNER = "/CERT_PEM/TERMINAL_OWNER/";
	private static final String FILE_PULIC_KEY = "/CERT_PEM/PUBLIC_KEY/";
	private static final String FILE_APP_ROOT = "/CERT_PEM/APP_ROOT/";
	private static final String FILE_COMM_ROOT = "/CERT_PEM/COMM_ROOT/";
	private static final String PEM_SUFFIX = ".pem";
    /**
     * Maps a type code to its directory and creates the directory when it is absent. On each call
     * it also sets mode 755 on CERT_PEM and on that directory through a shell. Any code other than
     * 1, 2 or 3 maps to the COMM_ROOT directory, which is why the public callers validate the type
     * first.
     */
    private String checkCertStorageFile(int certType) {
		
    	File filePath = null;
    	String path = String.format(ROOT_FILE_PATH + "/");
		Log.i(TAG, "file path="+path);
		if (certType == CERT_TYPE_PUBLIC_KEY) {
			filePath = new File(path + FILE_PULIC_KEY);
		} else if (certType == CERT_TYPE_TERMINAL_OWNER) {
			filePath = new File(path + FILE_TERMINAL_OWNER);
		} else if (certType == CERT_TYPE_APP_ROOT) {
			filePath = new File(path + FILE_APP_ROOT);
		} else {
			filePath = new File(path + FILE_COMM_ROOT);
		}

		if (!filePath.exists()) {
			filePath.mkdirs();
		}

		// The command ends with exit so that the shell session ends after the chmod.
		ShellUtil.CommandResult result = ShellUtil.execCommand("chmod 755 " + ROOT_FILE_PATH + FILE_PEM + "\nexit\n", false);
		Log.d(TAG, "successMsg:" + result.successMsg);
		Log.d(TAG, "errorMsg:"+result.errorMsg);
		result = ShellUtil.execCommand("chmod 755 " + filePath.getAbsolutePath() + "\nexit\n", false);
		
		return filePath.getAbsolutePath();
	}

	/**
	 * Delete the specified certificate.
	 * 
	 * @param certType
	 *            the certificate type 
	 *            except CERT_TYPE_TERMINAL_OWNER which can not be
	 *            deleted
	 * @param certName
	 *            the certificate name
	 * @return true if the certificate is deleted, otherwise false
	 * @throws SDKException
	 */
	public boolean deleteCertificate(int certType, String certName) throws SDKException{
		Log.d(TAG, "deleteCertificate=" + certType + ", " + certName);

		// Precedence works as in injectRootCertificate. CERT_TYPE_TERMINAL_OWNER is excluded, so
		// those certificates cannot be deleted through this method.
		if ((certType != CERT_TYPE_APP_ROOT) && (certType != CERT_TYPE_COMM_ROOT)
				&& (certType != CERT_TYPE_PUBLIC_KEY) || certName == null) {
			throw new SDKException(
					SDKException.SDK_CMD_ERROR_PARAM);
		}

		String filePath = checkCertStorageFile(certType) + "/" + certName
				+ PEM_SUFFIX;
		Log.d(TAG, "file path = " + filePath);
		File f = new File(filePath);
		try {
			// The same containment check as in writeCertData. A name such as ../x resolves outside
			// the directory and returns false without deleting anything.
			if (!isInsideDir(new File(checkCertStorageFile(certType)), f)) {
				Log.e(TAG, "invalid cert name=" + certName);
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		if (!f.exists()) {
			return false;
		} else {
			return f.delete();
		}
	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links. It requires a separator after
	 * the base, so a sibling such as APP_ROOT2 does not count as inside APP_ROOT, and the base
	 * directory does not count as inside itself.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String base = baseDir.getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base + File.separator);
	}

	/**
	 * Query the numbers of certificate stored in a specified certType.
	 * 
	 * @param certType
	 *            the certificate type
	 * @return the certificate name list of specified certType
	 * @throws SDKException
	 */
	public String[] queryCertificates(int certType) throws SDKException{
		Log.d(TAG, "queryCertificates=" + certType);
		if ((certType != CERT_TYPE_TERMINAL_OWNER) && (certType != CERT_TYPE_COMM_ROOT)
				&& (certType != CERT_TYPE_APP_ROOT) 
				&& (certType != CERT_TYPE_PUBLIC_KEY)) {
			throw new SDKException(
					SDKException.SDK_CMD_ERROR_PARAM);
		}

		String filePath = checkCertStorageFile(certType);
		File f = new File(filePath);
		// Returns bare names with .pem removed, in the order File.list gives, which is
		// unspecified.
		String[] certNameList = f.list();
		for (int i = 0; i < certNameList.length; i++) {
			certNameList[i] = certNameList[i].replace(PEM_SUFFIX, "");
			Log.i(TAG, "cert name = " + certNameList[i]);
		}

		return certNameList;
	}

	/**
	 * Delete the specified key pair.
	 * 
	 * @param keypair
	 *            the key pair alias
	 * @return true if the key pair is deleted, otherwise false
	 * @throws SDKException
	 */
	public boolean deleteKeyPair(String keypair) throws SDKException{
		if (keypair == null) {
			throw new SDKException(
					SDKException.SDK_CMD_ERROR_PARAM);
		}

		try {
			// Resolving an alias not seen before registers a new index entry before the delete is
			// attempted.
			String realKeyName = getPrivateKeyName(keypair);
			Log.i(TAG, "real key name=" + realKeyName);
			byte[] keyName;
				keyName = realKeyName.getBytes("UTF-8");
			return SafetyCertification.getInstance().deletePrivateKey(keyName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only when UTF-8 encoding failed.
		throw new SDKException(
				SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER);

	}

	/**
	 * Generate the Certificate Sign Request(PKCS#10).
	 * 
	 * @param keypair
	 *            the key pair 
	 * @return the PKCS#10 data, or null if generate PKCS#10 failed
	 * @throws SDKException
	 */
	public byte[] generateCSR(String keypair) throws SDKException{
		Log.d(TAG, "generateCSR=" + keypair);

		if (keypair == null) {
			throw new SDKException(
					SDKException.SDK_CMD_ERROR_PARAM);
		}

		String realKeyName = getPrivateKeyName(keypair);
		Log.i(TAG, "real key name=" + realKeyName);

		byte[] keyName;
		// The stored public modulus and exponent of the indexed key fill the request. Signing goes
		// through the container named after the same indexed key.
		PbpvKeyPair keyPair = null;
		try {
			keyName = realKeyName.getBytes("UTF-8");
			keyPair = SafetyCertification.getInstance().getKeyPair(SafetyCertification.ALGORITHM_IDENTIFIER_RSA,
					keyName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		SafetyKeyContainer container = new SafetyKeyContainer(realKeyName);

		// Uses a SHA-256 digest and a fixed subject distinguished name; only the key material
		// differs between requests.
		X509RSACsrParam param = new X509RSACsrParam(keyPair.getPublicKey(),
				keyPair.getPublicKeyExponent(), X509RSACsrParam.MD_SHA256, "CN=EVRETEC CA,O=EVRETEC,C=CN", container);
		byte[] req = SSLApi.getInstance().createReq(param);
		if (req != null) {
			Log.i(TAG, new String(req));
		} else {
			Log.e(TAG, "create req null");
		}

		return req;
	}

	/**
	 * RSA encrypt.
	 * 
	 * @param keypair
	 *            the key pair alias
	 * @param data
	 *            the plain data to be encrypted
	 * @return the ciphered data, or null if encryption fails
	 * @throws SDKException
	 */
	public byte[] encrypt(String keypair, byte[] data) throws SDKException{
		Log.d(TAG, "encrypt=" + keypair + ", " + StringUtil.byte2HexStr(data));
		if (keypair == null || data == null) {
			throw new SDKException(
					SDKException.SDK_CMD_ERROR_PARAM);
		}

		String realKeyName = getPrivateKeyName(keypair);
		Log.i(TAG, "real key name=" + realKeyName);

		SafetyKeyContainer container = new SafetyKeyContainer(realKeyName);
		byte[] cipher = null;
		OperationResult result = null;
		byte[] keyName;

			// The data is padded into a 256-byte PKCS #1 block of type 1 and sent through the
			// private key operation. This block size matches a 2048-bit modulus.
			byte[] packetData = packetPKCS1Data(data, 256);
			try {
				// Encoded as GBK here but as UTF-8 in generateKeyPair; the two give identical
				// bytes for ASCII names.
				keyName = realKeyName.getBytes("GBK");
				result = SafetyCertification.getInstance().privateKeyOperation(
						SafetyCertification.ALGORITHM_IDENTIFIER_RSA, SafetyCertification.CALCULATIONMODE_STD, keyName, packetData);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		// On failure the method returns cipher, which is still null.
		if (result != null && result.getData() != null) {
			Log.i(TAG, "cipher result=" + StringUtil.byte2HexStr(result.getData()));
			return result.getData();
		} else {
			Log.e(TAG, "encrypt failed");
		}
		return cipher;
	}
	
	/**
	 * Builds 00 01 FF..FF 00 data into a block of size bytes, as in PKCS #1 v1.5 block type 1. For
	 * size 256 and 32 data bytes, fillLen is 256-3-32 = 221: 0xFF fills indices 2 to 222, 0x00
	 * sits at 223, and the data occupies 224 to 255. Data longer than size-3 makes fillLen
	 * negative, skips the fill and runs the copy past the end, which throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static byte[] packetPKCS1Data(byte[] data, int size){
		Log.d(TAG, "packetPKCS1Data(" + StringUtil.byte2HexStr(data)+")");
		byte[] dest = new byte[size];
		
		dest[0] = 0x00;  
		dest[1] = 0x01;
		int fillLen = dest.length - 3 - data.length;
		int i=2;
		for(int j = 0; j < fillLen; j++){
			dest[i++] = (byte) 0xFF;
		}
		
		dest[i++] = 0x00;
		
		for(int j = 0; j < data.length; j++){
			dest[i++] = data[j];
		}
		
		Log.i(TAG, "packet data=" + StringUtil.byte2HexStr(dest));
		return dest;
	}
	
	/**
	 * RSA decrypt.
	 * @param keypair the key pair alias
	 * @param data the cipher data to be decrypted
	 * @return the plain data, or null if decryption fails
	 * @throws SDKException
	 */
	public byte[] decrypt(String keypair, byte[] data) throws SDKException {
		Log.d(TAG, "decrypt=" + keypair + ", " + StringUtil.byte2HexStr(data));
		if (keypair == null || data == null) {
			throw new SDKException(
					SDKException.SDK_CMD_ERROR_PARAM);
		}
		String realKeyName = getPrivateKeyName(keypair);
		Log.i(TAG, "real key name=" + realKeyName);

		SafetyKeyContainer container = new SafetyKeyContainer(realKeyName);

		// Decryption and unpadding are left to SSLApi, using the container for the indexed key. A
		// null result is passed through to the caller.
		byte[] result = SSLApi.getInstance().privateKeyDecrypt(container, data);
		if (result != null) {
			Log.i(TAG, "decrypted " + result.length + " bytes");
		} else {
			Log.e(TAG, "decrypt failed");
		}
		return result;
	}
	
	public long getFreeSpace() throws SDKException{
    	return 1024*20;
    }

	public byte[] getEncryptedUniqueCode(byte hashAlgId, byte sigAlgId,
			byte[] rand) throws Exception {
		// Passes rand straight to the serial number service, together with the chosen hash and
		// signature algorithm ids.
		return SerialNumberOperation.getInstance().getEncryptedSn(hashAlgId,
				sigAlgId, rand);
	}

	/**
	 * to make sure there is no same key name in the index file
	 * 
	 * @param keyName
	 * @return the real key name, or an empty string on failure
	 */
	public static String getPrivateKeyName(String keyName) {
		
		Log.d(TAG, "getPrivateKeyName="+ keyName);
		String realKeyName = "";
		// The index file holds one line per alias in the form "alias-index".
		String path = "/data/yunsocsi/key_pair_name.txt";
		File file = new File(path);
		if(!file.exists()){
			try {
				Log.i(TAG, "create the new file");
				file.createNewFile();
				// Mode 777 lets any process read the index and append to it.
				ShellUtil.execCommand("chmod 777 " + file.getAbsolutePath() + " \nexit\n", false);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			RandomAccessFile rw = null;
			RandomAccessFile newRw = null;
			IOException ioError = null;
			String line = null;
			if(rw == null){
				rw = new RandomAccessFile(file, "rw");
			}
			List<String> list = new ArrayList<String>();
			
			// A line must split on '-' into exactly two parts, so an alias that itself contains
			// '-' never matches its own entry. Every matching line adds its index to list; for
			// example, the line "pay-K_01" with keyName pay adds K_01.
			while((line = rw.readLine()) != null){
				
				String[] retult = line.split("-");

				if (retult != null && retult.length == 2) {
					if (keyName.equals(retult[0])) {
						Log.d(TAG, "add the right key="+retult[0]+", "+retult[1]);
						list.add(retult[1]);
					}

				}

			}
			if (list.size() == 0) {
				
				// First use of the alias: the new index is K_ followed by the hex of random bytes.
				// It is appended as "alias-index", and only the index part is returned.
				String index = "K_" + StringUtil.byte2HexStr(new SafetyKeyContainer(null).getRandom(3));
				realKeyName = keyName + "-" + index;
				try {
					newRw = new RandomAccessFile(file, "rw");
					// Seeks to the end so the entry is appended rather than written over the first
					// line.
					newRw.seek(newRw.length());
					newRw.write((realKeyName + "\n").getBytes());
					newRw.close();
					ioError = null;
				} catch (IOException e) {
					ioError = e;
				}
				if(ioError != null){
					ioError.printStackTrace();
					// close the new handle if it was opened, otherwise the reading one
					RandomAccessFile failedFile = (newRw != null) ? newRw : rw;
					try {
						failedFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// An empty name signals that the new entry could not be written.
					return "";
				}
				
				if(rw != null){
					try {
						rw.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				Log.d(TAG, "create new key name");
				return index;
			} else {
				// Exactly one entry yields its index. Two or more entries for the same alias fall
				// through and return the empty realKeyName.
				if (list.size() == 1) {
					Log.d(TAG, "get the key name="+list.get(0));
					return list.get(0);
				}else{
					Log.e(TAG, "公私钥别名冲突");
					rw.close();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return realKeyName;

	}
	
	/**
	 * Load an RSA CRT private key under the real name of the given key alias.
	 * 
	 * @param keyName
	 * @param keySpec
	 * @return
	 * @throws SDKException
	 */
	public int loadRsaPrivateCrtKey(String keyName, RSAPrivateCrtKeySpec keySpec)
			throws SDKException,UnsupportedEncodingException {
		// The CRT key is stored under the indexed name, encoded as GBK as in encrypt.
		String realKeyName = getPrivateKeyName(keyName);
		return SafetyCertification.getInstance().loadRsaPrivateCrtKey(
				realKeyName.getBytes("GBK"), keySpec);	
	}

	
	public static void setProperty(String key, String value){
		File f = new File("/data/yunsocsi/HsmProperty.p");
		FileOutputStream fos = null;
		
		// Existing entries are loaded first, so rewriting the file keeps every other key.
		Properties pp = getProperties();
		try {
			if(!f.exists()){
				if(f.createNewFile()){
					ShellUtil.CommandResult result = ShellUtil.execCommand("chmod 777 " + f.getAbsolutePath() + "\nexit\n", false);
					Log.d(TAG, "successMsg:" + result.successMsg);
					Log.d(TAG, "errorMsg:"+result.errorMsg);
				}else{
					// If the file cannot be created, the value is not saved.
					return;
				}
			}
			
			// Opened with append false, which truncates the file; store then writes the full set
			// back.
			fos = new FileOutputStream(f, false);
			
			pp.setProperty(key, value);
			
			pp.store(fos, "The New properties file");
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	/**
	 * Returns an empty Properties when the file does not exist, so getProperty then gives null for
	 * every key.
	 */
	private static Properties getProperties(){
		File f = new File("/data/yunsocsi/HsmProperty.p");
		Properties pp = new Properties();
		
		if(f.exists()){
			InputStream is = null;
			try {
				is = new BufferedInputStream(new FileInputStream(f));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			try {
				pp.load(is);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return pp;
	}
	
	public static String getProperty(String key){
		// The file is read again on each call, and a key that is absent gives null.
		Properties pp = getProperties();
		return pp.getProperty(key);
	}
}
