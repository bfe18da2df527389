package de.priritor.sockets;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;

public class ICMPSocketTest {
	static byte[] hex(String s) {
		byte[] b = new BigInteger("01" + s, 16).toByteArray();
		return Arrays.copyOfRange(b, 1, b.length);
	}

	@Test
	public void checksumsOfIPv4HeaderOffsetsAndOddLength() {
		byte[] h = hex("4500007300004000401100ffc0a80001c0a800c7");
		ICMPSocket.fixupIPChecksum(h);
		assertEquals(0xb8, h[10] & 0xff);
		assertEquals(0x61, h[11] & 0xff);
		assertEquals(0, ICMPSocket.calcChecksum(h, 0, 20));
		byte[] shifted = new byte[23];
		System.arraycopy(h, 0, shifted, 3, 20);
		shifted[13] = shifted[14] = 0;
		assertEquals(0xb861, ICMPSocket.calcChecksum(shifted, 3, 20));
		assertEquals(0xfbfd, ICMPSocket.calcChecksum(new byte[] { 1, 2, 3 }, 0, 3));
	}
}
