package de.priritor.yf_android.config.items;

import android.widget.TextView;

import de.priritor.yf_android.R;
import de.priritor.yf_android.config.BaseActivity;

/**
 * A row showing a read-only value.
 */
public class TextItem extends ThreeColumnItem {

	public TextItem(final BaseActivity ba, final String title, final String unit) {
		super(ba, title, unit);
		final TextView tv = new TextView(ba);
		tv.setTextAppearance(ba, R.style.PlateTextStyle);
		controlView = tv;
	}

	public void setText(final String text) {
		((TextView)controlView).setText(text);
	}
}
