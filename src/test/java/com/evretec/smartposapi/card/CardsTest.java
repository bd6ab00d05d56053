/*
 * Exercises the card-reader APIs against K21Sim: magnetic stripe, chip and SAM slots, resident ID
 * card, NFC, MIFARE Plus and memory cards. K21Sim's card.present property says which card is held
 * to the reader ("swipe", "ic", "rf", "idcard", "memory" or "none"), and its other keys override
 * that card's fields. Each test starts from K21Sim's defaults with LRC checking on. Most tests
 * first check the no-card error or result, then present a card and walk a reader through the order
 * of calls it needs, such as power-up before commands, authentication before block writes or
 * verification before memory writes.
 */
package com.evretec.smartposapi.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evretec.command.idcard.IdCardInfo;
import com.evretec.command.idcard.IdCardReader;
import com.evretec.command.rf.MifarePlusCmd;
import com.evretec.command.rf.NfcCmd;
import com.evretec.controller.ICCardController;
import com.evretec.controller.ICCardController.CardType;
import com.evretec.controller.IDCardController;
import com.evretec.controller.MagCardController;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.logical.LogicalCardDriver;
import com.evretec.smartposapi.card.rf.MifarePlusCommInfo;
import com.evretec.smartposapi.card.rf.NfcCommInfo;
import com.evretec.smartposapi.magcard.CardInfo;
import com.evretec.smartposapi.magcard.Magcard;
import com.evretec.smartposapi.magcard.SearchResult;
import com.evretec.smartposapi.ped.PedTest;
import com.evretec.utils.StringUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import k21stub.K21Sim;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The card readers' jobs against the K21 stand-in, with the card a person presents set in its
 * properties (stubs/k21.properties holds the cards' defaults).
 */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

	/**
	 * Expected track 1 and track 2 of the default swiped card. Both carry the PAN
	 * 6225880123456789012 that getCardNo reports, and in track 2 the digits after '=' start with
	 * 2512 and 101, which getValidDate and getServiceCode return.
	 */
	private static final String TK1 = "B6225880123456789012^ZHANG/SAN^25121010000000000000";
	private static final String TK2 = "6225880123456789012=25121010000000000";

	/**
	 * Runs both before and after each test, because K21Sim's properties and Magcard's LRC flag are
	 * static or singleton state that would otherwise carry into the next test.
	 */
	@Before
	@After
	public void reset() throws SDKException {
		K21Sim.reset();
		Magcard.getInstance().setIsCheckLrc(true);
	}

	/**
	 * Later K21Sim.set calls refine the card chosen here, for example its tracks or its
	 * contactless type.
	 */
	private static void present(String card) {
		K21Sim.set("card.present", card);
	}

	@Test
	public void swipeSearchAndPlainTracks() throws Exception {
		Magcard mag = Magcard.getInstance();
		// With no card, searches fail with SDKException code "02" through both Magcard and
		// MagCardController.
		assertEquals("02", assertThrows(SDKException.class, () -> mag.search(500)).getErrCode());
		assertEquals("02", assertThrows(SDKException.class, () -> MagCardController.getInstance().search2(0x01, 1)).getErrCode());

		present("swipe");
		assertEquals(Magcard.SEARCH_RESULT_READ_CARD_SUCCESS, mag.search(1000));
		// For a swipe, search and search2 with either mask 0x01 or 0x07 report 0x01; later tests
		// expect 0x02 for a chip card and 0x14 for a contactless one.
		assertEquals(0x01, MagCardController.getInstance().search(1));
		assertEquals(0x01, MagCardController.getInstance().search2(0x07, 2));
		CardInfo info = mag.readUnEncryptTrack();
		assertEquals("6225880123456789012", info.getCardNo());
		assertEquals(TK1, info.getTk1());
		assertEquals(TK2, info.getTk2());
		// The default card has no track 3, and getTk3 gives null rather than an empty string.
		assertNull(info.getTk3());
		assertEquals(TK2, MagCardController.getInstance().read().getTk2());
		// With the same card present, Mag_Swiped reports 0 after Mag_Open and 1 after Mag_Close.
		mag.Mag_Open();
		assertEquals(0, mag.Mag_Swiped());
		mag.Mag_Close();
		assertEquals(1, mag.Mag_Swiped());
		assertTrue(mag.stopSearchCard());
	}

	@Test
	public void trackValidityFollowsTheTracksReadAndTheLrcSetting() throws Exception {
		present("swipe");
		// An empty track 2 and a track 3 of "12345" give validity results 1, 0, 1 for tracks 1 to
		// 3 while LRC checking is on; the card number is still found, and only track 1 now carries
		// it.
		K21Sim.set("mag.track2", "");
		K21Sim.set("mag.track3", "12345");
		CardInfo info = Magcard.getInstance().readUnEncryptTrack();
		assertEquals(Arrays.asList(1, 0, 1), valid(info));
		assertEquals("6225880123456789012", info.getCardNo());

		// With LRC checking off every track reports 2 whatever its content, so the flag is turned
		// back on before the no-card read (reset also restores it).
		Magcard.getInstance().setIsCheckLrc(false);
		assertEquals(Arrays.asList(2, 2, 2), valid(Magcard.getInstance().readUnEncryptTrack()));
		Magcard.getInstance().setIsCheckLrc(true);

		// With no card all three results are 0 and the card number is an empty string, not null.
		present("none");
		info = Magcard.getInstance().readUnEncryptTrack();
		assertEquals(Arrays.asList(0, 0, 0), valid(info));
		assertEquals("", info.getCardNo());
	}

	/**
	 * Puts the three validity results in track order so one list comparison covers them.
	 */
	private static List<Integer> valid(CardInfo i) {
		return Arrays.asList(i.getTk1ValidResult(), i.getTk2ValidResult(), i.getTk3ValidResult());
	}

	@Test
	public void encryptedTracksDecryptUnderTheStandInKey() throws Exception {
		present("swipe");
		// Key index 1 with ECB; the other arguments are zero-filled arrays, zeros or null, and
		// only the decrypted result is checked.
		CardInfo info = Magcard.getInstance().readTrackDataWithEncrypted((byte) 1, Magcard.ENCRYPTION_ALGORITHM_ECB,
				new byte[10], (byte) 0, (byte) 0, new byte[8], new byte[12], (byte) 0, null, false);
		// the stand-in's track key (mag.key) has PedTest.TK's value
		byte[] plain = PedTest.des("DESede/ECB", PedTest.TK, info.getEncryptedTk2().getBytes(StandardCharsets.ISO_8859_1), false);
		// The ciphertext is carried as ISO-8859-1 characters, one byte per char, and 3DES works in
		// 8-byte blocks, so the 37-character track 2 comes back as at least 40 bytes with zero
		// padding, which is stripped before comparing.
		assertEquals(TK2, new String(plain, StandardCharsets.ISO_8859_1).replace("\0", ""));
		assertEquals("6225880123456789012", info.getCardNo());
		// Expiry and service code are the first 4 and next 3 digits after the '=' of track 2.
		assertEquals("2512", info.getValidDate());
		assertEquals("101", info.getServiceCode());

		// read with READ_TRACK_1_2_3_DATA returns track 2 in plain form next to an encrypted track
		// 1 that is no shorter than the plain one.
		info = Magcard.getInstance().read(Magcard.READ_TRACK_1_2_3_DATA);
		assertEquals(TK2, info.getTk2());
		assertTrue(info.getEncryptedTk1().length() >= TK1.length());
	}

	@Test
	public void deviceSearchReportsEachCard() throws Exception {
		Magcard mag = Magcard.getInstance();
		// A mask-based search reports an inserted chip card as SEARCH_RESULT_IC_CARD_INSERTED, and
		// search2 reports 0x02 for it.
		present("ic");
		assertEquals(Magcard.SEARCH_RESULT_IC_CARD_INSERTED, mag.search(Magcard.MAGNETIC_AND_IC_CARD, 1000));
		assertEquals(0x02, MagCardController.getInstance().search2(0x07, 2));
		present("rf");
		assertEquals(Magcard.SEARCH_RESULT_SERCH_NON_CONTACT, mag.search(Magcard.NON_CONTACT_CARD, 1000));
		assertEquals(0x14, MagCardController.getInstance().search2(0x04, 2));
		SearchResult r = mag.searchCard(Magcard.NON_CONTACT_AND_MAGNETIC_AND_IC_CARD, 1000);
		assertEquals(0x14, r.getSearchRespCode());
		// The default contactless card's serial, which the other rf paths in this class also
		// report.
		assertEquals("1A2B3C4D", StringUtil.byte2HexStr(r.getSerialNo()));
		// readM1Card returns null for the default contactless type, and returns the serial once
		// rf.type is "44", the type search then reports as an M1 card.
		assertNull(mag.readM1Card(1000));
		K21Sim.set("rf.type", "44");
		assertEquals(Magcard.SEARCH_RESULT_FIND_NON_CONTAC_M1_CARD, mag.search(Magcard.NON_CONTACT_CARD, 1000));
		assertEquals("1A2B3C4D", mag.readM1Card(1000));
		// A contactless card alone does not satisfy a magnetic-and-IC search, which times out with
		// code "02".
		assertEquals("02", assertThrows(SDKException.class, () -> mag.search(Magcard.MAGNETIC_AND_IC_CARD, 500)).getErrCode());
	}

	@Test
	public void cardReaderCallbacks() throws Exception {
		// The callbacks fire from the search thread, so results pass through a blocking queue and
		// are polled with timeouts.
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		CardReader reader = CardReader.getInstance();
		reader.setMagCardSearchCallback(r -> events.add("mag " + r));
		reader.setIcCardSearchCallback(r -> events.add("ic " + r));
		// The rf callback appends serial and ATQA in hex only when snr is non-null; a timeout
		// passes null and reports just the result and type.
		reader.setRfSearchCallback((r, type, snr, atqa) -> events.add("rf " + r + " " + type
				+ (snr == null ? "" : " " + StringUtil.byte2HexStr(snr) + " " + StringUtil.byte2HexStr(atqa))));

		present("swipe");
		reader.searchCard(CardReader.MAGNETIC_CARD, 3000L);
		// Result 0 means a card was read, and isMagOpen is false again once the callback has
		// fired.
		assertEquals("mag 0", events.poll(3, TimeUnit.SECONDS));
		assertFalse(reader.isMagOpen());
		present("ic");
		reader.searchCard(CardReader.MAGNETIC_AND_IC_CARD, 3);
		assertEquals("ic 0", events.poll(3, TimeUnit.SECONDS));
		present("rf");
		reader.searchCard(CardReader.NON_CONTACT_AND_MAGNETIC_AND_IC_CARD, 3000L);
		// Result 0, card type 20, serial 1A2B3C4D and ATQA 0400.
		assertEquals("rf 0 20 1A2B3C4D 0400", events.poll(3, TimeUnit.SECONDS));

		present("none");
		// With no card, a 5 s search keeps the magnetic reader open until stopSearch closes it.
		reader.searchCard(CardReader.MAGNETIC_CARD, 5000L);
		assertTrue(reader.isMagOpen());
		reader.stopSearch(CardReader.NON_CONTACT_AND_MAGNETIC_AND_IC_CARD);
		assertFalse(reader.isMagOpen());
		// After closeCardReader no leftover event arrives within 400 ms.
		reader.closeCardReader();
		assertNull(events.poll(400, TimeUnit.MILLISECONDS));
		// With no card a 300 ms search times out on all three readers, each reporting result 1 (rf
		// with type 0 and no serial). The three callbacks come in no fixed order, so the list is
		// sorted before comparing.
		reader.searchCard(CardReader.NON_CONTACT_AND_MAGNETIC_AND_IC_CARD, 300L);
		List<String> over = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			over.add(events.poll(3, TimeUnit.SECONDS));
		}
		Collections.sort(over);
		assertEquals(Arrays.asList("ic 1", "mag 1", "rf 1 0"), over);
		// Waiting lets the search thread finish before reset runs, so it cannot see K21Sim state
		// from the next test.
		Thread.sleep(300); // the search thread's last pass
	}

	@Test
	public void chipCardSlots() throws Exception {
		ICCardController icc = ICCardController.getInstance();
		// Powering up slot 0 with no card fails with code "99".
		assertEquals("99", assertThrows(SDKException.class, () -> icc.iccPowerUp(CardType.ICC_CARD_0)).getErrCode());
		present("ic");
		// checkCard reports 1 while the card is inserted but unpowered, and 2 after iccPowerUp.
		assertEquals(1, icc.checkCard(CardType.ICC_CARD_0, 1)[0]);
		assertEquals("00183B6E000080318066B0840C016E0183009000", StringUtil.byte2HexStr(icc.iccPowerUp(CardType.ICC_CARD_0)));
		assertEquals(2, icc.checkCard(CardType.ICC_CARD_0, 1)[0]);
		byte[] select = StringUtil.hexStr2Bytes("00A404000E315041592E5359532E444446303100");
		// isoCommand returns the card's reply with its trailing 9000 status in getParams.
		assertEquals("6F15840E315041592E5359532E4444463031A5038801019000",
				StringUtil.byte2HexStr(icc.isoCommand(CardType.ICC_CARD_0, select).getParams()));
		assertEquals("9F79060000000500009000", StringUtil.byte2HexStr(icc.isoCommand(CardType.ICC_CARD_0,
				StringUtil.hexStr2Bytes("80CA9F7900")).getParams()));
		assertTrue(icc.iccPowerDown(CardType.ICC_CARD_0));
		// After power-down, commands on the slot fail with "99" again, as they did before
		// power-up.
		assertEquals("99", assertThrows(SDKException.class, () -> icc.isoCommand(CardType.ICC_CARD_0, select)).getErrCode());

		// ICC_CARD_1 is powered separately, with its own answer, and serves the SAM commands that
		// follow.
		assertEquals("00123B6800000102030405069000", StringUtil.byte2HexStr(icc.iccPowerUp(CardType.ICC_CARD_1)));
		assertEquals("9000", StringUtil.byte2HexStr(IDCardController.getInstance().SAMCommond(CardType.ICC_CARD_1,
				(byte) 2, StringUtil.hexStr2Bytes("00A40000023F00"))));
		// readBuffer's reply has 10 bytes before the 9000 status, which substring(20) skips (20
		// hex characters).
		assertEquals("9000", StringUtil.byte2HexStr(IdCardReader.getInstance().readBuffer((byte) 2)).substring(20));
		assertTrue(icc.iccPowerDown(CardType.ICC_CARD_1));
		// readBlock(1) fails with "02" while no qr.code is set, and returns that text as UTF-8
		// bytes once it is.
		assertEquals("02", assertThrows(SDKException.class, () -> IdCardReader.getInstance().readBlock((byte) 1)).getErrCode());
		K21Sim.set("qr.code", "https://example.org/q");
		assertEquals("https://example.org/q", new String(IdCardReader.getInstance().readBlock((byte) 1), StandardCharsets.UTF_8));
	}

	@Test
	public void residentIdCard() throws Exception {
		IDCardController id = IDCardController.getInstance();
		// Before an ID card is presented, readIDCard2 throws "02", while readIDCard and
		// IdCardReader.readIdCardInfo return an info object with result code 1 and null fields.
		assertEquals("02", assertThrows(SDKException.class, () -> id.readIDCard2(1)).getErrCode());
		assertFalse(id.isReady());
		assertNull(id.readIDCard(1).getName());
		assertEquals(1, id.readIDCard(1).getResultCode());
		assertEquals(1, IdCardReader.getInstance().readIdCardInfo().getResultCode());

		present("idcard");
		// Reads K21Sim's default ID card; text fields are compared as Unicode escapes and dates as
		// eight plain digits.
		IdCardInfo info = id.readIDCard2(3);
		assertEquals("\u5f20\u4e09", info.getName());
		assertEquals("\u7537", info.getGender());
		assertEquals("\u6c49", info.getNation());
		assertEquals("19900101", info.getBirthday());
		assertEquals("\u5317\u4eac\u5e02\u671d\u9633\u533a\u5efa\u56fd\u8def1\u53f7", info.getAddress());
		assertEquals("110105199001011234", info.getCardNum());
		assertEquals("20400101", info.getValidEndDate());
		// The photo bytes must decode with BitmapFactory into a 102 x 126 bitmap.
		Bitmap photo = BitmapFactory.decodeByteArray(info.getPhoto(), 0, info.getPhoto().length);
		assertEquals(102, photo.getWidth());
		assertEquals(126, photo.getHeight());
		// isReady stays false after a completed read.
		assertFalse(id.isReady());

		// Gender and nation are held as codes; changing them to "2" and "97" changes the text that
		// readIDCard returns, so the codes are mapped to text when the card is read.
		K21Sim.set("id.gender", "2");
		K21Sim.set("id.nation", "97");
		info = id.readIDCard(2);
		assertEquals("\u5973", info.getGender());
		assertEquals("\u5176\u4ed6", info.getNation());
		assertEquals("\u5317\u4eac\u5e02\u516c\u5b89\u5c40\u671d\u9633\u5206\u5c40", info.getRegistInstitution());

		IdCardReader reader = IdCardReader.getInstance();
		// powerOn sets isPowerUpForIDCard and resetModule clears it; while powered, IdCardReader
		// reports status 0 and can still read the card.
		assertTrue(id.powerOn());
		assertTrue(id.isPowerUpForIDCard());
		assertEquals(0, reader.getStatus());
		assertEquals("20200101", reader.readIdCardInfo().getValidStartDate());
		assertNull(reader.readExtraData());
		assertTrue(reader.resetModule());
		assertFalse(id.isPowerUpForIDCard());
	}

	@Test
	public void nfcReader() throws Exception {
		NfcCmd nfc = NfcCmd.getInstance();
		// No card: searchCard returns null.
		assertNull(nfc.searchCard((byte) 0));
		present("rf");
		assertTrue(nfc.setRfField((byte) 0));
		byte[] select = StringUtil.hexStr2Bytes("00A404000E325041592E5359532E444446303100");
		// With the field set but no search yet, transceive fails with code 1, so a card has to be
		// found by searchCard before commands reach it.
		assertEquals(1, nfc.transceive((byte) 0, select).getCode());
		RFSearchResult card = nfc.searchCard((byte) 0);
		// Card type 0x14 and info 20 are the same values the rf searches through Magcard and
		// CardReader report.
		assertEquals(0x14, card.getCaryType());
		assertEquals("1A2B3C4D", StringUtil.byte2HexStr(card.getSNR()));
		assertEquals("20", StringUtil.byte2HexStr(card.getInfo()));
		NfcCommInfo r = nfc.transceive((byte) 0, select);
		assertEquals(0, r.getCode());
		// The reply is 22 bytes, and substring(40) skips the first 20 to leave the 9000 status.
		assertEquals("9000", StringUtil.byte2HexStr(r.getData()).substring(40));
		assertTrue(nfc.setAutoPoll((byte) 1));
		assertTrue(nfc.setHalt((byte) 0));
		// After setAutoPoll and setHalt, transceive fails with 1 again, while setRfField still
		// succeeds.
		assertEquals(1, nfc.transceive((byte) 0, select).getCode());
		assertTrue(nfc.setRfField((byte) 0));
	}

	@Test
	public void mifarePlusWriteThenRead() throws Exception {
		MifarePlusCmd mfp = MifarePlusCmd.getInstance();
		// getState is 1 with no card and 0 once one is presented; rf.uid replaces the default
		// serial with a 7-byte UID.
		assertEquals(1, mfp.getState());
		present("rf");
		K21Sim.set("rf.uid", "04A1B2C3D4E5F6");
		assertEquals(0, mfp.getState());
		MifarePlusCommInfo info = mfp.getCardInfo();
		assertEquals("04A1B2C3D4E5F6", StringUtil.byte2HexStr(info.getSnr()));
		assertEquals("0400", StringUtil.byte2HexStr(info.getAtqa()));
		assertEquals("0578807002", StringUtil.byte2HexStr(mfp.getAtsInfo().getAts()));
		assertEquals(0x14, mfp.getCardType().getCardType());
		assertEquals(0, mfp.setConfig((byte) 1));

		// Block writes need authentication: writeBlock and getPcdCapsInfo return 1 before loadKey,
		// and both return 0 after it.
		byte[] order = {0, 1};
		byte[] data = StringUtil.hexStr2Bytes("00112233445566778899AABBCCDDEEFF");
		assertEquals(1, mfp.writeBlock((byte) 0, (byte) 4, order, data));
		byte[] keyNo = {0x40, 0x02};
		assertEquals(1, mfp.getPcdCapsInfo((byte) 0, (byte) 0, (byte) 0, keyNo, null, null, null).getRespCode());
		assertEquals(0, mfp.loadKey((byte) 0, keyNo, new byte[16]));
		// Called with 1, 2, 3, getPcdCapsInfo returns PcdCaps2 "010203000000": those three bytes
		// padded with zeros to six.
		info = mfp.getPcdCapsInfo((byte) 1, (byte) 2, (byte) 3, keyNo, null, null, new byte[]{9});
		assertEquals(0, info.getRespCode());
		assertEquals("010203000000", StringUtil.byte2HexStr(info.getPcdCaps2()));
		assertEquals(0, mfp.writeBlock((byte) 0, (byte) 4, order, data));
		info = mfp.readBlock((byte) 0, (byte) 0, (byte) 1, (byte) 4, order, (byte) 0, new byte[0]);
		assertArrayEquals(data, info.getReadData());
		// After resetCard the same read returns 1 again.
		assertEquals(0, mfp.resetCard());
		assertEquals(1, mfp.readBlock((byte) 0, (byte) 0, (byte) 1, (byte) 4, order, (byte) 0, new byte[0]).getRespCode());
	}

	@Test
	public void memoryCardWriteThenRead() throws Exception {
		// LogicalCardDriver addresses memory cards by slot: an absent card reports NO_CARD, a chip
		// card NOT_SUPPORT, and a memory card FIND_442.
		LogicalCardDriver card = new LogicalCardDriver();
		byte slot = 0;
		assertEquals(LogicalCardDriver.LOGICAL_CARD_NO_CARD, card.searchCard(slot));
		assertEquals(LogicalCardDriver.LOGICAL_CARD_POWER_FAILED, card.powerUp(slot));
		present("ic");
		assertEquals(LogicalCardDriver.LOGICAL_CARD_NOT_SUPPORT, card.searchCard(slot));
		present("memory");
		assertEquals(LogicalCardDriver.LOGICAL_CARD_FIND_442, card.searchCard(slot));
		// Reads need power: they return null before powerUp and after powerDown.
		assertNull(card.read(slot, LogicalCardDriver.LOGICAL_CARD_AREA_TYPE_PRIMAERY, 0, 4));
		assertEquals(LogicalCardDriver.LOGICAL_CARD_POWER_SUCCESS, card.powerUp(slot));
		assertEquals("A2131091", StringUtil.byte2HexStr(card.read(slot, LogicalCardDriver.LOGICAL_CARD_AREA_TYPE_PRIMAERY, 0, 4)));
		byte[] data = {0x12, 0x34, 0x56};
		// Writes need verification of the safe area: a wrong code fails, three 0xFF bytes (-1)
		// pass, and only after that does the write succeed.
		assertFalse(card.write(slot, LogicalCardDriver.LOGICAL_CARD_AREA_TYPE_PRIMAERY, 0x40, data));
		assertFalse(card.certification(slot, LogicalCardDriver.LOGICAL_CARD_AREA_TYPE_SAFE, new byte[]{1, 2, 3}));
		assertTrue(card.certification(slot, LogicalCardDriver.LOGICAL_CARD_AREA_TYPE_SAFE, new byte[]{-1, -1, -1}));
		assertTrue(card.write(slot, LogicalCardDriver.LOGICAL_CARD_AREA_TYPE_PRIMAERY, 0x40, data));
		assertArrayEquals(data, card.read(slot, LogicalCardDriver.LOGICAL_CARD_AREA_TYPE_PRIMAERY, 0x40, 3));
		// deleteCertification on the primary area leaves FF bytes where the data was written.
		assertTrue(card.deleteCertification(slot, LogicalCardDriver.LOGICAL_CARD_AREA_TYPE_PRIMAERY, null));
		assertEquals("FFFFFF", StringUtil.byte2HexStr(card.read(slot, LogicalCardDriver.LOGICAL_CARD_AREA_TYPE_PRIMAERY, 0x40, 3)));
		assertEquals(LogicalCardDriver.LOGICAL_CARD_POWER_SUCCESS, card.powerDown(slot));
		assertNull(card.read(slot, LogicalCardDriver.LOGICAL_CARD_AREA_TYPE_PRIMAERY, 0, 4));
	}
}
