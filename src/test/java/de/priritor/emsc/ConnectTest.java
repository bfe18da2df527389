package de.priritor.emsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.priritor.emsc.lang.Xlate;
import de.priritor.sockets.ICMPSocket;
import de.priritor.stubs.StandInHosts;
import de.priritor.stubs.TunDevice;
import de.priritor.stubs.TunnelServer;
import de.priritor.yf_android.HttpClientTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** EMS against the tunnel stand-in, over each HTTP transport, with the VPN device stand-in (robolectric.properties). */
@RunWith(HttpClientTestRunner.class)
public class ConnectTest {
	TunnelServer plain, tls;
	EMS ems;
	volatile String stopText;
	/** Takes the stop message EMS hands its user interfaces (held here: EMS keeps a weak reference). */
	final EMS_Frontend frontend = (EMS_Frontend) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {EMS_Frontend.class}, (proxy, m, args) -> {
				if (m.getName().equals("receivedStop"))
					stopText = (String) args[0];
				return null;
			});

	@Before
	public void setUp() throws Exception {
		StandInHosts.setUp();
		plain = new TunnelServer(settings("false"));
		tls = new TunnelServer(settings("true"));
		ems = Robolectric.buildService(EMS.class).create().get();
		ems.setFrontEnd(frontend);
		ems.newConfig.set(Config.TUNNELHOST, "127.0.0.1");
		ems.newConfig.set(Config.USERNAME, "tester");
	}

	@After
	public void tearDown() throws Exception {
		ems.stop("test over");
		plain.close();
		tls.close();
	}

	static Properties settings(String tls) {
		Properties p = new Properties();
		p.setProperty("port", "0");
		p.setProperty("tls", tls);
		return p;
	}

	void connect(String protocol, TunnelServer server, boolean ssl, String password) {
		ems.newConfig.set(Config.PROTOCOL, protocol);
		ems.newConfig.set(Config.TUNNELPORT, server.getPort());
		ems.newConfig.set(Config.HTTPS_SSL, ssl);
		ems.newConfig.set(Config.PASSWORD, password);
		TunDevice.last = null;
		stopText = null;
		ems.start();
	}

	void await(String what, BooleanSupplier done) throws InterruptedException {
		for (long end = System.nanoTime() + 60_000_000_000L; !done.getAsBoolean(); Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.nanoTime() > end)
				throw new AssertionError("no " + what);
		}
	}

	@Test
	public void eachTransportCarriesAPingThroughTheVpnAndStops() throws Exception {
		for (String protocol : new String[] {"https", "http", "cgi", "post"}) {
			connect(protocol, protocol.equals("https") ? tls : plain, protocol.equals("https"), "secret");
			await(protocol + " VPN state", () -> ems.figureOutState() == EMS.STATE_VPN);
			byte[] ping = TunDevice.echoRequest("10.7.0.2", "192.0.2.1", 7);
			TunDevice.last.write(ping);
			byte[] reply = TunDevice.last.read(20000);
			assertNotNull(protocol + ": echo reply", reply);
			assertEquals(protocol, "ICMP type 0 from 192.0.2.1 seq 7", TunDevice.describe(reply));
			assertArrayEquals(Arrays.copyOfRange(ping, 28, ping.length), Arrays.copyOfRange(reply, 28, reply.length));
			// header and ICMP checksums hold
			assertEquals(0, ICMPSocket.calcChecksum(reply, 0, 20));
			assertEquals(0, ICMPSocket.calcChecksum(reply, 20, reply.length - 20));
			ems.stop("test");
			assertEquals(protocol, EMS.STATE_CLOSED, ems.figureOutState());
		}
	}

	@Test
	public void wrongPasswordStopsNotAuthenticated() throws Exception {
		connect("http", plain, false, "wrong");
		await("stop", () -> stopText != null && ems.figureOutState() == EMS.STATE_CLOSED);
		assertEquals(Xlate.get("MSG_NOT_AUTH"), stopText);
	}
}
