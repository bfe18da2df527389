/*
 * Wraps a String so the message codec encodes it as a distinct type.
 */
package de.priritor.ems;

public class TString {
	String string;
	public TString(final String str) {
		super();
		string = str;
	}
	@Override
	public String toString() {
		return string;
	}
}
