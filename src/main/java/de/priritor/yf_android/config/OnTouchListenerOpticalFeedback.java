package de.priritor.yf_android.config;

import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;

/**
 * Darkens a button's background while it is pressed.
 */
public class OnTouchListenerOpticalFeedback
	implements View.OnTouchListener
{
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		int event_action = event.getAction();
		switch (event_action)
		{
		case MotionEvent.ACTION_DOWN:
			// Darkens the background with a half-transparent black overlay while the button is
			// pressed; ACTION_UP removes it.
			v.getBackground().setColorFilter(0x80000000, PorterDuff.Mode.SRC_ATOP); // Dark
			v.invalidate();
			break;
		case MotionEvent.ACTION_UP:
			v.getBackground().clearColorFilter();
			v.invalidate();
			break;
		}
		// Returns false so the click and long-click listeners still receive the event after
		// the darkening feedback.
		return false;
	}
	
}
