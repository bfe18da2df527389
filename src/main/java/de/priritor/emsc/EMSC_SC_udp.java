package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.ThreadFreezer;
import de.priritor.ems.CoDec_byteblock;
import de.priritor.ems.Connection;
import de.priritor.ems.Frame;
import de.priritor.emsc.lang.Xlate;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Transport over UDP datagrams to TUNNELHOST:TUNNELPORT. Frames go as blocks (EMSC_SC_byteblock) of
 * at most MAX_DATAGRAM bytes, one block a datagram. The source port is UDP_SRCPORT (0 = any) and
 * changes after UDP_NEWSRCPORTEVERY datagrams or UDP_NEWSRCPORTTIME ms (0 = never); the socket
 * before keeps receiving until the next change. Lost frames are made good by the session's own
 * timers (USERPASS, profile, VPN init).
 */
public class EMSC_SC_udp extends EMSC_SC_byteblock {
	/** Largest datagram sent, as min_buffersize is capped (EMSC_SC.sendParams). */
	static final int MAX_DATAGRAM = 1400;
	/** A KEEPALIVE goes out after this long without a datagram sent. */
	static final int KEEPALIVE = 20000;

	final ThreadFreezer freezer = new ThreadFreezer();
	volatile DatagramSocket socket, previous;
	InetSocketAddress server;
	int sent_on_socket, new_port_every, new_port_time;
	long opened, last_sent;

	public EMSC_SC_udp(EMS ems, Connection c, String test_server) {
		super(ems, c, test_server);
	}

	@Override
	protected void startConnection() {
		if(refuseToRun())
			return;
		super.startConnection();
		senders.add(start("EMSC_SC_udp uplink", new Runnable() {
			@Override
			public void run() { uplinkThread(); }
		}));
	}

	void uplinkThread() {
		try {
			server = new InetSocketAddress(U2.decode(current_server), ems.newConfig.get(Config.TUNNELPORT, Integer.valueOf(0)));
			if(server.isUnresolved()) {
				Log.getLog().error(Xlate.get("SC_UNKNOWN_HOST", current_server));
				return;
			}
			new_port_every = getConfigValue(Config.UDP_NEWSRCPORTEVERY.getName(), 0);
			new_port_time = getConfigValue(Config.UDP_NEWSRCPORTTIME.getName(), 0);
			open(getConfigValue(Config.UDP_SRCPORT.getName(), 0));
		} catch(IOException e) {
			Log.getLog().error("cannot open the UDP socket: " + e.getMessage());
			return;
		}
		addConnectedVia(server.getAddress().getHostAddress());
		sendVersion();
		reportConnectionMethod();
		while(!stop_link || sendq.size() > 0) {
			synchronized(freezer) {
				long idle = System.currentTimeMillis() - last_sent;
				if(sendq.size() <= 0 && (stop_link || idle < KEEPALIVE)) {
					if(!stop_link)
						freezer.sleep(KEEPALIVE - idle);
					continue;
				}
			}
			Frame f = sendq.size() > 0 ? sendq.dequeue() : Frame.getInstance(Frame.FRAME_KEEPALIVE);
			if(f == null)
				continue;
			feed(f);
			int l = 0;
			for(byte[] b; (b = codec.getBlock(MAX_DATAGRAM)) != null; l += b.length) {
				try {
					send(b);
				} catch(IOException e) {
					Log.getLog().notice("UDP send failed: " + e.getMessage());
				}
			}
			int s = calculateSleep(f, l);
			if(s > 0)
				try { Thread.sleep(s); } catch(InterruptedException e) { }
		}
	}

	void send(byte[] b) throws IOException {
		long now = System.currentTimeMillis();
		if((new_port_every > 0 && sent_on_socket >= new_port_every) || (new_port_time > 0 && now - opened >= new_port_time))
			open(0);
		socket.send(new DatagramPacket(b, b.length));
		sent_on_socket++;
		last_sent = now;
		sentBytes(b.length);
	}

	/** A new socket from local port to the server; the one before the current one is closed. */
	void open(int port) throws IOException {
		final DatagramSocket s = new DatagramSocket(port);
		s.connect(server);
		DatagramSocket old = previous;
		previous = socket;
		socket = s;
		sent_on_socket = 0;
		opened = System.currentTimeMillis();
		if(old != null)
			old.close();
		Log.getLog().debug("UDP source port " + s.getLocalPort());
		start("EMSC_SC_udp downlink", new Runnable() {
			@Override
			public void run() { downlinkThread(s); }
		});
	}

	void downlinkThread(DatagramSocket s) {
		byte[] buf = new byte[65536];
		while(!s.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				s.receive(p);
			} catch(IOException e) {
				// closed, or an ICMP error for an earlier datagram
				continue;
			}
			if(CoDec_byteblock.getSid(buf, p.getLength()) == 0)
				continue;
			receivedBytes(p.getLength());
			markReceived();
			receiveBlock(Arrays.copyOf(buf, p.getLength()));
		}
	}

	@Override
	void triggerTX() {
		freezer.thaw();
	}

	/** Closes the sockets. */
	@Override
	void closeLink() {
		for(DatagramSocket s : new DatagramSocket[] {socket, previous})
			if(s != null)
				s.close();
	}

	@Override
	public String getProtoName() {
		return "udp";
	}

	@Override
	public String getServerConnectionLocalIP() {
		DatagramSocket s = socket;
		return s == null ? null : s.getLocalAddress().getHostAddress();
	}
}
