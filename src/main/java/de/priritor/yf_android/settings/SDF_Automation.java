/*
 * Builds the automation settings screen and writes every choice into the EMS service's pending
 * configuration, ems.newConfig. onCreateView only inflates the layout and binds and starts the
 * service, and the widgets are filled later in whenBound. whenBound first calls init to refill the
 * shared option lists, then builds the general checkboxes and delay field, the "all" start/stop
 * checkboxes, and a start rule and a stop rule each for mobile and WLAN. Each Rule yields a
 * checkbox-and-spinner row plus a list row whose visibility follows the spinner. The list row
 * holds an EditableTableLayout2 whose adapter adds to and removes from the set obtained from
 * config.get for that rule.
 */
package de.priritor.yf_android.settings;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.EditableTableLayout2;
import de.priritor.yf_android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Watchers that the config keys are bound to are created only after the service connection exists,
 * because they all read and write ems.newConfig.
 */
public class SDF_Automation extends SettingFragment {

	/* constants for an automatically built selection spinner */
	static final String OPTIONS_MOBILE_ALL = "all";
	/**
	 * The values stored in the config for the mobile spinner, in the same order as the spinner
	 * entries.
	 */
	static final String OPTIONS_MOBILE_ROAMING = "roaming";
	static final String OPTIONS_MOBILE_NONROAMING = "non-roaming";
	static final String OPTIONS_MOBILE_LISTED = "listed";
	static final String OPTIONS_MOBILE_NOTLISTED = "unlisted";

	/**
	 * The option, description and enable collections are shared by the start rule and the stop
	 * rule of a section, so both spinners offer the same entries.
	 */
	final List<String> options_mobile = new ArrayList<String>();
	/**
	 * Entries are matched to options_mobile by index: index 3 holds the text for "listed", and the
	 * spinner shows that text for that stored value.
	 */
	final List<String> descriptions_mobile = new ArrayList<String>();
	/**
	 * Only these stored values make the rule's network list row visible; the other values hide it.
	 */
	final Set<String> enable_mobile = new HashSet<String>();

	static final String OPTIONS_WLAN_ALL = "all";
	static final String OPTIONS_WLAN_OPEN = "open";
	static final String OPTIONS_WLAN_ENCRYPTED = "encrypted";
	static final String OPTIONS_WLAN_LISTED = "listed";
	static final String OPTIONS_WLAN_NOTLISTED = "unlisted";

	/**
	 * WLAN counterparts of the mobile collections, with the same index pairing and enabling rule.
	 */
	final List<String> options_wlan = new ArrayList<String>();
	final List<String> descriptions_wlan = new ArrayList<String>();
	final Set<String> enable_wlan = new HashSet<String>();

	/**
	 * Clears every collection before filling it, so calling this again (each time whenBound runs)
	 * rebuilds the entries instead of appending duplicates. Options and descriptions must be added
	 * in matching order.
	 */
	protected void init() {
		options_mobile.clear();
		options_mobile.add(OPTIONS_MOBILE_ALL);
		options_mobile.add(OPTIONS_MOBILE_ROAMING);
		options_mobile.add(OPTIONS_MOBILE_NONROAMING);
		options_mobile.add(OPTIONS_MOBILE_LISTED);
		options_mobile.add(OPTIONS_MOBILE_NOTLISTED);

		descriptions_mobile.clear();
		descriptions_mobile.add(Xlate.get("CA_MOBILE_ALL"));
		descriptions_mobile.add(Xlate.get("CA_MOBILE_ROAMING"));
		descriptions_mobile.add(Xlate.get("CA_MOBILE_NONROAMING"));
		descriptions_mobile.add(Xlate.get("CA_MOBILE_LISTED"));
		descriptions_mobile.add(Xlate.get("CA_MOBILE_NOTLISTED"));

		enable_mobile.clear();
		enable_mobile.add(OPTIONS_MOBILE_LISTED);
		enable_mobile.add(OPTIONS_MOBILE_NOTLISTED);

		options_wlan.clear();
		options_wlan.add(OPTIONS_WLAN_ALL);
		options_wlan.add(OPTIONS_WLAN_OPEN);
		options_wlan.add(OPTIONS_WLAN_ENCRYPTED);
		options_wlan.add(OPTIONS_WLAN_LISTED);
		options_wlan.add(OPTIONS_WLAN_NOTLISTED);

		descriptions_wlan.clear();
		descriptions_wlan.add(Xlate.get("CA_WLAN_ALL"));
		descriptions_wlan.add(Xlate.get("CA_WLAN_OPEN"));
		descriptions_wlan.add(Xlate.get("CA_WLAN_ENCRYPTED"));
		descriptions_wlan.add(Xlate.get("CA_WLAN_LISTED"));
		descriptions_wlan.add(Xlate.get("CA_WLAN_NOTLISTED"));

		enable_wlan.clear();
		enable_wlan.add(OPTIONS_WLAN_LISTED);
		enable_wlan.add(OPTIONS_WLAN_NOTLISTED);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Kept in the rootView field so whenBound can find the views later; no widget is filled
		// here.
		rootView = inflater.inflate(R.layout.fragment_setting_automation, container, false);

		/* This fragment needs the EMS service set up and running. */
		Intent serviceIntent = new Intent(getActivity(), EMS.class);
		// BIND_AUTO_CREATE creates the service if needed, and startService also makes it a started
		// service so it keeps running when this binding ends.
		getActivity().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
		getActivity().startService(serviceIntent);

		return rootView;
	}

	/**
	 * Runs the whole UI build; init must come first because the Rule objects below hold references
	 * to the option lists it fills.
	 */
	@Override protected void whenBound() {
		init();
		// All watchers below write into this configuration object rather than into any live
		// settings.
		final Config config = ems.newConfig;

		/* fill the "general" section */
		TextView tv_general = (TextView) rootView.findViewById(R.id.automation_general);
		tv_general.setText(Xlate.get("CA_GENERAL"));

		CheckBox cb_autoconnect = (CheckBox) rootView.findViewById(R.id.checkBox_autoconnect);
		// The watcher receives the checkbox, the config key and a translation tag, and is
		// registered as the checkbox's change listener.
		ConfigBooleanWatcher cbw = new ConfigBooleanWatcher(cb_autoconnect, config, Config.CONNECT_ON_STARTUP, "CC_ACOS");
		cb_autoconnect.setOnCheckedChangeListener(cbw);

		CheckBox cb_autoreconnect = (CheckBox) rootView.findViewById(R.id.checkBox_autoreconnect);
		ConfigBooleanWatcher cbw1 = new ConfigBooleanWatcher(cb_autoreconnect, config, Config.RECONNECT_AFTER_SHUTDOWN, "CC_RASS");
		cb_autoreconnect.setOnCheckedChangeListener(cbw1);

		TextView tv_automation_delay = (TextView) rootView.findViewById(R.id.label_automation_delay);
		EditText et_automation_delay = (EditText) rootView.findViewById(R.id.edit_automation_delay);
		ConfigIntegerWatcher ciw = new ConfigIntegerWatcher(et_automation_delay, config, Config.AUTO_DELAY, 1000, 30000, tv_automation_delay, "CA_DELAY");
		// Registered as a text listener, so the value is handled on every edit of the field.
		et_automation_delay.addTextChangedListener(ciw);

		/* build the "all" section */
		TextView tv_all = (TextView) rootView.findViewById(R.id.automation_all);
		tv_all.setText(Xlate.get("CA_ALL"));

		TableLayout tl_all = (TableLayout) rootView.findViewById(R.id.automation_table_all);
		tl_all.setStretchAllColumns(true);

		// Each "all" checkbox sits alone in its own row of the table.
		TableRow tr_start = new TableRow(rootView.getContext());
		tl_all.addView(tr_start);
		CheckBox cb_all_start = new CheckBox(rootView.getContext());
		ConfigBooleanWatcher cbw_all_start = new ConfigBooleanWatcher(cb_all_start, config, Config.AUTO_ALL_START,
				"CA_START_WHEN_CONNECTIVITY_GAINED");
		cb_all_start.setOnCheckedChangeListener(cbw_all_start);
		tr_start.addView(cb_all_start);

		TableRow tr_stop = new TableRow(rootView.getContext());
		tl_all.addView(tr_stop);
		CheckBox cb_all_stop = new CheckBox(rootView.getContext());
		ConfigBooleanWatcher cbw_all_stop = new ConfigBooleanWatcher(cb_all_stop, config, Config.AUTO_ALL_STOP,
				"CA_STOP_WHEN_CONNECTIVITY_LOST");
		cb_all_stop.setOnCheckedChangeListener(cbw_all_stop);
		tr_stop.addView(cb_all_stop);

		/* build mobile section */
		TextView tv_mobile = (TextView) rootView.findViewById(R.id.automation_mobile);
		tv_mobile.setText(Xlate.get("CA_MOBILE"));

		TableLayout tl_mobile = (TableLayout) rootView.findViewById(R.id.automation_table_mobile);
		tl_mobile.setStretchAllColumns(true);

		// The rule combines an on/off key, a key for the selected spinner value and a key for the
		// network name set.
		Rule r_mobile_start = new Rule(Config.AUTO_MOBILE_START, "CA_START", Config.AUTO_MOBILE_START_WHICH,
				options_mobile, descriptions_mobile, enable_mobile, Config.AUTO_MOBILE_START_LIST);
		// buildTableRow1 must run before buildTableRow2, because it creates the list row that
		// buildTableRow2 returns; otherwise buildTableRow2 returns null.
		tl_mobile.addView(r_mobile_start.buildTableRow1());
		TableRow tr_mobile_list_start = r_mobile_start.buildTableRow2();
		tl_mobile.addView(tr_mobile_list_start);
		// The adapter works on the set from AUTO_MOBILE_START_LIST, so adding or removing names
		// here changes that set.
		EditableTableLayout2 etl_mobile_start = new EditableTableLayout2(rootView.getContext(),
				new MobileSetAdapter(config.get(Config.AUTO_MOBILE_START_LIST)));

		LayoutParams etl_mobile_start_lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The first row uses columns 0, 1 and 2 (checkbox, label, spinner), so a span of 3 lets
		// the list editor cover the full row width.
		etl_mobile_start_lp.span = 3;
		tr_mobile_list_start.addView(etl_mobile_start, etl_mobile_start_lp);

		// The stop rule mirrors the start rule but uses the STOP keys and its own adapter and set.
		Rule r_mobile_stop = new Rule(Config.AUTO_MOBILE_STOP, "CA_STOP", Config.AUTO_MOBILE_STOP_WHICH,
				options_mobile, descriptions_mobile, enable_mobile, Config.AUTO_MOBILE_STOP_LIST);
		tl_mobile.addView(r_mobile_stop.buildTableRow1());
		TableRow tr_mobile_list_stop = r_mobile_stop.buildTableRow2();
		tl_mobile.addView(tr_mobile_list_stop);
		EditableTableLayout2 etl_mobile_stop = new EditableTableLayout2(rootView.getContext(),
				new MobileSetAdapter(config.get(Config.AUTO_MOBILE_STOP_LIST)));
		LayoutParams etl_mobile_stop_lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		etl_mobile_stop_lp.span = 3;
		tr_mobile_list_stop.addView(etl_mobile_stop, etl_mobile_stop_lp);

		/* build wlan section */
		TextView tv_wlan = (TextView) rootView.findViewById(R.id.automation_wlan);
		tv_wlan.setText(Xlate.get("CA_WLAN"));

		TableLayout tl_wlan = (TableLayout) rootView.findViewById(R.id.automation_table_wlan);
		tl_wlan.setStretchAllColumns(true);

		// WLAN rules are built like the mobile ones but with the WLAN option lists and WLAN name
		// adapters.
		Rule r_wlan_start = new Rule(Config.AUTO_WLAN_START, "CA_START", Config.AUTO_WLAN_START_WHICH,
				options_wlan, descriptions_wlan, enable_wlan, Config.AUTO_WLAN_START_LIST);
		tl_wlan.addView(r_wlan_start.buildTableRow1());
		TableRow tr_wlan_list_start = r_wlan_start.buildTableRow2();
		tl_wlan.addView(tr_wlan_list_start);
		EditableTableLayout2 etl_wlan_start = new EditableTableLayout2(rootView.getContext(),
				new WLANSetAdapter(config.get(Config.AUTO_WLAN_START_LIST)));
		LayoutParams etl_wlan_start_lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		etl_wlan_start_lp.span = 3;
		tr_wlan_list_start.addView(etl_wlan_start, etl_wlan_start_lp);

		Rule r_wlan_stop = new Rule(Config.AUTO_WLAN_STOP, "CA_STOP", Config.AUTO_WLAN_STOP_WHICH,
				options_wlan, descriptions_wlan, enable_wlan, Config.AUTO_WLAN_STOP_LIST);
		tl_wlan.addView(r_wlan_stop.buildTableRow1());
		TableRow tr_wlan_list_stop = r_wlan_stop.buildTableRow2();
		tl_wlan.addView(tr_wlan_list_stop);
		EditableTableLayout2 etl_wlan_stop = new EditableTableLayout2(rootView.getContext(),
				new WLANSetAdapter(config.get(Config.AUTO_WLAN_STOP_LIST)));
		LayoutParams etl_wlan_stop_lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		etl_wlan_stop_lp.span = 3;
		tr_wlan_list_stop.addView(etl_wlan_stop, etl_wlan_stop_lp);
	}

	/**
	 * This represents a container for a user-editable set of strings. The set
	 * is used to back the data, but also updated. Suitable as an adapter for an
	 * {@link EditableTableLayout2}.
	 */
	abstract class StringSetAdapter implements EditableTableLayout2.ListAdapter {

		/**
		 * Builds the sorted list and an empty row cache from the set right away, so getSize is
		 * valid before any row is requested.
		 */
		StringSetAdapter(Set<String> set) {
			this.set = set;
			list = new ArrayList<String>();
			trs = new ArrayList<TableRow>();
			updateList();
		}

		/**
		 * set holds the names; list is a sorted copy used for positions; trs caches the rows for
		 * list positions 0 to trs.size()-1.
		 */
		final Set<String> set;
		final List<String> list;
		final List<TableRow> trs;

		@Override
		public int getSize() {
			return list.size();
		}

		@Override
		public TableRow getElementAt(int pos) {
			// Rows are created strictly in order. If trs holds 0 rows and pos is 2, the recursion
			// first builds rows 0 and 1, then this call builds row 2.
			if (pos > trs.size()) {
				getElementAt(pos - 1);
			}
			if (pos == trs.size()) {
				// Rows use the fragment's activity as context, so they can only be built while the
				// fragment is attached.
				Context context = getActivity();
				TableRow tr = new TableRow(context);
				TextView tv = new TextView(context);
				tv.setText(list.get(pos));
				tv.setTextAppearance(context, android.R.style.TextAppearance_Small);
				tr.addView(tv);
				trs.add(tr);
			}
			return trs.get(pos);
		}

		@Override
		public void removeElementAt(int pos) {
			// Row, list entry and set entry are removed together, so later rows shift down by one
			// and cached rows stay aligned with list positions.
			trs.remove(pos);
			String thisone = list.remove(pos);
			set.remove(thisone);
		}

		/**
		 * Entries cannot be edited in place; only adding and removing change the set.
		 */
		@Override
		public void editElementAt(int pos) {
		}

		/**
		 * A name already in the set leaves it unchanged; either way updateList rebuilds the sorted
		 * list and drops all cached rows, so rows are recreated on demand.
		 */
		protected void add(String string) {
			set.add(string);
			updateList();
		}

		/**
		 * Sorting gives a stable alphabetical order regardless of the set's iteration order.
		 */
		protected void updateList() {
			list.clear();
			list.addAll(set);
			Collections.sort(list);
			trs.clear();
		}
	}

	/**
	 * A list adapter for mobile network names. Uses getNetworkOperatorName().
	 */
	class MobileSetAdapter extends StringSetAdapter {

		MobileSetAdapter(Set<String> set) {
			super(set);
		}

		@Override
		public void addClicked() {
			// Adds the operator name of the current mobile network, so the user must be attached
			// to the network they want to list.
			TelephonyManager ts = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			// The current operator name is added as reported, unless it is empty.
			String networkName = ts.getNetworkOperatorName();
			if (networkName != null && networkName.length() > 0) {
				add(networkName);
			}
		}
	}

	/**
	 * A list adapter for WLAN names. Uses {@link WifiInfo#getSSID()}.
	 */
	class WLANSetAdapter extends StringSetAdapter {

		WLANSetAdapter(Set<String> set) {
			super(set);
		}

		@Override
		public void addClicked() {
			// The WifiManager is obtained from the application context rather than the activity.
			WifiManager wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(
					Context.WIFI_SERVICE);
			// Only the currently connected network can be added; with no connection info nothing
			// is added.
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null) {
				// The SSID is stored exactly as WifiInfo reports it, unless it is the platform's
				// "<unknown ssid>" placeholder.
				String networkSSID = info.getSSID();
				if (networkSSID != null && !"<unknown ssid>".equals(networkSSID)) {
					add(networkSSID);
				}
			}
		}
	}

	/**
	 * A 2-line automation rule with a selection spinner and a list editor.
	 * Which spinner entry (and therefore which list) is active is
	 * encoded in the config. The list line is only shown when the selected
	 * spinner entry is one of the enabling values.
	 */
	class Rule {

		/**
		 * 
		 * @param checkbox_def
		 *            value definiton of the rule itself
		 * @param checkbox_tag
		 *            title of the rule
		 * @param spinner_def
		 *            value definition of the spinner
		 * @param spinner_options
		 *            list of available spinner entries (internal values)
		 * @param spinner_descriptions
		 *            corresponding list of spinner entries (descriptions to
		 *            display)
		 * @param spinner_enable
		 *            elements of the first list which should enable the actions
		 *            list
		 * @param list_def
		 *            value definition of the list
		 */
		Rule(Config.ValueDef<Boolean> checkbox_def, String checkbox_tag, Config.ValueDef<String> spinner_def,
				List<String> spinner_options, List<String> spinner_descriptions, Set<String> spinner_enable,
				Config.SetDef<String> list_def) {
			// Stores the definitions only; no views exist until buildTableRow1 is called.
			this.checkbox_def = checkbox_def;
			this.checkbox_tag = checkbox_tag;
			this.spinner_def = spinner_def;
			this.spinner_options = spinner_options;
			this.spinner_descriptions = spinner_descriptions;
			this.spinner_enable = spinner_enable;
			this.list_def = list_def;
		}

		Config.ValueDef<Boolean> checkbox_def;
		String checkbox_tag;
		Config.ValueDef<String> spinner_def;
		List<String> spinner_options;
		List<String> spinner_descriptions;
		Set<String> spinner_enable;
		Config.SetDef<String> list_def;
		/**
		 * Created by buildTableRow1 and returned by buildTableRow2; its visibility is controlled
		 * by the spinner watcher.
		 */
		TableRow tr_list;
		CheckBox checkbox;
		Spinner spinner;

		/**
		 * Builds the checkbox, the "on" label and the spinner in columns 0, 1 and 2. It also
		 * creates the hidden or shown list row, which the caller obtains with buildTableRow2.
		 */
		TableRow buildTableRow1() {
			Context context = getActivity();
			Config config = ems.newConfig;

			TableRow tr = new TableRow(context);
			checkbox = new CheckBox(context);
			ConfigBooleanWatcher cbw = new ConfigBooleanWatcher(checkbox, config, checkbox_def, checkbox_tag);
			checkbox.setOnCheckedChangeListener(cbw);
			LayoutParams cb_lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			cb_lp.column = 0;
			tr.addView(checkbox, cb_lp);
			TextView on = new TextView(context);
			on.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			on.setText(Xlate.get("CA_ON"));
			LayoutParams on_lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			on_lp.column = 1;
			tr.addView(on, on_lp);

			/* this is the second line of the rule -- it will be hidden/shown */
			tr_list = new TableRow(context);

			spinner = new Spinner(context);
			// No separate label view or label tag is passed, since the spinner sits next to the
			// checkbox and the "on" text.
			ConfigSpinnerWatcher<String> csw = new ConfigSpinnerWatcherWithEnable<String>(spinner, config, spinner_def, spinner_options, spinner_descriptions,
					null, null, tr_list, spinner_enable);
			spinner.setOnItemSelectedListener(csw);
			LayoutParams spinner_lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			spinner_lp.column = 2;
			tr.addView(spinner, spinner_lp);

			return tr;
		}

		TableRow buildTableRow2() {
			return tr_list;
		}
	}

	/**
	 * A {@link ConfigSpinnerWatcher} whose action causes a linked view to be
	 * hidden or shown according to the value selected by the spinner.
	 */
	class ConfigSpinnerWatcherWithEnable<E> extends ConfigSpinnerWatcher<E> {
		/**
		 * The view to show or hide, and the stored values that make it visible.
		 */
		final View enableMe;
		final Set<String> enableValues;

		public ConfigSpinnerWatcherWithEnable(Spinner spinner, Config config, Config.ValueDef<E> def,
				List<E> configValues, List<String> descriptionValues, TextView label, String xl_label, View enableMe,
				Set<String> enableValues) {
			super(spinner, config, def, configValues, descriptionValues, label, xl_label);
			this.enableMe = enableMe;
			this.enableValues = enableValues;
			// Sets the initial visibility from the stored value before any selection event: a
			// stored "listed" shows the row, a stored "roaming" hides it. The cast only holds when
			// the definition's values are strings.
			String oldValue = (String) config.get(def); // unchecked
			if (enableValues.contains(oldValue)) {
				enableMe.setVisibility(View.VISIBLE);
			} else {
				enableMe.setVisibility(View.GONE);
			}
		}

		/**
		 * This selects the value of the config option and sets the visibility
		 * of the linked list widget.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			super.onItemSelected(parent, view, pos, id);
			// Uses the stored value at the selected position, not its displayed description, so
			// positions must match the configValues list.
			if (enableValues.contains(configValues.get(pos))) {
				enableMe.setVisibility(View.VISIBLE);
			} else {
				enableMe.setVisibility(View.GONE);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			super.onNothingSelected(parent);
			// With no selection the linked view is always hidden.
			enableMe.setVisibility(View.GONE);
		}
	}

}  /* End of Automation fragment class */
