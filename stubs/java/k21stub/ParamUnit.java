/*
 * Stand-in for the K21's product strings and hardware information (CLA FF), part of the K21
 * device stand-in. FF 01 [type] LLVAR text (GBK) writes a product string; FF 02 [type] -> LLVAR
 * text reads it (types: 01 SN, 02 PN, 04 CSN, 08 RFU, 10 KSN, 20/40/80 KSN1-3; until written, SN,
 * CSN and KSN come from the keys terminal.sn, terminal.csn, terminal.ksn, the others are empty).
 * FF 03 -> [00] ready. FF 0A LLVAR data -> [00] keeps the hardware information; FF 0B ->
 * [00] LLVAR hardware information: what FF 0A wrote, until then the hex of the key
 * terminal.hardware (entries of tag, length, value; tag 01 the screen: 00 none, 01 display,
 * 02 touch screen; default 010102).
 */
package k21stub;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class ParamUnit implements K21Device.Unit {

	static final int SN = 0x01;
	static final int CSN = 0x04;
	static final int KSN = 0x10;
	private static final Charset GBK = Charset.forName("GBK");

	private final K21Device dev;
	/** The product strings written, by type. */
	public final Map<Integer, String> products = new HashMap<>();
	/** The hardware information FF 0A wrote, or null. */
	public byte[] hardwareInfo = null;

	ParamUnit(K21Device dev) {
		this.dev = dev;
	}

	@Override
	public byte[] handle(int ins, byte[] p) throws K21Device.Fail {
		switch (ins) {
			case 0x01:
				products.put(type(p), new String(llvar(p, 1), GBK));
				return new byte[0];
			case 0x02:
				return PinPadUnit.ll(product(type(p)).getBytes(GBK));
			case 0x03:
				return new byte[]{0x00};
			case 0x0A:
				hardwareInfo = llvar(p, 0);
				return new byte[]{0x00};
			case 0x0B:
				byte[] info = hardwareInfo != null ? hardwareInfo : SimCard.unhex(dev.prop("terminal.hardware", "010102"));
				return PinPadUnit.cat(new byte[]{0x00}, PinPadUnit.ll(info));
			default:
				throw new K21Device.Fail("01");
		}
	}

	/** @return the product string of a type */
	String product(int type) {
		String s = products.get(type);
		if (s != null) {
			return s;
		}
		switch (type) {
			case SN:
				return dev.prop("terminal.sn", "K21SIM000001");
			case CSN:
				return dev.prop("terminal.csn", "CSN0001");
			case KSN:
				return dev.prop("terminal.ksn", "");
			default:
				return "";
		}
	}

	private static int type(byte[] p) throws K21Device.Fail {
		int t = p.length > 0 ? p[0] & 0xFF : 0;
		if (Integer.bitCount(t) != 1) {
			throw new K21Device.Fail("01");
		}
		return t;
	}

	/** @return the data of the LLVAR (2 bytes BCD length) at off */
	static byte[] llvar(byte[] p, int off) throws K21Device.Fail {
		if (p.length < off + 2) {
			throw new K21Device.Fail("01");
		}
		int len = K21Device.bcd(p[off]) * 100 + K21Device.bcd(p[off + 1]);
		if (len < 0 || p.length < off + 2 + len) {
			throw new K21Device.Fail("01");
		}
		byte[] d = new byte[len];
		System.arraycopy(p, off + 2, d, 0, len);
		return d;
	}
}
