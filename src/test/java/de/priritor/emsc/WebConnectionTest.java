package de.priritor.emsc;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class WebConnectionTest {

	/** Answers each request head it reads with the next reply, on as many connections as come. */
	static class Peer extends Thread {
		final ServerSocket ss;
		final String[] replies;
		final List<String> heads = Collections.synchronizedList(new ArrayList<String>());
		int connections;

		Peer(String... replies) throws IOException {
			ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
			this.replies = replies;
			start();
		}

		@Override
		public void run() {
			try {
				for (int i = 0; i < replies.length; ) {
					Socket s = ss.accept();
					connections++;
					String h;
					while (i < replies.length && (h = readHead(s.getInputStream())) != null) {
						heads.add(h);
						s.getOutputStream().write(replies[i++].getBytes(ISO_8859_1));
					}
				}
			}
			catch (IOException e) {
			}
		}

		static String readHead(InputStream in) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int c; (c = in.read()) >= 0; ) {
				b.write(c);
				if (b.toString("ISO-8859-1").endsWith("\r\n\r\n"))
					return b.toString("ISO-8859-1");
			}
			return null;
		}

		int port() { return ss.getLocalPort(); }

		List<String> done() throws Exception {
			join(60000);
			ss.close();
			return heads;
		}
	}

	static String md5(String s) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(ISO_8859_1))));
	}

	@Test
	public void directGetReadsHeadAndLeavesSocketAtBody() throws Exception {
		Peer p = new Peer("HTTP/1.1 200 OK\r\nX-Test: a\r\nVia: 1.1 relay\r\n\r\nBODY");
		WebConnection c = new WebConnection(null);
		c.setHTTP11();
		c.setTarget("127.0.0.1", p.port());
		c.setURI("/abc.html?x");
		c.setUserAgent("UA");
		Map<String, Object> h = new HashMap<String, Object>();
		h.put("Connection", "close");
		c.setHeaders(h);
		c.setAdditionalHeaders(new String[] { "X-Extra: 1" });
		assertTrue(c.request(60000));
		assertEquals(200, c.errcode());
		assertEquals("a", c.getReplyHeader("x-test"));
		assertEquals("1.1 relay", c.getReplyHeaders().get("VIA"));
		byte[] body = new byte[4];
		assertEquals(4, c.getSocket().getInputStream().read(body));
		assertEquals("BODY", new String(body, ISO_8859_1));
		assertEquals("127.0.0.1", c.connectedVia());
		assertEquals("GET /abc.html?x HTTP/1.1\r\nHost: 127.0.0.1:" + p.port()
				+ "\r\nUser-Agent: UA\r\nConnection: close\r\nX-Extra: 1\r\n\r\n", p.done().get(0));
		c.getSocket().close();
	}

	@Test
	public void proxyBasicAfter407OnANewConnection() throws Exception {
		// "any or none": the 407 offers Basic; the proxy closes, so the answer goes on a new connection
		Peer p = new Peer("HTTP/1.0 407 Auth\r\nProxy-Authenticate: Basic realm=\"p\"\r\n\r\n",
				"HTTP/1.0 200 OK\r\n\r\n");
		WebConnection c = new WebConnection(null);
		c.setTarget("10.1.2.3", 8080);
		c.setProxy("127.0.0.1", p.port());
		c.setProxyAuth("user", "pw", null, "any or none");
		c.setURI("/s.html");
		assertTrue(c.request(60000));
		assertEquals(200, c.errcode());
		List<String> heads = p.done();
		assertEquals(2, p.connections);
		assertTrue(heads.get(0).startsWith("GET http://10.1.2.3:8080/s.html HTTP/1.0\r\n"));
		assertFalse(heads.get(0).contains("Proxy-Authorization"));
		assertTrue(heads.get(1).contains("Proxy-Authorization: Basic dXNlcjpwdw==\r\n"));
		c.getSocket().close();
	}

	@Test
	public void proxyDigestProbesBeforeABodyLaterPost() throws Exception {
		Peer p = new Peer("HTTP/1.1 407 Auth\r\nProxy-Authenticate: Digest realm=\"tun\", nonce=\"n0nce\"\r\nContent-Length: 3\r\n\r\nxyz",
				"");
		WebConnection c = new WebConnection(null);
		c.setHTTP11();
		c.setMethod("POST");
		c.setTarget("10.1.2.3", 443);
		c.setProxy("127.0.0.1", p.port());
		c.setProxyAuth("user", "pw", null, "Digest or none");
		c.setURI("/sid.cgi");
		c.addHeader("Content-Length", "20000000");
		c.addHeader("Connection", "close");
		assertTrue(c.request(60000, true));
		assertEquals(0, c.errcode());
		List<String> heads = p.done();
		assertEquals(1, p.connections);
		assertTrue(heads.get(0).contains("Content-Length: 0\r\n"));
		assertFalse(heads.get(0).contains("Connection: close"));
		String last = heads.get(1);
		assertTrue(last.startsWith("POST http://10.1.2.3:443/sid.cgi HTTP/1.1\r\n"));
		assertTrue(last.contains("Content-Length: 20000000\r\n"));
		String uri = "http://10.1.2.3:443/sid.cgi";
		String expected = md5(md5("user:tun:pw") + ":n0nce:" + md5("POST:" + uri));
		assertTrue(last, last.contains("response=\"" + expected + "\""));
		c.getSocket().close();
	}
}
