/*
 * Models a voucher as a code, type letter, duration, status and date, parsed from and printed as a
 * semicolon-separated line such as ABC;E30;1;100. Vouchers sort by type, status, duration, date
 * and finally code. Each instance can also hold extra runtime objects in a synchronized map that
 * toString never writes out.
 */
package de.priritor.ems;

import de.priritor.Misc;

import java.util.HashMap;

public class VoucherCode implements Comparable<VoucherCode> {
	
	public static final char ENHANCED = 'E';
	public static final char BASIC = 'B';
	public static final char MOBILE = 'M';
	public static final char MOBILEPLUS = 'P';
	public static final char TOTAL = 'T';

	public static final int UNKNOWN      = 0;
	public static final int VALID        = 1;
	public static final int USED         = 2;
	public static final int INVALID      = 3;
	public static final int INVALIDATED  = 4;
	public static final int EXPIRED      = 5;

	public VoucherCode() {
		super();
	}
	
	public VoucherCode(final String str) {
		super();
		setAll(str);
	}

	/**
	 * Fields are filled only as far as the line reaches, so a shorter line leaves later fields at
	 * their previous values; the first char of the second field is the type and the rest is its
	 * duration.
	 */
	public final void setAll(final String str) {
		final String[] c = Misc.StringSplit(str,';');
		code = c[0];
		if (c.length >= 2) {
			type = c[1].charAt(0);
			duration = Misc.extractInt(c[1].substring(1));
			if (c.length >= 3) {
				status = Misc.extractInt(c[2]);
				if (c.length >= 4) {
					date = Misc.extractInt(c[3]);
				}
			}
		}
	}

	public void setCode(final String str) {
		code = str;
	}

	public void setStatus(final int i) {
		status = i;
	}

	public String code;

	public String getCode() {
		return code;
	}

	public int duration;

	public int getDuration() {
		return duration;
	}

	public char type;

	public char getType() {
		return type;
	}

	public int date;

	/**
	 * The date is kept in seconds; widening to long before multiplying gives milliseconds without
	 * int overflow.
	 */
	public long getDate() {
		return (long)date*1000l;
	}

	public int status;

	public int getStatus() {
		return status;
	}

	@Override
	public String toString() {
		return code+';'+type+duration+';'+status+';'+date;
	}

	final HashMap<String,Object> controls = new HashMap<>();

	/**
	 * Store additional non-persistent object related to this voucher code.
	 */
	@Deprecated
	public void addControl(final String str,final Object o) {
		synchronized (controls) {
			controls.put(str, o);
		}
	}

	/**
	 * Remove additional non-persistent object related to this voucher code.
	 */
	@Deprecated
	public void removeControl(final String str) {
		synchronized (controls) {
			controls.remove(str);
		}
	}

	/**
	 * Returns additional non-persistent controls related to this voucher code object.
	 */
	@Deprecated
	public Object getControl(final String str) {
		synchronized (controls) {
			return controls.get(str);
		}
	}

	public static VoucherCode valueOf(final String v) {
		return new VoucherCode(v);
	}

	@Override
	public int compareTo(final VoucherCode oo) {
		if (type != oo.type) {
			return type >= oo.type ? 1 : -1;
		}		
		if (status != oo.status) {
			return status >= oo.status ? 1 : -1;
		}
		if (duration != oo.duration) {
			return duration >= oo.duration ? 1 : -1;
		}
		if (date != oo.date) {
			return date >= oo.date ? 1 : -1;
		}
		return code.compareTo(oo.code);
	}
}
