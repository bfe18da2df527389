package de.priritor.yf_android.settings;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;

public class ConfigBooleanWatcher
implements CompoundButton.OnCheckedChangeListener, ConfigWatcher
{

	/** what control are we watching */
	final CheckBox cb;
	/** the config we control */
	final Config config;
	/** which parameter to set */
	final Config.ValueDef<Boolean> def;
	
	public ConfigBooleanWatcher(final CheckBox cb, final Config config, final Config.ValueDef<Boolean> def, final String desc) {
		this.cb = cb;
		this.config = config;
		this.def = def;
		
		// Loading happens before the listener is known to this object, so the setChecked here does
		// not write back into the config.
		reloadConfig();
		if(desc != null && cb != null) {
			cb.setText(Xlate.get(desc));
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean newval) {
		config.set(def, Boolean.valueOf(newval));
	}

	/** update the contents of the GUI element to match the config contents */
	@Override
	public void reloadConfig() {
		if(cb == null) {
			return;
		}
		Boolean b = config.get(def);
		// A missing value leaves the checkbox as it is rather than forcing it unchecked.
		if(b == null) {
			return;
		}
		cb.setChecked(b.booleanValue());
	}

}
