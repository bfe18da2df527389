package de.priritor.yf_android.settings;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;

/** controls a float setting from a config */
public class ConfigFloatWatcher implements TextWatcher, ConfigWatcher {

	/** what control are we watching */
	final EditText et;
	/** the config we control */
	final Config config;
	/** which parameter to set */
	final Config.ValueDef<Float> def;
	float minValue;
	float maxValue;
	
	/** stores the default color of an EditText view */
	int defaultColor;

	/**
	 * 
	 * @param et The control being watched (may be null, if the view is not instantiated)
	 * @param config the config from which the setting is read/set
	 * @param def which parameter to control
	 * @param minValue smallest acceptable value
	 * @param maxValue largest acceptable value
	 * @param ld label description for the associated label (may be null)
	 * @param labelText text to be displayed on the associated label (may be null)
	 */
	public ConfigFloatWatcher(final EditText et, final Config config, final Config.ValueDef<Float> def, float minValue, float maxValue, final TextView ld, final String labelText) {
		this.et = et;
		this.config = config;
		this.def = def;
		this.minValue = minValue;
		this.maxValue = maxValue;
		
		// The colour is stored so it can be restored after an out of range value has turned the
		// text red.
		defaultColor = et != null ? et.getCurrentTextColor() : 0;

		if(ld != null && labelText != null) {
			ld.setText(Xlate.get(labelText));
		}

		reloadConfig();
	}

	/** stores the new value in the config, but only if it is acceptable 
	 * @see valueIsAcceptable
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if(et == null) {
			return;
		}
		// Rejected text is only marked red and never stored, so the config keeps the last accepted
		// value.
		if(valueIsAcceptable()) {
			et.setTextColor(defaultColor);
			storeChanges();
		} else {
			et.setTextColor(Color.RED);
		}
	}
	
	/** stores the new acceptable value in the config
	 * @see valueIsAcceptable 
	 * @see afterTextChanged
	 */
	void storeChanges() {
		// only store the value if it differs from the one in the config;
		// an empty text clears the value
		if(et == null) {
			return;
		}
		Float wasData = config.get(def);
		String s = et.getText().toString();
		Float isData = null;
		// An empty field stores null, clearing the setting.
		if(s == null || "".equals(s)) {
			config.set(def, isData);
		} else {
			try {
				isData = Float.parseFloat(s);
			} catch (NumberFormatException e) {
				// this "should never happen" (as we have checked the value_is_acceptable)
			}
			if((wasData == null && isData != null) || (wasData != null && !wasData.equals(isData))) {
				config.set(def, isData);
			}
		}		
	}
	
	/** tells whether or not the current editable value string is acceptable */
	boolean valueIsAcceptable() {
		String s = et.getText().toString();
		if(s == null || "".equals(s)) {
			// there is no data, so this must be acceptable
			return true;
		}
		try {
			float val = Float.parseFloat(s);
			if((val < minValue) || (val > maxValue)) {
				return false;
			}
			return true;
		} catch (NumberFormatException e) {
			// value as given isn't acceptable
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

	@Override
	public void reloadConfig() {
		// update the contents of the GUI element to match the config contents
		if(et == null) {
			return;
		}
		Float f = config.get(def);
		// An unset value is shown as an empty field, and an empty field is stored as null.
		if(f == null) {
			et.setText("");
		} else {
			et.setText(f.toString());
		}
	}

}
