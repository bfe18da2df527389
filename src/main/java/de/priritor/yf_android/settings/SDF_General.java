/*
 * Shows the general settings: language, bandwidth unit, preferred server protocol, and dump mode
 * with two sub-options. onCreateView inflates the layout and binds and starts the EMS service.
 * whenBound looks up the views in the inflated layout and attaches watchers that write into
 * ems.newConfig. When the fragment stops, the dump choices in newConfig are applied to the service
 * by starting or stopping dumping. The language watcher shows a toast whenever a selection changes
 * the stored locale.
 */
package de.priritor.yf_android.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.priritor.Misc;
import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;

import java.util.ArrayList;
import java.util.List;

public class SDF_General extends SettingFragment {

	public SDF_General() {
		super();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public void onStop() {
		try {
			// If ems is still null, for example when leaving before the service is bound, the
			// NullPointerException lands in the empty catch and dumping is left untouched.
			final Config config = ems.newConfig;
			// A missing DUMPMODE value counts as false, which stops dumping.
			boolean dumpmode = config.get(Config.DUMPMODE, false);
			if(!dumpmode) {
				ems.stopDumping();
			} else {
				boolean extensive = config.get(Config.DUMPMODE_EXTENSIVE, false);
				boolean compress = config.get(Config.DUMPMODE_COMPRESS, false);
				// Runs on every stop while dump mode is on, passing the current extensive and
				// compress flags.
				ems.startDumping(extensive, compress);
			}
		} catch(NullPointerException npe) {
			
		}
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_setting_general, container, false);
		Intent serviceIntent = new Intent(this.getActivity(), EMS.class);
		this.getActivity().bindService(serviceIntent,  mConnection, Context.BIND_AUTO_CREATE|Context.BIND_ABOVE_CLIENT);
		this.getActivity().startService(serviceIntent);
		return rootView;
	}

	@Override
	protected void whenBound() {
		final Config config = ems.newConfig;

	//LANGUAGE
		final Spinner language = (Spinner)(rootView.findViewById(R.id.spinner_language));
		TextView l = (TextView)(rootView.findViewById(R.id.label_language));

		// Each entry is split on ':' into a stored code (x[0]) and a shown name (x[1]). For
		// example, "xx:Name" adds option "xx" with the label "Name".
		String[] langs = Xlate.languages(getActivity());
		System.out.println("number of languages found: "+ langs.length);

		ArrayList<String> options_language = new ArrayList<>();
		ArrayList<String> descriptions_language = new ArrayList<>();
		// The options and descriptions lists stay parallel, with index i in one matching index i
		// in the other. Slot 0 holds "none" with the system-default label.
		options_language.add("none");
		descriptions_language.add(Xlate.get("SYSTEM_DEFAULT"));

		for(int i = 0; i< langs.length; i++) {
			System.out.println(langs[i]);
			String[] x = Misc.StringSplit(langs[i], ':');
			options_language.add(x[0]);
			descriptions_language.add(x[1]);
		}

		language.setOnItemSelectedListener(
				new ConfigSpinnerWatcherLanguage<>(
						language,
						config,
						Config.LOCALE,
						options_language,
						descriptions_language,
						l,
						"Language")
				);

	//BANDWIDTH UNIT
		Spinner bandwidth_unit = (Spinner)(rootView.findViewById(R.id.spinner_bandwidth_unit));
		TextView l_bwu = (TextView)(rootView.findViewById(R.id.label_bandwidth_unit));

		ArrayList<String> options_bwu = new ArrayList<>();
		ArrayList<String> descriptions_bwu= new ArrayList<>();
		// The stored values are these literal strings, and only the descriptions are translated.
		options_bwu.add("bit/s");
		options_bwu.add("Bytes/s");
		descriptions_bwu.add(Xlate.get("CS_BWU_1"));
		descriptions_bwu.add(Xlate.get("CS_BWU_2"));
		bandwidth_unit.setOnItemSelectedListener(
				new ConfigSpinnerWatcher<>(
						bandwidth_unit,
						config,
						Config.BANDWIDTH_UNIT,
						options_bwu,
						descriptions_bwu,
						l_bwu,
						"CS_BWU")
				);

	//PREFERRED PROTOCOL
		Spinner preferred_protocol = (Spinner)(rootView.findViewById(R.id.spinner_preferred_protocol));
		TextView l_pp = (TextView)(rootView.findViewById(R.id.label_preferred_protocol));

		ArrayList<Integer> options_pp = new ArrayList<>();
		ArrayList<String> descriptions_pp = new ArrayList<>();
		// The stored integers, by their labels: 0 means whatever works, 46 prefers IPv4, 64
		// prefers IPv6, 4 uses only IPv4 and 6 uses only IPv6.
		options_pp.add(0);
		descriptions_pp.add(Xlate.get("CS_SCP_OPTION_WHATEVER_WORKS"));
		options_pp.add(46);
		descriptions_pp.add(Xlate.get("CS_SCP_OPTION_PREFER_IPV4"));
		options_pp.add(64);
		descriptions_pp.add(Xlate.get("CS_SCP_OPTION_PREFER_IPV6"));
		options_pp.add(4);
		descriptions_pp.add(Xlate.get("CS_SCP_OPTION_ONLY_IPV4"));
		options_pp.add(6);
		descriptions_pp.add(Xlate.get("CS_SCP_OPTION_ONLY_IPV6"));
		preferred_protocol.setOnItemSelectedListener(
				new ConfigSpinnerWatcher<>(
						preferred_protocol,
						config,
						Config.SERVER_CONNECTION_PROTOCOL,
						options_pp,
						descriptions_pp,
						l_pp,
						"CS_SCP")
				);
		
	//DUMPING
		CheckBox cb_dumpmode = (CheckBox)(rootView.findViewById(R.id.checkBox_dump_mode));
		// The extensive and compress boxes are registered as children of this watcher, and each
		// also gets its own watcher for its own key.
		ConfigBooleanWatcherWithChildren cbw_dumpmode = new ConfigBooleanWatcherWithChildren(
				cb_dumpmode, 
				config, 
				Config.DUMPMODE, 
				"CS_DumpMode");
		cb_dumpmode.setOnCheckedChangeListener(cbw_dumpmode);

		CheckBox cb_dumpmode_extensive = (CheckBox)(rootView.findViewById(R.id.checkBox_dump_mode_extensive));
		cbw_dumpmode.addChild(cb_dumpmode_extensive);
		cb_dumpmode_extensive.setOnCheckedChangeListener(new ConfigBooleanWatcher(cb_dumpmode_extensive, config, Config.DUMPMODE_EXTENSIVE, "CS_DumpModeExtensive"));

		CheckBox cb_dumpmode_compress = (CheckBox)(rootView.findViewById(R.id.checkBox_dump_mode_compress));
		cbw_dumpmode.addChild(cb_dumpmode_compress);
		cb_dumpmode_compress.setOnCheckedChangeListener(new ConfigBooleanWatcher(cb_dumpmode_compress, config, Config.DUMPMODE_COMPRESS, "CS_DumpModeCompress"));

	
	}


	/**
	 * A language spinner watcher that compares the LOCALE value before and after the base
	 * handling.
	 */
	class ConfigSpinnerWatcherLanguage<E> extends ConfigSpinnerWatcher<E> {

		public ConfigSpinnerWatcherLanguage(Spinner spinner, Config config, Config.ValueDef<E> def, List<E> configValues,
				List<String> descriptionValues, TextView label, String xl_label) {
			super(spinner, config, def, configValues, descriptionValues, label, xl_label);
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Read before super, since the base call may change the stored value.
			E previousValue = config.get(def);
			super.onItemSelected(parent, view, pos, id);
			E newValue = config.get(def);

			boolean showToast=false; 
			// The comparison is null-aware, so only an unchanged value skips the toast. For
			// example, null to null or "xx" to "xx" shows nothing, while "xx" to null shows the
			// toast.
			if(previousValue == null) {
				if(newValue!=null) {
					showToast =true;
				}
			} else {
				if(!previousValue.equals(newValue)) {
					showToast = true;
				}
			}
			if(showToast) {
				// Posts the toast to the UI thread.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CharSequence text = Html.fromHtml(Xlate.get("LangEffectiveAfterRestart"));
						Toast toast = Toast.makeText(rootView.getContext(), text, Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}
		}
	}
	
	
}
