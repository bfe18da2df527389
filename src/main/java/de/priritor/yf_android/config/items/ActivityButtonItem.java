/*
 * Builds a full-width config table row with buttons that launch another activity for a result. One
 * constructor inflates a single button whose font size depends on the translated text length. The
 * other lays out a horizontal row of normal-font buttons, one per ButtonDescriptor. Each click
 * calls startActivityForResult on the owning BaseActivity with the stored request code, and a
 * missing target activity is logged as a notice instead of thrown. makeTableRow then places the
 * resulting view across all three columns.
 */
package de.priritor.yf_android.config.items;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;

import de.priritor.Log;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;
import de.priritor.yf_android.config.BaseActivity;

import java.util.List;

/**
 * This class implements a prominent button that links to an Activity.
 */
public class ActivityButtonItem extends ThreeColumnItem {
	final View view;

	public ActivityButtonItem(final BaseActivity ba, String buttontext, final Intent intent, final int requestCode) {
		super(ba, null, null);
		buttontext = Xlate.get(buttontext);
		int buttonLayoutResource;
		// The layout is chosen by the length of the translated text. For example, 31 characters
		// picks the normal font, and 30 or fewer pick the large one.
		if (buttontext.length() > 30) {
			buttonLayoutResource = R.layout.button_normal_font;
		} else {
			buttonLayoutResource = R.layout.button_large_font;
		}
		view = ba.getLayoutInflater().inflate(buttonLayoutResource, null, false);
		((Button)view).setText(buttontext);

		((Button)view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				try {
					// The request code lets the owning activity tell which button started the
					// activity when the result comes back.
					ba.startActivityForResult(intent, requestCode);
				} catch (ActivityNotFoundException e) {
					Log.getLog().notice("unable to start activity for intent: "+intent.describeContents());
				}
			}
		});

	}

	public ActivityButtonItem(final BaseActivity ba, final List<ButtonDescriptor> buttons) {
		super(ba, null, null);
		final LinearLayout ll = new LinearLayout(ba);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		view = ll;
		// An empty list leaves an empty horizontal row. Otherwise each descriptor adds one button,
		// in list order, with 4 px side margins.
		for (ButtonDescriptor buttondescriptor: buttons) {
			// This final copy is captured by the listener, so each button launches its own
			// descriptor's intent.
			final ButtonDescriptor button = buttondescriptor;
			int buttonLayoutResource = R.layout.button_normal_font;
			final Button b = (Button)ba.getLayoutInflater().inflate(buttonLayoutResource, null, false);
			String buttontext = Xlate.get(button.buttontext);
			b.setText(buttontext);

			b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					try {
						ba.startActivityForResult(button.intent, button.requestCode);
					} catch (ActivityNotFoundException e) {
						Log.getLog().notice("unable to start activity for intent: "+button.intent.describeContents());
					}
				}});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = 4;
			params.rightMargin = 4;
			ll.addView(b, params);
		}
	}

	@Override
	protected void makeTableRow() {
		tableRow.removeAllViews();



		// Spans all three columns and centers the single button or the button row horizontally.
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.6f);
		layoutParams.column = 0;
		layoutParams.span = 3;
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		layoutParams.leftMargin = 4;
		layoutParams.rightMargin = 4;
		layoutParams.topMargin = 2;
		layoutParams.bottomMargin = 2;

		tableRow.addView(view, layoutParams);

	}

	/**
	 * Holds one button's untranslated text, intent and request code. The text is run through Xlate
	 * only when the button is built.
	 */
	public class ButtonDescriptor {
		String buttontext;
		Intent intent;
		int requestCode;
	}

}
