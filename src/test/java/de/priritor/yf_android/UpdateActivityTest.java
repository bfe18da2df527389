package de.priritor.yf_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Html;
import android.widget.TextView;

import de.priritor.emsc.lang.Xlate;
import de.priritor.stubs.StandInHosts;
import de.priritor.stubs.UpdateServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(HttpClientTestRunner.class)
public class UpdateActivityTest {
	@Rule
	public final TemporaryFolder dist = new TemporaryFolder();
	UpdateServer server;

	// started inside each test: a server made before Robolectric puts in its TLS provider
	// (Conscrypt, in @BeforeClass not yet there) fails its handshakes with the app
	@Before
	public void startStandIn() throws Exception {
		server = new UpdateServer(443, dist.getRoot());
	}

	@After
	public void stopStandIn() {
		server.stop();
	}

	@Test
	public void versionComparison() throws Exception {
		Method isCurrent = UpdateActivity.class.getDeclaredMethod("isCurrent", String.class, String.class);
		isCurrent.setAccessible(true);
		UpdateActivity a = Robolectric.buildActivity(UpdateActivity.class).get();
		String[][] current = { { "20240105-03", "20240105-03" }, { "20240105-03", "20240105-04x" }, { "20240105-03", "20250101-00" },
				{ "20240105-03", "20240201-00" } };
		String[][] older = { { "20240105-03", "20240105-02" }, { "20240105-03", "20240104-09" }, { "20240205-00", "20240131-09" },
				{ "20240105-03", "1.0" }, { "new", "20240105-03" } };
		for (String[] v : current)
			assertTrue(v[1], (Boolean) isCurrent.invoke(a, v[0], v[1]));
		for (String[] v : older)
			assertFalse(v[1], (Boolean) isCurrent.invoke(a, v[0], v[1]));
	}

	static String shown(UpdateActivity a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.ll.getChildCount(); i++)
			sb.append(((TextView) a.ll.getChildAt(i)).getText()).append('\n');
		return sb.toString();
	}

	static UpdateActivity downloadThroughStages() {
		ServiceBridge services = new ServiceBridge(RuntimeEnvironment.getApplication());
		UpdateActivity a = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		shadowOf(a).clickMenuItem(R.id.menu_next);
		services.pump();
		assertTrue(shown(a), a.allowDownload);
		shadowOf(a).clickMenuItem(R.id.menu_download);
		services.pump();
		return a;
	}

	@Test
	public void downloadVerifyInstall() throws Exception {
		String version = "20991231-07", apk = "YF_Android-" + version + ".apk";
		byte[] content = "the new app".getBytes();
		Files.write(new File(dist.getRoot(), "latest-android").toPath(), (version + "\n").getBytes());
		Files.write(new File(dist.getRoot(), apk).toPath(), content);
		Files.write(new File(dist.getRoot(), apk + ".md5").toPath(),
				String.format("%032x\n", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content))).getBytes());
		Field dir = UpdateActivity.class.getDeclaredField("DOWNLOAD_DIRECTORY");
		dir.setAccessible(true);
		File local = new File((String) dir.get(null), apk);
		local.getParentFile().mkdirs();
		local.delete();

		UpdateActivity a = downloadThroughStages();
		assertTrue(shown(a), a.allowNext);
		shadowOf(a).clickMenuItem(R.id.menu_next);
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(local.getPath(), install.getData().getPath());
		assertTrue(a.isFinishing());

		// a corrupted APK (its MD5 no longer matches) is refused
		Files.write(new File(dist.getRoot(), apk).toPath(), "the bad app".getBytes());
		local.delete();
		a = downloadThroughStages();
		assertFalse(a.allowNext);
		assertTrue(shown(a), shown(a).contains(Html.fromHtml(Xlate.get("Updater_ChecksumWrong")).toString()));

		// a verified APK that changes before Next is checked again and not installed
		Files.write(new File(dist.getRoot(), apk).toPath(), content);
		a = downloadThroughStages();
		assertTrue(shown(a), a.allowNext);
		Files.write(local.toPath(), "the bad app".getBytes());
		shadowOf(a).clickMenuItem(R.id.menu_next);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(shown(a), shown(a).contains(Html.fromHtml(Xlate.get("Updater_ChecksumWrong")).toString()));
	}

	@Test
	public void downloadServiceReportsMissingFile() throws Exception {
		final Bundle[] got = new Bundle[1];
		final int[] code = new int[1];
		ResultReceiver r = new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle data) {
				code[0] = resultCode;
				got[0] = data;
			}
		};
		String url = StandInHosts.codeUrl("de.priritor.yf_android.UpdateActivity") + "missing.apk";
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class)
				.putExtra(DownloadService.URL, url).putExtra(DownloadService.RECEIVER, r);
		Robolectric.buildIntentService(DownloadService.class, i).create().handleIntent();
		assertEquals(DownloadService.UPDATE_ERROR, code[0]);
		assertEquals("unable to download from URL " + url, got[0].getString(DownloadService.ERRDESC));
	}
}
