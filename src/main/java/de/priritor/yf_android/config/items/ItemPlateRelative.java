package de.priritor.yf_android.config.items;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.priritor.yf_android.config.BaseActivity;

/**
 * A titled plate whose views are placed by RelativeLayout rules.
 */
public class ItemPlateRelative extends ItemPlate {

	final RelativeLayout rl;

	public ItemPlateRelative(final BaseActivity b, final ViewGroup parent, final String title) {
		super(b, parent, title);
		rl = new RelativeLayout(b);
		ll.addView(rl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		updateVisibility();
	}

	public RelativeLayout.LayoutParams makeLayoutParameters() {
		return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	}

	public void add(final View v, final RelativeLayout.LayoutParams lp) {
		rl.addView(v, lp);
	}
}
