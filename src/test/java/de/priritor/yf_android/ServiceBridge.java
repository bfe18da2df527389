package de.priritor.yf_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import de.priritor.emsc.EMS;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part for the app's services, which Robolectric only records: one EMS, created once,
 * whose binder every bindService gets and which takes the queued starts; DownloadService runs
 * each queued start.
 */
public final class ServiceBridge {

	final Application app;
	public final ServiceController<EMS> ems;
	int startId;

	public ServiceBridge(Application app) {
		this.app = app;
		Intent intent = new Intent(app, EMS.class);
		ems = Robolectric.buildService(EMS.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EMS.class), ems.get().onBind(intent));
		// An unbind leaves the service running, so the activities keep their reference.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	/**
	 * Delivers the queued starts, each followed by the main looper's due work (a download's result
	 * may queue the next). bindService queues its Intent there too; EMS takes the extra start as a
	 * device takes a repeated one.
	 */
	public void pump() {
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			String name = i.getComponent() == null ? "" : i.getComponent().getClassName();
			if (name.equals(EMS.class.getName()))
				ems.withIntent(i).startCommand(0, ++startId);
			else if (name.equals(DownloadService.class.getName()))
				Robolectric.buildIntentService(DownloadService.class, i).create().handleIntent();
		}
	}
}
