package de.priritor;

import java.util.Base64;

/**
 * Base64 in the standard alphabet with padding, on one line.
 */
public class MyBase64 {
	public static String byteArrayToBase64(byte[] a) {
		return Base64.getEncoder().encodeToString(a);
	}

	/**
	 * Characters outside the Base64 alphabet (line breaks, the "~" of Config.CryptUtils) are skipped.
	 * @throws IllegalArgumentException on a malformed final group
	 */
	public static byte[] base64ToByteArray(String s) {
		return Base64.getMimeDecoder().decode(s);
	}
}
