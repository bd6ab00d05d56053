package com.evretec.smartposapi.safetycerti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evretec.smartposapi.terminal.PbpvKeyPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import evretec.middleware.keys.SafetyKeyContainer;
import k21stub.K21Sim;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Safety certification's named keys, the key container on them, and the K21's SSL serial link
 * (SCSSL) with its main mode, on the K21 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SafetyCertTest {

	private final SafetyCertification sc = SafetyCertification.getInstance();

	@After
	public void reset() {
		K21Sim.reset();
	}

	@Test
	public void namedKeyPairContainerAndCrtExportImport() throws Exception {
		byte[] name = "sc-test".getBytes();
		assertTrue(sc.createKeyPair(SafetyCertification.ALGORITHM_IDENTIFIER_RSA, 128, name));
		PbpvKeyPair pk = sc.getKeyPair(SafetyCertification.ALGORITHM_IDENTIFIER_RSA, name);
		assertEquals(1024, pk.getPublicKeyModelLength());
		assertArrayEquals(new byte[]{1, 0, 1}, pk.getPublicKeyExponent());
		assertEquals(128, sc.getPrivateKeyModelLength(name));
		// the container's private operation, checked with the public key
		SafetyKeyContainer c = new SafetyKeyContainer("sc-test");
		byte[] block = new byte[128];
		Arrays.fill(block, 1, 128, (byte) 0xA5);
		byte[] sig = c.privateCalculate(block);
		BigInteger n = new BigInteger(1, pk.getPublicKey());
		assertEquals(new BigInteger(1, block), new BigInteger(1, sig).modPow(BigInteger.valueOf(65537), n));
		assertArrayEquals(pk.getPublicKey(), c.getN());
		assertEquals(1024, c.getKeySize());
		assertEquals(3, c.getRandom(3).length);
		// a certificate set under the key's name (the key index) is what the container reads
		byte[] cert = "-----BEGIN CERTIFICATE-----".getBytes();
		assertEquals(0, sc.certificateAccess(SafetyCertification.ACCESSMODE_SET, cert, name).getStatus());
		assertArrayEquals(cert, c.getCertData());
		// CRT export, import under another name: the same private key
		RSAPrivateCrtKeySpec spec = sc.getRsaPrivateCrtKey(name);
		assertEquals(n, spec.getModulus());
		assertEquals(n, spec.getPrimeP().multiply(spec.getPrimeQ()));
		assertEquals(0, sc.loadRsaPrivateCrtKey("sc-copy".getBytes(), spec));
		assertArrayEquals(sig, new SafetyKeyContainer("sc-copy").privateCalculate(block));
		assertTrue(sc.deletePrivateKey(name));
		assertFalse(sc.deletePrivateKey(name));
		assertNull(c.privateCalculate(block));
	}

	@Test
	public void scsslCommandsAndMainModeTransactions() throws Exception {
		SCSSL ssl = SCSSL.getInstance();
		assertNotNull(ssl);
		assertTrue(ssl.readyACKToK21());
		assertArrayEquals("ping".getBytes(), ssl.echo("ping".getBytes()));
		assertEquals(8, ssl.getRandom((byte) 8).length);
		assertEquals(300, ssl.getRandom2(300).length);
		SM3Digest d = new SM3Digest();
		d.update("self".getBytes(), 0, 4);
		byte[] digest = new byte[32];
		d.doFinal(digest, 0);
		assertArrayEquals(digest, ssl.testK21SPOOM("self"));
		assertNull(ssl.testK21SPOOM(""));
		K21Sim.set("terminal.tamper", "1");
		assertArrayEquals(new byte[]{1}, ssl.getAttacksta());
		K21Sim.reset();
		assertArrayEquals(new byte[]{1}, ssl.getAttacksta());
		ssl.clearAttacksta();
		assertArrayEquals(new byte[]{0}, ssl.getAttacksta());

		// the server: what the K21 sent it, its answers (2-byte length, status, text)
		List<byte[]> toServer = new ArrayList<>();
		List<String> results = new ArrayList<>();
		ByteArrayInputStream[] fromServer = {answer(0, "SIGNED")};
		ssl.setCallback(new SCSSLK21MainModeCallback() {
			@Override
			public boolean onSendCallback(byte[] data) {
				return toServer.add(data);
			}

			@Override
			public void onReceiveCallback(int length, byte[] data) {
				fromServer[0].read(data, 0, length);
			}

			@Override
			public void onResultCallback(boolean isSuccess, byte[] data) {
				results.add(isSuccess + ":" + new String(data, StandardCharsets.US_ASCII));
			}
		});
		assertTrue(ssl.sign());
		fromServer[0] = answer(5, "DECLINED");
		assertTrue(ssl.consume("12.00"));
		fromServer[0] = answer(0, "PIN OK");
		assertTrue(ssl.passthroughToK21("A103", "1234".getBytes()));
		assertEquals(Arrays.asList("true:SIGNED", "false:DECLINED", "true:PIN OK"), results);
		assertEquals("A102" + "31322E3030", com.evretec.utils.StringUtil.byte2HexStr(toServer.get(1)));
		assertFalse(ssl.passthroughToK21("A1FF", null));
		assertTrue(ssl.exitK21MainPro());
	}

	private static ByteArrayInputStream answer(int status, String text) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0);
		o.write(1 + text.length());
		o.write(status);
		o.write(text.getBytes(StandardCharsets.US_ASCII), 0, text.length());
		return new ByteArrayInputStream(o.toByteArray());
	}
}
