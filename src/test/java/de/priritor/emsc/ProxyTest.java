package de.priritor.emsc;

import static de.priritor.emsc.TunnelFixture.await;
import static de.priritor.emsc.TunnelFixture.awaitVpn;
import static de.priritor.emsc.TunnelFixture.ping;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.priritor.Log;
import de.priritor.LogFacility;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.HttpClientTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** EMS through Debian's squid (Squid) with basic, digest and NTLM proxy authentication to the tunnel stand-in. */
@RunWith(HttpClientTestRunner.class)
public class ProxyTest {
	final ConnectTest c = new ConnectTest();

	@Before
	public void setUp() throws Exception {
		// the stand-ins on 127.0.0.2, so that the proxy's 127.0.0.1 is what the connection reports
		c.setUp("127.0.0.2");
		c.ems.newConfig.set(Config.PROXYHOST, "127.0.0.1");
		c.ems.newConfig.set(Config.PROXYUSER, "puser");
		c.ems.newConfig.set(Config.USERAGENT, "stand-in agent");
		c.ems.newConfig.get(Config.HEADER).put("X-Extra", "extra value");
	}

	@After
	public void tearDown() throws Exception {
		c.tearDown();
	}

	void connect(Squid squid, String auth, String protocol, String password) {
		c.ems.newConfig.set(Config.PROXYPORT, squid.port);
		c.ems.newConfig.set(Config.PROXYPASS, password);
		c.ems.newConfig.set(Config.PROXYAUTH, auth);
		boolean ssl = protocol.equals("https");
		c.connect(protocol, ssl ? c.tls : c.plain, ssl, "secret");
	}

	@Test
	public void eachSchemeCarriesAPingThroughSquid() throws Exception {
		String[][] runs = {{"basic", "basic or none", "http"}, {"digest", "Digest or none", "http"},
				{"ntlm", "NTLM or none", "http"}, {"digest", "any or none", "https"}};
		for (String[] r : runs) {
			String what = r[1] + " over " + r[2];
			try (Squid squid = new Squid(r[0], "puser", "ppass")) {
				connect(squid, r[1], r[2], "ppass");
				awaitVpn(c.ems, what);
				ping(what, 3, 60);
				assertEquals(what, "127.0.0.1", c.ems.c.connectedVia());
				c.ems.stop("test");
				// squid logs a request when it ends; CONNECT carries neither user agent nor extra headers
				String at = "127.0.0.2:" + (r[2].equals("https") ? c.tls : c.plain).getPort();
				String seen = r[2].equals("https") ? "CONNECT " + at + " \"-\" \"-\" 200"
						: "GET http://" + at + "/\\S+ \"stand-in agent\" \"extra value\" 200";
				await(what + ": access log " + seen, () -> Pattern.compile(seen).matcher(squid.accessLog()).find());
			}
		}
	}

	@Test
	public void wrongProxyPasswordIsReported() throws Exception {
		List<String> log = new CopyOnWriteArrayList<String>();
		LogFacility f = new LogFacility() {
			public int getMinLevel() { return -1; }
			public void log(int level, String m) { log.add(level + " " + m); }
		};
		Log.getLog().add(f);
		try (Squid squid = new Squid("basic", "puser", "ppass")) {
			connect(squid, "basic or none", "http", "wrong");
			String report = Log.LEVEL_WARN + " " + Xlate.get("SC_FAILED_AGAIN", "127.0.0.2");
			await("two reports", () -> log.stream().filter(report::equals).count() >= 2);
			String access = squid.accessLog();
			assertTrue(access, access.contains("puser GET http://127.0.0.2:" + c.plain.getPort() + "/") && !access.contains(" 200\n"));
			// no storm of retries: the refusal is an error the transport waits after
			assertTrue(access, access.split(" 407\n").length < 10);
			assertNotEquals(EMS.STATE_VPN, c.ems.figureOutState());
		}
		finally {
			Log.getLog().remove(f);
		}
	}
}
