package de.priritor.yf_android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import de.priritor.yf_android.R;
import de.priritor.yf_android.ServiceBridge;
import de.priritor.yf_android.UpdateActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import de.priritor.yf_android.HttpClientTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(HttpClientTestRunner.class)
public class ConfigActivityTest {

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void everyMenuEntryOpensItsPageOrActivity() throws Exception {
		Vouchers.singleton = null;
		Shop.shop = null;
		new ServiceBridge(RuntimeEnvironment.getApplication());
		ConfigActivity ca = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		idle();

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
}
