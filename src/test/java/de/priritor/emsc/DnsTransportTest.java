package de.priritor.emsc;

import static org.junit.Assert.assertEquals;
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

/** EMS against the tunnel stand-in over the dns transport, with the VPN device stand-in. */
@RunWith(HttpClientTestRunner.class)
public class DnsTransportTest {
	TunnelServer server;
	EMS ems;

	@After
	public void tearDown() throws Exception {
		ems.stop("test over");
		server.close();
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

	/**
	 * "Whatever works", plain 512-byte answers: from the pair that worked last, the client moves on
	 * to the domain the stand-in serves and remembers it; then pings come back over every query type.
	 */
	@Test
	public void pingsComeBackOverEveryQueryType() throws Exception {
		Properties p = new Properties();
		p.setProperty("port", "0");
		p.setProperty("dns_port", "0");
		p.setProperty("dns_domains", EMSC_SC_dns.DOMAIN_LIST[1]);
		server = new TunnelServer(p);
		ems = Robolectric.buildService(EMS.class).create().get();
		ems.newConfig.set(Config.PROTOCOL, "dns");
		ems.newConfig.set(Config.TUNNELHOST, "127.0.0.1");
		ems.newConfig.set(Config.TUNNELPORT, server.getDnsPort());
		ems.newConfig.set(Config.USERNAME, "tester");
		ems.newConfig.set(Config.PASSWORD, "secret");
		ems.newConfig.set(Config.DNS_DOMAIN, "");
		ems.newConfig.set(Config.DNS_QUERY_TYPE, 0);
		ems.newConfig.set(Config.WHAT_WORKED_DNS_DOMAIN, EMSC_SC_dns.DOMAIN_LIST[0]);
		ems.newConfig.set(Config.WHAT_WORKED_DNS_QUERY_TYPE, 28);
		ems.newConfig.set(Config.DNS_AVOID_EDNS, true);
		TunDevice.last = null;
		ems.start();
		for (long end = System.nanoTime() + 60_000_000_000L; ems.figureOutState() != EMS.STATE_VPN; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.nanoTime() > end)
				throw new AssertionError("no VPN state");
		}
		EMSC_SC_dns sc = (EMSC_SC_dns) ems.c.sc;
		assertEquals("127.0.0.1", sc.nameservers.get(0).ia.getHostAddress());
		assertEquals(EMSC_SC_dns.DOMAIN_LIST[1], ems.newConfig.get(Config.WHAT_WORKED_DNS_DOMAIN));
		assertEquals(Integer.valueOf(10), ems.newConfig.get(Config.WHAT_WORKED_DNS_QUERY_TYPE));
		ping(1, 60);
		int seq = 2;
		for (int t : new int[] {16, 11, 15, 28, 5, 255}) {
			sc.type = t;
			ping(seq++, 300);
		}
		// a ping of many blocks each way, in CNAME answers with Base64 and with base32 names
		sc.type = 5;
		ping(seq++, 1900);
		sc.case_insensitive = true;
		ping(seq, 1900);
		assertEquals(EMS.STATE_VPN, ems.figureOutState());
	}
}
