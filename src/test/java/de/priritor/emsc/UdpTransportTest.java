package de.priritor.emsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import de.priritor.yf_android.HttpClientTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** EMS against the tunnel stand-in over the udp transport, with the VPN device stand-in. */
@RunWith(HttpClientTestRunner.class)
public class UdpTransportTest extends TunnelFixture {

	/** A new source port every 3 datagrams: the session goes on; a ping larger than a datagram comes back whole. */
	@Test
	public void pingsComeBackAcrossSourcePortChanges() throws Exception {
		server = server("udp_port", "0");
		ems = ems("udp", "127.0.0.1");
		ems.newConfig.set(Config.TUNNELPORT, server.getUdpPort());
		ems.newConfig.set(Config.UDP_NEWSRCPORTEVERY, 3);
		startVpn(ems, "udp");
		EMSC_SC_udp sc = (EMSC_SC_udp) ems.c.sc;
		int port = sc.socket.getLocalPort();
		ping("udp", 1, 60);
		ping("udp", 2, 1900);
		assertNotEquals(port, sc.socket.getLocalPort());
		assertEquals(EMS.STATE_VPN, ems.figureOutState());
	}
}
