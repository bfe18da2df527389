package de.priritor.yf_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.TunnelFixture;
import de.priritor.emsc.lang.Xlate;
import de.priritor.stubs.AccountApiServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(HttpClientTestRunner.class)
public class CreateAccountActivityTest extends TunnelFixture {
	AccountApiServer api;
	File accounts;

	// started inside each test: a server made before Robolectric puts in its TLS provider
	// (Conscrypt, in @BeforeClass not yet there) fails its handshakes with the app
	@Before
	public void startStandIn() throws Exception {
		accounts = File.createTempFile("accounts", ".properties");
		api = new AccountApiServer(443, accounts);
	}

	@After
	public void stopStandIn() {
		api.stop();
		accounts.delete();
	}

	/** Opens the form as StatusActivity does (EMS bound) and waits for the stand-in's country list. */
	static CreateAccountActivity open() throws Exception {
		new ServiceBridge(RuntimeEnvironment.getApplication());
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CreateAccountActivity.class)
				.putExtra("language", "en").putExtra("aup", "a").putExtra("dps", "d");
		CreateAccountActivity a = Robolectric.buildActivity(CreateAccountActivity.class, i).setup().get();
		Spinner countries = a.findViewById(R.id.create_account_spinner_country);
		await("countries", () -> countries.getCount() > 0);
		return a;
	}

	static void fill(Activity a, String user, String password, String email) {
		((EditText) a.findViewById(R.id.create_account_edit_username)).setText(user);
		((EditText) a.findViewById(R.id.create_account_edit_password)).setText(password);
		((EditText) a.findViewById(R.id.create_account_edit_email)).setText(email);
		for (int id : new int[] { R.id.create_account_aup, R.id.create_account_spam, R.id.create_account_fraud })
			((CheckBox) a.findViewById(id)).setChecked(true);
	}

	@Test
	public void requiredFields() throws Exception {
		CreateAccountActivity a = open();
		fill(a, "a_b-9", "secret", "me@host");
		assertTrue(a.findViewById(R.id.create_account_button_create_account).isEnabled());
		int[] fields = { R.id.create_account_edit_username, R.id.create_account_edit_username,
				R.id.create_account_edit_password, R.id.create_account_edit_email, R.id.create_account_edit_email };
		String[] bad = { "a", "a)b", "12345", "me.host", "me@" };
		for (int i = 0; i < fields.length; i++) {
			EditText et = a.findViewById(fields[i]);
			String good = et.getText().toString();
			et.setText(bad[i]);
			assertFalse(bad[i], a.findViewById(R.id.create_account_button_create_account).isEnabled());
			assertNotNull(bad[i], et.getError());
			et.setText(good);
		}
		for (int id : new int[] { R.id.create_account_aup, R.id.create_account_spam, R.id.create_account_fraud }) {
			((CheckBox) a.findViewById(id)).setChecked(false);
			assertFalse(a.findViewById(R.id.create_account_button_create_account).isEnabled());
			((CheckBox) a.findViewById(id)).setChecked(true);
		}
		assertTrue(a.findViewById(R.id.create_account_button_create_account).isEnabled());
	}

	@Test
	public void createAccountWithStandIn() throws Exception {
		CreateAccountActivity a = open();
		fill(a, "new_user", "secret1", "me@host");
		a.findViewById(R.id.create_account_button_create_account).performClick();
		await("account made", a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		assertTrue(result.getBooleanExtra(CreateAccountActivity.LABEL_CREATED, false));
		assertEquals("new_user", result.getStringExtra(CreateAccountActivity.LABEL_USERNAME));
		assertEquals("secret1", result.getStringExtra(CreateAccountActivity.LABEL_PASSWORD));

		// the result reaches the status screen: the new account is stored and logs in to the tunnel stand-in
		server = server("users", accounts.getPath());
		ems = EMS.instance;
		ems.newConfig.set(Config.PROTOCOL, "http");
		ems.newConfig.set(Config.TUNNELHOST, "127.0.0.1");
		ems.newConfig.set(Config.TUNNELPORT, server.getPort());
		StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
		status.onActivityResult(StatusActivity.REQUEST_CODE_CREATE_ACCOUNT, Activity.RESULT_OK, result);
		awaitVpn(ems, "new account");
		assertEquals("new_user", ems.newConfig.get(Config.USERNAME));

		// the same name again: the stand-in refuses it and the form stays open
		CreateAccountActivity b = open();
		fill(b, "new_user", "secret2", "me@host");
		b.findViewById(R.id.create_account_button_create_account).performClick();
		String taken = Xlate.get("API_SERVER_ERROR", "user name new_user is already taken");
		await("refusal", () -> taken.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(b.isFinishing());
	}
}
