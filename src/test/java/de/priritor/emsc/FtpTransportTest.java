package de.priritor.emsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.priritor.stubs.TunDevice;
import de.priritor.stubs.TunnelServer;
import de.priritor.yf_android.HttpClientTestRunner;

import java.util.Properties;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** EMS against the tunnel stand-in over the ftp transport, directly and through squid (Squid), with the VPN device stand-in. */
@RunWith(HttpClientTestRunner.class)
public class FtpTransportTest {
	TunnelServer server;
	EMS ems;

	@After
	public void tearDown() throws Exception {
		ems.stop("test over");
		server.close();
	}

	/**
	 * Passive, then active ("normal") data connections, then "both" through squid's FTP relay, carry
	 * the session to the VPN state and a ping back.
	 */
	@Test
	public void pingComesBackOverPassiveActiveAndProxiedConnections() throws Exception {
		Properties p = new Properties();
		p.setProperty("port", "0");
		p.setProperty("ftp_port", "0");
		server = new TunnelServer(p);
		ems = Robolectric.buildService(EMS.class).create().get();
		ems.newConfig.set(Config.PROTOCOL, "ftp");
		ems.newConfig.set(Config.TUNNELHOST, "127.0.0.1");
		ems.newConfig.set(Config.TUNNELPORT, server.getFtpPort());
		ems.newConfig.set(Config.USERNAME, "tester");
		ems.newConfig.set(Config.PASSWORD, "secret");
		ems.newConfig.set(Config.FTPPROXY, "127.0.0.1");
		try (Squid squid = new Squid("ntlm", "-", "-")) {
			String[] modes = {"passive", "normal", "both"};
			int[] proxy = {0, 0, squid.ftpPort}, data = {FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE,
				FTPClient.ACTIVE_LOCAL_DATA_CONNECTION_MODE, FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE};
			for (int i = 0; i < modes.length; i++) {
				ems.newConfig.set(Config.FTP_MODE, modes[i]);
				ems.newConfig.set(Config.FTPPROXYPORT, proxy[i]);
				TunDevice.last = null;
				ems.start();
				for (long end = System.nanoTime() + 60_000_000_000L; ems.figureOutState() != EMS.STATE_VPN; Thread.sleep(100)) {
					shadowOf(Looper.getMainLooper()).idle();
					if (System.nanoTime() > end)
						throw new AssertionError(modes[i] + ": no VPN state");
				}
				assertEquals(modes[i], data[i], ((EMSC_SC_ftp) ems.c.sc).ftp.getDataConnectionMode());
				TunDevice.last.write(TunDevice.echoRequest("10.7.0.2", "192.0.2.1", 3));
				byte[] reply = TunDevice.last.read(20000);
				assertNotNull(modes[i] + ": echo reply", reply);
				assertEquals(modes[i], "ICMP type 0 from 192.0.2.1 seq 3", TunDevice.describe(reply));
				ems.stop("test");
				assertEquals(modes[i], EMS.STATE_CLOSED, ems.figureOutState());
				assertEquals(modes[i], proxy[i] != 0, squid.accessLog().contains(" ftp://127.0.0.1:" + server.getFtpPort() + "/ "));
			}
		}
	}
}
