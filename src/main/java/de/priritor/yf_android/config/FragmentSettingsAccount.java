/*
 * Edits the account credentials, with username and password items bound to Config.USERNAME and
 * Config.PASSWORD in ems.newConfig. sanityCheck fills both with the "unregistered" placeholder
 * whenever the username is empty. It runs before the page is built and again after the view is
 * destroyed. While the username is that placeholder (compared without case), the page adds an
 * explanation and a button. The button starts CreateAccountActivity with a language and two URLs
 * built by ems.makeURL. The result comes back in onActivityResult, matched by request code, and
 * the new credentials are written to both the fields and the config.
 */
package de.priritor.yf_android.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.CreateAccountActivity;
import de.priritor.yf_android.R;
import de.priritor.yf_android.config.items.ActivityButtonItem;
import de.priritor.yf_android.config.items.EditTextItem;
import de.priritor.yf_android.config.items.ExplanationItem;
import de.priritor.yf_android.config.items.ItemPlateTCI;
import de.priritor.yf_android.config.items.PasswordItem;
import de.priritor.yf_android.config.items.SpacerItem;

import java.util.Locale;

public class FragmentSettingsAccount extends BaseFragment {

	/**
	 * These base links are always passed through ems.makeURL before they are shown or sent on.
	 */
	final static String LINK_AUP = "https://www.vendor.example/?id=aup";
	final static String LINK_DPS = "https://www.vendor.example/?id=dps" ;
	final static String LINK_REGISTER = "https://www.vendor.example/?id=register";
	
	/**
	 * The username placeholder is what switches on the create-account section below.
	 */
	final static String UN_UNREGISTERED = "unregistered";
	final static String PW_UNREGISTERED = "unregistered";

	public FragmentSettingsAccount() { this.ca = null; }

	public FragmentSettingsAccount(ConfigActivity _ca) {
		this.ca = (_ca!=null) ? _ca : (ConfigActivity)getActivity(); 
	}
	
	// == backlinks ==
	ConfigActivity ca=null;

	// == frontlinks ==
	ItemPlateTCI ip;
	EditTextItem<String> username;
	PasswordItem<String> password;

	LinearLayout rootView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (LinearLayout) inflater.inflate(R.layout.plates, container, false);

		ip=new ItemPlateTCI(
				ca,
				rootView,
				"CW_AccountInformation"
				);
		rootView.addView(ip.getView(), ip.getLayoutParameters());
		
		// Runs before the unregistered check below, so an empty username counts as unregistered
		// and shows the create-account section.
		sanityCheck(); // fail safe

		username=new EditTextItem<String>(ca, Config.USERNAME, "Username", null);
		username.setMinimumLength(0);
		ip.add(username);
		
		password=new PasswordItem<String>(ca, Config.PASSWORD, "Password", null);
		password.setMinimumLength(0);
		ip.add(password);

		// ** show button "how to create an account" if the user is unregistered **
		if(UN_UNREGISTERED.equalsIgnoreCase(ca.ems.newConfig.get(Config.USERNAME))) {
			
			SpacerItem si = new SpacerItem(ca,20);
			ip.add(si);
			
			ExplanationItem explanation = new ExplanationItem(ca,
					Xlate.get("HOW_TO_CREATE_AN_ACCOUNT", ca.ems.makeURL(LINK_REGISTER)));
			ip.add(explanation);

			// Language is taken from the configured locale, or else the system default, and cut to
			// two characters; for example "de_DE" becomes "de".
			String lang = ca.ems.newConfig.get(Config.LOCALE);
			if(lang==null)
				lang = Locale.getDefault().getLanguage();
			
			if(lang!=null && lang.length()>2) {
				lang = lang.substring(0,2);
			}
			
			String aup = ca.ems.makeURL(LINK_AUP);
			String dps = ca.ems.makeURL(LINK_DPS);
			
			Intent iCA = new Intent(ca, CreateAccountActivity.class);
			iCA.putExtra("language", lang);
			iCA.putExtra("aup", aup);
			iCA.putExtra("dps", dps);

			// The request code passed here is the one onActivityResult checks for.
			ActivityButtonItem abi = new ActivityButtonItem(ca, "BUTTON_CREATE_ACCOUNT", iCA, CREATEACCOUNT_REQUESTCODE);

			ip.add(abi);
		} // -->

		return rootView;
	}
	
	/**
	 * Must stay identical between the launch and the check in onActivityResult.
	 */
	final static int CREATEACCOUNT_REQUESTCODE = 30243;	

	void sanityCheck() {
		// if the username is not set yet, set username and password to the unregistered defaults
		EMS ems = this.ca.ems;
		if(ems!=null) {
			Config config = ems.newConfig;
			String user = config.get(Config.USERNAME, null);
			if(user==null || "".equals(user)) {
				config.set(Config.USERNAME, UN_UNREGISTERED);
				config.set(Config.PASSWORD, PW_UNREGISTERED);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ip.removeAll();
		rootView.removeAllViews();
		// Runs again after teardown, so an empty username left in the field is replaced by the
		// placeholders.
		sanityCheck();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == CREATEACCOUNT_REQUESTCODE) {
			if(resultCode == Activity.RESULT_OK) {
				if(data != null) {
					boolean valid = data.getBooleanExtra("VALID", false);
					if(valid) {
						Config config = ca.ems.newConfig;
						
						String user = data.getStringExtra("USERNAME");
						username.et.setText(user);
						config.set(Config.USERNAME, user);
						
						String pass = data.getStringExtra("PASSWORD");
						password.et.setText(pass);
						config.set(Config.PASSWORD, pass);

						Toast toast = Toast.makeText(rootView.getContext(), Xlate.get("CreateAccount_Successful"), Toast.LENGTH_SHORT);
						toast.show();
					}
					else {
						Toast toast = Toast.makeText(rootView.getContext(), Xlate.get("CreateAccount_NotSuccessful"), Toast.LENGTH_SHORT);
						toast.show();						
					}
				}
			}
		}
		
	}
	
	
	

}
