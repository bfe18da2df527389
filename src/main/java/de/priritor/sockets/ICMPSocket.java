package de.priritor.sockets;

import android.content.Context;

import de.priritor.blockit.InboundPacket;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Internet checksums, the root probe, and a raw IPv4 ICMP socket. The natives live in ems-native,
 * which is loaded by the constructor only, so the checksum methods never need the library.
 */
public class ICMPSocket {
	final int fd;
	int timeout;

	/** The finished Internet checksum of buf[off..off+len) in the low 16 bits. */
	public static int calcChecksum(byte[] buf, int off, int len) {
		return InboundPacket.calculateOnesComplement(off == 0 ? buf : Arrays.copyOfRange(buf, off, off + len), len);
	}

	/** Recomputes the header checksum (bytes 10-11) of an IPv4 packet. */
	public static void fixupIPChecksum(byte[] p) {
		int ihl = (p[0] & 0x0F) * 4;
		p[10] = p[11] = 0;
		int c = calcChecksum(p, 0, ihl);
		p[10] = (byte) (c >> 8);
		p[11] = (byte) c;
	}

	/** True when a raw ICMP socket can be opened, i.e. the process has root; never runs su. */
	public static boolean initAndroidRootEnvironment(Context ctx) {
		try {
			new ICMPSocket().close();
			return true;
		} catch (IOException | UnsatisfiedLinkError e) {
			return false;
		}
	}

	public ICMPSocket() throws IOException {
		System.loadLibrary("ems-native");
		int r = nOpen();
		if (r < 0)
			throw new IOException("raw ICMP socket: errno " + -r);
		fd = r;
	}

	/** Sends one ICMP message; the kernel adds the IPv4 header. */
	public void send(InetAddress dst, byte[] icmp, int off, int len) throws IOException {
		nSendTo(fd, dst.getAddress(), icmp, off, len);
	}

	/**
	 * Receives one whole IP packet into buf[off..]; the ICMP message starts at off + rd.iphdrlen.
	 * Returns its length, or -1 when the timeout passed.
	 */
	public int receive(byte[] buf, int off, int len, ICMPSocketReceiveData rd) throws IOException {
		int n = nRecv(fd, buf, off, len, timeout);
		if (n < 0)
			return -1;
		rd.length = n;
		rd.iphdrlen = (buf[off] & 0x0F) * 4;
		rd.tos = buf[off + 1];
		rd.srcaddr = InetAddress.getByAddress(Arrays.copyOfRange(buf, off + 12, off + 16));
		rd.dstaddr = InetAddress.getByAddress(Arrays.copyOfRange(buf, off + 16, off + 20));
		return n;
	}

	/** 0 waits without limit. */
	public void setSoTimeout(int ms) {
		timeout = ms;
	}

	public void close() {
		nClose(fd);
	}

	static native int nOpen();
	static native int nSendTo(int fd, byte[] dst4, byte[] buf, int off, int len) throws IOException;
	static native int nRecv(int fd, byte[] buf, int off, int len, int timeoutMs) throws IOException;
	static native void nClose(int fd);
}
