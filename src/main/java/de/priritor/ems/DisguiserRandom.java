/*
 * Implements Disguiser as an XOR with a keystream from java.util.Random, so encrypt and decrypt
 * are the same operation. Each seed variant hashes its inputs with MD5, and _seed folds six digest
 * bytes into a Random seed and marks the pool empty. The disguise methods draw keystream from a
 * 4096-byte pool, refilling it from Random whenever offset reaches POOLSIZE. One stream serves
 * both directions, so peers stay in step only if they process the same byte count in the same
 * order.
 */
package de.priritor.ems;

import de.priritor.MD5;
import de.priritor.Misc;

import java.util.Random;

public class DisguiserRandom implements Disguiser {
	final static boolean DEBUG = false;
	
	static final int POOLSIZE = 4096;
	static final String sharedSecret = "SHARED_SECRET_RANDOM_PLACEHOLDER";

	/**
	 * Next unused pool index; a value of POOLSIZE means the pool must be refilled before use.
	 */
	int offset;

	final byte pool[] = new byte[POOLSIZE];
	Random random;
	
	public DisguiserRandom() { }
	
	public DisguiserRandom(String passphrase) {
		seed(passphrase);
	}

	public synchronized long seed(String passphrase, String username, String domain, byte[] nonbin, int nonbinLen) {
		MD5 md5 = new MD5();
		md5.init();
		md5.updateUTF8(passphrase);
		md5.updateUTF8(username);
		md5.updateUTF8(domain);
		md5.update(nonbin, nonbinLen);
		
		return _seed(md5);
	}

	@Override
	public synchronized long seed(String passphrase, byte[] sid, byte[] nonbin, int nonbinLen) {
		MD5 md5 = new MD5();
		md5.init();
		md5.updateUTF8(passphrase);
		// Unlike the AES variant, sid is passed to update without a null check here.
		md5.update(sid);
		md5.update(nonbin, nonbinLen);
		
		return _seed(md5);
	}

	/**
	 * With counter 0, username and targetIdentifier are ignored and the result equals
	 * seed(passphrase).
	 */
	public synchronized long seed(String passphrase, String username, String targetIdentifier, int counter) {
		MD5 md5 = new MD5();
		md5.init();
		md5.updateUTF8(sharedSecret);
		md5.updateUTF8(passphrase);
		
		if (counter!=0) {
			if (username!=null) md5.updateUTF8(username);
			if (targetIdentifier != null) md5.updateUTF8(targetIdentifier);
			md5.update(Misc.intToBytes(counter), 4);
		}
		return _seed(md5);
	}

	@Override
	public synchronized long seed(String passphrase, byte[] sid, int localCounter) {
		MD5 md5 = new MD5();
		md5.init();
		md5.updateUTF8(sharedSecret);
		md5.updateUTF8(passphrase);
		
		if (localCounter != 0) {
			if (sid != null) md5.update(sid);
			md5.update(Misc.intToBytes(localCounter), 4);
		}
		return _seed(md5);
	}

	@Override
	public final synchronized long seed(String passphrase) {
		MD5 md5 = new MD5();
		md5.init();
		md5.updateUTF8(sharedSecret);
		md5.updateUTF8(passphrase);
		
		return _seed(md5);
	}

	private long _seed(MD5 md5) {
		md5.finish();
		// Digest bytes 0 to 5 go big-endian into the low 48 bits; example: 01 02 03 04 05 06 gives
		// 0x010203040506.
		long seed = ((long)(md5.digestBits[0]&0xff))<<40 | ((long)(md5.digestBits[1]&0xff))<<32
				| ((long)(md5.digestBits[2]&0xff))<<24 | ((long)(md5.digestBits[3]&0xff))<<16
				| ((long)(md5.digestBits[4]&0xff))<<8 | ((long)(md5.digestBits[5]&0xff));
		random = new Random(seed);

		// Forces a fresh fill on the next byte, so no leftover pool bytes from an earlier seed are
		// used.
		offset = POOLSIZE;
		
		return seed;
	}

	private synchronized byte disguise(byte b) {
		if (offset >= POOLSIZE) {
			offset = 0;
			random.nextBytes(pool);
		}

		return (byte) (b ^ pool[offset++]);
	}

	private void disguise(byte[] b) {
		disguise(b, 0, b.length);
	}

	private synchronized void disguise(byte[] b, int off, int len) {
		int rem;
		// Each pass takes the smaller of len and the bytes left in the pool, refilling when none
		// are left; example: offset 4000 and len 200 XOR 96 bytes, refill, then XOR the remaining
		// 104.
		while (len>0) {
			rem = POOLSIZE - offset;
			if (rem > len) rem = len;
			else if (rem == 0) {
				offset = 0;
				random.nextBytes(pool);
				continue;
			}
			len -= rem;
			while (rem>0) {
				b[off++] ^= pool[offset++];
				rem--;
			}
		}
	}

	/**
	 * Same loop as the in-place version, but writes into dest and leaves b unchanged unless both
	 * are the same array.
	 */
	private synchronized void disguise(byte[] b, int off, int len,
			byte[] dest, int destOff) {
		int rem;
		while (len>0) {
			rem = POOLSIZE - offset;
			if (rem > len) rem = len;
			else if (rem == 0) {
				offset = 0;
				random.nextBytes(pool);
				continue;
			}
			len -= rem;
			while (rem>0) {
				dest[destOff++] = (byte) (b[off++] ^ pool[offset++]);
				rem--;
			}
		}
	}

	@Override
	public byte encrypt(byte b) {
		return disguise(b);
	}

	@Override
	public void encrypt(byte[] b) {
		disguise(b);
	}

	@Override
	public void encrypt(byte[] b, int off, int len) {
		disguise(b, off, len);
	}

	@Override
	public void encrypt(byte[] b, int off, int len, byte[] dest, int destOff) {
		disguise(b, off, len, dest, destOff);
	}

	/**
	 * XOR undoes itself, so decrypt shares the disguise code; encrypt and decrypt calls on one
	 * instance draw from a single keystream.
	 */
	@Override
	public byte decrypt(byte b) {
		return disguise(b);
	}

	@Override
	public void decrypt(byte[] b) {
		disguise(b);
	}

	@Override
	public void decrypt(byte[] b, int off, int len) {
		disguise(b, off, len);
	}

	@Override
	public void decrypt(byte[] b, int off, int len, byte[] dest, int destOff) {
		disguise(b, off, len, dest, destOff);
	}
}
