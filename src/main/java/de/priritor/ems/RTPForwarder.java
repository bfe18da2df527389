package de.priritor.ems;

import de.priritor.Misc;
import de.priritor.utils.Charsets;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A UDPForwarder realizes a proxy for UDP traffic.
 **/
public class RTPForwarder
{
	/** Receive buffer size for incoming UDP datagrams. */
	final static int BUFSIZE = 1500;

	final static int TIMEOUT = 60 * 1000;

	final static Map<String, RTPForwarder> forwarders = new HashMap<String, RTPForwarder>();

	String fullid;
	int id;

	Connection c;
	int tport, lport;
	String target;
	String laddr;

	DatagramSocket ds;

	Thread t;

	volatile boolean stop;

	volatile long last;

	/**
	 * Starts the creation of a new RTP forwarder.
	 * 
	 * @param c
	 *            The connection to use.
	 * @param inframe
	 *            The frame containing the target hostname/port/streamid
	 *            information.
	 **/
	public static void setUp(Connection c, Frame inframe)
	{
		final byte[] payload = inframe.getDataBuffer();
		int off;

		if (payload == null) return;

		final int len = inframe.getDataLength();

		// Get ID
		for (off = 0; off < len; off++)
			if (payload[off] == ':') break;
		final int id = Misc.extractInt(payload, 0, off++);

		int oldoff;

		// Get target host
		for (oldoff = off; off < len; off++)
			if (payload[off] == ':') break;
		String target = new String(payload, oldoff, off - oldoff, Charsets.US_ASCII);
		off++;

		// Get target port
		for (oldoff = off; off < len; off++)
			if (payload[off] == ':') break;
		final int tport = Misc.extractInt(payload, oldoff, off);

		// Establish Forwarder
		RTPForwarder forwarder = new RTPForwarder(c, id, target, tport);
		forwarder.start();

		if (!forwarder.stop)
			if (forwarder.laddr != null)
			{
				// Send information back
				byte[] outdata = new StringBuilder(64).append(id).append(':').append(forwarder.laddr).append(':')
						.append(forwarder.lport).toString().getBytes();
				final Frame outframe = Frame.getInstance(Frame.FRAME_RTPCONNECT, outdata);
				c.sendFrame(outframe);
			}
	}

	/** Creates a new RTP forwarder object. */
	public RTPForwarder(Connection c, int id, String target, int tport)
	{
		this.c = c;
		this.id = id;
		this.target = target;
		this.tport = tport;

		// Create datagram socket
		try
		{
			ds = new DatagramSocket();
		}
		catch (SocketException e)
		{
			return;
		}

		this.lport = ds.getLocalPort();
		this.laddr = c.figureOutLocalIP();
	}

	/** Starts the RTP forwarder activity. */
	public void start()
	{
		if (lport == 0)
		{
			stop = true;
			return;
		}

		// Thread
		t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				receiveThread();
			};
		});
		t.setName("UDPForwarder rec");
		t.start();

		this.fullid = new StringBuilder(64).append(c.get_session_id()).append(':').append(id).toString();
		registerRTPForwarder(this);
	}

	/**
	 * Resets the timeout timer.
	 * 
	 * @see TIMEOUT
	 **/
	void resetTimeout()
	{
		last = System.currentTimeMillis();
	}

	/**
	 * Stops the forwarder thread.
	 **/
	void stop()
	{
		stop = true;
		ds.close();
		t.interrupt();

		unregisterRTPForwarder(this);
	}

	/**
	 * Receives data from the datagram socket.
	 **/
	void receiveThread()
	{
		// Convert ID to bytes
		byte[] idbytes = new StringBuilder(16).append(this.id).append(':').toString().getBytes();

		DatagramPacket dp;

		byte[] buf = new byte[BUFSIZE];
		dp = new DatagramPacket(buf, BUFSIZE);

		while (!stop)
		{
			try
			{
				ds.receive(dp);
			}
			catch (java.io.IOException e)
			{
				stop = true;
			}

			if (dp.getLength() > BUFSIZE) stop = true;

			if (stop) break;

			resetTimeout();

			// Create frame
			byte[] dbuf = new byte[dp.getLength() + idbytes.length];
			System.arraycopy(idbytes, 0, dbuf, 0, idbytes.length);
			System.arraycopy(dp.getData(), 0, dbuf, idbytes.length, dp.getLength());
			final Frame iframe = Frame.getInstance(Frame.FRAME_RTP, dbuf);
			c.sendFrame(iframe);
		}
	}

	/**
	 * Sends data to the target.
	 * 
	 * @param data
	 *            The data to send.
	 **/
	void sendData(byte[] data)
	{
		try
		{
			// Berechne Host
			InetAddress addr = InetAddress.getByName(target);
			DatagramPacket p = new DatagramPacket(data, data.length, addr, tport);

			try
			{
				ds.send(p);
				resetTimeout();
			}
			catch (IOException e)
			{
				stop = true;
			}
		}
		catch (UnknownHostException e)
		{
			stop = true;
		}
	}

	/**
	 * Forwards an incoming frame to the associated forwarder. This method is
	 * called by the controller for each incoming UDP data frame.
	 * 
	 * @param session_id
	 *            The session id in which the frame occurred.
	 * @param f
	 *            The incoming frame.
	 **/
	public static void receiveFrame(final String session_id, final Frame f)
	{
		if (forwarders == null) return;

		final byte[] data = f.getDataBuffer();
		final int len = f.getDataLength();
		if (data == null || len == 0) return;

		int off;
		for (off = 0; off < len; off++)
			if (data[off] == ':') break;
		if (off >= len) return;
		final int id = Misc.extractInt(data, 0, off++);

		final String fullid = new StringBuilder(16).append(session_id).append(':').append(id).toString();
		RTPForwarder fwd;

		synchronized (forwarders)
		{
			fwd = forwarders.get(fullid);
		}
		if (fwd == null) return;

		// Strip frame
		final byte[] buf = new byte[len - off];
		System.arraycopy(data, off, buf, 0, buf.length);

		fwd.sendData(buf);
	}

	/** Registers a new forwarder with the "global" map of forwarder. */
	static void registerRTPForwarder(RTPForwarder fwd)
	{
		fwd.resetTimeout();
		synchronized (forwarders)
		{
			forwarders.put(fwd.fullid, fwd);
		}
	}

	/** Unregisters a forwarder from the "global" map of forwarder. */
	static void unregisterRTPForwarder(RTPForwarder fwd)
	{
		if (forwarders == null) return;
		synchronized (forwarders)
		{
			forwarders.remove(fwd.fullid);
		}
	}

	/**
	 * This function is supposed to be called periodically to peform cleanup
	 * work when there was no forwarder closure detected.
	 **/
	public static void periodic()
	{
		periodic(System.currentTimeMillis());
	}

	/**
	 * This function is supposed to be called periodically to peform cleanup
	 * work when there was no forwarder closure detected.
	 * 
	 * @param time
	 *            A low-latency timestamp, supposedly milliseconds since
	 *            00:00:00 UTC, January 1, 1970.
	 **/
	public static void periodic(final long time)
	{
		if (forwarders == null) return;

		synchronized (forwarders)
		{
			final Set<Map.Entry<String, RTPForwarder>> es = forwarders.entrySet();
			for (Iterator<Map.Entry<String, RTPForwarder>> it = es.iterator();;)
			{
				if (!it.hasNext()) break;
				Map.Entry<String, RTPForwarder> e;
				e = it.next();
				final RTPForwarder fwd = e.getValue();
				if (time - fwd.last >= TIMEOUT)
				{
					it.remove();
					fwd.stop();
				}
			}
		}
	}
}
