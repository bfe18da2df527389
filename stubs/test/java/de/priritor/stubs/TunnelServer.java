// Stand-in of the tunnel server: the frame protocol of EMSC_SC over the client's transports (the HTTP ones here, the others in front ends).
package de.priritor.stubs;

import de.priritor.MD5;
import de.priritor.Misc;
import de.priritor.MyBase64;
import de.priritor.RSATool;
import de.priritor.blockit.InboundPacket;
import de.priritor.blockit.InboundUDPDatagram;
import de.priritor.ems.CoDec;
import de.priritor.ems.CoDec_HTML;
import de.priritor.ems.Disguiser;
import de.priritor.ems.DisguiserAES;
import de.priritor.ems.DisguiserRandom;
import de.priritor.ems.Frame;
import de.priritor.ems.Profile;
import de.priritor.sockets.ICMPSocket;
import de.priritor.utils.Charsets;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Settings (key=value arguments, or a properties file given by its path; defaults in DEFAULTS):
 * host, port (0 = any free one), tls (the http transport behind TLS, with StandInHosts' key),
 * user, password (and users: a properties file of further accounts, name = password, as
 * AccountApiServer writes it), name, bw_up, bw_down (bit/s), expiry_days (0 = none) for the profile; ip,
 * vlsm, dns, mtu for the VPN init reply; identity, external_ip, country for the status screen;
 * names (name=a.b.c.d,... answered to DNS A queries); control (a file whose lines, e.g.
 * "stop AUTO_DISCONNECT 5" or "usermessage AUTO_DISCONNECT_WARN 5 60", are sent as messages; see
 * control()); vouchers, carnets: the voucher table of the voucher dialog (see VoucherDesk).
 * http: a long POST /sid.cgi up and a streaming GET /sid.html down; cgi: a POST per batch and a
 * GET per downlink body (char 1 of the id upper case); post: the reply to each POST carries the
 * downlink, its boundary names the session. Id case flags: char 0 encryption, char 2 AES.
 * get: a GET per round trip, blocks up in its query ("&g="), down in its reply (GetFrontEnd).
 * udp: datagrams on udp_port of host (0 = any free one; unset = none), see UdpFrontEnd.
 * dns: a name server for dns_domains on UDP port dns_port of host (0 = any free one; unset = none), see DnsFrontEnd.
 * ftp: an FTP server on ftp_port of host (0 = any free one; unset = none), see FtpFrontEnd.
 * echo: with echo=true, ICMP echo requests to this host are answered by echo replies (root), see EchoFrontEnd.
 */
public class TunnelServer {
	static final String DEFAULTS = "host=127.0.0.1\nport=8080\ntls=false\nuser=tester\npassword=secret\n"
		+ "name=Stand-in\nbw_up=1000000\nbw_down=2000000\nexpiry_days=30\nip=10.7.0.2\nvlsm=24\ndns=10.7.0.1\n"
		+ "mtu=1400\nidentity=tunnel-stand-in\nexternal_ip=127.0.0.1\ncountry=DE\nnames=stand-in.test=192.0.2.1\n";
	static final int KEEPALIVE = 15000, POST_HOLD = 5000;
	static final String KEYTAG = "2016021001";
	static final SecureRandom rnd = new SecureRandom();

	final Properties cfg = new Properties();
	final Map<String, String> names = new HashMap<String, String>();
	final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	final RSATool rsa = new RSATool();
	final GetFrontEnd get = new GetFrontEnd(this);
	UdpFrontEnd udp;
	DnsFrontEnd dns;
	FtpFrontEnd ftp;
	final VoucherDesk desk;
	final ServerSocket listener;
	volatile boolean closed;

	/** One client session, keyed by its lower-case id. */
	final class Session {
		final String id;
		final boolean enc, aes;
		final LinkedBlockingDeque<Frame> down = new LinkedBlockingDeque<Frame>();
		String challenge;
		volatile byte[] secret;
		volatile boolean closed;
		volatile int streams;
		/** The bandwidths (bit/s) the client asked for, by "setbwup"/"setbwdn". */
		final Map<String, Integer> bandwidth = new ConcurrentHashMap<String, Integer>();
		final AtomicBoolean polling = new AtomicBoolean();

		Session(String sidc) {
			id = sidc.toLowerCase();
			enc = Character.isUpperCase(sidc.charAt(0));
			aes = enc && Character.isUpperCase(sidc.charAt(2));
		}

		/** A fresh disguiser for one body, or null without encryption. */
		Disguiser disguiser(String direction) {
			return !enc ? null : aes ? new DisguiserAES(id + direction) : new DisguiserRandom(id + direction);
		}

		void message(String type, byte[] payload) {
			byte[] t = type.getBytes(Charsets.UTF_8), b = Arrays.copyOf(t, t.length + 1 + payload.length);
			System.arraycopy(payload, 0, b, t.length + 1, payload.length);
			down.add(Frame.getInstance(Frame.FRAME_MESSAGE, b));
		}

		void message(String type, String text) {
			message(type, text.getBytes(Charsets.UTF_8));
		}

		/** Hands the frames decoded from n bytes of buf to handle(); a REKEY reseeds rxd instead. */
		void decode(CoDec codec, Disguiser rxd, byte[] buf, int n) {
			for (Frame f = codec.Server_decode(buf, n); f != null; f = codec.Server_decode(null)) {
				if (f.getType() == Frame.FRAME_REKEY && rxd != null && secret != null)
					rxd.seed(id, secret, f.getDataBuffer(), f.getDataLength());
				else
					handle(this, f);
			}
		}

		/** Writes a REKEY through codec to out and reseeds txd with it (buf: codec's work space). */
		void rekey(CoDec codec, Disguiser txd, byte[] buf, OutputStream out) throws IOException {
			byte[] r = new byte[16];
			rnd.nextBytes(r);
			out.write(buf, 0, codec.Server_encode(buf, Frame.getInstance(Frame.FRAME_REKEY, r)));
			txd.seed(id, secret, r, 16);
		}
	}

	public TunnelServer(Properties settings) throws Exception {
		cfg.load(new java.io.StringReader(DEFAULTS));
		cfg.putAll(settings);
		desk = new VoucherDesk(cfg);
		for (String e : Misc.StringSplit(cfg.getProperty("names"), ',')) {
			String[] kv = Misc.StringSplit(e, '=');
			if (kv.length == 2)
				names.put(kv[0].toLowerCase(), kv[1]);
		}
		try (InputStream in = TunnelServer.class.getResourceAsStream("private-" + KEYTAG + ".der")) {
			rsa.loadPrivateKeyFromDERInputStream(in);
		}
		InetAddress addr = InetAddress.getByName(cfg.getProperty("host"));
		int port = Integer.parseInt(cfg.getProperty("port"));
		listener = Boolean.parseBoolean(cfg.getProperty("tls"))
			? StandInHosts.serverContext().getServerSocketFactory().createServerSocket(port, 50, addr)
			: new ServerSocket(port, 50, addr);
		daemon(this::accept);
		if (cfg.getProperty("udp_port") != null)
			udp = new UdpFrontEnd(this, Integer.parseInt(cfg.getProperty("udp_port")));
		if (cfg.getProperty("dns_port") != null)
			dns = new DnsFrontEnd(this, Integer.parseInt(cfg.getProperty("dns_port")));
		if (cfg.getProperty("ftp_port") != null)
			ftp = new FtpFrontEnd(this, Integer.parseInt(cfg.getProperty("ftp_port")));
		if (Boolean.parseBoolean(cfg.getProperty("echo")))
			new EchoFrontEnd(this);
		if (cfg.getProperty("control") != null)
			daemon(this::watchControlFile);
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	public int getUdpPort() {
		return udp.socket.getLocalPort();
	}

	public int getDnsPort() {
		return dns.socket.getLocalPort();
	}

	public int getFtpPort() {
		return ftp.listener.getLocalPort();
	}

	public void close() throws IOException {
		closed = true;
		for (Session s : sessions.values())
			s.closed = true;
		listener.close();
		if (udp != null)
			udp.socket.close();
		if (dns != null)
			dns.socket.close();
		if (ftp != null)
			ftp.listener.close();
	}

	/** Sends "type text" (e.g. "stop AUTO_DISCONNECT 5", "usermessage AUTO_DISCONNECT_WARN 5 60") as a message to every session. */
	public void control(String line) {
		String[] a = line.trim().split(" ", 2);
		for (Session s : sessions.values())
			s.message(a[0], a.length > 1 ? a[1] : "");
	}

	/** The bandwidth (bit/s) a session last asked for by type "setbwup" or "setbwdn", or null. */
	public Integer bandwidth(String type) {
		for (Session s : sessions.values())
			if (s.bandwidth.containsKey(type))
				return s.bandwidth.get(type);
		return null;
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "TunnelServer");
		t.setDaemon(true);
		t.start();
	}

	void accept() {
		while (!closed) {
			try {
				Socket s = listener.accept();
				daemon(() -> serve(s));
			} catch (IOException e) {
				if (!closed)
					e.printStackTrace();
			}
		}
	}

	void watchControlFile() {
		File f = new File(cfg.getProperty("control"));
		while (!closed) {
			try {
				if (f.exists()) {
					for (String l : Files.readAllLines(f.toPath()))
						if (!l.trim().isEmpty())
							control(l);
					f.delete();
				}
				Thread.sleep(1000);
			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/** One HTTP request per connection; its head is read here, the body by uplink(). */
	void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String[] req = line(in).split(" ");
			Map<String, String> h = new HashMap<String, String>();
			for (String l; !(l = line(in)).isEmpty(); ) {
				int c = l.indexOf(':');
				if (c > 0)
					h.put(l.substring(0, c).trim().toLowerCase(), l.substring(c + 1).trim());
			}
			int q = req[1].indexOf('?');
			String path = q < 0 ? req[1] : req[1].substring(0, q), query = q < 0 ? null : req[1].substring(q + 1);
			// a TUNNELHOST with a path sends <path>?<tag>=<id>, the tag's letters summing to a multiple of 100
			String sid = null;
			if (query != null) {
				String[] kv = query.split("&")[0].split("=", 2);
				if (kv.length == 2 && kv[0].chars().sum() % 100 == 0)
					sid = kv[1];
			}
			boolean tagged = sid != null;
			if (sid == null)
				sid = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.[a-z]+$", "");
			if (tagged && query.contains("&g=")) {
				get.serve(out, session(sid), query.substring(query.indexOf("&g=") + 3));
			} else if ("GET".equals(req[0])) {
				// cgi's id has char 1 upper case
				downlink(out, session(sid), !Character.isUpperCase(sid.charAt(1)), true, KEEPALIVE);
			} else if (tagged ? !query.contains("&l=") : path.endsWith(".cgi")) {
				uplink(in, session(sid), h);
				out.write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(Charsets.US_ASCII));
			} else {
				String ct = h.get("content-type");
				Session ss = session(ct.substring(ct.indexOf("boundary=") + 9).replaceFirst("^--", ""));
				uplink(in, ss, h);
				// an empty POST polls and may wait for frames, one per session, so the client can still send
				boolean hold = "0".equals(h.get("content-length")) && ss.polling.compareAndSet(false, true);
				try {
					downlink(out, ss, false, false, hold ? POST_HOLD : 0);
				} finally {
					if (hold)
						ss.polling.set(false);
				}
			}
		} catch (IOException | InterruptedException | RuntimeException e) {
			// the client went away or sent something else
		}
	}

	Session session(String sidc) {
		return sessions.computeIfAbsent(sidc.toLowerCase(), k -> new Session(sidc));
	}

	static String line(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != '\n'; ) {
			if (c < 0)
				throw new IOException("end of stream");
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}

	/** Decodes a request body as it arrives, with a fresh RX disguiser reseeded by each REKEY. */
	void uplink(InputStream in, Session ss, Map<String, String> h) throws IOException {
		CoDec_HTML codec = new CoDec_HTML();
		Disguiser rxd = ss.disguiser("uplink");
		if (rxd != null)
			codec.setRXDisguiser(rxd);
		byte[] buf = new byte[25000];
		for (long left = Long.parseLong(h.getOrDefault("content-length", "0")); left > 0; ) {
			int n = in.read(buf, 0, (int) Math.min(buf.length, left));
			if (n < 0)
				break;
			left -= n;
			ss.decode(codec, rxd, buf, n);
		}
	}

	/**
	 * Writes the queued frames, waiting up to wait ms for the first (a GET then gets a KEEPALIVE),
	 * with a fresh TX disguiser, reseeded after a REKEY that starts each body of an authenticated
	 * session. A stream writes frames as they come, a KEEPALIVE after wait ms without one, until
	 * the client goes, the session ends or a newer stream takes over; otherwise one body is sent
	 * with its Content-Length.
	 */
	void downlink(OutputStream out, Session ss, boolean stream, boolean get, int wait) throws IOException, InterruptedException {
		CoDec_HTML codec = new CoDec_HTML();
		Disguiser txd = ss.disguiser("downlink");
		if (txd != null)
			codec.setTXDisguiser(txd);
		String head = "HTTP/1.0 200 OK\r\nContent-Type: multipart/form-data; boundary=" + codec.getSep().substring(2)
			+ "\r\nCache-Control: no-cache\r\nConnection: close\r\n";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		OutputStream o = stream ? out : body;
		if (stream)
			out.write((head + "\r\n").getBytes(Charsets.US_ASCII));
		int gen = stream ? ++ss.streams : 0;
		byte[] buf = new byte[25000];
		boolean rekeyed = false;
		Frame f = ss.down.poll(wait, TimeUnit.MILLISECONDS);
		if (f == null && get)
			f = Frame.getInstance(Frame.FRAME_KEEPALIVE);
		while (f != null) {
			if (ss.closed || gen != (stream ? ss.streams : 0)) {
				if (f.getType() != Frame.FRAME_KEEPALIVE)
					ss.down.addFirst(f);
				break;
			}
			try {
				if (txd != null && ss.secret != null && !rekeyed) {
					ss.rekey(codec, txd, buf, o);
					rekeyed = true;
				}
				o.write(buf, 0, codec.Server_encode(buf, f));
				o.flush();
			} catch (IOException e) {
				ss.down.addFirst(f);
				throw e;
			}
			f = ss.down.poll(stream ? wait : 0, TimeUnit.MILLISECONDS);
			if (f == null && stream)
				f = Frame.getInstance(Frame.FRAME_KEEPALIVE);
		}
		if (!stream) {
			out.write((head + "Content-Length: " + body.size() + "\r\n\r\n").getBytes(Charsets.US_ASCII));
			body.writeTo(out);
		}
		out.flush();
	}

	/** Answers one uplink frame by queueing frames for the downlink. */
	void handle(Session ss, Frame f) {
		synchronized (ss) {
			byte[] d = Arrays.copyOf(f.getDataBuffer() == null ? new byte[0] : f.getDataBuffer(), f.getDataLength());
			switch (f.getType()) {
			case Frame.FRAME_MESSAGE:
				int z = 0;
				while (z < d.length && d[z] != 0)
					z++;
				String type = new String(d, 0, z, Charsets.UTF_8);
				if ("version".equals(type) && ss.challenge == null) {
					byte[] c = new byte[12];
					rnd.nextBytes(c);
					ss.challenge = MyBase64.byteArrayToBase64(c);
					ss.down.add(Frame.getInstance(Frame.FRAME_CHALLENGE, ss.challenge.getBytes(Charsets.UTF_8)));
				} else if ("send_profile".equals(type) && ss.secret != null) {
					profile(ss);
				} else if (type.startsWith("setbw") && d.length == z + 5) {
					ss.bandwidth.put(type, Misc.bytesToInt(d, z + 1));
					System.out.println("TunnelServer: session " + ss.id + " " + type + " " + ss.bandwidth.get(type));
				} else if ("stop".equals(type)) {
					ss.closed = true;
					sessions.remove(ss.id);
				}
				break;
			case Frame.FRAME_USERPASS:
				auth(ss, f.getString());
				break;
			case Frame.FRAME_PING:
				ss.down.add(Frame.getInstance(Frame.FRAME_PONG, d));
				break;
			case Frame.FRAME_VPN_CONTROL:
				if (ss.secret != null && new String(d, Charsets.UTF_8).startsWith("init"))
					ss.down.add(Frame.getInstance(Frame.FRAME_VPN_CONTROL, ("init\nip=" + cfg.getProperty("ip") + "\nvlsm=" + cfg.getProperty("vlsm")
						+ "\ndns=" + cfg.getProperty("dns") + "\nmtu=" + cfg.getProperty("mtu")).getBytes(Charsets.UTF_8)));
				break;
			case Frame.FRAME_VPN_DATA:
				byte[] r = ss.secret != null ? answer(d) : null;
				if (r != null)
					ss.down.add(Frame.getInstance(Frame.FRAME_VPN_DATA, r));
				break;
			case 27:
				String v = ss.secret != null ? desk.reply(f.getString()) : null;
				if (v != null)
					ss.down.add(Frame.getInstance(27, v.getBytes(Charsets.UTF_8)));
				break;
			default:
				// KEEPALIVE, CONNMETHOD, KEEPALIVE_INTERVAL, PARAM, BARF: nothing to answer
			}
		}
	}

	/** USERPASS "NEW user:b64(H):CLID:keytag:b64(RSA(secret))", H = MD5(challenge ‖ MD5(user ‖ password)). */
	void auth(Session ss, String s) {
		String[] p = s == null || !s.startsWith("NEW ") ? new String[0] : s.substring(4).split(":");
		String user = p.length > 0 ? p[0] : "", password = password(user);
		MD5 md5 = new MD5();
		md5.updateUTF8(user);
		md5.updateUTF8(password);
		md5.finish();
		byte[] t = md5.digestBits;
		md5 = new MD5();
		md5.updateUTF8(ss.challenge);
		md5.update(t);
		md5.finish();
		boolean ok = p.length == 5 && ss.challenge != null && password != null
			&& MyBase64.byteArrayToBase64(md5.digestBits).equals(p[1]);
		byte[] secret = ok && KEYTAG.equals(p[3]) ? rsa.decrypt(MyBase64.base64ToByteArray(p[4])) : null;
		String note = !ok ? "NOT_AUTH" : secret == null ? "AUTH_BAD" : "AUTH_OK";
		System.out.println("TunnelServer: session " + ss.id + " user " + (p.length > 0 ? p[0] : "?") + ": " + note);
		ss.message("note", note);
		if (secret == null)
			return;
		ss.secret = secret;
		ss.message("identity", cfg.getProperty("identity"));
		ss.message("external_ip", Misc.IPDottedToBytes(cfg.getProperty("external_ip")));
		ss.message("country", cfg.getProperty("country"));
		profile(ss);
	}

	/** The password of user: the configured one, or the one in the users file (name = password) that AccountApiServer writes. */
	String password(String user) {
		if (user.equals(cfg.getProperty("user").toLowerCase()))
			return cfg.getProperty("password");
		Properties users = new Properties();
		if (cfg.getProperty("users") != null)
			try (InputStream in = new FileInputStream(cfg.getProperty("users"))) {
				users.load(in);
			} catch (IOException e) {
				// no accounts made yet
			}
		return users.getProperty(user);
	}

	void profile(Session ss) {
		Profile p = new Profile();
		p.name = cfg.getProperty("name");
		p.bw_uplink = Integer.parseInt(cfg.getProperty("bw_up"));
		p.bw_downlink = Integer.parseInt(cfg.getProperty("bw_down"));
		int days = Integer.parseInt(cfg.getProperty("expiry_days"));
		p.expiry_date = days == 0 ? 0 : (int) (System.currentTimeMillis() / 1000) + days * 86400;
		ss.message("profile", p.packUp());
	}

	/** The reply to an ICMP echo request or a DNS query in an IPv4 packet, else null. */
	byte[] answer(byte[] d) {
		InboundPacket p = new InboundPacket(d, d.length);
		if (!p.valid)
			return null;
		int ihl = (d[0] & 15) * 4, total = Math.min(d.length, ((d[2] & 0xff) << 8) | (d[3] & 0xff));
		if (d[9] == 1 && total >= ihl + 8 && d[ihl] == 8) {
			byte[] icmp = Arrays.copyOfRange(d, ihl, total);
			icmp[0] = 0;
			icmp[2] = icmp[3] = 0;
			int c = ICMPSocket.calcChecksum(icmp, 0, icmp.length);
			icmp[2] = (byte) (c >> 8);
			icmp[3] = (byte) c;
			return p.reply(icmp, icmp.length, (byte) 1);
		}
		InboundUDPDatagram u = new InboundUDPDatagram(p);
		if (!u.valid || u.r_dstport != 53)
			return null;
		byte[] a = dns(Arrays.copyOfRange(d, ihl + 8, ihl + (((d[ihl + 4] & 0xff) << 8) | (d[ihl + 5] & 0xff))));
		if (a == null)
			return null;
		byte[] udp = u.reply(a, a.length);
		return p.reply(udp, udp.length, InboundUDPDatagram.PROTO_UDP);
	}

	/** An A record from the names table; NXDOMAIN for other names, REFUSED for other types. */
	byte[] dns(byte[] q) {
		StringBuilder name = new StringBuilder();
		int i = 12;
		for (int l; i < q.length && (l = q[i] & 0xff) != 0; i += l + 1) {
			if (l > 63 || i + l >= q.length)
				return null;
			name.append(name.length() > 0 ? "." : "").append(new String(q, i + 1, l, Charsets.ISO_8859_1));
		}
		if (i + 5 > q.length)
			return null;
		String ip = names.get(name.toString().toLowerCase());
		int rcode = ip == null ? 3 : (q[i + 1] != 0 || q[i + 2] != 1) ? 5 : 0;
		byte[] r = Arrays.copyOf(q, i + 5 + (rcode == 0 ? 16 : 0));
		r[2] = (byte) (0x84 | (q[2] & 0x79));
		r[3] = (byte) (0x80 | rcode);
		r[4] = r[6] = r[8] = r[9] = r[10] = r[11] = 0;
		r[5] = 1;
		r[7] = (byte) (rcode == 0 ? 1 : 0);
		if (rcode == 0) {
			byte[] rr = {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4};
			System.arraycopy(rr, 0, r, i + 5, 12);
			System.arraycopy(Misc.IPDottedToBytes(ip), 0, r, i + 17, 4);
		}
		return r;
	}

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		for (String a : args) {
			if (a.contains("="))
				p.setProperty(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
			else
				try (InputStream in = new FileInputStream(a)) {
					p.load(in);
				}
		}
		TunnelServer s = new TunnelServer(p);
		System.out.println("TunnelServer listening on " + s.cfg.getProperty("host") + ":" + s.getPort()
			+ (Boolean.parseBoolean(s.cfg.getProperty("tls")) ? " (TLS)" : "") + ", user " + s.cfg.getProperty("user"));
		Thread.currentThread().join();
	}
}
