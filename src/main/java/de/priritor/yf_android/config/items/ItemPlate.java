/*
 * Base for a titled panel that groups config items inside a LinearLayout inflated from the plate
 * layout. The optional title is translated through Xlate and added as the first, centered child,
 * and further views are added to ll. updateVisibility implements DependingItem by mapping
 * isVisible to VISIBLE or GONE. The two getLayoutParameters variants give full-width parameters
 * with 2 px vertical margins for placing getView() in a parent LinearLayout.
 */
package de.priritor.yf_android.config.items;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;
import de.priritor.yf_android.config.BaseActivity;

public abstract class ItemPlate implements DependingItem {

	protected final LinearLayout ll;

	protected ItemPlate(final BaseActivity b, final ViewGroup parent, final String title) {
		// The parent supplies layout parameters during inflation, but the plate is not attached to
		// it; the caller adds getView() itself.
		ll = (LinearLayout)b.getLayoutInflater().inflate(R.layout.plate, parent, false);
		if (title != null) {
			TextView tv = new TextView(b);
			tv.setTextAppearance(b, R.style.PlateTitleTextStyle);
			tv.setText(Xlate.get(title));
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(2, 2, 2, 2);
			ll.addView(tv, params);
		}
	}

	public void updateVisibility() {
		// GONE also frees the plate's space, unlike INVISIBLE. isVisible returns true here, and
		// subclasses can override it.
		ll.setVisibility(isVisible() ? View.VISIBLE : View.GONE);
	}

	@SuppressWarnings("static-method")
	protected boolean isEnabled() { // currently not possible - TODO implement disabling?
		return true;
	}

	@SuppressWarnings("static-method")
	protected boolean isVisible() {
		return true;
	}

	public ViewGroup getView() {
		return ll;
	}

	public LinearLayout.LayoutParams getLayoutParameters() {
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2.setMargins(0, 2, 0, 2);
		return lp2;
	}

	/**
	 * Same margins as the unweighted variant, plus a weight so plates can share the parent's spare
	 * space.
	 */
	public LinearLayout.LayoutParams getLayoutParameters(final float weight) {
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
		lp2.setMargins(0, 2, 0, 2);
		return lp2;
	}

}
