/*
 * Builds magnetic-card, IC-card and RF-card reader commands for a payment terminal and sends them
 * through the shared Transfer singleton. Each command uses instruction 0xd1 plus a sub-code, with
 * an optional parameter buffer and a wait in milliseconds. The reply code is checked against the
 * first entry of SDKException.TERMINAL_CMD_RSP_CODE_OK, and any other code is raised as an
 * SDKException. Successful replies are either returned raw, reduced to a status byte, or parsed
 * field by field into RFSearchResult or CardInfo objects. CmdMagcard keeps no state between calls
 * apart from its single shared instance.
 */
package com.evretec.command.magcard;

import android.os.Build;
import android.util.Log;

import com.evretec.command.AbstractCommand;
import com.evretec.command.Transfer;
import com.evretec.command.TransferResult2;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.RFSearchResult;
import com.evretec.smartposapi.magcard.CardInfo;
import com.evretec.utils.BinaryUtils;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;

public class CmdMagcard extends AbstractCommand {

	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static CmdMagcard cmd = null;

	/**
	 * Lazily creates the instance on first use and returns that same object on every later call.
	 */
	public static CmdMagcard getInstance() {
		if (cmd == null) {
			cmd = new CmdMagcard();
		}
		return cmd;
	}

	/**
	 * Starts a card search of the given type and returns the reply data unparsed. A timeout of 0
	 * means wait with no practical limit.
	 */
	public byte[] searchCard(final byte cardtype, final int timeout)
			throws SDKException {
		final byte[] ins = new byte[] { (byte) 0xd1, 0x01};
		
		byte[] timebyte = StringUtil.intToBytes2(timeout);
		// The six-byte buffer holds the card type at byte 0 and the timeout from byte 1 on; any
		// bytes not written stay zero.
		final byte[] params = new byte[5 + 1];
		params[0] = cardtype;
		// On these two models the terminal takes the timeout as one byte of whole seconds, so
		// 30000 ms is sent as 30 and fractions are truncated.
		if ("P990-XD".equals(Build.MODEL) || "P990".equals(Build.MODEL)) {
			params[1] = (byte) (timeout/1000);
		} else {
			// Other models get the byte form of the full millisecond value, written from offset 1.
			appandFIXEDBuffer(params, 1, timebyte);
		}	
		// The sent parameter stays 0, but the local wait becomes Integer.MAX_VALUE so translate
		// keeps waiting until the terminal answers.
		int timeTimout = timeout;
		if (timeout == 0) {
			timeTimout = Integer.MAX_VALUE;
		}
		TransferResult2 transfer2 = Transfer.getInstance().translate(ins,
				params, timeTimout, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transfer2.getRespCode())) {
			throw new SDKException(transfer2.getRespCode());
		}
		return transfer2.getParams();
	}
	
	/**
	 * Cancels a running search. It returns true on success and throws otherwise, so it never
	 * returns false.
	 */
	public boolean stopSearch() throws SDKException {
		final byte[] ins = new byte[] { (byte) 0xd1, 0x02};
		TransferResult2 transfer2 = Transfer.getInstance().translate(ins,
				null, 1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transfer2.getRespCode())) {
			throw new SDKException(transfer2.getRespCode());
		}
		return true;
	}

	/**
	 * open magnetic card reader
	 * 
	 * @throws SDKException
	 */
	public void openMagCardReader() throws SDKException {
		// Sub-code 0x07 with parameter 0x00 opens the reader; colsedMagCardReader sends the same
		// sub-code with 0x01.
		final byte[] ins = new byte[] { (byte) 0xd1, 0x07 };
		final byte[] params = new byte[1];
		params[0] = 0x00;
		final TransferResult2 transfer2 = Transfer.getInstance().translate(ins,
				params, 1000, 0);
		if (!transfer2.getRespCode().equals(SDKException.TERMINAL_CMD_RSP_CODE_OK[0])) {
			throw new SDKException(transfer2.getRespCode());
		}
	}

	/**
	 * close magnetic card reader
	 * 
	 * @throws SDKException
	 */
	public void colsedMagCardReader() throws SDKException {
		final byte[] ins = new byte[] { (byte) 0xd1, 0x07 };
		final byte[] params = new byte[1];
		params[0] = 0x01;
		final TransferResult2 transfer2 = Transfer.getInstance().translate(ins,
				params, 1000, 0);
		if (!transfer2.getRespCode().equals(SDKException.TERMINAL_CMD_RSP_CODE_OK[0])) {
			throw new SDKException(transfer2.getRespCode());
		}
	}

	/**
	 * check if swiper has card
	 * 
	 * @return the status byte reported by the terminal
	 */
	public int getSwipingCardStatus() throws SDKException {
		// Sub-code 0x08 sends no parameters and waits up to 1000 ms.
		final byte[] ins = new byte[] { (byte) 0xd1, 0x08 };
		final TransferResult2 transferResult = Transfer.getInstance()
				.translate(ins, null, 1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult.getRespCode())) {
			throw new SDKException(transferResult.getRespCode());
		}
		// The byte is widened with its sign, so a reply byte of 0xFF comes back as -1.
		return transferResult.getParams()[0];
	}
	
	/**
	 * check if IC card has insert or put down
	 * @return the status byte reported by the terminal
	 */
	public int getInsertCardStatus() throws SDKException{
		// Same request pattern as the swipe status query, using sub-code 0x09.
		final byte[] ins = new byte[]{(byte)0xd1,0x09};
		final TransferResult2 transferResult2 = Transfer.getInstance().translate(ins, null, 1000, 0);
		if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult2.getRespCode())){
			throw new SDKException(transferResult2.getRespCode());
		}
		return transferResult2.getParams()[0];
	}
	
	/**
	 * check if RF card has put down
	 * @return the search result, or null if the terminal reports no RF card
	 */
	public RFSearchResult getRFCardStatus() throws SDKException{
		// Sub-code 0x0a; the reply is parsed only when its first byte marks a card as present.
		final byte[] ins = new byte[]{(byte)0xd1,0x0a};
		RFSearchResult rfSearchResult = null;
		final TransferResult2 transferResult2 = Transfer.getInstance().translate(ins, null, 1000, 0);
		if(!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(transferResult2.getRespCode())){
			throw new SDKException(transferResult2.getRespCode());
		}
		byte []respData = transferResult2.getParams();
		// Only a first byte of 0x04 produces a result; any other value, or no data, returns null.
		if(respData != null && respData[0] == 0x04){
			rfSearchResult = new RFSearchResult();
			// Byte 1 holds the card type, and the length-prefixed SNR field starts at byte 2.
			rfSearchResult.setCaryType(respData[1]);
			ParsedBuffer parsedBuffer = getLLVARBuffer(respData, 2);
			rfSearchResult.setSNR(parsedBuffer.data);
			int nextOffset = parsedBuffer.nextOffset;
			// The ATQA field is optional and is read only if bytes remain after the SNR.
			if(nextOffset < respData.length){
				parsedBuffer = getLLVARBuffer(respData, nextOffset);
				rfSearchResult.setATQA(parsedBuffer.data);
			}
		}
		return rfSearchResult;
	}

	/**
	 * read unencrypted track data from swiper device
	 * 
	 * @param isbeep
	 *            whether beep or not
	 * @return the card info read from the track data
	 * @throws SDKException
	 */
	public CardInfo readTrackUnEncrypt(boolean isbeep) throws SDKException {
		// Sub-code 0x04 asks for clear track data. The request is control byte 7 followed by the
		// beep flag.
		final byte[] ins = new byte[] { (byte) 0xd1, 0x04 };

		final byte sign = 7;
		final byte beep = (byte) (isbeep ? 1 : 0);

		final byte[] params = new byte[2];
		params[0] = sign;// control byte
		params[1] = beep;// beep or not

		final TransferResult2 transfer2 = Transfer.getInstance().translate(ins,
				params, 1000, 0);

		// This check passes when the OK code string ends with the reply code, not only on an exact
		// match.
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].endsWith(transfer2.getRespCode())) {
			throw new SDKException(transfer2.getRespCode());
		}
		CardInfo cardInfo = new CardInfo();

		final byte[] result = transfer2.getParams();

		int cursor = 0;

		final byte[] bytCardId = new byte[10];
		// The reply is read from offset 1. The next 10 bytes are the card number as hex, with
		// every 'F' character removed, so bytes 62 25 FF give "6225".
		System.arraycopy(result, cursor + 1, bytCardId, 0, bytCardId.length);
		cardInfo.setCardNo(StringUtil.byte2HexStr(bytCardId).replace("F", ""));

		cursor += 1;
		cursor += bytCardId.length;

		final byte[] bytName = new byte[20];
		System.arraycopy(result, cursor, bytName, 0, bytName.length);
		cursor += bytName.length;

		int oneLen, twoLen, threeLen;
		// One byte after the 20-byte field is stepped over before the track-1 length.
		cursor++;
		// Each track is a two-byte length followed by that many bytes. A length of 0 leaves the
		// track unset and only moves the cursor past the two length bytes.
		oneLen = LengthUtil.llvar2Len(result[cursor++], result[cursor++]);
		if (oneLen > 0) {
			final byte[] bytOneTrackData = new byte[oneLen];
			System.arraycopy(result, cursor, bytOneTrackData, 0,
					bytOneTrackData.length);
			cursor += oneLen;
			cardInfo.setTk1(StringUtil.byteToStr(bytOneTrackData));
		}
		twoLen = LengthUtil.llvar2Len(result[cursor++], result[cursor++]);
		if (twoLen > 0) {
			final byte[] bytTwoTrackData = new byte[twoLen];
			System.arraycopy(result, cursor, bytTwoTrackData, 0,
					bytTwoTrackData.length);
			cursor += twoLen;
			cardInfo.setTk2(StringUtil.byteToStr(bytTwoTrackData));
		}

		threeLen = LengthUtil.llvar2Len(result[cursor++], result[cursor++]);
		if (threeLen > 0) {
			final byte[] bytThreeTrackData = new byte[threeLen];
			System.arraycopy(result, cursor, bytThreeTrackData, 0,
					bytThreeTrackData.length);
			cursor += threeLen;
			cardInfo.setTk3(StringUtil.byteToStr(bytThreeTrackData));
		}

		// The status byte after track 3 sets every track to 2 when it is 0xFF and to 0 when it is
		// 0x00. For any other value, each track is set by one bit.
		final byte nValue = result[cursor++];
		if (nValue == (byte) 0xFF) {
			cardInfo.setTk1ValidResult(2);
			cardInfo.setTk2ValidResult(2);
			cardInfo.setTk3ValidResult(2);
		} else if (nValue == 0x00) {
			cardInfo.setTk1ValidResult(0);
			cardInfo.setTk2ValidResult(0);
			cardInfo.setTk3ValidResult(0);
		} else {
			final byte[] nValueBuffer = new byte[] { nValue };
			final String nvalueString = BinaryUtils
					.bytes2BinaryStr(nValueBuffer);
			cardInfo.setTk1ValidResult(0);
			cardInfo.setTk2ValidResult(0);
			cardInfo.setTk3ValidResult(0);
			// Characters 7, 6 and 5 of the binary string made from the byte set tracks 1, 2 and 3
			// to 1; tracks whose bit is not '1' stay 0.
			if (nvalueString.charAt(7) == '1') {
				cardInfo.setTk1ValidResult(1);
			}
			if (nvalueString.charAt(6) == '1') {
				cardInfo.setTk2ValidResult(1);
			}
			if (nvalueString.charAt(5) == '1') {
				cardInfo.setTk3ValidResult(1);
			}

		}
		return cardInfo;
	}


	/**
	 * read card track data with secure.
	 * 
	 * @param isbeep
	 *            whether beep or not
	 * @return the card info read from the encrypted track data
	 * @throws SDKException
	 *             if a parameter is invalid or the terminal reports an error
	 */
	public CardInfo readTrackDataWithEncrypted(byte selectTrack, byte charMode,
			byte[] cardNoTimes, byte posMask, byte dataEncryWay,
			byte[] lenVector, byte[] rightBorder, byte wrongBorder,
			byte[] sourceTrack, boolean isbeep) throws SDKException {
		final byte[] ins = new byte[] { (byte) 0xd1, 0x05 };
		// The fixed-size arrays must be non-null and exactly 10, 8 and 12 bytes long, or a
		// parameter error is thrown before anything is sent.
		if (cardNoTimes == null || lenVector == null || rightBorder == null) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		if (cardNoTimes.length != 10 || lenVector.length != 8
				|| rightBorder.length != 12) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}

		int len = 0;
		// The source track is sent only when posMask is 7; otherwise it is ignored even if
		// non-null.
		if (sourceTrack != null && posMask == 7) {
			len += sourceTrack.length;
		}
		byte[] params = null;
		// The request is 2 + 10 + 2 + 8 + 12 + 1 + 2 + 1 = 38 bytes, the 2 being the source
		// track's length prefix (zeros without one), plus the source track with posMask 7.
		if (posMask != 7) {
			// Both branches allocate the same size. The constant 8 counts the six single-byte
			// fields plus the two-byte source-track prefix.
			params = new byte[len + cardNoTimes.length + 8 + lenVector.length
					+ rightBorder.length];
		} else {
			params = new byte[len + cardNoTimes.length + 8 + lenVector.length
					+ rightBorder.length];
		}
		int index = 0;
		params[index++] = selectTrack;
		params[index++] = charMode;
		System.arraycopy(cardNoTimes, 0, params, index, cardNoTimes.length);
		index += cardNoTimes.length;
		params[index++] = posMask;
		params[index++] = dataEncryWay;
		System.arraycopy(lenVector, 0, params, index, lenVector.length);
		index += lenVector.length;
		System.arraycopy(rightBorder, 0, params, index, rightBorder.length);
		index += rightBorder.length;
		params[index++] = wrongBorder;
		// With a source track, the length prefix from len2LLVAR and then the track bytes follow
		// wrongBorder; otherwise two zero bytes stand in as an empty prefix.
		if (sourceTrack != null && posMask == 7) {
			byte[] dataLen = LengthUtil.len2LLVAR(sourceTrack.length);
			System.arraycopy(dataLen, 0, params, index, dataLen.length);
			index += dataLen.length;
			System.arraycopy(sourceTrack, 0, params, index, sourceTrack.length);
			index += sourceTrack.length;
		} else {
			params[index++] = 0;
			params[index++] = 0;
		}
		// The beep flag is always the last request byte.
		params[index++] = (byte) (isbeep ? 1 : 0);
		final TransferResult2 transfer2 = Transfer.getInstance().translate(ins,
				params, 1000, 0);

		// Uses the same ends-with test on the reply code as readTrackUnEncrypt.
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].endsWith(transfer2.getRespCode())) {
			throw new SDKException(transfer2.getRespCode());
		}
		index = 0;
		CardInfo mcardInfo = new CardInfo();
		final byte[] result = transfer2.getParams();
		// The reply parsing matches readTrackUnEncrypt up to track 3, but the tracks go into the
		// encrypted fields of CardInfo.
		index++;
		final byte[] bytCardId = new byte[10];
		System.arraycopy(result, index, bytCardId, 0, bytCardId.length);
		mcardInfo
				.setCardNo(StringUtil.byte2HexStr(bytCardId).replace("F", ""));

		index += bytCardId.length;
		final byte[] bytName = new byte[20];
		System.arraycopy(result, index, bytName, 0, bytName.length);
		index += bytName.length;
		int oneLen, twoLen, threeLen;
		index++;
		oneLen = LengthUtil.llvar2Len(result[index++], result[index++]);
		Log.d("Command", "oneLen:" + oneLen);
		if (oneLen > 0) {
			final byte[] bytOneTrackData = new byte[oneLen];
			System.arraycopy(result, index, bytOneTrackData, 0,
					bytOneTrackData.length);
			mcardInfo.setEncryptedTk1(StringUtil
					.byteToStr(bytOneTrackData));
			index += oneLen;
		}
		twoLen = LengthUtil.llvar2Len(result[index++], result[index++]);
		if (twoLen > 0) {
			final byte[] bytTwoTrackData = new byte[twoLen];
			System.arraycopy(result, index, bytTwoTrackData, 0,
					bytTwoTrackData.length);
			mcardInfo.setEncryptedTk2(StringUtil
					.byteToStr(bytTwoTrackData));
			index += twoLen;
		}

		threeLen = LengthUtil.llvar2Len(result[index++], result[index++]);
		if (threeLen > 0) {
			final byte[] bytThreeTrackData = new byte[threeLen];
			System.arraycopy(result, index, bytThreeTrackData, 0,
					bytThreeTrackData.length);
			mcardInfo.setEncryptedTk3(StringUtil
					.byteToStr(bytThreeTrackData));
			index += threeLen;
		}
		// After track 3 come 7 bytes: the first 4 are the valid date and the last 3 are the
		// service code, both read as strings.
		final byte[] cardValidationInfo = new byte[7];
		System.arraycopy(result, index, cardValidationInfo, 0,
				cardValidationInfo.length);
		index += cardValidationInfo.length;
		final byte[] bytValidDate = new byte[4];
		System.arraycopy(cardValidationInfo, 0, bytValidDate, 0,
				bytValidDate.length);
		mcardInfo.setValidDate(StringUtil.byteToStr(bytValidDate));

		final byte[] bytServiecCode = new byte[3];
		System.arraycopy(cardValidationInfo, 4, bytServiecCode, 0,
				bytServiecCode.length);
		mcardInfo.setServiceCode(StringUtil.byteToStr(bytServiecCode));

		final byte[] bytPatch = new byte[10];
		System.arraycopy(result, index, bytPatch, 0, bytPatch.length);
		index += bytPatch.length;
		int iPatchLen = LengthUtil.llvar2Len(result[index++], result[index++]);
		if (iPatchLen > 0) {
			final byte[] bytpatch = new byte[iPatchLen];
			System.arraycopy(result, index, bytpatch, 0, iPatchLen);
			index += iPatchLen;
		}
		return mcardInfo;
	}

	/**
	 * Sub-code 0x06 with one byte, 1 to enable the terminal's LRC check and 0 to disable it.
	 */
	public void setCheckLrc(boolean enalbe) throws SDKException {
		byte[] ins = new byte[] { (byte) 0xd1, 0x06 };

		byte[] params = new byte[1];
		params[0] = (byte) (enalbe ? 1 : 0);
		TransferResult2 result = Transfer.getInstance().translate(ins, params,
				1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(result.getRespCode())) {
			throw new SDKException(result.getRespCode());
		}
	}

}
