package de.priritor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import de.priritor.utils.Charsets;

/**
 * MD5 digest with a stateful interface: init(), update...(), finish(), then read digestBits.
 */
public class MD5 {
	/** The 16 bytes of the digest, valid after finish(). */
	public byte[] digestBits;
	private MessageDigest md;

	public MD5() {
		init();
	}

	public void init() {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] b) {
		if (b != null)
			md.update(b);
	}

	/** Feeds the first len bytes of b. */
	public void update(byte[] b, int len) {
		if (b != null)
			md.update(b, 0, len);
	}

	public void updateUTF8(String s) {
		if (s != null)
			md.update(s.getBytes(Charsets.UTF_8));
	}

	public void finish() {
		digestBits = md.digest();
	}
}
