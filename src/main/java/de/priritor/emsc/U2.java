package de.priritor.emsc;

/**
 * Server names as configured. Encoded names are not decoded in this build: a name is used as it
 * is given.
 */
public class U2 {
	public static String decode(String host) {
		return host;
	}
}
