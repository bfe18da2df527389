package de.priritor;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MiscTest {
	static byte[] ip6(int... b) {
		byte[] r = new byte[16];
		for (int i = 0; i < b.length; i += 2)
			r[b[i]] = (byte) b[i + 1];
		return r;
	}

	@Test
	public void extractIP6ExpandsLeadingAndInnerDoubleColon() {
		assertArrayEquals(ip6(15, 1), Misc.extractIP6("::1"));
		assertArrayEquals(ip6(), Misc.extractIP6("::"));
		assertArrayEquals(ip6(10, 0xff, 11, 0xff, 12, 1, 13, 2, 14, 3, 15, 4), Misc.extractIP6("::ffff:102:304"));
		assertArrayEquals(ip6(0, 0xfe, 1, 0x80, 15, 1), Misc.extractIP6("fe80::1"));
		assertArrayEquals(ip6(1, 1), Misc.extractIP6("1::"));
	}
}
