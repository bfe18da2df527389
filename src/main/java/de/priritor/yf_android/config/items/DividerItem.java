/*
 * Draws a horizontal ruler row in the config table: a RULER_HEIGHT-pixel line in RULER_COLOR
 * spanning all three columns, with small margins.
 */
package de.priritor.yf_android.config.items;

import android.view.View;
import android.widget.TableRow;

import de.priritor.yf_android.config.BaseActivity;

public class DividerItem extends ThreeColumnItem {
	static final int RULER_COLOR = 0xff484848;
	static final int RULER_HEIGHT = 2; // px

	public DividerItem(final BaseActivity ba) {
		super(ba, null, null);
	}

	@Override
	protected void makeTableRow() {
		tableRow.removeAllViews();

		View widget = new View(ba);
		widget.setBackgroundColor(RULER_COLOR);

		// MATCH_PARENT width stretches the line across the row, while its height stays fixed at
		// RULER_HEIGHT pixels.
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, RULER_HEIGHT, 0.9f);

		layoutParams.column = 0;
		layoutParams.span = 3;
		layoutParams.leftMargin = 4;
		layoutParams.rightMargin = 4;
		layoutParams.topMargin = 2;
		layoutParams.bottomMargin = 2;

		tableRow.addView(widget, layoutParams);

	}

}
