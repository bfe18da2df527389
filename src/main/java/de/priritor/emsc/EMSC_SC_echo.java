package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.ems.CoDec_byteblock;
import de.priritor.ems.Connection;
import de.priritor.ems.Frame;
import de.priritor.emsc.lang.Xlate;
import de.priritor.sockets.ICMPSocket;
import de.priritor.sockets.ICMPSocketReceiveData;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Transport over ICMP echo to TUNNELHOST, root only (a raw ICMP socket). Frames go as blocks
 * (EMSC_SC_byteblock): up as the data of echo requests, down as the data of the server's echo
 * replies, one block each way per request. Every request carries a block (a KEEPALIVE when nothing
 * waits), so the server can always answer: requests go out ECHO_MIN_TX_INTERVAL ms apart after
 * traffic, the interval growing by ECHO_TX_ADAPTION_FACTOR up to ECHO_MAX_TX_INTERVAL while idle;
 * a block holds at most ECHO_MAX_PAYLOAD_SIZE bytes. The raw socket sees every ICMP message of the host: only echo
 * replies from the server with this connection's ICMP id count, and a reply that carries the very
 * block its request did (the server host's kernel answering) is dropped.
 */
public class EMSC_SC_echo extends EMSC_SC_byteblock {
	/** Requests whose blocks are kept to recognise a kernel's echo of them (a power of 2). */
	static final int SENT_KEPT = 64;

	final byte[][] sent = new byte[SENT_KEPT][];
	final int id = new SecureRandom().nextInt(65536);
	volatile ICMPSocket socket;
	InetAddress server;
	int seq, max_payload;

	public EMSC_SC_echo(EMS ems, Connection c, String test_server) {
		super(ems, c, test_server);
	}

	@Override
	protected void startConnection() {
		if(refuseToRun())
			return;
		super.startConnection();
		min_interval = interval = getConfigValue(Config.ECHO_MIN_TX_INTERVAL.getName(), 10);
		max_interval = getConfigValue(Config.ECHO_MAX_TX_INTERVAL.getName(), 1000);
		factor = ems.newConfig.get(Config.ECHO_TX_ADAPTION_FACTOR, 2f);
		max_payload = getConfigValue(Config.ECHO_MAX_PAYLOAD_SIZE.getName(), 1400);
		senders.add(start("EMSC_SC_echo uplink", new Runnable() {
			@Override
			public void run() { uplinkThread(); }
		}));
	}

	void uplinkThread() {
		try {
			server = InetAddress.getByName(U2.decode(current_server));
			socket = new ICMPSocket();
		} catch(UnknownHostException e) {
			Log.getLog().error(Xlate.get("SC_UNKNOWN_HOST", current_server));
			return;
		} catch(IOException e) {
			Log.getLog().error("cannot open the raw ICMP socket (root needed): " + e.getMessage());
			return;
		}
		socket.setSoTimeout(500);
		start("EMSC_SC_echo downlink", new Runnable() {
			@Override
			public void run() { downlinkThread(); }
		});
		addConnectedVia(server.getHostAddress());
		sendVersion();
		reportConnectionMethod();
		next_tx = System.nanoTime();
		while(!stop_link || sendq.size() > 0 || codec.hasBlocks()) {
			pace();
			Frame f = null;
			if(!codec.hasBlocks()) {
				f = sendq.size() > 0 ? sendq.dequeue() : null;
				feed(f);
			}
			boolean traffic = !codec.nextBlockIsKeepalive();
			byte[] b = codec.getBlock(max_payload);
			if(b == null)
				continue;
			try {
				send(b);
			} catch(IOException e) {
				Log.getLog().notice("ICMP send failed: " + e.getMessage());
			}
			int s = f == null ? 0 : calculateSleep(f, b.length);
			if(s > 0)
				try { Thread.sleep(s); } catch(InterruptedException e) { }
			adapt(traffic || sendq.size() > 0);
		}
	}

	/** An echo request with the next sequence number that carries block b. */
	void send(byte[] b) throws IOException {
		byte[] p = new byte[8 + b.length];
		p[0] = 8;
		p[4] = (byte)(id >> 8);
		p[5] = (byte)id;
		p[6] = (byte)(++seq >> 8);
		p[7] = (byte)seq;
		System.arraycopy(b, 0, p, 8, b.length);
		int c = ICMPSocket.calcChecksum(p, 0, p.length);
		p[2] = (byte)(c >> 8);
		p[3] = (byte)c;
		sent[seq & (SENT_KEPT - 1)] = b;
		socket.send(server, p, 0, p.length);
		sentBytes(p.length);
	}

	/** Takes the server's echo replies until the link stops, then closes the socket once the uplink is done. */
	void downlinkThread() {
		byte[] buf = new byte[65536];
		ICMPSocketReceiveData rd = new ICMPSocketReceiveData();
		while(!stop_link) {
			int n;
			try {
				n = socket.receive(buf, 0, buf.length, rd);
			} catch(IOException e) {
				Log.getLog().notice("ICMP receive failed: " + e.getMessage());
				break;
			}
			int o = rd.iphdrlen;
			if(n < o + 8 || buf[o] != 0 || ((buf[o + 4] & 0xff) << 8 | (buf[o + 5] & 0xff)) != id || !server.equals(rd.srcaddr))
				continue;
			byte[] b = Arrays.copyOfRange(buf, o + 8, n);
			if(CoDec_byteblock.getSid(b, b.length) == 0 || Arrays.equals(b, sent[((buf[o + 6] & 0xff) << 8 | (buf[o + 7] & 0xff)) & (SENT_KEPT - 1)]))
				continue;
			receivedBytes(n - o);
			markReceived();
			receiveBlock(b);
			adapt(true);
		}
		joinSenders(1000);
		socket.close();
	}

	@Override
	public String getProtoName() {
		return "echo";
	}
}
