/*
 * Builds the proxy settings page, which edits proxy host, port, credentials, type, authentication
 * mode, user agent, extra headers and an FTP proxy. onCreateView inflates the layout and binds and
 * starts the service. The base class's connection callback then calls whenBound, which fills the
 * option lists through init. whenBound then attaches a watcher to each field and spinner. Every
 * watcher edits one key of the same newConfig object and gets a label plus a text key for that
 * label.
 */
package de.priritor.yf_android.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The four lists form two pairs of parallel lists, options with descriptions, where index i in one
 * matches index i in the other.
 */
public class SDF_Proxy extends SettingFragment {
	/**
	 * Three proxy type options, matched by position to the three descriptions in
	 * descriptions_proxy_type.
	 */
	public final List<String> options_proxy_type = new ArrayList<String>();
	public final List<String> descriptions_proxy_type = new ArrayList<String>();
	/**
	 * Four authentication options, matched by position to the four descriptions in
	 * descriptions_proxy_auth.
	 */
	public final List<String> options_proxy_auth = new ArrayList<String>();
	public final List<String> descriptions_proxy_auth = new ArrayList<String>();

	/**
	 * Each list is cleared before it is filled. whenBound runs again on every service connection,
	 * and without the clear the spinners would get duplicate entries.
	 */
	protected void init() {
		options_proxy_type.clear();
		options_proxy_type.add("HTTP/HTTPS");
		options_proxy_type.add("SOCKSv4");
		options_proxy_type.add("SOCKSv5");
		descriptions_proxy_type.clear();
		descriptions_proxy_type.add(Xlate.get("CP_TYPE_HTTP"));
		descriptions_proxy_type.add(Xlate.get("CP_TYPE_S4"));
		descriptions_proxy_type.add(Xlate.get("CP_TYPE_S5"));

		options_proxy_auth.clear();
		// These fixed strings are handed to the spinner watcher as option values. The translated
		// texts below are only descriptions in the same order.
		options_proxy_auth.add("any or none");
		options_proxy_auth.add("basic or none");
		options_proxy_auth.add("NTLM or none");
		options_proxy_auth.add("Digest or none");
		descriptions_proxy_auth.clear();
		descriptions_proxy_auth.add(Xlate.get("CP_AUTH_1"));
		descriptions_proxy_auth.add(Xlate.get("CP_AUTH_2"));
		descriptions_proxy_auth.add(Xlate.get("CP_AUTH_3"));
		descriptions_proxy_auth.add(Xlate.get("CP_AUTH_4"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is kept in rootView and not attached here, because whenBound looks up its
		// children later, once the service is bound.
		rootView = inflater.inflate(R.layout.fragment_setting_proxy, container,
				false);
		Intent serviceIntent = new Intent(getActivity(), EMS.class);
		// No settings are wired up here. whenBound runs only after mConnection reports the
		// connection. startService is also called, so the service stays started even after the
		// fragment unbinds.
		getActivity().bindService(serviceIntent, mConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
		getActivity().startService(serviceIntent);
		return rootView;
	}

	@Override
	protected void whenBound() {
		// Must come before the spinner watchers below, since they receive these lists.
		init();

		// All watchers below share this one config object, so every edit lands in the same pending
		// configuration.
		Config config = ems.newConfig;

		// HTTP proxy server + port
		TextView l = (TextView) rootView.findViewById(R.id.label_HTTP_proxy);
		l.setText(Xlate.get("CP_TITLE"));
		TextView l1 = (TextView) rootView.findViewById(R.id.label_proxy_address);
		EditText x = (EditText) rootView.findViewById(R.id.edit_proxy_address);
		// The "CP_ADDR" label key is used again for the FTP proxy address further down.
		x.addTextChangedListener(new ConfigTextWatcher(x, config,
				Config.PROXYHOST, l1, "CP_ADDR"));
		TextView l2 = (TextView) rootView.findViewById(R.id.label_proxy_port);
		EditText x1 = (EditText) rootView.findViewById(R.id.edit_proxy_port);
		// 0 and 65535 are passed as the bounds for the port value, which is the full TCP port
		// range.
		x1.addTextChangedListener(new ConfigIntegerWatcher(x1, config,
				Config.PROXYPORT, 0, 65535, l2, "CP_PORT"));
		// proxy authentication
		TextView l3 = (TextView) rootView.findViewById(R.id.label_proxy_username);
		EditText x2 = (EditText) rootView.findViewById(R.id.edit_proxy_username);
		x2.addTextChangedListener(new ConfigTextWatcher(x2, config,
				Config.PROXYUSER, l3, "CP_USER"));
		TextView l4 = (TextView) rootView.findViewById(R.id.label_proxy_password);
		EditText x3 = (EditText) rootView.findViewById(R.id.edit_proxy_password);
		x3.addTextChangedListener(new ConfigTextWatcher(x3, config,
				Config.PROXYPASS, l4, "CP_PASS"));
		TextView l5 = (TextView) rootView.findViewById(R.id.label_proxy_domain);
		EditText x4 = (EditText) rootView.findViewById(R.id.edit_proxy_domain);
		x4.addTextChangedListener(new ConfigTextWatcher(x4, config,
				Config.PROXYDOMAIN, l5, "CP_DOMAIN"));
		// config.proxyauth : any, basic, ntlm, digest
		Spinner proxy_type = (Spinner) rootView
				.findViewById(R.id.spinner_proxy_type);
		TextView l6 = (TextView) rootView.findViewById(R.id.label_proxy_type);
		// The watcher gets both the option list and the description list, which must stay the same
		// length and order.
		proxy_type.setOnItemSelectedListener(new ConfigSpinnerWatcher<String>(
				proxy_type, config, Config.PROXYTYPE, options_proxy_type,
				descriptions_proxy_type, l6, "CP_TYPE"));
		Spinner proxy_auth = (Spinner) rootView
				.findViewById(R.id.spinner_proxy_authentication);
		TextView l7 = (TextView) rootView
				.findViewById(R.id.label_proxy_authentication);
		proxy_auth.setOnItemSelectedListener(new ConfigSpinnerWatcher<String>(
				proxy_auth, config, Config.PROXYAUTH, options_proxy_auth,
				descriptions_proxy_auth, l7, "CP_AUTH"));
		// user-agent
		TextView l8 = (TextView) rootView.findViewById(R.id.label_user_agent);
		EditText x5 = (EditText) rootView.findViewById(R.id.edit_user_agent);
		x5.addTextChangedListener(new ConfigTextWatcher(x5, config,
				Config.USERAGENT, l8, "CP_UA"));
		// headers line by line
		TextView l9 = (TextView) rootView.findViewById(R.id.label_http_headers);
		EditText x6 = (EditText) rootView.findViewById(R.id.edit_http_headers);
		// The headers field uses a map-based watcher, unlike the plain text fields, and writes to
		// Config.HEADER.
		x6.addTextChangedListener(new ConfigTextWatcherMap(x6, config,
				Config.HEADER, l9, "CP_HDRS"));

		// FTP proxy server + port
		TextView l10 = (TextView) rootView.findViewById(R.id.label_FTP_proxy);
		l10.setText(Xlate.get("CP_FTPP"));
		TextView l11 = (TextView) rootView
				.findViewById(R.id.label_ftp_proxy_address);
		EditText x7 = (EditText) rootView
				.findViewById(R.id.edit_ftp_proxy_address);
		x7.addTextChangedListener(new ConfigTextWatcher(x7, config,
				Config.FTPPROXY, l11, "CP_ADDR"));
		TextView l12 = (TextView) rootView.findViewById(R.id.label_ftp_proxy_port);
		EditText x8 = (EditText) rootView.findViewById(R.id.edit_ftp_proxy_port);
		// Same 0 to 65535 bounds and the same "CP_PORT" label key as the HTTP proxy port.
		x8.addTextChangedListener(new ConfigIntegerWatcher(x8, config,
				Config.FTPPROXYPORT, 0, 65535, l12, "CP_PORT"));
	}
}
