/*
 * Backs the inherited RSA key container with a key that stays inside the terminal's security
 * module and is addressed by its name, which is encoded in GBK for every SDK call. Modulus,
 * exponent and key size are loaded together on first demand and cached. Private-key operations and
 * certificate reads go to the module on each call. Errors are printed and turned into null (or -1
 * for the size) instead of being thrown.
 */
package evretec.middleware.keys;

import com.evretec.exception.SDKException;
import com.evretec.smartposapi.ped.Ped;
import com.evretec.smartposapi.safetycerti.SafetyCertification;
import com.evretec.smartposapi.terminal.AccessResult;
import com.evretec.smartposapi.terminal.OperationResult;
import com.evretec.smartposapi.terminal.PbpvKeyPair;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;

import java.io.UnsupportedEncodingException;

import evretec.middleware.ssl.RSAKeyContainer;

/*
  RSA运算是在指定的安全区域进行的
 */
public class SafetyKeyContainer extends RSAKeyContainer {

    private String keyName;

    /**
     * Public key parts cached by loadKeyPair; null means not yet loaded or the last load failed.
     */
    private byte[] modulus = null;
    private byte[] exponent = null;

    /**
     * -1 is the not-loaded marker checked by getKeySize.
     */
    private int keySize = -1;

    /**
     * randomRemaining counts the unused bytes at the tail of randomBuffer, so the next unused byte
     * sits at randomBuffer.length - randomRemaining.
     */
    private byte[] randomBuffer = null;
    private int randomRemaining = 0;


    public SafetyKeyContainer(String keyName) {
        super();
        this.keyName = keyName;
    }


    /**
     * Runs the RSA private-key operation on data with the named key and returns the module's
     * output, or null if the SDK throws, the name can't be encoded, or no result comes back.
     */
    @Override
    public byte[] privateCalculate(byte[] data) {
        byte[] dataOut = null;
        OperationResult operationResult = null;
        try {
        Log.d("K21PrivateKeyContainer" , "privateKeyOperation: " + StringUtil.byte2HexStr(data));
            operationResult = SafetyCertification.getInstance().privateKeyOperation(SafetyCertification.ALGORITHM_IDENTIFIER_RSA, SafetyCertification.CALCULATIONMODE_STD,
                    keyName.getBytes("GBK"),  data);

        } catch (SDKException e) {
            e.printStackTrace();
            operationResult= null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            operationResult= null;
        }
        if (operationResult != null) {
            dataOut = operationResult.getData();
        }
        return dataOut;
    }



    @Override
    public int getKeySize(){
        // If the load fails the field stays -1, so each later call tries again.
        if (keySize == -1) {
            loadKeyPair();
        }
        return keySize;
    }


    @Override
    public byte[] getCertData(){
        byte[] cert = null;
        AccessResult accessResult = null;
        try {
            accessResult = SafetyCertification.getInstance().certificateAccess(
                    SafetyCertification.ACCESSMODE_GET, keyName.getBytes("GBK"),null);
        } catch (SDKException e) {
            e.printStackTrace();
            accessResult = null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            accessResult = null;
        }
        if (accessResult != null) {
            cert = accessResult.getData();
        }
        return cert;
    }

    private void loadKeyPair() {
        try {
            PbpvKeyPair pbpvKeyPair = SafetyCertification.getInstance().getKeyPair(SafetyCertification.ALGORITHM_IDENTIFIER_RSA,keyName.getBytes("GBK"));
            // All three fields come from the same pair; a null pair or an exception leaves them as
            // they were, so getN, getE and getKeySize keep returning null or -1 and retry.
            if(pbpvKeyPair != null){
                exponent =  pbpvKeyPair.getPublicKeyExponent();
                modulus = pbpvKeyPair.getPublicKey();
                keySize  = pbpvKeyPair.getPublicKeyModelLength();
            }
        }catch (SDKException e){
            e.printStackTrace();
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
    }



    @Override
    public byte[] getN() {
        if (modulus == null) {
            loadKeyPair();
        }
        return modulus;
    }

    @Override
    public byte[] getE() {
        if (exponent == null) {
            loadKeyPair();
        }
        return exponent;
    }

    // Hands out bytes from a 64-byte random block fetched from the PED, fetching a new block when too few remain
    @Override
    public byte[] getRandom(int size) {
        try {
            // Leftover bytes are dropped when a new block is fetched, e.g. with 12 left and a
            // request for 20. A null block leaves the counter below size, so the check below fails
            // and null is returned.
            if (randomRemaining < size) {
                randomBuffer = Ped.getInstance().getRandom((byte) 0x40);
                if (randomBuffer != null) {
                    randomRemaining = randomBuffer.length;
                }
            }
            // Example with a 64-byte block: a request for 16 copies indexes 0..15 and leaves 48,
            // and the next copies from index 64 - 48 = 16. A size larger than a fresh block yields
            // null; size 0 yields an empty array.
            if (randomRemaining >= size) {
                byte[] result = new byte[size];
                for (int i = 0; i < size; i++) {
                    result[i] = randomBuffer[randomBuffer.length - randomRemaining + i];
                }
                randomRemaining -= size;
                return result;
            }

        } catch (SDKException e) {
            e.printStackTrace();
        }
        return null;
    }
}
