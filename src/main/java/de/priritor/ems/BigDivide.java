/*
 * Uses the same 48-bit word layout, so the value can be divided repeatedly by a small divisor,
 * peeling off digits.
 */
package de.priritor.ems;

public class BigDivide {
	// a class to do long arithmetic ...
	private static final int BYTES_PER_LONG = 6; // 6 bytes per long is unsigned...

	public BigDivide(byte[] number, int number_offset, int number_length) {
		int x_len = (number_length / BYTES_PER_LONG) + ((number_length % BYTES_PER_LONG) != 0 ? 1 : 0);
		x = new long[x_len];
		int x_offset = x_len - 1;
		int x_shift = 0;
		for (int i=number_offset+number_length-1; i >= number_offset; i--) {
			long v = number[i] & 0xFF;
			x[x_offset] |= (v << x_shift);
			x_shift += 8;
			if (x_shift == (BYTES_PER_LONG*8)) {
				x_offset--;
				x_shift = 0;
			}
		}
	}
	final long[] x;
	/**
	 * Long division runs from the most significant word, and the remainder shifted by 48 stays
	 * inside a long. Dividing 10 by 3 leaves 3 and returns 1.
	 */
	public int divideByUInt8(int divisor) {
		long remainder = 0;
	    for (int x_idx = 0; x_idx < x.length; x_idx++) {
	      long tmp = x[x_idx] | (remainder<<(BYTES_PER_LONG*8));
	      remainder = tmp % divisor;
	      x[x_idx] = tmp / divisor;
	    }
		return (int)remainder;
	}
	public boolean isZero() {
		for (int i=0; i<x.length; i++) {
			if (x[i] != 0) {
				return false;
			}
		}
		return true;
	}
}
