package de.priritor.yf_android.config.items;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import de.priritor.yf_android.config.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled plate of three-column items, one table row each; updating its visibility also updates
 * its items.
 */
public class ItemPlateTCI extends ItemPlate {

	final TableLayout tl;
	final List<ThreeColumnItem> items = new ArrayList<>();

	public ItemPlateTCI(final BaseActivity b, final ViewGroup parent, final String title) {
		super(b, parent, title);
		tl = new TableLayout(b);
		// No column is stretched: the rows share the spare width by their items' weights.
		// Description and control may shrink.
		tl.setColumnShrinkable(0, true);
		tl.setColumnShrinkable(1, true);
		ll.addView(tl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		updateVisibility();
	}

	public void add(final ThreeColumnItem item) {
		items.add(item);
		tl.addView(item.getTableRow());
	}

	public void removeAll() {
		tl.removeAllViews();
		items.clear();
	}

	@Override
	public void updateVisibility() {
		super.updateVisibility();
		for (final ThreeColumnItem item : items)
			item.updateVisibility();
	}
}
