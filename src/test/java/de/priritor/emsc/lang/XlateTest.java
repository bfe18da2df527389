package de.priritor.emsc.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import de.priritor.yf_android.HttpClientTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(HttpClientTestRunner.class)
public class XlateTest {

	@Test
	public void bundleFromAssets() {
		Xlate.setContext(RuntimeEnvironment.getApplication());
		// MessageFormat argument, [YourFreedom] reference and {Android|..|..} condition (false here)
		assertEquals("A newer version (2.1) of Tunnel Client is available. Please download it from our website.",
				Xlate.get("NotLatestVersionLong", "2.1"));
		assertEquals("Connected to example.net", Xlate.get("STATUS_CONNECTED", "example.net"));
		assertEquals("unknown or never", Xlate.get("unknown or never"));
		// a missing key: null without arguments, the key itself with them
		assertNull(Xlate.get("NO_SUCH_KEY"));
		assertEquals("NO_SUCH_KEY", Xlate.get("NO_SUCH_KEY", 1));
		// malformed texts end the processing instead of looping
		Xlate x = Xlate.getCurrent();
		assertEquals("a{Foo|b|c}d", x.applyConditions("a{Foo|b|c}d"));
		assertEquals("a{bc}d", x.applyConditions("a{bc}d"));
		assertEquals("a[[]", x.applyRecursion("a[[]"));
	}
}
