/*
 * Builds a settings screen for automatic connecting and disconnecting: four plates are appended to
 * an inflated layout, for general options, options for any connection type, mobile networks and
 * Wi-Fi. On the mobile and Wi-Fi plates, a start Rule and a stop Rule each bind a spinner of
 * option keys to a "which" setting and derive a boolean enabled setting from the choice. Each Rule
 * also owns a table of names (network operator names or SSIDs) that is shown only for the "listed"
 * and "unlisted" options. The tables are backed by string sets read from ca.ems.newConfig and
 * edited through StringSetAdapter. init() has to run before the draw methods, because every Rule
 * shares the option lists that init() fills.
 */
package de.priritor.yf_android.config;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import de.priritor.blockit.ChangeListener;
import de.priritor.blockit.EditableTableLayout;
import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;
import de.priritor.yf_android.config.items.BooleanItem;
import de.priritor.yf_android.config.items.EditTextItem;
import de.priritor.yf_android.config.items.ItemPlateTCI;
import de.priritor.yf_android.config.items.SpinnerItem;
import de.priritor.yf_android.config.items.ThreeColumnItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FragmentAutomation extends BaseFragment {

	ConfigActivity ca;
	
	public FragmentAutomation() {
		this(null);
	}
	
	public FragmentAutomation(ConfigActivity ca) {
		// The no-argument constructor passes null here, so the activity then comes from
		// getActivity().
		this.ca=(ca!=null)
			? ca
			: (ConfigActivity)getActivity();
		// The collections are created empty and filled by init() each time the view is built.
		options_mobile=new ArrayList<String>();
		descriptions_mobile=new ArrayList<String>();
		enable_mobile=new HashSet<String>();
		options_wlan=new ArrayList<String>();
		descriptions_wlan=new ArrayList<String>();
		enable_wlan=new HashSet<String>();
	}

	/**
	 * These keys are the values stored in the "which" settings; "all", "listed" and "unlisted"
	 * have the same text for Wi-Fi and mobile.
	 */
	static final String OPTIONS_WLAN_ALL			= "all";
	static final String OPTIONS_WLAN_OPEN			= "open";
	static final String OPTIONS_WLAN_ENCRYPTED		= "encrypted";
	static final String OPTIONS_WLAN_LISTED			= "listed";
	static final String OPTIONS_WLAN_NOTLISTED		= "unlisted";

	static final String OPTIONS_MOBILE_ALL			= "all";
	static final String OPTIONS_MOBILE_ROAMING		= "roaming";
	static final String OPTIONS_MOBILE_NONROAMING	= "non-roaming";
	static final String OPTIONS_MOBILE_LISTED		= "listed";
	static final String OPTIONS_MOBILE_NOTLISTED	= "unlisted";

	static final String OPTIONS_OFF			= "off";

	/**
	 * Each options list runs parallel to its descriptions list, so index i of one matches index i
	 * of the other and spinner position i picks options.get(i). The enable sets hold the options
	 * that show the name table.
	 */
	final List<String> options_mobile;
	final List<String> descriptions_mobile;
	final Set<String> enable_mobile;
	final List<String> options_wlan;
	final List<String> descriptions_wlan;
	final Set<String> enable_wlan;

	/**
	 * Every list is cleared before it is filled, so calling onCreateView again does not add
	 * duplicate entries. OPTIONS_OFF is always at index 0.
	 */
	protected void init() {

		options_mobile.clear();
		options_mobile.add(OPTIONS_OFF);
		options_mobile.add(OPTIONS_MOBILE_ALL);
		options_mobile.add(OPTIONS_MOBILE_ROAMING);
		options_mobile.add(OPTIONS_MOBILE_NONROAMING);
		options_mobile.add(OPTIONS_MOBILE_LISTED);
		options_mobile.add(OPTIONS_MOBILE_NOTLISTED);

		descriptions_mobile.clear();
		descriptions_mobile.add(Xlate.get("CA_OFF"));
		descriptions_mobile.add(Xlate.get("CA_MOBILE_ALL"));
		descriptions_mobile.add(Xlate.get("CA_MOBILE_ROAMING"));
		descriptions_mobile.add(Xlate.get("CA_MOBILE_NONROAMING"));
		descriptions_mobile.add(Xlate.get("CA_MOBILE_LISTED"));
		descriptions_mobile.add(Xlate.get("CA_MOBILE_NOTLISTED"));

		// Only the listed and unlisted options need a list of names.
		enable_mobile.clear();
		enable_mobile.add(OPTIONS_MOBILE_LISTED);
		enable_mobile.add(OPTIONS_MOBILE_NOTLISTED);

		options_wlan.clear();
		options_wlan.add(OPTIONS_OFF);
		options_wlan.add(OPTIONS_WLAN_ALL);
		options_wlan.add(OPTIONS_WLAN_OPEN);
		options_wlan.add(OPTIONS_WLAN_ENCRYPTED);
		options_wlan.add(OPTIONS_WLAN_LISTED);
		options_wlan.add(OPTIONS_WLAN_NOTLISTED);

		descriptions_wlan.clear();
		descriptions_wlan.add(Xlate.get("CA_OFF"));
		descriptions_wlan.add(Xlate.get("CA_WLAN_ALL"));
		descriptions_wlan.add(Xlate.get("CA_WLAN_OPEN"));
		descriptions_wlan.add(Xlate.get("CA_WLAN_ENCRYPTED"));
		descriptions_wlan.add(Xlate.get("CA_WLAN_LISTED"));
		descriptions_wlan.add(Xlate.get("CA_WLAN_NOTLISTED"));

		enable_wlan.clear();
		enable_wlan.add(OPTIONS_WLAN_LISTED);
		enable_wlan.add(OPTIONS_WLAN_NOTLISTED);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	ItemPlateTCI ip1, ip2, ip3, ip4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.plates, container, false);

        // init() must come before the draw calls, which hand these lists to Rule.
        init();

        drawGeneral();
        drawAllConnectionTypes();
        drawMobileConnection();
        drawWifiConnection();

        return rootView;
    }

	void drawGeneral() {
		ip1=new ItemPlateTCI(ca, rootView, "CA_GENERAL");
		rootView.addView(ip1.getView(), ip1.getLayoutParameters());

		BooleanItem ii1=new BooleanItem(ca, Config.CONNECT_ON_STARTUP, "CC_ACOS");
		ip1.add(ii1);

		BooleanItem ii2=new BooleanItem(ca, Config.RECONNECT_AFTER_SHUTDOWN, "CC_RASS");
		ip1.add(ii2);

		// The item gets a milliseconds unit label, no extra argument, and the numbers 1000 and
		// 30000.
		EditTextItem eti1=new EditTextItem<Integer>(ca, Config.AUTO_DELAY, "CA_DELAY", "MILLISECONDS", null, 1000, 30000);
		ip1.add(eti1);
	}

	void drawAllConnectionTypes() {
		ip2=new ItemPlateTCI(ca, rootView, "CA_ALL");
		rootView.addView(ip2.getView(), ip2.getLayoutParameters());

		BooleanItem ii1=new BooleanItem(ca, Config.AUTO_ALL_START, "CA_START_WHEN_CONNECTIVITY_GAINED");
		ip2.add(ii1);

		BooleanItem ii2=new BooleanItem(ca, Config.AUTO_ALL_STOP, "CA_STOP_WHEN_CONNECTIVITY_LOST");
		ip2.add(ii2);
	}

	void drawMobileConnection() {
		ip3=new ItemPlateTCI(ca, rootView, "CA_MOBILE");
		rootView.addView(ip3.getView(), ip3.getLayoutParameters());

		Rule start_rule =new Rule(Config.AUTO_MOBILE_START, "CA_START_ON", Config.AUTO_MOBILE_START_WHICH, options_mobile, descriptions_mobile, enable_mobile, Config.AUTO_MOBILE_START_LIST);
		// The adapter's add and remove act on the set returned by newConfig.get for the list
		// setting.
		StringSetAdapter start_adapter=new MobileSetAdapter(ca.ems.newConfig.get(Config.AUTO_MOBILE_START_LIST));
		Rule stop_rule  =new Rule(Config.AUTO_MOBILE_STOP , "CA_STOP_ON" , Config.AUTO_MOBILE_STOP_WHICH , options_mobile, descriptions_mobile, enable_mobile, Config.AUTO_MOBILE_STOP_LIST);
		StringSetAdapter stop_adapter=new MobileSetAdapter(ca.ems.newConfig.get(Config.AUTO_MOBILE_STOP_LIST));

		drawX(ip3, start_rule, start_adapter, stop_rule, stop_adapter);
	}

	void drawWifiConnection() {
		ip4=new ItemPlateTCI(ca, rootView, "CA_WLAN");
		rootView.addView(ip4.getView(), ip4.getLayoutParameters());

		Rule start_rule =new Rule(Config.AUTO_WLAN_START, "CA_START_ON", Config.AUTO_WLAN_START_WHICH, options_wlan, descriptions_wlan, enable_wlan, Config.AUTO_WLAN_START_LIST);
		StringSetAdapter start_adapter=new WLANSetAdapter(ca.ems.newConfig.get(Config.AUTO_WLAN_START_LIST));
		Rule stop_rule  =new Rule(Config.AUTO_WLAN_STOP , "CA_STOP_ON" , Config.AUTO_WLAN_STOP_WHICH , options_wlan, descriptions_wlan, enable_wlan, Config.AUTO_WLAN_STOP_LIST);
		StringSetAdapter stop_adapter=new WLANSetAdapter(ca.ems.newConfig.get(Config.AUTO_WLAN_STOP_LIST));

		drawX(ip4, start_rule, start_adapter, stop_rule, stop_adapter);
	}

	/**
	 * Adds four rows to the plate in this order: start spinner, start table, stop spinner, stop
	 * table. Each rule gets its own EditableTableLayout built from its adapter, and that rule's
	 * spinner shows or hides it.
	 */
	void drawX(ItemPlateTCI ip, Rule start_rule, StringSetAdapter start_adapter, Rule stop_rule, StringSetAdapter stop_adapter) {

		// The listener does nothing, so table edits trigger no extra action here.
		final ChangeListener cl=new ChangeListener() {
			@Override
			public void changed() {
			}
		};

		EditableTableLayout etl1=new EditableTableLayout(ca, start_adapter, cl, R.style.PlateTextStyle, R.drawable.value_background);

		SpinnerItem<String> tr11=start_rule.buildTableRow1(etl1);
		ip.add(tr11);

		TCIView tr12=start_rule.buildTableRow2(etl1);
		ip.add(tr12);

		EditableTableLayout etl2=new EditableTableLayout(ca, stop_adapter, cl, R.style.PlateTextStyle, R.drawable.value_background);

		SpinnerItem<String> tr21=stop_rule.buildTableRow1(etl2);
		ip.add(tr21);

		TCIView tr22=stop_rule.buildTableRow2(etl2);
		ip.add(tr22);
	}

	/**
	 * Ties three settings together: a boolean enabled flag, a string "which" choice shown in a
	 * spinner, and a set of names shown in a table.
	 */
	class Rule {
		Config.ValueDef<Boolean> checkbox_def;
		String checkbox_tag;
		Config.ValueDef<String> spinner_def;
		List<String> spinner_options;
		List<String> spinner_descriptions;
		Set<String> spinner_enable;
		Config.SetDef<String> list_def;

		CheckBox checkbox;
		Spinner spinner;
		TableRow tr_list;

		Rule(Config.ValueDef<Boolean> checkbox_def, String checkbox_tag, Config.ValueDef<String> spinner_def, List<String> spinner_options, List<String> spinner_descriptions, Set<String> spinner_enable, Config.SetDef<String> list_def) {
			this.checkbox_def=checkbox_def;
			this.checkbox_tag=checkbox_tag;
			this.spinner_def=spinner_def;
			this.spinner_options=spinner_options;
			this.spinner_descriptions=spinner_descriptions;
			this.spinner_enable=spinner_enable;
			this.list_def=list_def;
		}

		/**
		 * Builds the spinner row and keeps the enabled flag in step with it. "off" stores false
		 * and any other option stores true, and the table is visible only for options in
		 * spinner_enable. Example: picking position 4 ("listed") stores true and shows the table,
		 * while position 1 ("all") stores true and hides it.
		 */
		SpinnerItem<String> buildTableRow1(final View etl) {
			final Config config=ca.ems.newConfig;

			// an unset or disabled rule starts with the spinner on "off"
			final Boolean checkbox_value;
			{
				Boolean temp_value=config.get(checkbox_def);
				checkbox_value=(temp_value!=null && temp_value);
			}
			if (!checkbox_value) {
				config.set(spinner_def, OPTIONS_OFF);
			}

			SpinnerItem<String> si1=new SpinnerItem<String>(ca, checkbox_tag, null, spinner_def, spinner_options, spinner_descriptions) {

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					super.onNothingSelected(parent);
					// When nothing is selected, the rule is treated as disabled and the table is
					// hidden.
					config.set(checkbox_def, false);
					etl.setVisibility(View.GONE);
				}

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					super.onItemSelected(parent, view, position, id);
					String option=spinner_options.get(position);
					config.set(checkbox_def, !OPTIONS_OFF.equals(option));
					if (spinner_enable.contains(option)) {
						etl.setVisibility(View.VISIBLE);
					}
					else {
						etl.setVisibility(View.GONE);
					}
				}
			};
			return si1;
		}

		/**
		 * Wraps the table in a row that spans the whole plate width.
		 */
		TCIView buildTableRow2(final View v) {
			TCIView tci=new TCIView(ca, v);
			return tci;
		}
	}

	/**
	 * A ThreeColumnItem whose row holds one given view across all three columns instead of
	 * separate label and value cells.
	 */
	class TCIView extends ThreeColumnItem {

		final protected View view;

		@Deprecated
		protected TCIView(BaseActivity context, String key, String suffix, Object[] options) {
			super(context, key, suffix, options);
			this.view = null;
		}

		TCIView(BaseActivity context, View v) {
			// The cast picks the constructor overload that takes a String; key and suffix are null
			// because this row is bound to no setting.
			super(context, null, null, (String)null);
			view=v;
		}

		@Override
		protected void makeTableRow() {
			// Old children are removed first, so building the row again does not add the view a
			// second time.
			tableRow.removeAllViews();
			TableRow.LayoutParams tlp=new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
			// A span of 3 lets the single view cover all three columns.
			tlp.span=3;
			tlp.setMargins(ETL_MARGINS, ETL_MARGINS, ETL_MARGINS, ETL_MARGINS);
			tableRow.addView(view, tlp);
		}
	}

	static final int ETL_MARGINS=2;

	/**
	 * Keeps a sorted copy of the set in list and a cache of rows in trs, where trs.get(i) displays
	 * list.get(i). trs is filled only up to the highest position requested, so its size never
	 * exceeds that of list.
	 */
	abstract class StringSetAdapter implements EditableTableLayout.ListAdapter {
		final Set<String> set;
		final List<String> list;
		final List<TableRow> trs;

		StringSetAdapter(Set<String> set) {
			this.set=set;
			list=new ArrayList<String>();
			trs=new ArrayList<TableRow>();
			updateList();
		}

		@Override
		public int getSize() {
			return list.size();
		}

		@Override
		public View getElementAt(final Context context, final int position, int fontstyle_android) {
			// rows are built lazily, so fill in any missing ones before this position
			if (position>trs.size()) {
				// Example: with no rows cached, asking for position 2 recurses to position 1 and
				// then 0, builds rows 0, 1 and 2 in that order, and returns row 2.
				getElementAt(context, position-1, fontstyle_android);
			}
			if (position==trs.size()) {
				TableRow tr=new TableRow(context);
				TextView tv1=new TextView(context);
				tv1.setText(list.get(position));
				if (fontstyle_android!=0) {
					tv1.setTextAppearance(context, fontstyle_android);
				}
				tr.addView(tv1);
				trs.add(tr);
			}
			return trs.get(position);
		}

		@Override
		public void editElementAt(Context context, int position, EditableTableLayout caller, ChangeListener changelistener) {
		}

		/**
		 * The row, the list entry and the set element are removed together, which keeps trs and
		 * list aligned without re-sorting.
		 */
		@Override
		public void removeElementAt(Context context, int position, ChangeListener changelistener) {
			trs.remove(position);
			String s1=list.remove(position);
			set.remove(s1);
		}

		/**
		 * A name that is already present leaves the set unchanged, but the list is still rebuilt.
		 */
		protected void add(String s1) {
			set.add(s1);
			updateList();
		}

		protected void updateList() {
			list.clear();
			list.addAll(set);
			Collections.sort(list);
			// Cached rows are dropped because sorting can shift positions. Example: with [a, c]
			// cached, adding b gives [a, b, c], so the old row 1 would still show c.
			trs.clear();
		}
	}

	class WLANSetAdapter extends StringSetAdapter {
		WLANSetAdapter(Set<String> set) {
			super(set);
		}

		@Override
		public void addClicked(Context context, EditableTableLayout caller, ChangeListener changelistener) {
			// Adds the SSID of the Wi-Fi connection that is active when add is pressed. Nothing is
			// added when there is no connection info or no SSID, or the platform reports its
			// "<unknown ssid>" placeholder (not connected, or no location permission).
			final WifiManager wm=(WifiManager)ca.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			final WifiInfo wi=wm.getConnectionInfo();
			if (wi!=null) {
				String s1=wi.getSSID();
				// The SSID is stored exactly as getSSID returns it, so a name that the platform
				// reports in double quotes keeps its quotes in the set.
				if (s1!=null && !"<unknown ssid>".equals(s1)) {
					add(s1);
				}
			}
		}
	}

	class MobileSetAdapter extends StringSetAdapter {
		MobileSetAdapter(Set<String> set) {
			super(set);
		}

		@Override
		public void addClicked(Context context, EditableTableLayout caller, ChangeListener changelistener) {
			// The operator name is whatever the telephony service reports at this moment, so the
			// entry depends on the network the device is currently registered on.
			final TelephonyManager tm=(TelephonyManager)ca.getSystemService(Context.TELEPHONY_SERVICE);
			// Adds the name of the mobile network operator that is current when add is pressed. A
			// null or empty name is ignored.
			String s1=tm.getNetworkOperatorName();
			if (s1!=null && s1.length()>0) {
				add(s1);
			}
		}
	}
}
