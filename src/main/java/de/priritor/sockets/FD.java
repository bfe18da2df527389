package de.priritor.sockets;

/**
 * Simple wrapper class to make our native system socket handles somewhat
 * more manageable
 */
public class FD {
	/**
	 * Native socket handle, handed to the native methods on each call.
	 */
	final int fd;

	public FD(int _fd) {
		fd = _fd;
	}

	public native int errno();
	/**
	 * A read of the whole array starting at offset 0.
	 */
	public native int read(byte[] buf, int offset, int len) throws IllegalArgumentException;
	public int read(byte[] buf) {
		return read(buf, 0, buf.length);
	}
	public native void setNonBlockingMode(boolean non_blocking);
	public native int write(byte[] buf, int offset, int len) throws IllegalArgumentException;
	public native void close();

	static {
		// The native methods throw UnsatisfiedLinkError unless this library loads before the class
		// is used.
		System.loadLibrary("ems-native");
	}
}
