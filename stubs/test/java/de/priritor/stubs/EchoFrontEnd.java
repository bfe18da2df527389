// Part of the tunnel server stand-in: the echo transport (EMSC_SC_echo), frames as CoDec_byteblock blocks in ICMP echo requests and replies.
package de.priritor.stubs;

import de.priritor.ems.CoDec_byteblock;
import de.priritor.ems.Frame;
import de.priritor.sockets.ICMPSocket;
import de.priritor.sockets.ICMPSocketReceiveData;

import java.io.IOException;
import java.util.Arrays;

/**
 * A raw ICMP socket (root) takes the echo requests that reach this host. One whose data is a
 * block belongs to the session whose id its header holds (CoDec_byteblock.getSid); its frames go
 * through the session's server-side block codec to TunnelServer.handle() (BlockFrontEnd). Each
 * such request gets one echo reply (same id and sequence number) carrying the session's next block
 * of at most MAX_PAYLOAD bytes, or no data when none waits. The host's kernel must not answer echo requests
 * itself (net.ipv4.icmp_echo_ignore_all=1).
 */
class EchoFrontEnd extends BlockFrontEnd {
	static final int MAX_PAYLOAD = 1400;
	final ICMPSocket icmp = new ICMPSocket();

	EchoFrontEnd(TunnelServer server) throws IOException {
		super(server);
		icmp.setSoTimeout(1000);
		TunnelServer.daemon(this::receive);
	}

	void receive() {
		byte[] buf = new byte[65536];
		ICMPSocketReceiveData rd = new ICMPSocketReceiveData();
		try {
			while (!server.closed) {
				int n = icmp.receive(buf, 0, buf.length, rd), o = rd.iphdrlen;
				byte[] block = n < o + 8 || buf[o] != 8 ? new byte[0] : Arrays.copyOfRange(buf, o + 8, n);
				TunnelServer.Session ss = session(block);
				if (ss == null)
					continue;
				CoDec_byteblock codec = feed(ss, block);
				Frame f = codec.hasBlocks() ? null : ss.down.poll();
				if (f != null)
					codec.feedFrame(f);
				byte[] b = codec.getBlock(MAX_PAYLOAD), r = Arrays.copyOfRange(buf, o, o + 8 + (b == null ? 0 : b.length));
				r[0] = 0;
				r[2] = r[3] = 0;
				if (b != null)
					System.arraycopy(b, 0, r, 8, b.length);
				int c = ICMPSocket.calcChecksum(r, 0, r.length);
				r[2] = (byte) (c >> 8);
				r[3] = (byte) c;
				icmp.send(rd.srcaddr, r, 0, r.length);
				if (ss.closed)
					codecs.remove(ss);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		icmp.close();
	}
}
