// Part of the tunnel server stand-in: the udp transport (EMSC_SC_udp), frames as CoDec_byteblock blocks in datagrams.
package de.priritor.stubs;

import de.priritor.ems.CoDec_byteblock;
import de.priritor.ems.Frame;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * One datagram socket for all sessions: a block's session is the id in its header
 * (CoDec_byteblock.getSid); its frames go through the session's server-side block codec to
 * TunnelServer.handle() (BlockFrontEnd). The session's queued frames go back as blocks of at most
 * MAX_DATAGRAM bytes to the latest source address.
 */
class UdpFrontEnd extends BlockFrontEnd {
	static final int MAX_DATAGRAM = 1400;
	final Map<TunnelServer.Session, SocketAddress> peers = new ConcurrentHashMap<>();

	UdpFrontEnd(TunnelServer server, int port) throws IOException {
		super(server);
		listen(port);
	}

	@Override
	void datagram(byte[] block, SocketAddress from) {
		TunnelServer.Session ss = session(block);
		if (ss == null)
			return;
		CoDec_byteblock codec = feed(ss, block);
		if (peers.put(ss, from) == null)
			TunnelServer.daemon(() -> send(ss, codec));
	}

	/** Sends the session's queued frames until it ends. */
	void send(TunnelServer.Session ss, CoDec_byteblock codec) {
		try {
			while (!ss.closed && !socket.isClosed()) {
				Frame f = ss.down.poll(1000, TimeUnit.MILLISECONDS);
				if (f == null)
					continue;
				codec.feedFrame(f);
				for (byte[] b; (b = codec.getBlock(MAX_DATAGRAM)) != null; )
					socket.send(new DatagramPacket(b, b.length, peers.get(ss)));
			}
		} catch (IOException | InterruptedException e) {
			// the stand-in closes
		}
		codecs.remove(ss);
		peers.remove(ss);
	}
}
