package de.priritor.yf_android;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar drawn bottom to top, as VerticalProgressBar. Touches are handled here and reported
 * as the user's own changes, which setProgress alone does not do.
 */
public class VerticalSeekBar extends SeekBar {

	OnSeekBarChangeListener listener;

	public VerticalSeekBar(final Context context) {
		super(context);
	}

	@Override
	public void setOnSeekBarChangeListener(final OnSeekBarChangeListener l) {
		listener = l;
		super.setOnSeekBarChangeListener(l);
	}

	@Override
	protected synchronized void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onDraw(final Canvas canvas) {
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(final int progress) {
		super.setProgress(progress);
		// The thumb is placed along the width; this places it along the height again.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (!isEnabled())
			return false;
		final int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN && listener != null)
			listener.onStartTrackingTouch(this);
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			setProgress(getMax() - (int)(getMax() * event.getY() / getHeight()));
			if (listener != null)
				listener.onProgressChanged(this, getProgress(), true);
		}
		if (action == MotionEvent.ACTION_UP && listener != null)
			listener.onStopTrackingTouch(this);
		return true;
	}
}
