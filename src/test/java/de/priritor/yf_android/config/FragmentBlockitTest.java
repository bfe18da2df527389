package de.priritor.yf_android.config;

import static de.priritor.emsc.TunnelFixture.await;
import static de.priritor.emsc.TunnelFixture.idle;
import static de.priritor.yf_android.config.ConfigPagesTest.config;
import static de.priritor.yf_android.config.ConfigPagesTest.open;
import static de.priritor.yf_android.config.ConfigPagesTest.text;
import static de.priritor.yf_android.config.ConfigPagesTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;

import de.priritor.blockit.LogBoxLayout;
import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.yf_android.HttpClientTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Block-It page as a user works it: switches, both list editors with presets, the live log. */
@RunWith(HttpClientTestRunner.class)
public class FragmentBlockitTest {

	/** Icon n of the button column of an EditableTableLayout or LogBoxLayout (spaces between them). */
	static View icon(ViewGroup g, int n) {
		return ((ViewGroup) g.getChildAt(2)).getChildAt(2 * n);
	}

	/** Types value and title into the edit dialog just opened. */
	static Dialog fill(String value, String title) {
		Dialog d = ShadowDialog.getLatestDialog();
		List<EditText> et = views(d.getWindow().getDecorView(), EditText.class);
		et.get(0).setText(value);
		et.get(1).setText(title);
		return d;
	}

	/** Presses button n (OK, Lists, Cancel) of a dialog. */
	static void press(Dialog d, int n) {
		views(d.getWindow().getDecorView(), Button.class).get(n).performClick();
		idle();
	}

	/** Lists, then the preset titled title, then OK. */
	static void preset(Dialog d, String title) {
		press(d, 1);
		((View) text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title).getParent()).performClick();
		press(d, 0);
	}

	@Test
	public void editorsKeepListsInConfigAndLiveLogAddsPermittedNames() throws Exception {
		EMS ems = ConfigPagesTest.service();
		Config cfg = ems.newConfig;
		ConfigActivity ca = config();
		View page = open(ca, ConfigItem.BLOCK_IT);
		FragmentBlockit fb = (FragmentBlockit) ca.itemsById.get(ConfigItem.BLOCK_IT).fragment;
		fb.bi_dns.s.performClick();
		assertTrue(ems.enable_dns_blacklist && cfg.get(Config.BLOCKIT_BY_FQDN));
		assertFalse(ems.enable_ip_blacklist);

		ViewGroup names = fb.etl_blocklist;
		icon(names, 0).performClick();
		press(fill("ads.example", ""), 0);
		icon(names, 0).performClick();
		preset(fill("", ""), "Examplesoft's list of ad and tracking domains");
		text(names, "ads.example").performClick();
		icon(names, 2).performClick();
		press(fill("tracker.example", "Trackers"), 0);
		assertEquals(Arrays.asList("tracker.example\tTrackers",
				"https://lists.example/lists/android-ad-domains.txt\tExamplesoft's list of ad and tracking domains"),
				cfg.get(Config.BLOCKIT_DNSBLACKLIST));
		text(names, "Trackers").performClick();
		icon(names, 1).performClick();
		assertEquals(1, cfg.get(Config.BLOCKIT_DNSBLACKLIST).size());
		icon(names, 3).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Collections.emptyList(), cfg.get(Config.BLOCKIT_DNSBLACKLIST));

		((View) text(page, "Blocked networks").getParent().getParent()).performClick();
		ViewGroup nets = fb.etl_ipblocklist;
		icon(nets, 0).performClick();
		press(fill("198.51.100.0/24", "docs"), 0);
		icon(nets, 0).performClick();
		preset(fill("", ""), "Examplesoft's list of malicious networks");
		assertEquals(Arrays.asList("198.51.100.0/24\tdocs",
				"URL:https://lists.example/lists/android-malicious-nets.txt\tExamplesoft's list of malicious networks"),
				cfg.get(Config.BLOCKIT_DESTIPBLACKLIST));
		assertTrue(text(nets, "docs").isShown());
		text(nets, "docs").performClick();
		icon(nets, 2).performClick();
		press(fill("198.51.100.0/24", "documentation"), 0);
		assertEquals("198.51.100.0/24\tdocumentation", cfg.get(Config.BLOCKIT_DESTIPBLACKLIST).get(0));

		// only permitted rows can be chosen for the name list
		ems.blockit_log.log(LogBoxLayout.LOGTYPE_PERMITTED, "foo.example", "permitted");
		ems.blockit_log.log(LogBoxLayout.LOGTYPE_BLOCKED, "ads.example", "blacklisted");
		await("log rows", () -> views(fb.lbl, TableRow.class).size() == 2);
		assertNull("Clear shown enabled", ((ImageView) icon(fb.lbl, 1)).getDrawable().getColorFilter());
		for (TableRow row : views(fb.lbl, TableRow.class))
			row.performClick();
		icon(fb.lbl, 0).performClick();
		assertEquals(Collections.singletonList("foo.example\tfoo.example"), cfg.get(Config.BLOCKIT_DNSBLACKLIST));
		((View) text(page, "Blocked domain names").getParent().getParent()).performClick();
		assertTrue(text(names, "foo.example").isShown());
		icon(fb.lbl, 1).performClick();
		await("log cleared", () -> views(fb.lbl, TableRow.class).isEmpty());
		assertEquals(0, ems.blockit_log.getLength());
	}
}
