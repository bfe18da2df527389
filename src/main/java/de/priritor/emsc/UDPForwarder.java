/*
 * Relays UDP datagrams between a local socket and a framed Connection, optionally unwrapping and
 * re-wrapping SOCKS5 UDP request headers. Each instance takes a new uaid, registers in the static
 * forwarders map, binds a port between 64000 and 65000, and runs receive() on another thread.
 * receive() turns each datagram into a FRAME_UDP frame headed "uaid:host:port:". Frames coming
 * back are routed by the static receiveFromConnection, through the map, to the instance, which
 * sends the payload on to the client. stop() closes the socket and drops the map entry; close()
 * notifies the peer first, and an optional idle timer calls close().
 */
package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.SparseArray;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.Connection;
import de.priritor.ems.Frame;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPForwarder implements TimeOutable
{
	static final boolean DEBUG = false;

	/**
	 * Registry of live forwarders keyed by uaid; it is also the lock that guards uaid and port
	 * allocation.
	 */
	public static final SparseArray<UDPForwarder> forwarders = new SparseArray<UDPForwarder>();

	static final int PORTRANGE_END = 65000;
	static final int PORTRANGE_START = 64000;
	static final int PORT_TRIES = 200;

	static final int DEFAULT_TIMEOUT = 60000;
	static final int DEFAULT_EXPIRY = 10000;

	/**
	 * Last port handed out, shared by all instances and advanced only under the forwarders lock.
	 */
	static volatile int last_port;
	int sport = (0);
	/**
	 * Written by the static receiveFromConnection on the connection's thread and polled by
	 * figureOutServerDetails, hence volatile.
	 */
	volatile String serveraddress;
	volatile int serverport;

	/**
	 * Local client endpoint; when it is unknown or the port is 0, receive() fills both from the
	 * first datagram.
	 */
	public volatile String sourcehost;
	public volatile int sourceport;

	public String desthost;
	public int destport;
	/**
	 * SOCKS5 address type (1 for IPv4, 3 for a name) and address bytes used in reply headers.
	 */
	byte r_last_addrtype;
	byte[] r_last_srcaddrX;
	String r_last_srcaddr;

	/**
	 * Original DNS destination, kept when REDIRECT_DNS replaces it.
	 */
	String untranslated_destaddr;
	volatile boolean stop = false;
	Connection c;
	Config config;
	int uaid;
	public static volatile int last_uaid;
	DatagramSocket ss;
	Thread t;

	public DatagramSocket ss_rtcp;
	/**
	 * 'o' or 'e' forces an odd or even local port; 'E' forces even and also binds an RTCP socket
	 * at port+1. The field keeps the character as given, so frame headers carry 'E'.
	 */
	char oddeven;
	boolean need_rtcp;

	boolean socks5;

	InetAddress client;
	/**
	 * Idle timeout in ms; 0 makes resetTimeout do nothing.
	 */
	int timeout = (0);
	TimeOuter to_timeout;
	boolean fixup_desthost = false;

	/**
	 * SOCKS5 mode, where destinations are read from each datagram's header.
	 */
	public UDPForwarder(final Connection c, final String sourcehost, final int sourceport)
	{
		this(c, sourcehost, sourceport, true, null, 0, '\0');
	}

	public UDPForwarder(final Connection c, final String sourcehost, final int sourceport, final String desthost, final int destport,
			final char oddeven)
	{
		this(c, sourcehost, sourceport, false, desthost, destport, oddeven);
	}

	public UDPForwarder(final Connection c, final String sourcehost, final int sourceport, final String desthost, final int destport,
			DatagramSocket ss)
	{
		this(c, sourcehost, sourceport, false, desthost, destport, '\0', ss);
	}

	@SuppressWarnings("boxing")
	UDPForwarder(final Connection c, final String sourcehost, final int sourceport, final boolean socks5, final String desthost,
			final int destport, final char oddeven)
	{
		this(c, sourcehost, sourceport, socks5, desthost, destport, oddeven, null);
	}

	@SuppressWarnings("boxing")
	UDPForwarder(final Connection c, final String sourcehost, final int sourceport, final boolean socks5, final String desthost, final int destport,
			char _oddeven, DatagramSocket ss)
	{
		// A supplied socket is used as is; otherwise ports are tried in sequence from the shared
		// counter.
		this.c = c;
		this.sourcehost = sourcehost;
		this.sourceport = sourceport;
		this.socks5 = socks5;
		this.desthost = desthost;
		this.destport = destport;
		this.oddeven = _oddeven;
		// 'E' is reduced to 'e' only for the local parity test below.
		if (_oddeven == 'E')
		{
			need_rtcp = true;
			_oddeven = 'e';
		}
		config = (Config) c.getConfig();
		synchronized (forwarders)
			{
			this.uaid = ++last_uaid;
			forwarders.put(uaid, this);
			}

		if (ss == null)
		{
			try
			{
				int tries = PORT_TRIES;
				this.ss = null;
				ss_rtcp = null;
				// tries is decremented before the test, so at most 199 ports are tried; if all of
				// them fail, ss stays null.
				while (this.ss == null && --tries > 0)
				{
					synchronized (forwarders)
					{
						Thread.yield();
						sport = ++last_port;
						// Wraps the counter: for example, last_port 65000 gives sport 65001, which
						// resets both to 64000.
						if (last_port < PORTRANGE_START || last_port > PORTRANGE_END)
						{
							last_port = PORTRANGE_START;
							sport = PORTRANGE_START;
						}
						// A port of the wrong parity is skipped, but it still uses up one try and
						// advances the counter.
						if (_oddeven == 'o' && ((sport & 1) == 0))
						{
							continue;
						}
						if (_oddeven == 'e' && ((sport & 1) != 0))
						{
							continue;
						}
					}

					try
					{
						this.ss = new DatagramSocket(sport);
						if (need_rtcp)
						{
							ss_rtcp = new DatagramSocket(sport + 1);
						}
					}
					catch (final SocketException se)
					{
						// Binding failed on the data port or the RTCP port, so both are released
						// before the next pair is tried.
						if (this.ss != null)
						{
							this.ss.close();
						}
						this.ss = null;
						if (ss_rtcp != null)
						{
							ss_rtcp.close();
						}
						ss_rtcp = null;

					}
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			this.ss = ss;
			sport = ss.getLocalPort();
		}

		try
		{
			// Connecting limits the socket to datagrams from this client; with the wildcard
			// address or no port the socket stays unconnected and receive() learns the client.
			if (sourcehost != null && !("0.0.0.0".equals(sourcehost)))
			{
				client = InetAddress.getByName(sourcehost);
				if (sourceport != 0) // don't connect if client doesn't offer port
				{
					this.ss.connect(client, sourceport);
				}
			}
		}
		catch (final UnknownHostException uhe)
		{
			uhe.printStackTrace();
		}

		// receive() blocks, so it runs through TimeOuterFirer; any exception it throws shuts the
		// forwarder down.
		TimeOuterFirer.fire(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					receive();
				}
				catch (Exception e)
				{
					if (c instanceof EMSC_ServerConnection)
					{
						Barfers.barf("UDPForwarder", e);
					}
					stop();
				}
			}

		});
	}

	public void useTimeout()
	{
		useTimeout((DEFAULT_TIMEOUT));
	}

	/**
	 * Starts the idle timer; each datagram in either direction reschedules it through
	 * resetTimeout.
	 */
	public void useTimeout(int timeout)
	{
		this.timeout = timeout;
		resetTimeout();
	}

	/**
	 * When set, a reply whose source is a host name overwrites desthost and destport.
	 */
	public void fixup_desthost(boolean fixup_desthost)
	{
		this.fixup_desthost = fixup_desthost;
	}

	void resetTimeout()
	{
		if (timeout == 0)
		{
			return;
		}
		// The TimeOuter is created once and reused; reschedule pushes the deadline back by
		// timeout.
		if (to_timeout == null)
		{
			to_timeout = TimeOuterFactory.create("UDPForwarder timeout");
			to_timeout.init(this);
		}
		to_timeout.reschedule(timeout);
	}

	@Override
	public void timeout(TimeOuter to)
	{
		if (to == to_timeout)
		{
			close();
		}
	}

	void stop()
	{
		// The stop flag makes this idempotent. If the socket is null, the exception skips the rest
		// of the try block, but the registry entry is still removed below.
		if (stop == true)
		{
			return;
		}
		stop = true;
		try
		{
			if (to_timeout != null)
			{
				try
				{
					to_timeout.cancel();
				}
				catch (NullPointerException e)
				{
				}
				to_timeout = null;
			}
			if (t != null)
			{
				t.interrupt();
			}

			ss.close();
			ss_rtcp = null;
			ss = null;
		}
		catch (NullPointerException e)
		{
		}
		;
		synchronized (forwarders)
		{
			forwarders.remove(uaid);
		}
	}

	public int getLocalPort()
	{
		return sport;
	}

	/**
	 * Asks the peer for its address by sending "uaid::[oddeven]0:" (empty host, port 0), then
	 * polls every 500 ms for up to DEFAULT_EXPIRY ms (20 polls) until the static
	 * receiveFromConnection sets serverport. If no reply arrives or the thread is interrupted, it
	 * returns with serverport still 0.
	 */
	private void figureOutServerDetails()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(uaid);
		sb.append("::");
		if (oddeven != '\0')
		{
			sb.append(oddeven);
		}
		sb.append("0:");
		Frame f = Frame.getInstance(Frame.FRAME_UDP, sb.toString().getBytes());
		int ttl = DEFAULT_EXPIRY;
		f.setExpiry(ttl);
		c.sendFrame(f);
		try {
			while (ttl > 0 && serverport <= 0) {
				Thread.sleep(500);
				ttl -= 500;
			}
		} catch (InterruptedException e) {
		}
		if (serverport == 0) {
		}
	}

	public int getClientPort()
	{
		return sourceport;
	}

	public String getClientAddress()
	{
		return sourcehost;
	}

	public int getServerPort()
	{
		// The first call can block for up to 10 s while the peer is asked.
		if (serverport == 0)
		{
			figureOutServerDetails();
		}
		return serverport;
	}

	public String getServerAddress()
	{
		if (serveraddress == null)
		{
			figureOutServerDetails();
		}
		return serveraddress;
	}

	/**
	 * Loops until stop is set. PortUnreachable and NoRouteToHost errors are skipped, and other IO
	 * errors end the loop. buf is reused, so each datagram is copied into a new frame buffer
	 * before the next receive.
	 */
	void receive()
	{
		byte[] buf = new byte[2048];
		DatagramPacket dp = new DatagramPacket(buf, 2048);
		byte[] headerstring = null;
		int last_destport = 0;
		String last_desthost = null;
		while (!stop)
		{
			try
			{
				ss.receive(dp);
			}
			catch (PortUnreachableException e)
			{
				continue;
			}
			catch (NoRouteToHostException e)
			{
				continue;
			}
			catch (IOException e)
			{
				stop();
				break;
			}
			if (client == null || sourcehost == null || sourceport == 0)
			{
				client = dp.getAddress();
				sourcehost = client.getHostAddress();
				sourceport = dp.getPort();
			}
			byte[] packet = dp.getData();
			int origsize = dp.getLength();
			if (dp.getOffset() != 0)
			{
				Log.getLog().error("datagram offset != 0, not supported");
				continue;
			}
			// start of the payload behind the SOCKS5 UDP request header
			int offset = 0;
			// SOCKS5 UDP header: two reserved bytes, a fragment byte, the address type, the
			// address and a two-byte port. Fragmented datagrams and datagrams shorter than the
			// 10-byte IPv4 header are dropped.
			if (socks5)
			{
				if (origsize < 10)
				{
					continue;
				}
				if (packet[2] != 0)
				{
					continue;
				}
				if (packet[3] == 1)
				{
					// IPv4: the address is at bytes 4 to 7, the port at 8 to 9, and the payload
					// starts at 10.
					offset = 4;
					desthost = Misc.IPBytesToDotted(packet, offset);
					destport = (packet[offset + 4] & 0xff) << 8 | packet[offset + 5] & 0xff;
					offset += 6;
				}
				else if (packet[3] == 3)
				{
					// Domain name: a length byte at 4, then the name and the port. For example,
					// "a.com" (length 5) puts the name at 5 to 9, the port at 10 to 11 and the
					// payload at 12.
					int len = buf[4] & 0xff;
					if (5 + len + 2 > origsize)
					{
						continue;
					}
					desthost = new String(packet, 5, len);
					destport = (packet[5 + len] & 0xff) << 8 | packet[5 + len + 1] & 0xff;
					offset = 5 + len + 2;
				}
				else
				{
					continue;
				}
			}
			if (destport == 53)
			{
				if (config.get(Config.REDIRECT_DNS, false))
				{
					untranslated_destaddr = desthost;
					desthost = "8.8.8.8";
				}
			}
			
			if (headerstring == null || last_desthost == null || last_destport != destport || !last_desthost.equals(desthost))
			{
				StringBuilder sb = new StringBuilder(128);
				sb.append(uaid);
				sb.append(':');
				sb.append(desthost);
				sb.append(':');
				if (oddeven != '\0')
				{
					sb.append(oddeven);
				}
				sb.append(destport);
				sb.append(':');
				headerstring = sb.toString().getBytes();
				last_destport = destport;
				last_desthost = desthost;
			}
			// Only the payload after the SOCKS5 header is forwarded; in plain mode the whole
			// datagram is.
			byte[] outbuf = new byte[(socks5 ? (headerstring.length + origsize - offset) : headerstring.length + origsize)];
			System.arraycopy(headerstring, 0, outbuf, 0, headerstring.length);
			if (socks5)
			{
				System.arraycopy(packet, offset, outbuf, headerstring.length, origsize - offset);
			}
			else
			{
				System.arraycopy(packet, 0, outbuf, headerstring.length, origsize);
			}
			Frame f = Frame.getInstance(Frame.FRAME_UDP, outbuf);
			int l = DEFAULT_EXPIRY;
			f.setExpiry(l);
			c.sendFrame(f);
			resetTimeout();
		}
	}

	/**
	 * Sends a frame holding just the uaid to tell the peer this forwarder is gone, then stops; a
	 * forwarder that has already stopped sends nothing.
	 */
	public void close()
	{
		if (stop == true)
		{
			return;
		}
		Frame f = Frame.getInstance(Frame.FRAME_UDP, ("" + uaid).getBytes());
		c.sendFrame(f, 0, true);
		stop();
	}

	/**
	 * Parses "uaid:address:port" with an optional ":payload". For "7:h:5000" the port scan ends at
	 * len, so only the server address and port are recorded. For "7:h:5000:xy" it stops at the
	 * third colon and hands "xy" to the instance. Frames for unknown uaids are dropped.
	 */
	public static void receiveFromConnection(Frame f)
	{
		if (forwarders == null)
		{
			return;
		}
		byte[] packet = f.getDataBuffer();
		int len = f.getDataLength();
		int offset, sub_offset;
		int subbuf_len = 0;
		// Counts bytes up to the first colon, leaving offset on it.
		for (offset = 0; subbuf_len < len && packet[offset] != ':'; ++offset)
		{
			++subbuf_len;
		}
		int uaid = Misc.extractInt(packet, 0, len);
		UDPForwarder u = null;
		synchronized (forwarders)
		{
			u = forwarders.get(uaid);
		}
		if (u == null)
		{
			return;
		}
		sub_offset = ++offset;
		subbuf_len = 0;
		while (sub_offset < len && packet[sub_offset] != ':')
		{
			++subbuf_len;
			++sub_offset;
		}
		String serveraddress = new String(packet, offset, subbuf_len);
		offset = ++sub_offset;
		subbuf_len = 0;
		while (sub_offset < len && packet[sub_offset] != ':')
		{
			++subbuf_len;
			++sub_offset;
		}
		int serverport = Misc.extractInt(packet, offset, len);
		// a frame without payload carries the server side address and port
		if (len - sub_offset == 0)
		{
			u.serveraddress = serveraddress;
			u.serverport = serverport;
		}
		else
		{
			offset = sub_offset + 1;
			u.receiveFromConnection(serveraddress, serverport, packet, offset, len - offset);

		}
	}

	@SuppressWarnings("boxing")
	void receiveFromConnection(String host, int port, byte[] packet, int offset, int len)
	{
		// Payloads are dropped while the client port is still unknown.
		if (sourceport == 0)
		{
			return;
		}
		if (r_last_srcaddr == null || !r_last_srcaddr.equals(host))
		{
			// A dotted IPv4 address becomes type 1 with four bytes; anything else becomes type 3
			// with a length-prefixed name, for example "a.com" becomes {5,'a','.','c','o','m'}.
			r_last_srcaddrX = Misc.IPDottedToBytes(host);
			if (r_last_srcaddrX != null)
			{
				r_last_addrtype = 1;
			}
			else
			{
				int addrlen;
				r_last_addrtype = 3;

				addrlen = host.length();
				r_last_srcaddrX = new byte[addrlen + 1];
				r_last_srcaddrX[0] = (byte) addrlen;
				System.arraycopy(host.getBytes(), 0, r_last_srcaddrX, 1, addrlen);
				if (fixup_desthost)
				{
					this.desthost = host;
					this.destport = port;
				}
			}
			if (host.equals("127.0.0.1"))
			{
				r_last_srcaddrX = Misc.IPDottedToBytes(untranslated_destaddr);
			}
		}
		if (socks5)
		{
			if (r_last_srcaddrX == null)
			{
				r_last_srcaddrX = Misc.IPDottedToBytes(host);
			}
			// The header is 4 fixed bytes, the address and 2 port bytes; for example, IPv4 with a
			// 100-byte payload gives 6+4+100 = 110.
			int outbuf_len = 6 + r_last_srcaddrX.length + len;
			byte[] outbuf = new byte[outbuf_len];
			outbuf[0] = 0; // reserved
			outbuf[1] = 0; // reserved
			outbuf[2] = 0; // fragment
			outbuf[3] = r_last_addrtype; // addr
			System.arraycopy(r_last_srcaddrX, 0, outbuf, 4, r_last_srcaddrX.length);
			outbuf[4 + r_last_srcaddrX.length] = (byte) (0xff & (port >> 8));
			outbuf[5 + r_last_srcaddrX.length] = (byte) (0xff & port);
			System.arraycopy(packet, offset, outbuf, r_last_srcaddrX.length + 6, len); // sendable
																						// encapsulated
			DatagramPacket dp = new DatagramPacket(outbuf, outbuf_len, client, sourceport);

			try
			{
				ss.send(dp);
			}
			catch (PortUnreachableException e)
			{
				Log.getLog().info("can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP Port Unreachable");
				return;
			}
			catch (NoRouteToHostException e)
			{
				Log.getLog().info("can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP No Route To Host");
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				stop();
				return;
			}
		}
		else
		{
			// Plain mode sends the payload unchanged, resolving sourcehost on first use.
			byte[] payload = new byte[len];
			System.arraycopy(packet, offset, payload, 0, len);
			try
			{
				if (client == null)
				{
					client = InetAddress.getByName(sourcehost);
				}
				DatagramPacket dp = new DatagramPacket(payload, len, client, sourceport);
				ss.send(dp);
			}
			catch (PortUnreachableException e)
			{
				Log.getLog().info("can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP Port Unreachable");
				return;
			}
			catch (NoRouteToHostException e)
			{
				Log.getLog().info("can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP No Route To Host");
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				stop();
				return;
			}
		}
		// Reply traffic also keeps the idle timer alive.
		resetTimeout();
	}

	@SuppressWarnings("boxing")
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(128);
		sb.append("UDPForwarder ");
		sb.append("sourcehost=");
		sb.append(sourcehost);
		sb.append(' ');
		sb.append("sourceport=");
		sb.append(sourceport);
		sb.append(' ');
		sb.append("desthost=");
		sb.append(desthost);
		sb.append(' ');
		sb.append("destport=");
		sb.append(destport);
		sb.append(' ');
		sb.append("serverport=");
		sb.append(serverport);
		return sb.toString();
	}

	public static String list()
	{
		int size;
		// This early size check runs outside the lock; the listing itself is built under it.
		if (forwarders.size() == 0)
		{
			return "No UDPForwarders\n";
		}
		StringBuilder sb = new StringBuilder(512);
		synchronized (forwarders)
		{
			size = forwarders.size();

			for (int x = 0; x < size; ++x)
			{
				sb.append((UDPForwarder) forwarders.valueAt(x));
				sb.append("\n");
			}

		}
		return sb.toString();
	}

	public static int numberOfForwarders()
	{
		synchronized (forwarders)
		{
			return forwarders.size();
		}
	}

}
