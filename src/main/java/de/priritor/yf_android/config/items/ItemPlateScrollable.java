package de.priritor.yf_android.config.items;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.priritor.yf_android.config.BaseActivity;

/**
 * A titled plate with a vertical list of views that scrolls in the directions asked for; with
 * both, long lines scroll sideways instead of wrapping.
 */
public class ItemPlateScrollable extends ItemPlate {

	/**
	 * The vertical scroller, null unless vertical scrolling was asked for.
	 */
	public final ScrollView vsv;
	final LinearLayout content;
	final View outer;

	public ItemPlateScrollable(final BaseActivity b, final ViewGroup parent, final String title, final boolean horizontal, final boolean vertical) {
		super(b, parent, title);
		content = new LinearLayout(b);
		content.setOrientation(LinearLayout.VERTICAL);
		View v = content;
		if (horizontal) {
			final HorizontalScrollView hsv = new HorizontalScrollView(b);
			hsv.addView(v);
			v = hsv;
		}
		vsv = vertical ? new ScrollView(b) : null;
		if (vertical) {
			vsv.addView(v);
			v = vsv;
		}
		outer = v;
		ll.addView(outer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		updateVisibility();
	}

	public void setWidth(final int width) {
		final ViewGroup.LayoutParams lp = outer.getLayoutParams();
		lp.width = width;
		outer.setLayoutParams(lp);
	}

	public void add(final View v) {
		content.addView(v);
	}

	public void clear() {
		content.removeAllViews();
	}
}
