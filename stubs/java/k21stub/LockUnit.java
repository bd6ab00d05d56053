/*
 * Stand-in for the K21's online lock (CLA FC) and pass-through (CLA 2F), part of the K21 device
 * stand-in. The lock key is the key terminal.lockkey (16 bytes hex, a 3DES key); "encrypt" is
 * 3DES ECB over the data padded with zeros to 8 bytes (SM4 for algorithm 01 of FC 08).
 * The lock state itself is not kept (nothing reads it): the commands only check what they get.
 * FC 01 -> a fresh 8-byte challenge; FC 02 answer -> OK when it is the encrypted challenge (on the
 * K21: unlocked), else "01"; FC 03 IMSI (not empty) -> OK (on the K21: locked to it); FC 04 LLVAR
 * data -> LLVAR its encryption; FC 05 LLVAR key id, LLVAR IMSI -> 8 LLVARs: PN, SN, RANDOM (a fresh
 * challenge), IMEI (the IMSI given), TAMPER-TIMESTAMP (empty), TAMPER-CODE [tamper state],
 * FIRMWARE-VERSION, SHA(TINFO) (SHA-256 of the seven before); FC 06 LLVAR clear, LLVAR cipher -> OK
 * when the cipher is the encrypted clear data (on the K21: unlocked), else "01"; FC 08 the same +
 * [algorithm 00 3DES, 01 SM4]. 2F 01 data -> the same data (a loopback).
 */
package k21stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

public class LockUnit implements K21Device.Unit {

	private final K21Device dev;
	private final SecureRandom random = new SecureRandom();
	private byte[] challenge = null;

	LockUnit(K21Device dev) {
		this.dev = dev;
	}

	@Override
	public byte[] handle(int ins, byte[] p) throws K21Device.Fail {
		switch (ins) {
			case 0x01:
				return challenge();
			case 0x02:
				K21Device.need(challenge != null && Arrays.equals(p, encrypt(challenge, 0)));
				challenge = null;
				return new byte[0];
			case 0x03:
				if (p.length == 0) {
					throw new K21Device.Fail("01");
				}
				return new byte[0];
			case 0x04:
				return PinPadUnit.ll(encrypt(ParamUnit.llvar(p, 0), 0));
			case 0x05:
				return info(ParamUnit.llvar(p, 2 + ParamUnit.llvar(p, 0).length));
			case 0x06:
			case 0x08:
				byte[] clear = ParamUnit.llvar(p, 0);
				byte[] cipher = ParamUnit.llvar(p, 2 + clear.length);
				int alg = ins == 0x06 ? 0 : p.length == 4 + clear.length + cipher.length + 1 ? p[p.length - 1] : -1;
				K21Device.need(Arrays.equals(cipher, encrypt(clear, alg)));
				return new byte[0];
			default:
				throw new K21Device.Fail("01");
		}
	}

	private byte[] challenge() {
		challenge = new byte[8];
		random.nextBytes(challenge);
		return challenge.clone();
	}

	private byte[] info(byte[] imei) throws K21Device.Fail {
		ParamUnit param = (ParamUnit) dev.unit(0xFF);
		byte[][] fields = {
				param.product(0x02).getBytes(StandardCharsets.UTF_8),
				param.product(ParamUnit.SN).getBytes(StandardCharsets.UTF_8),
				challenge(),
				imei,
				new byte[0],
				new byte[]{(byte) ((TerminalUnit) dev.unit(0xF1)).tamper()},
				dev.prop("terminal.firmware", "FW.K21.V1.0.0").getBytes(StandardCharsets.UTF_8)};
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			for (byte[] f : fields) {
				sha.update(f);
				SimCard.llvar(o, f);
			}
			SimCard.llvar(o, sha.digest());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		return o.toByteArray();
	}

	/** @return the data, zero-padded to 8 (3DES) or 16 (SM4) bytes, encrypted under the lock key */
	byte[] encrypt(byte[] data, int alg) throws K21Device.Fail {
		return encrypt(SimCard.unhex(dev.prop("terminal.lockkey", "0123456789ABCDEFFEDCBA9876543210")), data, alg);
	}

	/**
	 * @param key 16 bytes
	 * @param alg 0 3DES (double length), 1 SM4
	 * @return the data, zero-padded to the cipher's block, encrypted with ECB
	 */
	static byte[] encrypt(byte[] key, byte[] data, int alg) throws K21Device.Fail {
		if ((alg != 0 && alg != 1) || key.length != 16) {
			throw new K21Device.Fail("01");
		}
		if (alg == 1) {
			byte[] in = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
			SM4Engine sm4 = new SM4Engine();
			sm4.init(true, new KeyParameter(key));
			for (int i = 0; i < in.length; i += 16) {
				sm4.processBlock(in, i, in, i);
			}
			return in;
		}
		try {
			byte[] k24 = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, k24, 16, 8);
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
			return c.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 2F 01: the pass-through, a loopback. */
	static class Transmit implements K21Device.Unit {
		@Override
		public byte[] handle(int ins, byte[] p) throws K21Device.Fail {
			if (ins != 0x01) {
				throw new K21Device.Fail("01");
			}
			return p;
		}
	}
}
