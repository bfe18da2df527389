package de.priritor.yf_android.config;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The button of the large-font button layout.
 */
public class MyButton extends Button {

	public MyButton(final Context context) {
		super(context);
	}

	public MyButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
}
