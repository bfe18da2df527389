package de.priritor.emsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.priritor.emsc.specific.Protocols;
import de.priritor.sockets.ICMPSocket;
import de.priritor.stubs.TunDevice;
import de.priritor.yf_android.HttpClientTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.Arrays;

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

	void ping(int seq, int size) throws Exception {
		byte[] p = Arrays.copyOf(TunDevice.echoRequest("10.7.0.2", "192.0.2.1", seq), size);
		p[2] = (byte) (size >> 8);
		p[3] = (byte) size;
		p[22] = p[23] = 0;
		int c = ICMPSocket.calcChecksum(p, 20, size - 20);
		p[22] = (byte) (c >> 8);
		p[23] = (byte) c;
		ICMPSocket.fixupIPChecksum(p);
		TunDevice.last.write(p);
		byte[] reply = TunDevice.last.read(20000);
		assertNotNull("echo reply " + seq, reply);
		assertEquals("ICMP type 0 from 192.0.2.1 seq " + seq, TunDevice.describe(reply));
		assertEquals(size, reply.length);
		assertEquals(0, ICMPSocket.calcChecksum(reply, 20, size - 20));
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
		ems.newConfig.set(Config.PROTOCOL, "echo");
		ems.newConfig.set(Config.TUNNELHOST, there);
		ems.newConfig.set(Config.USERNAME, "tester");
		ems.newConfig.set(Config.PASSWORD, "secret");
		TunDevice.last = null;
		ems.start();
		for (long end = System.nanoTime() + 60_000_000_000L; ems.figureOutState() != EMS.STATE_VPN; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.nanoTime() > end)
				throw new AssertionError("no VPN state");
		}
		ping(1, 60);
		ping(2, 1900);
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
