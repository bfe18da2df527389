/*
 * Implements Disguiser with AES in CFB8 mode without padding, so each input byte yields exactly
 * one output byte and calls may pass any length. Each seed variant hashes its inputs with MD5 into
 * a 16-byte AES key, then _seed builds the IV and reinitialises both ciphers. Separate encrypt and
 * decrypt Cipher objects keep independent stream positions, so each direction stays in step with
 * its peer only if both process the same bytes in the same order. Crypto exceptions are printed
 * and swallowed, and every seed variant returns 0.
 */
package de.priritor.ems;

import de.priritor.MD5;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DisguiserAES implements Disguiser {
	static final String sharedSecret = "SHARED_SECRET_AES_PLACEHOLDER";
	
	IvParameterSpec ivParameterSpec;
	SecretKeySpec secretKeySpec;

	Cipher cipher_e, cipher_d;

	byte	iv[] = new byte[16];

	/**
	 * One-byte scratch buffers reused by the single-byte encrypt and decrypt calls instead of
	 * allocating per byte.
	 */
	byte[]bb = new byte[1], ee = new byte[1];
	
	public DisguiserAES() {
		init();
	}
	
	public DisguiserAES(String passphrase) {
		init();
		seed(passphrase);
	}
	
	/**
	 * Exceptions here are printed only; the cipher fields then stay null.
	 */
	private void init() {
		try {
			cipher_e = Cipher.getInstance("AES/CFB8/NoPadding");
			cipher_d = Cipher.getInstance("AES/CFB8/NoPadding");
		} catch (java.security.NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
	}
	
	private void _setKey(byte[] key) {
		secretKeySpec = new SecretKeySpec(key, "AES");
	}

	/**
	 * Writes the four bytes of startIv big-endian, repeated four times; example: 0x01020304 gives
	 * 01 02 03 04 01 02 03 04 01 02 03 04 01 02 03 04. Needs _setKey first, since both ciphers are
	 * initialised with secretKeySpec.
	 */
	private void _seed(int startIv) {
		iv[15] = iv[11] = iv[7] = iv[3] = (byte) (startIv & 0xff);
		iv[14] = iv[10] = iv[6] = iv[2] = (byte) ((startIv & 0xff00) >> 8);
		iv[13] = iv[9] = iv[5] = iv[1] = (byte) ((startIv & 0xff0000) >> 16);
		iv[12] = iv[8] = iv[4] = iv[0] = (byte) (startIv >> 24);

		ivParameterSpec = new IvParameterSpec(iv);

		try {
			cipher_e.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
			cipher_d.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
	}

	@Override
	public long seed(String passphrase, byte[] sid, byte[] nonbin, int nonbinLen) {
		MD5 md5 = new MD5();
		md5.init();
		md5.updateUTF8(passphrase);
		if (sid != null) md5.update(sid);
		md5.update(nonbin, nonbinLen);
		md5.finish();
		_setKey(md5.digestBits);
		_seed(0);

		return 0;
	}

	@Override
	public long seed(String passphrase, byte[] salt, int localCounter) {
		MD5 md5 = new MD5();
		md5.init();
		md5.updateUTF8(sharedSecret);
		md5.updateUTF8(passphrase);
		if (salt != null) md5.update(salt);
		md5.finish();
		_setKey(md5.digestBits);
		_seed(localCounter);

		return 0;
	}

	@Override
	public final long seed(String passphrase) {
		MD5 md5 = new MD5();
		md5.init();
		md5.updateUTF8(passphrase);
		md5.finish();
		_setKey(md5.digestBits);
		_seed(0);

		return 0;
	}

	@Override
	public byte encrypt(byte b) {
		bb[0] = b;
		try {
			cipher_e.update(bb, 0, 1, ee, 0);
		} catch (ShortBufferException e) {
			e.printStackTrace();
			return 0;
		}
		return ee[0];
	}
	
	@Override
	public void encrypt(byte[] b) {
		encrypt(b, 0, b.length, b, 0);
	}
	
	@Override
	public void encrypt(byte[] b, int off, int len) {
		encrypt(b, off, len, b, off);
	}
	
	@Override
	public void encrypt(byte[] b, int off, int len, byte[] dest, int destOff) {
		try {
			cipher_e.update(b, off, len, dest, destOff);
		} catch (ShortBufferException e) {
			e.printStackTrace();
		}
	}

	@Override
	public byte decrypt(byte b) {
		bb[0] = b;
		try {
			cipher_d.update(bb, 0, 1, ee, 0);
		} catch (ShortBufferException e) {
			e.printStackTrace();
			return 0;
		}
		return ee[0];
	}
	
	@Override
	public void decrypt(byte[] b, int off, int len) {
		decrypt(b, off, len, b, off);
	}
	
	@Override
	public void decrypt(byte[] b) {
		decrypt(b, 0, b.length, b, 0);
	}

	@Override
	public void decrypt(byte[] b, int off, int len, byte[] dest, int destOff) {
		try {
			cipher_d.update(b, off, len, dest, destOff);
		} catch (ShortBufferException e) {
			e.printStackTrace();
		}
	}
}
