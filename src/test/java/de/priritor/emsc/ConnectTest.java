package de.priritor.emsc;

import static de.priritor.emsc.TunnelFixture.await;
import static de.priritor.emsc.TunnelFixture.pingThroughTheVpn;
import static de.priritor.emsc.TunnelFixture.server;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import de.priritor.emsc.lang.Xlate;
import de.priritor.stubs.TunDevice;
import de.priritor.stubs.TunnelServer;
import de.priritor.yf_android.HttpClientTestRunner;
import de.priritor.yf_android.R;

import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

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
		setUp("127.0.0.1");
	}

	/** The stand-ins, plain and TLS, on host, and an EMS set to log in to them. */
	void setUp(String host) throws Exception {
		plain = server("tls", "false", "host", host);
		tls = server("tls", "true", "host", host);
		ems = TunnelFixture.ems("http", host);
		ems.setFrontEnd(frontend);
	}

	@After
	public void tearDown() throws Exception {
		ems.stop("test over");
		plain.close();
		tls.close();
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

	@Test
	public void eachTransportCarriesAPingThroughTheVpnAndStops() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (String protocol : new String[] {"https", "http", "cgi", "post"}) {
			app.clearBroadcastIntents();
			connect(protocol, protocol.equals("https") ? tls : plain, protocol.equals("https"), "secret");
			pingThroughTheVpn(ems, protocol);
			// the foreground notification went through all four states, each announced to the widgets
			assertEquals(protocol, Set.of(EMS.STATE_CLOSED, EMS.STATE_CONNECTING, EMS.STATE_CONNECTED, EMS.STATE_VPN),
					app.getBroadcastIntents().stream().filter(i -> i.getAction().endsWith("CONNECTION_STATE"))
							.map(i -> i.getIntExtra("state", -1)).collect(Collectors.toSet()));
			Notification n = shadowOf(ems).getLastForegroundNotification();
			assertEquals(R.drawable.ic_stat_closed, n.getSmallIcon().getResId());
			assertEquals(Xlate.get("STATUS_NOT_CONNECTED"), n.extras.getString(Notification.EXTRA_TEXT));
		}
	}

	@Test
	public void wrongPasswordStopsNotAuthenticated() throws Exception {
		connect("http", plain, false, "wrong");
		await("stop", () -> stopText != null && ems.figureOutState() == EMS.STATE_CLOSED);
		assertEquals(Xlate.get("MSG_NOT_AUTH"), stopText);
	}
}
