package de.priritor;

import java.util.Arrays;

/**
 * This class implements a table free base94 encoding.  The ASCII-safe character set with code
 * points 33-126 is used to encode arbitrary binary data; each block of 9 input bytes is encoded
 * into at most 11 characters, a shorter last block into fewer characters.
 * <p>
 * Characters outside of 33-126 are skipped when decoding.
 */
public class Base94 {

    /**
     * A map for the bytes converted in this en/decoding step.  The offset is the number of input bytes
     * which are converted and the value is the number of resulting bytes.
     */
    final static int[] ENCODE_SIZE_MAP = {0, 2, 3, 4, 5, 7, 8, 9, 10, 11};
    /**
     * A map for the bytes converted in this en/decoding step.  The offset is the number of input bytes
     * which are converted and the value is the number of resulting bytes.
     */
    final static int[] DECODE_SIZE_MAP = {0, 0, 1, 2, 3, 4, 4, 5, 6, 7, 8, 9};

    /**
     * Low level encode function for converting 9 bytes into 11.  Given is one array of the
     * input (9 bytes) and an array where the output bytes are stored.  All bytes of the output
     * array are overwritten.
     *
     * @param in  input 9 bytes
     * @param out output to write 11 bytes to
     */
    protected void enc(byte[] in, byte[] out) {
        // The 9 bytes are split as 3 high bytes and 6 low bytes, each half at most 48 bits.
        LongLong v = new LongLong(in);

        // Digits are produced least significant first, so they are stored from the end; out[0]
        // holds the most significant digit.
        for (int i = out.length - 1; i >= 0; i--) {
            v = v.udiv94();
            // Each digit 0..93 is shifted into the printable range 33..126.
            out[i] = (byte) (v.remainderOfLastDivision + 33);
        }
    }

    /**
     * Low level decode function for converting 11 bytes into 9.  Given is one array of the
     * input (11 bytes) and an array where the output bytes are stored.  The output buffer must
     * have space for 9 bytes, all of which are overwritten.
     *
     * @param in  input 11 bytes
     * @param out output to write 9 bytes to
     */
    protected void dec(byte[] in, byte[] out) {
        // The low nine digits reach at most 94^9 - 1, which is about 5.7e17 and fits in a signed
        // long.
        long t3 = 0;
        for (int i = 2; i < 11; i++) {
            t3 = t3 * 94L + (in[i] - 33);
        }

        // The top two digits give a value that must be scaled by 94^9 and then combined with t3.
        long t4 = (in[0] - 33) * 94 + (in[1] - 33);

        // The lowest byte comes straight from t3; the other eight come from tt, which works with
        // t3 shifted right by 8.
        out[8] = (byte) (t3 & 0xff);
        // 2238260946205534 is 94^9 / 256, so t4 times it plus t3 >> 8 gives the value shifted
        // right by 8 bits. 94^9 is even enough for this to be exact.
        long tt = t4 * 2238260946205534L + (t3 >> 8);
        out[0] = (byte) ((tt >> 56) & 0xff);
        out[1] = (byte) ((tt >> 48) & 0xff);
        out[2] = (byte) ((tt >> 40) & 0xff);
        out[3] = (byte) ((tt >> 32) & 0xff);
        out[4] = (byte) ((tt >> 24) & 0xff);
        out[5] = (byte) ((tt >> 16) & 0xff);
        out[6] = (byte) ((tt >> 8) & 0xff);
        out[7] = (byte) (tt & 0xff);
    }

    /**
     * Encode a full byte-array.
     *
     * @param bytes bytes to encode
     * @return string
     */
    public String encode(byte[] bytes) {
        return encode(bytes, 0, bytes.length);
    }

    /**
     * Encode a portion of the byte-array.
     *
     * @param arr    bytes to encode
     * @param offset where to start
     * @param count  how many bytes to encode starting at offset
     * @return string
     */
    public String encode(byte[] arr, int offset, int count) {
        // Capacity estimate: 11 characters for every 9 bytes, plus one for rounding.
        StringBuilder r = new StringBuilder((count * 11 / 9) + 1);
        byte[] in = new byte[9];
        byte[] out = new byte[11];
        int y = offset + count;

        for (int i = offset; i < y; ) {
            // The last block may be short, for example 4 bytes when count is 13.
            final int size = Math.min(y - i, 9);
            System.arraycopy(arr, i, in, 0, size);
            if (size < 9) {
                // The padding must be zero. The shorter output then depends only on real data and
                // decodes back to the same bytes.
                Arrays.fill(in, size, 9, (byte) 0);
            }
            enc(in, out);
            // A short block keeps only its leading digits; for example 4 input bytes keep 5
            // characters.
            int size2 = ENCODE_SIZE_MAP[size];
            for (int j = 0; j < size2; j++) {
                r.append((char) out[j]);
            }
            i += size;
        }
        return r.toString();
    }

    /**
     * Decode a byte-sequence (string).
     *
     * @param str string to decode
     * @return decoded bytes
     */
    public byte[] decode(final String str) {
        byte[] in = new byte[9];
        byte[] out = new byte[11];
        int ix = str.length();
        // Upper bound on the output: 11 characters give 9 bytes. For example 22 characters give 18
        // bytes. The bound is exact only when no character is skipped.
        int starty = ix * 9 / 11;
        byte[] y = new byte[starty];
        int yptr = 0;

        for (int i = 0; i < ix; ) {
            int j = 0;
            // Characters outside 33..126, such as whitespace or line breaks, are dropped without
            // counting toward the block.
            for (; j < 11 && i < ix; i++) {
                final char c = str.charAt(i);
                if (c >= 33 && c <= 126) {
                    out[j++] = (byte) c;
                }
            }
            if (j < 11) {
                // Padding with the highest digit, 126, makes the dropped low digits maximal. The
                // kept leading bytes then round back to the encoded values instead of coming out
                // one too low.
                Arrays.fill(out, j, 11, (byte) 126);
            }
            dec(out, in);
            // A partial group of 1 character yields no byte. An empty final pass, j = 0, also adds
            // nothing.
            int count = DECODE_SIZE_MAP[j];
            System.arraycopy(in, 0, y, yptr, count);
            yptr += count;
        }

        // skipped characters leave the array larger than needed - trim it then
        if (yptr == starty) return y;
        else return Arrays.copyOfRange(y, 0, yptr);
    }

    /**
     * A 96-bit unsigned value held as two 48-bit halves, so shifts and divisions never touch the
     * sign bit of a long.
     */
    class LongLong {
        long hi;
        long lo;
        int remainderOfLastDivision;

        LongLong() {
        }

        LongLong(long hi, long lo) {
            // Each half is masked to 48 bits.
            this.hi = hi & 0xffffffffffffL;
            this.lo = lo & 0xffffffffffffL;
        }

        LongLong(byte[] arr) {
            // The last 6 bytes go into lo and any earlier bytes into hi. With 9 bytes, hi gets 3
            // of them.
            int splitoffset = arr.length - 6;
            if (splitoffset > 0) {
                lo = conv(arr, splitoffset, arr.length);
                hi = conv(arr, 0, splitoffset);
            } else {
                hi = 0;
                lo = conv(arr, 0, arr.length);
            }
        }

        final long conv(byte[] arr, int offset, int end) {
            long r = 0;
            for (int i = offset; i < end; i++) {
                // The mask keeps the sign extension of negative bytes out of r.
                r = (r << 8) | (arr[i] & 0xff);
            }
            return r;
        }

        /**
         * Long division by 94 in four 24-bit steps. The remainder of each step is shifted into the
         * next one, and remainder times 2^24 plus 24 bits stays far below 2^63.
         */
        LongLong udiv94() {
            LongLong r = new LongLong();

            long t1 = (hi >> 24);
            long t2 = t1 % 94;
            t1 /= 94;

            r.hi = t1 << 24;
            t1 = (t2 << 24) | (hi & 0xffffff);
            t2 = t1 % 94;
            t1 /= 94;
            r.hi |= t1 & 0xffffff;

            t1 = (t2 << 24) | (lo >> 24);
            t2 = t1 % 94;
            t1 /= 94;
            r.lo = t1 << 24;
            t1 = (t2 << 24) | (lo & 0xffffff);
            t2 = t1 % 94;
            t1 /= 94;
            r.lo |= t1 & 0xffffff;

            // The remainder of the final step is the remainder of the whole 96-bit value, which is
            // the next base-94 digit.
            r.remainderOfLastDivision = (int) t2;
            return r;
        }
    }

}
