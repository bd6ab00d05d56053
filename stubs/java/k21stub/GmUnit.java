/*
 * Stand-in for the K21's GM algorithms (CLA 2A) and the GM module's info (1D 1A), part of the K21
 * device stand-in. Every result is computed: SM2 (curve sm2p256v1), SM3 and SM4 with bcprov, RSA
 * with the JDK. SM1 is an unpublished cipher that no library has: the stand-in uses SM4 in its
 * place (2A 02). Keys come with each command; none is kept.
 * LL = 2-byte BCD length, then the data. Replies start with a status: 00 OK, 01 parameter error,
 * 02 the signature does not verify.
 *
 * 1D 1A GM info -> 00 · BCD length · version text (key gm.version) · BCD length · serial number
 *       (key gm.sn, hex).
 * 2A 01 GM mode: response code only.
 * 2A 02 SM1 (stood in by SM4 ECB): zone (not read) · 00 encrypt / 01 decrypt · LL key (16) ·
 *       LL data (encrypt: zero-padded to 16-byte blocks) -> 00 LL result.
 * 2A 03 SM2 key pair -> 00 · public key x‖y (64) · private key d (32).
 * 2A 04 SM2: 00 encrypt (LL key: public x‖y) / 01 decrypt (LL key: private d) · 00 C1C3C2 /
 *       01 C1C2C3 · LL key · LL data -> 00 LL result (C1 as 04‖x‖y).
 * 2A 05 SM2 sign: LL e · LL d · LL n (not read: the curve gives it) · LL public key -> 00 r‖s.
 * 2A 06 Z for a user ID: LL ID · LL public key -> 00 · Z = SM3(ENTL‖ID‖a‖b‖xG‖yG‖xA‖yA) as 64
 *       hex digits (ASCII), whose halves 2A 09 takes.
 * 2A 07 SM2 verify: LL e · LL r · LL s · LL public key · LL n (not read) -> 00 valid / 02 not.
 * 2A 08 SM2 verify of the e that 2A 09 gave last: LL r · LL s · LL public key -> 00 / 02.
 * 2A 09 e for a message: LL Z's first 32 hex digits · LL the other 32 · LL message
 *       -> 00 LL e = SM3(Z‖message).
 * 2A 0A SM3: LL data -> 00 LL digest (32).
 * 2A 0B SM4 CBC: 00 encrypt / 01 decrypt · key index (not read) · LL key (16) · LL data · LL IV
 *       (16; the host sends zeros unless the index is 01) -> 00 LL result (encrypt zero-pads).
 * 2A 0C SM4 MAC: LL key · LL data · LL IV -> 00 LL MAC (CBC-MAC over the zero-padded data, 16).
 * 2A 0D RSA key pair: bits as 4 ASCII digits (zero-padded) -> 00 · e (3) · LL N · LL d · LL p ·
 *       LL q · LL dp · LL dq · LL qinv (e = 65537).
 * 2A 0E RSA public: e (3) · bits (4, not read) · LL N · LL data -> 00 LL data^e mod N.
 * 2A 0F RSA private: 00 CRT / 01 plain · 3 bytes (not read) · bits (4, not read) · LL key ·
 *       LL p · LL q · LL dp · LL dq · LL qinv · LL key2 · LL data -> 00 LL result. Plain:
 *       data^key2 mod key; CRT: from p, q, dp, dq, qinv. Results are as long as the modulus.
 * 2A 10 random: n -> 00 LL n random bytes.
 */
package k21stub;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;

public class GmUnit implements K21Device.Unit {

	static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
	private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2);
	private static final int ST_PARAM = 0x01, ST_BAD_SIGNATURE = 0x02;

	private final K21Device dev;
	private final SecureRandom rnd = new SecureRandom();
	/** The e that 2A 09 computed last, for 2A 08. */
	private byte[] lastE = null;

	GmUnit(K21Device dev) {
		this.dev = dev;
	}

	/** 1D 1A: the GM module's version and serial number. */
	byte[] info() {
		byte[] version = dev.prop("gm.version", "GM.V1.0.0").getBytes(StandardCharsets.US_ASCII);
		byte[] sn = SimCard.unhex(dev.prop("gm.sn", "4B32314D0001"));
		return PinPadUnit.cat(new byte[]{0}, PinPadUnit.ll(version), PinPadUnit.ll(sn));
	}

	@Override
	public synchronized byte[] handle(int ins, byte[] p) throws K21Device.Fail {
		if (ins == 0x01) {
			return new byte[0];
		}
		try {
			Fields in = new Fields(p);
			byte[] out;
			switch (ins) {
				case 0x02: out = sm1(in); break;
				case 0x03: out = sm2KeyPair(); break;
				case 0x04: out = sm2Crypt(in); break;
				case 0x05: out = sm2Sign(in); break;
				case 0x06: out = z(in.ll(), in.ll()); break;
				case 0x07: return verify(in.ll(), in.ll(), in.ll(), in.ll());
				case 0x08: return verify(lastE, in.ll(), in.ll(), in.ll());
				case 0x09: out = digestE(in); break;
				case 0x0A: out = PinPadUnit.ll(sm3(in.ll())); break;
				case 0x0B: out = sm4(in); break;
				case 0x0C: out = sm4Mac(in); break;
				case 0x0D: out = rsaKeyPair(in); break;
				case 0x0E: out = rsaPublic(in); break;
				case 0x0F: out = rsaPrivate(in); break;
				case 0x10: out = PinPadUnit.ll(PinPadUnit.random(rnd, in.u8())); break;
				default: throw new K21Device.Fail("01");
			}
			return PinPadUnit.cat(new byte[]{0}, out);
		} catch (RuntimeException e) { // malformed params, unfit key or data
			return new byte[]{ST_PARAM};
		}
	}

	// ---- SM1 (SM4 in its place), SM3, SM4 ----

	/** SM1 is unpublished and no library has it: SM4 stands in for it here. */
	private byte[] sm1(Fields in) {
		in.u8();
		boolean encrypt = in.u8() == 0x00;
		byte[] key = in.ll(), data = in.ll();
		return PinPadUnit.ll(PinPadUnit.ecb(PinPadUnit.SM4, key16(key), encrypt ? pad16(data) : data, encrypt));
	}

	static byte[] sm3(byte[] data) {
		SM3Digest d = new SM3Digest();
		d.update(data, 0, data.length);
		byte[] out = new byte[32];
		d.doFinal(out, 0);
		return out;
	}

	private byte[] sm4(Fields in) {
		boolean encrypt = in.u8() == 0x00;
		in.u8();
		byte[] key = in.ll(), data = in.ll(), iv = in.ll();
		return PinPadUnit.ll(PinPadUnit.cbc(PinPadUnit.SM4, key16(key), iv16(iv), encrypt ? pad16(data) : data, encrypt));
	}

	private byte[] sm4Mac(Fields in) {
		byte[] key = in.ll(), data = in.ll(), iv = in.ll();
		return PinPadUnit.ll(PinPadUnit.last(PinPadUnit.cbc(PinPadUnit.SM4, key16(key), iv16(iv), pad16(data), true), 16));
	}

	private static byte[] key16(byte[] key) {
		if (key.length != 16) {
			throw new IllegalArgumentException("SM4 key of " + key.length + " bytes");
		}
		return key;
	}

	private static byte[] iv16(byte[] iv) {
		if (iv.length != 16) {
			throw new IllegalArgumentException("IV of " + iv.length + " bytes");
		}
		return iv;
	}

	private static byte[] pad16(byte[] data) {
		return Arrays.copyOf(data, Math.max(16, (data.length + 15) / 16 * 16));
	}

	// ---- SM2 ----

	private byte[] sm2KeyPair() {
		BigInteger d = scalar(rnd);
		return PinPadUnit.cat(point(DOMAIN.getG().multiply(d)), unsigned(d, 32));
	}

	private byte[] sm2Crypt(Fields in) {
		int op = in.u8(), order = in.u8();
		byte[] key = in.ll(), data = in.ll();
		SM2Engine engine = new SM2Engine(order == 0x01 ? SM2Engine.Mode.C1C2C3 : SM2Engine.Mode.C1C3C2);
		try {
			if (op == 0x00) {
				engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(point(key), DOMAIN), rnd));
			} else {
				engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, key), DOMAIN));
			}
			return PinPadUnit.ll(engine.processBlock(data, 0, data.length));
		} catch (org.bouncycastle.crypto.InvalidCipherTextException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private byte[] sm2Sign(Fields in) {
		return sign(new BigInteger(1, in.ll()), new BigInteger(1, in.ll()), rnd);
	}

	/** @return the SM2 signature r‖s of the digest e under the private key d */
	static byte[] sign(BigInteger e, BigInteger d, SecureRandom rnd) {
		BigInteger n = DOMAIN.getN();
		while (true) {
			BigInteger k = scalar(rnd);
			BigInteger r = e.add(DOMAIN.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
			if (r.signum() == 0 || r.add(k).equals(n)) {
				continue;
			}
			BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
			if (s.signum() != 0) {
				return PinPadUnit.cat(unsigned(r, 32), unsigned(s, 32));
			}
		}
	}

	private byte[] verify(byte[] eBytes, byte[] rBytes, byte[] sBytes, byte[] pub) {
		BigInteger n = DOMAIN.getN(), r = new BigInteger(1, rBytes), s = new BigInteger(1, sBytes);
		BigInteger t = r.add(s).mod(n);
		if (eBytes == null || r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
			return new byte[]{ST_BAD_SIGNATURE};
		}
		ECPoint x = DOMAIN.getG().multiply(s).add(point(pub).multiply(t)).normalize();
		boolean ok = new BigInteger(1, eBytes).add(x.getAffineXCoord().toBigInteger()).mod(n).equals(r);
		return new byte[]{(byte) (ok ? 0 : ST_BAD_SIGNATURE)};
	}

	/** @return Z, as 64 hex digits */
	private byte[] z(byte[] id, byte[] pub) {
		int bits = id.length * 8;
		byte[] z = sm3(PinPadUnit.cat(new byte[]{(byte) (bits >> 8), (byte) bits}, id, SM2.getCurve().getA().getEncoded(),
				SM2.getCurve().getB().getEncoded(), point(DOMAIN.getG()), point(point(pub))));
		return SimCard.hex(z).getBytes(StandardCharsets.US_ASCII);
	}

	private byte[] digestE(Fields in) {
		String zHex = new String(PinPadUnit.cat(in.ll(), in.ll()), StandardCharsets.US_ASCII);
		if (!zHex.matches("[0-9A-Fa-f]{64}")) {
			throw new IllegalArgumentException("Z is not 64 hex digits");
		}
		lastE = sm3(PinPadUnit.cat(SimCard.unhex(zHex), in.ll()));
		return PinPadUnit.ll(lastE);
	}

	static BigInteger scalar(SecureRandom rnd) {
		BigInteger k;
		do {
			k = new BigInteger(256, rnd);
		} while (k.signum() == 0 || k.compareTo(DOMAIN.getN().subtract(BigInteger.ONE)) >= 0);
		return k;
	}

	static byte[] point(ECPoint q) {
		q = q.normalize();
		return PinPadUnit.cat(q.getAffineXCoord().getEncoded(), q.getAffineYCoord().getEncoded());
	}

	static ECPoint point(byte[] xy) {
		if (xy.length != 64) {
			throw new IllegalArgumentException("SM2 public key of " + xy.length + " bytes");
		}
		return SM2.getCurve().decodePoint(PinPadUnit.cat(new byte[]{0x04}, xy));
	}

	// ---- RSA ----

	private byte[] rsaKeyPair(Fields in) {
		int bits = Integer.parseInt(new String(in.fixed(4), StandardCharsets.US_ASCII).trim().replace("\0", ""));
		RSAPrivateCrtKey k = rsaKey(bits, rnd);
		byte[] out = unsigned(k.getPublicExponent(), 3);
		int len = (bits + 7) / 8;
		BigInteger[] values = {k.getModulus(), k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(),
				k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient()};
		for (int i = 0; i < values.length; i++) {
			out = PinPadUnit.cat(out, PinPadUnit.ll(unsigned(values[i], i < 2 ? len : len / 2)));
		}
		return out;
	}

	/** @return a fresh RSA key of that many bits, e = 65537 */
	static RSAPrivateCrtKey rsaKey(int bits, SecureRandom rnd) {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(new RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4), rnd);
			return (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private byte[] rsaPublic(Fields in) {
		BigInteger e = new BigInteger(1, in.fixed(3));
		in.fixed(4);
		byte[] n = in.ll();
		return PinPadUnit.ll(rawRsa(in.ll(), e, new BigInteger(1, n)));
	}

	private byte[] rsaPrivate(Fields in) {
		int mode = in.u8();
		in.fixed(3);
		in.fixed(4);
		BigInteger key = new BigInteger(1, in.ll()), p = new BigInteger(1, in.ll()), q = new BigInteger(1, in.ll());
		BigInteger dp = new BigInteger(1, in.ll()), dq = new BigInteger(1, in.ll()), qinv = new BigInteger(1, in.ll());
		BigInteger key2 = new BigInteger(1, in.ll());
		byte[] data = in.ll();
		if (mode == 0x01) {
			return PinPadUnit.ll(rawRsa(data, key2, key));
		}
		BigInteger n = p.multiply(q), c = new BigInteger(1, data);
		if (c.compareTo(n) >= 0) {
			throw new IllegalArgumentException("data not below the modulus");
		}
		BigInteger m1 = c.modPow(dp, p), m2 = c.modPow(dq, q);
		BigInteger m = m2.add(qinv.multiply(m1.subtract(m2)).mod(p).multiply(q));
		return PinPadUnit.ll(unsigned(m, (n.bitLength() + 7) / 8));
	}

	/** @return data^exp mod n, as long as n */
	static byte[] rawRsa(byte[] data, BigInteger exp, BigInteger n) {
		BigInteger c = new BigInteger(1, data);
		if (n.signum() == 0 || c.compareTo(n) >= 0) {
			throw new IllegalArgumentException("data not below the modulus");
		}
		return unsigned(c.modPow(exp, n), (n.bitLength() + 7) / 8);
	}

	/** @return v as len bytes, unsigned big-endian (longer if it needs more) */
	static byte[] unsigned(BigInteger v, int len) {
		byte[] b = v.toByteArray();
		if (b.length > 1 && b[0] == 0) {
			b = Arrays.copyOfRange(b, 1, b.length);
		}
		if (b.length >= len) {
			return b;
		}
		byte[] out = new byte[len];
		System.arraycopy(b, 0, out, len - b.length, b.length);
		return out;
	}

	/** Reads a command's params in order (LL = 2-byte BCD length). */
	static final class Fields {
		private final byte[] b;
		private int pos = 0;

		Fields(byte[] b) {
			this.b = b;
		}

		int u8() {
			return fixed(1)[0] & 0xFF;
		}

		byte[] fixed(int n) {
			if (pos + n > b.length) {
				throw new IllegalArgumentException("short params");
			}
			pos += n;
			return Arrays.copyOfRange(b, pos - n, pos);
		}

		byte[] ll() {
			byte[] l = fixed(2);
			return fixed(PinPadUnit.bcd(l[0], l[1]));
		}
	}
}
