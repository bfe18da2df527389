package de.priritor.yf_android.config.items;

import android.widget.TableRow;
import android.widget.TextView;

import de.priritor.yf_android.R;
import de.priritor.yf_android.config.BaseActivity;

/**
 * A heading row inside a plate: the translated key across all three columns.
 */
public class SubtitleItem extends ThreeColumnItem {

	public SubtitleItem(final BaseActivity ba, final String key) {
		super(ba, key, (String)null);
		((TextView)descriptionView).setTextAppearance(ba, R.style.PlateTitleTextStyle);
	}

	@Override
	protected void makeTableRow() {
		tableRow.removeAllViews();
		final TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.9f);
		lp.column = 0;
		lp.span = 3;
		lp.setMargins(4, 2, 4, 2);
		tableRow.addView(descriptionView, lp);
	}
}
