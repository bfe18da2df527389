/*
 * Shows a Boolean config value as an on/off Switch and writes every toggle straight back to
 * ems.newConfig. Both constructors build the same control: a vertical LinearLayout with the switch
 * on top and a Space below, stored as controlView. They differ only in whether the explanation is
 * given as text or as a ready-made View. After each change, updateDependingItems is called so
 * items tied to this setting can react.
 */
package de.priritor.yf_android.config.items;

import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Switch;

import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;
import de.priritor.yf_android.config.BaseActivity;

public class BooleanItem extends ThreeColumnItem implements CompoundButton.OnCheckedChangeListener {

	protected final Config.ValueDef<Boolean> configItem;
	public final Switch s;

	public BooleanItem(final BaseActivity ba,  final Config.ValueDef<Boolean> cfg, final String title) {
		this(ba, cfg, title, (String)null);
	}

	public BooleanItem(final BaseActivity ba, final Config.ValueDef<Boolean> cfg, final String title, final String description) {
		super(ba, title, description);
		this.configItem = cfg;

		final LinearLayout ll = new LinearLayout(ba);
		ll.setOrientation(LinearLayout.VERTICAL);
		s = new Switch(ba);
		// The 80 px minimum switch width is applied here only from Jelly Bean on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			s.setSwitchMinWidth(80);
		}
		s.setTextOn(Xlate.get("SWITCH_TEXT_ON"));
		s.setTextOff(Xlate.get("SWITCH_TEXT_OFF"));
		s.setTextColor(ba.getResources().getColor(R.color.text_color));
		s.setSwitchTextAppearance(ba, R.style.ConfigSwitchTextStyle);
		// An unset value shows as off. The state is set before the listener is attached, so this
		// initial fill is not written back to the config.
		s.setChecked(ems.newConfig.get(cfg, Boolean.FALSE));
		s.setOnCheckedChangeListener(this);
		s.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.addView(s, layoutParams);
		// The Space takes the remaining height, which keeps the switch at the top of its cell.
		ll.addView(new Space(ba), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		controlView = ll;
	}

	public BooleanItem(final BaseActivity ba, final Config.ValueDef<Boolean> cfg, final String title, final View details) {
		super(ba, title, details);
		this.configItem = cfg;
		final LinearLayout ll = new LinearLayout(ba);
		ll.setOrientation(LinearLayout.VERTICAL);
		s = new Switch(ba);
		s.setSwitchMinWidth(80);
		s.setTextOn(Xlate.get("SWITCH_TEXT_ON"));
		s.setTextOff(Xlate.get("SWITCH_TEXT_OFF"));
		s.setTextColor(ba.getResources().getColor(R.color.text_color));
		s.setSwitchTextAppearance(ba, R.style.ConfigSwitchTextStyle);
		s.setChecked(ems.newConfig.get(cfg, Boolean.FALSE));
		s.setOnCheckedChangeListener(this);
		s.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.addView(s, layoutParams);
		ll.addView(new Space(ba), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		controlView = ll;
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		ems.newConfig.set(configItem, isChecked);
		updateDependingItems();
	}
}
