package de.priritor.yf_android.settings;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import de.priritor.emsc.Config;

import java.util.HashSet;

/** extended version of ConfigBooleanWatcher that can control the visibility of a set of other views */
public class ConfigBooleanWatcherWithChildren
	extends ConfigBooleanWatcher
{
	/** remember which views are visible only when the checkbox is checked */
	final protected HashSet<View> children = new HashSet<View>();

	public ConfigBooleanWatcherWithChildren(final CheckBox cb, final Config config, final Config.ValueDef<Boolean> def, final String desc) {
		super(cb, config, def, desc);
	}

	public void addChild(final View child) {
		children.add(child);
		// set its current state
		if(cb != null) {
			setChildState(child, cb.isChecked());
		}
	}

	/** undoes whatever addChild() did */
	public void removeChild(final View child) {
		children.remove(child);
		// A removed child is made visible again, since only the watcher would have hidden it.
		setChildState(child, true);
	}

	/** responds to the OnCheckedChangeListener
	 * updates the children's visibility.
	 */
	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean newval) {
		// The config is written before the children change, so overrides of setChildState see the
		// new value.
		super.onCheckedChanged(arg0, newval);

		for(View child : children) {
			setChildState(child, newval);
		}
	}

	/** sets the visibility of a child.
	 * Meant to be overridden for more complex actions */
	protected void setChildState(View child, boolean enabled) {
		child.setVisibility(enabled == true ? View.VISIBLE : View.GONE);
	}
}
