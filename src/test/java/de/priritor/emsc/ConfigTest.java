package de.priritor.emsc;

import static org.junit.Assert.assertEquals;

import de.priritor.yf_android.HttpClientTestRunner;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Config in its database (writing to and reading from files: ConfigPagesTest's backup test). */
@RunWith(HttpClientTestRunner.class)
public class ConfigTest {

	@Test
	public void survivesReopening() {
		EMS.instance = null;
		Config c = new Config(RuntimeEnvironment.getApplication(), "roundtrip.db", true);
		c.set(Config.TUNNELPORT, 8443);
		c.set(Config.PASSWORD, "s3cret");
		c.set(Config.PROXYAUTH, "Digest or none");
		c.get(Config.OPENVPN_EXCLUDE).add("1.2.3.0 255.255.255.0");
		c.get(Config.AUTO_WLAN_START_LIST).add("home");
		c.get(Config.HEADER).put("X-A", "b");
		c.writeNonValuesToDatabase();
		c.close();
		Config d = new Config(RuntimeEnvironment.getApplication(), "roundtrip.db", false);
		d.preload();
		d.waitUntilPreloadFinished();
		assertEquals(8443, (int) d.get(Config.TUNNELPORT));
		assertEquals("s3cret", d.get(Config.PASSWORD));
		assertEquals("Digest or none", d.get(Config.PROXYAUTH));
		assertEquals(Arrays.asList("1.2.3.0 255.255.255.0"), d.get(Config.OPENVPN_EXCLUDE));
		assertEquals(Collections.singleton("home"), d.get(Config.AUTO_WLAN_START_LIST));
		assertEquals("b", d.get(Config.HEADER).get("X-A"));
		d.close();
	}

	@Test
	public void backupKeepsEmptyStringsAndImportSkipsUnknownSettings() throws Exception {
		EMS.instance = null;
		Config c = new Config(RuntimeEnvironment.getApplication(), "empty.db", true);
		c.set(Config.PROXYUSER, "");
		c.get(Config.OPENVPN_EXCLUDE).addAll(Arrays.asList("a", "", "b"));
		c.get(Config.HEADER).put("X-A", "");
		c.get(Config.HEADER).put("X-B", "b");
		Config d = new ConfigImEx().importConfig(RuntimeEnvironment.getApplication(), c.toString(), "empty2.db");
		assertEquals("", d.get(Config.PROXYUSER));
		assertEquals(Arrays.asList("a", "", "b"), d.get(Config.OPENVPN_EXCLUDE));
		assertEquals("", d.get(Config.HEADER).get("X-A"));
		assertEquals("b", d.get(Config.HEADER).get("X-B"));
		c.close();
		d.close();
		d = new ConfigImEx().importConfig(RuntimeEnvironment.getApplication(),
				"<yfconfig><object name=\"gone\">x</object><list name=\"gone2\"><string>y</string></list><int name=\"tunnelport\">8443</int></yfconfig>", "unknown.db");
		assertEquals(8443, (int) d.get(Config.TUNNELPORT));
		d.close();
	}
}
