/*
 * Holds an unsigned big-endian number in 48-bit words, most significant first, so that multiplying
 * a word by a byte and adding a carry still fit in a long.
 */
package de.priritor.ems;

public class BigAddMul {
	private static final int BYTES_PER_LONG = 6; // 6 bytes per long
	private static final long MASK = ((long)1<<(BYTES_PER_LONG*8)) - 1L;

	public BigAddMul(byte[] number, int number_offset, int number_length) {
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
	public BigAddMul (int src_length) {
		int x_len = (src_length / BYTES_PER_LONG) + ((src_length % BYTES_PER_LONG) != 0 ? 1 : 0);
		x = new long[x_len];
	}
	final long[] x;
	/**
	 * The carry is below 256 because a 56-bit product shifted by 48 fits; any carry out of x[0] is
	 * dropped.
	 */
	public void multiplyByUInt8(int y) {
		int carry = 0;
		int x_idx = x.length-1;
		while(x_idx >= 0) {
			long tmp = (x[x_idx]*y) + carry;
			x[x_idx] = tmp & MASK;
			carry = (int)(tmp >> (BYTES_PER_LONG*8));
			x_idx--;
		}
	}
	public void addUInt8(int number) {
		int x_idx = x.length-1;
		while (number != 0 && x_idx >= 0) {
			long tmp = x[x_idx] + number;
			x[x_idx] = tmp & MASK;
			number = (int)(tmp >> (BYTES_PER_LONG*8));
			x_idx--;
		}
	}
	/**
	 * Output is padded to a multiple of six bytes: an 8-byte input comes back as 12 bytes, with 4
	 * leading zeros.
	 */
	public byte[] getBytes() {
		byte[] xes = new byte[x.length*BYTES_PER_LONG];
		int x_offset = 0;
		for(int xi=0; xi<x.length; xi++) {
			long tmp = x[xi];
			for (int bi = x_offset + BYTES_PER_LONG - 1; bi >= x_offset; bi--) {
				xes[bi] = (byte)(tmp & 0xFF);
				tmp = tmp >> 8;
			}
			x_offset += BYTES_PER_LONG;
		}
		return xes;
	}
}
