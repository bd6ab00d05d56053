/*
 * Stand-in for the vendor's EMV level 2 kernel (package evretec.middleware.emvl2lib, a native
 * library that no registry serves), written for this project from its callers (EmvL2, EMVL2 and
 * the K21 stand-in's own kernel): a small kernel that runs the flow against the card through the
 * card readers it is given (EmvDriverCallback) and asks the app through EmvCallback.
 *
 * Tables: the AIDs and the terminal configuration are kept in <path>/kernel_52.app, the CAPKs in
 * <path>/ca.pk (Java serialised), read by init(path) and written at each change; before init they
 * are kept in memory only.
 *
 * startProcess: the contact card is powered up (the caller powers the contactless one); the
 * card's applications come from its PSE (1PAY.SYS.DDF01; contactless the PPSE 2PAY.SYS.DDF01),
 * else from selecting each AID of the table, and are matched against the table (DF01 00: a card
 * AID that starts with the table's matches); aidSelect when more than one; SELECT. Then by
 * mTransType: 1 the electronic cash balances (GET DATA 9F79, DF79, 9F51, DF71) -> 12 (17
 * contactless); 2 / 3 the card's transaction / load log entry (9F4D / DF4D; the records are read
 * by startGetIccLog and readIccLog while the card stays powered) -> 9; else a transaction:
 * confirmEC (when mIsSupportEC and the balance covers the amount), ConfirmTransType (with a
 * cashback amount), GET PROCESSING OPTIONS with the PDOL, READ RECORD of the AFL, GET DATA 9F79,
 * panConfirm. Offline data authentication is not performed (the TVR says so; the CAPKs are kept,
 * not used). Processing restrictions: application version and dates. Cardholder verification by
 * the card's CVM list (8E; each rule's condition is not read): offline plaintext PIN (getPin,
 * VERIFY), online PIN (getPin), cardholder ID (certConfirm), signature, no CVM. Terminal risk
 * management: termRiskManage (exception file; earlier amounts added against the floor limit).
 * Terminal action analysis, kept simple: AAC when on the exception file or expired; TC for
 * electronic cash; ARQC when forced online, with an online PIN or at the floor limit (9F1B, binary) or above;
 * else TC. First GENERATE AC: ARQC -> 3 (go online), TC -> 1 (13 electronic cash), AAC -> 2.
 *
 * onlineProcess(type, TLV of 8A 91 71 72): type 1 approved, 3 a referral (issuerReference), any
 * other declined; scripts 71, EXTERNAL AUTHENTICATE with 91, second GENERATE AC (TC or AAC),
 * scripts 72 (their results in DF31) -> 1 accepted, 2 refused.
 *
 * Errors: -1 no card or no transaction, -13 cancelled, -1321 the card gone, -1322 no application,
 * -1333 application blocked, -1444 GET PROCESSING OPTIONS failed, -1504 a card command failed.
 */
package evretec.middleware.emvl2lib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The EMV level 2 kernel.
 */
public class EmvApi {

	private static final String APP_FILE = "kernel_52.app";
	private static final String CAPK_FILE = "ca.pk";
	/** Tags whose values are numbers: padded on the left in a DOL. */
	private static final List<Integer> NUMERIC = Arrays.asList(0x9F02, 0x9F03, 0x9F1A, 0x5F2A, 0x9A, 0x9C,
			0x9F21, 0x9F41, 0x9F1B);

	private final EmvDriverCallback drv;
	private EmvCallback cb;
	private boolean debug;
	private File dir;
	private List<EmvAid> aids = new ArrayList<EmvAid>();
	private List<EmvCapk> capks = new ArrayList<EmvCapk>();
	private EmvTermConfig term = new EmvTermConfig();

	/** What the card gave (FCI, records, GET DATA, GENERATE AC), by tag. */
	private final Map<Integer, byte[]> icc = new LinkedHashMap<Integer, byte[]>();
	/** The terminal's and the transaction's data, by tag. */
	private final Map<Integer, byte[]> data = new LinkedHashMap<Integer, byte[]>();
	private EmvAid aid;
	private int channel;
	private boolean powered;
	private boolean waitingOnline;

	/** The card is gone, or answered so that the flow ends with code. */
	private static final class End extends Exception {
		final int code;

		End(int code) {
			super(null, null, false, false);
			this.code = code;
		}
	}

	/**
	 * @param drv the card readers
	 */
	public EmvApi(EmvDriverCallback drv) {
		this.drv = drv;
	}

	// ---- tables ----

	/**
	 * Reads the tables kept in a folder (made when absent).
	 *
	 * @param path the folder, GBK
	 * @return 0, or -1 when the folder can't be made, -2 when a table can't be read
	 */
	@SuppressWarnings("unchecked")
	public int init(byte[] path) {
		dir = new File(new String(path, Charset.forName("GBK")));
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return -1;
		}
		aids = new ArrayList<EmvAid>();
		capks = new ArrayList<EmvCapk>();
		term = new EmvTermConfig();
		try {
			Object[] app = (Object[]) load(APP_FILE);
			if (app != null) {
				aids = (List<EmvAid>) app[0];
				term = (EmvTermConfig) app[1];
			}
			Object ca = load(CAPK_FILE);
			if (ca != null) {
				capks = (List<EmvCapk>) ca;
			}
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			return -2;
		}
		return 0;
	}

	private Object load(String name) throws IOException, ClassNotFoundException {
		File f = new File(dir, name);
		if (!f.isFile()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
			return in.readObject();
		}
	}

	private int save() {
		if (dir == null) {
			return 0;
		}
		try (ObjectOutputStream a = new ObjectOutputStream(new FileOutputStream(new File(dir, APP_FILE)));
				ObjectOutputStream c = new ObjectOutputStream(new FileOutputStream(new File(dir, CAPK_FILE)))) {
			a.writeObject(new Object[]{aids, term});
			c.writeObject(capks);
			return 0;
		} catch (IOException e) {
			return -2;
		}
	}

	/** @param callback the app's answers to the kernel's questions */
	public void setCallback(EmvCallback callback) {
		this.cb = callback;
	}

	/** @param flag 1 prints each APDU on standard output, 0 not */
	public void setDebugFlag(byte flag) {
		debug = flag != 0;
	}

	/** @return the terminal configuration */
	public EmvTermConfig getTermConfig() {
		return term;
	}

	/** @param config the terminal configuration, kept with the tables */
	public void setTermConfig(EmvTermConfig config) {
		term = config == null ? new EmvTermConfig() : config;
		save();
	}

	/** @return 0 when the AID table is emptied */
	public int clearAids() {
		aids.clear();
		return save();
	}

	/** @return 0 when the AID is added (replacing one with the same AID), -1 for none */
	public int addAid(EmvAid a) {
		if (a == null || a.getAid() == null || a.getAid().length == 0) {
			return -1;
		}
		deleteAid(a.getAid());
		aids.add(a);
		return save();
	}

	/** @return 0 when the AID was in the table and is deleted, -1 when it was not there */
	public int deleteAid(byte[] a) {
		for (int i = 0; i < aids.size(); i++) {
			if (Arrays.equals(aids.get(i).getAid(), a)) {
				aids.remove(i);
				return save();
			}
		}
		return -1;
	}

	/** @return how many AIDs the table holds */
	public int getAidsNum() {
		return aids.size();
	}

	/** @return the table's i-th AID, or null */
	public EmvAid getAid(int i) {
		return i >= 0 && i < aids.size() ? aids.get(i) : null;
	}

	/** @return 0 when the CAPK table is emptied */
	public int clearCapk() {
		capks.clear();
		return save();
	}

	/** @return 0 when the key is added (replacing one with the same RID and index), -1 for none */
	public int addCapk(EmvCapk k) {
		if (k == null || k.getRid() == null) {
			return -1;
		}
		deleteCapk(k.getRid(), k.getIndex() & 0xFF);
		capks.add(k);
		return save();
	}

	/** @return 0 when the key was in the table and is deleted, -1 when it was not there */
	public int deleteCapk(byte[] rid, int index) {
		for (int i = 0; i < capks.size(); i++) {
			if (Arrays.equals(capks.get(i).getRid(), rid) && (capks.get(i).getIndex() & 0xFF) == index) {
				capks.remove(i);
				return save();
			}
		}
		return -1;
	}

	/** @return how many CAPKs the table holds */
	public int getCapksNum() {
		return capks.size();
	}

	/** @return the table's i-th CAPK, or null */
	public EmvCapk getCapk(int i) {
		return i >= 0 && i < capks.size() ? capks.get(i) : null;
	}

	// ---- the flow ----

	/**
	 * Runs a transaction, or reads the balances or the log entry, on the caller's thread; the
	 * questions go to the callback.
	 *
	 * @return the result (see the top of this file)
	 */
	public int startProcess(EmvStartProcessParam p) {
		icc.clear();
		data.clear();
		aid = null;
		waitingOnline = false;
		channel = p.mChannelType;
		try {
			int r = run(p);
			if (r != 3 && r != 9) {
				end();
			}
			return r;
		} catch (End e) {
			end();
			return e.code;
		}
	}

	private int run(EmvStartProcessParam p) throws End {
		if (channel == 0 && drv.ICCPowerOn() != 0) {
			return -1;
		}
		powered = true;
		byte[] un = new byte[4];
		new SecureRandom().nextBytes(un);
		put(0x9F02, bcd(p.mTransAmt, 6));
		put(0x9F03, bcd(p.mCashbackAmt, 6));
		put(0x9A, p.mTransDate);
		put(0x9F21, p.mTransTime);
		put(0x9C, new byte[]{p.mTag9CValue});
		put(0x9F41, bcd(p.mSeqNo, 4));
		put(0x9F37, un);
		put(0x95, new byte[5]);
		put(0x9B, new byte[2]);
		if (p.mIfdSerialNum != null) {
			put(0x9F1E, Arrays.copyOf(p.mIfdSerialNum.getBytes(StandardCharsets.US_ASCII), 8));
		}

		List<EmvAidCandidate> cands = new ArrayList<EmvAidCandidate>();
		List<EmvAid> matched = new ArrayList<EmvAid>();
		candidates(cands, matched);
		byte[] fci;
		for (int flag = 0; ; flag = 1) {
			if (cands.isEmpty()) {
				return -1322;
			}
			int i = 0;
			if (cands.size() > 1) {
				i = cb.aidSelect(cands.toArray(new EmvAidCandidate[0]), flag);
				if (i < 0 || i >= cands.size()) {
					return -13;
				}
			}
			fci = apdu(select(cands.get(i).mAid));
			if (sw(fci) == 0x6283) {
				return -1333;
			}
			if (sw(fci) == 0x9000) {
				aid = matched.get(i);
				break;
			}
			cands.remove(i);
			matched.remove(i);
		}
		store(fci, icc);
		put(0x4F, icc.get(0x84));
		terminal(p);

		if (p.mTransType == 1) {
			getData(0x9F79);
			getData(0xDF79);
			getData(0x9F51);
			getData(0xDF71);
			return channel == 0 ? 12 : 17;
		}
		if (p.mTransType == 2 || p.mTransType == 3) {
			return icc.containsKey(p.mTransType == 2 ? 0x9F4D : 0xDF4D) ? 9 : -1;
		}
		return transaction(p);
	}

	private int transaction(EmvStartProcessParam p) throws End {
		boolean ec = p.mIsSupportEC && getData(0x9F79) && number(icc.get(0x9F79)) >= p.mTransAmt
				&& cb.confirmEC() == 0;
		put(0x9F7A, new byte[]{(byte) (ec ? 1 : 0)});
		if (p.mCashbackAmt > 0) {
			put(0x9C, new byte[]{(byte) cb.ConfirmTransType(icc.get(0x84), p.mTag9CValue)});
		}

		byte[] pdol = dol(icc.get(0x9F38));
		byte[] r = apdu(cat(new byte[]{(byte) 0x80, (byte) 0xA8, 0, 0, (byte) (pdol.length + 2), (byte) 0x83,
				(byte) pdol.length}, pdol, new byte[]{0}));
		if (sw(r) != 0x9000) {
			return -1444;
		}
		if (r[0] == (byte) 0x80) {
			icc.put(0x82, Arrays.copyOfRange(r, 2, 4));
			icc.put(0x94, Arrays.copyOfRange(r, 4, 2 + r[1]));
		} else {
			store(r, icc);
		}
		byte[] afl = icc.get(0x94);
		for (int i = 0; afl != null && i + 3 < afl.length; i += 4) {
			for (int rec = afl[i + 1]; rec <= afl[i + 2]; rec++) {
				r = apdu(new byte[]{0x00, (byte) 0xB2, (byte) rec, (byte) ((afl[i] & 0xF8) | 4), 0});
				if (sw(r) != 0x9000) {
					return -1504;
				}
				store(r, icc);
			}
		}
		getData(0x9F79);
		byte[] pan = icc.get(0x5A);
		if (pan == null || icc.get(0x82) == null) {
			return -1504;
		}
		if (cb.panConfirm(pan) < 0) {
			return -13;
		}

		tvr(0, 0x80); // offline data authentication not performed
		byte[] ver = icc.get(0x9F08), today = data.get(0x9A);
		if (ver != null && aid.getAppVer().length > 0 && !Arrays.equals(ver, aid.getAppVer())) {
			tvr(1, 0x80);
		}
		if (today != null && icc.get(0x5F24) != null && hex(icc.get(0x5F24)).compareTo(hex(today)) < 0) {
			tvr(1, 0x40);
		}
		if (today != null && icc.get(0x5F25) != null && hex(icc.get(0x5F25)).compareTo(hex(today)) > 0) {
			tvr(1, 0x20);
		}

		int v = verify();
		if (v < 0) {
			return v;
		}

		byte[] psn = icc.get(0x5F34);
		EmvRiskManageResult risk = cb.termRiskManage(pan, psn == null ? -1 : psn[0] & 0xFF);
		long earlier = risk == null ? 0 : Math.max(0, risk.getAmount());
		if (risk != null && risk.getInBlack() == 1) {
			tvr(0, 0x10);
		}
		if (p.mTransAmt + earlier >= new java.math.BigInteger(1, aid.getFloorLimit()).longValue()) {
			tvr(3, 0x80);
		}
		tsi(0x08);

		byte[] t = data.get(0x95);
		boolean online = (channel == 0 ? p.mIsPbocForceOnline : p.mIsQpbocForceOnline) || (t[2] & 0x04) != 0
				|| (t[3] & 0x80) != 0;
		int p1 = (t[0] & 0x10) != 0 || (t[1] & 0x40) != 0 ? 0x00 : ec ? 0x40 : online ? 0x80 : 0x40;
		int cid = generateAc(p1, icc.get(0x8C));
		tsi(0x20);
		if (cid == 0x80) {
			waitingOnline = true;
			return 3;
		}
		return cid == 0x40 ? (ec ? 13 : 1) : 2;
	}

	/** Cardholder verification. @return 0, or a negative result that ends the flow */
	private int verify() throws End {
		byte[] list = icc.get(0x8E), aip = icc.get(0x82);
		if (list == null || list.length < 10 || (aip[0] & 0x10) == 0) {
			put(0x9F34, new byte[]{0x3F, 0, 0});
			return 0;
		}
		tsi(0x40);
		for (int i = 8; i + 1 < list.length; i += 2) {
			int r = method(list[i] & 0x3F);
			if (r < 0) {
				return r;
			}
			if (r == 1) {
				put(0x9F34, new byte[]{list[i], list[i + 1], 0x02});
				return 0;
			}
			if ((list[i] & 0x40) == 0) {
				break;
			}
		}
		tvr(2, 0x80);
		put(0x9F34, new byte[]{0x3F, 0, 0x01});
		return 0;
	}

	/** @return 1 verified, 0 failed, negative cancelled */
	private int method(int code) throws End {
		switch (code) {
			case 0x01:
				while (true) {
					int tries = getData(0x9F17) ? icc.get(0x9F17)[0] : -1;
					if (tries == 0) {
						tvr(2, 0x20);
						return 0;
					}
					EmvCallbackGetPinResult pin = cb.getPin(tries == 1 ? 2 : 1, tries);
					if (pin == null || pin.getStatus() == -2) {
						tvr(2, 0x08);
						return 0;
					}
					if (pin.getStatus() != 0) {
						return -13;
					}
					int sw = sw(apdu(cat(new byte[]{0x00, 0x20, 0x00, (byte) 0x80, 0x08}, pinBlock(pin.getPin()))));
					if (sw == 0x9000) {
						return 1;
					}
					if ((sw & 0xFFF0) != 0x63C0) {
						tvr(2, 0x20);
						return 0;
					}
				}
			case 0x02:
				EmvCallbackGetPinResult pin = cb.getPin(3, getData(0x9F17) ? icc.get(0x9F17)[0] : -1);
				if (pin == null || pin.getStatus() == -2) {
					tvr(2, 0x08);
					return 0;
				}
				if (pin.getStatus() != 0) {
					return -13;
				}
				tvr(2, 0x04); // online PIN entered
				return 1;
			case 0x20:
				byte[] type = icc.get(0x9F62);
				return cb.certConfirm(type == null ? 0 : type[0], icc.get(0x9F61)) == 1 ? 1 : 0;
			case 0x1E:
			case 0x1F:
				return 1;
			default:
				return 0;
		}
	}

	/** @return the card's answer's CID (cryptogram type) */
	private int generateAc(int p1, byte[] cdol) throws End {
		byte[] d = dol(cdol);
		byte[] r = apdu(cat(new byte[]{(byte) 0x80, (byte) 0xAE, (byte) p1, 0, (byte) d.length}, d, new byte[]{0}));
		if (sw(r) != 0x9000) {
			throw new End(-1504);
		}
		if (r[0] == (byte) 0x80) {
			icc.put(0x9F27, Arrays.copyOfRange(r, 2, 3));
			icc.put(0x9F36, Arrays.copyOfRange(r, 3, 5));
			icc.put(0x9F26, Arrays.copyOfRange(r, 5, 13));
			icc.put(0x9F10, Arrays.copyOfRange(r, 13, 2 + r[1]));
		} else {
			store(r, icc);
		}
		return icc.get(0x9F27)[0] & 0xC0;
	}

	/**
	 * Completes a transaction that went online.
	 *
	 * @param type 1 approved, 2 declined, 3 referral, 0 not online (declined)
	 * @param tlv  the issuer's data: 8A, 91, 71, 72 (may be null or empty)
	 * @return 1 accepted, 2 refused, or an error (-1 when no transaction waits)
	 */
	public int onlineProcess(int type, byte[] tlv) {
		if (!waitingOnline) {
			return -1;
		}
		waitingOnline = false;
		try {
			if (tlv != null) {
				store(tlv, data, false);
			}
			boolean approve = type == 1 || (type == 3 && cb.issuerReference(data.get(0x8A)) == 0);
			if (data.get(0x8A) == null) {
				put(0x8A, (approve ? "Y3" : "Z3").getBytes(StandardCharsets.US_ASCII));
			}
			script(0x71, 0x20);
			byte[] auth = data.get(0x91);
			if (approve && auth != null && (icc.get(0x82)[0] & 0x04) != 0) {
				tsi(0x10);
				int sw = sw(apdu(cat(new byte[]{0x00, (byte) 0x82, 0, 0, (byte) auth.length}, auth)));
				if (sw != 0x9000) {
					tvr(4, 0x40);
					approve = false;
				}
			}
			int cid = generateAc(approve ? 0x40 : 0x00, icc.get(0x8D));
			script(0x72, 0x10);
			return cid == 0x40 ? 1 : 2;
		} catch (End e) {
			return e.code;
		} finally {
			end();
		}
	}

	/** Runs the issuer's script template held under tag, adding its result to DF31. */
	private void script(int tag, int failBit) throws End {
		byte[] s = data.get(tag);
		if (s == null) {
			return;
		}
		byte[] id = new byte[4];
		int result = 0x20, n = 0;
		Map<Integer, byte[]> one = new LinkedHashMap<Integer, byte[]>();
		for (int off = 0; off < s.length; ) {
			one.clear();
			int next = element(s, off, one);
			if (next < 0) {
				break;
			}
			off = next;
			if (one.containsKey(0x9F18)) {
				id = one.get(0x9F18);
			} else if (one.containsKey(0x86)) {
				n++;
				int sw1 = sw(apdu(one.get(0x86))) >> 8;
				if (sw1 != 0x90 && sw1 != 0x62 && sw1 != 0x63) {
					result = 0x10 | Math.min(n, 15);
					tvr(4, failBit);
					break;
				}
			}
		}
		byte[] old = data.get(0xDF31);
		put(0xDF31, cat(old == null ? new byte[0] : old, new byte[]{(byte) result}, Arrays.copyOf(id, 4)));
		tsi(0x04);
	}

	/** Resets the flow: its data dropped, the card powered down. */
	public void restProcess() {
		waitingOnline = false;
		end();
		icc.clear();
		data.clear();
		aid = null;
	}

	private void end() {
		if (powered) {
			powered = false;
			if (channel == 0) {
				drv.ICCPowerDown();
			} else {
				drv.RFPowerDown();
			}
		}
	}

	// ---- data ----

	/** @return the value the card gave for a tag, or null */
	public byte[] getDataFromIcc(int tag) {
		byte[] v = icc.get(tag);
		return v == null ? null : v.clone();
	}

	/**
	 * @param tags the tags wanted
	 * @param max  the most bytes to give
	 * @return the TLV of the tags that the kernel holds (the terminal's, the transaction's or the
	 *         card's), in the order asked, up to max bytes
	 */
	public byte[] getKernelData(int[] tags, int max) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int tag : tags) {
			byte[] v = data.containsKey(tag) ? data.get(tag) : icc.get(tag);
			if (v != null) {
				byte[] e = tlv(tag, v);
				if (o.size() + e.length > max) {
					break;
				}
				o.write(e, 0, e.length);
			}
		}
		return o.toByteArray();
	}

	/** @return 0 when the kernel holds the value for the tag (null drops it) */
	public int setKernelData(int tag, byte[] value) {
		if (value == null) {
			data.remove(tag);
		} else {
			data.put(tag, value.clone());
		}
		return 0;
	}

	/**
	 * @param second false the first electronic cash (9F79), true the second (DF79)
	 * @return the balance read by the last flow, in cents, or -1 when the card has none
	 */
	public long getECBalance(boolean second) {
		byte[] v = icc.get(second ? 0xDF79 : 0x9F79);
		return v == null ? -1 : number(v);
	}

	/** @return the currency of the first (9F51) or second (DF71) electronic cash, or null */
	public byte[] getCurrencyCode(boolean second) {
		return icc.get(second ? 0xDF71 : 0x9F51);
	}

	/**
	 * Reads the log format of the application a log flow selected (the card still powered).
	 *
	 * @param type 39 the load log (DF4D, DF4F), any other the transaction log (9F4D, 9F4F)
	 * @return the most records the log holds, 0 when it can't be read
	 */
	public int startGetIccLog(int type) {
		byte[] entry = icc.get(type == 39 ? 0xDF4D : 0x9F4D);
		try {
			if (!powered || entry == null || entry.length < 2 || !getData(type == 39 ? 0xDF4F : 0x9F4F)) {
				return 0;
			}
		} catch (End e) {
			return 0;
		}
		return entry[1] & 0xFF;
	}

	/**
	 * @return record i (from 0) of the log as TLV of its format's tags, the card's status word
	 *         when it has no such record (e.g. 6A83), or null when the card can't be read
	 */
	public byte[] readIccLog(int type, int i) {
		byte[] entry = icc.get(type == 39 ? 0xDF4D : 0x9F4D), format = icc.get(type == 39 ? 0xDF4F : 0x9F4F);
		if (entry == null || format == null) {
			return null;
		}
		try {
			byte[] r = apdu(new byte[]{0x00, (byte) 0xB2, (byte) (i + 1), (byte) ((entry[0] << 3) | 4), 0});
			if (sw(r) != 0x9000) {
				return Arrays.copyOfRange(r, r.length - 2, r.length);
			}
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			int at = 0;
			for (int f = 0; f < format.length; ) {
				int tag = format[f++] & 0xFF;
				if ((tag & 0x1F) == 0x1F) {
					tag = (tag << 8) | (format[f++] & 0xFF);
				}
				int len = format[f++] & 0xFF;
				byte[] e = tlv(tag, Arrays.copyOfRange(r, at, at + len));
				o.write(e, 0, e.length);
				at += len;
			}
			return o.toByteArray();
		} catch (End e) {
			return null;
		}
	}

	// ---- helpers ----

	private void candidates(List<EmvAidCandidate> cands, List<EmvAid> matched) throws End {
		byte[] r = apdu(select((channel == 0 ? "1PAY.SYS.DDF01" : "2PAY.SYS.DDF01").getBytes(StandardCharsets.US_ASCII)));
		if (sw(r) == 0x9000) {
			List<byte[]> entries = new ArrayList<byte[]>();
			entries(r, entries);
			Map<Integer, byte[]> fci = new LinkedHashMap<Integer, byte[]>();
			store(r, fci);
			byte[] sfi = fci.get(0x88);
			for (int rec = 1; channel == 0 && sfi != null; rec++) {
				byte[] d = apdu(new byte[]{0x00, (byte) 0xB2, (byte) rec, (byte) ((sfi[0] << 3) | 4), 0});
				if (sw(d) != 0x9000) {
					break;
				}
				entries(d, entries);
			}
			for (byte[] e : entries) {
				Map<Integer, byte[]> m = new LinkedHashMap<Integer, byte[]>();
				store(e, m, false);
				candidate(m.get(0x4F), m, cands, matched);
			}
		} else {
			for (EmvAid a : aids) {
				byte[] f = apdu(select(a.getAid()));
				if (sw(f) == 0x9000 || sw(f) == 0x6283) {
					Map<Integer, byte[]> m = new LinkedHashMap<Integer, byte[]>();
					store(f, m);
					candidate(m.get(0x84), m, cands, matched);
				}
			}
		}
	}

	private void candidate(byte[] cardAid, Map<Integer, byte[]> m, List<EmvAidCandidate> cands, List<EmvAid> matched) {
		for (EmvAid a : aids) {
			byte[] t = a.getAid();
			if (cardAid != null && (Arrays.equals(t, cardAid) || (a.getAppSelIndicator() == 0 && cardAid.length > t.length
					&& Arrays.equals(t, Arrays.copyOf(cardAid, t.length))))) {
				EmvAidCandidate c = new EmvAidCandidate();
				c.mAid = cardAid;
				c.mLabel = m.get(0x50);
				c.mPreferredName = m.get(0x9F12);
				cands.add(c);
				matched.add(a);
				return;
			}
		}
	}

	/** Adds the value of each directory entry (61) in the data. */
	private static void entries(byte[] b, List<byte[]> out) {
		List<Object[]> all = new ArrayList<Object[]>();
		walk(b, 0, b.length - 2, all, true);
		for (Object[] e : all) {
			if ((Integer) e[0] == 0x61) {
				out.add((byte[]) e[1]);
			}
		}
	}

	private void terminal(EmvStartProcessParam p) {
		put(0x9F06, aid.getAid());
		put(0x9F09, aid.getAppVer());
		put(0x9F33, first(p.mCap, aid.getCap(), term.getCapability(), new byte[]{(byte) 0xE0, (byte) 0xE1, (byte) 0xC8}));
		put(0x9F40, first(p.mAddCap, aid.getAddcap(), term.getExtCapability(),
				new byte[]{0x60, 0x00, (byte) 0xF0, (byte) 0xA0, 0x01}));
		put(0x9F35, first(p.mType, aid.getType() == 0 ? null : new byte[]{aid.getType()},
				term.getTermType() == 0 ? null : new byte[]{term.getTermType()}, new byte[]{0x22}));
		put(0x5F2A, first(p.mTransCurrCode, aid.getTranscurrcode(), term.getTransCurrCode(), new byte[]{0x01, 0x56}));
		put(0x9F1A, first(p.mTermCountryCode, aid.getTermcountrycode(), term.getCountryCode(), new byte[]{0x01, 0x56}));
		put(0x9F4E, term.getMerchName());
		put(0x9F16, term.getMerchId());
		put(0x9F1C, term.getTermId());
		put(0x9F15, term.getMerchCateCode());
	}

	private static byte[] first(byte[]... v) {
		for (byte[] b : v) {
			if (b != null && b.length > 0) {
				return b;
			}
		}
		return null;
	}

	/** @return the values a DOL asks for, each fitted to its length */
	private byte[] dol(byte[] dol) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; dol != null && i < dol.length; ) {
			int tag = dol[i++] & 0xFF;
			if ((tag & 0x1F) == 0x1F) {
				tag = (tag << 8) | (dol[i++] & 0xFF);
			}
			int len = dol[i++] & 0xFF;
			byte[] v = data.containsKey(tag) ? data.get(tag) : icc.get(tag);
			byte[] f = new byte[len];
			if (v != null) {
				int n = Math.min(len, v.length);
				if (NUMERIC.contains(tag)) {
					System.arraycopy(v, v.length - n, f, len - n, n);
				} else {
					System.arraycopy(v, 0, f, 0, n);
				}
			}
			o.write(f, 0, len);
		}
		return o.toByteArray();
	}

	/** GET DATA of one tag, kept with the card's data. @return true when the card has it */
	private boolean getData(int tag) throws End {
		byte[] r = apdu(new byte[]{(byte) 0x80, (byte) 0xCA, (byte) (tag >> 8), (byte) tag, 0});
		if (sw(r) != 0x9000) {
			return false;
		}
		store(r, icc);
		return true;
	}

	private byte[] apdu(byte[] c) throws End {
		byte[] r = new byte[300];
		int n = channel == 0 ? drv.ICCApduExchange(c, r) : drv.RFApduExchange(c, r);
		if (debug) {
			System.out.println("EMV > " + hex(c) + (n >= 2 ? "\nEMV < " + hex(Arrays.copyOf(r, n)) : "\nEMV < " + n));
		}
		if (n < 2) {
			powered = false;
			throw new End(-1321);
		}
		return Arrays.copyOf(r, n);
	}

	private static byte[] select(byte[] name) {
		return cat(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, (byte) name.length}, name, new byte[]{0});
	}

	private static int sw(byte[] r) {
		return ((r[r.length - 2] & 0xFF) << 8) | (r[r.length - 1] & 0xFF);
	}

	private void put(int tag, byte[] v) {
		if (v != null) {
			data.put(tag, v);
		}
	}

	private void tvr(int b, int mask) {
		data.get(0x95)[b] |= mask;
	}

	private void tsi(int mask) {
		data.get(0x9B)[0] |= mask;
	}

	/** Keeps each element of a response (its status word left out), templates opened. */
	private static void store(byte[] r, Map<Integer, byte[]> to) {
		store(Arrays.copyOf(r, r.length - 2), to, true);
	}

	/** Keeps each element of TLV data (no status word) as it stands, templates whole. */
	private static void store(byte[] b, Map<Integer, byte[]> to, boolean open) {
		List<Object[]> all = new ArrayList<Object[]>();
		walk(b, 0, b.length, all, open);
		for (Object[] e : all) {
			to.put((Integer) e[0], (byte[]) e[1]);
		}
	}

	/** @return the offset after the element at off, which is put in to, or -1 when malformed */
	private static int element(byte[] b, int off, Map<Integer, byte[]> to) {
		List<Object[]> one = new ArrayList<Object[]>();
		int next = walkOne(b, off, b.length, one, false);
		if (next > 0) {
			to.put((Integer) one.get(0)[0], (byte[]) one.get(0)[1]);
		}
		return next;
	}

	/** Lists the elements in b[off, end); opened, each template is followed by its content. */
	private static void walk(byte[] b, int off, int end, List<Object[]> out, boolean open) {
		while (off < end) {
			if (b[off] == 0x00 || b[off] == (byte) 0xFF) {
				off++; // padding between elements
				continue;
			}
			off = walkOne(b, off, end, out, open);
			if (off < 0) {
				return;
			}
		}
	}

	private static int walkOne(byte[] b, int off, int end, List<Object[]> out, boolean open) {
		boolean constructed = (b[off] & 0x20) != 0;
		int tag = b[off++] & 0xFF;
		if ((tag & 0x1F) == 0x1F) {
			do {
				if (off >= end) {
					return -1;
				}
				tag = (tag << 8) | (b[off] & 0xFF);
			} while ((b[off++] & 0x80) != 0);
		}
		if (off >= end) {
			return -1;
		}
		int len = b[off++] & 0xFF;
		if (len > 0x80) {
			int n = len & 0x7F;
			len = 0;
			for (int i = 0; i < n && off < end; i++) {
				len = (len << 8) | (b[off++] & 0xFF);
			}
		}
		if (len < 0 || off + len > end) {
			return -1;
		}
		out.add(new Object[]{tag, Arrays.copyOfRange(b, off, off + len)});
		if (constructed && open) {
			walk(b, off, off + len, out, true);
		}
		return off + len;
	}

	/** @return the PIN's digits as an offline PIN block (format 2: 2N P..P F..F) */
	private static byte[] pinBlock(byte[] digits) {
		String pin = digits == null ? "" : new String(digits, StandardCharsets.US_ASCII);
		StringBuilder s = new StringBuilder("2").append(Integer.toHexString(pin.length())).append(pin);
		while (s.length() < 16) {
			s.append('F');
		}
		return unhex(s.toString());
	}

	private static byte[] tlv(int tag, byte[] v) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		if (tag > 0xFF) {
			o.write(tag >> 8);
		}
		o.write(tag);
		if (v.length > 127) {
			o.write(0x81);
		}
		o.write(v.length);
		o.write(v, 0, v.length);
		return o.toByteArray();
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			o.write(p, 0, p.length);
		}
		return o.toByteArray();
	}

	private static byte[] bcd(long n, int bytes) {
		return unhex(String.format("%0" + (2 * bytes) + "d", n));
	}

	/** @return BCD digits as a number (0 for none) */
	private static long number(byte[] b) {
		String h = hex(b);
		return h.isEmpty() || !h.matches("[0-9]+") ? 0 : Long.parseLong(h);
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}

	private static byte[] unhex(String h) {
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
