package de.priritor.yf_android.config;

import static de.priritor.emsc.TunnelFixture.await;
import static de.priritor.emsc.TunnelFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import de.priritor.Log;
import de.priritor.blockit.EditableTableLayout;
import de.priritor.ems.Profile;
import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.EMSC_ServerConnection;
import de.priritor.emsc.LogBuffer;
import de.priritor.emsc.TunnelFixture;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.CreateAccountActivity;
import de.priritor.yf_android.HttpClientTestRunner;
import de.priritor.yf_android.R;
import de.priritor.yf_android.RunApp;
import de.priritor.yf_android.ServiceBridge;
import de.priritor.yf_android.UpdateActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The config menu and each page through its own views, as a user changes it, and what reaches Config and EMS. */
@RunWith(HttpClientTestRunner.class)
public class ConfigPagesTest extends TunnelFixture {

	final Application app = RuntimeEnvironment.getApplication();
	Config cfg;

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ems = service();
		cfg = ems.newConfig;
	}

	/** A new EMS for the config screens to bind, their singletons of earlier tests dropped. */
	static EMS service() {
		Vouchers.singleton = null;
		Shop.shop = null;
		return new ServiceBridge(RuntimeEnvironment.getApplication()).ems.get();
	}

	static <T> List<T> views(View v, Class<T> c) {
		List<T> out = new ArrayList<>();
		if (c.isInstance(v))
			out.add(c.cast(v));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			out.addAll(views(((ViewGroup) v).getChildAt(i), c));
		return out;
	}

	static TextView text(View root, String text) {
		View v = RunApp.findText(root, text);
		if (v == null)
			throw new AssertionError("no " + text);
		return (TextView) v;
	}

	/** The n-th view of class c in the row (or plate) labelled label. */
	static <T> T beside(View root, String label, Class<T> c, int n) {
		return views((View) text(root, label).getParent(), c).get(n);
	}

	static void select(View root, String label, int n, int position) {
		beside(root, label, Spinner.class, n).setSelection(position);
		idle();
	}

	static ConfigActivity config() {
		ConfigActivity ca = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		idle();
		return ca;
	}

	static View open(ConfigActivity ca, String id) {
		ca.findViewById(ca.itemsById.get(id).viewId).performClick();
		idle();
		return ca.findViewById(R.id.plate_config);
	}

	/** Presses button on page, names file in the FileSelector and confirms; waits for the toast. */
	static void file(View page, String button, String name, String toast) throws InterruptedException {
		ShadowToast.reset();
		text(page, button).performClick();
		idle();
		View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		views(d, EditText.class).get(0).setText(name);
		views(d, Button.class).get(0).performClick();
		if (toast != null)
			await(toast, () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(toast));
	}

	void network(int type) {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	static boolean logged(EMS ems, String text) {
		for (java.util.Iterator<LogBuffer.LogMessage> i = ems.getLogBuffer().iterator(); i.hasNext(); )
			if (i.next().getMessage().equals(text))
				return true;
		return false;
	}

	@Test
	public void everyMenuEntryOpensItsPageOrActivity() throws Exception {
		ConfigActivity ca = config();
		List<ConfigItem> entries = new ArrayList<>();
		for (ConfigItem ci : ca.items)
			if (ci.shouldBeVisible() && !ConfigItem.EXIT.equals(ci.id))
				entries.add(ci);
		assertEquals(11, entries.size());
		for (ConfigItem ci : entries) {
			ca.findViewById(ci.viewId).performClick();
			idle();
			if (ci.fragment != null || ci.configItems != null) {
				FlingablePagerView fpv = ca.findViewById(R.id.plate_config);
				assertEquals(ci.id, View.VISIBLE, fpv.getVisibility());
				assertEquals(ci.id, ci.configItems != null ? ci.configItems.size() : 1, fpv.mViews.size());
				ca.findViewById(R.id.button_back).performClick();
			} else {
				Intent started = shadowOf(ca).getNextStartedActivity();
				Class<?> expected = ConfigItem.MESSAGES.equals(ci.id) ? MessagesActivity.class : UpdateActivity.class;
				assertEquals(expected.getName(), started.getComponent().getClassName());
				Robolectric.buildActivity(expected.asSubclass(Activity.class), started).setup();
				idle();
			}
			assertTrue(ci.id, ca.findViewById(R.id.plate_menubuttons).getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void settingsAndAutomationRulesDriveEms() throws Exception {
		WifiManager wm = app.getSystemService(WifiManager.class);
		WifiInfo wi = ShadowWifiInfo.newInstance();
		shadowOf(wi).setSSID("home");
		shadowOf(wm).setConnectionInfo(wi);
		shadowOf(wm).setDhcpInfo(new DhcpInfo());
		cfg.set(Config.TUNNELHOST, "localhost");
		cfg.set(Config.TUNNELPORT, 1);
		network(ConnectivityManager.TYPE_MOBILE);

		ConfigActivity ca = config();
		assertFalse(ca.itemsById.get(ConfigItem.SETTINGS).configItems.get(1).shouldBeVisible());
		View page = open(ca, ConfigItem.SETTINGS);
		select(page, "Language", 0, 1);
		assertEquals("en", cfg.get(Config.LOCALE));
		assertEquals(Html.fromHtml(Xlate.get("LangEffectiveAfterRestart")).toString(), ShadowToast.getTextOfLatestToast());
		assertFalse(text(page, "Bandwidth unit").isShown());
		beside(page, "Expert mode", Switch.class, 0).setChecked(true);
		idle();
		assertTrue(text(page, "Bandwidth unit").isShown());
		select(page, "Bandwidth unit", 0, 1);
		assertEquals("Bytes/s", cfg.get(Config.BANDWIDTH_UNIT));
		beside(page, "Dump communication", Switch.class, 0).setChecked(true);
		assertTrue(cfg.get(Config.DUMPMODE));

		// Expert mode is read when the screen opens: the automation page shows next time.
		ca = config();
		assertTrue(ca.itemsById.get(ConfigItem.SETTINGS).configItems.get(1).shouldBeVisible());
		page = open(ca, ConfigItem.SETTINGS);
		beside(page, "Delay", EditText.class, 0).setText("1000");
		select(page, "Wi-Fi networks", 0, 4); // start on listed Wi-Fi networks
		views(beside(page, "Wi-Fi networks", EditableTableLayout.class, 0), ImageView.class).get(0).performClick(); // add
		select(page, "Mobile networks", 1, 1); // stop on all mobile networks
		assertEquals(1000, (int) cfg.get(Config.AUTO_DELAY));
		assertTrue(cfg.get(Config.AUTO_WLAN_START) && cfg.get(Config.AUTO_MOBILE_STOP));
		assertEquals("listed", cfg.get(Config.AUTO_WLAN_START_WHICH));
		assertEquals(Collections.singleton(wi.getSSID()), cfg.get(Config.AUTO_WLAN_START_LIST));
		assertEquals("all", cfg.get(Config.AUTO_MOBILE_STOP_WHICH));

		network(ConnectivityManager.TYPE_WIFI);
		await("automatic start", () -> ems.c != null && automationIdle(ems));
		assertNotNull("dump file opened by start", ems.dump);
		network(ConnectivityManager.TYPE_MOBILE);
		await("automatic stop", () -> ems.c == null && logged(ems, "STOP, reason: automation"));
		ems.stopDumping();
	}

	void wifi(String ssid, int security) {
		WifiManager wm = app.getSystemService(WifiManager.class);
		shadowOf(wm).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes()).setCurrentSecurityType(security).build());
		shadowOf(wm).setDhcpInfo(new DhcpInfo());
		network(ConnectivityManager.TYPE_WIFI);
	}

	@Test
	public void openWifiRuleStartsOnOpenNetworksOnly() throws Exception {
		cfg.set(Config.TUNNELHOST, "localhost");
		cfg.set(Config.TUNNELPORT, 1);
		cfg.set(Config.AUTO_DELAY, 100);
		cfg.set(Config.AUTO_WLAN_START, true);
		cfg.set(Config.AUTO_WLAN_START_WHICH, "open");
		network(ConnectivityManager.TYPE_MOBILE);
		wifi("cafe", WifiInfo.SECURITY_TYPE_OPEN);
		await("start on the open network", () -> ems.c != null && automationIdle(ems));
		ems.stop("test");
		network(ConnectivityManager.TYPE_MOBILE);
		wifi("home", WifiInfo.SECURITY_TYPE_PSK);
		await("automation on the encrypted network", () -> automationIdle(ems));
		assertNull("no start on the encrypted network", ems.c);
	}

	@Test
	public void connectionPagesWriteServerParametersAndProxy() throws Exception {
		cfg.set(Config.EXPERT_MODE, true);
		View page = open(config(), ConfigItem.CONNECTION);
		assertTrue(text(page, "Use HTTP/1.1").isShown());
		assertFalse(text(page, "DNS domain").isShown());
		select(page, "Protocol", 0, 7);
		assertEquals("dns", cfg.get(Config.PROTOCOL));
		assertEquals(53, (int) cfg.get(Config.TUNNELPORT));
		assertEquals("53", beside(page, "Port", EditText.class, 0).getText().toString());
		assertFalse(text(page, "Use HTTP/1.1").isShown());
		assertTrue(text(page, "DNS domain").isShown());
		beside(page, "Server", EditText.class, 0).setText("tunnel.local");
		assertEquals("tunnel.local", cfg.get(Config.TUNNELHOST));

		beside(page, "Address", EditText.class, 0).setText("proxy.local");
		EditText pass = beside(page, "Password", EditText.class, 0);
		pass.setText("pp");
		assertTrue((pass.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
		select(page, "Authentication", 0, 2);
		beside(page, "Extra headers", EditText.class, 0).setText("X-A: b\nbad line");
		assertEquals("proxy.local", cfg.get(Config.PROXYHOST));
		assertEquals("pp", cfg.get(Config.PROXYPASS));
		assertEquals("NTLM or none", cfg.get(Config.PROXYAUTH));
		assertEquals(Collections.singletonMap("X-A", "b"), cfg.get(Config.HEADER));
	}

	@Test
	public void accountPageCredentialsCreateAccountAndProfile() throws Exception {
		Profile p = new Profile();
		p.name = "Gold";
		ems.c = new EMSC_ServerConnection(ems) {
			@Override public Profile getProfile() { return p; }
		};
		ConfigActivity ca = config();
		View page = open(ca, ConfigItem.ACCOUNT);
		assertTrue(text(page, "Gold").isShown());
		ems.c = null;

		TextView how = text(page, Xlate.get("HOW_TO_CREATE_AN_ACCOUNT", ems.makeURL(FragmentSettingsAccount.LINK_REGISTER)).replaceAll("<[^>]*>", ""));
		assertTrue(((Spanned) how.getText()).getSpans(0, how.length(), URLSpan.class)[0].getURL().startsWith(FragmentSettingsAccount.LINK_REGISTER));
		text(page, "Create a free account").performClick();
		ShadowActivity.IntentForResult started = shadowOf(ca).getNextStartedActivityForResult();
		assertEquals(CreateAccountActivity.class.getName(), started.intent.getComponent().getClassName());
		shadowOf(ca).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().putExtra("VALID", true).putExtra("USERNAME", "bob").putExtra("PASSWORD", "pw1"));
		EditText user = beside(page, "Username", EditText.class, 0), pass = beside(page, "Password", EditText.class, 0);
		assertEquals("bob", user.getText().toString());
		assertEquals("bob", cfg.get(Config.USERNAME));
		assertEquals("pw1", cfg.get(Config.PASSWORD));
		user.setText("alice");
		pass.setText("secret");
		assertEquals("alice", cfg.get(Config.USERNAME));
		assertEquals("secret", cfg.get(Config.PASSWORD));
		assertTrue((pass.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
	}

	@Test
	public void backupRestoreRoundTripRefusedWhileConnected() throws Exception {
		cfg.set(Config.PASSWORD, "s3cret");
		cfg.set(Config.PROXYPASS, "pp");
		cfg.set(Config.PROXYAUTH, "Digest or none");
		cfg.set(Config.TUNNELPORT, 8443);
		cfg.get(Config.HEADER).put("X-A", "b");
		cfg.get(Config.AUTO_WLAN_START_LIST).add("home");
		cfg.get(Config.BLOCKIT_DNSBLACKLIST).add("ads.example");
		cfg.get(Config.BLOCKIT_DESTIPBLACKLIST).add("10.1.2.3");
		ems.reinit();
		EMSC_ServerConnection connected = new EMSC_ServerConnection(ems);
		View page = open(config(), ConfigItem.BACKUP_RESTORE);
		file(page, "Save configuration", "backup", "Configuration written");
		assertTrue(new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "backup.cfg").toPath())).contains("<yfconfig>"));
		file(page, "Save domain filters", "dns", "Filters written");
		file(page, "Save IP filters", "ip", "Filters written");

		cfg.clearConfig();
		ems.reinit();
		assertEquals(0, ems.dns_blacklist.getSize() + ems.ip_blacklist.getSize());
		file(page, "Merge domain filters", "dns.txt", "Filters merged");
		file(page, "Merge IP filters", "ip.txt", "Filters merged");
		assertNotNull(ems.dns_blacklist.isOnBlacklist("www.ads.example"));
		assertEquals(1, ems.ip_blacklist.getSize());

		cfg.clearConfig();
		ems.c = connected;
		file(page, "Load configuration", "backup.cfg", null);
		Thread.sleep(500);
		idle();
		assertEquals(null, cfg.get(Config.PASSWORD));
		ems.c = null;
		file(page, "Load configuration", "backup.cfg", "Configuration read");
		assertEquals("s3cret", cfg.get(Config.PASSWORD));
		assertEquals("pp", cfg.get(Config.PROXYPASS));
		assertEquals("Digest or none", cfg.get(Config.PROXYAUTH));
		assertEquals(8443, (int) cfg.get(Config.TUNNELPORT));
		assertEquals(Collections.singletonMap("X-A", "b"), cfg.get(Config.HEADER));
		assertEquals(Collections.singleton("home"), cfg.get(Config.AUTO_WLAN_START_LIST));
		assertNotNull(ems.dns_blacklist.isOnBlacklist("ads.example"));
	}

	@Test
	public void messagesFilterClearAndSave() throws Exception {
		ems.getLogBuffer().clear();
		Log.getLog().debug("low line");
		Log.getLog().error("high line");
		ActivityController<MessagesActivity> mc = Robolectric.buildActivity(MessagesActivity.class).setup();
		MessagesActivity ma = mc.get();
		idle();
		View root = ma.fm.getView();
		assertTrue(views(root, TextView.class).stream().noneMatch(tv -> "low line".contentEquals(tv.getText())));
		text(root, "high line");
		views(root, SeekBar.class).get(0).setProgress(0);
		text(root, "low line");
		assertEquals(0, (int) cfg.get(Config.LEVEL_MESSAGES));
		views(root, Switch.class).get(0).setChecked(false);
		assertFalse(cfg.get(Config.AUTOSCROLL_MESSAGES));

		File log = new File(Environment.getExternalStorageDirectory(), "messages.log");
		file(root, "Save to file", "messages", null);
		await("saved messages", () -> log.length() > 0);
		String saved = new String(Files.readAllBytes(log.toPath()));
		assertTrue(saved, saved.contains(" 0 low line\n") && saved.contains(" 4 high line\n"));

		text(root, "Clear").performClick();
		assertFalse(ems.getLogBuffer().iterator().hasNext());
		assertTrue(views(root, TextView.class).stream().noneMatch(tv -> "high line".contentEquals(tv.getText())));

		// Leaving the screen and coming back: new lines still show.
		mc.pause().stop();
		mc.restart().start().resume();
		idle();
		Log.getLog().error("line after return");
		idle();
		text(ma.fm.getView(), "line after return");
	}

	@Test
	public void helpAboutAndExit() throws Exception {
		ConfigActivity ca = config();
		View page = open(ca, ConfigItem.HELP);
		text(page, Xlate.get("HELP_1_LABEL")).performClick();
		Intent browse = shadowOf(ca).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertTrue(browse.getDataString().startsWith(Xlate.get("HELP_1_URL")));
		ca.findViewById(R.id.button_back).performClick();

		page = open(ca, ConfigItem.ABOUT);
		text(page, Xlate.get("GAP_VERSION", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName));
		ca.findViewById(R.id.button_back).performClick();

		open(ca, ConfigItem.EXIT);
		await("finish", ca::isFinishing);
		assertTrue(shadowOf(ems).isStoppedBySelf());
	}
}
