/*
 * Interface for a stream carried by a Connection. A stream has a numeric id, receives frames, is
 * started and stopped, is driven by periodic calls with a timestamp, and exposes its endpoints,
 * socket, state, statistics and protocol detector.
 */
package de.priritor.ems;

import java.io.IOException;
import java.net.Socket;
import java.util.List;

/**
 * This interface describes a generic stream.
 **/
public interface Stream {
	/**
	 * These are the values returned by get_state.
	 */
	public final static int STATE_CLOSED = 0;
	public final static int STATE_OPEN_PENDING = 1;
	public final static int STATE_OPEN = 2;
	public final static int STATE_CLOSE_PENDING = 3;
	public final static int STATE_DELAYED = 4;

	/**
	 * The id is the key under which the StreamRegister implementations store and look up the
	 * stream.
	 */
	public int getStreamId();

	public void resetDequeueOnNextAck();

	public void receiveFrame(Frame f);

	public void start() throws IOException;

	public void stop(boolean close_socket);

	public void stop();

	public void periodic(long time);

	public String get_localhost();

	public String get_remotehost();

	public String get_destination();

	public int get_localport();

	public int get_remoteport();

	public int get_destination_port();

	public String get_dhash();

	public String get_session_id();

	public int get_state();

	public Socket get_socket();

	public Connection get_conn();

	public StreamStats get_stats();

	public boolean isFake();

	public ProtocolDetector getProtocolDetector();

	public void adjustQueues(int fdif);

	public void resendOpenAcknowledge();

	public String getURL();

	public List<String> getRcptTo();

	public String getMailFrom();

	public long getWhenOpened();
}
