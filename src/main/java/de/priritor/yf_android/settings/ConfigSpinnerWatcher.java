package de.priritor.yf_android.settings;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;

import java.util.List;

/** controls a spinner view's setting and keeps the Config updated in tune with user interaction */
public class ConfigSpinnerWatcher<E> implements AdapterView.OnItemSelectedListener, ConfigWatcher {

	/** what control are we watching */
	final Spinner spinner;
	/** the config we control */
	final Config config;
	/** which config item to control */
	final Config.ValueDef<E> def;
	/** the actual values we use, assumed to be enumerated from 0 to size()-1 */
	final List<E> configValues;
	/** descriptions for each config option, assumed to be enumerated alongside with
	 * the actual configValues */
	final List<String> descriptionValues;


	/** @param spinner the control we are in charge of
	 * @param config the config we control
	 * @param def the config item we control
	 * @param configValues the actual values used in the config
	 * @param descriptionValues a description for each value
	 * @param ld label description (may be null)
	 * @param desc label text (may be null)
	 */
	public ConfigSpinnerWatcher(final Spinner spinner, final Config config, final Config.ValueDef<E> def, final List<E> configValues, final List<String> descriptionValues, final TextView ld, final String desc) {
		this.spinner = spinner;
		this.config = config;
		this.def = def;
		this.configValues = configValues;
		this.descriptionValues = descriptionValues;

		// add the list of values we can select from
		if(spinner != null) {
			// The spinner shows descriptionValues by index, so each entry must line up with
			// configValues.
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(spinner.getContext(),
				android.R.layout.simple_spinner_item,
				descriptionValues);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(spinnerArrayAdapter);
		}

		if(ld != null && desc != null) {
			ld.setText(Xlate.get(desc));
		}

		reloadConfig();
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		E newval = configValues.get(position);
		// the value "none" stands for no value
		if("none".equals(newval)) {
			newval = null;
		}
		saveValue(newval);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		saveValue(null);
	}

	void saveValue(E newval) {
		// do nothing unless stored value and new value are different
		E oldval = config.get(def);
		// The config is written only on a real change.
		if((oldval == null && newval != null) || (oldval != null && !oldval.equals(newval))) {
			config.set(def, newval);
		}
	}

	/** update the selected value from the config */
	@Override
	public void reloadConfig() {
		// update the contents of the GUI element to match the config contents
		E val = config.get(def);

		int index = 0;
		if(val != null) {
			// find the position of the value in the list
			index = configValues.indexOf(val);
			// A stored value that is not in the list selects the first entry.
			if(index < 0) {
				index = 0;
			}
		}
		if(spinner != null) {
			spinner.setSelection(index);
		}
	}
}
