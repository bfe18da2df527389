package de.priritor.emsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import de.priritor.yf_android.HttpClientTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(HttpClientTestRunner.class)
public class ConfigTest {
	Context ctx;

	@Before
	public void setUp() {
		EMS.instance = null;
		ctx = RuntimeEnvironment.getApplication();
	}

	static void fill(Config c) {
		c.set(Config.TUNNELPORT, 8443);
		c.set(Config.PASSWORD, "s3cret");
		c.set(Config.PROXYAUTH, "Digest or none");
		c.get(Config.OPENVPN_EXCLUDE).add("1.2.3.0 255.255.255.0");
		c.get(Config.AUTO_WLAN_START_LIST).add("home");
		c.get(Config.HEADER).put("X-A", "b");
	}

	static void check(Config c) {
		assertEquals(8443, (int) c.get(Config.TUNNELPORT));
		assertEquals("s3cret", c.get(Config.PASSWORD));
		assertEquals("Digest or none", c.get(Config.PROXYAUTH));
		assertEquals(Arrays.asList("1.2.3.0 255.255.255.0"), c.get(Config.OPENVPN_EXCLUDE));
		assertEquals(Collections.singleton("home"), c.get(Config.AUTO_WLAN_START_LIST));
		assertEquals("b", c.get(Config.HEADER).get("X-A"));
	}

	@Test
	public void survivesReopening() {
		Config c = new Config(ctx, "roundtrip.db", true);
		fill(c);
		c.writeNonValuesToDatabase();
		c.close();
		Config d = new Config(ctx, "roundtrip.db", false);
		d.preload();
		d.waitUntilPreloadFinished();
		check(d);
		d.close();
	}

	@Test
	public void exportThenMergeCarriesTheSettings() throws Exception {
		Config c = new Config(ctx, "export.db", true);
		fill(c);
		StringWriter w = new StringWriter();
		new ConfigImEx().exportConfig(c, w);
		assertTrue(w.toString().contains("<yfconfig>"));
		Config d = new Config(ctx, "merge.db", true);
		new ConfigImEx().mergeConfig(d, new StringReader(w.toString()));
		check(d);
		c.close();
		d.close();
	}
}
