/*
 * Presents an account sign-up form, fills it with a random username and password, an e-mail taken
 * from the device accounts and a country list fetched from the server, and submits it as a
 * create_account command. The layout is built only when the EMS service connection arrives:
 * onServiceConnected calls whenConnectedToService, which translates labels, wraps each widget in a
 * Parameter, restores saved state and validates. Every edit or checkbox change reruns
 * checkIfValid, which stores the result in the valid field and enables or disables the create
 * button. Server calls run inside Runnables handed to TimeOuterFirer.fire, and their results reach
 * widgets through runOnUiThread. finish reports the outcome through the result code and the
 * USERNAME, PASSWORD and VALID extras.
 */
package de.priritor.yf_android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.priritor.TimeOuterFirer;
import de.priritor.emsc.EMS;
import de.priritor.emsc.lang.Xlate;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class CreateAccountActivity extends Activity {

	/**
	 * Sent with fetch_countries; replaced by the intent extras when the activity is started with
	 * any extras at all.
	 */
	String language = "en";
	/**
	 * Both links are substituted into the CreateAccount_AUP text, but only when neither is null.
	 */
	String auplink = "";
	String dpslink = "";
	
	/**
	 * Set by _createAccount on the worker thread once the server answers OK; finish then adds the
	 * credentials to the result.
	 */
	boolean accountCreationSuccessful = false; // for use in finish()
	/**
	 * Mirrors the last checkIfValid run, so finish returns RESULT_OK whenever the form passed
	 * validation, whether or not an account was created.
	 */
	boolean valid = false; // for use in finish()
	
	/**
	 * Kept so whenConnectedToService, which runs later than onCreate, can tell a fresh start from
	 * a restore.
	 */
	Bundle savedInstanceState;
	
	/**
	 * Each widget wrapper stays null until prefillEverything runs; the validation and save/restore
	 * code treats a null wrapper as absent.
	 */
	StringParameter username;
	StringParameter password;
	BooleanParameter showPassword;
	StringParameter email;
	StringParameter first_name;
	StringParameter last_name;
	StringParameter address;
	StringParameter city;
	StringParameter zip;
	SelectionParameter country;
	StringParameter telephone;
	BooleanParameter aup;
	BooleanParameter spam;
	BooleanParameter fraud;

	/**
	 * Combined with each Parameter subclass PREFIX to form the Bundle keys for saved state.
	 */
	static final String PNAME_USERNAME = "username";
	static final String PNAME_PASSWORD = "password";
	static final String PNAME_EMAIL = "email";
	static final String PNAME_FIRSTNAME = "firstname";
	static final String PNAME_LASTNAME = "lastname";
	static final String PNAME_ADDRESS = "address";
	static final String PNAME_CITY = "city";
	static final String PNAME_ZIP = "zip";
	static final String PNAME_COUNTRY = "country";
	static final String PNAME_TELEPHONE = "telephone";
	static final String PNAME_SHOWPASSWORD = "showpassword";
	static final String PNAME_AUP = "aup";
	static final String PNAME_SPAM = "spam";
	static final String PNAME_FRAUD = "fraud";
	
	/**
	 * These are Xlate keys; _checkIfValid looks them up to get the error text shown on a field.
	 */
	private static final String ERROR_TOO_SHORT = "ERROR_TOO_SHORT";
	private static final String ERROR_BAD_CHARS = "ERROR_BAD_CHARS";
	private static final String ERROR_MUST_BE_CHECKED = "ERROR_MUST_BE_CHECKED";
	
	EMS ems;
	
	/**
	 * Extra keys of the result Intent built in finish.
	 */
	public static final String LABEL_USERNAME = "USERNAME"; // for use in finish()
	public static final String LABEL_PASSWORD = "PASSWORD"; // for use in finish()
	public static final String LABEL_CREATED = "VALID"; // for use in finish()
	
	/**
	 * The binder is cast to EMS.EMSBinder, so the service must hand out that binder type; each
	 * connection rebuilds the form through whenConnectedToService.
	 */
	protected ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ems = ((EMS.EMSBinder) service).getService();
			whenConnectedToService();
		}

		public void onServiceDisconnected(ComponentName className) {
			// Clearing the reference lets a later bindToService bind again.
			ems = null;
		}
	};
	
	/**
	 * Binds only when no service is held; startService additionally starts the service, so it does
	 * not depend on this binding alone.
	 */
	protected void bindToService() {
		if (ems == null) {
			Intent intent = new Intent(this, EMS.class);
			bindService(intent, mConnection, Context.BIND_ABOVE_CLIENT | Context.BIND_AUTO_CREATE);
			startService(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		// Extras are optional; without them the defaults above stay.
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			language = extra.getString("language");
			auplink = extra.getString("aup");
			dpslink = extra.getString("dps");
		}

		// The content view is not set here; the screen stays empty until the service connects.
		bindToService();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Exceptions from unbinding, such as for a connection that was never registered, are
		// ignored so destruction always completes.
		try {
            unbindService(mConnection);
        } catch (Exception e) {
        }
	}

	/**
	 * Order matters: the layout must exist before translation and wrapping, the wrappers must
	 * exist before restoring, and validation runs last to cover the final field values.
	 */
	protected void whenConnectedToService() {
		setContentView(R.layout.activity_create_account);
		setTitle(Xlate.get("CreateAccount_Title"));
		
		translateEverything();
		// On a restore the country fetch is skipped here; restoreEverything starts it only if the
		// saved list is empty.
		prefillEverything(savedInstanceState != null);
		if (savedInstanceState != null)
			restoreEverything(savedInstanceState);
		checkIfValid();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
		// Widget values are written after the superclass state, under the Parameter keys.
		saveEverything(outState);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.create_account, menu);
        return true;
    }
    
    /**
     * The VALID extra always carries whether creation succeeded, while the result code only
     * reflects form validity, so callers should check the extra.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra(LABEL_CREATED, accountCreationSuccessful);
        if (accountCreationSuccessful) {
            intent.putExtra(LABEL_USERNAME, username.et.getText().toString());
            intent.putExtra(LABEL_PASSWORD, password.et.getText().toString());
        }
        if (valid) {
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED, intent);
        }
        super.finish();
    }
	
	List<String> findPossibleEmailAddresses() {
		List<String> rv = new ArrayList<>();
		try {
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			for (Account account: AccountManager.get(this).getAccounts()) {
				if (emailPattern.matcher(account.name).matches()) {
					// A linear scan of the result keeps insertion order, so the first matching
					// account becomes the default e-mail.
					boolean already = false;
					for (String s : rv) {
						if (s.equals(account.name)) {
							already = true;
							break;
						}
					}
					if (! already) {
						rv.add(account.name);
					}
				}
			}
			return rv;
		} catch (SecurityException ex) {
			return null; // permissions might prohibit us from finding the data we want -> return null!
		}
	}
	
	/**
	 * Labels whose key has no translation keep the text from the layout.
	 */
	void translateEverything() {
		translate(R.id.create_account_explanation, "CreateAccount_Explanation");
		translate(R.id.create_account_label_username, "CreateAccount_Username");
		translate(R.id.create_account_label_password, "CreateAccount_Password");
		translate(R.id.create_account_show_password, "SHOW_PASSWORD_IN_CLEAR");
		translate(R.id.create_account_label_email, "CreateAccount_Email");
		// The acceptable-use text gets both links substituted so it can show them as tappable
		// links.
		translate(R.id.create_account_aup, "CreateAccount_AUP", auplink, dpslink);
		translate(R.id.create_account_spam, "CreateAccount_SPAM");
		translate(R.id.create_account_fraud, "CreateAccount_fraud");
		translate(R.id.create_account_explanation2, "CreateAccount_Explanation2");
		translate(R.id.create_account_label_first_name, "CreateAccount_FirstName");
		translate(R.id.create_account_label_last_name, "CreateAccount_LastName");
		translate(R.id.create_account_label_address, "CreateAccount_Address");
		translate(R.id.create_account_label_city, "CreateAccount_City");
		translate(R.id.create_account_label_zip, "CreateAccount_ZIP");
		translate(R.id.create_account_label_country, "CreateAccount_Country");
		translate(R.id.create_account_label_telephone, "CreateAccount_Telephone");
		translate(R.id.create_account_explanation3, "CreateAccount_Explanation3");
		translate(R.id.create_account_button_create_account, "CreateAccount_CreateAccount");
	}
	
	void translate(int id, String ckey) {
		translate(id, ckey, null);
	}
	
	/**
	 * Looks up the text, substituting subst when given, parses it as HTML if it starts with
	 * "<html>", and applies it to the view with LinkMovementMethod so embedded links respond to
	 * taps.
	 */
	void translate(int id, String ckey, String subst) {
		String field;
		if (subst != null)
			field = Xlate.get(ckey, subst);
		else
			field = Xlate.get(ckey);
		// A missing translation leaves the view unchanged.
		if (field == null)
			return;
		CharSequence text;
		if (field.startsWith("<html>")) {
			text = fromHtml(field);
		} else {
			text = field;
		}

		View v = findViewById(id);
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			tv.setText(text);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
		} else if (v instanceof CheckBox) {
			CheckBox cb = (CheckBox) v;
			cb.setText(text);
			cb.setMovementMethod(LinkMovementMethod.getInstance());
		} else if (v instanceof Button) {
			Button b = (Button) v;
			b.setText(text);
		}
	}
	
	/**
	 * Same as the three-argument form but with two substitutions; if either is null, the plain
	 * text is used without substitution.
	 */
	void translate(int id, String ckey, String subst1, String subst2) {
		String field;
		if (subst1 != null && subst2 != null)
			field = Xlate.get(ckey, subst1, subst2);
		else
			field = Xlate.get(ckey);
		if (field == null)
			return;
		CharSequence text;
		if (field.startsWith("<html>")) {
			text = fromHtml(field);
		} else {
			text = field;
		}

		View v = findViewById(id);
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			tv.setText(text);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
		} else if (v instanceof CheckBox) {
			CheckBox cb = (CheckBox) v;
			cb.setText(text);
			cb.setMovementMethod(LinkMovementMethod.getInstance());
		} else if (v instanceof Button) {
			Button b = (Button) v;
			b.setText(text);
		}
	}
	
	/**
	 * Creates every Parameter, sets defaults and wires listeners; preferWorkerThread true skips
	 * starting the country fetch.
	 */
	void prefillEverything(boolean preferWorkerThread) {
		// Shared by the three validated text fields so any change reruns checkIfValid and updates
		// the button.
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				checkIfValid();
			}
		};
		
		EditText et_username = (EditText) findViewById(R.id.create_account_edit_username);
		// Watchers are added only after the default text is set, so prefilling does not trigger
		// validation; whenConnectedToService validates afterwards.
		username = new StringParameter(PNAME_USERNAME, et_username, generateRandomUsername());
		et_username.addTextChangedListener(textWatcher);

		EditText et_password = (EditText) findViewById(R.id.create_account_edit_password);
		// Starts masked; the show-password checkbox toggles masking through setPassword.
		password = new StringParameter(PNAME_PASSWORD, et_password, generateRandomPassword());
		password.setPassword(true);
		et_password.addTextChangedListener(textWatcher);
		CheckBox cb_password = (CheckBox) findViewById(R.id.create_account_show_password);
		// Checking the box shows the password in clear text, unchecking masks it again.
		showPassword = new BooleanParameter(PNAME_SHOWPASSWORD, cb_password, false);
		cb_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				password.setPassword(! isChecked);
			}
		});

		EditText et_email = (EditText) findViewById(R.id.create_account_edit_email);
		// The first found address is the default; with null or an empty list the field starts
		// empty and the dropdown icon is hidden.
		final List<String> possibleEmails = findPossibleEmailAddresses();
		String defaultEmail = null;
		if (possibleEmails != null && !possibleEmails.isEmpty())
			defaultEmail = possibleEmails.get(0);
		email = new StringParameter(PNAME_EMAIL, et_email, defaultEmail);
		et_email.addTextChangedListener(textWatcher);
		// Tapping the icon opens a dialog listing the found addresses.
		ImageView Spinner_list = (ImageView) findViewById(R.id.create_account_edit_email_dropdown_button);
		if (possibleEmails != null && (! possibleEmails.isEmpty())) {
			Spinner_list.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builderSingle = new AlertDialog.Builder(CreateAccountActivity.this);

					final CharSequence[] fancyPossibleEmails = new CharSequence[possibleEmails.size()];
					{
						int i = 0;
						for (String e: possibleEmails) {
							fancyPossibleEmails[i] = e;
							i++;
						}
					}
					builderSingle.setItems(fancyPossibleEmails, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String newEmail = possibleEmails.get(which);
							EditText et_email = (EditText) findViewById(R.id.create_account_edit_email);
							// Setting the text fires the e-mail watcher, so the choice is
							// validated at once.
							et_email.setText(newEmail);
						}
					});
					builderSingle.show();
				}
			});
		} else {
			Spinner_list.setVisibility(View.GONE);
		}
		
		// The three agreement checkboxes share this listener; all must be checked for the form to
		// be valid.
		OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					checkIfValid();
			}
		};
		CheckBox cb_aup = (CheckBox) findViewById(R.id.create_account_aup);
		aup = new BooleanParameter(PNAME_AUP, cb_aup, false);
		cb_aup.setOnCheckedChangeListener(onCheckedChangeListener);
		
		CheckBox cb_spam = (CheckBox) findViewById(R.id.create_account_spam);
		spam = new BooleanParameter(PNAME_SPAM, cb_spam, false);
		cb_spam.setOnCheckedChangeListener(onCheckedChangeListener);
		
		CheckBox cb_fraud = (CheckBox) findViewById(R.id.create_account_fraud);
		fraud = new BooleanParameter(PNAME_FRAUD, cb_fraud, false);
		cb_fraud.setOnCheckedChangeListener(onCheckedChangeListener);
		
		// The remaining fields get no watcher and no validation; they are sent only when
		// non-empty.
		EditText et_first_name = (EditText) findViewById(R.id.create_account_edit_first_name);
		first_name = new StringParameter(PNAME_FIRSTNAME, et_first_name);
		
		EditText et_last_name = (EditText) findViewById(R.id.create_account_edit_last_name);
		last_name = new StringParameter(PNAME_LASTNAME, et_last_name);
		
		EditText et_address = (EditText) findViewById(R.id.create_account_edit_address);
		address = new StringParameter(PNAME_ADDRESS, et_address);
		
		EditText et_city = (EditText) findViewById(R.id.create_account_edit_city);
		city = new StringParameter(PNAME_CITY, et_city);
		
		EditText et_zip = (EditText) findViewById(R.id.create_account_edit_zip);
		zip = new StringParameter(PNAME_ZIP, et_zip);
		
		Spinner sp_country = (Spinner) findViewById(R.id.create_account_spinner_country);
		country = new SelectionParameter(PNAME_COUNTRY, sp_country);
		
		EditText et_telephone = (EditText) findViewById(R.id.create_account_edit_telephone);
		telephone = new StringParameter(PNAME_TELEPHONE, et_telephone);
		
		Button b_create_account = (Button) findViewById(R.id.create_account_button_create_account);
		b_create_account.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createAccountButtonClicked();
			}
		});
		
		if (! preferWorkerThread)
			prefillCountries();
	}
	
	/**
	 * Always ten characters, "a_" plus eight lowercase letters, so it passes the username rules
	 * (length at least 2, only letters, digits, '-' and '_').
	 */
	String generateRandomUsername() {
		StringBuilder sb = new StringBuilder();
		sb.append("a_");
		sb.append(generateRandomChars(8, CHOICE_RANDOM_USERNAME));
		return sb.toString();
	}
	
	/**
	 * Ten characters from 62 letters and digits, above the six-character minimum.
	 */
	String generateRandomPassword() {
		return generateRandomChars(10, CHOICE_RANDOM_PASSWORD);
	}
	
	static final String CHOICE_RANDOM_USERNAME = "abcdefghijklmnopqrstuvwxyz";
	static final String CHOICE_RANDOM_PASSWORD = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	
	/**
	 * Draws count characters from choices with SecureRandom. A count of 0 gives an empty string,
	 * while empty choices makes nextInt(0) throw.
	 */
	String generateRandomChars(int count, String choices) {
		int choiceCount = choices.length();
		SecureRandom sr = new SecureRandom();
		StringBuilder sb = new StringBuilder(count);
		// Pre-decrement runs the loop exactly count times: count 3 runs with 2, 1, 0.
		while (--count >= 0) {
			int nr = sr.nextInt(choiceCount);
			sb.append(choices.charAt(nr));
		}
		return sb.toString();
	}
	
	/**
	 * The create button is disabled while countries load; only a successful fetch reruns
	 * checkIfValid, so after a failure it stays disabled until some edit or checkbox change
	 * triggers validation.
	 */
	void prefillCountries() {
		Button button = (Button) findViewById(R.id.create_account_button_create_account);
		button.setEnabled(false);
		TimeOuterFirer.fire(new Runnable() {
			@Override
			public void run() {
				if (_prefillCountries()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							checkIfValid();
						}
					});
				}
			}
		});
	}
	
	/**
	 * Runs off the Runnable passed from prefillCountries and blocks on the server reply; returns
	 * false on any JSON problem, a non-OK result or no reply.
	 */
	boolean _prefillCountries() {
		SynchronousYFAPI sapi = new SynchronousYFAPI(this);
		JSONObject params = new JSONObject();
		try {
			params.put("language", language);
		} catch (JSONException ex) {
			return false;
		}
		JSONObject reply = sapi.sendCommand("fetch_countries", params);
		final ArrayList<String> list_display = new ArrayList<>();
		final ArrayList<String> list_values = new ArrayList<>();
		if (reply != null) {
			try {
				String result = reply.getString("result");
				// Anything but result "OK" is treated as a failure and only logged.
				if (! "OK".equals(result)) {
					System.out.println("bad reply from server, probably an error: " + reply.getString("resultDetails"));
					return false;
				}
				
				JSONArray codes = reply.getJSONArray("codes");
				JSONArray names = reply.getJSONArray("names");
				// codes and names are parallel arrays indexed by codes' length; a shorter names
				// array throws JSONException and the fetch counts as failed.
				int length = codes.length();
				for (int i = 0; i < length; i++) {
					list_values.add(codes.getString(i));
					list_display.add(names.getString(i));
				}
			} catch (JSONException e) {
				return false;
			}
		} else {
			System.out.println("sapi.sendCommand returned null");
			return false;
		}
		
		// Widgets may only be touched on the UI thread; the first country is selected by default.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				country.setData(list_display, list_values, 0);
			}
		});
		
		return true;
	}
	
	/**
	 * The single place that updates the valid field and the create button.
	 */
	void checkIfValid() {
		valid = _checkIfValid();
		// show state in GUI
		Button button = (Button) findViewById(R.id.create_account_button_create_account);
		button.setEnabled(valid);
	}
	
	/**
	 * Checks every field even after one fails, so each field's error marker is set or cleared
	 * (null clears it) on every run.
	 */
	boolean _checkIfValid() {
		boolean valid = true;
		String error;
		
		error = null;
		// A null wrapper means the form is not built yet and counts as invalid.
		if (username == null) {
			valid = false;
		} else {
			String s = username.et.getText().toString();
			if (s.length() < 2) {
				valid = false;
				error = ERROR_TOO_SHORT;
			}
			// The character check runs only when the length check passed, so a field shows at most
			// one error.
			if (error == null) {
				Pattern pattern = Pattern.compile("[-_a-zA-Z0-9]*");
				Matcher matcher = pattern.matcher(s);
				if (! matcher.matches()) {
					valid = false;
					error = ERROR_BAD_CHARS;
				}
			}
			username.markAsInvalid(error != null ? Xlate.get(error) : null);
		}
		
		error = null;
		if (password == null) {
			valid = false;
		} else {
			String s = password.et.getText().toString();
			if (s.length() < 6) {
				valid = false;
				error = ERROR_TOO_SHORT;
			}
			password.markAsInvalid(error != null ? Xlate.get(error) : null);
		}
		
		error = null;
		if (email == null) {
			valid = false;
		} else {
			String s = email.et.getText().toString();
			if (s.length() < 6) {
				valid = false;
				error = ERROR_TOO_SHORT;
			}
			if (error == null) {
				Pattern pattern = Pattern.compile("[^\\s@]+@[^\\s@]+");
				Matcher matcher = pattern.matcher(s);
				if (! matcher.matches()) {
					valid = false;
					error = ERROR_BAD_CHARS;
				}
			}
			email.markAsInvalid(error != null ? Xlate.get(error) : null);
		}
		
		error = null;
		if (aup == null) {
			valid = false;
		} else {
			if (! aup.cb.isChecked()) {
				valid = false;
				error = ERROR_MUST_BE_CHECKED;
			}
			aup.markAsInvalid(error != null ? Xlate.get(error) : null);
		}
		
		error = null;
		if (spam == null) {
			valid = false;
		} else {
			if (! spam.cb.isChecked()) {
				valid = false;
				error = ERROR_MUST_BE_CHECKED;
			}
			spam.markAsInvalid(error != null ? Xlate.get(error) : null);
		}
		
		error = null;
		if (fraud == null) {
			valid = false;
		} else {
			if (! fraud.cb.isChecked()) {
				valid = false;
				error = ERROR_MUST_BE_CHECKED;
			}
			fraud.markAsInvalid(error != null ? Xlate.get(ERROR_MUST_BE_CHECKED) : null);
		}

		return valid;
	}
	
	/**
	 * Order matters: the password is masked first, and the show-password state restored afterwards
	 * decides the final masking.
	 */
	void restoreEverything(Bundle savedInstanceState) {
		if (username != null) username.restoreFromBundle(savedInstanceState);
		if (password != null) { password.restoreFromBundle(savedInstanceState); password.setPassword(true); }
		if (showPassword != null) { showPassword.restoreFromBundle(savedInstanceState);
			if (password != null)
				password.setPassword(! showPassword.cb.isChecked());
		}
		if (email != null) email.restoreFromBundle(savedInstanceState);
		if (aup != null) aup.restoreFromBundle(savedInstanceState);
		if (spam != null) spam.restoreFromBundle(savedInstanceState);
		if (fraud != null) fraud.restoreFromBundle(savedInstanceState);
		if (first_name != null) first_name.restoreFromBundle(savedInstanceState);
		if (last_name != null) last_name.restoreFromBundle(savedInstanceState);
		if (address != null) address.restoreFromBundle(savedInstanceState);
		if (city != null) city.restoreFromBundle(savedInstanceState);
		if (zip != null) zip.restoreFromBundle(savedInstanceState);
		if (country != null) country.restoreFromBundle(savedInstanceState);
		if (telephone != null) telephone.restoreFromBundle(savedInstanceState);
		// An empty country list means the state was saved before the fetch finished, so it is
		// fetched again.
		if (this.country.list_display.isEmpty())
			prefillCountries();
	}

	/**
	 * Saves only wrappers that exist, each under its own prefixed key.
	 */
	void saveEverything(Bundle outState) {
		if (username != null) username.saveInBundle(outState);
		if (password != null) password.saveInBundle(outState);
		if (showPassword != null) showPassword.saveInBundle(outState);
		if (email != null) email.saveInBundle(outState);
		if (aup != null) aup.saveInBundle(outState);
		if (spam != null) spam.saveInBundle(outState);
		if (fraud != null) fraud.saveInBundle(outState);
		if (first_name != null) first_name.saveInBundle(outState);
		if (last_name != null) last_name.saveInBundle(outState);
		if (address != null) address.saveInBundle(outState);
		if (city != null) city.saveInBundle(outState);
		if (zip != null) zip.saveInBundle(outState);
		if (country != null) country.saveInBundle(outState);
		if (telephone != null) telephone.saveInBundle(outState);
	}
	
	/**
	 * On success the activity finishes on the UI thread; on failure a toast explains and the form
	 * stays open.
	 */
	void createAccountButtonClicked() {
		TimeOuterFirer.fire(new Runnable() {
			@Override
			public void run() {
				if (_createAccount()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				}
			}
		});
	}
	
	/**
	 * Builds the create_account request from non-empty fields, sends it synchronously and returns
	 * true only for an "OK" reply.
	 */
	boolean _createAccount() {
		SynchronousYFAPI sapi = new SynchronousYFAPI(this);
		
		JSONObject params = new JSONObject();
		try {
			if (username != null && username.getValue().length() > 0)  params.put("username", username.getValue());
			if (password != null && password.getValue().length() > 0)  params.put("password", password.getValue());
			if (email != null && email.getValue().length() > 0)  params.put("email", email.getValue());
			if (first_name != null && first_name.getValue().length() > 0)  params.put("first_name", first_name.getValue());
			if (last_name != null && last_name.getValue().length() > 0)  params.put("last_name", last_name.getValue());
			if (address != null && address.getValue().length() > 0)  params.put("address", address.getValue());
			if (city != null && city.getValue().length() > 0)  params.put("city", city.getValue());
			if (zip != null && zip.getValue().length() > 0)  params.put("zip", zip.getValue());
			// getValue is null when no country is selected, for example when the list never
			// loaded; the key is then omitted.
			if (country != null) {
				String countryValue = country.getValue();
				if (countryValue != null && countryValue.length() > 0)   params.put("country", countryValue);
			}
			if (telephone != null && telephone.getValue().length() > 0)  params.put("telephone", telephone.getValue());
			
			// Always sent, independent of the form.
			params.put("no_verification", true);
		} catch (JSONException ex) {
			return false;
		}
		JSONObject reply = sapi.sendCommand("create_account", params);
		if (reply != null) {
			try {
				String result = reply.getString("result");
				if (! "OK".equals(result)) {
					toastServerError(reply.getString("resultDetails"));
					return false;
				}
			} catch (JSONException e) {
				return false;
			}
		} else {
			toastServerConnectionFailed();
			return false;
		}

		// Set before finish runs so the credentials go into the result Intent.
		accountCreationSuccessful  = true;
		return true;
	}
	
	/**
	 * Both toasts may be requested from the worker thread, so they post to the UI thread.
	 */
	void toastServerConnectionFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CreateAccountActivity.this, Xlate.get("API_SERVER_CONNECTION_FAILED"), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	void toastServerError(final String resultDetails) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CreateAccountActivity.this, Xlate.get("API_SERVER_ERROR", resultDetails), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Common interface for saving, restoring and flagging one form widget; the default
	 * markAsInvalid does nothing.
	 */
	abstract class Parameter {
		abstract void saveInBundle(Bundle outState);
		abstract void restoreFromBundle(Bundle savedInstanceState);
		void markAsInvalid(String errorText) { } // normally overriden
	}

	/**
	 * Wraps a checkbox; its state is saved under "BooleanParameter_" plus the name.
	 */
	class BooleanParameter extends Parameter {
		final String name;
		final CheckBox cb;
		
		static final String PREFIX = "BooleanParameter_";
		
		BooleanParameter(String name, CheckBox cb, boolean showIn) {
			this.name = name;
			this.cb = cb;
			cb.setChecked(showIn);
			cb.setFocusable(true);
		}
		
		@Override
		void saveInBundle(Bundle outState) {
			boolean value = cb.isChecked();
			outState.putBoolean(PREFIX + name, value);
		}
		
		@Override
		void restoreFromBundle(Bundle savedInstanceState) {
			// A missing key reads as false, leaving the box unchecked.
			boolean value = savedInstanceState.getBoolean(PREFIX + name);
			cb.setChecked(value);
		}
		
		@Override
		void markAsInvalid(String errorText) {
			cb.setError(errorText);
		}
	}
	
	/**
	 * Wraps an EditText whose text is saved under "StringParameter_" plus the name.
	 */
	class StringParameter extends Parameter {
		final String name;
		final EditText et;

		static final String PREFIX = "StringParameter_";
		
		StringParameter(String name, EditText et) {
			this(name, et, null);
		}
		
		/**
		 * A null showIn keeps whatever text the layout has.
		 */
		StringParameter(String name, EditText et, String showIn) {
			this.name = name;
			this.et = et;
			if (showIn != null) {
				et.setText(showIn);
			}
		}
		
		/**
		 * Switches the password field of the activity between masked and plain text input.
		 */
		void setPassword(boolean showAsPassword) {
			if (showAsPassword) {
				int inputTypeHINT = InputType.TYPE_CLASS_TEXT
						              | InputType.TYPE_TEXT_VARIATION_NORMAL
						              | InputType.TYPE_TEXT_VARIATION_PASSWORD;
				password.et.setInputType(inputTypeHINT);
			} else {
				password.et.setInputType(InputType.TYPE_CLASS_TEXT);
			}
		}
		
		String getValue() {
			return et.getText().toString();
		}
		
		@Override
		void saveInBundle(Bundle outState) {
			String value = et.getText().toString();
			outState.putString(PREFIX + name, value);
		}
		
		@Override
		void restoreFromBundle(Bundle savedInstanceState) {
			// A missing key leaves the current text, such as a generated default, in place.
			String value = savedInstanceState.getString(PREFIX + name);
			if (value != null) {
				et.setText(value);
			}
		}
		
		@Override
		void markAsInvalid(String errorText) {
			// A NullPointerException from setError is swallowed so validation keeps going.
			try {
				et.setError(errorText);
			} catch (NullPointerException ex) {
				// setError has been seen to throw here; ignore it
			}
		}
		
	}
	
	/**
	 * Wraps a spinner backed by two parallel lists: display texts shown to the user and codes sent
	 * to the server, sharing indices.
	 */
	class SelectionParameter extends Parameter {
		final String name;
		final Spinner sp;
		final ArrayList<String> list_display; // displayed to user
		final ArrayList<String> list_values; // sent to server
		
		static final String PREFIX = "SelectionParameter_";
		
		SelectionParameter(String name, Spinner sp) {
			this.name = name;
			this.sp = sp;
			list_display = new ArrayList<>();
			list_values = new ArrayList<>();
			// Starts with an empty adapter, so nothing is selected until setData runs.
			ArrayAdapter<String> adap = new ArrayAdapter<>(CreateAccountActivity.this,
	                android.R.layout.simple_spinner_item, list_display);
			sp.setAdapter(adap);
		}
		
		/**
		 * Copies both lists into the wrapper's own lists, installs a new adapter and selects
		 * default_index, which must be inside the list when it is non-empty.
		 */
		void setData(ArrayList<String> list_display, ArrayList<String> list_values, int default_index) {
			this.list_display.clear();
			this.list_display.addAll(list_display);
			this.list_values.clear();
			this.list_values.addAll(list_values);
		    ArrayAdapter<String> adap = new ArrayAdapter<>(CreateAccountActivity.this,
		            android.R.layout.simple_spinner_item, list_display);
			sp.setAdapter(adap);
			sp.setSelection(default_index);
		}
		
		@Override
		void saveInBundle(Bundle outState) {
			// Both lists are saved so a restore does not need to refetch the countries.
			outState.putStringArrayList(PREFIX + "values_" + name, list_values);
			outState.putStringArrayList(PREFIX + "display_" + name, list_display);
			outState.putInt(PREFIX + "index_" + name, sp.getSelectedItemPosition());
		}
		@Override
		void restoreFromBundle(Bundle outState) {
			// Restores only when both lists are present; otherwise the spinner stays empty and
			// restoreEverything refetches.
			ArrayList<String> values = outState.getStringArrayList(PREFIX + "values_" + name);
			if (values == null)
				return;
			ArrayList<String> display = outState.getStringArrayList(PREFIX + "display_" + name);
			if (display == null)
				return;
			// A missing index reads as 0, the first entry.
			int index = outState.getInt(PREFIX + "index_" + name);
			
			setData(display, values, index);
		}
		
		/**
		 * Maps the selected position to its code, so the server gets the code rather than the
		 * shown name.
		 */
		String getValue() {
			int selectedItemPosition = sp.getSelectedItemPosition();
			// No selection happens when the list is empty; null tells _createAccount to omit the
			// country.
			if (selectedItemPosition == AdapterView.INVALID_POSITION)
				return null;
			String value = list_values.get(selectedItemPosition);
			return value;
		}
	}
	
	/**
	 * On API 24 and up the legacy mode flag is passed; older versions use the one-argument form.
	 */
	@SuppressWarnings("deprecation")
	static Spanned fromHtml(String html) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		} else {
			return Html.fromHtml(html);
		}
	}
	
}
