package de.priritor.yf_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.priritor.emsc.lang.Xlate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(HttpClientTestRunner.class)
public class StatusActivityTest {

	@Test
	public void startsWithEmsBoundShowingStateAndBandwidthPanels() {
		StatusActivity.aboutDialogAlreadyStarted = false;
		ServiceBridge services = new ServiceBridge(RuntimeEnvironment.getApplication());
		StatusActivity a = Robolectric.buildActivity(StatusActivity.class).setup().get();
		services.pump();
		shadowOf(Looper.getMainLooper()).idle();

		// The start button is enabled only with the service bound and the config complete.
		TextView start = a.findViewById(R.id.button_startstop);
		assertTrue(start.isEnabled());
		assertEquals(Xlate.get("StartConnection"), start.getText().toString());
		assertEquals("HTTPS", ((TextView) a.findViewById(R.id.textView_mode)).getText().toString());
		assertEquals(1, ((LinearLayout) a.findViewById(R.id.plate_bandwidth_uplink)).getChildCount());
		assertEquals(1, ((LinearLayout) a.findViewById(R.id.plate_bandwidth_downlink)).getChildCount());
	}
}
