package de.priritor.emsc;

import de.priritor.yf_android.HttpClientTestRunner;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** EMS over the "get" transport against the tunnel stand-in, with the VPN device stand-in. */
@RunWith(HttpClientTestRunner.class)
public class GetTransportTest extends TunnelFixture {

	@Before
	public void setUp() {
		ems = ems("get", "127.0.0.1");
		ems.newConfig.set(Config.GET_ERR_HOLDOFF, 1000);
	}

	@Test
	public void pingComesBackWithDefaultAndTightLimits() throws Exception {
		server = server();
		ems.newConfig.set(Config.TUNNELPORT, server.getPort());
		// defaults, then one block of at most 75 bytes per request: frames span several GETs
		for (int size : new int[] {3000, 100}) {
			ems.newConfig.set(Config.GET_MAX_BLOCKS, size == 100 ? 1 : 10);
			ems.newConfig.set(Config.GET_MIN_GET_SIZE, size);
			ems.newConfig.set(Config.GET_MAX_GET_SIZE, size);
			ems.start();
			pingThroughTheVpn(ems, "get_max_get_size " + size);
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
		await("a failed request", () -> ems.c != null && ((EMSC_SC_get) ems.c.sc).error_condition);
		server = server("port", "" + port);
		pingThroughTheVpn(ems, "late server");
	}
}
