package de.priritor.dns.resolver;

import java.net.IDN;

/**
 * Punycode for single labels, without the "xn--" prefix, which the caller handles.
 */
class Punycode {
	static boolean needsEncoding(String label) {
		for (int i = 0; i < label.length(); i++)
			if (label.charAt(i) > 0x7F)
				return true;
		return false;
	}

	static String encode(String label) {
		String ace = IDN.toASCII(label);
		return ace.startsWith("xn--") ? ace.substring(4) : ace;
	}

	static String decode(String aceWithoutPrefix) {
		return IDN.toUnicode("xn--" + aceWithoutPrefix);
	}
}
