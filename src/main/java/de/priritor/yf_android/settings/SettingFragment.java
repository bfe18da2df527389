/*
 * Base for settings pages. A subclass inflates rootView and binds the service with mConnection. On
 * connection, ems is set and whenBound runs, which subclasses override to fill their views. onStop
 * unbinds, and any exception from that is ignored.
 */
package de.priritor.yf_android.settings;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.View;

import de.priritor.emsc.EMS;

public abstract class SettingFragment extends Fragment {
	View rootView;
	EMS ems;

	protected ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ems = ((EMS.EMSBinder) service).getService();
			whenBound();
		}

		public void onServiceDisconnected(ComponentName className) {
			ems = null;
		}
	};

	protected void whenBound() {
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			getActivity().unbindService(mConnection);
		} catch (Exception e) {
		}
	}
}
