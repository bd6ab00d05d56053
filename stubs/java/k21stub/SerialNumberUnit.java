/*
 * Stand-in for the K21's serial-number personalisation (CLA 2D), part of the K21 device stand-in.
 * Algorithms: 00 3DES, 01 SM4 (ECB, data zero-padded). Models: 01 X990, 02 I80, 03 HI96, 04 P990.
 * 2D 01 [alg][model] -> [00 personalised (root key held) / 01 not] LLVAR SN LLVAR model LLVAR
 * random (8 fresh bytes); 2D 02 [model][alg] LLVAR certificate -> [00] (not kept); 2D 03 [model][alg]
 * LLVAR SN LLVAR root key (16 bytes) LLVAR check value (may be empty; else the first bytes of the
 * root key's encryption of zeros) -> [00], or [01] on a wrong check value; 2D 04 [alg][model] LLVAR client number -> [00] LLVAR encryption of
 * client number + SN (GBK) under the root key, or [01] without a root key; 2D 05 [model] LLVAR VN
 * LLVAR root key indexes -> [00]; 2D 06 -> [00] a root key is held / [01] none; 2D FF -> [00]
 * LLVAR the root key's check value (4 bytes), or [01] without a root key.
 */
package k21stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

public class SerialNumberUnit implements K21Device.Unit {

	private static final Charset GBK = Charset.forName("GBK");
	private static final String[] MODELS = {"", "X990", "I80", "HI96", "P990"};

	private final SecureRandom random = new SecureRandom();
	/** The root key injected and its algorithm. */
	public byte[] rootKey = null;
	public int rootAlg = 0;
	/** The personalised serial number and model. */
	public String sn = "", model = "";

	SerialNumberUnit() {
	}

	@Override
	public byte[] handle(int ins, byte[] p) throws K21Device.Fail {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		switch (ins) {
			case 0x01:
				K21Device.need(p.length == 2);
				byte[] r = new byte[8];
				random.nextBytes(r);
				o.write(rootKey != null ? 0x00 : 0x01);
				SimCard.llvar(o, sn.getBytes(GBK));
				SimCard.llvar(o, model.getBytes(GBK));
				SimCard.llvar(o, r);
				return o.toByteArray();
			case 0x02:
				K21Device.need(p.length >= 4);
				ParamUnit.llvar(p, 2);
				return new byte[]{0x00};
			case 0x03:
				K21Device.need(p.length >= 8);
				byte[] plain = ParamUnit.llvar(p, 2);
				byte[] key = ParamUnit.llvar(p, 4 + plain.length);
				byte[] check = ParamUnit.llvar(p, 6 + plain.length + key.length);
				K21Device.need(key.length == 16);
				byte[] kcv = LockUnit.encrypt(key, new byte[16], p[1]);
				if (!PinPadUnit.startsWith(kcv, check)) {
					return new byte[]{0x01};
				}
				rootKey = key;
				rootAlg = p[1];
				sn = new String(plain, GBK);
				return new byte[]{0x00};
			case 0x04:
				K21Device.need(p.length >= 4);
				if (rootKey == null) {
					return new byte[]{0x01};
				}
				o.writeBytes(ParamUnit.llvar(p, 2));
				o.writeBytes(sn.getBytes(GBK));
				byte[] enc = LockUnit.encrypt(rootKey, o.toByteArray(), p[0]);
				o.reset();
				o.write(0x00);
				SimCard.llvar(o, enc);
				return o.toByteArray();
			case 0x05:
				K21Device.need(p.length >= 5 && p[0] >= 1 && p[0] <= 4);
				byte[] vendor = ParamUnit.llvar(p, 1);
				ParamUnit.llvar(p, 3 + vendor.length);
				model = MODELS[p[0]];
				return new byte[]{0x00};
			case 0x06:
				return new byte[]{(byte) (rootKey != null ? 0x00 : 0x01)};
			case 0xFF:
				if (rootKey == null) {
					return new byte[]{0x01};
				}
				o.write(0x00);
				SimCard.llvar(o, Arrays.copyOf(LockUnit.encrypt(rootKey, new byte[16], rootAlg), 4));
				return o.toByteArray();
			default:
				throw new K21Device.Fail("01");
		}
	}
}
