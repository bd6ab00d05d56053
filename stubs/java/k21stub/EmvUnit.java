/*
 * Stand-in for the K21's own EMV kernel (CLA 1C), part of the K21 device stand-in: the K21 runs
 * the kernel stand-in (evretec.middleware.emvl2lib.EmvApi, tables in memory) on its own card
 * slots (IccUnit: the IC card, or the contactless one when card.present=rf), sends the kernel's
 * questions to the host unasked (events, which the host reads with Transfer type 2) and takes the
 * host's answers from send-only frames. The kernel's AIDs are those set with 1C 11, else
 * A000000333 (partial match). LL = 2 bytes BCD length. In the answers 00 means yes / done.
 *
 * 1C 11 [LL 9F06 TLVs, or none] the kernel's AIDs.
 * 1C 14 [LL transaction TLV: 9F02 amount, 9F03, 9C type, 9A, 9F21, 5F2A, 9F1A] -> OK, then the
 *       events of a transaction; with 9C 31 (inquiry) the card's transaction log instead (26).
 * 1C 24 [SM flag][amount in cents, low byte][high byte] -> OK, then the events of a purchase.
 * Events, each waiting up to 60 s for its answer (none, or 1C 28, ends the run with no more
 * events):
 *   15 [LL 84 LL name, for each application] choose <- 1C 15 [name length][index from 0]
 *   16 [LL 5A PAN] confirm the card number, asked only with emv.confirmpan=yes <- 1C 16 [00]
 *   17 [type 01 offline PIN, 02 its last try, 03 online PIN][tries left][timeout 60 s]
 *      <- 1C 17 [status 00 entered, FE bypassed, other cancelled][tries][max][PAN 20 characters]
 *         [key index][LL PIN: the digits for an offline PIN, the PIN block for an online one]
 *         [LL PIN type]
 *   18 [LL 9F62 9F61] check the cardholder's ID <- 1C 18 [00 checked]
 *   19 [LL 5A 5F34] terminal risk management <- 1C 19 [00, or 01 on the exception file]
 *      [LL TLV: 9F02 the card's earlier amount]
 *   20 [LL DF75 result, then the transaction's data (9F26 9F27 9F10 9F37 9F36 95 9A 9C 9F02 5F2A
 *      82 9F1A 9F03 9F33 9F34 9F35 9F1E 84 9F09 9F41 5A 5F34)] the first result: 00, 01 accepted,
 *      02 refused, 03 go online, 0D electronic cash accepted, FC cancelled, F0 GPO failed, F7
 *      blocked, F8 no application, FB a card command failed, FD the card gone, FF failed
 *   26 [LL DF75 09, then each log record as a 70 template] the card's transaction log
 * 1C 25 [01][advance, not read][LL TLV 8A 91 71 72] completes the online transaction (8A ASCII
 *       "00" approves, else declined) -> [00][LL DF75 01 / 02, 9F26 9F27 95 9B DF31]; none
 *       waiting -> [01].
 * 1C 25 [00][FF][LL TLV with 91] the issuer's authentication (EXTERNAL AUTHENTICATE) -> [00]
 *       passed, [01] not.
 * 1C 12 [PIN type][LL PIN digits] VERIFY on the card -> [00], [FF] wrong or no card.
 * 1C 13 [01 PAN / 02 ID number][LL digits] against the last transaction's card -> [00] / [FF].
 * 1C 21 [LL tags or none] the kernel's (terminal and transaction) data of the last run -> [LL TLV].
 * 1C 22 and 1C 05 [LL tags or none] the card's data the last run read -> [LL TLV].
 * 1C 08 [LL tags] GET DATA of each on the card -> [LL TLV].
 * 1C 23 [00 transaction log / 01 load log] -> [LL the records as 70 templates].
 * 1C 27 ready -> OK. 1C 28 ends a running transaction -> OK. A run while one runs: code 01.
 */
package k21stub;

import evretec.middleware.emvl2lib.EmvAid;
import evretec.middleware.emvl2lib.EmvAidCandidate;
import evretec.middleware.emvl2lib.EmvApi;
import evretec.middleware.emvl2lib.EmvCallback;
import evretec.middleware.emvl2lib.EmvCallbackGetPinResult;
import evretec.middleware.emvl2lib.EmvDriverCallback;
import evretec.middleware.emvl2lib.EmvRiskManageResult;
import evretec.middleware.emvl2lib.EmvStartProcessParam;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EmvUnit implements K21Device.Unit {

	private static final String FIELD55 = "9F269F279F109F379F36959A9C9F025F2A829F1A9F039F339F349F359F1E849F099F415A5F34";
	private static final String TERMINAL = "9F339F359F409F1A5F2A9F1E9F029F039A9C9F219F37959B9F34";
	private static final String CARD = "5A5F245F34575F209F269F279F369F108284509F12";

	private final K21Device dev;
	private final EmvApi kernel = new EmvApi(new Reader());
	private final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<byte[]>();
	private volatile int asking;
	private volatile boolean running, terminated, quiet;

	EmvUnit(K21Device dev) {
		this.dev = dev;
		kernel.setCallback(new Prompts());
		aids(null);
	}

	@Override
	public byte[] handle(int ins, byte[] p) throws K21Device.Fail {
		switch (ins) {
			case 0x11:
				aids(p.length >= 2 ? SimCard.llvarAt(p, 0) : null);
				return new byte[0];
			case 0x14:
				start(transaction(SimCard.llvarAt(p, 0)));
				return new byte[0];
			case 0x24:
				EmvStartProcessParam d = transaction(new byte[0]);
				d.mSupportSM = p[0];
				d.mTransAmt = ((p[2] & 0xFF) << 8) | (p[1] & 0xFF);
				start(d);
				return new byte[0];
			case 0x15:
			case 0x16:
			case 0x17:
			case 0x18:
			case 0x19:
				if (asking == ins) {
					answers.offer(p);
				}
				return null;
			case 0x28:
				terminated = true;
				answers.offer(new byte[0]);
				return new byte[0];
			case 0x27:
				return new byte[0];
			case 0x25:
				return p[0] == 1 ? online(SimCard.llvarAt(p, 2)) : authenticate(SimCard.llvarAt(p, 2));
			case 0x12:
				return verifyPin(SimCard.llvarAt(p, 1));
			case 0x13:
				byte[] v = kernel.getDataFromIcc(p[0] == 1 ? 0x5A : 0x9F61);
				String have = v == null ? null : p[0] == 1 ? SimCard.hex(v).replace("F", "") : new String(v);
				return new byte[]{(byte) (new String(SimCard.llvarAt(p, 1)).equals(have) ? 0x00 : 0xFF)};
			case 0x21:
				return PinPadUnit.ll(kernel.getKernelData(tags(p, TERMINAL), 1024));
			case 0x22:
			case 0x05:
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				for (int tag : tags(p, CARD)) {
					byte[] c = kernel.getDataFromIcc(tag);
					byte[] e = c == null ? new byte[0] : SimCard.tlv(tag, c);
					o.write(e, 0, e.length);
				}
				return PinPadUnit.ll(o.toByteArray());
			case 0x08:
				return PinPadUnit.ll(getData(tags(p, "")));
			case 0x23:
				return PinPadUnit.ll(readLog(p[0] == 1 ? 3 : 2));
			default:
				throw new K21Device.Fail("01");
		}
	}

	/** Sets the kernel's AIDs from 9F06 TLVs, or the default A000000333. */
	private void aids(byte[] tlv) {
		kernel.clearAids();
		for (byte[][] e : parse(tlv == null ? new byte[0] : tlv)) {
			if (e[0].length == 2 && e[0][0] == (byte) 0x9F && e[0][1] == 0x06) {
				kernel.addAid(new EmvAid(e[1], (byte) 0, new byte[]{0x00, 0x30}));
			}
		}
		if (kernel.getAidsNum() == 0) {
			kernel.addAid(new EmvAid(SimCard.unhex("A000000333"), (byte) 0, new byte[]{0x00, 0x30}));
		}
	}

	private EmvStartProcessParam transaction(byte[] tlv) {
		EmvStartProcessParam d = new EmvStartProcessParam();
		Date now = new Date();
		d.mTransDate = SimCard.unhex(new SimpleDateFormat("yyMMdd", Locale.US).format(now));
		d.mTransTime = SimCard.unhex(new SimpleDateFormat("HHmmss", Locale.US).format(now));
		d.mChannelType = "rf".equals(SimCard.present(dev)) ? 1 : 0;
		for (byte[][] e : parse(tlv)) {
			switch (SimCard.hex(e[0])) {
				case "9F02": d.mTransAmt = Long.parseLong(SimCard.hex(e[1])); break;
				case "9F03": d.mCashbackAmt = Long.parseLong(SimCard.hex(e[1])); break;
				case "9C": d.mTag9CValue = e[1][0]; break;
				case "9A": d.mTransDate = e[1]; break;
				case "9F21": d.mTransTime = e[1]; break;
				case "5F2A": d.mTransCurrCode = e[1]; break;
				case "9F1A": d.mTermCountryCode = e[1]; break;
				default: break;
			}
		}
		d.mTransType = d.mTag9CValue == 0x31 ? 2 : 0;
		return d;
	}

	/** Runs the kernel on its own thread; its questions and its end are events. */
	private void start(final EmvStartProcessParam d) throws K21Device.Fail {
		if (running) {
			throw new K21Device.Fail("01");
		}
		running = true;
		terminated = false;
		answers.clear();
		new Thread(() -> {
			if (d.mChannelType == 1) {
				slot(0x03, 4);
			}
			int r = kernel.startProcess(d);
			byte[] ev = r == 9 ? PinPadUnit.cat(SimCard.tlv(0xDF75, new byte[]{0x09}), logs(10))
					: PinPadUnit.cat(SimCard.tlv(0xDF75, new byte[]{code(r)}), kernel.getKernelData(tags(null, FIELD55), 1024));
			if (r == 9) {
				kernel.restProcess();
			}
			running = false;
			if (!terminated) {
				dev.send(0x1C, r == 9 ? 0x26 : 0x20, "00", PinPadUnit.ll(ev));
			}
		}, "K21 EMV kernel").start();
	}

	private byte[] online(byte[] tlv) {
		byte[] arc = null;
		for (byte[][] e : parse(tlv)) {
			if (e[0].length == 1 && e[0][0] == (byte) 0x8A) {
				arc = e[1];
			}
		}
		int r = kernel.onlineProcess(arc != null && "3030".equals(SimCard.hex(arc)) ? 1 : 2, tlv);
		if (r == -1) {
			return new byte[]{0x01};
		}
		byte[] data = PinPadUnit.cat(SimCard.tlv(0xDF75, new byte[]{code(r)}),
				kernel.getKernelData(tags(null, "9F269F27959BDF31"), 1024));
		return PinPadUnit.cat(new byte[]{0x00}, PinPadUnit.ll(data));
	}

	private byte[] authenticate(byte[] tlv) {
		for (byte[][] e : parse(tlv)) {
			if (e[0].length == 1 && e[0][0] == (byte) 0x91) {
				byte[] r = exchange(PinPadUnit.cat(new byte[]{0x00, (byte) 0x82, 0, 0, (byte) e[1].length}, e[1]));
				return new byte[]{(byte) (r != null && SimCard.hex(r).endsWith("9000") ? 0x00 : 0x01)};
			}
		}
		return new byte[]{0x01};
	}

	private byte[] verifyPin(byte[] digits) {
		StringBuilder b = new StringBuilder("2").append(Integer.toHexString(digits.length)).append(new String(digits));
		while (b.length() < 16) {
			b.append('F');
		}
		boolean up = slot(0x03, 0) != null;
		byte[] r = up ? exchange(PinPadUnit.cat(SimCard.unhex("0020008008"), SimCard.unhex(b.toString()))) : null;
		slot(0x04, 0);
		return new byte[]{(byte) (r != null && SimCard.hex(r).equals("9000") ? 0x00 : 0xFF)};
	}

	private byte[] getData(int[] tags) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		if (slot(0x03, 0) != null) {
			for (int tag : tags) {
				byte[] r = exchange(new byte[]{(byte) 0x80, (byte) 0xCA, (byte) (tag >> 8), (byte) tag, 0});
				if (r != null && SimCard.hex(r).endsWith("9000")) {
					o.write(r, 0, r.length - 2);
				}
			}
			slot(0x04, 0);
		}
		return o.toByteArray();
	}

	/** Selects the card's application itself (no events) and reads a log. */
	private byte[] readLog(int type) throws K21Device.Fail {
		if (running) {
			throw new K21Device.Fail("01");
		}
		EmvStartProcessParam d = transaction(new byte[0]);
		d.mTransType = type;
		quiet = true;
		int r = kernel.startProcess(d);
		quiet = false;
		byte[] logs = r == 9 ? logs(type == 3 ? 39 : 10) : new byte[0];
		kernel.restProcess();
		return logs;
	}

	/** @return the records of a log the kernel's selected application holds, as 70 templates */
	private byte[] logs(int type) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		int n = kernel.startGetIccLog(type);
		for (int i = 0; i < n; i++) {
			byte[] rec = kernel.readIccLog(type, i);
			if (rec == null || rec.length <= 2) {
				break;
			}
			byte[] t = SimCard.tlv(0x70, rec);
			o.write(t, 0, t.length);
		}
		return o.toByteArray();
	}

	private static byte code(int r) {
		switch (r) {
			case 0: case 1: case 2: case 3: case 9: case 12: case 13: return (byte) r;
			case 17: return 0x11;
			case -13: return (byte) 0xFC;
			case -1321: return (byte) 0xFD;
			case -1322: return (byte) 0xF8;
			case -1333: return (byte) 0xF7;
			case -1444: return (byte) 0xF0;
			case -1504: return (byte) 0xFB;
			default: return (byte) 0xFF;
		}
	}

	/** @return the tags of an LLVAR tag list in p, or of the default list (hex) when p has none */
	private static int[] tags(byte[] p, String dflt) {
		byte[] t = p != null && p.length >= 2 ? SimCard.llvarAt(p, 0) : SimCard.unhex(dflt);
		List<Integer> l = new ArrayList<Integer>();
		for (int i = 0; i < t.length; i++) {
			int tag = t[i] & 0xFF;
			if ((tag & 0x1F) == 0x1F && i + 1 < t.length) {
				tag = (tag << 8) | (t[++i] & 0xFF);
			}
			l.add(tag);
		}
		int[] a = new int[l.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = l.get(i);
		}
		return a;
	}

	/** @return the top-level elements of TLV data, each {tag bytes, value} */
	private static List<byte[][]> parse(byte[] b) {
		List<byte[][]> l = new ArrayList<byte[][]>();
		for (int i = 0; i < b.length; ) {
			int t = i++;
			if ((b[t] & 0x1F) == 0x1F) {
				while (i < b.length && (b[i++] & 0x80) != 0) {
					// more tag bytes
				}
			}
			int tagEnd = i;
			if (i >= b.length) {
				break;
			}
			int len = b[i++] & 0xFF;
			if (len == 0x81 && i < b.length) {
				len = b[i++] & 0xFF;
			}
			if (i + len > b.length) {
				break;
			}
			l.add(new byte[][]{Arrays.copyOfRange(b, t, tagEnd), Arrays.copyOfRange(b, i, i + len)});
			i += len;
		}
		return l;
	}

	/** @return an E1 command's reply on the K21's own slots, or null on its error */
	private byte[] slot(int ins, int slot) {
		try {
			return dev.unit(0xE1).handle(ins, new byte[]{(byte) slot});
		} catch (K21Device.Fail f) {
			return null;
		}
	}

	/** @return the IC card's response (data, SW1 SW2), or null */
	private byte[] exchange(byte[] c) {
		return exchange(0, c);
	}

	private byte[] exchange(int slot, byte[] c) {
		try {
			return SimCard.llvarAt(dev.unit(0xE1).handle(0x05, PinPadUnit.cat(new byte[]{(byte) slot}, PinPadUnit.ll(c))), 0);
		} catch (K21Device.Fail f) {
			return null;
		}
	}

	/** The K21's card slots, as the kernel's readers. */
	private final class Reader implements EmvDriverCallback {
		@Override
		public int ICCPowerOn() {
			return slot(0x03, 0) != null ? 0 : -1;
		}

		@Override
		public int ICCPowerDown() {
			return slot(0x04, 0) != null ? 0 : -1;
		}

		@Override
		public int ICCApduExchange(byte[] send, byte[] recv) {
			return copy(exchange(0, send), recv);
		}

		@Override
		public int RFApduExchange(byte[] send, byte[] recv) {
			return copy(exchange(4, send), recv);
		}

		@Override
		public int RFPowerUp() {
			return slot(0x03, 4) != null ? 0 : -1;
		}

		@Override
		public int RFPowerDown() {
			return slot(0x04, 4) != null ? 0 : -1;
		}

		private int copy(byte[] r, byte[] recv) {
			if (r == null) {
				return -1;
			}
			if (r.length > recv.length) {
				return -4;
			}
			System.arraycopy(r, 0, recv, 0, r.length);
			return r.length;
		}
	}

	/** The kernel's questions as events; the answers as the host sends them. */
	private final class Prompts implements EmvCallback {

		/** @return the host's answer to an event, or null when none came or the run was ended */
		private byte[] ask(int ins, byte[] params) {
			answers.clear();
			asking = ins;
			dev.send(0x1C, ins, "00", params);
			try {
				byte[] a = answers.poll(60, TimeUnit.SECONDS);
				return a == null || a.length == 0 || terminated ? null : a;
			} catch (InterruptedException e) {
				return null;
			} finally {
				asking = 0;
			}
		}

		@Override
		public int aidSelect(EmvAidCandidate[] candidates, int flag) {
			if (quiet) {
				return 0;
			}
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			for (EmvAidCandidate c : candidates) {
				byte[] name = c.mPreferredName != null ? c.mPreferredName : c.mLabel != null ? c.mLabel : c.mAid;
				byte[] t = SimCard.tlv(0x84, name);
				o.write(t, 0, t.length);
			}
			byte[] a = ask(0x15, PinPadUnit.ll(o.toByteArray()));
			return a == null || a.length < 2 ? -1 : a[1];
		}

		@Override
		public EmvCallbackGetPinResult getPin(int type, int times) {
			byte[] a = ask(0x17, new byte[]{(byte) type, (byte) times, 60});
			if (a == null || a.length < 26) {
				return new EmvCallbackGetPinResult(-7, null);
			}
			return new EmvCallbackGetPinResult(a[0] == 0 ? 0 : a[0] == -2 ? -2 : -7, SimCard.llvarAt(a, 24));
		}

		@Override
		public int panConfirm(byte[] pan) {
			if (!"yes".equals(dev.prop("emv.confirmpan", "no"))) {
				return 0;
			}
			byte[] a = ask(0x16, PinPadUnit.ll(SimCard.tlv(0x5A, pan)));
			return a != null && a[0] == 0 ? 0 : -1;
		}

		@Override
		public EmvRiskManageResult termRiskManage(byte[] pan, int panSN) {
			byte[] a = ask(0x19, PinPadUnit.ll(PinPadUnit.cat(SimCard.tlv(0x5A, pan),
					panSN < 0 ? new byte[0] : SimCard.tlv(0x5F34, new byte[]{(byte) panSN}))));
			if (a == null) {
				return new EmvRiskManageResult(0, -1);
			}
			long earlier = 0;
			for (byte[][] e : parse(a.length >= 3 ? SimCard.llvarAt(a, 1) : new byte[0])) {
				if (SimCard.hex(e[0]).equals("9F02")) {
					earlier = Long.parseLong(SimCard.hex(e[1]));
				}
			}
			return new EmvRiskManageResult(earlier, a[0] == 1 ? 1 : 0);
		}

		@Override
		public int certConfirm(int type, byte[] number) {
			byte[] a = ask(0x18, PinPadUnit.ll(PinPadUnit.cat(SimCard.tlv(0x9F62, new byte[]{(byte) type}),
					SimCard.tlv(0x9F61, number == null ? new byte[0] : number))));
			return a != null && a[0] == 0 ? 1 : 0;
		}

		@Override
		public int issuerReference(byte[] refData) {
			return 1;
		}

		@Override
		public int accountTypeSelect() {
			return 0;
		}

		@Override
		public int lcdMsg(byte[] line1, byte[] line2, boolean waitButton, int flag) {
			return 0;
		}

		@Override
		public int confirmEC() {
			return 1;
		}

		@Override
		public int ConfirmTransType(byte[] aid, int type) {
			return type;
		}

		@Override
		public int deleteOfflineFailRec(byte[] records) {
			return 0;
		}
	}
}
