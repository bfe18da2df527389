package de.priritor.activelog;

/**
 * One entry of an ActiveLog; key is unique and positive, text may be null.
 */
public class LogRecord {
	public final int key;
	public final int type;
	public final String what;
	public final String text;

	LogRecord(int key, int type, String what, String text) {
		this.key = key;
		this.type = type;
		this.what = what;
		this.text = text;
	}
}
