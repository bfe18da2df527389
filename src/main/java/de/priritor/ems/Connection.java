/*
 * Declares what the program needs from a transport connection beneath its streams: registering
 * streams and open-pending ids, sending frames with priorities, queue and buffer sizing, bandwidth
 * and policing, reporting events and user data, and starting, stopping and inspecting the
 * connection. Open-pending entries are keyed by an int id, and a socket object can be attached to
 * one.
 */
package de.priritor.ems;

import de.priritor.Runq_Runnable;

import java.util.List;
import java.util.Map;

/**
 *
 * EM^2 Connection class defines the interface to the data connection beneath
 */
public interface Connection
{

    public boolean isServerSide();

    public int txBufferSize();

    public boolean registerStream(Stream stream);

    public int getQueueLevel();

    public int getDesirableQueueSize();
    
    public String get_session_id();

    /**
     * Three overloads; only the one taking a wait flag returns a result.
     */
    public void sendFrame(Frame frame, int priority);
    public void sendFrame(Frame frame);
    public boolean sendFrame(Frame frame, int priority, boolean wait);

    public Profile getProfile();

    boolean raise_priority();

    public boolean fast_retransmit();

    public boolean tooManyStreams();

    public void backlog(Runq_Runnable r);

    public void removeFromBacklog(Runq_Runnable rq);

    public ProtocolDetector makeNewProtocolDetector();

    public boolean isLocalIPAddress(String ip);

    public boolean isActive();

    public String getProtoName();

    public void closeSocketOpenPending(int openPendingId);

    public boolean isOpenPending(int openPendingId);

    public void registerOpenPending(int openPendingId);

    public void registerSocketOpenPending(int openPendingId, Object s);

    public void unregisterOpenPending(int openPendingId);

    public void unregisterStream(Stream stream);

    public int getState();

    public String current_server();

    public String get_user_name();

    public boolean get_user_biterrors();

    public boolean get_user_allow_http();

    public UserInterface getUserInterface();

    public boolean isStopping();

    public void stop();

    public Object getConfig();

    public void report(String eventid, Map<String,Object> params);

    public int getNumOfStreams();

    public int getNumOfOpenPending();

    public void gc();

    public int assignStreamId();

    public String figureOutLocalIP();

    public void underlyingNetworkHasChanged();

    public void speedTestStats(boolean isupload, long bytesPerSecond, int minrtt, long elapsedtime, double bandwidth);

    public void report_stream_connection(Map<String,Object> p, String eventid, int verdict);

    public void report_stream(Stream stream, String eventid);

    public List<String> getBlockedProtocols();

    public void sendUserMessage(String message);

    public int txBandwidth();

    public int rxBandwidth();

    public Policer getPolicer();

    public int getMinBufferSize();

    public int getMaxBufferSize();

    public void sendNotify(String id, String text);

    public Dump dump();
}
