package de.priritor.yf_android.config.items;

import android.widget.Space;
import android.widget.TableRow;

import de.priritor.yf_android.config.BaseActivity;

/**
 * An empty row of a fixed height in pixels.
 */
public class SpacerItem extends ThreeColumnItem {

	final int height;

	public SpacerItem(final BaseActivity ba, final int height) {
		super(ba, null, (String)null);
		this.height = height;
	}

	@Override
	protected void makeTableRow() {
		tableRow.removeAllViews();
		final TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, height);
		lp.column = 0;
		lp.span = 3;
		tableRow.addView(new Space(ba), lp);
	}
}
