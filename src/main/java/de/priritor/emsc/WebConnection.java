package de.priritor.emsc;

import de.priritor.DNS2;
import de.priritor.MyBase64;
import de.priritor.NTLM;
import de.priritor.ems.Dump;
import de.priritor.utils.Charsets;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.BasicHttpContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One HTTP/1.x request over one TCP connection, direct or through an HTTP proxy (absolute-form
 * request line, or CONNECT for TLS), with proxy authentication (Basic, Digest, NTLM). The reply
 * head is read byte by byte, so afterwards the socket stands at the body and goes to the caller.
 */
public class WebConnection {

	final Dump dump;
	boolean foolPix, https, avoidDNS;
	String version = "HTTP/1.0", sslProtocol, method = "GET", uri = "/", userAgent, tweaks;
	String host, proxyHost, proxyUser, proxyPass, proxyDomain, proxyAuth;
	int port, proxyPort, ipVersion;
	final Map<String, String> headers = new LinkedHashMap<String, String>();
	String[] additionalHeaders;

	Socket socket;
	int errcode;
	String errtext, replyVersion;
	Map<String, Object> replyHeaders = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	final List<String> challenges = new ArrayList<String>();
	final List<String> via = new ArrayList<String>();
	NTLM ntlm;
	/** the next head expects a 407 that is answered on the same connection */
	boolean handshake;

	public WebConnection(Dump dump) {
		this.dump = dump;
	}

	/**
	 * The transports mark the request form used (see worked()) as good or bad. Only one form per
	 * route exists here, so the marks choose nothing and are not kept.
	 */
	public static void resetRepresentations() { }

	public void fool_pix(boolean b) { foolPix = b; }
	/** "http", or "https" for TLS to the target. */
	public void setProtocol(String p) { https = "https".equals(p); }
	/** "TLSv1", "TLSv1.1", "TLSv1.2"; "any" or null for the platform's default. */
	public void setSSLProtocol(String p) { sslProtocol = p; }
	public void setHTTP11() { version = "HTTP/1.1"; }
	public void setHTTP10() { version = "HTTP/1.0"; }
	/** One of DNS2.FILTER_*. */
	public void setIPVersion(int v) { ipVersion = v; }
	/** Use the resolved address instead of the name in request line, Host and CONNECT. */
	public void setAvoidDNS(boolean b) { avoidDNS = b; }
	public void setMethod(String m) { method = m; }
	public void setTarget(String h, int p) { host = h; port = p; }
	public void setProxy(String h, int p) { proxyHost = h; proxyPort = p; }
	/** authType: "basic or none", "Digest or none", "NTLM or none", "any or none" (or null). */
	public void setProxyAuth(String user, String pass, String domain, String authType) {
		proxyUser = user;
		proxyPass = pass == null ? "" : pass;
		proxyDomain = domain == null ? "" : domain;
		proxyAuth = authType == null ? "any" : authType.toLowerCase(Locale.US);
	}
	public void setUserAgent(String ua) { userAgent = ua; }
	public void setURI(String u) { uri = u; }
	public void setHeaders(Map<String, Object> h) {
		for (Map.Entry<String, Object> e : h.entrySet())
			headers.put(e.getKey(), e.getValue().toString());
	}
	public void addHeader(String k, String v) { headers.put(k, v); }
	/** "Name: value" lines, sent as they are. */
	public void setAdditionalHeaders(String[] lines) { additionalHeaders = lines; }
	public void setTweaks(String t) { tweaks = t; }

	public boolean request(int timeoutMs) throws IOException {
		return request(timeoutMs, false);
	}

	/**
	 * Connects, authenticates at the proxy and writes the head. Without sendBodyLater the reply
	 * status and headers are read too. An IOException when the proxy refused (errcode() tells why).
	 */
	public boolean request(int timeoutMs, boolean sendBodyLater) throws IOException {
		final boolean tunnel = https && proxyHost != null;
		final String name = bracket(avoidDNS ? resolve(host)[0] : host);
		final String target = proxyHost != null && !tunnel ? "http://" + name + ':' + port + uri : uri;
		final String hostPort = name + ':' + port;
		String auth = null;
		if (proxyHost != null && proxyUser != null) {
			if (proxyAuth.startsWith("basic"))
				auth = basic();
			else if (proxyAuth.startsWith("ntlm"))
				auth = ntlmType1();
			else
				handshake = true; // Digest and "any" learn the scheme from the 407
		}
		Socket s = null;
		try {
			for (int attempt = 0; ; attempt++) {
				if (s == null) {
					s = connect(timeoutMs);
					if (https && !tunnel)
						s = tls(s);
				}
				final String m = tunnel ? "CONNECT" : method, t = tunnel ? hostPort : target;
				// a head that only fetches the 407 goes without the body
				final boolean probe = handshake && sendBodyLater && !tunnel;
				send(s, head(m, t, hostPort, auth, probe));
				if (sendBodyLater && !probe && !tunnel)
					break;
				try {
					readReply(s.getInputStream());
				}
				catch (IOException e) {
					if (!probe)
						throw e;
					errcode = 0; // the server closed on the empty request: no 407, so no authentication
				}
				if (errcode == 407 && attempt < 3) {
					String a = answer(m, t);
					if (a != null && !a.equals(auth)) {
						auth = a;
						if (!reusable(s.getInputStream())) {
							s.close();
							s = null;
						}
						continue;
					}
				}
				// thrown, not returned: every transport backs off and retries on an exception
				if (errcode == 407 || (tunnel && errcode / 100 != 2))
					throw new IOException("proxy refused: " + errcode + ' ' + errtext);
				if (probe) {
					// the proxy let the request pass without authentication: send it for real
					s.close();
					s = null;
					auth = null;
					handshake = false;
					continue;
				}
				if (tunnel) {
					s = tls(s);
					handshake = false;
					send(s, head(method, uri, hostPort, null, false));
					if (!sendBodyLater)
						readReply(s.getInputStream());
				}
				break;
			}
			s.setSoTimeout(0);
			socket = s;
			return true;
		}
		catch (IOException e) {
			if (s != null)
				s.close();
			throw e;
		}
	}

	String[] resolve(String h) throws UnknownHostException {
		String[] ips = DNS2.lookupIPs(h, ipVersion);
		if (ips == null || ips.length == 0)
			throw new UnknownHostException(h);
		return ips;
	}

	static String bracket(String h) {
		return h.indexOf(':') >= 0 ? '[' + h + ']' : h;
	}

	/** Connects to the proxy or the target, trying its addresses in order. */
	Socket connect(int timeoutMs) throws IOException {
		final String h = proxyHost != null ? proxyHost : host;
		final int p = proxyHost != null ? proxyPort : port;
		IOException last = null;
		for (String ip : resolve(h)) {
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(InetAddress.getByName(ip), p), timeoutMs);
				s.setSoTimeout(timeoutMs);
				via.add(ip);
				return s;
			}
			catch (IOException e) {
				s.close();
				last = e;
			}
		}
		throw last;
	}

	Socket tls(Socket s) throws IOException {
		SSLSocket ss = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, host, port, true);
		if (sslProtocol != null && !"any".equals(sslProtocol))
			ss.setEnabledProtocols(new String[] { sslProtocol });
		ss.startHandshake();
		return ss;
	}

	String head(String m, String t, String hostPort, String auth, boolean probe) {
		final StringBuilder sb = new StringBuilder(512);
		sb.append(m).append(' ').append(t).append(' ').append(version).append("\r\n");
		sb.append("Host: ").append(hostPort).append("\r\n");
		if (!"CONNECT".equals(m)) {
			if (userAgent != null)
				sb.append("User-Agent: ").append(userAgent).append("\r\n");
			for (Map.Entry<String, String> e : headers.entrySet()) {
				String k = e.getKey();
				if (handshake && "Connection".equalsIgnoreCase(k))
					continue;
				sb.append(k).append(": ").append(probe && "Content-Length".equalsIgnoreCase(k) ? "0" : e.getValue()).append("\r\n");
			}
			if (additionalHeaders != null)
				for (String l : additionalHeaders)
					sb.append(l).append("\r\n");
		}
		if (handshake)
			sb.append("Proxy-Connection: keep-alive\r\n");
		if (auth != null)
			sb.append("Proxy-Authorization: ").append(auth).append("\r\n");
		return sb.append("\r\n").toString();
	}

	/** Writes the head; for fool_pix in two flushed pieces, split after the method. */
	void send(Socket s, String head) throws IOException {
		if (dump != null)
			dump.dump("WebConnection request", head);
		errcode = 0;
		errtext = null;
		replyHeaders = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		final OutputStream os = s.getOutputStream();
		final byte[] b = head.getBytes(Charsets.ISO_8859_1);
		final int cut = foolPix ? head.indexOf(' ') + 1 : 0;
		if (cut > 0) {
			os.write(b, 0, cut);
			os.flush();
		}
		os.write(b, cut, b.length - cut);
		os.flush();
	}

	/** Reads status line and headers, and nothing beyond the blank line. */
	void readReply(InputStream in) throws IOException {
		final String status = readLine(in);
		if (status == null)
			throw new IOException("connection closed before the reply");
		final String[] p = status.split(" ", 3);
		try {
			errcode = Integer.parseInt(p[1]);
		}
		catch (RuntimeException e) {
			throw new IOException("bad status line: " + status);
		}
		replyVersion = p[0];
		errtext = p.length > 2 ? p[2] : "";
		challenges.clear();
		final StringBuilder d = new StringBuilder(status);
		String l;
		while ((l = readLine(in)) != null && l.length() > 0) {
			d.append('\n').append(l);
			final int c = l.indexOf(':');
			if (c <= 0)
				continue;
			final String k = l.substring(0, c).trim(), v = l.substring(c + 1).trim();
			if ("Proxy-Authenticate".equalsIgnoreCase(k))
				challenges.add(v);
			final Object old = replyHeaders.get(k);
			replyHeaders.put(k, old == null ? v : old + ", " + v);
		}
		if (dump != null)
			dump.dump("WebConnection reply", d.toString());
	}

	static String readLine(InputStream in) throws IOException {
		final StringBuilder sb = new StringBuilder(80);
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0)
				return sb.length() > 0 ? sb.toString() : null;
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}

	/** Skips the 407 body when the proxy keeps the connection; false when it will close it. */
	boolean reusable(InputStream in) throws IOException {
		final String conn = (getReplyHeader("Connection") + ' ' + getReplyHeader("Proxy-Connection")).toLowerCase(Locale.US);
		final boolean keep = "HTTP/1.1".equals(replyVersion) ? !conn.contains("close") : conn.contains("keep-alive");
		final String cl = getReplyHeader("Content-Length");
		if (!keep || cl == null)
			return false;
		for (long n = Long.parseLong(cl.trim()); n > 0; n--)
			if (in.read() < 0)
				return false;
		return true;
	}

	/** The Proxy-Authorization value answering the 407 just read, or null. */
	String answer(String m, String t) throws IOException {
		if (proxyUser == null)
			return null;
		final boolean any = proxyAuth.startsWith("any");
		String ntlmCh = null, digestCh = null;
		boolean basic = false;
		for (String c : challenges) {
			final String l = c.toLowerCase(Locale.US);
			if (l.startsWith("ntlm"))
				ntlmCh = c.substring(4).trim();
			else if (l.startsWith("digest"))
				digestCh = c;
			else if (l.startsWith("basic"))
				basic = true;
		}
		handshake = false;
		try {
			if (ntlmCh != null && (any || proxyAuth.startsWith("ntlm"))) {
				if (ntlm == null || ntlmCh.length() == 0)
					return ntlmType1();
				return ntlm.parseType2Msg(ntlmCh) ? "NTLM " + ntlm.generateType3Msg() : null;
			}
			if (digestCh != null && (any || proxyAuth.startsWith("digest"))) {
				final DigestScheme ds = new DigestScheme();
				ds.processChallenge(new BasicHeader("Proxy-Authenticate", digestCh));
				return ds.authenticate(new UsernamePasswordCredentials(proxyUser, proxyPass),
						new BasicHttpRequest(m, t), new BasicHttpContext()).getValue();
			}
		}
		catch (Exception e) {
			throw new IOException("proxy authentication failed: " + e, e);
		}
		return basic && (any || proxyAuth.startsWith("basic")) ? basic() : null;
	}

	String basic() {
		return "Basic " + MyBase64.byteArrayToBase64((proxyUser + ':' + proxyPass).getBytes(Charsets.UTF_8));
	}

	/** Starts the NTLM handshake; Type 2 and Type 3 follow on the same connection. */
	String ntlmType1() throws IOException {
		ntlm = new NTLM("", proxyDomain, proxyUser, proxyPass);
		handshake = true;
		try {
			return "NTLM " + ntlm.generateType1Msg();
		}
		catch (Exception e) {
			throw new IOException("NTLM: " + e, e);
		}
	}

	/** The open socket (an SSLSocket for TLS), null before or after a failed request. */
	public Socket getSocket() { return socket; }
	/** Status code of the last reply read, 0 if none. */
	public int errcode() { return errcode; }
	public String errtext() { return errtext; }
	public String getReplyHeader(String name) { return (String) replyHeaders.get(name); }
	public Map<String, Object> getReplyHeaders() { return replyHeaders; }

	/** The keepalive interval the tweaks name, -1 for none. */
	public int getTweakKeepalive() {
		return tweaks == null ? -1 : Tweaks.get(tweaks).getOtherInt(Config.KEEPALIVE_INTERVAL.getName());
	}

	/** The addresses this object connected to (proxy or server), ';'-joined; null if none. */
	public String connectedVia() {
		return via.isEmpty() ? null : String.join(";", via);
	}

	/** Name of the request form used: direct, absolute-form through a proxy, or CONNECT. */
	public String worked() {
		return (proxyHost == null ? "direct" : https ? "connect" : "absolute-form") + (avoidDNS ? "+ip" : "");
	}

	public void markLastRepresentationAsBad() { }
	public void markConnectionMethodAsGood() { }

	public String getHost() { return host; }
	public int getPort() { return port; }
	public String getLocalHost() { return socket == null ? null : socket.getLocalAddress().getHostAddress(); }
	public int getLocalPort() { return socket == null ? 0 : socket.getLocalPort(); }
}
