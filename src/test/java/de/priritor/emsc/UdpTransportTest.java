package de.priritor.emsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.priritor.sockets.ICMPSocket;
import de.priritor.stubs.TunDevice;
import de.priritor.stubs.TunnelServer;
import de.priritor.yf_android.HttpClientTestRunner;

import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** EMS against the tunnel stand-in over the udp transport, with the VPN device stand-in. */
@RunWith(HttpClientTestRunner.class)
public class UdpTransportTest {
	TunnelServer server;
	EMS ems;

	@After
	public void tearDown() throws Exception {
		ems.stop("test over");
		server.close();
	}

	byte[] ping(int seq, int size) throws Exception {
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
		return reply;
	}

	/** A new source port every 3 datagrams: the session goes on; a ping larger than a datagram comes back whole. */
	@Test
	public void pingsComeBackAcrossSourcePortChanges() throws Exception {
		Properties p = new Properties();
		p.setProperty("port", "0");
		p.setProperty("udp_port", "0");
		server = new TunnelServer(p);
		ems = Robolectric.buildService(EMS.class).create().get();
		ems.newConfig.set(Config.PROTOCOL, "udp");
		ems.newConfig.set(Config.TUNNELHOST, "127.0.0.1");
		ems.newConfig.set(Config.TUNNELPORT, server.getUdpPort());
		ems.newConfig.set(Config.USERNAME, "tester");
		ems.newConfig.set(Config.PASSWORD, "secret");
		ems.newConfig.set(Config.UDP_NEWSRCPORTEVERY, 3);
		TunDevice.last = null;
		ems.start();
		for (long end = System.nanoTime() + 60_000_000_000L; ems.figureOutState() != EMS.STATE_VPN; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.nanoTime() > end)
				throw new AssertionError("no VPN state");
		}
		EMSC_SC_udp sc = (EMSC_SC_udp) ems.c.sc;
		int port = sc.socket.getLocalPort();
		ping(1, 60);
		byte[] big = ping(2, 1900);
		assertEquals(0, ICMPSocket.calcChecksum(big, 20, big.length - 20));
		assertNotEquals(port, sc.socket.getLocalPort());
		assertEquals(EMS.STATE_VPN, ems.figureOutState());
	}
}
