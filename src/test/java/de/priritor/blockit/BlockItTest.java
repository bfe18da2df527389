package de.priritor.blockit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.priritor.activelog.ActiveLogWatcher;
import de.priritor.activelog.LogRecord;
import de.priritor.emsc.Config;
import de.priritor.emsc.TunnelFixture;
import de.priritor.sockets.ICMPSocket;
import de.priritor.stubs.TunDevice;
import de.priritor.yf_android.HttpClientTestRunner;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Block-It filtering in the VPN path against the tunnel stand-in. */
@RunWith(HttpClientTestRunner.class)
public class BlockItTest extends TunnelFixture {
	final List<String> logged = new ArrayList<String>();
	/** Kept here: the log holds its watchers weakly. */
	final ActiveLogWatcher watcher = new ActiveLogWatcher() {
		public void appended(LogRecord lr) {
			synchronized (logged) {
				logged.add(lr.type + " " + lr.what);
			}
		}
		public void removed(LogRecord lr) {
		}
	};

	@Test
	public void listedNamesAndNetworksAreDroppedAndLoggedOthersPass() throws Exception {
		server = server();
		ems = ems("http", "127.0.0.1");
		Config cfg = ems.newConfig;
		cfg.set(Config.TUNNELPORT, server.getPort());
		cfg.set(Config.BLOCKIT_BY_FQDN, true);
		cfg.set(Config.BLOCKIT_BY_DESTIP, true);
		cfg.get(Config.BLOCKIT_DNSBLACKLIST).addAll(Arrays.asList("ads.example", "www.tracker.example"));
		cfg.get(Config.BLOCKIT_DESTIPBLACKLIST).addAll(Arrays.asList("198.51.100.0/24", "192.0.2.7"));
		ems.reinit();
		ems.blockit_log.registerWatcher(watcher);
		startVpn(ems, "Block-It");
		TunDevice dev = TunDevice.last;

		// AAAA query: refused on the spot (BLOCK_IPV6_DNS is on by default), not sent on
		byte[] q = TunDevice.dnsQuery("10.7.0.2", "10.7.0.1", "stand-in.test");
		q[q.length - 3] = 28;
		dev.write(q);
		byte[] r = dev.read(20000);
		assertEquals("DNS reply from 10.7.0.1 rcode 5", TunDevice.describe(r));
		assertEquals(q.length, r.length);
		assertEquals("10.7.0.2", InetAddress.getByAddress(Arrays.copyOfRange(r, 16, 20)).getHostAddress());
		assertEquals(0, ICMPSocket.calcChecksum(r, 0, 20));
		// ports swapped, UDP length, id, flags QR+RD and RA+REFUSED, one question, no records
		assertEquals(Arrays.toString(new byte[] {0, 53, (byte) 0xd4, 0x31, 0, (byte) (r.length - 20)}),
				Arrays.toString(Arrays.copyOfRange(r, 20, 26)));
		assertEquals(Arrays.toString(new byte[] {0x12, 0x34, (byte) 0x81, (byte) 0x85, 0, 1, 0, 0, 0, 0, 0, 0}),
				Arrays.toString(Arrays.copyOfRange(r, 28, 40)));
		assertEquals(Arrays.toString(Arrays.copyOfRange(q, 40, q.length)), Arrays.toString(Arrays.copyOfRange(r, 40, r.length)));

		// dropped ones would be answered before the permitted one that follows them
		dev.write(TunDevice.dnsQuery("10.7.0.2", "10.7.0.1", "x.ads.example"));
		dev.write(TunDevice.dnsQuery("10.7.0.2", "10.7.0.1", "tracker.example"));
		dev.write(TunDevice.echoRequest("10.7.0.2", "198.51.100.9", 1));
		dev.write(TunDevice.dnsQuery("10.7.0.2", "10.7.0.1", "stand-in.test"));
		assertEquals("DNS reply from 10.7.0.1 rcode 0 A 192.0.2.1", TunDevice.describe(dev.read(20000)));
		dev.write(TunDevice.echoRequest("10.7.0.2", "192.0.2.1", 2));
		assertEquals("ICMP type 0 from 192.0.2.1 seq 2", TunDevice.describe(dev.read(20000)));
		assertNull(dev.read(1000));
		await("log", () -> { synchronized (logged) { return logged.size() >= 4; } });
		assertEquals(Arrays.asList("2 x.ads.example", "2 tracker.example", "2 198.51.100.9", "1 stand-in.test"), logged);
	}
}
