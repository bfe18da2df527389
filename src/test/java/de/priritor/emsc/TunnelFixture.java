package de.priritor.emsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.priritor.sockets.ICMPSocket;
import de.priritor.stubs.TunDevice;
import de.priritor.stubs.TunnelServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;

/**
 * For tests against the tunnel stand-in: the stand-in, an EMS that logs in to it, waits, pings through the VPN device
 * stand-in. A test class that extends it has its server closed and its ems stopped after each test.
 */
public class TunnelFixture {
	protected TunnelServer server;
	protected EMS ems;

	@After
	public void stopTunnel() throws Exception {
		if (ems != null)
			ems.stop("test over");
		if (server != null)
			server.close();
	}

	/** A stand-in on a free port, with more settings as name, value, name, value... */
	public static TunnelServer server(String... settings) throws Exception {
		Properties p = new Properties();
		p.setProperty("port", "0");
		for (int i = 0; i < settings.length; i += 2)
			p.setProperty(settings[i], settings[i + 1]);
		return new TunnelServer(p);
	}

	/** A new EMS set to log in as tester, password secret, over protocol to host. */
	public static EMS ems(String protocol, String host) {
		EMS ems = Robolectric.buildService(EMS.class).create().get();
		login(ems, protocol, host);
		return ems;
	}

	public static void login(EMS ems, String protocol, String host) {
		ems.newConfig.set(Config.PROTOCOL, protocol);
		ems.newConfig.set(Config.TUNNELHOST, host);
		ems.newConfig.set(Config.USERNAME, "tester");
		ems.newConfig.set(Config.PASSWORD, "secret");
	}

	/** Runs the main looper's work due in the next 100 ms of its clock. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Waits up to a minute for done, the main looper's clock going no faster than the wall clock. */
	public static void await(String what, BooleanSupplier done) throws InterruptedException {
		for (long end = System.nanoTime() + 60_000_000_000L; !done.getAsBoolean(); Thread.sleep(100)) {
			if (System.nanoTime() > end)
				throw new AssertionError("no " + what);
			idle();
		}
	}

	/** No automation step of ems waits or runs (its start ends by clearing what was scheduled). */
	public static boolean automationIdle(EMS ems) {
		return ems.whatScheduled == 0;
	}

	public static void awaitVpn(EMS ems, String what) throws InterruptedException {
		await(what + ": VPN state", () -> ems.figureOutState() == EMS.STATE_VPN);
	}

	/** Starts ems with a new VPN device and waits for the VPN state. */
	public static void startVpn(EMS ems, String what) throws InterruptedException {
		TunDevice.last = null;
		ems.start();
		awaitVpn(ems, what);
	}

	/** Waits for the VPN state, pings through it and stops ems. */
	public static void pingThroughTheVpn(EMS ems, String what) throws Exception {
		awaitVpn(ems, what);
		ping(what, 7, 60);
		ems.stop("test");
		assertEquals(what, EMS.STATE_CLOSED, ems.figureOutState());
	}

	/** An echo request of size bytes through the VPN device: the reply comes back whole, its checksums holding. */
	public static void ping(String what, int seq, int size) throws Exception {
		byte[] p = Arrays.copyOf(TunDevice.echoRequest("10.7.0.2", "192.0.2.1", seq), size);
		p[2] = (byte) (size >> 8);
		p[3] = (byte) size;
		p[22] = p[23] = 0;
		int c = ICMPSocket.calcChecksum(p, 20, size - 20);
		p[22] = (byte) (c >> 8);
		p[23] = (byte) c;
		ICMPSocket.fixupIPChecksum(p);
		TunDevice.last.write(p);
		byte[] reply = TunDevice.last.read(60000);
		assertNotNull(what + ": echo reply", reply);
		assertEquals(what, "ICMP type 0 from 192.0.2.1 seq " + seq, TunDevice.describe(reply));
		assertArrayEquals(what, Arrays.copyOfRange(p, 28, size), Arrays.copyOfRange(reply, 28, reply.length));
		assertEquals(what, 0, ICMPSocket.calcChecksum(reply, 0, 20));
		assertEquals(what, 0, ICMPSocket.calcChecksum(reply, 20, reply.length - 20));
	}
}
