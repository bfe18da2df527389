package de.priritor.yf_android.config.items;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import de.priritor.yf_android.config.BaseActivity;

/**
 * A titled plate holding a table; the caller adds the rows and sets the column behaviour.
 */
public class ItemPlateTable extends ItemPlate {

	final TableLayout tl;

	public ItemPlateTable(final BaseActivity b, final ViewGroup parent, final String title) {
		super(b, parent, title);
		tl = new TableLayout(b);
		ll.addView(tl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		updateVisibility();
	}

	public TableLayout getTableLayout() {
		return tl;
	}

	public void add(final View row, final ViewGroup.LayoutParams lp) {
		tl.addView(row, lp);
	}

	public TableLayout.LayoutParams makeLayoutParameters() {
		return new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
	}

	public TableLayout.LayoutParams makeLayoutParametersWide() {
		return new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
	}
}
