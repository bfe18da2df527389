package de.priritor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class NTLMTest {
	static int le(byte[] b, int off, int n) {
		int v = 0;
		for (int i = n - 1; i >= 0; i--)
			v = v << 8 | (b[off + i] & 0xff);
		return v;
	}

	static void putLE(byte[] b, int off, int n, int v) {
		for (int i = 0; i < n; i++)
			b[off + i] = (byte) (v >> (8 * i));
	}

	static byte[] hex(String s) {
		byte[] b = new BigInteger("01" + s, 16).toByteArray();
		return Arrays.copyOfRange(b, 1, b.length);
	}

	@Test
	public void type1Type2Type3WithKnownResponse() throws Exception {
		NTLM n = new NTLM("host", "domain", "user", "SecREt01");
		byte[] t1 = Base64.getDecoder().decode(n.generateType1Msg());
		assertEquals("NTLMSSP\0", new String(t1, 0, 8, StandardCharsets.US_ASCII));
		assertEquals(1, t1[8]);
		assertEquals("DOMAINHOST", new String(t1, 32, 10, StandardCharsets.US_ASCII));

		// Type 2: Unicode, target name "DOM", and target information longer than 0x7fff bytes.
		byte[] t2 = new byte[48 + 6 + 0x8000];
		System.arraycopy("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII), 0, t2, 0, 8);
		t2[8] = 2;
		putLE(t2, 12, 2, 6);
		putLE(t2, 14, 2, 6);
		putLE(t2, 16, 4, 48);
		putLE(t2, 20, 4, 0x00800201);
		System.arraycopy(hex("0123456789abcdef"), 0, t2, 24, 8);
		putLE(t2, 40, 2, 0x8000);
		putLE(t2, 42, 2, 0x8000);
		putLE(t2, 44, 4, 54);
		System.arraycopy("DOM".getBytes(StandardCharsets.UTF_16LE), 0, t2, 48, 6);
		assertTrue(n.parseType2Msg(MyBase64.byteArrayToBase64(t2)));
		assertEquals("DOM", n.target_name);
		assertEquals(0x8000, n.target_information.length);

		byte[] t3 = Base64.getDecoder().decode(n.generateType3Msg());
		assertEquals(3, t3[8]);
		int ntOff = le(t3, 24, 4);
		assertEquals(24, le(t3, 20, 2));
		assertArrayEquals(hex("25a98c1c31e81847466b29b2df4680f39958fb8c213a9cc6"), Arrays.copyOfRange(t3, ntOff, ntOff + 24));
		int uOff = le(t3, 40, 4);
		assertEquals("user", new String(t3, uOff, le(t3, 36, 2), StandardCharsets.UTF_16LE));
	}
}
