/*
 * Turns start, stop and toggle broadcasts into calls on the EMS service. Each broadcast is handed
 * to TimeOuterFirer.fire as a Runnable that runs _onReceive. The service reference is looked up
 * through peekService and kept in ems. Until a reference is found, a recognised command is not run
 * here; instead it starts the service with the action attached as an extra.
 */
package de.priritor.yf_android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import de.priritor.TimeOuterFirer;
import de.priritor.emsc.EMS;

public class VpnControl extends BroadcastReceiver {

	public static final String ACTION_START_CONNECTION = "de.priritor.yf_android.START_CONNECTION";
	public static final String ACTION_STOP_CONNECTION = "de.priritor.yf_android.STOP_CONNECTION";
	public static final String ACTION_TOGGLE_CONNECTION = "de.priritor.yf_android.TOGGLE_CONNECTION";
	
	/**
	 * Stays null until peekService yields a binder; once set, it is reused by every later
	 * broadcast handled by this receiver object.
	 */
	protected volatile EMS ems;

    public void onReceive(final Context context, final Intent intent) {
    	TimeOuterFirer.fire(new Runnable() {
			@Override
			public void run() {
		    	_onReceive(context, intent);
			}
    	});
    }
    
    void _onReceive(Context context, Intent intent) {
		if (ems == null) {
			// do we have the service running at all?
			Intent service = new Intent(context, EMS.class);
			IBinder binder = peekService(context, service);
			if (binder == null) {
				// no - it is not started yet, or nothing has bound it (peekService sees a bound service only)
				String action = intent.getAction();
				// Any other action is dropped without starting the service.
				if (ACTION_START_CONNECTION.equals(action) || ACTION_TOGGLE_CONNECTION.equals(action) || ACTION_STOP_CONNECTION.equals(action)) {
					service.putExtra("action", action); // the service carries out the command when it is started
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
						context.startForegroundService(service);
					else
						context.startService(service);
				}
				return;
			} else {
				ems = ((EMS.EMSBinder)binder).getService();
			}
		}
		String action = intent.getAction();
		if (ACTION_START_CONNECTION.equals(action)) {
			startConnectionIfNotAlreadyRunning();
		} else if (ACTION_TOGGLE_CONNECTION.equals(action)) {
			// Running means ems.c is non-null, so a toggle with ems.c set stops the connection and
			// otherwise starts it.
			if (connectionIsRunning()) {
				stopConnection();
			} else {
				startConnection();
			}
		} else if (ACTION_STOP_CONNECTION.equals(action)) {
			stopConnectionIfRunning();
		}
    }
    
	private void startConnectionIfNotAlreadyRunning() {
		if (!connectionIsRunning())
			startConnection();
	}

	private void startConnection() {
		ems.start();
	}
	
	private void stopConnectionIfRunning() {
		if (connectionIsRunning())
			stopConnection();
	}

	private void stopConnection() {
		// The same reason text is passed when the stop comes from a toggle.
		ems.stop("broadcast STOP_CONNECTION received");
	}

	private boolean connectionIsRunning() {
		return ems.c != null;
	}

}
