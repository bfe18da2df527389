package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.ems.CoDec_byteblock;
import de.priritor.ems.Connection;
import de.priritor.ems.Frame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What the transports udp, dns and echo share: frames go as CoDec_byteblock blocks, each carrying
 * the session id and the frame's IV, so there is no REKEY. The temporary keys serve until AUTH_OK,
 * the secret sent in USERPASS after it. The senders (threads) send what is queued until the link
 * stops, and then the stop message for up to 500 ms. Transports that send a block per request
 * (dns, echo) pace the requests: min_interval ms apart after traffic, the interval growing by
 * factor up to max_interval while idle.
 */
abstract class EMSC_SC_byteblock extends EMSC_SC {
	final CoDec_byteblock codec;
	/** The threads that send; stopLink waits for them. */
	final List<Thread> senders = new ArrayList<Thread>();
	final Object pacer = new Object();
	volatile boolean stop_link, received;
	float interval, min_interval, max_interval, factor;
	long next_tx;

	EMSC_SC_byteblock(EMS ems, Connection c, String test_server) {
		super(ems, c, test_server, CoDec_byteblock.getMaxAllowedKeyBytes());
		// the block header carries the id as a number in base 26, which loses leading 'a's (and
		// the server, which rebuilds the id from it, would derive other temporary keys)
		while(session_id.charAt(0) == 'a')
			generateSessionId(maxSessionIdLength());
		codec = new CoDec_byteblock(session_id, false);
		// filled when USERPASS is made; the server answers with it from then on
		codec.setDecryptionKey(encryption_secret);
	}

	@Override
	protected int maxSessionIdLength() {
		return SESSION_ID_MAXCHARS_BYTEBLOCK;
	}

	/** Starts a thread of this name that runs r, reporting what it throws. */
	static Thread start(final String name, final Runnable r) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() { try { r.run(); } catch(Exception e) { Barfers.barf(name.replace(' ', '.'), e); } }
		}, name);
		t.start();
		return t;
	}

	/** Waits up to ms in all for the senders other than the current thread. */
	void joinSenders(long ms) {
		long end = System.currentTimeMillis() + ms;
		for(Thread t : senders)
			if(t != Thread.currentThread())
				try { t.join(Math.max(1, end - System.currentTimeMillis())); } catch(InterruptedException e) { }
	}

	/** Feeds f, or a KEEPALIVE for null, to the codec; with ENCRYPTION it is encrypted with the secret once authenticated. */
	void feed(Frame f) {
		codec.setEncryptionKey(authenticated && ems.newConfig.get(Config.ENCRYPTION, false) ? encryption_secret : null);
		codec.feedFrame(f != null ? f : Frame.getInstance(Frame.FRAME_KEEPALIVE));
	}

	/** Feeds a block from the server to the codec and passes its frames on. */
	void receiveBlock(byte[] b) {
		codec.feedBlock(b);
		for(Frame f; (f = codec.getFrame()) != null; )
			receiveFrame(f);
	}

	/** The first answer from the server makes the link active. */
	void markReceived() {
		if(!received) {
			received = true;
			signalConnectionStateChanged();
		}
	}

	/** Waits until the interval since the last request has passed. */
	void pace() {
		synchronized(pacer) {
			for(long w; !stop_link && (w = next_tx - System.nanoTime()) > 0; )
				try { TimeUnit.NANOSECONDS.timedWait(pacer, w); } catch(InterruptedException e) { }
			next_tx = System.nanoTime() + (long)(interval * 1e6);
		}
	}

	/** After traffic the next request may go at once and the interval is the least, else it grows. */
	void adapt(boolean traffic) {
		synchronized(pacer) {
			interval = traffic ? min_interval : Math.min(max_interval, interval * factor);
			if(traffic) {
				next_tx = System.nanoTime();
				pacer.notifyAll();
			}
		}
	}

	@Override
	public boolean sendFrame(Frame frame, int urgent, boolean bysequence) {
		sendFrame_dump(frame);
		boolean result = sendq.enqueue(frame, null, urgent, bysequence);
		if(result)
			triggerTX();
		return result;
	}

	@Override
	void triggerTX() {
		adapt(true);
	}

	@Override
	public boolean isActive() {
		return received && !stop_link;
	}

	/** Lets the senders send what is queued (the stop message) for up to 500 ms, then closes the link. */
	@Override
	public void stopLink() {
		stop_link = true;
		triggerTX();
		joinSenders(500);
		closeLink();
		sendq.stop();
		signalConnectionStateChanged();
		super.stopThreads();
	}

	/** Closes what the link holds open, once the senders are done. */
	void closeLink() {
	}

	@Override
	boolean avoidServerHopping() {
		return false;
	}

	@Override
	public String getAdditionalConnectionInfo() {
		return null;
	}

	@Override
	public String getServerConnectionLocalIP() {
		return null;
	}

	@Override
	public boolean protocolUsesIVInsteadOfRekey() {
		return true;
	}
}
