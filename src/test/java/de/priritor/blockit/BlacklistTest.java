package de.priritor.blockit;

import static de.priritor.emsc.TunnelFixture.await;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.yf_android.HttpClientTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Block-It's lists of names and of networks: matching, lists fetched from a URL, writing. */
@RunWith(HttpClientTestRunner.class)
public class BlacklistTest {
	final AtomicInteger requests = new AtomicInteger();
	final CountDownLatch answer = new CountDownLatch(1);

	@Before
	public void setUp() {
		EMS.instance = null;
		Blacklist.URLList.lists.clear();
		IPBlacklistFromURL.lists.clear();
	}

	/** An HTTP server on a free port that answers each request with body once answer is open. */
	ServerSocket listServer(String body) throws IOException {
		ServerSocket ss = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			while (true) {
				try {
					Socket s = ss.accept();
					requests.incrementAndGet();
					new Thread(() -> {
						try (Socket c = s) {
							BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), ISO_8859_1));
							while (!r.readLine().isEmpty()) { }
							answer.await();
							c.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + body).getBytes(ISO_8859_1));
						} catch (Exception e) { }
					}).start();
				} catch (IOException e) {
					return;
				}
			}
		}).start();
		return ss;
	}

	@Test
	public void matchesNamesParentsAndFetchedLists() throws Exception {
		answer.countDown();
		ServerSocket ss = listServer("# hosts file\n0.0.0.0 Ads.Example.net\ntracker.example.org # comment\n");
		String url = "http://127.0.0.1:" + ss.getLocalPort() + "/list.txt";
		Blacklist b = new Blacklist(Config.BLOCKIT_DNSBLACKLIST);
		b.appendFromFile(null, new BufferedReader(new StringReader(
				"Example.com\tEx\nwww.foo.org\n\nexample.COM\tduplicate\n" + url + "\tMy list\n")));
		assertEquals(3, b.getSize());
		assertEquals("Ex", b.isOnBlacklist("example.com").title);
		assertEquals("Ex", b.isOnBlacklist("a.b.EXAMPLE.com").title);
		assertNull(b.isOnBlacklist("notexample.com"));
		assertNull(b.isOnBlacklist("foo.org")); // VPN asks again with "www." in front
		assertEquals("www.foo.org", b.isOnBlacklist("www.foo.org").title);

		await("list", () -> b.isOnBlacklist("x.ads.example.net") != null);
		ss.close();
		assertEquals("My list", b.isOnBlacklist("x.ads.example.net").title);
		assertEquals("My list", b.isOnBlacklist("tracker.example.org").title);
		assertNull(b.isOnBlacklist("0.0.0.0"));
		assertNull(b.isOnBlacklist("example.net"));

		StringWriter w = new StringWriter();
		b.writeToFile(new PrintWriter(w, true));
		assertEquals("Example.com\tEx\nwww.foo.org\twww.foo.org\n" + url + "\tMy list\n", w.toString().replace("\r\n", "\n"));
	}

	@Test
	public void networkWithAndWithoutPrefix() throws Exception {
		IPNetwork host = IPNetwork.fromString("10.1.2.3"), net = IPNetwork.fromString("10.1.0.0/20");
		assertTrue(host.isIncluded(InetAddress.getByName("10.1.2.3")));
		assertFalse(host.isIncluded(InetAddress.getByName("10.1.2.4")));
		assertTrue(net.isIncluded(InetAddress.getByName("10.1.15.1")));
		assertFalse(net.isIncluded(InetAddress.getByName("10.1.16.1")));
		assertEquals("10.1.2.3\t10.1.2.3", host.toString());
		assertEquals("10.1.0.0/20\t10.1.0.0/20", net.toString());
		assertNull(IPNetwork.fromString("10.1.0.0/33"));
		assertNull(IPNetwork.fromString("10.1.0.0/x"));
		assertNull(IPNetwork.fromString("10.1.2.256"));
	}

	@Test
	public void networkListFromAUrlIsFetchedOnce() throws Exception {
		ServerSocket ss = listServer("# nets\n203.0.113.0/24 # doc\n");
		IPBlacklist b = new IPBlacklist(Config.BLOCKIT_DESTIPBLACKLIST);
		b.appendFromFile(null, new BufferedReader(new StringReader(
				"URL:http://127.0.0.1:" + ss.getLocalPort() + "/nets.txt\tMy nets\n")));
		InetAddress listed = InetAddress.getByName("203.0.113.5");
		for (int i = 0; i < 3; i++)
			assertNull(b.isOnBlacklist(listed));
		await("request", () -> requests.get() > 0);
		answer.countDown();
		await("list", () -> b.isOnBlacklist(listed) != null);
		assertEquals("My nets", b.isOnBlacklist(listed).title);
		assertNull(b.isOnBlacklist(InetAddress.getByName("203.0.114.5")));
		ss.close();
		assertEquals(1, requests.get());
	}
}
