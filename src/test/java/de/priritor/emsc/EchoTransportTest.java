package de.priritor.emsc;

import static de.priritor.emsc.TunnelFixture.ping;
import static de.priritor.emsc.TunnelFixture.startVpn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.priritor.emsc.specific.Protocols;
import de.priritor.yf_android.HttpClientTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.SecureRandom;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * EMS against the tunnel stand-in over the echo transport (root). The stand-in runs on a host of
 * its own: a network namespace behind a veth pair, whose kernel does not answer echo requests.
 */
@RunWith(HttpClientTestRunner.class)
public class EchoTransportTest {
	final String ns = "echo" + ProcessHandle.current().pid();
	boolean netns;
	Process server;
	EMS ems;

	/** Static state: EMS adds "echo" to the offered protocols once it found root. */
	@Before
	public void setUp() {
		int i = Protocols.getOptions().indexOf(Protocols.PROTOCOL_ECHO);
		if (i >= 0) {
			Protocols.getOptions().remove(i);
			Protocols.getDescriptions().remove(i);
			Protocols.getDefaultPorts().remove(i);
			Protocols.getProtocols().remove(i = Protocols.getProtocols().indexOf("ECHO"));
			Protocols.getProtocolsInConfig().remove(i);
		}
	}

	@After
	public void tearDown() throws Exception {
		if (ems != null)
			ems.stop("test over");
		if (server != null)
			server.destroyForcibly().waitFor();
		if (netns)
			run("ip", "netns", "del", ns);
	}

	static int run(String... cmd) throws Exception {
		return new ProcessBuilder(cmd).inheritIO().start().waitFor();
	}

	/** The root probe offers "echo"; over it the session reaches the VPN; a ping, and one larger than a block, come back. */
	@Test
	public void asRootPingsComeBackOverEcho() throws Exception {
		// a /30 of the benchmarking range 198.18.0.0/15: this machine .1, the stand-in's host .2
		int r = new SecureRandom().nextInt(1 << 14) * 4;
		String net = "198.18." + (r >> 8) + ".", here = net + ((r & 255) + 1), there = net + ((r & 255) + 2);
		assertEquals(0, run("ip", "netns", "add", ns));
		netns = true;
		assertEquals(0, run("ip", "link", "add", ns + "a", "type", "veth", "peer", "name", ns + "b", "netns", ns));
		assertEquals(0, run("ip", "addr", "add", here + "/30", "dev", ns + "a"));
		assertEquals(0, run("ip", "link", "set", ns + "a", "up"));
		assertEquals(0, run("ip", "-n", ns, "addr", "add", there + "/30", "dev", ns + "b"));
		assertEquals(0, run("ip", "-n", ns, "link", "set", ns + "b", "up"));
		assertEquals(0, run("ip", "netns", "exec", ns, "sysctl", "-qw", "net.ipv4.icmp_echo_ignore_all=1"));
		server = new ProcessBuilder("ip", "netns", "exec", ns, System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
				"de.priritor.stubs.TunnelServer", "host=" + there, "port=0", "echo=true").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String l;
		while ((l = out.readLine()) != null && !l.contains("listening"))
			System.out.println(l);
		assertNotNull("stand-in started", l);
		new Thread(() -> out.lines().forEach(System.out::println)).start();

		ems = Robolectric.buildService(EMS.class).create().get();
		assertTrue(Protocols.getOptions().contains("echo"));
		TunnelFixture.login(ems, "echo", there);
		startVpn(ems, "echo");
		ping("echo", 1, 60);
		ping("echo", 2, 1900);
	}

	/** EMS remembers for 5 minutes that it found no raw-socket rights: "echo" is then not offered. */
	@Test
	public void withoutRootEchoIsNotOffered() {
		Config c = new Config(RuntimeEnvironment.getApplication());
		c.set(Config.HAS_ROOT, false);
		c.set(Config.WHEN_LAST_CHECKED_FOR_ROOT, System.currentTimeMillis());
		c.close();
		ems = Robolectric.buildService(EMS.class).create().get();
		assertFalse(ems.hasRoot);
		assertFalse(Protocols.getOptions().contains("echo"));
		assertFalse(Protocols.getDescriptions().contains("ECHO"));
	}
}
