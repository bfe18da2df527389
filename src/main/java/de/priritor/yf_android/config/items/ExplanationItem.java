/*
 * Shows an HTML explanation as a full-width row of the config table, with tappable links and an
 * indent that grows with indentLevel.
 */
package de.priritor.yf_android.config.items;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TableRow;
import android.widget.TextView;

import de.priritor.yf_android.config.BaseActivity;

public class ExplanationItem extends ThreeColumnItem {

	public ExplanationItem(final BaseActivity ba, final String htmltext) {
		super(ba, null, null);
		TextView descriptionView = (TextView)this.descriptionView;
		descriptionView.setText(Html.fromHtml(htmltext));
		// LinkMovementMethod makes the links in the rendered HTML respond to taps.
		descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected void makeTableRow() {
		tableRow.removeAllViews();

		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.9f);
		layoutParams.column = 0;
		layoutParams.span = 3;
		// The indent goes on the leading side. With indentLevel 2 the margin is 4 + 60 = 64 px: on
		// the right for right-to-left layouts, on the left otherwise.
		if (ems.rightToLeft) {
			layoutParams.leftMargin = 4;
			layoutParams.rightMargin = 4 + ((30 * indentLevel));
		} else {
			layoutParams.leftMargin = 4 + ((30 * indentLevel));
			layoutParams.rightMargin = 4;
		}
		layoutParams.topMargin = 2;
		layoutParams.bottomMargin = 2;

		tableRow.addView(descriptionView, layoutParams);

	}

}
