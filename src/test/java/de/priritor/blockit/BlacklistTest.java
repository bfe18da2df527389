package de.priritor.blockit;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import de.priritor.yf_android.HttpClientTestRunner;

import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;

@RunWith(HttpClientTestRunner.class)
public class BlacklistTest {

	@Test
	public void matchesNamesParentsAndFetchedLists() throws Exception {
		EMS.instance = null;
		Blacklist.URLList.lists.clear();
		final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread() { public void run() {
			try (Socket s = ss.accept()) {
				BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
				while (!r.readLine().isEmpty()) { }
				s.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n# hosts file\n"
						+ "0.0.0.0 Ads.Example.net\ntracker.example.org # comment\n").getBytes(ISO_8859_1));
			} catch (Exception e) { }
		}};
		t.start();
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

		t.join(5000);
		ss.close();
		for (int i = 0; i < 100 && b.isOnBlacklist("x.ads.example.net") == null; i++)
			Thread.sleep(50);
		assertEquals("My list", b.isOnBlacklist("x.ads.example.net").title);
		assertEquals("My list", b.isOnBlacklist("tracker.example.org").title);
		assertNull(b.isOnBlacklist("0.0.0.0"));
		assertNull(b.isOnBlacklist("example.net"));

		StringWriter w = new StringWriter();
		b.writeToFile(new PrintWriter(w, true));
		assertEquals("Example.com\tEx\nwww.foo.org\twww.foo.org\n" + url + "\tMy list\n", w.toString().replace("\r\n", "\n"));
	}
}
