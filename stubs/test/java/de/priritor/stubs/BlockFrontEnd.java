// Part of the tunnel server stand-in: what the front ends of the block transports (get, udp, dns, echo) share.
package de.priritor.stubs;

import de.priritor.ems.CoDec_byteblock;
import de.priritor.ems.Frame;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each session's server-side block codec; once the session has the client's secret, it keys the codec.
 * The udp and dns front ends take their datagrams on one socket (listen(), datagram()).
 */
class BlockFrontEnd {
	final TunnelServer server;
	final Map<TunnelServer.Session, CoDec_byteblock> codecs = new ConcurrentHashMap<>();
	DatagramSocket socket;

	BlockFrontEnd(TunnelServer server) {
		this.server = server;
	}

	/** The session whose id the block's header holds, null for a block without one. */
	TunnelServer.Session session(byte[] block) {
		long sid = CoDec_byteblock.getSid(block, block.length);
		return sid == 0 ? null : server.session(CoDec_byteblock.convertNumericSidToTextualSid(sid));
	}

	/** Feeds the blocks to the session's codec, hands their frames to TunnelServer.handle() and returns the codec. */
	CoDec_byteblock feed(TunnelServer.Session ss, byte[]... blocks) {
		CoDec_byteblock codec = codecs.computeIfAbsent(ss, s -> new CoDec_byteblock(s.id, true));
		for (byte[] b : blocks)
			codec.feedBlock(b);
		codec.setDecryptionKey(ss.secret);
		for (Frame f; (f = codec.getFrame()) != null; )
			server.handle(ss, f);
		codec.setEncryptionKey(ss.secret);
		return codec;
	}

	/** Opens the datagram socket on port of the stand-in's host and hands what it receives to datagram(). */
	void listen(int port) throws IOException {
		socket = new DatagramSocket(port, InetAddress.getByName(server.cfg.getProperty("host")));
		TunnelServer.daemon(() -> {
			byte[] buf = new byte[65536];
			while (!socket.isClosed()) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(p);
					datagram(Arrays.copyOf(buf, p.getLength()), p.getSocketAddress());
				} catch (IOException | RuntimeException e) {
					// closed, or not a datagram of ours
				}
			}
		});
	}

	/** One datagram listen()'s socket received from the address from. */
	void datagram(byte[] d, SocketAddress from) throws IOException {
	}
}
