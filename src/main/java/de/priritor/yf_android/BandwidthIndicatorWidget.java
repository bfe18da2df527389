/*
 * Fills a widget layout: getLayout names the layout resource, and updateWidget sets its icon,
 * status indicator and bandwidth display through inherited helpers, passing SIZEX by SIZEY as the
 * display size.
 */
package de.priritor.yf_android;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class BandwidthIndicatorWidget extends YFWidget {
    protected static final int SIZEX = 120;
    protected static final int SIZEY =  96;

    @Override
    protected int getLayout() {
	return R.layout.widget_2x1_layout;
    }

    @Override
    protected synchronized void updateWidget(Context context, Intent intent, RemoteViews remoteViews) {
	setYFIconImageView(context, remoteViews, R.id.widget_2x1_icon);
	setStatusIndicatorImageViewAccordingToState(context, remoteViews, R.id.widget_2x1_statusIndicator);
	setBandwidthDisplay(context, intent, remoteViews, R.id.widget_2x1_bandwidth, SIZEX, SIZEY);
    }
}
