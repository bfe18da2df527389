package de.priritor.yf_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.TunnelFixture;
import de.priritor.emsc.lang.Xlate;
import de.priritor.stubs.TunDevice;
import de.priritor.stubs.shadows.ShadowVpnServiceBuilder;
import de.priritor.yf_android.config.ConfigActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/** The status screen's jobs, its widgets and VpnControl, against the tunnel stand-in. */
@RunWith(HttpClientTestRunner.class)
public class StatusJobsTest extends TunnelFixture {
	final Application app = RuntimeEnvironment.getApplication();
	ServiceBridge services;
	int pings;

	@Before
	public void setUp() {
		StatusActivity.aboutDialogAlreadyStarted = true;
		ShadowVpnService.setPrepareResult(null);
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, "de.priritor.yf_android.VPN_CONTROL");
		shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
	}

	/** EMS running and configured for the stand-in (the config pages' settings). */
	void service() {
		services = new ServiceBridge(app);
		ems = services.ems.get();
		configure();
	}

	void configure() {
		login(ems, "http", "127.0.0.1");
		ems.newConfig.set(Config.TUNNELPORT, server.getPort());
	}

	ActivityController<StatusActivity> screen() {
		ActivityController<StatusActivity> ac = Robolectric.buildActivity(StatusActivity.class).setup();
		settle();
		return ac;
	}

	void settle() {
		if (services != null)
			services.pump();
		idle();
	}

	/** await() with the queued service starts delivered too. */
	void awaitSettled(String what, BooleanSupplier done) throws InterruptedException {
		await(what, () -> {
			if (services != null)
				services.pump();
			return done.getAsBoolean();
		});
	}

	void connect(StatusActivity a) throws InterruptedException {
		a.findViewById(R.id.button_startstop).performClick();
		awaitSettled("VPN", () -> ems.figureOutState() == EMS.STATE_VPN);
	}

	static void touch(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	void ping() {
		try {
			TunDevice.last.write(TunDevice.echoRequest(ShadowVpnServiceBuilder.address, "192.0.2.1", ++pings));
			TunDevice.last.read(5000);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The panels' maxima follow the profile, bars and graphs the traffic; a touch on a slider
	 * sets the config and, once it rests, reaches the server. Returns the bandwidth it set.
	 */
	int panels(StatusActivity a, boolean uplink, float x, float y) throws Exception {
		BandwidthControl up = a.bc_uplink, down = a.bc_downlink, bc = uplink ? up : down;
		awaitSettled("profile maxima", () -> up.maximumBandwidth == 1000000 && down.maximumBandwidth == 2000000);
		assertEquals(up.bitsPerSecondToProgress(1000000), up.pb.getMax());
		awaitSettled("traffic on both bars", () -> {
			ping();
			return up.currentBandwidth > 0 && down.currentBandwidth > 0;
		});
		assertTrue(up.pb.getProgress() > 0 && down.pb.getProgress() > 0);
		assertEquals(down.currentBandwidth, down.bdv.values[down.bdv.values.length - 1]);
		touch(bc.sb, bc.sb.getWidth() * x, bc.sb.getHeight() * y);
		int wanted = bc.getDesirableBandwidth();
		assertTrue(wanted > 0 && wanted < bc.maximumBandwidth);
		String type = uplink ? "setbwup" : "setbwdn";
		awaitSettled(type, () -> Integer.valueOf(wanted).equals(server.bandwidth(type)));
		assertEquals(wanted, (int) ems.newConfig.get(uplink ? Config.BW_UPLINK : Config.BW_DOWNLINK));
		return wanted;
	}

	@Test
	public void startsWithEmsBoundShowingStateAndBandwidthPanels() {
		services = new ServiceBridge(app);
		StatusActivity a = screen().get();
		// The start button is enabled only with the service bound and the config complete.
		TextView start = a.findViewById(R.id.button_startstop);
		assertTrue(start.isEnabled());
		assertEquals(Xlate.get("StartConnection"), start.getText().toString());
		assertEquals("HTTPS", ((TextView) a.findViewById(R.id.textView_mode)).getText().toString());
		assertEquals(1, ((LinearLayout) a.findViewById(R.id.plate_bandwidth_uplink)).getChildCount());
		assertEquals(1, ((LinearLayout) a.findViewById(R.id.plate_bandwidth_downlink)).getChildCount());
	}

	@Test
	public void viewIntentWithDataKeepsTheStatusScreen() {
		services = new ServiceBridge(app);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("yf://status"), app, StatusActivity.class);
		ActivityController<StatusActivity> ac = Robolectric.buildActivity(StatusActivity.class, view).setup();
		settle();
		ac.pause().newIntent(view).resume();
		settle();
		TextView start = ac.get().findViewById(R.id.button_startstop);
		assertEquals(Xlate.get("StartConnection"), start.getText().toString());
		assertEquals(1, ((LinearLayout) ac.get().findViewById(R.id.plate_bandwidth_uplink)).getChildCount());
	}

	@Test
	public void bandwidthPanelsInBothOrientations() throws Exception {
		server = server();
		service();
		RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
		ActivityController<StatusActivity> ac = screen();
		View start = ac.get().findViewById(R.id.button_startstop);
		assertTrue(start.getHeight() + " px", start.getHeight() >= start.getMinimumHeight()); // below the panels
		connect(ac.get());
		int wanted = panels(ac.get(), true, 0.33f, 0.5f);

		// turned to landscape: vertical bars beside a diagram of a height of its own in the scroll view
		RuntimeEnvironment.setQualifiers("+land");
		StatusActivity a = ac.configurationChange().visible().get();
		settle();
		BandwidthControl down = a.bc_downlink;
		assertTrue(down.sb instanceof VerticalSeekBar && down.pb instanceof VerticalProgressBar);
		int h = down.bdv.getHeight();
		assertTrue(h + " px", h > 100 && h < a.getDisplayHeight());
		assertEquals(h, down.sb.getHeight());
		assertEquals(wanted, a.bc_uplink.getDesirableBandwidth());
		panels(a, false, 0.5f, 0.5f);
	}

	@Test
	public void logoButtonLeadsToAccountCreationWebsiteOrShop() throws Exception {
		server = server("name", "FreeFree Stand-in");
		services = new ServiceBridge(app);
		ems = services.ems.get();
		StatusActivity a = screen().get();
		View logo = a.findViewById(R.id.bigFatWebsiteLinkButton);
		logo.performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(CreateAccountActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getStringExtra("aup").contains("?id=aup&L="));

		configure();
		logo.performClick();
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertTrue(i.getDataString(), i.getDataString().startsWith(a.getString(R.string.url_of_website) + "?L="));
		assertTrue(i.getDataString(), i.getDataString().contains("&username=tester&auth="));

		connect(a);
		awaitSettled("upgrade logo", () -> a.getResourceForBigFatWebsiteLinkButton() == R.drawable.logo2);
		logo.performClick();
		assertEquals(ConfigActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstStartShowsBatteryPromptAndAboutWhoseButtonOpensTheWizard() {
		StatusActivity.aboutDialogAlreadyStarted = false;
		shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
		services = new ServiceBridge(app);
		screen();
		AlertDialog battery = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(Xlate.get("BATTERY_OPTIMIZATION_TEXT"), shadowOf(battery).getMessage().toString());
		battery.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		About about = (About) ShadowDialog.getLatestDialog();
		RunApp.findText(about.getWindow().getDecorView(), Xlate.get("CW_WIZARD")).performClick();
		assertEquals(WizardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// once per client version: the next start shows none
		StatusActivity.aboutDialogAlreadyStarted = false;
		screen();
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof About).count());
	}

	static boolean queued(HorizontalMessageScrollBar bar, String... texts) {
		return bar.messageQueue.stream().anyMatch(m -> Arrays.asList(texts).contains(m.text.toString()));
	}

	@Test
	public void serverMessagesReachTheScrollBarTheConfirmationDialogAndAToast() throws Exception {
		server = server("expiry_days", "3");
		Field checked = Class.forName("de.priritor.emsc.EMSC_SC").getDeclaredField("lastTimeExpiryChecked");
		checked.setAccessible(true);
		checked.setLong(null, 0); // checked once a day per process
		service();
		StatusActivity a = screen().get();
		connect(a);
		HorizontalMessageScrollBar bar = a.findViewById(R.id.notifications);
		String will = "YourPackageWillExpireSoon";
		awaitSettled("expiry warning", () -> queued(bar, Xlate.get(will, "Stand-in", 2, 23, 59), Xlate.get(will, "Stand-in", 3, 0, 0)));

		String warning = Xlate.get("MSG_AUTO_DISCONNECT_WARN", 5, 60);
		server.control("usermessage AUTO_DISCONNECT_WARN 5 60");
		awaitSettled("user message", () -> queued(bar, warning));
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(AlertDialogFromService.class.getName(), alert.getComponent().getClassName());
		AlertDialogFromService d = Robolectric.buildActivity(AlertDialogFromService.class, alert).setup().get();
		settle();
		assertNotNull(RunApp.findText(d.getWindow().getDecorView(), warning));
		RunApp.findText(d.getWindow().getDecorView(), d.getString(android.R.string.ok)).performClick();
		assertTrue(d.isFinishing());

		String stop = Xlate.get("ConnTermServerSays", Xlate.get("MSG_AUTO_DISCONNECT", 5));
		server.control("stop AUTO_DISCONNECT 5");
		awaitSettled("stop toast", () -> stop.equals(ShadowToast.getTextOfLatestToast()));
		awaitSettled("connection stopped", () -> ems.c == null);
	}

	static int image(View widget, int id) {
		return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void widgetsShowStateAndBandwidthAndTheirTapTogglesThroughVpnControl() throws Exception {
		server = server();
		service();
		YFWidget.bwviews.clear();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int simple = widgets.createWidget(SimpleIndicatorWidget.class, R.layout.widget_1x1_layout);
		int bandwidth = widgets.createWidget(BandwidthIndicatorWidget.class, R.layout.widget_2x1_layout);
		assertEquals(R.drawable.icon_closed, image(widgets.getViewFor(simple), R.id.widget_1x1_statusIndicator));
		ems.start();
		awaitSettled("VPN state on the widgets", () -> image(widgets.getViewFor(simple), R.id.widget_1x1_statusIndicator) == R.drawable.icon_openvpn
				&& image(widgets.getViewFor(bandwidth), R.id.widget_2x1_statusIndicator) == R.drawable.icon_openvpn);
		awaitSettled("traffic in the widget's graph", () -> {
			ping();
			DoubleBandwidthDiagramView v = YFWidget.bwviews.get(R.id.widget_2x1_bandwidth);
			return v != null && Arrays.stream(v.values2).max().getAsInt() > 0;
		});
		assertTrue(((ImageView) widgets.getViewFor(bandwidth).findViewById(R.id.widget_2x1_bandwidth)).getDrawable() instanceof BitmapDrawable);

		widgets.getViewFor(simple).findViewById(R.id.widget_1x1_statusIndicator).performClick();
		awaitSettled("toggled off", () -> ems.c == null);
		Intent tap = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> VpnControl.ACTION_TOGGLE_CONNECTION.equals(i.getAction())).findFirst().get();
		assertEquals(VpnControl.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void vpnControlStartsAndStopsAlsoBeforeTheServiceRuns() throws Exception {
		server = server();
		service();
		services.ems.destroy(); // the config stays, the service is gone
		services = null;
		assertNull(EMS.instance);
		app.sendBroadcast(new Intent(VpnControl.ACTION_START_CONNECTION));
		awaitSettled("service start", () -> shadowOf(app).peekNextStartedService() != null);
		services = new ServiceBridge(app);
		ems = services.ems.get();
		awaitSettled("VPN", () -> ems.figureOutState() == EMS.STATE_VPN);
		String[] actions = {VpnControl.ACTION_TOGGLE_CONNECTION, VpnControl.ACTION_TOGGLE_CONNECTION, VpnControl.ACTION_STOP_CONNECTION};
		for (int i = 0; i < actions.length; i++) {
			app.sendBroadcast(new Intent(actions[i]));
			int state = i % 2 == 0 ? EMS.STATE_CLOSED : EMS.STATE_VPN;
			awaitSettled(actions[i], () -> ems.figureOutState() == state);
		}
	}

	@Test
	public void dumpModeWritesACompressedDumpOfTheConnection() throws Exception {
		server = server();
		ems = Robolectric.buildService(EMS.class).create().get(); // unbound: a stop ends the dump
		configure();
		ems.newConfig.set(Config.DUMPMODE, true); // compressed by default
		ems.start();
		awaitSettled("VPN", () -> ems.figureOutState() == EMS.STATE_VPN);
		String name = ems.dump.getFilename();
		ems.stop("test");
		assertNull(ems.dump);
		assertTrue(name, name.endsWith(".log.gz"));
		try (InputStream in = new GZIPInputStream(new FileInputStream(name))) {
			String dump = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			assertTrue(dump.contains("config on connection start"));
			assertTrue(dump.contains("Frame S->Y"));
		}
	}
}
