/*
 * Shows the names of the visible config items as a row of text labels in a horizontal strip that
 * scrolls itself so the current page's label comes into view. setConfigItem rebuilds the row as a
 * left spacer, one label per visible item and a right spacer, and then calls updateSizes.
 * updateSizes sizes both spacers from the viewport width, records each label's scroll offset in
 * mPositions and scrolls to the active label. scrollToItem(int) receives a page index from
 * FlingablePagerView and turns it into a label index, because hidden items get no label.
 * mTextViews and mPositions hold one entry per label and are rebuilt together.
 */
package de.priritor.yf_android.config;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import de.priritor.Log;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;

import java.util.ArrayList;
import java.util.List;

public class FlingablePagerIndicatorView extends HorizontalScrollView implements IFlingablePagerIndicatorView {

	final MyOnTouchListener otl = new MyOnTouchListener();
	protected List<ConfigItem> mItems = null;
	/**
	 * Index into mTextViews, which holds visible labels only, not into mItems; setConfigItem
	 * resets it to 0.
	 */
	protected int mActiveItem;
	/**
	 * Scroll offset of each label: label i starts at the sum of the widths of the labels before it
	 * plus SPACE_WIDTH for each of them, since every label carries SPACE_WIDTH/2 of margin on both
	 * sides.
	 */
	protected int[] mPositions = null;
	protected TextView [] mTextViews = null;
	protected Space leftSpace = null;
	protected Space rightSpace = null;
	protected LinearLayout ll = null;

	/**
	 * Gap in pixels between neighbouring labels (two 110 px margins), also used as the fade length
	 * of the strip's edges.
	 */
	static final int SPACE_WIDTH = 220;


	public FlingablePagerIndicatorView(Context context) {
		super(context);
		init();
	}

	public FlingablePagerIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FlingablePagerIndicatorView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	protected void init() {
		setOnTouchListener(otl);
		ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
		addView(ll, lp);
		// Lets the row fill the viewport when the labels together are narrower than it.
		setFillViewport(true);

		setHorizontalScrollBarEnabled(false);
		setHorizontalFadingEdgeEnabled(true);
		setFadingEdgeLength(SPACE_WIDTH);
	}


	@Override
	public void setConfigItem(ConfigItem rootConfigItem, Bundle savedInstanceState) {
		
		ll.removeAllViews();

		mActiveItem = 0;

		if (rootConfigItem.configItems != null) {
			mItems = rootConfigItem.configItems;
		}
		else {
			mItems = new ArrayList<ConfigItem>(1);
			mItems.add(rootConfigItem);
		}

		// Sized for every item here, but replaced below by an array holding only the labels that
		// were actually created.
		mTextViews = new TextView[mItems.size()];
		
		leftSpace = new Space(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);

		ll.addView(leftSpace, lp);

		
		
		{
			final List<TextView> tvl = new ArrayList<TextView>(mItems.size());
			final int size = mItems.size();
			for (int i = 0; i < size; ++i) {
				final ConfigItem ci = mItems.get(i);
				// Hidden items get no label, so label indices drift from item indices;
				// scrollToItem(int) maps between them.
				if (!ci.shouldBeVisible()) {
					continue;
				}
				TextView tv = new TextView(getContext());
				tv.setText(Xlate.get(ci.name));
				tv.setTextAppearance(getContext(), R.style.FlingablePagerIndicatorTextStyle);
	
				lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
				final int BORDER = SPACE_WIDTH / 2;
				lp.setMargins(BORDER, 0, BORDER, 0);
				ll.addView(tv, lp);
				tvl.add(tv);
			}
			mTextViews = tvl.toArray(new TextView[0]);
		}
		
		
		// One offset per visible label, filled in by updateSizes.
		mPositions = new int[mTextViews.length];
		rightSpace = new Space(getContext());
		lp = new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);

		ll.addView(rightSpace, lp);
		
		// Marks the row for a new layout so the spacer widths set in updateSizes take effect.
		ll.forceLayout();
		
		updateSizes();
	}

	@Override
	public void setEmpty() {
		if (ll!=null) {
			ll.removeAllViews();
		}
		leftSpace = null;
		rightSpace = null;
		mItems = null;
		mTextViews = null;
		mPositions = null;
	}
	
	@Override
	public void updateSizes() {
		for (int i = 0; i < mPositions.length; ++i) {
			final View child = mTextViews[i];
			// measure(0, 0) passes UNSPECIFIED specs, so each label reports its natural text
			// width.
			child.measure(0, 0);
		}
		measure(0, 0);
		// Before the first layout getWidth() is 0, so the measured width stands in as the viewport
		// width.
		final int sl_width = getWidth() > 0 ? getWidth() : getMeasuredWidth();

		if (mPositions==null) {
			return;
		}

		{
			System.out.println("ll_width = " + ll.getMeasuredWidth()
					+ " viewport_width = " + sl_width);
		}

		if (leftSpace != null && mTextViews.length > 0) {
			// Padding so the first label sits centred. Example: a 1080 px viewport with a 200 px
			// label gives (1080-200-220)/2 = 330. This needs at least one visible label.
			int leftwidth = (sl_width - mTextViews[0].getMeasuredWidth() - SPACE_WIDTH) / 2;
			if (leftwidth < 0) {
				leftwidth = 0;
			}
			System.out.println("leftwidth = " + leftwidth);
			leftSpace.setMinimumWidth(leftwidth);
			ViewGroup.LayoutParams layoutParams = leftSpace.getLayoutParams();
			layoutParams.width = leftwidth;
			leftSpace.setLayoutParams(layoutParams);
		}
		
		if (rightSpace != null && mTextViews.length > 0) {
			// Mirrors the left spacer so the last label can also be scrolled into the middle of
			// the strip.
			int rightwidth = (sl_width - mTextViews[mTextViews.length-1].getMeasuredWidth() - SPACE_WIDTH) / 2;
			if (rightwidth < 0) {
				rightwidth = 0;
			}
			System.out.println("rightwidth = " + rightwidth);
			rightSpace.setMinimumWidth(rightwidth);
			ViewGroup.LayoutParams layoutParams = rightSpace.getLayoutParams();
			layoutParams.width = rightwidth;
			rightSpace.setLayoutParams(layoutParams);
		}
		{
			int pos = 0;
			// Example: labels 200 and 300 px wide get offsets 0 and 420 (200 + 220).
			for (int i = 0; i < mPositions.length; ++i) {
				int w;
				mPositions[i] = pos;
				final View child = mTextViews[i];
				child.measure(0, 0);
				w = child.getMeasuredWidth();
				System.out.println("pos " + i + " = " + pos + " (w = " + w
						+ ")");
				pos += w + SPACE_WIDTH;
			}
			ll.invalidate();
		}
		scrollToItem();
	}

	@Override
	public void scrollToItem(int feature) {
		int label = 0;
		// Counts the visible items before the page: with visibilities [yes, no, yes], page 2 maps
		// to label 1.
		for (int i = 0; i < feature && i < mItems.size(); ++i) {
			if (mItems.get(i).shouldBeVisible()) {
				++label;
			}
		}
		mActiveItem = label;
		scrollToItem();
	}

	@Override
	public void scrollToItem() {
		// With no visible labels there is nothing to scroll to.
		if (mPositions.length == 0) {
			return;
		}

		int itemx = mActiveItem;

		System.out.println("item = " + itemx + " scrollTo = "
				+ mPositions[itemx]);

		// Scrolling to a label's offset puts its left edge at the same distance from the
		// viewport's left edge as the first label has at offset 0.
		smoothScrollTo(mPositions[itemx], 0);
	}

	
	@Override
	public void setFlingablePagerView(FlingablePagerView flingablePagerView) {
	}


	@Override
	public void updateVisibilities() {
		Log.getLog().error("not implemented yet: FlingablePagerIndicatorView.updateVisibilities()");
	}

	// swallows all touches so the indicator cannot be scrolled by hand
	class MyOnTouchListener implements OnTouchListener {

		public MyOnTouchListener() {
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}

	}


}
