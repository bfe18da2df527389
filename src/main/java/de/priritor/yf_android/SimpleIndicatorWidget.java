/*
 * Fills a 1x1 widget layout with the app icon and a state-dependent status indicator image, using
 * helpers inherited from YFWidget.
 */
package de.priritor.yf_android;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class SimpleIndicatorWidget extends YFWidget
{
	@Override
	protected void updateWidget(Context context, Intent intent, RemoteViews views)
	{
		setYFIconImageView(context,views,R.id.widget_1x1_icon);
		setStatusIndicatorImageViewAccordingToState(context, views, R.id.widget_1x1_statusIndicator);
	}

	@Override
	protected int getLayout()
	{
		return R.layout.widget_1x1_layout;
	}
}
