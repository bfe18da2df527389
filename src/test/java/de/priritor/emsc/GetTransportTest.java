package de.priritor.emsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.priritor.stubs.StandInHosts;
import de.priritor.stubs.TunDevice;
import de.priritor.stubs.TunnelServer;
import de.priritor.yf_android.HttpClientTestRunner;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** EMS over the "get" transport against the tunnel stand-in, with the VPN device stand-in. */
@RunWith(HttpClientTestRunner.class)
public class GetTransportTest {
	TunnelServer server;
	EMS ems;

	@Before
	public void setUp() throws Exception {
		StandInHosts.setUp();
		ems = Robolectric.buildService(EMS.class).create().get();
		ems.newConfig.set(Config.PROTOCOL, "get");
		ems.newConfig.set(Config.TUNNELHOST, "127.0.0.1");
		ems.newConfig.set(Config.USERNAME, "tester");
		ems.newConfig.set(Config.PASSWORD, "secret");
		ems.newConfig.set(Config.GET_ERR_HOLDOFF, 1000);
	}

	@After
	public void tearDown() throws Exception {
		ems.stop("test over");
		if (server != null)
			server.close();
	}

	TunnelServer server(int port) throws Exception {
		Properties p = new Properties();
		p.setProperty("port", "" + port);
		return new TunnelServer(p);
	}

	void pingThroughTheVpn(String what) throws Exception {
		for (long end = System.nanoTime() + 60_000_000_000L; ems.figureOutState() != EMS.STATE_VPN; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.nanoTime() > end)
				throw new AssertionError(what + ": no VPN state");
		}
		TunDevice.last.write(TunDevice.echoRequest("10.7.0.2", "192.0.2.1", 7));
		byte[] reply = TunDevice.last.read(20000);
		assertNotNull(what + ": echo reply", reply);
		assertEquals(what, "ICMP type 0 from 192.0.2.1 seq 7", TunDevice.describe(reply));
		ems.stop("test");
		assertEquals(what, EMS.STATE_CLOSED, ems.figureOutState());
	}

	@Test
	public void pingComesBackWithDefaultAndTightLimits() throws Exception {
		server = server(0);
		ems.newConfig.set(Config.TUNNELPORT, server.getPort());
		// defaults, then one block of at most 75 bytes per request: frames span several GETs
		for (int size : new int[] {3000, 100}) {
			ems.newConfig.set(Config.GET_MAX_BLOCKS, size == 100 ? 1 : 10);
			ems.newConfig.set(Config.GET_MIN_GET_SIZE, size);
			ems.newConfig.set(Config.GET_MAX_GET_SIZE, size);
			ems.start();
			pingThroughTheVpn("get_max_get_size " + size);
		}
	}

	@Test
	public void blocksOfFailedRequestsAreSentAgainWhenTheServerComesUp() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ems.newConfig.set(Config.TUNNELPORT, port);
		ems.start();
		// the first requests, carrying the version message that earns the challenge, fail
		Thread.sleep(2500);
		server = server(port);
		pingThroughTheVpn("late server");
	}
}
