/*
 * Lays out one full-viewport page per config item side by side in a horizontal scroll view and
 * snaps to whole pages when a drag ends. setConfigItem builds each page from a plate layout
 * holding the item's fragment view, optionally inside a vertical ScrollView, and attaches the
 * fragment through the activity's FragmentManager. onMeasure forces each page to the viewport
 * width, so page i sits at i times that width. Every scroll goes through scrollToItem(boolean,
 * boolean), which moves mActiveFeature off hidden pages, scrolls on the main thread and tells the
 * linked indicator the final page.
 */
package de.priritor.yf_android.config;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;

import de.priritor.yf_android.R;

import java.util.ArrayList;
import java.util.List;

public class FlingablePagerView extends HorizontalScrollView {

	/**
	 * Optional indicator kept in step on every scroll; set through setIndicator.
	 */
	protected IFlingablePagerIndicatorView fpiv;

	protected List<ConfigItem> mItems = null;
	/**
	 * Page roots in item order; onMeasure resizes exactly these.
	 */
	protected List<View> mViews = new ArrayList<View>();
	/**
	 * Index into mItems of the page shown; scrollToItem may move it to the nearest visible item.
	 */
	protected int mActiveFeature = 0;
	private static final int MARGIN = 0;
	protected final MyOnTouchListener mOnTouchListener = new MyOnTouchListener();
	/**
	 * Ends up holding the fragment of the last item built in setConfigItem.
	 */
	BaseFragment currentFragment;

	public FlingablePagerView(Context context) {
		super(context);
		init();
	}

	public FlingablePagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FlingablePagerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	protected void init() {
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		setOnTouchListener(mOnTouchListener);
	}

	public void setConfigItem(ConfigItem rootConfigItem, Bundle savedInstanceState, ConfigActivity ca) {
		removeAllViews();
		mViews.clear();
		mActiveFeature = 0;

		if (savedInstanceState != null) {
			// Restores the page saved under this root item's id; scrollToItem corrects values that
			// are out of range or hidden.
			mActiveFeature = savedInstanceState.getInt("ConfigItem_"+rootConfigItem.id);
		}
		
		final LinearLayout ll = new LinearLayout(getContext());
		FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
		ll.setLayoutParams(fllp);
		ll.setOrientation(LinearLayout.HORIZONTAL);

		addView(ll);

		// A root without children is shown as a single page of its own.
		if (rootConfigItem.configItems != null) {
			mItems = rootConfigItem.configItems;
		}
		else {
			mItems = new ArrayList<ConfigItem>(1);
			mItems.add(rootConfigItem);
		}
		final int size = mItems.size();
		for (int i = 0; i < size; ++i) {
			final ConfigItem ci = mItems.get(i);
			
			final BaseFragment fragment = ci.fragment;
			if (fragment == null) {
				throw new IllegalArgumentException("config item "+ci.id+" has no fragment");
			}
			currentFragment = fragment;
			final LinearLayout plate = (LinearLayout) View.inflate(getContext(), R.layout.plate_transparent, null);

			mViews.add(plate);

			if (!ci.shouldBeVisible()) {
				// INVISIBLE rather than GONE keeps the hidden page's slot, so page i stays at
				// scroll offset i times the width.
				plate.setVisibility(View.INVISIBLE);
			}
			else {
				plate.setVisibility(View.VISIBLE);
			}

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
			if (i < size - 1) {
				lp.setMargins(0, MARGIN, 0, MARGIN);
			}
			ll.addView(plate, lp);

			final LinearLayout ll2 = new LinearLayout(getContext());
			ll2.setOrientation(LinearLayout.VERTICAL);
			lp = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
			// Scrollable roots let the fragment view take its natural height inside a ScrollView;
			// otherwise the view fills the page.
			if (rootConfigItem.isScrollable) {
				final ScrollView scrollView = new ScrollView(this.getContext());
				plate.addView(scrollView, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
				scrollView.addView(ll2, lp);
			}
			else {
				plate.addView(ll2, lp);
			}
			
			{
				ViewGroup vp = ll2;
				final View v = fragment.onCreateView(LayoutInflater.from(getContext()), vp, savedInstanceState);
				ll2.addView(v, new LinearLayout.LayoutParams(MATCH_PARENT, rootConfigItem.isScrollable ? WRAP_CONTENT : MATCH_PARENT));
				
				FragmentTransaction tx = ca.getFragmentManager().beginTransaction();
				tx.attach(fragment);
				try {
					tx.commit();
				} catch (IllegalStateException e) {
					// commit not possible in the current state; ignored
				}
			}
			
			if (rootConfigItem.isScrollable) {
				// Takes up the height left below a short fragment view.
				final Space s = new Space(getContext());
				ll2.addView(s, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
			}
		}

		setOnTouchListener(mOnTouchListener);
		
		// Jumps to the restored page without animation.
		scrollToItem(false, false);
	}

	public void setEmpty() {
		removeAllViews();
		final LinearLayout ll = new LinearLayout(getContext());
		FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
		ll.setLayoutParams(fllp);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		addView(ll);
		
		// Placeholder page: one plate filled by a Space.
		final LinearLayout ll2 = (LinearLayout) View.inflate(getContext(), R.layout.plate, null);
		ll2.setOrientation(LinearLayout.HORIZONTAL);
		ll.addView(ll2, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		final Space s = new Space(getContext());
		ll2.addView(s, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		// Also drops the indicator, so later scrolls update none.
		setIndicator(null);
	}

	class MyOnTouchListener implements OnTouchListener {

		public MyOnTouchListener() {
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only the end of a drag picks a page; other events return false so the scroll view
			// keeps handling the drag itself.
			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				boolean forward;

				// Rounds to the nearest page: with a 1000 px width and scrollX 1600, (1600 + 500)
				// / 1000 = 2.
				int newFeature = (getScrollX() + v.getMeasuredWidth() / 2)
						/ (v.getMeasuredWidth());
				// The direction decides which way a hidden target page is skipped.
				if (newFeature > mActiveFeature) {
					forward = true;
				}
				else {
					forward = false;
				}
				mActiveFeature = newFeature;

				scrollToItem(true, forward);
				// Consuming the release keeps the scroll view from running its own fling, so the
				// snap scroll is the only motion.
				return true;
			}

			return false;
		}
	}

	public void setIndicator(IFlingablePagerIndicatorView fpiv) {
		this.fpiv = fpiv;
		if (fpiv != null) {
			fpiv.setFlingablePagerView(this);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int w = getMeasuredWidth();
		final int h = getMeasuredHeight();
		
		boolean resized = false;
		for (View v : mViews) {
			v.setMinimumHeight(h);
			v.setMinimumWidth(w);
			// A page is exactly one viewport wide; MATCH_PARENT would take the width of the whole
			// row of pages.
			if (v.getLayoutParams().width != w) {
				v.getLayoutParams().width = w;
				resized = true;
			}
		}
		// Measures again so the new page widths apply within this same pass.
		if (resized)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Called by indicators on a tap; forward is false here, so a hidden target resolves to an
	 * earlier visible page.
	 */
	public void scrollToItem(int item) {
		mActiveFeature = item;
		scrollToItem();
	}

	public void scrollToItem() {
		scrollToItem(true, false);
	}

	public void scrollToItem(final boolean smooth, boolean forward) {

		{
			int toItem2 = mActiveFeature;

			// skip invisible
			ConfigItem ci;
			// Walks from mActiveFeature in the scroll direction until a visible item is found; an
			// index past the end steps back, and a null mItems ends the call without scrolling.
			do {
				ci = null;
				try {
					ci = mItems.get(toItem2);
				} catch (IndexOutOfBoundsException e) {
					if (toItem2 <= 0) {
						return;
					}
					// try previous
					--toItem2;
					mActiveFeature = toItem2;
					continue;
				} catch (NullPointerException e) {
					return;
				}
				// got an item
				if (ci==null || !ci.shouldBeVisible()) {
					// but not one that's visible
					if (forward) {
						++toItem2;
						mActiveFeature = toItem2;
					}
					else {
						--toItem2;
						mActiveFeature = toItem2;
					}
				}
				else {
					// got what we were looking for
					break;
				}
			} while (mActiveFeature > 0 && mActiveFeature < mItems.size());
			
			// A forward skip past the last item walks back to the last visible one, stopping at 0.
			if (mActiveFeature >= mItems.size()) {
				do {
					ci = mItems.get(--mActiveFeature);
				} while ((ci==null || !ci.shouldBeVisible()) && mActiveFeature>0);
			}
			// A backward skip can run before the start, so it walks forward to the first visible page.
			if (mActiveFeature <= 0) {
				mActiveFeature = 0;
				while (mActiveFeature < mItems.size() - 1
						&& (mItems.get(mActiveFeature) == null || !mItems.get(mActiveFeature).shouldBeVisible())) {
					++mActiveFeature;
				}
			}
		}
		// Page offset in pixels: pages are one viewport wide, so page 3 of a 1080 px view is at
		// 3240.
		int toItem = mActiveFeature * (getMeasuredWidth() + MARGIN);

		// scroll on the main thread after a short delay
		final Handler handler0 = new Handler(Looper.getMainLooper());
		final int scrollTo = toItem;
		Runnable r0 = new Runnable() {

			@Override
			public void run() {
				if (smooth) {
					smoothScrollTo(scrollTo, 0);
				}
				else {
					scrollTo(scrollTo, 0);
				}
			}
		};
		// Posting lets this call return first; HorizontalScrollView limits scrolling to its
		// child's current width, so the delay gives newly added pages a chance to be laid out
		// before the target is applied.
		handler0.postDelayed(r0, 1);

		if (fpiv != null) {
			fpiv.updateVisibilities();
			// Passes the page index; each indicator maps it to its own children.
			fpiv.scrollToItem(mActiveFeature);
		}
	}

}
