/*
 * Sends two-byte E1 commands through the shared Transfer singleton to a card reader module and
 * turns the replies into byte arrays, booleans, status codes or IdCardInfo objects. Each public
 * method builds the class bytes and a small payload, waits a per-command time in milliseconds, and
 * throws SDKException with the response code whenever it differs from TERMINAL_CMD_RSP_CODE_OK[0].
 * The ID card reads (E1 06 and E1 0B) expect a status byte, two length bytes and a 1285-byte
 * record. parseIdCardData splits that record into a 256-byte UTF-16LE text block and a photo that
 * IDCReaderSDK decodes and this class reads back as PNG bytes. Callers reach the single instance
 * through getInstance.
 */
package com.evretec.command.idcard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.ivsign.android.IDCReader.IDCReaderSDK;
import com.evretec.command.AbstractCommand;
import com.evretec.command.Transfer;
import com.evretec.command.TransferResult2;
import com.evretec.exception.SDKException;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 身份证阅读器类
 */
public class IdCardReader extends AbstractCommand {

    /**
     * Set by the first getInstance call and returned unchanged by every later call.
     */
    private static IdCardReader instance = null;

    /** 默认超时 */
    protected final int defaultTimeout = 2000;

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private IdCardReader() {
    }

    // 单态方法 获取唯一实例
    public static IdCardReader getInstance() {
        if (instance == null) {
            instance = new IdCardReader();
        }
        return instance;
    }
    
    /**
     * 发送E1 xx
     * @param command
     * @param timeout 单位：秒
     * @return byte[]
     * @throws SDKException
     */
    public byte[] transmitWithTimeout(byte command, int timeout) throws SDKException {
    	// E1 01 carries just the command byte; timeout is in seconds and is scaled to milliseconds
    	// for Transfer, so 3 waits 3000 ms.
    	byte[] cls = new byte[] { (byte) 0xE1, 0x01 };
        byte[] data = new byte[] { command };
        TransferResult2 tr = Transfer.getInstance().translate(cls, data, 1000 * timeout,0);

        // Any response code other than the first OK code aborts with an SDKException carrying that
        // code; every command method below repeats this check before reading parameters.
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
            throw new SDKException(tr.getRespCode());
        }

        // Returns the reply parameters as they are, with no length field stripped, unlike
        // readBuffer.
        return tr.getParams();
    }

    /**
     * 读取Buffer
     * @param command
     * @return byte[]
     * @throws SDKException
     */
    public byte[] readBuffer(byte command) throws SDKException {
    	// Same E1 03 command as readRawBuffer, but with a fixed 5-second wait and the length field
    	// removed from the reply.
    	byte[] cls = new byte[] { (byte) 0xE1, 0x03 };
        byte[] data = new byte[] { command };
        TransferResult2 tr = Transfer.getInstance().translate(cls, data, 1000 * 5,0);

        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
            throw new SDKException(tr.getRespCode());
        }

        // Takes the length-prefixed field at offset 0 of the reply through the inherited
        // getLLVARBuffer and returns only its data bytes.
        return getLLVARBuffer(tr.getParams(), 0).data;
    }

    /**
     * 设置模式
     * @param command
     * @return boolean
     * @throws SDKException
     */
    public boolean setMode(byte command) throws SDKException {
    	// E1 04 sends the mode byte; the reply body is never read.
    	byte[] cls = new byte[] { (byte) 0xE1, 0x04 };
    	byte[] data = new byte[] { command };
        
    	TransferResult2 tr = Transfer.getInstance().translate(cls, data, 1000 * 5,0);

        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
            throw new SDKException(tr.getRespCode());
        }

        // Reaching this line means the response code was OK, so the method returns true or throws,
        // never false.
        return true;
    }

    /**
     * 写Buffer
     * @param command
     * @param data
     * @return byte[]
     * @throws SDKException
     */
    public byte[] writeData(byte command, byte[] data) throws SDKException {
    	byte[] cls = new byte[] { (byte) 0xE1, 0x05 };
        // Frame is command byte, two length bytes, then data; 16 data bytes give a 19-byte frame,
        // and null data sends only the command and two zero length bytes.
        byte[] bcmd = new byte[data != null ? data.length + 3 : 3];
        bcmd[0] = command;
        if (data != null) {
            // LengthUtil.len2LLVAR supplies the two-byte length prefix stored at offsets 1 and 2.
            byte[] llvar = LengthUtil.len2LLVAR(data.length);
            bcmd[1] = llvar[0];
            bcmd[2] = llvar[1];
            System.arraycopy(data, 0, bcmd, 3, data.length);
        } else {
            bcmd[1] = 0;
            bcmd[2] = 0;
        }
        TransferResult2 tr = Transfer.getInstance().translate(cls, bcmd, 1000 * 5,0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
            throw new SDKException(tr.getRespCode());
        }
        return getLLVARBuffer(tr.getParams(), 0).data;
    }

    /**
     * 写IC卡指定块号
     * @param blockNum
     * @param timeout 单位：秒
     * @param data
     * @return
     * @throws SDKException
     */
    public byte[] writeBlock(byte blockNum, byte timeout, byte[] data) throws SDKException {
    	byte[] cls = new byte[] { (byte) 0xE1, 0x07 };
        // Frame is block number, timeout byte, two length bytes, then data, so every offset is one
        // past its place in writeData.
        byte[] bcmd = new byte[data != null ? data.length + 4 : 4];
        bcmd[0] = blockNum;
        bcmd[1] = timeout;
        if (data != null) {
            byte[] llvar = LengthUtil.len2LLVAR(data.length);
            bcmd[2] = llvar[0];
            bcmd[3] = llvar[1];
            System.arraycopy(data, 0, bcmd, 4, data.length);
        } else {
            bcmd[2] = 0;
            bcmd[3] = 0;
        }
        // The same timeout byte goes to the device and, multiplied by 1000, sets the host wait, so
        // 5 means 5000 ms.
        TransferResult2 tr = Transfer.getInstance().translate(cls, bcmd, 1000 * timeout,0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
            throw new SDKException(tr.getRespCode());
        }
        return getLLVARBuffer(tr.getParams(), 0).data;
    }
    

    /**
     * 读取Buffer - 上层去解析<br>
     * @param command
     * @return byte[]
     * @throws SDKException
     */
    public byte[] readRawBuffer(byte command) throws SDKException {
    	byte[] cls = new byte[] { (byte) 0xE1, 0x03 };
        byte[] data = new byte[] { command };
        // Uses defaultTimeout, 2000 ms, and hands back the unparsed reply so the caller can decode
        // it.
        TransferResult2 tr = Transfer.getInstance().translate(cls, data, defaultTimeout,0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
            throw new SDKException(tr.getRespCode());
        }

        return tr.getParams();
    }

    /**
     * 写Buffer返回data - 上层去解析<br>
     * @param command
     * @return byte[]
     * @throws SDKException
     */
    public TransferResult2 writeDataResult(byte command, byte[] data) throws SDKException {
    	byte[] cls = new byte[] { (byte) 0xE1, 0x05 };
        byte[] bcmd = new byte[data != null ? data.length + 3 : 3];
        bcmd[0] = command;
        if (data != null) {
            byte[] arraylen = LengthUtil.len2LLVAR(data.length);
            bcmd[1] = arraylen[0];
            bcmd[2] = arraylen[1];
            System.arraycopy(data, 0, bcmd, 3, data.length);
        } else {
            bcmd[1] = 0;
            bcmd[2] = 0;
        }
        // Sends the same frame as writeData but waits only defaultTimeout and returns a structured
        // result instead of the stripped data field.
        TransferResult2 tr = Transfer.getInstance().translate(cls, bcmd, defaultTimeout,0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
            throw new SDKException(tr.getRespCode());
        }
        //parseData
        byte[] result = tr.getParams();
    	TransferResult2 returnResult = new TransferResult2();
         // The first reply byte is a status read as a signed byte, so 0x80 becomes the code
         // "-128"; storing it as a string lets callers compare it like a response code.
         int resultStatus = result[0];
         returnResult.setRespCode(resultStatus+"");

         // Only status 0 attaches a payload, everything after the status byte: a 9-byte reply
         // gives 8 bytes of params; any other status returns a result with no params set.
         if(returnResult.getRespCode().equals("0")){//对于读 写操作如果执行结果为正确则返回Data
         	byte[] suc_result_data = new byte[result.length-1];// data
         	System.arraycopy(result, 1, suc_result_data, 0, suc_result_data.length);
         	returnResult.setParams(suc_result_data);
         }

         return returnResult;
    }
    
    /**
     * 读IC卡指定block num
     * @param blocknum
     * @return
     * @throws SDKException
     */
    public byte[] readBlock(byte blocknum) throws SDKException {
    	// E1 08 sends the block number alone and returns the length-prefixed data field of the
    	// reply.
    	byte[] cls = new byte[] { (byte) 0xE1, 0x08 };
    	byte[] data = new byte[]{blocknum};
        TransferResult2 tr = Transfer.getInstance().translate(cls, data, blocknum*1000,0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
            throw new SDKException(tr.getRespCode());
        }
        return getLLVARBuffer(tr.getParams(), 0).data;
    }

    /**
     * 读身份证信息: 设备等待放卡直至超时, 应答同E1 0B (0x0F 为超时, resultCode 1)
     * 
     * @param timeout 超时时间(秒)
     * @throws SDKException
     */
	public IdCardInfo readCardInfo(int timeout) throws SDKException, IOException {
    	byte[] cls = new byte[] { (byte) 0xE1, 0x06 };
        // The timeout travels to the device as one byte and the host waits 1000 times it, so 10
        // sends 0x0A and waits 10000 ms.
        TransferResult2 tr = Transfer.getInstance().translate(cls, new byte[] { (byte) timeout }, 1000 * timeout, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
            throw new SDKException(tr.getRespCode());
        }
        byte[] result = tr.getParams();
        IdCardInfo idCardInfo = null;
        // Parsing needs status 0, a nonzero length field and at least 1288 bytes (3 header bytes
        // plus the 1285-byte record); status 0x0F yields an IdCardInfo whose only set field is
        // resultCode 1; any other reply returns null.
        if (result != null && result.length >= 3 + 1285 && result[0] == 0 && LengthUtil.llvar2Len(result[1], result[2]) > 0) {
            byte[] data = new byte[1285];
            // Copies bytes 3 to 1287, dropping status and length, so the record starts at offset 0
            // as parseIdCardData expects.
            System.arraycopy(result, 3, data, 0, data.length);
            idCardInfo = parseIdCardData(data, false, true);
        } else if (result != null && result.length >= 3 && result[0] == 0x0F) {
            idCardInfo = new IdCardInfo();
            idCardInfo.setResultCode(1);
        }
        return idCardInfo;
    }

    
    /**
     * 
     * @return boolean
     * @throws SDKException
     */
    public boolean authenticate() throws SDKException {
        // E1 09 sends no payload and waits 5 seconds.
        byte[] cls = new byte[] { (byte) 0xE1, 0x09 };
        TransferResult2 tr = Transfer.getInstance().translate(cls, null, 1000 * 5,0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
            throw new SDKException(tr.getRespCode());
        }
        if (tr.getParams() == null) {
            throw new SDKException(SDKException.COMMUNICATE_ERR_RESULT_NULL);
        }

        // True only when the first parameter byte is 0; a null parameter array is reported as
        // COMMUNICATE_ERR_RESULT_NULL instead.
        return tr.getParams()[0] == 0;
    }

    /**
     * 解析数据
     * 
     * @param result
     * @return IdCardInfo
     * @throws SDKException
     */
    private IdCardInfo parseIdCardData(byte[] result, boolean needConfirm, boolean hasImgData) 
    		throws SDKException {
    		
    		
        IdCardInfo idCardInfo = new IdCardInfo();

        // Input that ByteUtil.isNullOrZero rejects fails here, before any copy from the record.
        if (ByteUtil.isNullOrZero(result)) {
            throw new SDKException(SDKException.COMMUNICATE_ERR_RESULT_NULL);
        }

        // The text block is bytes 4 to 259 of the record; every field offset used below counts
        // from this block, not from the record.
        byte[] head = new byte[256];
        System.arraycopy(result, 4, head, 0, head.length);
        
        /**
         * 解压照片数据并赋值
         */
        if(hasImgData){
            // Decoder input is 1295 bytes: the fixed 10-byte prefix from head_img followed by the
            // whole 1285-byte record.
            byte[] byteImg = new byte[1295];
            String head_img = "AAAAAA96690508000090";
            byte[] byteHead = StringUtil.hexStr2Bytes(head_img);
            System.arraycopy(byteHead, 0, byteImg, 0, 10);
            System.arraycopy(result, 0, byteImg, 10, result.length);
            // Logs the full decoder input as hex under an empty tag.
            Log.i("", "idCardData.length : " + byteImg.length);
            Log.i("", "idCardData : " + StringUtil.byte2HexStr(byteImg));
            
            try
            {
                // A nonzero Init result stops the read with COMMUNICATE_ERR_IMG_DECODE, so neither
                // photo nor text is returned.
                if (IDCReaderSDK.Init() != 0)
                {
                	Log.i("", "2照片解码异常");
                    //读卡失败, 请重新读卡
                    throw new SDKException(SDKException.COMMUNICATE_ERR_IMG_DECODE);
                }else
                {
                    // The 1384-byte buffer takes the 1295 input bytes at its start; the remaining
                    // 89 bytes stay zero.
                    byte[] image = new byte[1384];
                    // path is used only to locate the bitmap file that is read after unpack
                    // succeeds.
                    String path = Environment.getExternalStorageDirectory() + "/wltlib";

                    byte[] sfzmhm = {5, 0, 1, 0, 91, 3, 51, 1, 90, -77, 30, 0};

                    // 复制待解码的数据
                    for (int i = 0; i < 1295; i++)
                    {
                        image[i] = byteImg[i];
                    }

                    // unpack returning 1 is the only success value; any other value throws
                    // COMMUNICATE_ERR_IMG_DECODE.
                    int pktcode = IDCReaderSDK.unpack(image, sfzmhm);
                    if (pktcode == 1)
                    {
                        //解码成功
                    	Log.i("", "读卡成功");
                        // 读取解码生成的照片文件, 转为PNG数据后删除该文件
                        String filename = path + "/zp.bmp";

                        try {
                            // The bitmap file is decoded, re-encoded as PNG at quality 100 into
                            // memory and stored as the photo, so IdCardInfo holds PNG bytes rather
                            // than BMP.
                            FileInputStream inputStream = new FileInputStream(filename);
                            Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            bmp.recycle();
                            byte[] buffer = baos.toByteArray();
                            baos.close();
                            idCardInfo.setPhoto(buffer);
                            // Deleting the file once its bytes are copied means a later read at
                            // the same path only sees a file written by its own unpack.
                            File file = new File(filename);
                            if (file.exists() && file.isFile())
                            {
                                file.delete();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            // A missing file after a successful unpack maps to
                            // COMMUNICATE_ERR_IMG_DECODE_FILE_NOT_FOUND, and other I/O failures
                            // map to COMMUNICATE_ERROR_IO_ERROR.
                            throw new SDKException(SDKException.COMMUNICATE_ERR_IMG_DECODE_FILE_NOT_FOUND);
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
                        }
                    }
                    else
                    {
                        //解码失败
                    	Log.i("", "1照片解码异常");
                    	throw new SDKException(SDKException.COMMUNICATE_ERR_IMG_DECODE);
                    }

                }
            }catch(Exception e)
            {
            	Log.i("", "3照片解码异常");
            	// This catch also receives the SDKExceptions thrown above, so every photo failure
            	// leaves as a new SDKException built from the caught message and the text fields
            	// are never parsed.
            	throw new SDKException(e.getMessage());
            }
        }

        /**
         * 获取身份信息
         */
        try {
            // Name is the first 30 bytes, 15 UTF-16LE characters, with padding trimmed.
            idCardInfo.setName(new String(head, 0, 30, "UTF-16LE").trim());
            String genderCode = new String(head, 30, 2, "UTF-16LE");
            // Only the single character "1" maps to 男; any other code, blank included, maps to 女.
            idCardInfo.setGender(genderCode.equals("1") ? "男" : "女");
            // The two-character nation code is parsed as a decimal number, so "01" becomes 1 and
            // getNationName returns 汉; a non-numeric code leaves nation empty because the
            // exception is swallowed.
            String nationCode = new String(head, 32, 4, "UTF-16LE");

            String nation = "";
            try {
                nation = getNationName(Integer.parseInt(nationCode.toString()));
            } catch (Exception e) {
            }
            idCardInfo.setNation(nation);

            // The remaining fields sit back to back: birthday 36–51 (8 chars), address 52–121
            // (35), card number 122–157 (18), issuer 158–187 (15), valid from 188–203 and valid to
            // 204–219 (8 each); bytes 220–255 are not read.
            idCardInfo.setBirthday(new String(head, 36, 16, "UTF-16LE").trim());
            idCardInfo.setAddress(new String(head, 52, 70, "UTF-16LE").trim());
            idCardInfo.setCardNum(new String(head, 122, 36, "UTF-16LE").trim());
            idCardInfo.setRegistInstitution(new String(head, 158, 30, "UTF-16LE").trim());
            idCardInfo.setValidStartDate(new String(head, 188, 16, "UTF-16LE").trim());
            idCardInfo.setValidEndDate(new String(head, 204, 16, "UTF-16LE").trim());
            
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // An unsupported charset makes the method return null rather than a partly filled
            // object.
            idCardInfo = null;
        }

        return idCardInfo;
    }

    /**
     * 获取民族名称
     * 
     * @param nationCode
     * @return String
     */
    private String getNationName(int nationCode) {

        String nationName = "";
        // Codes 1 to 56, 97 and 98 have names; any other code, including 0, returns the empty
        // string. For example 8 returns 壮.
        switch (nationCode) {
        case 1:
            nationName = "汉";
            break;
        case 2:
            nationName = "蒙古";
            break;
        case 3:
            nationName = "回";
            break;
        case 4:
            nationName = "藏";
            break;
        case 5:
            nationName = "维吾尔";
            break;
        case 6:
            nationName = "苗";
            break;
        case 7:
            nationName = "彝";
            break;
        case 8:
            nationName = "壮";
            break;
        case 9:
            nationName = "布依";
            break;
        case 10:
            nationName = "朝鲜";
            break;
        case 11:
            nationName = "满";
            break;
        case 12:
            nationName = "侗";
            break;
        case 13:
            nationName = "瑶";
            break;
        case 14:
            nationName = "白";
            break;
        case 15:
            nationName = "土家";
            break;
        case 16:
            nationName = "哈尼";
            break;
        case 17:
            nationName = "哈萨克";
            break;
        case 18:
            nationName = "傣";
            break;
        case 19:
            nationName = "黎";
            break;
        case 20:
            nationName = "傈僳";
            break;
        case 21:
            nationName = "佤";
            break;
        case 22:
            nationName = "畲";
            break;
        case 23:
            nationName = "高山";
            break;
        case 24:
            nationName = "拉祜";
            break;
        case 25:
            nationName = "水";
            break;
        case 26:
            nationName = "东乡";
            break;
        case 27:
            nationName = "纳西";
            break;
        case 28:
            nationName = "景颇";
            break;
        case 29:
            nationName = "柯尔克孜";
            break;
        case 30:
            nationName = "土";
            break;
        case 31:
            nationName = "达斡尔";
            break;
        case 32:
            nationName = "仫佬";
            break;
        case 33:
            nationName = "羌";
            break;
        case 34:
            nationName = "布朗";
            break;
        case 35:
            nationName = "撒拉";
            break;
        case 36:
            nationName = "毛南";
            break;
        case 37:
            nationName = "仡佬";
            break;
        case 38:
            nationName = "锡伯";
            break;
        case 39:
            nationName = "阿昌";
            break;
        case 40:
            nationName = "普米";
            break;
        case 41:
            nationName = "塔吉克";
            break;
        case 42:
            nationName = "怒";
            break;
        case 43:
            nationName = "乌孜别克";
            break;
        case 44:
            nationName = "俄罗斯";
            break;
        case 45:
            nationName = "鄂温克";
            break;
        case 46:
            nationName = "德昂";
            break;
        case 47:
            nationName = "保安";
            break;
        case 48:
            nationName = "裕固";
            break;
        case 49:
            nationName = "京";
            break;
        case 50:
            nationName = "塔塔尔";
            break;
        case 51:
            nationName = "独龙";
            break;
        case 52:
            nationName = "鄂伦春";
            break;
        case 53:
            nationName = "赫哲";
            break;
        case 54:
            nationName = "门巴";
            break;
        case 55:
            nationName = "珞巴";
            break;
        case 56:
            nationName = "基诺";
            break;
        case 97:
            nationName = "其他";
            break;
        case 98:
            nationName = "外国血统中国籍人士";
            break;
        }

        return nationName;
    }
    
    /**
     * 获取读写状态
     * @return byte
     * 状态码	说明
	0x00	正常
	0x01	设备忙或者命令格式错误
	0x08	未知设备错误
     * @throws SDKException
     */
    public byte getStatus() throws SDKException {

		byte[] cls = new byte[] { (byte) 0xE1, 0x0A };

		// E1 0A sends no payload and waits 5 seconds.
		TransferResult2 tr = Transfer.getInstance().translate(cls, null,
				1000 * 5,0);

		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		}

		byte[] result = tr.getParams();
		// Stays -1 when the reply carries no parameters, a value none of the status codes listed
		// above uses.
		byte status = -1;
		if (result != null && result.length > 0) {
			status = result[0];
		}

		return status;
	}
    
	/**
	* 读取证件信息
	* @return idCardInfo
	*/
	public IdCardInfo readIdCardInfo() throws SDKException {
		IdCardInfo idCardInfo = null;
		byte[] cls = new byte[] { (byte) 0xE1, 0x0B };

		// E1 0B waits only 5 seconds for the reply, unlike readCardInfo, which passes its own
		// timeout to the device.
		TransferResult2 tr = Transfer.getInstance().translate(cls,null, 1000 * 5,0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		} else {
			byte[] result = tr.getParams();
			if (result != null && result.length >= 3) {
				if (result[0] == 0) {
					int len = LengthUtil.llvar2Len(result[1], result[2]);
					System.out.println("len = " + len);
					// A status-0 reply with a zero length or fewer than 1288 bytes returns null,
					// the same as an unknown status.
					if (len > 0 && result.length >= 3 + 1285) {
						byte[] data = new byte[1285];
						System.arraycopy(result, 3, data, 0, data.length);
						idCardInfo = parseIdCardData(data,false, true);
					}
				} else if (result[0] == 0x0F) {
					// 0x0F becomes an IdCardInfo with resultCode 1, the timeout code, and no other
					// field set.
					System.out.println("---0x0F= " + result[0]);
					idCardInfo = new IdCardInfo();
					idCardInfo.setResultCode(1);
				} else {
					// Any other status is only printed, and the method returns null.
					System.out.println("----result[0] = " + result[0]);
				}
			}
		}
		return idCardInfo;
	}
	
    /**
     * Fetches a length-prefixed block with E1 0C and returns it still carrying its two length
     * bytes.
     */
    public byte[] readExtraData() throws SDKException {
		byte[] IDdata=null;
		byte[] cls = new byte[] { (byte) 0xE1, 0x0C };

		TransferResult2 tr = Transfer.getInstance().translate(cls,null, 1000 * 5,0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		} else {
			byte[] result = tr.getParams();
			if (result != null && result.length >= 3) {
				if (result[0] == 0) {
					int len = LengthUtil.llvar2Len(result[1], result[2]);
					System.out.println("len = " + len);
					// Copies the two length bytes plus len data bytes after the status byte only
					// when they fit: a 10-byte reply with a length field of 7 returns 9 bytes,
					// while a length of 8 would need 11 and returns null.
					if (len > 0 && len + 2 <= result.length - 1) {
						IDdata = new byte[len+2];
						System.arraycopy(result, 1, IDdata, 0, IDdata.length);
					}
				} else {
					System.out.println("result[0] = " + result[0]);
				}
			}
		}
		return IDdata;
	}
    
	/**
	 * 读卡器复位指令<br>
	 * @return boolean
	 */
	public boolean resetModule() throws SDKException {

		// E1 0D sends no payload; any reply with an OK response code counts as a successful reset
		// and its body is not read.
		boolean returnBool = false;
		byte[] cls = new byte[] { (byte) 0xE1, 0x0D };

		TransferResult2 tr = Transfer.getInstance().translate(cls, null,
				1000 * 5,0);

		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		}

		returnBool = true;

		return returnBool;
	}
	
	/**
	 * 读卡器是否空闲
	 * @return boolean true:可以读卡，false:读卡器忙
	 * @throws SDKException
	 */
	public boolean isReady() throws SDKException {

		boolean returnBool = false;
		byte[] cls = new byte[] { (byte) 0xE1, 0x0A };

		// Same E1 0A query as getStatus but with a 2-second wait; only status 0 means ready, and
		// an empty reply throws instead of giving -1.
		TransferResult2 tr = Transfer.getInstance().translate(cls,null,1000 * 2,0);

		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		}

		byte[] result = tr.getParams();
		if (result == null || result.length <= 0) {
			throw new SDKException(SDKException.COMMUNICATE_ERR_RESULT_NULL[0]);
		}

		if (result[0] == 0) {
			returnBool = true;
		}

		return returnBool;
	}
	
	/**
	 * 返回芯片是否上电
	 * @return boolean
	 * @throws SDKException
	 */
	public boolean checkPowerState() throws SDKException {
		boolean returnBool = false;
		// E1 0F waits 2 seconds; a first reply byte of 0 gives true, any other value false, and an
		// empty reply throws.
		byte[] cls = new byte[] { (byte) 0xE1, 0x0F };

		TransferResult2 tr = Transfer.getInstance().translate(cls, null, 1000 * 2,0);

		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		}

		byte[] result = tr.getParams();
		if (result == null || result.length <= 0) {
			throw new SDKException(SDKException.COMMUNICATE_ERR_RESULT_NULL[0]);
		}
		
		if (result[0] == 0) {
			returnBool = true;
		}

		return returnBool;
	}
	
	/**
	 * 检测卡片状态
	 * @return boolean
	 * @throws SDKException
	 */
	public boolean checkCardState() throws SDKException {
		boolean returnBool = false;
		// E1 0E follows the same pattern as checkPowerState: a first byte of 0 gives true, other
		// values false, and an empty reply throws.
		byte[] cls = new byte[] { (byte) 0xE1, 0x0E };

		TransferResult2 tr = Transfer.getInstance().translate(cls, null, 1000 * 2,0);

		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		}

		byte[] result = tr.getParams();
		if (result == null || result.length <= 0) {
			throw new SDKException(SDKException.COMMUNICATE_ERR_RESULT_NULL[0]);
		}
		
		if (result[0] == 0) {
			returnBool = true;
		}
		return returnBool;
	}
	
	public IdCardInfo readIdCardTimed() throws SDKException {
		IdCardInfo idCardInfo = null;
		byte[] cls = new byte[] { (byte) 0xE1, 0x0B };

		// Same parse as readIdCardInfo but with a 2000 ms wait, and a 0x0F or any other status
		// returns null rather than an IdCardInfo with resultCode 1.
		TransferResult2 tr = Transfer.getInstance().translate(cls,null, 500 * 4,0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(tr.getRespCode())) {
			throw new SDKException(tr.getRespCode());
		} else {
			byte[] result = tr.getParams();
			if (result != null && result.length >= 3) {
				if (result[0] == 0) {
					int len = LengthUtil.llvar2Len(result[1], result[2]);
					System.out.println("len = " + len);
					if (len > 0 && result.length >= 3 + 1285) {
						byte[] data = new byte[1285];
						System.arraycopy(result, 3, data, 0, data.length);
						idCardInfo = parseIdCardData(data,false, true);
					}
				}
			}
		}
		return idCardInfo;
	}
}
