/*
 * Picks one transport implementation of EMSC_SC from the protocol named in the EMS configuration
 * and forwards most Connection calls to it, such as stream registration, frame sending, bandwidth
 * figures and server details. Alongside that it keeps its own table of routes whose open is
 * pending, guarded by locking on that table, and hands out stream ids from an atomic counter. A
 * number of Connection methods here answer with fixed values or do nothing at all.
 */
package de.priritor.emsc;

import de.priritor.Runq_Runnable;
import de.priritor.ems.Connection;
import de.priritor.ems.Dump;
import de.priritor.ems.Frame;
import de.priritor.ems.Policer;
import de.priritor.ems.Profile;
import de.priritor.ems.ProtocolDetector;
import de.priritor.ems.Stream;
import de.priritor.ems.UserInterface;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class implements the Connection interface to EMSC Server Connections and
 * delegates the work to EMSC_SC_XYZ classes. It is somehow a wrapper around the
 * actual work.
 */

public class EMSC_ServerConnection implements Connection {
	EMS ems;
	EMSC_SC sc;
	AtomicInteger last_stream_id = new AtomicInteger();
	/**
	 * The protocol comes from ems.newConfig, not from an argument. Because equals is called on the
	 * literal, a missing (null) setting falls through to the exception just like an unknown name.
	 * server is passed through unchanged and is null when the one-argument constructor is used.
	 */
	public EMSC_ServerConnection(EMS ems, String server) throws IllegalArgumentException {
		this.ems = ems;
		// opr is final and set here, before sc is built, so the map already exists when this
		// object is handed to the transport's constructor.
		this.opr = new HashMap<>();
		String p = ems.newConfig.get(Config.PROTOCOL);
		if("http".equals(p)) {
			sc = new EMSC_SC_http(ems,this,server);
		} else if("https".equals(p)) {
			sc = new EMSC_SC_https(ems,this,server);
		} else if("dns".equals(p)) {
			sc = new EMSC_SC_dns(ems,this,server);
		} else if("cgi".equals(p)) {
			sc = new EMSC_SC_cgi(ems,this,server);
		} else if("ftp".equals(p)) {
			sc = new EMSC_SC_ftp(ems,this,server);
		} else if("udp".equals(p)) {
			sc = new EMSC_SC_udp(ems,this,server);
		} else if("post".equals(p)) {
			sc = new EMSC_SC_post(ems,this,server);
		} else if("echo".equals(p)) {
			sc = new EMSC_SC_echo(ems,this,server);
		} else if("get".equals(p)) {
			sc = new EMSC_SC_get(ems,this,server);
		} else {
			throw new IllegalArgumentException("unknown protocol "+ems.newConfig.get(Config.PROTOCOL));
		}
	}

	/** Constructor used to keep EMSC_ServerConnection from requiring a server address**/
	public EMSC_ServerConnection(EMS ems) throws IllegalArgumentException {
		this(ems,null);
	}

	public void startConnection() {
		sc.startConnection();
	}

	/**
	 * Maps a route id to the socket waiting on it, a ServerSocket or a Socket, or to null when
	 * only the pending state is recorded. Every access locks the map itself, since HashMap is not
	 * thread-safe.
	 */
	final HashMap<Integer,Object> opr;

	@Override
	public void registerOpenPending(int routeid) {
		synchronized(opr) {
			// A null value still counts as pending, because isOpenPending tests containsKey rather
			// than the value.
			opr.put(routeid, null);
		}
	}

	@Override
	public void registerSocketOpenPending(int routeid, Object s) {
		synchronized(opr) {
			// Replaces any earlier entry for the same route, so the newest socket wins.
			opr.put(routeid,s);
		}
	}

	@Override
	public void unregisterOpenPending(int routeid) {
		synchronized(opr) {
			opr.remove(routeid);
		}
	}

	@Override
	public boolean isOpenPending(int routeid) {
		synchronized(opr) {
			return opr.containsKey(routeid);
		}
	}

	@Override
	public int getNumOfOpenPending() {
		synchronized(opr) {
			return opr.size();
		}
	}

	@Override
	public void closeSocketOpenPending(int routeid) {
		synchronized(opr) {
			// The entry stays in the map after closing, and only unregisterOpenPending removes it.
			// Other object types and failures from close are ignored, and the close runs while the
			// lock is held.
			Object s = opr.get(routeid);
			if(s!=null) {
				try {
					if(s instanceof ServerSocket)((ServerSocket)s).close();
					else if(s instanceof Socket)((Socket)s).close();
				} catch(Exception e) {
				}
			}
		}
	}

	public void restartConnection() {
		sc.restartConnection();
	}

	public boolean hasRestartConnection() {
		return sc.hasRestartConnection();
	}

	@Override
	public String get_session_id() {
		// Reads the transport's field directly, so the value is whatever sc holds at the moment of
		// the call.
		return sc.session_id;
	}

	@Override
	public int getNumOfStreams() {
		return sc.getNumOfStreams();
	}

	@Override
	public String figureOutLocalIP() {
		return sc.getServerConnectionLocalIP();
	}

	public boolean isLocalIPAddress(String ip) {
		return ems.isLocalIPAddress(ip);
	}

	@Override
	public Config getConfig() {
		return ems.newConfig;
	}

	public Stream getStream(int streamid) {
		return sc.getStream(streamid);
	}

	public Stream[] getStreams() {
		return sc.getStreams();
	}

	public int txBandwidth() {
		return sc.txBandwidth();
	}

	public int rxBandwidth() {
		return sc.rxBandwidth();
	}

	public Profile getProfile() {
		return sc.getProfile();
	}

	public boolean isActive() {
		return sc.isActive();
	}

	public boolean isStopping() {
		return sc.isStopping();
	}

	@Override
	public int assignStreamId() {
		// Shifting left makes every id even, and masking with -1>>>1 (Integer.MAX_VALUE) clears
		// the sign bit so the id is never negative. For example, counter 5 gives 10, and counter
		// 0x40000000 gives 0x80000000, which is masked to 0, so ids wrap around.
		return (last_stream_id.incrementAndGet()<<1)& (-1>>>1);
	}

	@Override
	public boolean registerStream(Stream s) {
		return sc.registerStream(s);
	}

	@Override
	public void unregisterStream(Stream s) {
		sc.unregisterStream(s);
	}

	public boolean sendFrame(Frame f, int priority, boolean overflow) {
		return sc.sendFrame(f,priority,overflow);
	}

	public void sendFrame(Frame f,int priority) {
		sc.sendFrame(f,priority);
	}

	public void sendFrame(Frame f) {
		sc.sendFrame(f);
	}

	public void stop() {
		// Guards the call so stop does nothing when no transport object is held.
		if(sc!=null) {
			sc.stop();
		}
	}

	public void sendBandwidthUplink(int bwup) {
		sc.sendBandwidthUplink(bwup);
	}

	public void sendBandwidthDownlink(int bwdown) {
		sc.sendBandwidthDownlink(bwdown);
	}

	public int getDesirableQueueSize() {
		return sc.getDesirableQueueSize();
	}

	public int txBufferSize() {
		return sc.txBufferSize();
	}

	public Dump dump() {
		return ems.dump;
	}

	/**
	 * The report methods and gc have empty bodies, so calling them has no effect.
	 */
	public void report(String tag,Map<String,Object> map) {
	}

	public void report_stream(Stream s,String host) {
	}

	@Override
	public void report_stream_connection(Map<String, Object> map, String tag, int port) {
	}

	public String current_server() {
		return sc.current_server;
	}

	public String current_server_external_ip() {
		return sc.current_server_external_ip;
	}

	public String current_server_country_code() {
		return sc.current_server_country_code;
	}

	@Override
	public void gc() {
	}

	/**
	 * Clears sc.rtt, asks the transport to measure, then polls every 100 ms up to 50 times, about
	 * 5 seconds. This method never sets rtt itself, so the loop ends early only once sc writes a
	 * nonzero value. On timeout the result is 0. An interrupted sleep is ignored and polling goes
	 * on.
	 */
	public int measure_rtt() {
		sc.rtt = 0;
		sc.measure_rtt();
		int c = 50;
		while((sc.rtt==0) && (c--)>0) {
			try{Thread.sleep(100);}catch(InterruptedException e){}
		}
		return sc.rtt;
	}

	/**
	 * Returns state 0 without consulting sc, like the other constant-valued methods further down.
	 */
	@Override
	public int getState() {
		return 0;
	}

	@Override
	public void backlog(Runq_Runnable r) {
		sc.backlog(r);
	}
	
	@Override
	public void removeFromBacklog(Runq_Runnable r) {
		sc.removeFromBacklog(r);
	}

	@Override
	public UserInterface getUserInterface() {
		return null;
	}

	@Override
	public void sendNotify(String message, String title) {
	}

	@Override
	public void sendUserMessage(String m) {
	}

	@Override
	public List<String> getBlockedProtocols() {
		return null;
	}

	@Override
	public boolean tooManyStreams() {
		return false;
	}

	@Override
	public Policer getPolicer() {
		return ems.policer;
	}

	@Override
	public boolean get_user_allow_http() {
		return true;
	}

	@Override
	public boolean get_user_biterrors() {
		return false;
	}

	@Override
	public boolean isServerSide() {
		return false;
	}

	public String getProtoName() {
		return sc.getProtoName();
	}

	/**
	 * Each call returns a fresh detector, and none is cached here.
	 */
	public ProtocolDetector makeNewProtocolDetector() {
		return new ProtocolDetectorImplementation();
	}

	public EMSC_SC getSC() {
		return sc;
	}

	public EMS getEMS() {
		return ems;
	}

	public boolean fast_retransmit() {
		return sc.fast_retransmit();
	}

	public int getMaxBufferSize() {
		return sc.getMaxBufferSize();
	}

	public int getMinBufferSize() {
		return sc.getMinBufferSize();
	}

	String protocol;
	public String connectedVia() {
		return sc.connectedVia();
	}

	public void sendVoucherCode(String code) {
		sc.sendVoucherCode(code);
	}

	public void sendVoucherDialog(String text) {
		sc.sendVoucherDialog(text);
	}

	public void speedTestStats(boolean down,long size,int millis,long start_millis,double Bps) {
		sc.speedTestStats(down,size,millis,start_millis,Bps);
	}

	public void underlyingNetworkHasChanged() {
		sc.underlyingNetworkHasChanged();
	}

	public int getQueueLevel() {
		return sc.getQueueLevel();
	}

	String server;
	boolean flag_test;
	Policer policer;

	@Override
	public boolean raise_priority() {
		return false;
	}

	@Override
	public String get_user_name() {
		return null;
	}

}
