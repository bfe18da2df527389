package de.priritor.emsc;

import static org.junit.Assert.assertEquals;

import de.priritor.yf_android.HttpClientTestRunner;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;
import org.junit.runner.RunWith;

/** EMS against the tunnel stand-in over the ftp transport, directly and through squid (Squid), with the VPN device stand-in. */
@RunWith(HttpClientTestRunner.class)
public class FtpTransportTest extends TunnelFixture {

	/**
	 * Passive, then active ("normal") data connections, then "both" through squid's FTP relay, carry
	 * the session to the VPN state and a ping back.
	 */
	@Test
	public void pingComesBackOverPassiveActiveAndProxiedConnections() throws Exception {
		server = server("ftp_port", "0");
		ems = ems("ftp", "127.0.0.1");
		ems.newConfig.set(Config.TUNNELPORT, server.getFtpPort());
		ems.newConfig.set(Config.FTPPROXY, "127.0.0.1");
		try (Squid squid = new Squid("ntlm", "-", "-")) {
			String[] modes = {"passive", "normal", "both"};
			int[] proxy = {0, 0, squid.ftpPort}, data = {FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE,
				FTPClient.ACTIVE_LOCAL_DATA_CONNECTION_MODE, FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE};
			for (int i = 0; i < modes.length; i++) {
				ems.newConfig.set(Config.FTP_MODE, modes[i]);
				ems.newConfig.set(Config.FTPPROXYPORT, proxy[i]);
				startVpn(ems, modes[i]);
				assertEquals(modes[i], data[i], ((EMSC_SC_ftp) ems.c.sc).ftp.getDataConnectionMode());
				ping(modes[i], 3, 60);
				ems.stop("test");
				assertEquals(modes[i], EMS.STATE_CLOSED, ems.figureOutState());
				assertEquals(modes[i], proxy[i] != 0, squid.accessLog().contains(" ftp://127.0.0.1:" + server.getFtpPort() + "/ "));
			}
		}
	}
}
