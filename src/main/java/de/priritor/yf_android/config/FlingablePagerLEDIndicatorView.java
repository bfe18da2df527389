/*
 * Shows one LED image button per config item in a row, with the active page's LED bright and the
 * others dark, and a tap on an LED turns the linked pager to that page. Buttons are created for
 * hidden items too but set to GONE, so child index equals item index and page indices from
 * FlingablePagerView are used directly. Taps do nothing until setFlingablePagerView has been
 * called, and updateVisibilities needs setConfigItem to have run first.
 */
package de.priritor.yf_android.config;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.priritor.yf_android.R;

import java.util.ArrayList;
import java.util.List;

public class FlingablePagerLEDIndicatorView extends LinearLayout implements IFlingablePagerIndicatorView {
	
	protected List<ConfigItem> mItems = null;
	/**
	 * -1 means no LED is lit; otherwise this is a child index of this layout.
	 */
	protected int mActiveItem = -1;
	protected FlingablePagerView fpv;
	
	/**
	 * The buttons in item order, parallel to mItems, for updateVisibilities.
	 */
	protected final List<ImageButton> imageButtons = new ArrayList<ImageButton>();

	public FlingablePagerLEDIndicatorView(Context context) {
		super(context);
	}

	public FlingablePagerLEDIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlingablePagerLEDIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setConfigItem(ConfigItem rootConfigItem, Bundle savedInstanceState) {
		if (rootConfigItem.configItems != null) {
			mItems = rootConfigItem.configItems;
		}
		else {
			mItems = new ArrayList<ConfigItem>(1);
			mItems.add(rootConfigItem);
		}

		removeAllViews();
		imageButtons.clear();
		final int size = mItems.size();
		for (int i = 0; i < size; ++i) {
			final ConfigItem ci = mItems.get(i);
			final ImageButton ib = new ImageButton(getContext());
			imageButtons.add(ib);
			ib.setBackgroundColor(Color.TRANSPARENT);
			ib.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			ib.setImageResource(R.drawable.led_soft_50_dark);
			ib.setOnClickListener(new MyOnClickListener(i));

			if (!ci.shouldBeVisible()) {
				ib.setVisibility(View.GONE);
			}
			else {
				ib.setVisibility(View.VISIBLE);
			}

			addView(ib);
		}

		int scrollToItem = 0;
		if (savedInstanceState != null) {
			// Same key FlingablePagerView reads its restored page from, so both start on the same
			// item.
			scrollToItem = savedInstanceState.getInt("ConfigItem_"+rootConfigItem.id);
		}
		scrollToItem(scrollToItem);
	}

	@Override
	public void updateVisibilities() {
		final int size = mItems.size();
		for (int i = 0; i < size; ++i) {
			final ConfigItem ci = mItems.get(i);
			final ImageButton ib = imageButtons.get(i);

			if (!ci.shouldBeVisible()) {
				ib.setVisibility(View.GONE);
			}
			else {
				ib.setVisibility(View.VISIBLE);
			}
		}
		// Relights the current LED after the visibilities change.
		scrollToItem();
	}

	@Override
	public void setEmpty() {
		removeAllViews();
		// -1 darkens the lit LED and leaves none lit.
		scrollToItem(-1);
	}

	@Override
	public void scrollToItem(int item) {
		// Already lit, so nothing changes.
		if (mActiveItem == item) {
			return;
		}
		if (mActiveItem >= 0) {
			// getChildAt returns null for an index out of range, for example after removeAllViews,
			// hence the null check.
			final ImageButton ib = (ImageButton) getChildAt(mActiveItem);
			if (ib != null) {
				ib.setImageResource(R.drawable.led_soft_50_dark);
			}
		}
		mActiveItem = item;
		scrollToItem();
	}
	
	@Override
	public void scrollToItem() {
		if (mActiveItem < 0) {
			return;
		}
		final ImageButton ib = (ImageButton) getChildAt(mActiveItem);
		if (ib != null) {
			ib.setImageResource(R.drawable.led_soft_50_bright);
		}
	}

	@Override
	public void updateSizes() {
	}

	class MyOnClickListener implements OnClickListener {
		final int index;
		public MyOnClickListener(int index) {
			this.index = index;
		}
		
		@Override
		public void onClick(View v) {
			if (fpv != null) {
				// The pager then calls back scrollToItem with its own, possibly adjusted, index,
				// and that call lights the LED.
				fpv.scrollToItem(index);
			}
		}
	}

	@Override
	public void setFlingablePagerView(FlingablePagerView fpv) {
		this.fpv = fpv;
	}

}
