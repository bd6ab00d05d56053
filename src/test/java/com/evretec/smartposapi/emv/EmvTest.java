/*
 * Drives three EMV paths against K21Sim's default chip card: the EMVL2 flow with its kernel files
 * under target/emv-kernel, the device-side EmvCommand, and the Icc slot API. EMVL2 runs a
 * transaction apart from the test thread and asks for each decision through a callback. Each
 * callback is queued as a code and Bundle in events, and next takes them in order, so a test
 * answers each prompt (chooseAid, cardNoCheck, inputPin, riskManage) only after the event it
 * expects. Before each test, kernel resets K21Sim, sets the card key, initialises the kernel and
 * reloads the debit and credit AIDs; afterwards the kernel directory is deleted. Online PIN and
 * issuer checks reuse PedTest's DES and key helpers.
 */
package com.evretec.smartposapi.emv;

import static com.evretec.smartposapi.ped.PedTest.des;
import static com.evretec.smartposapi.ped.PedTest.format0;
import static com.evretec.smartposapi.ped.PedTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.evretec.command.emv.EmvCommand;
import com.evretec.smartposapi.emv.emvflow.EMVL2;
import com.evretec.smartposapi.emv.emvl2.ICCardLog;
import com.evretec.smartposapi.emv.emvl2.PBOCData;
import com.evretec.smartposapi.emv.emvl2.TwiceAuthorResult;
import com.evretec.smartposapi.icc.Icc;
import com.evretec.smartposapi.ped.Ped;
import com.evretec.smartposapi.ped.PedTest;
import com.evretec.smartposapi.systemupdate.util.FileOptUtil;
import com.evretec.utils.StringUtil;
import com.evretec.utils.TlvUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import k21stub.K21Sim;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The EMV jobs: the in-app kernel flow (EMVL2 over EmvL2 over the kernel stand-in), the K21's
 * own kernel (EmvCommand) and the card slots (Icc), against the stand-in's chip card
 * (stubs/k21.properties, keys ic.*).
 */
@RunWith(RobolectricTestRunner.class)
public class EmvTest {

	/**
	 * Deleted after every test, so AID and CAPK tables stored by the kernel never carry over.
	 */
	static final String DIR = "target/emv-kernel";
	static final String PAN = "6225880123456789012";
	/**
	 * Set as ic.key on K21Sim's card; the approval test encrypts the issuer's ARPC under this key.
	 */
	static final String KEY = "404142434445464748494A4B4C4D4E4F";
	/**
	 * %s takes an 8-byte AID, as the 9F06 length 08 requires; a shorter AID needs that length
	 * patched, as errorsAndRefusals does for a 5-byte one.
	 */
	static final String AID = "9F0608%sDF0101009F090200309F1B0400000000DF1105D84000A800DF1205D84004F800"
			+ "DF13050010000000DF150400000000DF160163DF170120DF1403" + "9F3704" + "DF180101";
	/**
	 * The two AIDs differ only in their last byte, 01 or 02, and the card offers both.
	 */
	static final String DEBIT = String.format(AID, "A000000333010101"), CREDIT = String.format(AID, "A000000333010102");
	/**
	 * A CAPK for RID A000000333 with index 08, used to check that the kernel stores and returns
	 * exactly what it is given.
	 */
	static final String CAPK = "9F0605A000000333" + "9F220108" + "DF050420301231" + "DF060101" + "DF070101"
			+ "DF0210B0627DEE87864F9C18C13B9A1F025448" + "DF040103" + "DF031400112233445566778899AABBCCDDEEFF00112233";
	/** The tags twiceAuthorization reads back (EMVL2:389). */
	static final String[] TAGS = {"9F33", "95", "9F37", "9F1E", "9F10", "9F26", "9F36", "82", "DF31", "9F1A", "9A", "5F34",
			"4F", "9B", "9F79", "50", "9F12", "9F27", "9C", "9F02", "5F2A", "9F03", "9F35", "9F34", "84", "9F09", "8A", "9F74",
			"91", "71", "72"};

	/**
	 * EMVL2 is a singleton, so its tables and process state persist between tests apart from what
	 * kernel reloads.
	 */
	private final EMVL2 emv = EMVL2.getInstance();
	/**
	 * Filled from the kernel's callback thread and drained in order by next on the test thread.
	 */
	private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

	@Before
	public void kernel() throws Exception {
		K21Sim.reset();
		K21Sim.set("ic.key", KEY);
		assertEquals(0, emv.init(RuntimeEnvironment.getApplication(), DIR));
		assertTrue(emv.operateAID((byte) 1, null));
		assertTrue(emv.operateAID((byte) 2, DEBIT));
		assertTrue(emv.operateAID((byte) 2, CREDIT));
	}

	@After
	public void reset() {
		K21Sim.reset();
		FileOptUtil.deleteDir(DIR);
	}

	private void event(int code, Bundle b) {
		events.add(new Object[]{code, b});
	}

	/** @return the next event's bundle, after checking its code */
	private Bundle next(int code) throws InterruptedException {
		// Waits up to 10 s and fails on a missing event or an unexpected code, so no event can be
		// skipped unnoticed.
		Object[] e = events.poll(10, TimeUnit.SECONDS);
		assertNotNull("no event " + code, e);
		assertEquals(code, e[0]);
		return (Bundle) e[1];
	}

	/** A contact purchase of 10.00, its prompts answered, to the first result. */
	private Map<String, String> purchase(byte pinLen, String pin) throws Exception {
		PBOCData d = new PBOCData();
		d.setAmount(1000);
		d.setInputType(2);
		d.setTradeDate("261217");
		d.setTradeTime("120000");
		d.setIfdSerialNum("K21SIM01");
		emv.beginExecuteProcess(d, this::event);
		// Both AIDs match the card and are offered as a list in which each name ends with '|';
		// index 0 picks the first one listed.
		assertEquals("PBOC DEBIT|PBOC CREDIT|", next(EMVL2.CALLBACKRESULT_CODE_CHOOSE_AID).getString(EMVL2.KEY_CHOOSE_APP));
		emv.chooseAid((byte) 1, 0);
		// The kernel shows the PAN for confirmation, and 0 accepts it.
		assertEquals(PAN, next(EMVL2.CALLBACKRESULT_CODE_CARDNO_CHECK).getString(EMVL2.KEY_CARDNO_CHECK));
		emv.cardNoCheck((byte) 0);
		assertEquals(EMVL2.PINTYPE_CODE_ONLINE, next(EMVL2.CALLBACKRESULT_CODE_INPUT_PIN).getString(EMVL2.KEY_PIN_TYPE));
		// online PIN: key index 1, MK/SK, the PIN pad's algorithm type in pinLen (9: pin is the block)
		emv.inputPin((byte) 1, Ped.KEYS_TYPE_MK_SK, pinLen, PAN, pin, (byte) 1);
		Map<String, String> risk = TlvUtil.tlvToMap(next(EMVL2.CALLBACKRESULT_CODE_RISK_MANAGE).getString(EMVL2.KEY_RISK_MANAGE));
		// The PAN is padded with F to whole bytes (19 digits become 10 bytes), and the PAN
		// sequence number is 01.
		assertEquals(PAN + "F", risk.get("5A"));
		assertEquals("01", risk.get("5F34"));
		emv.riskManage((byte) 0, 0);
		// DF75 in the first result holds the outcome code that callers check.
		return TlvUtil.tlvToMap(next(EMVL2.CALLBACKRESULT_CODE_FIRST_RESULT).getString(EMVL2.KEY_FIRST_RESULT));
	}

	/** Begins a run of 10.00 and waits for the application choice. */
	private void toAidChoice() throws Exception {
		PBOCData d = new PBOCData();
		d.setAmount(1000);
		d.setInputType(2);
		emv.beginExecuteProcess(d, this::event);
		// The application-choice bundle is discarded; callers answer the prompt themselves.
		next(EMVL2.CALLBACKRESULT_CODE_CHOOSE_AID);
	}

	/** Starts a contact purchase of 10.00 and answers its prompts up to the cardholder's verification. */
	private void toVerification() throws Exception {
		toAidChoice();
		emv.chooseAid((byte) 1, 0);
		next(EMVL2.CALLBACKRESULT_CODE_CARDNO_CHECK);
		// Stops after the card number check; what comes next depends on the card's verification
		// method (PIN prompt by default, ID check with ic.cvm "id").
		emv.cardNoCheck((byte) 0);
	}

	/** Waits up to 5 s for the run to end. */
	private void awaitEnd() throws InterruptedException {
		// Polls every 100 ms, at most 50 times, then requires that the run has ended.
		for (int i = 0; i < 50 && emv.getProcessState(); i++) {
			Thread.sleep(100);
		}
		assertFalse(emv.getProcessState());
	}

	@Test
	public void aidCapkAndTerminalTables() throws Exception {
		String[] aids = emv.getAID();
		// Both AIDs from kernel come back in loading order; operation 3 then deletes one given
		// only its AID.
		assertEquals(2, aids.length);
		assertEquals(TlvUtil.tlvToMap(DEBIT).get("DF11"), TlvUtil.tlvToMap(aids[0]).get("DF11"));
		assertEquals("A000000333010102", TlvUtil.tlvToMap(aids[1]).get("9F06"));
		assertTrue(emv.operateAID((byte) 3, "A000000333010101"));
		assertEquals(1, emv.getAID().length);
		assertEquals("A000000333010102", TlvUtil.tlvToMap(emv.getAID()[0]).get("9F06"));

		// operateRID follows the same pattern: 1 clears, 2 adds, 3 deletes by RID and index, and
		// getRID returns null rather than an empty array when nothing remains.
		assertTrue(emv.operateRID((byte) 1, null));
		assertNull(emv.getRID());
		assertTrue(emv.operateRID((byte) 2, CAPK));
		assertEquals(TlvUtil.tlvToMap(CAPK), TlvUtil.tlvToMap(emv.getRID()[0]));
		assertTrue(emv.operateRID((byte) 3, "9F0605A0000003339F220108"));
		assertNull(emv.getRID());
		// A second index, C1, goes through the same add and delete, and the table ends empty
		// again.
		assertTrue(emv.operateRID((byte) 2, CAPK.replace("9F220108", "9F2201C1")));
		assertTrue(emv.operateRID((byte) 3, "9F0605A0000003339F2201C1"));
		assertNull(emv.getRID());

		// setParam takes terminal parameters as raw TLV bytes, and getTag returns a whole element
		// with its tag and length.
		assertTrue(emv.setParam(hex("9F3303E0F9C89F15025411" + "9F3501229F3C0201569F3D01025F2A0201565F3601029F1A020156"
				+ "9F400560000000009F4E0653484F502041")));
		assertArrayEquals(hex("9F3303E0F9C8"), emv.getTag(hex("9F33"), 2));
		assertArrayEquals(hex("9F4E0653484F502041"), emv.getTag(hex("9F4E"), 2));
	}

	@Test
	public void contactPurchaseGoesOnlineAndIsApproved() throws Exception {
		// Formats the PIN pad and loads PedTest's master and PIN keys, so the online PIN can be
		// encrypted.
		assertTrue(Ped.getInstance().formatKeyArea());
		PedTest.loadMasterAndPinKey();
		K21Sim.set("card.present", "ic");

		Map<String, String> first = purchase(Ped.ALGORITHMTYPE_USE_PAN_SUPPLY_F, "1234");
		assertEquals(EMVL2.RESULT_CODE_IC_ONLINE, first.get("DF75"));
		// DF36: the PIN block (format 0: PIN 1234 with the PAN's 12 digits) under the PIN key
		assertEquals(StringUtil.byte2HexStr(des("DESede/ECB", PedTest.PK, format0("1234", PAN), true)), first.get("DF36"));
		assertEquals("01", first.get("5F34"));
		// The run has ended at the first result, yet the transaction's card data is still readable
		// through getTag.
		assertFalse(emv.getProcessState());
		assertArrayEquals(hex("5A0A" + PAN + "F"), emv.getTag(hex("5A"), 0));

		// the issuer: ARPC = 3DES of the ARQC XOR the response code, under the card's key
		byte[] arpc = hex(TlvUtil.tlvToMap(emv.getTag(hex("9F26"), 1)).get("9F26"));
		// XORing the first two bytes with 0x30 folds response code "00" (ASCII 30 30) into the
		// ARQC before it is encrypted with the card key.
		arpc[0] ^= 0x30;
		arpc[1] ^= 0x30;
		// Issuer data: tag 91 with the 8-byte ARPC and the response code 3030, then scripts 71 and
		// 72 with IDs 00000001 and 00000002.
		TwiceAuthorResult r = emv.twiceAuthorization("00", "910A" + StringUtil.byte2HexStr(des("DESede/ECB", hex(KEY), arpc, true)) + "3030"
				+ "710E" + "9F180400000001" + "86058418000000" + "720E" + "9F180400000002" + "86058424000000");
		assertEquals(1, r.getResult());
		assertEquals(EMVL2.RESULT_CODE_ACCEPT, r.getStatus());
		Map<String, String> tags = TlvUtil.tlvToMap(r.getTlv());
		List<String> want = new ArrayList<String>(Arrays.asList(TAGS));
		want.remove("9F74"); // electronic cash's authorisation code: only in an offline electronic cash approval
		// The reported tag set must equal TAGS minus 9F74 exactly, so one extra or one missing tag
		// fails.
		assertEquals(new TreeSet<String>(want), new TreeSet<String>(tags.keySet()));
		assertEquals("40", tags.get("9F27"));
		assertEquals("3030", tags.get("8A"));
		// DF31 lists each script as 20 followed by its 9F18 ID: 20 00000001, then 20 00000002;
		// 9F79 repeats the balance getECBalance reads.
		assertEquals("20000000012000000002", tags.get("DF31"));
		assertEquals("000000050000", tags.get("9F79"));
	}

	@Test
	public void errorsAndRefusals() throws Exception {
		// no card: the kernel can't power it up
		PBOCData d = new PBOCData();
		d.setAmount(1000);
		d.setInputType(2);
		emv.beginExecuteProcess(d, this::event);
		// With no card, the first result comes at once with a DF75 of one byte, FF, and no
		// application prompt.
		assertEquals("DF7501FF", next(EMVL2.CALLBACKRESULT_CODE_FIRST_RESULT).getString(EMVL2.KEY_FIRST_RESULT));
		// none of the card's applications in the table
		K21Sim.set("card.present", "ic");
		assertTrue(emv.operateAID((byte) 1, null));
		// Replaces the table with a 5-byte AID that the card does not have, so no application
		// matches.
		assertTrue(emv.operateAID((byte) 2, String.format(AID, "A000000004").replace("9F0608", "9F0605")));
		emv.beginExecuteProcess(d, this::event);
		// The empty candidate list is reported with code 0 and DF75 set to
		// RESULT_CODE_CANDIDATELIST_EMPTY.
		assertEquals("DF7501" + EMVL2.RESULT_CODE_CANDIDATELIST_EMPTY, next(0).getString(EMVL2.KEY_FIRST_RESULT));
		// Reruns the setup to restore both AIDs; that also resets K21Sim, so the card is presented
		// again.
		kernel();
		K21Sim.set("card.present", "ic");
		// cancelled at the PIN prompt: the run ends without a result
		toAidChoice();
		// Index 1 picks the second application listed.
		emv.chooseAid((byte) 1, 1);
		next(EMVL2.CALLBACKRESULT_CODE_CARDNO_CHECK);
		emv.cardNoCheck((byte) 0);
		next(EMVL2.CALLBACKRESULT_CODE_INPUT_PIN);
		assertTrue(emv.getProcessState());
		// endPBOC at the PIN prompt stops the run, and the empty poll shows that no result
		// follows.
		assertTrue(emv.endPBOC());
		awaitEnd();
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
		// declined online: any response code but 00, 01, FFFF
		assertEquals(EMVL2.RESULT_CODE_IC_ONLINE, purchase((byte) 9, "0123456789ABCDEF").get("DF75"));
		// Response code 05 with no issuer data is declined: 9F27 00 and 8A 3035 (ASCII '0' '5').
		TwiceAuthorResult r = emv.twiceAuthorization("05", null);
		assertEquals(EMVL2.RESULT_CODE_REFUSE, r.getStatus());
		assertEquals("00", TlvUtil.tlvToMap(r.getTlv()).get("9F27"));
		assertEquals("3035", TlvUtil.tlvToMap(r.getTlv()).get("8A"));
	}

	@Test
	public void electronicCashBalanceAndCardLogs() throws Exception {
		K21Sim.set("card.present", "ic");
		Map<String, String> balance = emv.getECBalance((byte) 0);
		assertEquals("000000050000", balance.get("9F79"));
		assertEquals("0156", balance.get("9F51"));
		assertNull(balance.get("DF79"));

		// getTranLog goes through its own application choice, then delivers every record in one
		// GET_CARDLOG event.
		assertTrue(emv.getTranLog(0, (byte) 0, this::event));
		next(EMVL2.CALLBACKRESULT_CODE_CHOOSE_AID);
		emv.chooseAid((byte) 1, 0);
		Bundle b = next(EMVL2.CALLBACKRESULT_CODE_GET_CARDLOG);
		assertEquals(EMVL2.RESULT_CODE_SUCCESS_CARDLOG, b.getString(EMVL2.KEY_RESP_TPYE));
		@SuppressWarnings("unchecked")
		List<ICCardLog> logs = (List<ICCardLog>) b.getSerializable(EMVL2.KEY_GET_CARDLOG);
		// The default card holds two log records, with amounts formatted from cents.
		assertEquals(2, logs.size());
		assertEquals("10.00", logs.get(0).getTransAmount());
		assertEquals("261201", logs.get(0).getTransDate());
		assertEquals("SHOP A", logs.get(0).getMerchantName());
		assertEquals("25.50", logs.get(1).getTransAmount());
		assertEquals("0002", logs.get(1).getTransCount());
		// the kernel's copy of the logs: no record past them or of another kind
		assertEquals("SHOP B", emv.getICCardMedelWithIndex(10, 1).getMerchantName());
		assertNull(emv.getICCardMedelWithIndex(10, 2));
		assertNull(emv.getICCardMedelWithIndex(39, 0));

		// getTransferenceLog needs no application choice and returns one 500.00 entry of type
		// 0x60.
		assertTrue(emv.getTransferenceLog((byte) 0, (byte) 0, this::event));
		b = next(EMVL2.CALLBACKRESULT_CODE_GET_CARDLOG);
		logs = (List<ICCardLog>) b.getSerializable(EMVL2.KEY_GET_CARDLOG);
		assertEquals(1, logs.size());
		assertEquals("500.00", logs.get(0).getTransAmount());
		assertEquals(0x60, logs.get(0).getTransTypeInt());
	}

	@Test
	public void aLogReadStartedAtThePinPromptEndsTheTransactionFirst() throws Exception {
		K21Sim.set("card.present", "ic");
		toVerification();
		next(EMVL2.CALLBACKRESULT_CODE_INPUT_PIN);
		// A log read started at the PIN prompt first ends the open transaction with DF75
		// RESULT_CODE_CANCEL, then runs its own application choice.
		assertTrue(emv.getTranLog(0, (byte) 0, this::event));
		Map<String, String> first = TlvUtil.tlvToMap(next(EMVL2.CALLBACKRESULT_CODE_FIRST_RESULT).getString(EMVL2.KEY_FIRST_RESULT));
		assertEquals(EMVL2.RESULT_CODE_CANCEL, first.get("DF75"));
		assertFalse(emv.getProcessState());
		next(EMVL2.CALLBACKRESULT_CODE_CHOOSE_AID);
		emv.chooseAid((byte) 1, 0);
		assertEquals(EMVL2.RESULT_CODE_SUCCESS_CARDLOG, next(EMVL2.CALLBACKRESULT_CODE_GET_CARDLOG).getString(EMVL2.KEY_RESP_TPYE));
		// the same at the card number check; a later run can still be cancelled
		toAidChoice();
		emv.chooseAid((byte) 1, 0);
		next(EMVL2.CALLBACKRESULT_CODE_CARDNO_CHECK);
		assertTrue(emv.getTranLog(0, (byte) 0, this::event));
		next(EMVL2.CALLBACKRESULT_CODE_FIRST_RESULT);
		next(EMVL2.CALLBACKRESULT_CODE_CHOOSE_AID);
		emv.chooseAid((byte) 1, 0);
		next(EMVL2.CALLBACKRESULT_CODE_GET_CARDLOG);
		toAidChoice();
		// Cancelling while the next run waits at the application choice still ends it.
		assertTrue(emv.endPBOC());
		awaitEnd();
	}

	@Test
	public void aRunCancelledAtRiskManagementOrIdCheckEnds() throws Exception {
		K21Sim.set("card.present", "ic");
		toVerification();
		next(EMVL2.CALLBACKRESULT_CODE_INPUT_PIN);
		emv.inputPin((byte) 1, Ped.KEYS_TYPE_MK_SK, (byte) 9, PAN, "0123456789ABCDEF", (byte) 1);
		next(EMVL2.CALLBACKRESULT_CODE_RISK_MANAGE);
		// Cancelling at risk management ends the run, and no first result follows.
		assertTrue(emv.endPBOC());
		awaitEnd();
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
		// a new transaction, started while the kernel waits for the ID check, runs next
		K21Sim.set("ic.cvm", "id");
		toVerification();
		next(EMVL2.CALLBACKRESULT_CODE_ID_CHECK);
		// A new run started while the previous one waits at the ID check reaches its own
		// application choice.
		toAidChoice();
		assertTrue(emv.endPBOC());
		awaitEnd();
	}

	@Test
	public void aPinThePinPadFailsToEncryptEndsTheRun() throws Exception {
		assertTrue(Ped.getInstance().formatKeyArea()); // no PIN key
		K21Sim.set("card.present", "ic");
		toVerification();
		next(EMVL2.CALLBACKRESULT_CODE_INPUT_PIN);
		// With the key area freshly formatted, the format-0 PIN cannot be encrypted, so the run
		// ends with DF75 RESULT_CODE_CANCEL and no DF36 PIN block.
		emv.inputPin((byte) 1, Ped.KEYS_TYPE_MK_SK, Ped.ALGORITHMTYPE_USE_PAN_SUPPLY_F, PAN, "1234", (byte) 1);
		Map<String, String> first = TlvUtil.tlvToMap(next(EMVL2.CALLBACKRESULT_CODE_FIRST_RESULT).getString(EMVL2.KEY_FIRST_RESULT));
		assertEquals(EMVL2.RESULT_CODE_CANCEL, first.get("DF75"));
		assertNull(first.get("DF36"));
	}

	@Test
	public void aPinBypassedWithNoPinGoesOn() throws Exception {
		K21Sim.set("card.present", "ic");
		toVerification();
		next(EMVL2.CALLBACKRESULT_CODE_INPUT_PIN);
		// A null PIN with 2 as the last argument skips PIN entry, and the run goes on to risk
		// management.
		emv.inputPin((byte) 1, Ped.KEYS_TYPE_MK_SK, (byte) 0, PAN, null, (byte) 2);
		next(EMVL2.CALLBACKRESULT_CODE_RISK_MANAGE);
		emv.riskManage((byte) 0, 0);
		next(EMVL2.CALLBACKRESULT_CODE_FIRST_RESULT);
	}

	@Test
	public void aRunAfterAReferralCanBeCancelled() throws Exception {
		K21Sim.set("card.present", "ic");
		assertEquals(EMVL2.RESULT_CODE_IC_ONLINE, purchase((byte) 9, "0123456789ABCDEF").get("DF75"));
		// Response code 01 ends with RESULT_CODE_REFUSE, and a new run can still be started and
		// cancelled afterwards.
		assertEquals(EMVL2.RESULT_CODE_REFUSE, emv.twiceAuthorization("01", null).getStatus());
		toAidChoice();
		assertTrue(emv.endPBOC());
		awaitEnd();
	}

	@Test
	public void deviceSideTransaction() throws Exception {
		K21Sim.set("card.present", "ic");
		EmvCommand ec = EmvCommand.getInstance();
		assertTrue(ec.setAidList(null));
		// The start data is raw TLV: amount 9F02 000000001000 (10.00) and transaction type 9C 00.
		assertTrue(ec.startTransaction(10, hex("9F02060000000010009C0100"), this::event));
		// EmvCommand uses plain codes and key strings (1 choose application, 3 PIN, 5 risk
		// management, 0 first result), and its application list has no trailing '|', unlike
		// EMVL2's.
		assertEquals("PBOC DEBIT|PBOC CREDIT", next(1).getString("key_choose_app"));
		assertTrue(ec.chooseApplication((byte) 10, 1));
		Bundle pin = next(3);
		assertEquals("03", pin.getString("key_pin_type"));
		// The PIN prompt carries the PIN type and a timeout of 60.
		assertEquals(60, pin.getInt("key_pin_timeout"));
		assertTrue(ec.sendCardData((byte) 0, (byte) 3, (byte) 3, PAN + "F", "0123456789ABCDEF", (byte) 1, new byte[]{3}));
		assertEquals("5A0A" + PAN + "F5F340101", next(5).getString("key_risk_manage"));
		assertTrue("no tags", ec.confirmRiskManage((byte) 0, null));
		Map<String, String> first = TlvUtil.tlvToMap(next(0).getString("key_first_result"));
		assertEquals("03", first.get("DF75"));
		// 84 holds the credit AID, so index 1 chose the second application.
		assertEquals("A000000333010102", first.get("84"));
		// inProgress is already cleared when the first result arrives, before the online step.
		assertFalse(EmvCommand.inProgress);
		// the K21 completes it online: 8A "00" approves
		Map<String, String> done = TlvUtil.tlvToMap(ec.sendOnlineAuth(hex("8A023030"), (byte) 0));
		assertEquals("01", done.get("DF75"));
		assertEquals("40", done.get("9F27"));
		// A second online response after completion returns null.
		assertNull(ec.sendOnlineAuth(hex("8A023030"), (byte) 0));

		// the requests on the K21's kernel and card
		assertEquals("5A0A" + PAN + "F", StringUtil.byte2HexStr(ec.getCardData(hex("5A"))));
		assertEquals("9F0206000000001000", StringUtil.byte2HexStr(ec.getTerminalData(hex("9F02"))));
		// readRecordData gives the same bytes for 5F34 as getCardData.
		assertArrayEquals(ec.getCardData(hex("5F34")), ec.readRecordData(3, hex("5F34")));
		assertEquals("9F7906000000050000", StringUtil.byte2HexStr(ec.readExtendedData(3, hex("9F79"))));
		assertTrue(ec.verifyCardData((byte) 1, PAN.getBytes()));
		assertFalse(ec.verifyCardData((byte) 2, PAN.getBytes()));
		// The PIN check accepts 123456, rejects 654321 and then accepts 123456 again, so one wrong
		// try does not block later ones.
		assertTrue(ec.verifyPin((byte) 0x80, "123456".getBytes()));
		assertFalse(ec.verifyPin((byte) 0x80, "654321".getBytes()));
		assertTrue(ec.verifyPin((byte) 0x80, "123456".getBytes()));
		// readLog returns two records, each 70 46 followed by 70 more bytes (140 hex characters).
		assertTrue(StringUtil.byte2HexStr(ec.readLog((byte) 0)).matches("7046.{140}7046.{140}"));
		assertTrue(ec.isReady());
		// a transaction ended by terminate sends no more events
		assertTrue(ec.startTransactionDirect((byte) 0, (byte) 0xE8, (byte) 0x03, this::event));
		next(1);
		// terminate after the first event stops the run, and no further event arrives within 500
		// ms.
		ec.terminate();
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void cardSlots() throws Exception {
		Icc icc = Icc.getInstance();
		// With no card, slot 0 reports IC_CARD_OFF and iccInit returns null, slot 1 reports
		// RFID_CARD_OFF, and slot 2 gives TYPE_ERROR.
		assertEquals(Icc.IC_CARD_OFF, icc.checkCardOn(Icc.ICC_CARD_0));
		assertNull(icc.iccInit((byte) 0));
		assertEquals(Icc.RFID_CARD_OFF, icc.checkCardOn(Icc.ICC_CARD_1));
		assertEquals(Icc.TYPE_ERROR, icc.checkCardOn(Icc.ICC_CARD_2));
		K21Sim.set("card.present", "ic");
		assertEquals(2, icc.Icc_Ready());
		assertEquals(Icc.IC_CARD_ON, icc.checkCardOn(Icc.ICC_CARD_0));
		// Icc.init returns the answer without the 0018 prefix that ICCardController.iccPowerUp
		// puts before it.
		assertEquals("3B6E000080318066B0840C016E0183009000", StringUtil.byte2HexStr(icc.init((byte) 0)));
		// detection reports 2 once the slot is powered, as checkCard does.
		assertEquals(2, icc.detection((byte) 0)[0]);
		byte[] r = icc.IsoCommand((byte) 0, hex("80CA9F7900"));
		assertEquals("9F79060000000500009000", StringUtil.byte2HexStr(r));
		assertTrue(icc.close((byte) 0));
		// iccInit and SAMCommond use slot 1 for the SAM, while checkCardOn with ICC_CARD_1 answers
		// for the contactless reader.
		assertEquals("3B6800000102030405069000", StringUtil.byte2HexStr(icc.iccInit((byte) 1)));
		assertEquals("9000", StringUtil.byte2HexStr(icc.SAMCommond((byte) 1, (byte) 2, hex("00A40000023F00"))));
		assertTrue(icc.close((byte) 1));
		K21Sim.set("card.present", "rf");
		assertEquals(Icc.RFID_CARD_ON, icc.checkCardOn(Icc.ICC_CARD_1));
		assertEquals("1A2B3C4D", StringUtil.byte2HexStr(icc.RF_Ready().getSNR()));
		K21Sim.set("qr.code", "https://example.org/q");
		// The bytes are decoded with the platform default charset, which is enough for this ASCII
		// text.
		assertEquals("https://example.org/q", new String(icc.QRCode((byte) 1)));
	}
}
