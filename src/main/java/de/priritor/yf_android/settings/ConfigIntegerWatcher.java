package de.priritor.yf_android.settings;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;

/** controls one integer setting from a config */
public class ConfigIntegerWatcher implements TextWatcher, ConfigWatcher {

	/** what control are we watching */
	final EditText et;
	/** the config we control */
	final Config config;
	/** which parameter to set */
	final Config.ValueDef<Integer> def;
	/** smallest acceptable value */
	final int minValue;
	/** largest acceptable value */
	final int maxValue;

	/** stores the default color of an EditText view */
	final int defaultColor;


	public ConfigIntegerWatcher(final EditText et, final Config config, final Config.ValueDef<Integer> def, int minValue, int maxValue, final TextView ld, final String labelText) {
		this.et = et;
		this.config = config;
		this.def = def;
		this.minValue = minValue;
		this.maxValue = maxValue;

		// Kept so the text can return to its normal colour after an invalid entry.
		defaultColor = et != null ? et.getCurrentTextColor() : 0;

		if(ld != null && labelText != null) {
			ld.setText(Xlate.get(labelText));
		}

		reloadConfig();
	}

	/** stores the new value in the config, but only if it is acceptable 
	 * @see ConfigIntegerWatcher#valueIsAcceptable()
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if(et == null) {
			return;
		}
		if(valueIsAcceptable()) {
			et.setTextColor(defaultColor);
			storeChanges();
		} else {
			et.setTextColor(Color.RED);
		}
	}

	/** stores the new acceptable value in the config
	 * @see ConfigIntegerWatcher#afterTextChanged(Editable)
	 */
	void storeChanges() {
		// see ConfigFloatWatcher.storeChanges
		if(et == null) {
			return;
		}
		Integer wasData = config.get(def);
		String s = et.getText().toString();
		Integer isData = null;
		// An empty field clears the setting by storing null.
		if(s == null || "".equals(s)) {
			config.set(def, isData);
		} else {
			try {
				isData = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				// this "should never happen" (as we have checked the value_is_acceptable)
			}
			// The config is written only on a real change.
			if((wasData == null && isData != null) || (wasData != null && !wasData.equals(isData))) {
				config.set(def, isData);
			}
		}
	}

	boolean valueIsAcceptable() {
		if(et == null) {
			// there is no control
			return true;
		}
		// see ConfigFloatWatcher.valueIsAcceptable()
		String s = et.getText().toString();
		if(s == null || "".equals(s)) {
			// there is no data, so this must be acceptable
			return true;
		}
		try {
			int val = Integer.parseInt(s);
			// Both bounds are inclusive; text that does not parse as an int, such as "1.5", is
			// also rejected.
			if((val < minValue) || (val > maxValue)) {
				return false;
			}
			return true;
		} catch (NumberFormatException e) {
			// value given isn't acceptable
			return false;
		}		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/** update the contents of the GUI element to match the config contents */
	@Override
	public void reloadConfig() {	
		if(et == null) {
			return;
		}
		Integer i = config.get(def);
		// Only null shows an empty field, so zero stays distinct from no value here.
		if(i == null) {
			et.setText("");
		} else {
			et.setText(i.toString());
		}
	}

}
