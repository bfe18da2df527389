package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.ThreadFreezer;
import de.priritor.ems.CoDec_bytestream;
import de.priritor.ems.Connection;
import de.priritor.ems.Disguiser;
import de.priritor.ems.DisguiserAES;
import de.priritor.ems.DisguiserRandom;
import de.priritor.ems.Frame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Transport over FTP: one control connection to TUNNELHOST:TUNNELPORT, or to FTPPROXY:FTPPROXYPORT
 * logging in as "user@host:port". The login name is the session id, char 0 upper case with
 * encryption, char 2 with AES (as EMSC_SC_post's boundary); the password repeats the id (the tunnel
 * authenticates inside, by USERPASS). Each round trip stores queued frames as one file and
 * retrieves one file carrying the server's frames; both are named "<random>.<suffix>" with a
 * suffix from FTP_POSSIBLE_SUFFIXES, and hold CoDec_bytestream frames through a fresh disguiser per
 * file (seeds session_id + "uplink"/"downlink"); once authenticated, every stored file starts with
 * a REKEY. FTP_MODE picks the data connections: "passive", "normal" (active), or "both" (passive
 * first, the other way after a failure). Idle polls back off up to MAX_POLL ms.
 */
public class EMSC_SC_ftp extends EMSC_SC {
	static final int READ_TIMEOUT = 10000, ERR_HOLDOFF = 5000, MAX_POLL = 2000, MAX_FILE = 65536, BUFFER = 25000;

	final boolean enc, aes;
	final String user, mode;
	final String[] suffixes;
	final Random random = new Random();
	final ThreadFreezer freezer = new ThreadFreezer();
	volatile FTPClient ftp;
	volatile boolean stop_link, logged_in, passive, error_condition;
	volatile String local_ip;
	volatile Thread t_worker;

	public EMSC_SC_ftp(EMS ems, Connection c, String test_server) {
		super(ems, c, test_server);
		enc = ems.newConfig.get(Config.ENCRYPTION, false);
		aes = enc && ems.newConfig.get(Config.AES, false);
		char[] id = session_id.toCharArray();
		if(enc)
			id[0] = Character.toUpperCase(id[0]);
		if(aes)
			id[2] = Character.toUpperCase(id[2]);
		user = new String(id);
		suffixes = ems.newConfig.get(Config.FTP_POSSIBLE_SUFFIXES).toArray(new String[0]);
		mode = ems.newConfig.get(Config.FTP_MODE);
		passive = !"normal".equals(mode);
	}

	@Override
	protected void startConnection() {
		if(refuseToRun())
			return;
		super.startConnection();
		sendVersion();
		t_worker = new Thread(new Runnable() {
			@Override
			public void run() { try { worker(); } catch(Exception e) { Barfers.barf("EMSC_SC_ftp.worker", e); } }
		}, "EMSC_SC_ftp");
		t_worker.start();
	}

	/** Round trips until stopped, then stores what is queued (the stop message) and logs out. */
	void worker() {
		FTPClient c = null;
		int idle = 0;
		while(!stop_link) {
			try {
				if(c == null)
					c = open();
				int n = upload(c) + download(c);
				idle = n > 0 ? 0 : Math.min(Math.max(idle * 2, 50), MAX_POLL);
				error_condition = false;
			} catch(IOException e) {
				Log.getLog().notice("FTP: " + e.getMessage());
				close(c);
				c = null;
				if(!"normal".equals(mode) && !"passive".equals(mode))
					passive = !passive;
				error_condition = true;
				idle = ERR_HOLDOFF;
			}
			synchronized(freezer) {
				if((error_condition || sendq.size() <= 0) && !stop_link)
					freezer.sleep(idle);
			}
		}
		try {
			if(c != null) {
				upload(c);
				c.logout();
			}
		} catch(IOException e) {
		}
		close(c);
	}

	FTPClient open() throws IOException {
		FTPClient c = new FTPClient();
		ftp = c;
		c.setConnectTimeout(ems.newConfig.get(Config.CONNECT_TIMEOUT, 0));
		c.setDefaultTimeout(READ_TIMEOUT);
		c.setDataTimeout(Duration.ofMillis(READ_TIMEOUT));
		String host = U2.decode(current_server), login = user;
		int port = ems.newConfig.get(Config.TUNNELPORT, 0);
		if(ems.newConfig.get(Config.FTPPROXY) != null && ems.newConfig.get(Config.FTPPROXYPORT, 0) != 0) {
			login = user + "@" + host + ":" + port;
			c.connect(ems.newConfig.get(Config.FTPPROXY), ems.newConfig.get(Config.FTPPROXYPORT, 0));
		} else {
			c.connect(host, port);
		}
		addConnectedVia(c.getRemoteAddress().getHostAddress());
		local_ip = c.getLocalAddress().getHostAddress();
		if(!c.login(login, session_id) || !c.setFileType(FTP.BINARY_FILE_TYPE))
			throw new IOException("login: " + c.getReplyString().trim());
		if(passive)
			c.enterLocalPassiveMode();
		else
			c.enterLocalActiveMode();
		Log.getLog().debug("FTP logged in, " + (passive ? "passive" : "active") + " data connections");
		logged_in = true;
		signalConnectionStateChanged();
		reportConnectionMethod();
		return c;
	}

	void close(FTPClient c) {
		if(logged_in) {
			logged_in = false;
			signalConnectionStateChanged();
		}
		if(c != null)
			try { c.disconnect(); } catch(IOException e) { }
	}

	/** Stores the queued frames as one file, the first a REKEY once authenticated; nothing when none are queued. */
	int upload(FTPClient c) throws IOException {
		if(sendq.size() <= 0)
			return 0;
		CoDec_bytestream codec = new CoDec_bytestream();
		Disguiser d = disguiser("uplink");
		codec.setTXDisguiser(d);
		boolean rekey = d != null && authenticated && ems.newConfig.get(Config.REKEY, false);
		List<Frame> sent = new ArrayList<Frame>();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		byte[] buf = new byte[BUFFER];
		while(file.size() < MAX_FILE) {
			Frame f = rekey ? generateRekeyFrame() : sendq.dequeue();
			if(f == null)
				break;
			if(!rekey)
				sent.add(f);
			rekey = false;
			int l = codec.Client_encode(buf, f);
			file.write(buf, 0, l);
			if(d != null && f.getType() == Frame.FRAME_REKEY) {
				// the frames after it are encoded with the new key
				d.seed(session_id, encryption_secret, f.getDataBuffer(), f.getDataLength());
			} else {
				int nts = calculateSleep(f, l);
				if(nts > 0) {
					// the pause ends the file
					try { Thread.sleep(nts); } catch(InterruptedException e) { }
					break;
				}
			}
		}
		try {
			if(!c.storeFile(name(), new ByteArrayInputStream(file.toByteArray())))
				throw new IOException("STOR: " + c.getReplyString().trim());
		} catch(IOException e) {
			for(int i = sent.size() - 1; i >= 0; i--)
				sendq.pushback(sent.get(i));
			throw e;
		}
		sentBytes(file.size());
		if(passive)
			addConnectedVia(c.getPassiveHost());
		return sent.size();
	}

	/** Retrieves one file of server frames; returns how many it passed up (a REKEY reseeds instead). */
	int download(FTPClient c) throws IOException {
		CoDec_bytestream codec = new CoDec_bytestream();
		Disguiser d = disguiser("downlink");
		codec.setRXDisguiser(d);
		InputStream in = c.retrieveFileStream(name());
		if(in == null)
			throw new IOException("RETR: " + c.getReplyString().trim());
		int n = 0;
		byte[] buf = new byte[BUFFER];
		try {
			for(int l; (l = in.read(buf)) > 0; ) {
				receivedBytes(l);
				for(Frame f = codec.Client_decode(buf, l); f != null; f = codec.Client_decode(null)) {
					if(d != null && f.getType() == Frame.FRAME_REKEY) {
						d.seed(session_id, encryption_secret, f.getDataBuffer(), f.getDataLength());
					} else {
						n++;
						receiveFrame(f);
					}
				}
			}
		} finally {
			in.close();
		}
		if(!c.completePendingCommand())
			throw new IOException("RETR: " + c.getReplyString().trim());
		return n;
	}

	Disguiser disguiser(String direction) {
		return !enc ? null : aes ? new DisguiserAES(session_id + direction) : new DisguiserRandom(session_id + direction);
	}

	/** "<4 to 8 random letters>.<suffix>" */
	String name() {
		StringBuilder sb = new StringBuilder(16);
		for(int i = random.nextInt(5) + 4; i > 0; i--)
			sb.append((char)('a' + random.nextInt(26)));
		return sb.append('.').append(suffixes[random.nextInt(suffixes.length)]).toString();
	}

	@Override
	public boolean sendFrame(Frame frame, int urgent, boolean bysequence) {
		sendFrame_dump(frame);
		boolean result = sendq.enqueue(frame, null, urgent, bysequence);
		if(result)
			triggerTX();
		return result;
	}

	/** Wakes an idle worker; after a failure it keeps its hold-off. */
	@Override
	void triggerTX() {
		if(!error_condition)
			freezer.thaw();
	}

	@Override
	public boolean isActive() {
		return logged_in && !stop_link;
	}

	/** Lets the worker store the stop message for up to a second, then closes the connection. */
	@Override
	public void stopLink() {
		stop_link = true;
		freezer.thaw();
		Thread t = t_worker;
		if(t != null && t != Thread.currentThread())
			try { t.join(1000); } catch(InterruptedException e) { }
		close(ftp);
		sendq.stop();
		super.stopThreads();
	}

	@Override
	boolean avoidServerHopping() {
		return false;
	}

	@Override
	public String getProtoName() {
		return "ftp";
	}

	@Override
	public String getAdditionalConnectionInfo() {
		return null;
	}

	@Override
	public String getServerConnectionLocalIP() {
		return local_ip;
	}

	@Override
	public boolean protocolUsesIVInsteadOfRekey() {
		return false;
	}
}
