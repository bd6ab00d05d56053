/*
 * Stand-in for the K21's safety certification keys (CLA 2C), part of the K21 device stand-in: key
 * pairs kept in memory by name (RSA with the JDK, e = 65537; SM2 on sm2p256v1), private key
 * operations and each key's certificate.
 * LL = 2-byte BCD length, then the data. Replies start with a status: 00 OK, 01 parameter error,
 * 02 no key of that name. An error reply is its status, then the reply's fields empty, as three
 * 00 bytes (2C 03's e; elsewhere an empty LL and a spare 00), since the SDK reads the status only
 * from replies longer than 3 bytes.
 *
 * 2C 01 create: alg (01 SM2, 02 RSA) · modulus length in bytes (2, most significant first; RSA)
 *       · LL name -> 00. A key of that name is replaced.
 * 2C 02 delete: LL name -> 00. 2C 06 modulus length: LL name -> 00 · bytes (2).
 * 2C 03 public key: alg · LL name -> 00 · e (3) · LL modulus length in bits (ASCII digits) ·
 *       LL N (SM2: e 00 00 00, "256", x‖y).
 * 2C 04 private operation: alg · mode (00 CRT, 01 plain: the same result) · LL name · LL input
 *       -> 00 LL output: RSA the raw private operation (input below N; output as long as N);
 *       SM2 the signature r‖s of the input taken as the digest e.
 * 2C 05 certificate: mode (00 set, 01 get) · LL predicate · LL key name -> 00 LL certificate
 *       (set: empty). Set stores the predicate as the named key's certificate; get gives it (02
 *       none). Without a key name, get takes the predicate as the name.
 * 2C 07 export: alg · LL name -> 00 · LL d · LL name · LL N · LL e · LL p · LL q · LL dp · LL dq
 *       · LL qinv.
 * 2C 08 import: alg · LL name · LL d · LL N · LL e · LL p · LL q · LL dp · LL dq · LL qinv -> 00.
 */
package k21stub;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.HashMap;
import java.util.Map;

public class SafetyCertUnit implements K21Device.Unit {

	private static final int ST_PARAM = 0x01, ST_NO_KEY = 0x02;

	/** A key pair: RSA d, N, e, p, q, dp, dq, qinv; SM2 d and x‖y. */
	private static final class Key {
		boolean sm2;
		BigInteger[] rsa;
		BigInteger d;
		byte[] pub;
		byte[] cert;
	}

	private final Map<String, Key> keys = new HashMap<>();
	private final SecureRandom rnd = new SecureRandom();

	@Override
	public synchronized byte[] handle(int ins, byte[] p) throws K21Device.Fail {
		try {
			GmUnit.Fields in = new GmUnit.Fields(p);
			switch (ins) {
				case 0x01: return create(in);
				case 0x02: return keys.remove(name(in)) != null ? ok(new byte[0]) : fail(ST_NO_KEY);
				case 0x03: in.u8(); return publicKey(key(name(in)));
				case 0x04: return privateOperation(in);
				case 0x05: return certificate(in);
				case 0x06: return lengthOf(key(name(in)));
				case 0x07: in.u8(); return export(name(in));
				case 0x08: return load(in);
				default: throw new K21Device.Fail("01");
			}
		} catch (NoKey e) {
			return fail(ST_NO_KEY);
		} catch (RuntimeException e) { // malformed params, unfit key or data
			return fail(ST_PARAM);
		}
	}

	private static final class NoKey extends Exception {
		NoKey() {
			super("no such key");
		}
	}

	private byte[] create(GmUnit.Fields in) {
		int alg = in.u8();
		byte[] len = in.fixed(2);
		String name = name(in);
		Key k = new Key();
		if (alg == 0x01) {
			k.sm2 = true;
			k.d = GmUnit.scalar(rnd);
			k.pub = GmUnit.point(GmUnit.SM2.getG().multiply(k.d));
		} else if (alg == 0x02) {
			int bits = PinPadUnit.word(len, 0) * 8;
			RSAPrivateCrtKey r = GmUnit.rsaKey(bits, rnd);
			k.rsa = new BigInteger[]{r.getPrivateExponent(), r.getModulus(), r.getPublicExponent(), r.getPrimeP(),
					r.getPrimeQ(), r.getPrimeExponentP(), r.getPrimeExponentQ(), r.getCrtCoefficient()};
		} else {
			throw new IllegalArgumentException("algorithm " + alg);
		}
		keys.put(name, k);
		return ok(new byte[0]);
	}

	private byte[] publicKey(Key k) {
		byte[] e = k.sm2 ? new byte[3] : GmUnit.unsigned(k.rsa[2], 3);
		String bits = String.valueOf(k.sm2 ? 256 : k.rsa[1].bitLength());
		return ok(PinPadUnit.cat(e, PinPadUnit.ll(bits.getBytes(StandardCharsets.US_ASCII)), PinPadUnit.ll(n(k))));
	}

	private byte[] privateOperation(GmUnit.Fields in) throws NoKey {
		in.u8();
		in.u8();
		Key k = key(name(in));
		byte[] data = in.ll();
		if (k.sm2) {
			return ok(PinPadUnit.ll(GmUnit.sign(new BigInteger(1, data), k.d, rnd)));
		}
		return ok(PinPadUnit.ll(GmUnit.rawRsa(data, k.rsa[0], k.rsa[1])));
	}

	private byte[] certificate(GmUnit.Fields in) throws NoKey {
		int mode = in.u8();
		byte[] predicate = in.ll();
		String name = new String(in.ll(), StandardCharsets.UTF_8);
		if (mode == 0x00) {
			key(name).cert = predicate;
			return ok(PinPadUnit.ll(new byte[0]));
		}
		Key k = key(name.isEmpty() ? new String(predicate, StandardCharsets.UTF_8) : name);
		if (k.cert == null || mode != 0x01) {
			return fail(mode != 0x01 ? ST_PARAM : ST_NO_KEY);
		}
		return ok(PinPadUnit.ll(k.cert));
	}

	private byte[] lengthOf(Key k) {
		int len = n(k).length;
		return ok(new byte[]{(byte) (len >> 8), (byte) len});
	}

	private byte[] export(String name) throws NoKey {
		Key k = key(name);
		if (k.sm2) {
			throw new IllegalArgumentException("not an RSA key");
		}
		byte[] out = PinPadUnit.cat(PinPadUnit.ll(GmUnit.unsigned(k.rsa[0], 1)), PinPadUnit.ll(name.getBytes(StandardCharsets.UTF_8)));
		for (int i = 1; i < k.rsa.length; i++) {
			out = PinPadUnit.cat(out, PinPadUnit.ll(GmUnit.unsigned(k.rsa[i], 1)));
		}
		return ok(out);
	}

	private byte[] load(GmUnit.Fields in) {
		if (in.u8() != 0x02) {
			throw new IllegalArgumentException("not RSA");
		}
		String name = name(in);
		Key k = new Key();
		k.rsa = new BigInteger[8];
		for (int i = 0; i < 8; i++) {
			k.rsa[i] = new BigInteger(1, in.ll());
		}
		if (!k.rsa[3].multiply(k.rsa[4]).equals(k.rsa[1])) {
			throw new IllegalArgumentException("p q is not N");
		}
		keys.put(name, k);
		return ok(new byte[0]);
	}

	private byte[] n(Key k) {
		return k.sm2 ? k.pub : GmUnit.unsigned(k.rsa[1], (k.rsa[1].bitLength() + 7) / 8);
	}

	private Key key(String name) throws NoKey {
		Key k = keys.get(name);
		if (k == null) {
			throw new NoKey();
		}
		return k;
	}

	private static String name(GmUnit.Fields in) {
		return new String(in.ll(), StandardCharsets.UTF_8);
	}

	private static byte[] ok(byte[] data) {
		return PinPadUnit.cat(new byte[]{0}, data);
	}

	private static byte[] fail(int status) {
		return new byte[]{(byte) status, 0, 0, 0};
	}
}
