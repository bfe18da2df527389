/*
 * Bridges one local TCP socket and one stream id on a multiplexed Connection by turning socket
 * reads into frames and frames back into socket writes. A reader thread runs threadReadFromStream,
 * cuts socket data into STREAM_DATA frames, puts them in sendq and schedules TOF_sendq; runq_run
 * then calls send_a_frame to hand them to the connection. Frames from the connection enter through
 * receiveFrame: ACK, RETRANSMIT, REJECT and BIND are handled at once, while data and close frames
 * go into recvq and are drained on the runq by recv_a_frame. The state field (1 open pending, 2
 * normal, 3 close pending, 0 stops all processing) and the ack, retransmit and close timers
 * checked in periodic tie these paths together. ConnectTask opens the outbound or bound socket and
 * builds the stream through StreamsFactory.
 */
package de.priritor.ems;

import de.priritor.DNS2;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.Runq_Runnable;
import de.priritor.Runq_RunnableAdapter;
import de.priritor.StringCompare;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFirer;
import de.priritor.utils.Charsets;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* 
 *  Generic Stream
 * 
 * - it holds a normal socket to the remote end and builds ems layer protocol frames out of the data arriving there 
 * - it holds a queue of ems protocol frames and sends them to the attached connection class
 * 
 */



abstract public class Streams implements Stream, TimeOutable, Comparable<Stream>, Runq_Runnable {

	/**
	 * Upper bound applied by adjustQueues when it resizes sendq; recvq is created once with the
	 * fixed MAX_RECVQ_SIZE capacity below.
	 */
	public static final int MAX_SENDQ_SIZE = 200;
	public static final int MAX_RECVQ_SIZE = 220;
	static final int JOTA = 10;
	
	public static final boolean DEBUG = false;
	public static final boolean DEBUG_STREAMS = false;
	public static final boolean DEBUG_STREAMS_DETAILED = false;
	public static final boolean DEBUG_STREAMS_LIMIT = false;
	public static final boolean DEBUG_RUNQ = true;

	final protected static boolean HOG = false;
	protected final static boolean REPORT_CLOSING_OF_STREAMS = true;	
	protected final static boolean REPORT_OPENING_OF_STREAMS = false;
	final static boolean REPORT_FAILED_STREAMS = true;
	final static boolean REPORT_BLOCKED_PROTOCOL = true;
	protected static final boolean DO_PROTOCOL_DETECTION = true;
	protected static final int MAXDURATION_SPEEDTEST = 60*1000;
	

	/**
	 * Socket-emulation modes held in the fake field; only FAKE_SOCKS4 and FAKE_SOCKS5 produce
	 * reply bytes in rf_ack_open_pending, rf_reject and rf_bind.
	 */
	public static final int FAKE_NONE = 0;
	public static final int FAKE_SOCKS4 = 1;
	public static final int FAKE_SOCKS5 = 2;
	public static final int FAKE_SOCKS = 3;
	public static final int FAKE_SOCKS5UDP = 4;

	/**
	 * When true, recv_a_frame, send_a_frame and receiveFrame yield the thread after each frame so
	 * other runq work can interleave.
	 */
	final static boolean HACK_YIELD = true;

	/**
	 * Milliseconds threadReadFromStream sleeps before a read when the previous small read was less
	 * than this long ago, so tiny writes get a chance to merge into one frame.
	 */
	static final long NAGLE_DELAY = 3;

	/**
	 * Codes passed to TimeOuterFirer.fire and dispatched in runq_run; TOF_default has no case
	 * there and falls to the default branch.
	 */
	public static final int TOF_default = 0;
	static final int TOF_sendq = 2;
	static final int TOF_recvq = 4;
	static final int TOF_close = 3;
	static final int TOF_kick_sendq = 1;
	
	static final double WAIT_SENDQ = 100.0;      // [ms] 
	static final double WAIT_RECVQ = 100.0;      // [ms]
	/**
	 * Both polls sleep WAIT/5 = 20 ms and retry at most five times, so an empty queue is waited on
	 * for about 100 ms before the drain loop gives up.
	 */
	static final long SLEEP_SENDQ = (long)(WAIT_SENDQ / 5.0);
	static final long SLEEP_RECVQ = (long)(WAIT_RECVQ / 5.0);

	/**
	 * sendAcknowledge sends an ACK once 20 sequence numbers are unacknowledged or 500 ms have
	 * passed since the last ACK, whichever comes first.
	 */
	static final int MAX_ACKS_OUTSTANDING = 20;
	static final long MAX_ACKS_AGO = 500;			// ms
	
	/**
	 * recv_a_frame waits at least 50 ms between retransmit requests, or 2000 ms when it would ask
	 * again for the same sequence number.
	 */
	static final long RETRANSMIT_SPACING_SAME = 2000;	// ms
	static final long RETRANSMIT_SPACING_OTHER = 50;	// ms

	/**
	 * Delay after closeDown before the forced close fires; reasons containing "socket" use the 30
	 * s value, and every received frame pushes an armed timer out to 30 s.
	 */
	static final int CLOSE_WAIT = 5000;	// ms
	static final int CLOSE_WAIT_LONG = 30000;	// ms

	/**
	 * Request methods accepted by the "http" check in protocolCorrect, compared without regard to
	 * case.
	 */
	static final String[] reqtypes = { "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE", "CONNECT", "OPTIONS" };
	/**
	 * Retransmit delays indexed by backoff; the fast table is used when the connection reports
	 * fast_retransmit. Open retries use backoff_times through openbackoff.
	 */
	static final int[] backoff_times_fast = { 2000, 4000,  6000,  8000, 10000, 15000 };
	static final int[] backoff_times =      { 5000, 10000, 20000, 30000, 60000 };
	/**
	 * Connect timeouts in ms; ConnectTask starts later in this array when the host has fewer
	 * addresses, so few addresses only get the longer timeouts.
	 */
	static final int[] SOCKET_CONNECT_TIMEOUTS = { 1000, 3000, 15000 };

	/**
	 * Minimum read size adopted after the protocol detector accepts a protocol with flag bit 1
	 * set, limited by max_buffersize.
	 */
	final static int INCREASED_BUFFERSIZE = 8192;


	protected Connection conn;				// reference to connection, which holds this stream
	protected Socket socket;				// socket, which this stream acts upon
	protected int stream_id;				// the id of this stream
	protected String remotehost;			// hostname of the remote end
	protected int remoteport;				// remote tcp port number
	protected String localhost;				// hostname of the local end
	protected int localport;				// local tcp port number


	// long lived class members
	protected long when_opened; 			// when the stream was opened
	protected String session_id;			// the session_id of the conn
	protected String user;
	protected String userstring;			// used for debug printing
	/**
	 * Read through a local copy in most methods because fakeStream sets it to null while other
	 * threads may still run.
	 */
	protected volatile FrameBuffer sendq;	// frames read from the socket, to be sent over the connection
	/**
	 * Filled by receiveFrame with sequenced frames and drained by recv_a_frame; receiveFrame and
	 * recv_a_frame synchronize on it to maintain recvq_requested.
	 */
	protected final FrameBuffer recvq = new FrameBufferArray(MAX_RECVQ_SIZE);	// frames received over the connection, to be written to the socket

	protected Dump dump;					// reference to the dump module
	protected ProtocolDetector protocol_detector;
	protected StreamStats stats;
	protected TimeOuter to_open;			// allows to timeout on sendOpenRequest


	// control the speedtest
	protected TimeOuter to_speedtest;		// allows to timeout on speedtest
	protected boolean speedtest;
	protected boolean biterrors;			// introduces randomly biterrors into the stream
	protected boolean deny_http;

	
	// dhash related 
	private String destination;				// final destination of this stream
	private int destination_port;
	

	// class members that change post construction but not often
	protected volatile int fake;            // stream is emulator to become socks server for socks clients
	protected volatile String messageAcknowledgeOpen;
	/**
	 * Values used: 0 stops processing, 1 open pending, 2 normal, 3 close pending; closeDown also
	 * treats 4 as a reason to skip waiting.
	 */
	protected volatile int state = 0;

	
	private volatile int runqState;

	protected int min_buffersize;
	protected int max_buffersize;
	/**
	 * Running counter shared across calls of generateTestPattern; as a byte it wraps from 127 to
	 * -128.
	 */
	volatile byte tpc;				// helps generate speedtest patterns
	protected OutputStream os;		// we need it here to decouple reading from stream and writing to stream
	protected InputStream is;		// we need it here to decouple reading from stream and writing to stream
	protected Thread t_read_from_stream;
	/**
	 * Zero means "take the connection's tx buffer size" on the next loop of threadReadFromStream.
	 */
	private int tx_size;			// current read size for the socket
	
	// the following are used by the httpproxy and smtp-recipients protocol checks
	private String url, mail_from;
	private int mail_counter, rcpt_counter;
	/**
	 * Once true, threadReadFromStream stops feeding received bytes to the protocol detector.
	 */
	private boolean stop_pd;
	private boolean smtp_in_body;
	private ArrayList<String> rcpt_to;

	
	// retransmitting
	protected volatile long whenClose;		// timer to close stream, if close didn't arrive in time
	protected volatile long whenRetransmit;	// timer to retransmit
	/**
	 * Enables retransmit requests from recv_a_frame; on the client side the constructor copies it
	 * from the connection.
	 */
	boolean useFastRetransmit = true;		// if set, we retransmit after shorter times

	// if checkproto is set, then we check if the first data from the client can be interpreted as this protocol
	protected String checkproto;
	private String checkproto_msg;
	/**
	 * Set by the httpproxy check when the request parsed but the destination was not permitted,
	 * which makes _processFrameFromRecvq send ACCESS_DENIED instead of PROTOCOL_MISMATCH.
	 */
	private boolean protocolCorrectButStillDenied;
	/**
	 * Accumulation buffer for the xmpp check, which needs more than one chunk of data before it
	 * can decide.
	 */
	private byte cpb[];
	private int cpbo;
	
	

	// Stream flags
	protected boolean raised_priority;

	protected boolean dontopenstream= false;

	// if true, urgent data is flagged
	protected boolean processUrgent = false;
       

	/**
	 * Set by retransmit and resetDequeueOnNextAck so send_a_frame sends one frame per run; rf_ack
	 * clears it and restores normal sending.
	 */
	private volatile boolean onlySendOneFrame = false;
	/**
	 * True while a TOF_sendq run is scheduled or running; guarded by the sendq lock so at most one
	 * is outstanding.
	 */
	private volatile boolean sendqReady;

	/**
	 * Index into the retransmit table; openbackoff starts at -1 so the first open timeout uses
	 * index 0.
	 */
	private int backoff = 0;
	private int openbackoff = -1;
	/**
	 * ackseqno is raised on each processed frame; lastackseqno trails it and only moves in sendAck
	 * under lock_ack.
	 */
	private volatile int ackseqno = 0;			// the last seqno that should be ACKed on idle
	private volatile int lastackseqno = 0;		// the seqno which was ACKed on last ack
	private volatile int lastretransmitseq = 0;	// the seqno which was last retransmitted
	private volatile int lastseqdequeued = 0;	// used for retransmit logic 
	private volatile long lastretransmitrequest = 0;
	private volatile long lastacksent = 0;		// the time when last ack was sent
	/**
	 * Stays -1 until closeDown enqueues a CLOSE frame; rf_ack finishes the close when the ACK for
	 * this number arrives.
	 */
	private volatile int close_seq = -1;		// seqno of our CLOSE frame, whose ACK we are waiting for to drop the stream 
	private volatile boolean stop = false;
	/**
	 * When true, fire_sendq schedules nothing; set after the connection pushed back a frame and
	 * cleared by the backlog hint, a kick or rf_ack.
	 */
	private volatile boolean do_not_refire;
	/**
	 * Shows that a TOF_recvq run is already pending, so receiveFrame does not fire another one for
	 * each enqueued frame.
	 */
	private volatile boolean recvq_requested;	// is true if there is an entry in the runq regarding this entry


	/**
	 * Reports the dontopenstream flag, not the fake mode field.
	 */
	public boolean isFake() {
		return dontopenstream;
	}
	
	protected volatile String runq_name = "_Stream";
	private final Object lock_ack = new Object();


	public ProtocolDetector getProtocolDetector() {
		return protocol_detector;
	}


	/**
	 * Writes max bytes of the running counter starting at offset; for example with tpc = 5 and max
	 * = 3 it writes 5, 6, 7 and leaves tpc at 8.
	 */
	int generateTestPattern(byte[] buf, int offset, int max) {
		
		for (int i=0; i<max; i++) {
			buf[i + offset] = tpc++;
		}

		return max;
	}

	
	/**
	 * A null connection makes the constructor return at once, leaving every field at its default.
	 * Ports are masked to 16 bits, e.g. -1 becomes 65535.
	 */
	protected Streams(Socket _socket, String _remotehost, int _remoteport, Connection _conn, int _stream_id, int fake, String proto) throws IOException {
		
		if (_conn == null) return;	



		this.socket = _socket;
		this.remotehost = _remotehost;
		this.remoteport = _remoteport & 0xffff;
		
		this.conn = _conn;

		this.fake = fake;
		this.checkproto = proto;
		
		this.stream_id = _stream_id;
		
		if (this.socket != null)
		try {
			// Server side records this socket's own address; the client side records the socket's
			// peer address as the local end and copies the connection's fast retransmit setting.
			if (_conn.isServerSide()) {
				this.localport = this.socket.getLocalPort() & 0xffff;
				this.localhost = this.socket.getLocalAddress().getHostAddress();

			} else {
				InetSocketAddress isa = (InetSocketAddress)this.socket.getRemoteSocketAddress();
				this.localport = isa.getPort() & 0xffff;
				this.localhost = isa.getAddress().getHostAddress(); 

				useFastRetransmit = _conn.fast_retransmit();
			}
			
		} catch (Exception e) {
			// Any failure reading addresses leaves the placeholders "(unknown)" and 0 rather than
			// aborting construction.
			localhost = "(unknown)";
			localport = 0;
		}
		
		dump = _conn.dump();
	}
	
	
	public String get_session_id() {
		return session_id;
	}
	
	public StreamStats get_stats() {
		return stats;
	}


	public int get_state() {
		return state;
	}
	
	public Socket get_socket() {
		return socket;
	}
	
	public String get_localhost() {
		return this.localhost;
	}
	
	public int get_localport() {
		return this.localport;
	}
	
    public String get_remotehost() {
    	// For an empty or "localhost" remote host the destination derived by figureOutDestination
    	// is returned instead.
    	if ("localhost".equals(this.remotehost) || "".equals(this.remotehost)) {
    		figureOutDestination();
    		return destination;
    	}
       	return this.remotehost;
    }
    
   
	public int get_remoteport() {
		// destination_port is only non-zero after figureOutDestination has run.
		if (this.destination_port > 0) return destination_port;
    	return this.remoteport;
	}
	
	public Connection get_conn() {
		return conn;
	}
	
	/**
	 * Called with the current time; sends a pending ACK only if there is something new, then fires
	 * the forced close and the retransmit when their timers have expired.
	 */
	public void periodic(long now) {
		try {
			stats.hogPeriodic(now);
			sendAck(true, true);
			
			if (whenClose != 0 && whenClose <= now) {
				_close();
			}
			
			if (whenRetransmit != 0 && whenRetransmit <= now) {
				retransmit();	
			}

		} catch (NullPointerException e) {
		}	
	}



	/**
	 * Refuses an OPEN by closing the pending socket registered for the frame's stream id.
	 */
	public static void rejectStream(Connection connection, Frame frame) {
		if (connection == null) return;	
		int stream_id = frame.getStreamId();
		try {
			connection.closeSocketOpenPending(stream_id);
		} catch (NullPointerException e) {
		}
	}
	
	
    public static Stream createStream(Socket sock, String remotehost, int remoteport, Connection connection, int stream_id, int fake, String proto) throws IOException {
    	return _createStream(sock, remotehost, remoteport, connection, stream_id, fake, proto);
    }

    
    public static Stream createStream(Socket sock, String remotehost, int remoteport, Connection connection) throws IOException {
    	return _createStream(sock, remotehost, remoteport, connection, 0, 0, null);
    }

    
    
    public static Stream createStream(Socket sock, Connection connection, int fake) throws IOException {
    	return _createStream(sock, null, 0, connection, 0, fake, null);
    }

    
    public static Stream createStream(Socket sock, String remotehost, int remoteport, Connection connection, int stream_id) throws IOException {
    	return _createStream(sock, remotehost, remoteport, connection, stream_id, 0, null);
    }

    
    // the given remote end becomes the local end, remotehost2/remoteport2 the new remote end
    public static Stream createStream(Socket sock, String remotehost, int remoteport, Connection connection, int stream_id, String remotehost2, int remoteport2) throws IOException {
    	Streams s = _createStream(sock, remotehost, remoteport, connection, stream_id, 0, null);
    	s.localhost = s.remotehost;
    	s.localport = s.remoteport & 0xffff;
        s.remotehost = remotehost2;
        s.remoteport = remoteport2 & 0xffff;
        return s;
    }

    
    /**
     * Every createStream variant ends here, so the concrete subclass is chosen by the default
     * StreamsFactory.
     */
    static Streams _createStream(Socket sock, String remotehost, int remoteport, Connection _conn, int stream_id, int fake, String proto) throws IOException {
    	return StreamsFactory.getDefault().createStream(sock, remotehost, remoteport, _conn, stream_id, fake, proto);
    }
	

	
	//
	// will backoff transmission, if the policer wants to throttle us
	//
	protected void threadReadFromStream(byte[] mybuf, int offset, int len) throws NullPointerException {
		
		// The caller's buffer holds data already read; it is copied into the first frame, and
		// every later chunk is read fresh from the socket.
		DataInputStream dis = new DataInputStream(this.is);
		byte[] mybuf2 = mybuf;
		long ts_last = 0;


		while(this.state == 2) { // while stream normal
			
			Thread.yield();

			// Read size logic: a tx_size of 0 takes the connection size, a size below
			// min_buffersize is raised to it, and the result is never above the connection size.
			int x = this.conn.txBufferSize();

			if (tx_size == 0) {
				tx_size = x;
			} else if (min_buffersize > 0 && tx_size < min_buffersize) {
				tx_size = min_buffersize;
			}
			

			
			// make a sane limit, since conn may report large numbers
			if (tx_size > x) tx_size = x;
			
			// A new array each loop because the buffer is handed to a frame that stays in sendq
			// until acknowledged.
			mybuf = new byte[tx_size];
			
			if (mybuf2 != null) {
				 System.arraycopy(mybuf2, offset, mybuf, 0, len);
				 mybuf2 = null;
			} else {
				 if (speedtest) {
					 len = generateTestPattern(mybuf, 0, tx_size);
				 } else {
		    		long ts = System.currentTimeMillis();
		    		try { 
		    	    	// If the previous read was small and less than NAGLE_DELAY ago, sleep
		    	    	// first so more bytes can accumulate.
		    	    	if (ts - ts_last < NAGLE_DELAY) {
		    	    		try { Thread.sleep(NAGLE_DELAY); } catch (InterruptedException e) {}
		    	    	}
		    	    	
		        		len = dis.read(mybuf, 0, tx_size); 
		    			// Large reads clear the timer so bulk transfers never sleep; a small read
		    			// stamps it so the next small read waits.
		    			if (len > 200) {		// if block reads are big, we reset our timer
		    				ts_last = 0;
		    			} else {
		    				ts_last = ts;					// first packet and the follower are sent back to back
		    			}
		        			
		    		} catch (IOException e) { ts_last = ts; len = -1; }
	    		 }
			}
			
			// Another thread may have changed state during the blocking read; leave without
			// sending when the stream is no longer normal.
			if (state != 2) break;	// needed since yield funny effect



			
			// End of stream or a read error starts a graceful close; closeDown sets state 3, which
			// ends the loop.
			if (len <= 0) {
				t_read_from_stream.setName("Stream read from stream closeDown 1");
				closeDown(false, "socket closed by application"); continue;
			}
			
			// Only the first chunk is checked for HTTP; after that deny_http is cleared so later
			// data passes.
			if (deny_http) {
				if (protocolCorrect(mybuf, len, "http") == true) {
			    	sendError("HTTP forwarding has been disabled to combat phishing abuse");
					try { dis.close(); } catch (Exception ex) {}
					closeDown(false, "HTTP protocol not accepted"); return;
				}
				deny_http = false;
			}

			
			// Detector state 4 blocks the stream; state 3 accepts it and stops further feeding.
			if (protocol_detector != null && stop_pd == false) {
				protocol_detector.feed_rx(mybuf, len);
				
				int state = protocol_detector.state();
				
				if (state == 4) {		// protocol not accepted
					
					message_blocked();
					
					closeDown(false, "protocol blocked"); return;
				} else 
					if (state == 3) {	// protocol accepted
						stop_pd = true;
						
						int flags = protocol_detector.flags();
						// Flag bit 1 raises min_buffersize to max_buffersize or 8192, whichever is
						// smaller.
						if ((flags & 1) != 0)	// protocol wants increased buffers
						{
							if (max_buffersize < INCREASED_BUFFERSIZE) {
								min_buffersize = max_buffersize;
							} else {
								min_buffersize = INCREASED_BUFFERSIZE;
							}
						}
					}
			}

			if (biterrors) {
				introduce_biterrors(mybuf, len, stats);
			}
			
			
			// Adapt the next read size: a full read resets to the connection size; a partial read
			// shrinks by 1.5, e.g. 4096 becomes 2730, but never below min_buffersize.
			if (len == tx_size) {              // mybuf was filled completely, so go back to the full buffer size
				tx_size = 0;
			} else if (len <= (tx_size * 2)) { // else decrease buffersize over time
				tx_size = (int) ((double)tx_size / 1.5);
				if (tx_size < min_buffersize) tx_size = min_buffersize;
			}
		
			
			// if this application flag is set, urgent data is sent in separate frames
			if (processUrgent) {
				filterUrgentMessages(mybuf, len);
			} else {
				Frame frame = Frame.getInstance(Frame.FRAME_STREAM_DATA, stream_id, 0, mybuf, len);	// data frame
				stats.countSentFrame(frame);
				
				// Failure to enqueue means sendq is full or stopped, so the stream closes without
				// waiting.
				if (sendq.enqueue(frame, false) == true) {
					fire_sendq();			// inform myself to send it
					
					if (dump != null) {
						if (dump.short_dump) {
							dump.dump("S->Y " + stream_id + " " + frame.getSeqNo() + " " + len + " qs=" + sendq.size(), "");
						} else {
							dump.dump("S->Y " + stream_id + " " + frame.getSeqNo() + " " + len + " qs=" + sendq.size() , mybuf, len);
						}
					}
					
					
				} else {
					t_read_from_stream.setName("Stream read from stream closeDown 2");
					closeDown(true, "can't enqueue stream data"); return;
				}
				
			}
			// Lets the policer delay this thread in proportion to the bytes just read.
			conn.getPolicer().RX_sleepy(len);
			
		}
	}
	
	


	/**
	 * Schedules one TOF_sendq run; the test and set of sendqReady under the sendq lock prevents
	 * duplicates, and send_a_frame clears the flag when it stops.
	 */
	private void fire_sendq() {
		if (stop || this.state == 0) 
			return;		
		
		final FrameBuffer _sendq = this.sendq;
		if (_sendq == null)
			return;
		
		synchronized (_sendq) {
			if (sendqReady || do_not_refire) return;
			sendqReady = true;
		}
		TimeOuterFirer.fire(this, TOF_sendq);
	}
	
	
	/**
	 * Drains recvq on the runq. The first empty dequeue returns at once; later empties poll for
	 * about 100 ms before giving up.
	 */
	void recv_a_frame() {

		FrameBuffer _recvq = this.recvq;
		
		if (state == 0 || _recvq == null || _recvq.stopped())
			return;
		
		Frame frame;
		boolean first = true;
		
		while (true)
		{
			frame = _recvq.dequeue_first();
			
			if (frame == null && first == false) {
				int counter = 5;
				while (--counter >= 0 && frame == null && stop == false) {
					try { Thread.sleep(SLEEP_RECVQ); } catch (InterruptedException e) {}
					frame = _recvq.dequeue_first();
				}
				
			}
			
			first = false;
			
			if (frame == null) {
				
				// Frames are still queued but none can be dequeued, so ask the peer to resend the
				// next expected sequence number, spacing requests 50 ms apart or 2000 ms for a
				// repeat of the same number.
				if (useFastRetransmit && _recvq.size() > 0) {
					
					long limit = RETRANSMIT_SPACING_OTHER;		// ms
					if (lastseqdequeued + 1 == lastretransmitseq) {
						limit = RETRANSMIT_SPACING_SAME;		// ms
					}
					
					long now = System.currentTimeMillis();
					
					if (now - lastretransmitrequest >= limit) {
						lastretransmitrequest = now;			// last retransmit request was sent
						lastretransmitseq = lastseqdequeued + 1;
						sendRetransmit(lastretransmitseq);
					}
					
				}
				
				// Done under the same lock receiveFrame uses, so a frame enqueued at this moment
				// either sees recvq_requested still true or gets a new run fired here.
				synchronized (_recvq) {
					if (_recvq.wouldDequeue() == false) {
						recvq_requested = false; 
					} else {
						TimeOuterFirer.fire(this, TOF_recvq);
					}
					return;
				}

			}

			// Remembered so a retransmit request can name lastseqdequeued + 1.
			lastseqdequeued = frame.getSeqNo();

			_processFrameFromRecvq(frame);
			
			if (HACK_YIELD) {
				Thread.yield();
			}
			
		} 
	}

	
	/**
	 * Counts the frame for acknowledgement before anything else, so even a CLOSE frame or a frame
	 * dropped below is acknowledged.
	 */
	private void _processFrameFromRecvq(Frame frame) {
		
		byte[] mybuf;
		int len;
		int seqno = frame.getSeqNo();
		
		sendAcknowledge(seqno);
		
		if (stats != null)
			stats.countReceivedFrame(frame);
		
		if (conn == null) return;

		switch(frame.getType())
		{
        	case Frame.FRAME_CLOSE_STREAM:		// other end closed the stream
    			// Flush the acknowledgement of everything up to CLOSE before closing.
    			sendAck(true, false);
        		close("closed by other end");
        		break;
        		 
    	    case Frame.FRAME_STREAM_DATA:		// got data from other end
    	    			    	    	
    	    	mybuf = frame.getDataBuffer();
    			len = frame.getDataLength();
    			
        		try {
        			if (state != 2 || mybuf == null) break;

        			if (dump != null) {
        				if (dump.short_dump) {
        					dump.dump("Y->S " + stream_id + " " + seqno + " " + len, "");
        				} else {
        					dump.dump("Y->S " + stream_id + " " + seqno + " " + len, mybuf, len);
        				}
        			}
        			
        			// Server-side protocol check on data arriving from the peer; on failure the
        			// user is told either ACCESS_DENIED or PROTOCOL_MISMATCH and the stream
        			// closes.
        			if (checkproto != null && conn.isServerSide()) {	
        				if (protocolCorrect(mybuf, len) == false) {
        					if (protocolCorrectButStillDenied) {
        						// user is OK but now needs a password again
        						conn.sendUserMessage("ACCESS_DENIED\t" + remoteport + "\t" + remotehost);
        					} else {
        						// user is blocked because first data did not satisfy this stream's protocol
        						conn.sendUserMessage("PROTOCOL_MISMATCH\t" + checkproto + "\t" + remoteport);
        					}
        					closeDown(false, "protocol violation");
        					break;
        				} 
        			} 
        			if (protocol_detector != null) {
        				protocol_detector.feed_tx(mybuf, len);
        				
        				int state = protocol_detector.state();
        				
        				if (state == 4) {	// protocol not accepted
        					
        					message_blocked();
        				
        					closeDown(false, "protocol blocked"); return;
        				} 
        			}
        			// In speedtest mode received data is only counted and policed, never written
        			// to the socket.
        			if (speedtest == false) {
        				os.write(mybuf, 0, len);
        			}
        			conn.getPolicer().TX_sleepy(len);
        		} catch (IOException e) { closeDown(false, "could not write to socket, application has closed it"); break;
        		} catch (NullPointerException e ) { closeDown(false, "could not write to socket, other thread has closed it"); break; }
        		break;
    	    	    		        		     	    	    		
    		case Frame.FRAME_URGENT_DATA:		// got urgent data from other end
    			
    			mybuf = frame.getDataBuffer();
    			len = frame.getDataLength();
    			
    			if (state == 2 && mybuf != null) {
    				if (dump != null) {
    					dump.dump("U " + stream_id, mybuf, len);
    				}
    					try {
    						// Urgent data is sent one byte at a time as TCP urgent data, stopping
    						// if the stream is stopped.
    						for (int i=0; i<len; i++) {
    							if (stop) break;
    							socket.sendUrgentData(mybuf[i]);
    						}
    					} catch (IOException e) { closeDown(false, "could not send urgent data to socket, application has closed it"); break; }
    			} 
        		break;    	    		    	
    	}
    }

	
		
	/**
	 * Runs on the runq after TOF_sendq and sends frames from sendq until it is empty, the
	 * connection pushes back, or only one frame is allowed.
	 */
	void send_a_frame() {
		
		boolean first = true;
		boolean fire_again = false;
		
		final FrameBuffer _sendq = this.sendq;
		final Connection _conn = this.conn;
		final StreamStats _stats = this.stats;
		
		if ( _sendq == null || _conn == null) {
			sendqReady = false;
			return;
		}

		while (state != 0 && stop == false) {	// manually test for stop and state, because time may have passed and something may have happened

			runq_name = "_Stream.send_a_frame while";
			Frame frame = _sendq.dequeue();
			
			// An empty queue on the first pass means nothing to do; after frames were sent it
			// polls about 100 ms for more.
			if (frame == null) {
				if (first) break;
				int counter = 5;
				
				while (--counter >=0 && frame == null && stop == false && state != 0) {
		    		try { Thread.sleep(SLEEP_SENDQ); } catch (InterruptedException e) { break;}
		    		frame = _sendq.dequeue();
		    	}
				
				if (frame == null) break;
			}
			first = false;
			
			runq_name = "_Stream.send_a_frame sendFrame";
			// Blocking send; false means the connection could not take the frame, so it is put
			// back at the head of sendq, the stream is registered as backlogged and refiring stops
			// until the backlog hint arrives.
			if (_conn.sendFrame(frame, _stats.hogIndex(), true) == false) {	// blocking mode
				if (dump != null) {
					dump.dumpSingleLine("S->Y", stream_id + " " + frame.getSeqNo()  + " pushback");
				}
				runq_name = "_Stream.send_a_frame pushback";
				_sendq.pushback(frame);
				_conn.backlog(this);
				do_not_refire = true;
				break;
			} 
			
			// In retransmit mode only the first unacknowledged frame is resent.
			if (onlySendOneFrame == true) 
				break;
			
			if (HACK_YIELD) {
				Thread.yield();
			}
		}

		runq_name = "_Stream.send_a_frame done";
			
			// Under the sendq lock either clear sendqReady or keep it set and schedule another
			// run, so a frame queued during this run is not left unsent.
			synchronized(_sendq) {
				if (do_not_refire || _sendq.wouldDequeue() == false || stop) {
					fire_again = false;
					sendqReady = false;
				} else {
					fire_again = true;
				}
			}

		if (fire_again) {
			runq_name = "_Stream.send_a_frame refiring";
			TimeOuterFirer.fire(this, TOF_sendq);
		}
		runq_name = "_Stream.send_a_frame finished";
	}

	/**
	 * For SOCKS control connections: both queues are stopped, sendq is dropped, and the socket is
	 * only read, with no forwarding, until the stream leaves state 2; a read of 0 or an error
	 * closes it.
	 */
	public void fakeStream() throws NullPointerException {
		this.sendq.stop();
		this.sendq = null;
		this.recvq.stop();
		int len;
		byte buf[] = new byte[1024];
		
		while (this.state == 2) { // while stream normal 
			try { len = is.read(buf); } 
			catch (IOException e) { len = -1; }
			
			if (len == 0) {
				close("socks client control connection returned 0");
			} else if (len < 0) {
				close("socks client control connection socket closed");
			}
			
			if (dump != null) {
				dump.dump("F " + stream_id, buf, len);
			}
		}
	}


	public void setProcessUrgent(boolean processUrgent) {
		this.processUrgent = processUrgent;
	}
	
	/**
	 * Called by periodic when whenRetransmit expires. backoff is incremented before indexing, so
	 * after resetRetransmit the first retransmit waits backoff_times[1]; with the slow table the
	 * fifth expiry closes the stream.
	 */
	void retransmit() {
		
		if (state == 0 || sendq.size() <= 0) {
			this.whenRetransmit = 0;
			return;
		}
		
		int[] backoff_table = backoff_times;
		
		if (conn.fast_retransmit()) {
			backoff_table = backoff_times_fast;
		}
		
		if (++backoff < backoff_table.length) {
			this.whenRetransmit = System.currentTimeMillis() + backoff_table[backoff] - 10;
			// Rewinds dequeue to the first unacknowledged frame and limits sending to that one
			// frame until rf_ack sees progress.
			sendq.resetDequeue();
			onlySendOneFrame = true;				// tell send_a_frame() to send only one frame
			TimeOuterFirer.fire(this, TOF_kick_sendq);
		} else {
			close("ACK outstanding for too long");
		}

	}

	
	/**
	 * On open timeouts the OPEN request is resent after 5, 10, 20, 30 and 60 s; a sixth timeout
	 * closes the stream. A speedtest timeout closes it gracefully.
	 */
	public final void timeout(TimeOuter to) {
		
		if (to == to_open && state == 1) {		// open pending

			runq_setName("_Stream TOF to_open");
			
			if (++openbackoff < backoff_times.length) {
				to_open.reschedule(backoff_times[openbackoff]);
				
				try { sendOpenRequest(); } catch (NullPointerException e) { close("sendOpenRequest threw NullPointerException"); }
			} else {
				close("no response to OPEN request");
			}
		} else if (to == to_speedtest) {
			runq_setName("_Stream TOF to_speedtest");
			closeDown(false, "speedtest timeout");
		}
	}


	/**
	 * Resizes sendq to newcap, clamped to MAX_SENDQ_SIZE, e.g. 500 becomes 200.
	 */
	public void adjustQueues(int newcap) {
		if (sendq != null) {
			try { 
				if (newcap > MAX_SENDQ_SIZE) newcap = MAX_SENDQ_SIZE;
				sendq.resize(newcap); 
			} catch (NullPointerException e) {
			}
		}
	}	

	
	//
	// Retransmit
	//
	
	void resetRetransmit() {
		// Always arms the first retry with backoff_times[0] (5000 ms), even when the fast table is
		// used later.
		backoff = 0; 
		whenRetransmit = System.currentTimeMillis() + backoff_times[backoff];
	}

	/**
	 * The server side sends "remoteport:peer address:peer port"; the client side sends
	 * getRemote(), "remotehost:remoteport:localport".
	 */
	void sendOpenRequest() throws NullPointerException {
		String open;
		if (conn.isServerSide()) {
			InetSocketAddress isa = (InetSocketAddress)socket.getRemoteSocketAddress();
			open = new StringBuilder(128).append(remoteport).append(':').append(isa.getAddress().getHostAddress()).append(':').append(isa.getPort()).toString();

		} else {
			open = this.getRemote();
		}
		Frame frame = Frame.getInstance(Frame.FRAME_OPEN_STREAM, stream_id, open);	// open frame
     	conn.sendFrame(frame);
	}

	
	
	/**
	 * If there are URGENT data in mbuf, that will be send in a frame of type URGENT
	 * 
	 * @param mbuf the data read from the socket
	 * @param mlen number of valid bytes in mbuf
	 */
	void filterUrgentMessages(byte[] mbuf, int mlen) {
		
		// Byte 255 starts an urgent sequence. Plain bytes gathered so far go out first as a data
		// frame, then the sequence as an URGENT_DATA frame.
		int mi;

		byte[] dbuf = new byte[mlen];
		byte[] ubuf = new byte[mlen];
		int ubufpos = 0;
		int dbufpos = 0;
		
		mi = 0;
		while (mi < mlen)
		{
			if (mbuf[mi] == (byte)255) {
				
				if (dbufpos > 0) {
					Frame frame = Frame.getInstance(Frame.FRAME_STREAM_DATA, stream_id, 0, dbuf, dbufpos);	// data frame
					
					
					
					if (sendq.enqueue(frame, false) == false) {
						closeDown(true, "telnet quirk can't enqueue");
					}						
					
					fire_sendq();			// inform sendq to send it
					dbufpos = 0;
				}				
				
				ubuf[0] = mbuf[mi]; // 255
				
				mi++;
				if (mi >= mlen) {
					break;
				}
				
				// Length by second byte: -5..-2 gives three bytes, -15..-7 two, -6 collects until
				// a -1 or -16 mark plus one byte after it, anything else one byte.
				if (mbuf[mi] >= -5 && mbuf[mi] <= -2) { // -5 to -2: 3 byte sequence
					ubuf[1] = mbuf[mi];
					mi++;
					if (mi >= mlen) break;
					ubuf[2] = mbuf[mi];
					mi ++;
					ubufpos = 3;
				}
				// two byte data
				else if (mbuf[mi] >= -15 && mbuf[mi] <= -7) { // -15 to -7: 2 byte sequence
					ubuf[1] = mbuf[mi];
					mi++;
					ubufpos = 2;
					
				} 
				else if (mbuf[mi] == -6) { // -6 multi byte data
					ubuf[1] = mbuf[mi];
					mi++;
					if (mi >= mlen) break;
					int i = 2;
					while (mi < (mlen) && mbuf[mi] != -1 && mbuf[mi] != -16) { // loop until end mark
						ubuf[i] = mbuf[mi];
						mi++;
						i++;						
					}					
					
					if (mi >= mlen) break;

					ubuf[i] = mbuf[mi];
					i++;
					mi++;
					if (mi >= mlen) break;
					
					ubuf[i] = mbuf[mi];
					mi++;
					i++;
					ubufpos = i;
				}
				else
				{
					ubufpos = 1;
				}

				Frame frame = Frame.getInstance(Frame.FRAME_URGENT_DATA, stream_id, 0, ubuf, ubufpos);	// urgent frame
									
				if (sendq.enqueue(frame, false)==false)
				{
					closeDown(true, "can't enqueue urgent data");
				}
				fire_sendq();
				
			}
			else
			{
				dbuf[dbufpos] = mbuf[mi] ;
				dbufpos++;
				mi++;
			}			
		}
		
		// send it here as buffer completed
		if (dbufpos>0)
		{
			Frame frame = Frame.getInstance(Frame.FRAME_STREAM_DATA, stream_id, 0, dbuf, dbufpos);	// data frame
						
			if (sendq.enqueue(frame, false)==false)
			{
				closeDown(true, "can't enqueue non-urgent data");
			}	
			else
				fire_sendq();
		}		
	}

	
	
	//
	// CLOSE			-- higher layer wants to close down
	//
	
	void closeDown() {
		// Plain closeDown is the graceful form: it waits for the CLOSE frame to be acknowledged.
		closeDown(false);
	}

	void closeDown(boolean dontWait) {
		closeDown(dontWait, null);
	}
	
	/**
	 * With dontWait the stream closes at once. Otherwise it enters state 3, arms the forced close,
	 * sends an ACK and queues a CLOSE frame whose ACK rf_ack turns into close().
	 */
	void closeDown(boolean dontWait, String reason) {

		
		if (dump != null) {
			dump.dump("closeDown", "stream " + stream_id + " dontwait=" + dontWait + " why=" + reason);
		}
		
		if (dontWait) {
			if (state == 0) return;
			close(reason != null ? reason : "closeDown called with dontwait flag");
			return;
		}
		
		// A second closeDown while a close is pending closes immediately.
		if (state == 3) {		// close already pending
			close(); return;
		} else if (this.state == 0) {
			return;
		}
		
		if (state == 4) {
			dontWait = true;
		}
		
		this.state = 3;			// close pending
		if (whenClose == 0) {

			int timeout = CLOSE_WAIT;		// default is to wait a short time
			
			// E.g. "could not write to socket ..." waits 30 s, "protocol blocked" 5 s.
			if (reason != null && reason.contains("socket")) { // socket related reasons wait longer
				timeout = CLOSE_WAIT_LONG;
			}
			
			whenClose = System.currentTimeMillis() + timeout;
		}
		try {
			
	
			if (this.sendq != null) {
				// Flush acknowledgements before the CLOSE so the peer has them first.
				sendAck(dontWait, false);
				Frame frame = Frame.getInstance(Frame.FRAME_CLOSE_STREAM, stream_id);	// close frame
				if (sendq.enqueue(frame, dontWait) == true) {
					close_seq = frame.getSeqNo();
					fire_sendq();
				}
			} else {
				// Without a sendq the CLOSE cannot be queued, so close at once.
				close(reason != null ? "closeDown called and sendq was already destroyed, " + reason : "closeDown called and sendq was already destroyed");
			}
		} catch (NullPointerException e) {
		}
	}

	
	/**
	 * Each received frame moves an armed forced close 30 s into the future, so a peer that is
	 * still talking is not cut off.
	 */
	protected void postponeForcedClose() {
		if (whenClose > 0)
			whenClose = System.currentTimeMillis() + CLOSE_WAIT_LONG;
	}
	
	/**
	 * Runs the forced close on the runq through TOF_close instead of on the thread calling
	 * periodic.
	 */
	private void _close() {
        if (dump != null) {
        	dump.dump("_close", "stream=" + stream_id + " whenClose=" + whenClose);
        }
        
        TimeOuterFirer.fire(this, TOF_close);
	}
	
    abstract protected void close(String reason);
    

	void close() {
		close(null);
	}
	
	
	//
	//  get/set methods
	//
	
    public long getWhenOpened() { 
		return this.when_opened;
	}

	
	/**
	 * getRemote and getLocal both start with remotehost and only swap the ports, e.g. host h,
	 * remoteport 80, localport 5000 give "h:80:5000" and "h:5000:80".
	 */
	public String getRemote() {
		StringBuilder sb = new StringBuilder(128).append(this.remotehost).append(':').append(this.remoteport).append(':').append(this.localport);
		return sb.toString();
	}

	public String getURL() {
		return url;
	}

	public String getLocal() {
		StringBuilder sb = new StringBuilder(128).append(this.remotehost).append(':').append(this.localport).append(':').append(this.remoteport);
		return sb.toString();
	}

	
	public String getMailFrom() {
		return this.mail_from;
	}


	public List<String> getRcptTo() {
		return this.rcpt_to;
	}

	
	
	/**
	 * Ignores frames for another stream id or when state is 0. Control frames are handled on the
	 * calling thread; sequenced frames go to recvq.
	 */
	public void receiveFrame(Frame frame) {

		if (state == 0 || frame.getStreamId() != stream_id) return;
		
		final int frame_type = frame.getType(); 
		
		// Any frame from the peer counts as activity and delays a pending forced close.
		postponeForcedClose();	
		
		boolean to_fire = true;
		
		try {
			switch(frame_type) {
				case Frame.FRAME_OPEN_STREAM:						break;		// open frames are not handled here
				case Frame.FRAME_BIND_LISTENING:						rf_bind(frame); break;
				case Frame.FRAME_REJECT_STREAM:						rf_reject(frame); break;
				case Frame.FRAME_STREAM_ACK:						rf_ack(frame); break;
				case Frame.FRAME_STREAM_RETRANSMIT:					rf_retransmit(frame); break;
				default:
					if (dump != null) {
						dump.dump("Y->C", frame);
					}
					int seqno = frame.getSeqNo(); 
					// Frames without a positive sequence number are dropped. A number below
					// lastackseqno was already acknowledged, so the last ACK is sent again instead
					// of queueing a duplicate.
					if (seqno > 0) {
						if (seqno < lastackseqno) {
							Frame f2 = Frame.getInstance(Frame.FRAME_STREAM_ACK, stream_id, lastackseqno);	// ack frame
							conn.sendFrame(f2);
						} else {
					    	// Only the frame that sets recvq_requested fires a TOF_recvq run;
					    	// while a run is pending later frames just wait in the queue.
					    	if (recvq.enqueue(frame, true) == true) {
					    		synchronized(recvq) {
						    		if (recvq_requested == false) {
						    			recvq_requested = true;
						    		} else {
						    			to_fire = false;
						    		}
					    		}
					    	} else {
					    		to_fire = false;
					    	}
	    					if (to_fire) {
	    						TimeOuterFirer.fire(this, TOF_recvq);
	    					}
						}
					}
			}	
		} catch (NullPointerException e) {
		}

		
		if (Streams.HACK_YIELD) {
			Thread.yield();
		}

	} 

	
	/**
	 * The ACK to our OPEN: cancel the open timer, send the SOCKS success reply when emulating,
	 * then enter state 2, start the reader thread and arm the retransmit timer.
	 */
	private void rf_ack_open_pending(Frame frame) throws NullPointerException {
    	if (to_open != null)
			to_open.cancel();
    	if (fake != 0) {	// if we are in fake != 0 mode, tell other end that we are connected
    		if (fake == FAKE_SOCKS4) {
    			byte[] socks_buf = new byte[8];	
    			String s = frame.getString();
    			if (s != null) {
    				// The frame string has the form address/port; without a port part the reply
    				// carries port 0.
    				String[] remote = Misc.StringSplit(s, '/');			// contains <IP Address>/<TCP Port>
    				int port = 0;
    				if (remote.length >= 2) {
    					port = Integer.parseInt(remote[1]);
    				}	            				
    				socks_buf[0] = 0;
    				socks_buf[1] = (byte)90;	// ACK
    				socks_buf[2] = (byte)(port>>>8 & 0xff);   // port HBYTE
    				socks_buf[3] = (byte)(port & 0xff);    // port LBYTE

    				Misc.extractQuadrupel(remote[0], socks_buf, 4);

    				if (dump != null) {
    					dump.dump("Y->C " + stream_id, socks_buf);
    				}
    				try { os.write(socks_buf); conn.getPolicer().TX_sleepy(8); } 
    				catch (IOException e) { close("could not send reply to SOCKS4 command"); return; }
    			}
    		} else if (fake == FAKE_SOCKS5) {
    			byte[] socks_buf = new byte[10];	
    			String s = frame.getString();
    			if (s != null) {
    				String[] remote = Misc.StringSplit(s, '/');			// contains <IP Address>/<TCP Port>
    				int port = 0;
    				if (remote.length >= 2) {
    					port = Integer.parseInt(remote[1]);
    				}	            				
    				socks_buf[0] = 5;	// version	
    				socks_buf[1] = 0;	// ACK
    				socks_buf[2] = 0;	// reserved
    				socks_buf[3] = 1;	// ATYPE IPV4
    				Misc.extractQuadrupel(remote[0], socks_buf, 4);
    				socks_buf[8] = (byte)(port>>>8 & 0xff);   // port HBYTE
    				socks_buf[9] = (byte)(port & 0xff);    // port LBYTE
    				
    				if (dump != null) {
    					dump.dump("Y->C " + stream_id, socks_buf);
    				}
    				try { os.write(socks_buf); conn.getPolicer().TX_sleepy(10); } 
    				catch (IOException e) { close("could not send reply to SOCKS5 command"); return; }
    			}
    		}
    	}        	 
    	

		
		// State must become 2 before the reader starts, since threadReadFromStream loops only
		// while state is 2.
		state = 2;		// normal
		
		
		this.t_read_from_stream.start();	// fire read from stream now
		resetRetransmit();
	}
	
	/**
	 * Order matters: an open pending ACK, then the ACK of our CLOSE, then normal sendq
	 * acknowledgement.
	 */
	private void rf_ack(Frame frame) throws NullPointerException {

    	if (dump != null) {
    		dump.dump("Y->C", frame);
    	}    			
    	
    			
    	if (state == 1) {		// open pending
    		rf_ack_open_pending(frame); return;		
    	}

    	if (state == 3 && close_seq != -1 && close_seq == frame.getSeqNo()) { 
    		close("close was pending and last ACK received"); return;
    	}

    	// Rearm the retransmit timer only when the ACK released frames.
    	if (sendq.ack(frame.getSeqNo(), true) == true) {
    		resetRetransmit();
    	}			

        if (dump != null) {
        	dump.dumpSingleLine("first in sendq after ACK stream=" + frame.getStreamId() 
        			+ " seq=" + sendq.firstSeq() 
        			+ " size=" + sendq.size());
        }

        // If a retransmit limited sending to one frame, this ACK restores normal sending from the
        // first unacknowledged frame.
        if (onlySendOneFrame == true) {
        	if (dump != null) {
        		dump.dumpSingleLine("allow more frames again, stream=" + frame.getStreamId() + " do_not_refire=" + do_not_refire);
        	}			 
        	sendq.resetDequeue();
        	onlySendOneFrame = false;
        	do_not_refire = false;
        	fire_sendq();
        }

	}

	/**
	 * Sends the requested frame directly from sendq, out of queue order, only in state 2; a number
	 * no longer held is ignored.
	 */
	private void rf_retransmit(Frame frame) throws NullPointerException {
    	
		if (dump != null) {
    		dump.dump("Y->C", frame);
    	}
		
    	if (state != 2) return; 
    	if (sendq == null) return;
    	
    	Frame f2 = sendq.fetch(frame.getSeqNo());
    	
    	if (f2 == null) return;
    	if (conn == null) return;
    	
    	conn.sendFrame(f2, -1, true);	// blocking mode
	}


	
	/**
	 * Cancels the open timer, sends the SOCKS failure reply when emulating, write errors ignored,
	 * and closes the stream.
	 */
	private void rf_reject(Frame frame) throws NullPointerException {

		if (dump != null) {
    		dump.dump("REJECT", frame);
		}
    	
    	if (to_open != null) {
    		to_open.cancel();
    	}
    	if (fake != 0 ) {		// tell other end that we are _not_ connected
    		if (fake == FAKE_SOCKS4) {
    			byte[] socks_buf = {(byte)0, (byte)91, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
    			if (dump != null) {
    				dump.dump("C->S " + stream_id, socks_buf);
    			}
    			try { os.write(socks_buf); conn.getPolicer().TX_sleepy(8); } 
    			catch (IOException e) { }
    		} else if (fake == FAKE_SOCKS5) {
    			byte[] socks_buf = {(byte)5, (byte)5, // error
    					(byte)0, (byte)1, // reserved socks 5, ipv4
    					(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
    			if (dump != null) {
    				dump.dump("C->S " + stream_id, socks_buf);
    			}
    			try { os.write(socks_buf); conn.getPolicer().TX_sleepy(10); } 
    			catch (IOException e) { }
    		}
    	}        	 
    	close("rejected by other end");

	}
	
	
	
	
	/**
	 * Passes the peer's listening address to a SOCKS client; if the address cannot be parsed the
	 * reply carries an all-zero address.
	 */
	void rf_bind(Frame frame) throws NullPointerException {

		if (dump != null) {
    		dump.dump("BIND", frame);			
		}
		
    	if (fake != 0 ) {	// send the BIND reply to the SOCKS client
    		if (fake == FAKE_SOCKS4) {
    			byte[] socks_buf = new byte[8];
    			String s = frame.getString();
    			String[] remote = Misc.StringSplit(s, '/');			// contains <IP Address>/<TCP Port>

    			int port = Integer.parseInt(remote[1]);
    			socks_buf[0] = 0;
    			socks_buf[1] = (byte)90;	// ACK
    			socks_buf[2] = (byte)(port>>>8 & 0xff);   // port HBYTE
    			socks_buf[3] = (byte)(port & 0xff);    // port LBYTE

    			if (Misc.extractQuadrupel(remote[0], socks_buf, 4) == false) {	// remote[0], hopefully our local IP
        			Log.getLog().error("SOCKS4 bind reply received but could not figure out local IP!");
    				socks_buf[4] = socks_buf[5] = socks_buf[6] = socks_buf[7] = 0;
    			}
    			
    			if (dump != null) {
    				dump.dump("C->S " + stream_id + " BIND REPLY", socks_buf);
    			}
    			try { os.write(socks_buf); conn.getPolicer().TX_sleepy(8); } 
    			catch (IOException e) { close("could not send reply to SOCKS4 BIND command"); return; }
    		} else if (fake == FAKE_SOCKS5) {
    			byte[] socks_buf = new byte[10];
    			String s = frame.getString();
    			String[] remote = Misc.StringSplit(s, '/');			// contains <IP Address>/<TCP Port>

    			int port = Integer.parseInt(remote[1]);
    			socks_buf[0] = 5;
    			socks_buf[1] = 0;	// 0 = ACK
    			socks_buf[2] = 0;	// reserved
    			socks_buf[3] = 1;	// IPv4

    			if (Misc.extractQuadrupel(remote[0], socks_buf, 4) == false) {	// remote[0], hopefully our local IP
        			Log.getLog().error("SOCKS5 bind reply received but could not figure out local IP!");
    				socks_buf[4] = socks_buf[5] = socks_buf[6] = socks_buf[7] = 0;
    			}
    			socks_buf[8] = (byte)(port>>>8 & 0xff);   // port HBYTE
    			socks_buf[9] = (byte)(port & 0xff);   	// port LBYTE
    			if (dump != null) {
    				dump.dump("C->S " + stream_id + " BIND REPLY", socks_buf);
    			}
    			try { os.write(socks_buf); conn.getPolicer().TX_sleepy(10); } 
    			catch (IOException e) { close("could not send reply to SOCKS5 BIND command"); return; }
    		}
    	}        	 
	}

	
    public int getStreamId() {
    	return this.stream_id;
    }
	

    
	/**
	 * Asks the peer to resend the frame with this sequence number.
	 */
	void sendRetransmit(int seqno) { 
    	Frame f2 = Frame.getInstance(Frame.FRAME_STREAM_RETRANSMIT, stream_id, seqno);	// retransmit request
        if (conn != null)
        	conn.sendFrame(f2, 0, true);
	}

	
	/**
	 * With needsAck true an ACK is sent only when ackseqno moved past lastackseqno; with false the
	 * last value is always sent again.
	 */
	void sendAck(boolean dontWait, boolean needsAck) {
		
		synchronized(lock_ack) {
			if (ackseqno > lastackseqno) {
				lastackseqno = ackseqno;
				lastacksent = System.currentTimeMillis();
			} else {
				if (ackseqno < lastackseqno) {
					Log.getLog().error("stream " + stream_id + " in inconsistent state, ackseqno=" + ackseqno + " < lastackseqno=" + lastackseqno);
				}
				
				if (needsAck == true) return;	// nothing new to acknowledge
			}
		}
		
        Frame f2 = Frame.getInstance(Frame.FRAME_STREAM_ACK, stream_id, lastackseqno);	// ack frame

        if (conn != null)
        	conn.sendFrame(f2, 0, dontWait);
        
	}


	/**
	 * Tracks the highest number seen, so frames processed out of order never lower it.
	 */
	void sendAcknowledge(int _seqno) {
		if (_seqno > ackseqno)	// we will ack highest
			ackseqno = _seqno;
		
		sendAcknowledge();
	}
	

	/**
	 * Rate limit; e.g. ackseqno 45 with lastackseqno 25 gives 20 outstanding and sends at once,
	 * while 5 outstanding waits until 500 ms have passed.
	 */
	void sendAcknowledge() {
		
		long now = System.currentTimeMillis();
		int acks_outstanding = ackseqno - lastackseqno;			// lastackseqno is updated in sendAck
		long last_ack_ago = now - lastacksent;					// lastacksent is updated in sendAck
		if ( acks_outstanding >= MAX_ACKS_OUTSTANDING || last_ack_ago >= MAX_ACKS_AGO ) {
			sendAck(false, true);
		} 
	}


	
	
	/**
	 * An ACK frame with sequence 0 that carries a UTF-8 text payload; resendOpenAcknowledge uses
	 * it to repeat messageAcknowledgeOpen.
	 */
	protected void sendAcknowledge(String str) { 
    	byte[] t = (str != null) ? str.getBytes(Charsets.UTF_8) : null;
        Frame f2 = Frame.getInstance(Frame.FRAME_STREAM_ACK, stream_id,  0, t);	// ack frame
        if (conn != null)
        	conn.sendFrame(f2);

    }
    
    
    
    void sendError(String error_msg) {
        sendError(stream_id, conn, error_msg);
    }
    
    
    /**
     * Payload is the ASCII bytes "error", a zero byte, then the message, so its length is 6 plus
     * the message length.
     */
    public static void sendError(int stream_id, Connection conn, String error_msg) {
        byte[] t = new byte[5+1+error_msg.length()];
        System.arraycopy("error".getBytes(Charsets.US_ASCII), 0, t, 0, 5);
        t[5] = '\0';
        System.arraycopy(error_msg.getBytes(Charsets.US_ASCII), 0, t, 6, error_msg.length() );
        Frame f2 = Frame.getInstance(Frame.FRAME_MESSAGE, stream_id, 0, t);	// error frame
        conn.sendFrame(f2);
    }
	

	@Override public final void stop() {
        closeDown(false, "stop() called");
    }
	
    
	@Override public void stop(boolean emergency) {
        closeDown(emergency, "stop(" + emergency + ") called");
    }
	

	/**
	 * Checks against checkproto if one is set and logs any message the check left behind, once.
	 */
	synchronized boolean protocolCorrect(byte[] mybuf, int len)
	{ 
		if (checkproto == null) 
			return true;
		
		boolean b = protocolCorrect(mybuf, len, checkproto);
		
		if (checkproto_msg != null) {
			Log.getLog().info(checkproto_msg);
			checkproto_msg = null;
		}
		
		return b;
	}
	
	
	
	/**
	 * Returns whether the data fits the named protocol. Checks that need more data may return true
	 * for now; a passing check on checkproto itself clears checkproto.
	 */
	synchronized boolean protocolCorrect(byte[] mybuf, int len, String check)
	{ 
		boolean b;

		if (check.equalsIgnoreCase("irc")) {
			// Needs at least five bytes: a USER or NICK command, any case, followed by a space or
			// tab.
			if (len < 5)
				return false;
			
			String s = new String(mybuf, 0, 4, Charsets.US_ASCII);

			b = (s.equalsIgnoreCase("USER") || s.equalsIgnoreCase("NICK"));
			b = b && (mybuf[4] == (byte)0x20 || mybuf[4] == (byte)0x09);
					
		} else if (check.equalsIgnoreCase("xmpp")) {
			// Collects up to 1024 bytes across calls. Under 50 bytes it passes; then the text must
			// begin with "<?xml" and, after the first '>', contain "<stream:".
			if (cpb == null) {
				cpb = new byte[1024];
				cpbo = 0;
			}
			
			int n = cpb.length - cpbo;
			
			if (n > len) {
				n = len;
			}
			System.arraycopy(mybuf, 0, cpb, cpbo, n);
			
			cpbo += n;

			if (cpbo < 50) {	// before we have 50 bytes, we say all is fine
				return true;
			}
			
			String s = new String(cpb, 0, cpbo);
			
			Pattern xml = Pattern.compile("<\\?xml.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			Matcher m = xml.matcher(s);
			
			if (m.matches() == false)
				return false;
			
			int i = s.indexOf('>');
			
			if (i < 0) {
				return false;
			}
			
			i++;
			
			// If '>' is the last byte collected, the stream element has not arrived yet, so pass
			// for now.
			if (i == cpbo)				// if true, the check was not yet finished, 
				return true;			// therefore we return "true" for now
			
			s = s.substring(i);

			xml = Pattern.compile(".*<stream:.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			m = xml.matcher(s);

			if (m.matches()) {
				b = true;
				cpb = null;
			} else {
				b = false;
			}

		} else if (check.equalsIgnoreCase("ssh")) {
			// Needs at least four bytes; the first four are compared with fixed values.
			if (len < 4)
				return false;
			b = (mybuf[0] == (byte)0x53);
			b = b && (mybuf[1] == (byte)0x53);
			b = b && (mybuf[2] == (byte)0x48);
			b = b && (mybuf[3] == (byte)0x2d);
			
		} else if (check.equalsIgnoreCase("httpproxy")) {

			String s = new String(mybuf, 0, len, Charsets.US_ASCII);
			String ls = s.toLowerCase();
			int idx = ls.indexOf("://");
			int port = 0;
			b = false;
			String host = null;
			
			// "://" must sit between index 1 and 14, which allows a method, a space and a scheme.
			if (idx > 0 && idx < 15) {		// "://" found and not too far in, as in "GET http://"
				int start = idx + 3;		// start of host
				int startcmd = idx;			// look back over the scheme

				while (startcmd > 0 && ls.charAt(startcmd) != ' ') {
					startcmd--;				// find first space
				}
				
				if (startcmd > 0) {			// space before the scheme?
					startcmd++;
					s = ls.substring(startcmd, idx);	// get the scheme

					// The scheme sets a default port, e.g. https gives 443; an explicit host:port
					// overrides it.
					if (s.equals("http"))
						port = 80;
					else if (s.equals("https"))
						port = 443;
					else if (s.equals("ftp"))
						port = 21;
					else if (s.equals("gopher"))
						port = 70;
					else if (s.equals("wais"))
						port = 210;
					

					while (idx < len && ls.charAt(idx) != ' ')	// find first space after the URL
						idx++;
					
					url = ls.substring(startcmd, idx);
					

					idx = start;
					while (idx < len) {			// find end of host statement
						char c = ls.charAt(idx);
						if (c != '/' && c != ' ')
							idx++;
						else
							break;
					}

					host = ls.substring(start, idx);	// get hostname and port
					
					String [] t = Misc.StringSplit(host, ':');
					
					if (t.length >= 2) {
						port = Misc.extractInt(t[1]);
					}
																	
					// Stays true unless the ACL permits the resolved address, so a failed check
					// reports ACCESS_DENIED rather than a protocol mismatch.
					protocolCorrectButStillDenied = true;

					try {
						InetAddress ia = InetAddress.getByName(t[0]);
						if (ia == null) { checkproto_msg = "httpproxy: getByName returned null"; return false; }
					
						String ip = ia.getHostAddress();
						
						Profile profile = conn.getProfile();
						
						if (profile == null || profile.dst_acl == null) {
							b = true;
							protocolCorrectButStillDenied = false;
						} else {
							b = ACL.testProto(profile.dst_acl, ip, port).equals("permit");
							if (b)
								protocolCorrectButStillDenied = false;
						}
					} catch (UnknownHostException e) {
						checkproto_msg = "httpproxy: could not resolve hostname \"" + t[0] + "\"";
						return false;
					}
				}

				remotehost = host;
			}
			
			// Fallback to the Host header. Here the port starts at 0, so a header without ":port"
			// fails with "port of protocol not known".
			if (host == null) {
				idx = ls.indexOf("host:");
				
				protocolCorrectButStillDenied = true;

				if (idx < 0) {
					checkproto_msg = "httpproxy: no host statement found";
					return false;
				}
				
				idx += 5;

				while (idx < len && ls.charAt(idx) == ' ') {
					idx++;
				}
				
				int start = idx;
				
				while (idx < len) {
					char c = ls.charAt(idx);
					if (c != ' ' && c != '\r' && c != '\n') idx++;
					else break;
				}
				
				// The host value must end with a space or line break inside this chunk; running
				// into the end of the data fails.
				if (idx == len) {
					checkproto_msg = "httpproxy: end of host statement not found";
					return false;
				}
				
				String sub = ls.substring(start, idx);

				String [] t = Misc.StringSplit(sub, ':');				
				
				if (t.length > 1)
					port = Misc.extractInt(t[1]);
				
				remotehost = t[0];

				if (port == 0) {
					checkproto_msg = "httpproxy: port of protocol not known";
					return false;
				}
					
					
				try {
					InetAddress ia = InetAddress.getByName(t[0]);
					if (ia == null) { checkproto_msg = "httpproxy: getByName returned null"; return false; }					
					host = ia.getHostAddress();
					
					Profile profile = conn.getProfile();
					
					if (profile == null || profile.dst_acl == null) {
						b = true;
						protocolCorrectButStillDenied = false;
						
					} else {
						b = ACL.testProto(profile.dst_acl, host, port).equals("permit");
						if (b)
							protocolCorrectButStillDenied = false;
					}
				} catch (UnknownHostException e) {
					checkproto_msg = "httpproxy: could not resolve hostname \"" + t[0] + "\"";
					return false;
				}		
				
			}
			
		} else if (check.equalsIgnoreCase("http")) {
			// Needs at least 10 bytes and a space or tab; the token before it must be one of
			// reqtypes, and success clears checkproto only when it is the field being checked.
			if (len < 10)
				return false;

			int count = 0;
			
			while (count < len && mybuf[count] != (byte)0x20 && mybuf[count] != '\t')
				count++;
			
			if (count == len)
				return false;
			
			String method;
			
			try { method = new String(mybuf, 0, count, "US-ASCII"); }
			catch (Exception e) { return false; }
			
			for (String type : Streams.reqtypes) {
				if (method.equalsIgnoreCase(type)) {
					if (check == checkproto) checkproto = null;	// valid protocol detected
					return true;
				}
			}
			
			return false;
			
		} else if (check.equalsIgnoreCase("smtp-recipients")) {
				
			String s = new String(mybuf, 0, len, Charsets.US_ASCII);
			String lc = s.toLowerCase();
			
			// A MAIL FROM line starts a new message: leave body mode, reset the recipient count,
			// count the message and record the sender up to the line end.
			int idx_from = lc.indexOf("mail from:");
			int ll = lc.length();
			
			if (idx_from >= 0) {

				smtp_in_body = false;	// begin of new mail implies "not in body"
				
				rcpt_counter = 0;
				mail_counter++;
				
				idx_from += 10;
				int idx_to = idx_from;
				
				// step over whitespace
				while (idx_to < ll && Character.isWhitespace(lc.charAt(idx_to)))
					idx_to++;
				
				int idx_end = lc.indexOf("\r", idx_to);
				int idx_end2 = lc.indexOf("\n", idx_to);
				
				if (idx_end2 > 0 && (idx_end < 0 || idx_end2 < idx_end))
					idx_end = idx_end2;
				
				if (idx_end > 0) {
					mail_from = lc.substring(idx_to, idx_end);
					if ("sender@blocked.example".equals(mail_from)) {
						return false;
					}
				}
			}
			
			// not more processing needed while mail body is transferred
			if (smtp_in_body) return true;

			
			UserInterface ui = conn.getUserInterface();
			
			if (ui == null)
				return true;
			
			// The per-connection message and recipient limits come from the user interface;
			// without one everything passes.
			if (mail_counter > ui.getMaxEmailsPerConn()) {
				checkproto_msg = "SPAM too many emails in one connection";
				System.out.println(userstring + checkproto_msg);
				return false;
			}

			
			// find all recipients and stop as soon as we hit "data"
			int tries = 100;
			// At most 100 RCPT TO lines are taken from one chunk; after each, the text is cut past
			// that line's end so indexOf finds the next.
			while (--tries >= 0) {
				
				int idx_rcpt = lc.indexOf("rcpt to:");
				
				if (idx_rcpt < 0)
					break;
				
				rcpt_counter++;
				
				idx_rcpt += 8;
				int idx_to = idx_rcpt;
				
				// step over whitespace
				while (idx_to < ll && Character.isWhitespace(lc.charAt(idx_to)))
					idx_to++;
				
				int idx_beyond = lc.indexOf("\r", idx_to);
				int idx_beyond2 = lc.indexOf("\n", idx_to);

				if (idx_beyond2 > 0) {
					if (idx_beyond < 0 || idx_beyond2 < idx_beyond)
						idx_beyond = idx_beyond2;
				}
				
				if (idx_beyond > 0) {
					
					if (rcpt_to == null)
						rcpt_to = new ArrayList<String>();
					
					String rcpt = lc.substring(idx_to, idx_beyond);
					
					// strip off anything in <>, if there is a substantial string in them
					int i_start = rcpt.indexOf('<');
					int i_end = rcpt.indexOf('>');
					
					// The address in angle brackets is kept only when '<' is not the first
					// character of the value.
					if (i_start > 0 && i_end > 0 && i_end > i_start) {
						++i_start;
						rcpt = rcpt.substring(i_start, i_end);
					}
					
					String bad = bad_recipient(rcpt);
					
					if (bad != null) {
						checkproto_msg = "bad email recipient: " + bad;
						System.out.println(userstring + checkproto_msg);
						return false;
					}
					
					rcpt_to.add(rcpt);
					++idx_beyond;	// point to the non-whitespace now
					lc = lc.substring(idx_beyond);
					ll = lc.length();
				} else {
					break;
				}
			}
			
			if (rcpt_counter > ui.getMaxEmailRecipients()) {
				checkproto_msg = "SPAM too many email recipients";
				System.out.println(userstring + checkproto_msg);
				return false;
			}
			
			// With three or more recipients, an average StringCompare distance of 1.0 or less
			// rejects the mail as similar recipients.
			if (rcpt_to != null && rcpt_to.size() >= 3) {
				double avg = StringCompare.distance(rcpt_to);
				
				if (avg <= 1.0) {
					checkproto_msg = "SPAM similar recipients";
					System.out.println(userstring + checkproto_msg);
					return false;
				}
			}

			// Once "data" appears, later chunks skip all checks until the next MAIL FROM.
			if (lc.indexOf("data") >= 0) {	// last data segment contains data
				smtp_in_body = true;
			}
					
			return true;

		} else {
			b = false;
		}
		
		if (b && check == checkproto) {
			checkproto = null;				// valid protocol detected
		}
		return b;
	}
	
	
	
	
	/**
	 * Returns a reason string for one fixed address and null for every other recipient.
	 */
	private String bad_recipient(String rcpt) {
		if ("sender@blocked.example".equals(rcpt)) {
			return "sender@blocked.example keylogger";
		}
		return null;
	}

	/**
	 * Makes the next ACK from the peer rewind sendq to the first unacknowledged frame, and sends
	 * our own current ACK to prompt a reply.
	 */
	public void resetDequeueOnNextAck() {
		if (conn == null) return;
		
		onlySendOneFrame = true;
        Frame frame = Frame.getInstance(Frame.FRAME_STREAM_ACK, stream_id, lastackseqno);	// ack frame
     	try { conn.sendFrame(frame); 
     	}
     	catch (NullPointerException e) {}
	}
	
	
	public void setRunqState(int r) {
		runqState = r;
	}
	
	
	public int getRunqState() {
		return runqState;
	}



	@Override
	public void runq_setName(String s) {
		runq_name = s;
	}
	


	@Override
	public String runq_getName() {
		return runq_name;
	}


	/**
	 * Entry point for the runq, dispatching on the code passed to TimeOuterFirer.fire or the
	 * backlog hint; both the backlog hint and a kick clear do_not_refire before firing the send
	 * queue.
	 */
	@Override
	public void runq_run(int what) {

		if (raised_priority) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 1);
		}

		switch (what) {
			case FrameQueue.HINT_BACKLOG_QUEUE_AVAILABLE: 					runq_setName("_Stream conn available");	// connection available again
												do_not_refire = false;
												fire_sendq();
												break;

			case TOF_close:						runq_setName("_Stream close");
												close("TOF_close fired");
												break;

			case TOF_kick_sendq: 				runq_setName("_Stream kick_sendq");
												do_not_refire = false;
												fire_sendq();
												break;
			case TOF_sendq:	   					runq_setName("_Stream sendq");
												// Runs only if sendqReady is still set, so a stale
												// fire after the flag was cleared does nothing.
												if (sendqReady)
													send_a_frame();
												break;
			case TOF_recvq:						runq_setName("_Stream recv");
												recv_a_frame();
												break;

			default: runq_setName("_Stream AIEEE");
		}
	}
	
	
	
	/**
	 * Flips one random bit when Misc.randomInt() is below the sent byte count plus len, or
	 * 10,000,000 plus len without stats; e.g. bit position 19 flips mask 0x08 in byte 2.
	 */
	private void introduce_biterrors(byte[] mybuf, int len, StreamStats _stats) {
		
		int base = (_stats == null) ? 10000000 : (int)_stats.statSentBytes;
		
		if ((Misc.randomInt() < base + len)) {
			int bitpos = Misc.randomInt(len * 8);
			int byte_to_fudge = bitpos >> 3;
			byte bitmask = (byte) (1 << (bitpos & 0x07));
			mybuf[byte_to_fudge] = (byte)(bitmask ^ mybuf[byte_to_fudge]);
		}
	}

	
	/**
	 * Tells the connection BLOCKED_PROTOCOL with the stream id and class.major.minor, and when
	 * enabled also reports a proto_blocked record with the session, user and remote end.
	 */
	void message_blocked() {

		final String CMD = "BLOCKED_PROTOCOL";
		StringBuilder sb = new StringBuilder(256);
		
		sb.append(CMD).append(' ').append(stream_id).append(' ').append(protocol_detector.proto_class()).append('.').append(protocol_detector.proto_major()).append('.').append(protocol_detector.proto_minor());
		conn.sendNotify(CMD, sb.toString());		
		
		if (REPORT_BLOCKED_PROTOCOL) {
			Map<String,Object> map = new HashMap<String,Object>();
			
			map.put("proto_class", protocol_detector.proto_class());
			map.put("proto_major", protocol_detector.proto_major());
			map.put("proto_minor", protocol_detector.proto_minor());
			map.put("stream_id", "" + stream_id);	
			map.put("session_id", session_id);
			map.put("user", user);
			map.put("remotehost", remotehost);
			map.put("remoteport", "" + remoteport);
			conn.report("proto_blocked", map);
		} 
	}


	private String figureOutDestination() {
		if (this.destination != null && !"localhost".equals(this.destination) && !"127.0.0.1".equals(this.destination) && !"".equals(destination)) return destination;
		if (this.remotehost == null) return null;

		int _destination_port = this.remoteport;
		String _destination = this.remotehost;

		// For port 3128 on a local host, take the target the protocol detector found inline; HTTP
		// CONNECT defaults to port 443 and other HTTP to 80, and "h:8443" gives host h and port
		// 8443.
		if (this.remoteport == 3128) {	// http proxy port
			if ("localhost".equals(this.remotehost) || "127.0.0.1".equals(this.remotehost) || "".equals(this.remotehost)) {
				if (this.protocol_detector != null) {
					_destination = protocol_detector.getInlineDestination();
					if (_destination != null && "HTTP".equals(protocol_detector.proto_class())) {
						if ("CONNECT".equals(protocol_detector.proto_major())) {
							_destination_port = 443;
						} else {
							_destination_port = 80;
						}
						
						int ix = _destination.indexOf(':');
						if (ix > 0) {
							String hostport = _destination;
							_destination = hostport.substring(0, ix);
							if (hostport.length() > ix + 1) {
								_destination_port = Misc.extractInt(hostport.substring(ix + 1));
							}
						}
					}
				}
			}
		}

		this.destination = _destination;
		this.destination_port = _destination_port; 

		return destination;
	}

	@Override
	public String get_dhash() {
		figureOutDestination();
		return get_dhash(destination);
	}		


	/**
	 * Resolves a hostname with DNS2, then keeps the last two parts of a dotted IP, e.g. a.b.c.d
	 * becomes "c.d". A lookup that yields no IP gives null; a value without four dot-separated
	 * parts is returned unchanged.
	 */
	public static String get_dhash(String destination) {
		if (destination == null) return null;

		if (Misc.looksLikeIP(destination) == false) {
			destination = DNS2.lookupIP(destination);
		}

		if (destination != null) {
			if (Misc.looksLikeIP(destination)) {
				String[] s = Misc.StringSplit(destination, '.');
				if (s.length == 4) {
					destination = s[2] + "." + s[3];
				}
			} else {
				destination = null;
			}
		}

		return destination;
	}

	public String get_destination() {
		figureOutDestination();
		return destination;
	}

	
	public int get_destination_port() {
		figureOutDestination();
		return destination_port;
	}

	@Override
	public void resendOpenAcknowledge() {
		if (this.messageAcknowledgeOpen == null) return;
		this.sendAcknowledge(messageAcknowledgeOpen);
	}

	/**
	 * Orders streams of one session by stream id and throws for streams of different sessions;
	 * equals uses it, so it also throws for those.
	 */
	@Override
	public int compareTo(Stream other) {
		if (!this.get_session_id().equals(other.get_session_id())) {
			throw new IllegalArgumentException("comparing streams from different sessions");
		}
		int a = other.getStreamId();
		int b = this.stream_id; 
		if (b < a) return -1;
		if (b > a) return 1;
		return 0;
	}


	@Override
	public boolean equals(Object obj)
			throws ClassCastException {
		return (compareTo((Stream)obj) == 0); 
	}


	/**
	 * Combines session id and stream id, e.g. no session and stream 7 gives 23 * 3 + 0 = 69, then
	 * 23 * 69 + 7 = 1594.
	 */
	@Override
	public int hashCode() {
		int hash = 3;
		hash = 23 * hash + (this.session_id != null ? this.session_id.hashCode() : 0);
		hash = 23 * hash + this.stream_id;
		return hash;
	}
	

	public void closeDown(int reason) {
	}

	protected abstract boolean requireUserAuth();

	protected abstract boolean userAuthOK(String user, String password);

	/**
	 * Runq task that gets the socket for an OPEN request, either by connecting out or by listening
	 * for one inbound connection, then builds and starts the stream or sends REJECT_STREAM.
	 */
	public static class ConnectTask extends Runq_RunnableAdapter {

		boolean speedtest;
		String runq_name = "_Stream.Connect";
		Socket s = null;
		Connection c;
		String userstring;
		int sid;
		InetAddress[] remote_addrs;
		String rhost;
		int rport;
		int cport;
		String serv_rhost;
		int serv_rport;
		String ckproto;
		/**
		 * runq_name grows with each step, e.g. " CONNECT TRY ... CONNECTED SETUP DONE", so the
		 * name shows how far the task got.
		 */
		volatile int runqState;

		
		public ConnectTask(Connection c, String userstring, int stream_id, InetAddress[] remote_addrs, String rhost, int rport, int cport, String serv_rhost, int serv_rport, String proto) {
			this.c = c;
			this.userstring = userstring;
			this.sid = stream_id;
			this.remote_addrs = remote_addrs;
			this.rhost = rhost;
			this.rport = rport;
			this.cport = cport;
			this.serv_rhost = serv_rhost;
			this.serv_rport = serv_rport;
			this.ckproto = proto;
		}
		

		void connect() {

			// A port of 0 asks for a listening socket. The resolved addresses of rhost become the
			// only sources accepted, and every failure sends REJECT_STREAM and unregisters the
			// pending open.
			if (cport == 0) {			// incoming connection was connect request with bind == zero
				runq_name += " BIND";

				InetAddress[] ba;
				try {
					ba = InetAddress.getAllByName(this.rhost);
				} catch (UnknownHostException e) {
					String s = new StringBuilder(64).append("unknown host ").append(this.rhost).toString();
					sendError(this.sid, this.c, s);
					
					Frame frame = Frame.getInstance(Frame.FRAME_REJECT_STREAM, this.sid, "unknown host, cannot connect");	// reject frame
					c.sendFrame(frame);
					c.unregisterOpenPending(this.sid);
					return;
				}
				
				ServerSocket ss;
				
				// create and bind a server socket on an ephemeral port
				try {
					ss = new ServerSocket(0/*Server Socket Port Number*/, 1/*Only Accept One Connection*/); 
					ss.setSoTimeout(60000);
				} catch (Exception e ) {
					sendError(this.sid, this.c, "can't bind an ephemeral port on server, no resources left"); 
					Log.getLog().error(userstring + "error binding to local port, no resources left");
					Frame frame = Frame.getInstance(Frame.FRAME_REJECT_STREAM, this.sid, "server out of sockets, try again later");
					c.sendFrame(frame);
					c.unregisterOpenPending(this.sid);
					return;
				}
				
				String my_host = ss.getInetAddress().getHostAddress();
				if (my_host.equals("0.0.0.0")) {
					my_host = c.figureOutLocalIP();
				}
				int my_port = ss.getLocalPort();
				
				runq_name += " SEND";
				
				StringBuilder sb = new StringBuilder(128).append(my_host).append('/').append(my_port);
				Frame frame = Frame.getInstance(Frame.FRAME_BIND_LISTENING, this.sid, sb.toString());	// bind frame
				c.sendFrame(frame);
				
                // wait for incoming connection when the socket was bound
                
				long ts2 = System.currentTimeMillis();
				
				if (System.currentTimeMillis() - ts2 < 60000L) {

					runq_name += " WAIT";
					
					// register server socket as the stream which is going to emerge
					c.registerSocketOpenPending(this.sid, ss);
	 				
	           		try {
	           			ss.setSoTimeout(60000);
	           			s = ss.accept();
	           			
	           			try { 
	           				s.setTcpNoDelay(true);
	           			} catch (Exception e) {}
	           			
	           			s.setKeepAlive(true);
	           			
	           		} catch (java.io.IOException e) {
	           			frame = Frame.getInstance(Frame.FRAME_REJECT_STREAM, this.sid, "failed to accept inbound connection");
	           			c.sendFrame(frame);
	   					c.unregisterOpenPending(this.sid);
	   					return;
	           		} finally {
	           			try { ss.close(); } catch (IOException e) {}
	           		}
	           		runq_name += " ACCEPTED";

	        		// test for correct incoming IP + port
	    			String incoming_ip = ((InetSocketAddress)s.getRemoteSocketAddress()).getAddress().getHostAddress();
	    			int incoming_port = s.getPort();
	    			
	    			boolean incoming_port_ok = true;
	    			boolean incoming_ip_ok = false; 

	    			// The inbound peer must match serv_rport when that is non-zero and be one of
	    			// the resolved addresses of rhost; otherwise the socket is closed and the open
	    			// rejected.
	    			if (this.serv_rport != 0 && incoming_port != this.serv_rport) {
	    				incoming_port_ok = false;
	    			}
	    			
	    			for (int j = 0; j < ba.length; j++) {
	    				if (ba[j].getHostAddress().equals(incoming_ip)) {
	    					incoming_ip_ok = true;
	    					break;
	    				}
	    			}

	    			if (!incoming_port_ok) {
	    				try { s.close(); } catch (IOException e) {}
	    				frame = Frame.getInstance(Frame.FRAME_REJECT_STREAM, this.sid, "got incoming connection from wrong port, refusing it");
	           			c.sendFrame(frame);
	   					c.unregisterOpenPending(this.sid);
	   					return;
	    			}
	    			
	    			if (!incoming_ip_ok) {
	    				try { s.close(); } catch (IOException e) {}
	    				frame = Frame.getInstance(Frame.FRAME_REJECT_STREAM, this.sid, "got incoming connection from unexpected source, refusing it");
	           			c.sendFrame(frame);
	   					c.unregisterOpenPending(this.sid);
	   					return;
	    			}

	           		c.unregisterOpenPending(this.sid);

	      
	           		// set up stream, but do not forward
	    			runq_name += " SETUP";

					try {
						// The inbound peer becomes the remote end of the new stream.
						Stream st = createStream(s, incoming_ip, incoming_port, c, this.sid);
                        
                        if (st != null) {
                        	st.start();
                        }
					} catch (IOException e) {
	           			frame = Frame.getInstance(Frame.FRAME_REJECT_STREAM, this.sid, "could not set up inbound stream");
	           			c.sendFrame(frame);
					}

					runq_name += " DONE";
					return;
				}
				return;
			}

			
			Profile profile = c.getProfile();
			
			// The profile may throttle through sps_policer and a per-port backoff; stopping is
			// checked again afterwards because both may take time.
			if (profile != null) {
				profile.sps_policer(c.getNumOfStreams() + c.getNumOfOpenPending());

				if (c.isStopping()) {
					c.unregisterOpenPending(this.sid);
					runq_name = "_Stream.Connect isStopping";
					return;
				}
				String tmp = runq_name;
				runq_name += " backoff";
				profile.backoff(this.rport);
				runq_name = tmp;
			}
			
			
			if (c.isStopping()) {
				c.unregisterOpenPending(this.sid);
				runq_name = "_Stream.Connect isStopping";
				return;
			}
			
			String reason = "unknown";

			// Host "speedtest" with port 0 makes no socket; the stream is still created, with a
			// null socket, and its reader generates test data.
			if (this.rhost.equals("speedtest") && this.rport == 0) {
				speedtest = true;
			}


			runq_name += " CONNECT";
			
			if (speedtest) {
				runq_name += " speedtest";
			}
			
			if (speedtest == false) {
				try { 	

					int ix = 0;

					/*
					 *  try to connect with stepwise, aggressive timeouts, much shorter than the OS default;
					 *  with few addresses, only the longer timeouts are used
                     */

					if (this.remote_addrs.length < SOCKET_CONNECT_TIMEOUTS.length) {
						// E.g. two addresses start at index 1, so every address is tried with 3000
						// ms and then all again with 15000 ms; one address only gets 15000 ms.
						ix = SOCKET_CONNECT_TIMEOUTS.length - this.remote_addrs.length;
					}

					for (; ix < SOCKET_CONNECT_TIMEOUTS.length; ix++) {

						for (InetAddress remote : remote_addrs) {				// we will try every IP for the target host
							
							runq_name += " TRY " + remote.getHostAddress();

							s = new Socket();

							try { 
								s.setTcpNoDelay(true); 
							} catch (Exception ex) {}
							
							s.setKeepAlive(true);
							s.setReuseAddress(true);

							
							
							InetSocketAddress isa_src = new InetSocketAddress(0);	// 0 = ephemeral port
							
							s.bind(isa_src);

							InetSocketAddress isa_dst = new InetSocketAddress(remote, this.rport);
							

							// Registers each attempt's socket as open pending for this stream id
							// before the blocking connect; the registration is removed once the
							// loop ends.
							c.registerSocketOpenPending(this.sid, s);


							try { s.connect(isa_dst, SOCKET_CONNECT_TIMEOUTS[ix]);
							} catch (SocketTimeoutException e) { try { s.close(); } catch (IOException ex) {} s = null; reason = "timeout"; continue; }
							catch (java.io.IOException e) { reason = "connection refused (" + e.getMessage() + ") while connecting to " + isa_dst.toString(); try { s.close(); } catch (IOException ex) {} s = null; continue; }

							runq_name += " CONNECTED";

							try { 
								s.setTcpNoDelay(true); 
							} catch (Exception ex) {}

							break;	// break out of inner for
						}

						if (s != null) {	// connected, stop trying
							break;
						}

					}
				} catch (UnknownHostException e) {
					s = null;
					reason = "unknown host";
				} catch (java.io.IOException e) { 
					reason = "other IO exception: " + e.getMessage(); 
					s = null; 
				}

				c.unregisterOpenPending(this.sid);
			}

			
			Stream stream = null;
	
			// Failure sends REJECT_STREAM with the last reason and reports it twice, under the
			// keys "failure" and "reason".
			if (s == null && speedtest == false) {
	 			runq_name += " FAILED " + reason;
				Frame frame = Frame.getInstance(Frame.FRAME_REJECT_STREAM, this.sid, "unable to connect to remote end, reason: " + reason);
	 			c.sendFrame(frame);
 				report_stream("failed", "failure", reason);
 				report_stream("failed", "reason", reason);
	 			
			} else {
				runq_name += " SETUP";

				try {		// set up stream and forward immediately!
					
					// The server side keeps rhost as the remote end and applies the protocol
					// check; the client side uses the swapping factory, making rhost local and
					// serv_rhost the remote end.
					if (c.isServerSide()) {
						stream = createStream(s, this.rhost, this.rport, this.c, this.sid, 0, this.ckproto);
					} else {
						stream = createStream(s, this.rhost, this.rport, this.c, this.sid, this.serv_rhost, this.serv_rport);
					}

                    if (stream != null) {
                    	stream.start();
                    }
                    
				} catch (IOException e) {
					Frame frame = Frame.getInstance(Frame.FRAME_REJECT_STREAM, this.sid, "connection failed during set-up");
           			c.sendFrame(frame);
				}
				
				// A connection that began stopping during setup stops the new stream right away.
				if (stream != null && c.isStopping()) {
					stream.stop();
				}
			}
			
			runq_name += " DONE";
		}
		
		
 		/**
 		 * Sends an event to the connection's report with the action, an optional key and, when a
 		 * socket exists, its local address and port.
 		 */
 		private void report_stream(String action, String key, String value) {
 			Map<String, Object> map = new HashMap<String, Object>();
 			if (key != null) {
 				map.put(key, value);
 			}
 			map.put("action", action);
 			if (s != null) {
 				map.put("localhost", s.getLocalAddress().getHostAddress());
 				map.put("localport", s.getLocalPort());
 			}
 			c.report_stream_connection(map, rhost, rport);
 		}


		@Override
		public void run() {
			connect();
		}
		
	}

 
}
