// Stand-in of the VPN device: the tun interface as a packet channel, whose network side a run or test writes and reads.
package de.priritor.stubs;

import android.os.ParcelFileDescriptor;

import de.priritor.Misc;
import de.priritor.sockets.ICMPSocket;
import de.priritor.utils.Charsets;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The channel is a connected pair of loopback UDP sockets: one real descriptor per end, both
 * ways, one packet per read(2)/write(2), as a tun descriptor. The app's end is found in
 * /proc/self/fd and put into a ParcelFileDescriptor (java.io must be open to reflection), so
 * getFd() and getFileDescriptor() name it; the app closes it (sockets.FD, then the
 * ParcelFileDescriptor).
 */
public class TunDevice {
	/** The device the last establish() opened. */
	public static volatile TunDevice last;
	/** The app ends' channels, kept from being collected: their cleaner would close a descriptor number already reused. */
	static final List<DatagramChannel> APP_ENDS = new ArrayList<DatagramChannel>();

	public final ParcelFileDescriptor appEnd;
	final DatagramChannel net;

	TunDevice(DatagramChannel net, ParcelFileDescriptor appEnd) {
		this.net = net;
		this.appEnd = appEnd;
	}

	public static synchronized TunDevice open() throws IOException {
		InetAddress lo = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
		DatagramChannel a = DatagramChannel.open(StandardProtocolFamily.INET).bind(new InetSocketAddress(lo, 0));
		DatagramChannel n = DatagramChannel.open(StandardProtocolFamily.INET).bind(new InetSocketAddress(lo, 0));
		a.connect(n.getLocalAddress());
		n.connect(a.getLocalAddress());
		APP_ENDS.add(a);
		File tmp = File.createTempFile("tun", null);
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_WRITE);
		tmp.delete();
		try {
			Field fd = FileDescriptor.class.getDeclaredField("fd");
			fd.setAccessible(true);
			FileDescriptor d = pfd.getFileDescriptor(), old = new FileDescriptor();
			fd.setInt(old, fd.getInt(d));
			fd.setInt(d, descriptor(((InetSocketAddress) a.getLocalAddress()).getPort()));
			new FileInputStream(old).close();
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
		return last = new TunDevice(n, pfd);
	}

	/** The number of this process's descriptor of the IPv4 UDP socket bound to port. */
	static int descriptor(int port) throws IOException {
		String inode = null;
		for (String l : Files.readAllLines(new File("/proc/net/udp").toPath())) {
			String[] f = l.trim().split("\\s+");
			if (f[1].endsWith(String.format(":%04X", port)))
				inode = f[9];
		}
		for (File f : new File("/proc/self/fd").listFiles()) {
			try {
				if (("socket:[" + inode + "]").equals(Files.readSymbolicLink(f.toPath()).toString()))
					return Integer.parseInt(f.getName());
			} catch (IOException e) {
				// closed meanwhile
			}
		}
		throw new IOException("no descriptor for UDP port " + port);
	}

	/** Hands one IP packet to the app, as if it came from a program on the device. */
	public void write(byte[] packet) throws IOException {
		net.write(ByteBuffer.wrap(packet));
	}

	/** The next packet the app wrote into the device, or null after timeoutMs. */
	public byte[] read(int timeoutMs) throws IOException {
		DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
		net.socket().setSoTimeout(timeoutMs);
		try {
			net.socket().receive(p);
		} catch (SocketTimeoutException e) {
			return null;
		}
		return Arrays.copyOf(p.getData(), p.getLength());
	}

	/** An IPv4 ICMP echo request with sequence number seq and 32 bytes of data. */
	public static byte[] echoRequest(String src, String dst, int seq) {
		byte[] icmp = new byte[40];
		icmp[0] = 8;
		icmp[4] = 0x45;
		icmp[6] = (byte) (seq >> 8);
		icmp[7] = (byte) seq;
		for (int i = 8; i < icmp.length; i++)
			icmp[i] = (byte) i;
		int c = ICMPSocket.calcChecksum(icmp, 0, icmp.length);
		icmp[2] = (byte) (c >> 8);
		icmp[3] = (byte) c;
		return ip(1, src, dst, icmp);
	}

	/** An IPv4 UDP packet to port 53 with a DNS query for the A record of name. */
	public static byte[] dnsQuery(String src, String dst, String name) {
		byte[] q = new byte[12 + name.length() + 2 + 4];
		q[0] = 0x12;
		q[1] = 0x34;
		q[2] = 1;
		q[5] = 1;
		int i = 12;
		for (String label : Misc.StringSplit(name, '.')) {
			q[i] = (byte) label.length();
			System.arraycopy(label.getBytes(Charsets.US_ASCII), 0, q, i + 1, label.length());
			i += label.length() + 1;
		}
		q[i + 2] = 1;
		q[i + 4] = 1;
		byte[] udp = new byte[8 + q.length];
		udp[0] = (byte) 0xd4;
		udp[1] = 0x31;
		udp[3] = 53;
		udp[4] = (byte) (udp.length >> 8);
		udp[5] = (byte) udp.length;
		System.arraycopy(q, 0, udp, 8, q.length);
		return ip(17, src, dst, udp);
	}

	static byte[] ip(int proto, String src, String dst, byte[] payload) {
		byte[] p = new byte[20 + payload.length];
		p[0] = 0x45;
		p[2] = (byte) (p.length >> 8);
		p[3] = (byte) p.length;
		p[8] = 64;
		p[9] = (byte) proto;
		System.arraycopy(Misc.IPDottedToBytes(src), 0, p, 12, 4);
		System.arraycopy(Misc.IPDottedToBytes(dst), 0, p, 16, 4);
		System.arraycopy(payload, 0, p, 20, payload.length);
		ICMPSocket.fixupIPChecksum(p);
		return p;
	}

	/** A one-line account of an ICMP echo reply or a DNS answer, e.g. for printing what came back. */
	public static String describe(byte[] p) {
		int ihl = (p[0] & 15) * 4;
		String from = Misc.IPBytesToDotted(Arrays.copyOfRange(p, 12, 16));
		if (p[9] == 1)
			return "ICMP type " + p[ihl] + " from " + from + " seq " + (((p[ihl + 6] & 0xff) << 8) | (p[ihl + 7] & 0xff));
		int d = ihl + 8, an = ((p[d + 6] & 0xff) << 8) | (p[d + 7] & 0xff);
		return "DNS reply from " + from + " rcode " + (p[d + 3] & 15)
			+ (an > 0 ? " A " + Misc.IPBytesToDotted(Arrays.copyOfRange(p, p.length - 4, p.length)) : "");
	}
}
