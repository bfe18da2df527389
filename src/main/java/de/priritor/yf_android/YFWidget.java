/*
 * Base for home-screen widgets that show the VPN service state and a bandwidth diagram. Subclasses
 * supply a layout and fill a RemoteViews in updateWidget, using the protected helpers for the app
 * icon, the state indicator and the bandwidth bitmap. onUpdate builds fresh views with a null
 * intent and pushes them to the ids it is given. onReceive builds fresh views and pushes them to
 * every instance of the concrete subclass. Bandwidth diagram views are kept in a static map keyed
 * by view id, so values added by later broadcasts accumulate.
 */
package de.priritor.yf_android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.SparseArray;
import android.widget.RemoteViews;

import de.priritor.Log;
import de.priritor.emsc.EMS;

import java.util.Iterator;

public abstract class YFWidget extends AppWidgetProvider {

	public static final String ACTION_UPDATE_WIDGETS_CONNECTION_STATE = "de.priritor.yf_android.ACTION_UPDATE_WIDGETS_CONNECTION_STATE";
	public static final String ACTION_UPDATE_WIDGETS_BANDWIDTH_REFRESH = "de.priritor.yf_android.ACTION_UPDATE_WIDGETS_BANDWIDTH_REFRESH";
	public static final String ACTION_UPDATE_WIDGETS_BANDWIDTH_ADD_VALUES = "de.priritor.yf_android.ACTION_UPDATE_WIDGETS_BANDWIDTH_ADD_VALUES";

	/**
	 * Shared by all providers and threads, hence the synchronized blocks around each access; keys
	 * are view ids only.
	 */
	protected static final SparseArray<DoubleBandwidthDiagramView> bwviews = new SparseArray<DoubleBandwidthDiagramView>();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	super.onUpdate(context, appWidgetManager, appWidgetIds);
		RemoteViews rw = new RemoteViews(context.getPackageName(), getLayout());
		updateWidget(context, null, rw);
		pushOutToWidgetInstances(appWidgetManager, appWidgetIds, rw);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	// AppWidgetProvider.onReceive dispatches APPWIDGET_UPDATE to onUpdate, so that broadcast
    	// builds and pushes views twice.
    	super.onReceive(context, intent);
		RemoteViews rw = new RemoteViews(context.getPackageName(), getLayout());
		updateWidget(context, intent, rw);
		ComponentName one = new ComponentName(context, this.getClass());
		AppWidgetManager wm = AppWidgetManager.getInstance(context);
		try {
			pushOutToWidgetInstances(wm, wm.getAppWidgetIds(one), rw);
		} catch (SecurityException e) {
			Log.getLog().error("caught SecurityException looking for widget instances");
		}
    }

    private void pushOutToWidgetInstances(AppWidgetManager wm, int[] instanceIds, RemoteViews widget) {
		for (int screenInstanceID : instanceIds) {
			wm.updateAppWidget(screenInstanceID, widget);
		}
	}

	protected final void setYFIconImageView(Context context, RemoteViews updateViews, int viewId) {
		// set YF icon image view giving access to buttons
		try {
			updateViews.setImageViewResource(viewId, R.drawable.icon); // set yf icon
			updateViews.setOnClickPendingIntent(viewId, PendingIntent.getActivity(context, 0, new Intent(context, StatusActivity.class), PendingIntent.FLAG_IMMUTABLE)); // send to status activity
		} catch (SecurityException e) {
			Log.getLog().error("security exception in widget code, cannot start status activity");
		}
	}

	/**
	 * Set by the first call to the state indicator method on this provider object; later calls on
	 * the same object skip attaching the toggle click handler.
	 */
	boolean alreadyDone;
	protected final void setStatusIndicatorImageViewAccordingToState(Context context, RemoteViews updateViews, int viewId) {
		int state;
		EMS ems = EMS.instance;
		// No running service counts as state 0, closed; values outside 0 to 3 also show the closed
		// icon.
		state = ems != null ? ems.figureOutState() : 0;
		int imgid;
		switch (state) {
		case 1: // connecting
			imgid = R.drawable.icon_connecting;
			break;
		case 2: // open
			imgid = R.drawable.icon_open;
			break;
		case 3:
			imgid = R.drawable.icon_openvpn;
			break;
		case 0: // closed
		default:
			imgid = R.drawable.icon_closed;
		}
		updateViews.setImageViewResource(viewId, imgid);
		if (!alreadyDone) {
			alreadyDone = true;
			try {
				Intent intent = new Intent(VpnControl.ACTION_TOGGLE_CONNECTION);
				// Resolves the receivers for the toggle action and makes the intent explicit with
				// the first match, so the click broadcast goes to that one component.
				ResolveInfo rinfo = context.getPackageManager().queryBroadcastReceivers(intent, 0).get(0);
				intent.setComponent(new ComponentName(rinfo.activityInfo.applicationInfo.packageName, rinfo.activityInfo.name));
				updateViews.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)); // send to VPNControl to toggle connection
			} catch (SecurityException e) {
				Log.getLog().error("unable to add connection toggle functionality to widget, SecurityException -- probably a bug in your Android version");
			}
		}
	}
	
	private DoubleBandwidthDiagramView getDoubleBandwidthDiagramView(Context context, int width, int height, int viewId, boolean justGet) {
		DoubleBandwidthDiagramView bwView = null;
		// With justGet true the cache lookup is skipped, so a new view is always built from the
		// service history and replaces any cached one for this id.
		if (!justGet) {
			synchronized (bwviews) {
				bwView = bwviews.get(viewId);
			}
		}
		if (bwView == null) {
			EMS ems = EMS.instance;
			Iterator<Integer> txHistory = null;
			Iterator<Integer> rxHistory = null;
			if (ems != null) {
				txHistory = ems.getHistoricSendRates();
				rxHistory = ems.getHistoricReceiveRates();
			}
			bwView = new DoubleBandwidthDiagramView(context, width, height, txHistory, rxHistory);
			// 1024*1024*4 is 4194304, the value set as the diagram's maximum.
			bwView.setMaximumValue(1024*1024*4);
			bwView.setFrame(true);

			synchronized (bwviews) {
				bwviews.put(viewId, bwView);
			}
		}
		return bwView;
	}

	protected final void setBandwidthDisplay(Context context, Intent intent, RemoteViews updateViews, int viewId, int width, int height) {
		// A null intent, as passed from onUpdate, is handled like a refresh.
		String action = intent != null ? intent.getAction() : ACTION_UPDATE_WIDGETS_BANDWIDTH_REFRESH;
		DoubleBandwidthDiagramView bwView;
		if (ACTION_UPDATE_WIDGETS_BANDWIDTH_REFRESH.equals(action) || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) || ACTION_UPDATE_WIDGETS_CONNECTION_STATE.equals(action)) {
			bwView = getDoubleBandwidthDiagramView(context, width, height, viewId, true);
		} else if (ACTION_UPDATE_WIDGETS_BANDWIDTH_ADD_VALUES.equals(action)) {
			bwView = getDoubleBandwidthDiagramView(context, width, height, viewId, false);
			// Missing extras count as 0 for that direction.
			bwView.update(intent.getIntExtra("bw_uplink", 0), intent.getIntExtra("bw_downlink", 0));
		} else {
			// Other broadcasts leave the bandwidth view in updateViews untouched.
			return;
		}
		// A fresh ARGB_8888 bitmap takes 4 bytes per pixel, so 200 by 100 is 80,000 bytes, and it
		// is sent whole in the RemoteViews on every call.
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bmp);
	    bwView.layout(0, 0, width, height);
	    bwView.draw(canvas);
		// setBitmap makes the widget host call setImageBitmap on the view with this bitmap.
		updateViews.setBitmap(viewId, "setImageBitmap", bmp);
	}

	protected abstract int getLayout();

	protected abstract void updateWidget(Context context, Intent intent, RemoteViews updateViews);

}
