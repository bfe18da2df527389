/*
 * Shows and edits the account credentials held in the EMS service's config. onCreateView inflates
 * the layout and binds to and starts EMS. Once bound, whenBound wires the username and password
 * fields to config keys and adds a show-password toggle. For the unregistered user it also shows a
 * registration hint and a button that launches CreateAccountActivity. That activity's result,
 * forwarded by the host activity, lands in onActivityResult, which copies the new credentials into
 * both the fields and the config.
 */
package de.priritor.yf_android.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.CreateAccountActivity;
import de.priritor.yf_android.R;

import java.util.Locale;

public class SDF_Account extends SettingFragment {

	/**
	 * Request code that tags the account-creation launch; onActivityResult ignores results
	 * carrying any other code.
	 */
	static final int CREATEACCOUNT_REQUESTCODE = 30243;

	/**
	 * Registration page, passed through SDF_Help.makeURL before being embedded in the hint text.
	 */
	public static final String LINK_REGISTER = "https://www.vpn-service.example/?id=register";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState)
	{
		rootView =
				inflater.inflate(R.layout.fragment_setting_account, container, false);

		// Starting as well as binding keeps EMS running after this fragment unbinds;
		// BIND_AUTO_CREATE creates the service if it is not yet running.
		Intent serviceIntent = new Intent(getActivity(), EMS.class);
		getActivity().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
		getActivity().startService(serviceIntent);
			
		return rootView;
	}

	
	@Override
	protected void whenBound() {
		// All fields below read and write ems.newConfig, so this work cannot happen before ems is
		// set, which is why it waits for whenBound rather than running in onCreateView.
		Config config = ems.newConfig;

		TextView l = (TextView)rootView.findViewById(R.id.label_username);
		final EditText x = (EditText)rootView.findViewById(R.id.edit_username);

		x.addTextChangedListener(
				new ConfigTextWatcher((EditText) rootView.findViewById(R.id.edit_username),
						config,
						Config.USERNAME,
						l,
						"Username"));

		final TextView l1 = (TextView)rootView.findViewById(R.id.label_password);
		final EditText pw = (EditText)rootView.findViewById(R.id.edit_password);
		pw.addTextChangedListener(
				new ConfigTextWatcher((EditText) rootView.findViewById(R.id.edit_password),
						config,
						Config.PASSWORD,
						l1,
						"Password"));
		final CheckBox cb_clear = (CheckBox)rootView.findViewById(R.id.checkBox_show_password);
		cb_clear.setText(Xlate.get("SHOW_PASSWORD_IN_CLEAR"));
		
		cb_clear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unchecked restores the password variation, which masks the characters; plain
				// TYPE_CLASS_TEXT shows them.
				if (!isChecked) {
					//Hiding the password
					pw.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else { //Showing the password
					pw.setInputType(InputType.TYPE_CLASS_TEXT);
				}
			}
		});

		final TextView l2 = (TextView)rootView.findViewById(R.id.label_create_account_expl);
		String username = config.get(Config.USERNAME);
		// the account creation hint and button are only shown for the unregistered user
		if (!"unregistered".equalsIgnoreCase(username)) {
			l2.setVisibility(TextView.GONE);
		} else {
			l2.setText(
					Html.fromHtml(
							Xlate.get("HOW_TO_CREATE_AN_ACCOUNT",
									SDF_Help.makeURL(LINK_REGISTER,ems))));
			l2.setMovementMethod(LinkMovementMethod.getInstance());
			{
				// The create button is built in code and placed below the hint by a RelativeLayout
				// BELOW rule, so it exists only in this branch.
				Button b = new Button(rootView.getContext());
				b.setText(Xlate.get("BUTTON_CREATE_ACCOUNT"));
				final RelativeLayout.LayoutParams b_lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				b_lp.addRule(RelativeLayout.BELOW, R.id.label_create_account_expl);
				final Activity currentActivity = getActivity();
				// Language sent to account creation is the configured locale, else the device
				// language, cut to two letters; for example "de_DE" becomes "de".
				String alang = config.get(Config.LOCALE);
				if (alang == null) alang = Locale.getDefault().getLanguage();
				if (alang != null && alang.length() > 2) alang = alang.substring(0, 2);
				final String language = alang;
				final String aup = SDF_Help.makeURL("https://www.vpn-service.example/?id=aup", ems);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)  					{
						Intent myIntent = new Intent(currentActivity, CreateAccountActivity.class);
						myIntent.putExtra("language", language);
						myIntent.putExtra("aup", aup);
						// Launched on the activity, not the fragment, so the result goes to the
						// host activity; SDA_Account forwards it back to onActivityResult here.
						currentActivity.startActivityForResult(myIntent, CREATEACCOUNT_REQUESTCODE);
					}
				});

				RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.setting_account);
				layout.addView(b, b_lp);
			}
		}

	} // protected void whenBound()

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the account-creation request is handled; cancelled results
		// and null data are ignored.
		if ((requestCode == CREATEACCOUNT_REQUESTCODE) && (resultCode == Activity.RESULT_OK)) {
			if (data != null) {
				// VALID defaults to false, so a missing extra is treated as a failed creation and
				// shows the failure toast.
				boolean valid = data.getBooleanExtra( "VALID", false);
				if (valid) {
					Config config = ems.newConfig;

					String username = data.getStringExtra("USERNAME");
					final EditText x = (EditText)rootView.findViewById(R.id.edit_username);
					// Both the visible field and ems.newConfig get the new username; the password
					// below is handled the same way.
					x.setText(username);
					config.set(Config.USERNAME, username);
					String password = data.getStringExtra("PASSWORD");
					final EditText x1 = (EditText)rootView.findViewById(R.id.edit_password);
					x1.setText(password);
					config.set(Config.PASSWORD, password);
					Toast toast = Toast.makeText(rootView.getContext(), Xlate.get("CreateAccount_Successful"), Toast.LENGTH_SHORT);
					toast.show();
				} else {
					Toast toast = Toast.makeText(rootView.getContext(), Xlate.get("CreateAccount_NotSuccessful"), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
	}
}
