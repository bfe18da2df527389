package de.priritor;

import java.util.Arrays;

/**
 * Byte buffer implementation. This data structure helps with appending and prepending
 * data into the array. To do this efficiently the class keeps a length and an allocated
 * size (the latter one may be larger than the former). When the final array is necessary
 * then unused space will be skipped.
 * <p>
 * Internal copy operations are done with System.arraycopy and grows are exponential.
 */
public class ByteBuffer {

    /**
     * Bytes 0..ptr-1 are content; ptr..size-1 is spare capacity, and size always equals
     * buffer.length.
     */
    private byte buffer[];
    private int size;
    private int ptr;

    /**
     * Create an empty buffer
     */
    @Deprecated
    public ByteBuffer() {
        this(0);
    }

    /**
     * Create an empty buffer with estimated size
     *
     * @param size size
     */
    public ByteBuffer(int size) {
        buffer = new byte[size];
        this.size = size;
        this.ptr = 0;
    }

    /**
     * Create a buffer from a byte-array.  This buffer may be modified (grown larger) as
     * soon as an operation from this class is applied.
     *
     * @param arr byte-array
     */
    public ByteBuffer(byte[] arr) {
        // The caller's array is adopted without copying, so writes through this buffer show up in
        // arr until the buffer grows.
        buffer = arr;
        size = arr.length;
        ptr = size;
    }

    /**
     * Create a buffer from a byte-array and expect more (example: append may happen after first
     * part was created).
     *
     * @param arr     byte-array
     * @param expText expected more bytes to be appended
     */
    public ByteBuffer(byte[] arr, int expText) {
        // Room is allocated up front for the copy plus expText more bytes, so appends up to that
        // amount do not reallocate.
        this(arr.length + expText);
        System.arraycopy(arr, 0, buffer, 0, arr.length);
        ptr = arr.length;
    }


    private void enlarge(int newBytes) {
        // Growth happens only when the spare capacity is smaller than the request.
        if (size - ptr >= newBytes) return; // still enough space available

        // The capacity is doubled, or raised to exactly what is needed if doubling is not enough.
        // This also covers an initial size of 0, where doubling stays 0.
        int ns = size * 2;
        if (ns - ptr < newBytes) ns = ptr + newBytes;
        buffer = Arrays.copyOf(buffer, ns);
        size = ns;
    }

    /**
     * Returns the byte at offset, if it lies within the allocated size, otherwise an exception is thrown.
     *
     * @param index byte offset
     * @return value of byte at that point
     */
    public byte get(int index) {
        // The check is against the capacity, not the length, so a spare byte beyond length() can
        // be read. A negative index fails in the array access instead.
        if (index >= size) throw new IllegalArgumentException("cannot get byte from offset " + index + " when there are only " + size + " bytes");
        return buffer[index];
    }

    /**
     * Appends a byte to the buffer.
     *
     * @param n byte to append
     */
    public void append(byte n) {
        enlarge(1);
        // All multi-byte appends below write big-endian, most significant byte first.
        buffer[ptr++] = n;
    }

    /**
     * Appends a byte array to the buffer.
     *
     * @param arr byte-array to append
     */
    public void append(byte[] arr) {
        enlarge(arr.length);
        System.arraycopy(arr, 0, buffer, ptr, arr.length);
        ptr += arr.length;
    }



    /**
     * Appends a slice of a byte-array to this buffer.
     *
     * @param arr    byte-array
     * @param offset offset to start
     * @param count  count bytes
     */
    public void append(byte[] arr, int offset, int count) {
        enlarge(count);
        System.arraycopy(arr, offset, buffer, ptr, count);
        ptr += count;
    }

    /**
     * Appends a short (16-bit) to the buffer.
     *
     * @param n short
     */
    public void append(short n) {
        enlarge(2);
        buffer[ptr++] = (byte) ((n >> 8) & 0xff);
        buffer[ptr++] = (byte) (n & 0xff);
    }

    /**
     * Appends an integer (32-bit) to the buffer.
     *
     * @param n int
     */
    public void append(int n) {
        enlarge(4);
        buffer[ptr++] = (byte) ((n >> 24) & 0xff);
        buffer[ptr++] = (byte) ((n >> 16) & 0xff);
        buffer[ptr++] = (byte) ((n >> 8) & 0xff);
        buffer[ptr++] = (byte) (n & 0xff);
    }

    /**
     * Appends a long (64-bit) to the buffer.
     *
     * @param n long
     */
    public void append(long n) {
        enlarge(8);
        buffer[ptr++] = (byte) ((n >> 56) & 0xff);
        buffer[ptr++] = (byte) ((n >> 48) & 0xff);
        buffer[ptr++] = (byte) ((n >> 40) & 0xff);
        buffer[ptr++] = (byte) ((n >> 32) & 0xff);
        buffer[ptr++] = (byte) ((n >> 24) & 0xff);
        buffer[ptr++] = (byte) ((n >> 16) & 0xff);
        buffer[ptr++] = (byte) ((n >> 8) & 0xff);
        buffer[ptr++] = (byte) (n & 0xff);
    }



    /**
     * Prepend a byte to the buffer.
     *
     * @param n byte to prepend
     */
    public void prepend(byte n) {
        enlarge(1);
        // The whole content moves up one place, so every prepend costs time in proportion to
        // length().
        if (ptr > 0) System.arraycopy(buffer, 0, buffer, 1, ptr);
        buffer[0] = n;
        ptr++;
    }

    /**
     * Prepend a byte-array to the buffer.
     *
     * @param buf byte-array
     */
    public void prepend(byte[] buf) {
        prepend(buf, 0, buf.length);
    }

    /**
     * Prepend a byte-array portion (slice) to the buffer.
     *
     * @param buf    byte-array
     * @param offset offset in the provided slice buf
     * @param count  number of bytes to copy
     */
    public void prepend(byte[] buf, int offset, int count) {
        enlarge(count);
        // The content is moved first, then the slice is copied into the space freed at the front;
        // the copy handles the overlap.
        if (ptr > 0) System.arraycopy(buffer, 0, buffer, count, ptr);
        System.arraycopy(buf, offset, buffer, 0, count);
        ptr += count;
    }

    /**
     * Prepend a short (16-bit) to the buffer.
     *
     * @param n short
     */
    public void prepend(short n) {
        enlarge(2);
        if (ptr > 0) System.arraycopy(buffer, 0, buffer, 2, ptr);
        buffer[0] = (byte) ((n >> 8) & 0xff);
        buffer[1] = (byte) (n & 0xff);
        ptr += 2;
    }

    /**
     * Prepend a 32-bit int to the buffer.
     *
     * @param n int
     */
    public void prepend(int n) {
        enlarge(4);
        if (ptr > 0) System.arraycopy(buffer, 0, buffer, 4, ptr);
        buffer[0] = (byte) ((n >> 24) & 0xff);
        buffer[1] = (byte) ((n >> 16) & 0xff);
        buffer[2] = (byte) ((n >> 8) & 0xff);
        buffer[3] = (byte) (n & 0xff);
        ptr += 4;
    }

    /**
     * Prepend a long (64-bit) to the buffer.
     *
     * @param n long
     */
    public void prepend(long n) {
        enlarge(8);
        if (ptr > 0) System.arraycopy(buffer, 0, buffer, 8, ptr);
        buffer[0] = (byte) ((n >> 56) & 0xff);
        buffer[1] = (byte) ((n >> 48) & 0xff);
        buffer[2] = (byte) ((n >> 40) & 0xff);
        buffer[3] = (byte) ((n >> 32) & 0xff);
        buffer[4] = (byte) ((n >> 24) & 0xff);
        buffer[5] = (byte) ((n >> 16) & 0xff);
        buffer[6] = (byte) ((n >> 8) & 0xff);
        buffer[7] = (byte) (n & 0xff);
        ptr += 8;
    }


    /**
     * Fill in repeating bytes if binary output format requires this.
     *
     * @param c     byte to be repeated
     * @param count number of repeats
     */
    public void fillIn(byte c, int count) {
        enlarge(count);
        // Each repeated byte is written singly; count 0 appends nothing.
        for (int i = ptr; i < ptr + count; i++) buffer[i] = c;
        ptr += count;
    }

    /**
     * Overwrites a single byte.
     *
     * @param offset where to modify
     * @param arr    new byte value
     */
    public void set(int offset, byte arr) {
        // Only the used part can be overwritten, never the spare capacity.
        if (offset >= ptr) throw new IllegalArgumentException("offset too large (" + offset + ">=" + ptr + ")");
        buffer[offset] = arr;
    }

    /**
     * Overwrites a portion of the buffer with a byte-array slice.
     *
     * @param offset where to modify
     * @param arr    byte-array
     * @param start  offset within arr
     * @param len    number of bytes to copy
     */
    public void set(int offset, byte[] arr, int start, int len) {
        // Writing past length() is refused; use append to grow the buffer.
        if (offset + len > ptr) throw new IllegalArgumentException("offset or length too large");
        System.arraycopy(arr, start, buffer, offset, len);
    }

    /**
     * Overwrites a short (16-bit) in the buffer.
     *
     * @param offset offset to modify
     * @param n      short
     */
    public void set(int offset, short n) {
        if (offset + 2 > ptr) throw new IllegalArgumentException("offset too large");
        // Big-endian like append; the & 0xff-less high byte is fine because the cast keeps only 8
        // bits.
        buffer[offset] = (byte) (n >> 8);
        buffer[offset + 1] = (byte) (n & 0xff);
    }

    /**
     * Overwrites an int (32-bit) in the buffer.
     *
     * @param offset offset to modify
     * @param n      int
     */
    public void set(int offset, int n) {
        if (offset + 4 > ptr) throw new IllegalArgumentException("offset too large");
        buffer[offset] = (byte) ((n >> 24) & 0xff);
        buffer[offset + 1] = (byte) ((n >> 16) & 0xff);
        buffer[offset + 2] = (byte) ((n >> 8) & 0xff);
        buffer[offset + 3] = (byte) (n & 0xff);
    }

    /**
     * Overwrites an long (64-bit) in the buffer.
     *
     * @param offset offset to modify
     * @param n      long
     */
    public void set(int offset, long n) {
        if (offset + 8 > ptr) throw new IllegalArgumentException("offset too large");
        buffer[offset] = (byte) ((n >> 56) & 0xff);
        buffer[offset + 1] = (byte) ((n >> 48) & 0xff);
        buffer[offset + 2] = (byte) ((n >> 40) & 0xff);
        buffer[offset + 3] = (byte) ((n >> 32) & 0xff);
        buffer[offset + 4] = (byte) ((n >> 24) & 0xff);
        buffer[offset + 5] = (byte) ((n >> 16) & 0xff);
        buffer[offset + 6] = (byte) ((n >> 8) & 0xff);
        buffer[offset + 7] = (byte) (n & 0xff);
    }


    /**
     * Inserts a single byte (growing the size of the buffer).
     *
     * @param offset where to modify
     */
    public void insert(int offset, byte arr) {
        enlarge(1);

        // The tail from offset moves right before the gap is filled; offset must lie within
        // 0..length(), otherwise arraycopy throws.
        System.arraycopy(buffer, offset, buffer, offset + 1, ptr - offset);
        ptr += 1;
        buffer[offset] = arr;
    }

    /**
     * Inserts a single short (16-bit) in the middle of the buffer.
     *
     * @param offset where to modify
     */
    public void insert(int offset, short arr) {
        enlarge(2);

        System.arraycopy(buffer, offset, buffer, offset + 2, ptr - offset);
        ptr += 2;
        buffer[offset] = (byte) (arr >> 8);
        buffer[offset + 1] = (byte) (arr & 0xff);
    }

    /**
     * Inserts a single int (32-bit) in the middle of the buffer.
     *
     * @param offset where to modify
     */
    public void insert(int offset, int n) {
        enlarge(4);

        System.arraycopy(buffer, offset, buffer, offset + 4, ptr - offset);
        ptr += 4;
        buffer[offset] = (byte) ((n >> 24) & 0xff);
        buffer[offset + 1] = (byte) ((n >> 16) & 0xff);
        buffer[offset + 2] = (byte) ((n >> 8) & 0xff);
        buffer[offset + 3] = (byte) (n & 0xff);
    }

    /**
     * Inserts a single long (64-bit) in the middle of the buffer.
     *
     * @param offset where to modify
     */
    public void insert(int offset, long n) {
        enlarge(8);

        System.arraycopy(buffer, offset, buffer, offset + 8, ptr - offset);
        ptr += 8;
        buffer[offset] = (byte) ((n >> 56) & 0xff);
        buffer[offset + 1] = (byte) ((n >> 48) & 0xff);
        buffer[offset + 2] = (byte) ((n >> 40) & 0xff);
        buffer[offset + 3] = (byte) ((n >> 32) & 0xff);
        buffer[offset + 4] = (byte) ((n >> 24) & 0xff);
        buffer[offset + 5] = (byte) ((n >> 16) & 0xff);
        buffer[offset + 6] = (byte) ((n >> 8) & 0xff);
        buffer[offset + 7] = (byte) (n & 0xff);
    }

    /**
     * Inserts a (long) byte array in the buffer.
     *
     * @param offset where to modify
     * @param arr    byte-array to insert
     */
    public void insert(int offset, byte[] arr) {
        insert(offset, arr, 0, arr.length);
    }

    /**
     * Inserts a (long) byte-array portion (slice) in the buffer.
     *
     * @param offset where to modify
     * @param buf    byte-array
     * @param start  offset within buf
     * @param len    number of bytes to copy
     */
    public void insert(int offset, byte[] buf, int start, int len) {
        enlarge(len);

        // The gap is opened first, then buf is copied into it; the order matters because the slot
        // holds old content until the move.
        System.arraycopy(buffer, offset, buffer, offset + len, ptr - offset);
        ptr += len;
        System.arraycopy(buf, start, buffer, offset, len);
    }

    /**
     * Get data back as byte-array.
     *
     * @return byte array representing this buffer
     */
    public byte[] getBytes() {
        // Shrinks to the exact length and returns the internal array itself. Later changes through
        // this buffer can affect the returned array until it regrows.
        if (ptr != size) {
            buffer = Arrays.copyOf(buffer, ptr);
            size = ptr;
        }
        return buffer;
    }


    /**
     * Returns the length of the buffer.
     *
     * @return length
     */
    public int length() {
        return ptr;
    }

}
