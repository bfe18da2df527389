package de.priritor.emsc;

import de.priritor.Misc;

import java.util.ArrayList;

/**
 * Per-network override sets named in Config.TWEAKS (Config.setTweak picks one by MCC+MNC). The
 * sets' contents are not part of this build, so every named set is empty and each lookup
 * answers "unset". Also anchors the aup/ and dps/ assets beside this class.
 */
public class Tweaks {
	/** Never null, also for null names; as every set is empty, the names choose nothing. */
	public static Tweaks get(String names) {
		return new Tweaks();
	}

	/** The value a named set gives for a config label, or null. */
	public String getOther(String key) {
		return null;
	}

	/** -1 when unset. */
	public int getOtherInt(String key) {
		String s = getOther(key);
		return s == null ? -1 : Misc.extractInt(s);
	}

	/** NaN when unset. */
	public float getOtherFloat(String key) {
		String s = getOther(key);
		return s == null ? Float.NaN : Float.parseFloat(s);
	}

	/** -1 unset, 0 false, 1 true. */
	public int getOtherBoolean(String key) {
		String s = getOther(key);
		return s == null ? -1 : Boolean.parseBoolean(s) ? 1 : 0;
	}

	/** Routes ("addr/len") to keep out of the tunnel, or null. */
	public ArrayList<String> getOpenvpnExcludes() {
		return null;
	}
}
