package de.priritor.yf_android.config.items;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.priritor.yf_android.config.BaseActivity;

/**
 * A titled plate whose views are stacked vertically.
 */
public class ItemPlateLinear extends ItemPlate {

	/**
	 * A filling plate takes only its weighted share of the parent's height, whatever its content.
	 */
	final boolean fill;

	public ItemPlateLinear(final BaseActivity b, final ViewGroup parent, final String title) {
		this(b, parent, title, false);
	}

	public ItemPlateLinear(final BaseActivity b, final ViewGroup parent, final String title, final boolean fill) {
		super(b, parent, title);
		this.fill = fill;
		updateVisibility();
	}

	public void add(final View v, final LinearLayout.LayoutParams lp) {
		ll.addView(v, lp);
	}

	@Override
	public LinearLayout.LayoutParams getLayoutParameters(final float weight) {
		final LinearLayout.LayoutParams lp = super.getLayoutParameters(weight);
		if (fill)
			lp.height = 0;
		return lp;
	}

	public LinearLayout.LayoutParams makeLayoutParameters() {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	public LinearLayout.LayoutParams makeLayoutParametersWide() {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	public LinearLayout.LayoutParams makeLayoutParametersBig() {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Shares the plate's spare height with other weighted views.
	 */
	public LinearLayout.LayoutParams makeLayoutParametersBig(final float weight) {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, weight);
	}
}
