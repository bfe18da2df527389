/*
 * Shows the account profile read-only as eight TextItems on an ItemPlateTCI plate. While the
 * fragment is between onResume and onPause it is registered as the EMS front end. Through that
 * registration, receivedProfile pushes a new profile, and connection failure, state change or stop
 * reset every item to the translated "unknown". These callbacks go through _updateData, which
 * posts updateData to the UI thread. onCreateView fills the items from the current connection's
 * profile. onDestroyView nulls the items so that later callbacks skip them.
 */
package de.priritor.yf_android.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.priritor.ems.Connection;
import de.priritor.ems.Profile;
import de.priritor.emsc.EMS_Frontend;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;
import de.priritor.yf_android.config.items.ItemPlateTCI;
import de.priritor.yf_android.config.items.SubtitleItem;
import de.priritor.yf_android.config.items.TextItem;

import java.util.Date;

public class FragmentProfile extends BaseFragment implements EMS_Frontend {
	
	public FragmentProfile() {
		this(null);
	}
	
	public FragmentProfile(ConfigActivity _ca) {
		this.ca = (_ca!=null) ? _ca : (ConfigActivity)getActivity(); 
	}
	
	ConfigActivity ca;
	
	ItemPlateTCI ip;
	
	TextItem ti_profileName;
	TextItem ti_expires;
	TextItem ti_serverGroups;
	TextItem ti_maxUplinkBw;
	TextItem ti_maxDownlinkBw;
	TextItem ti_remoteFairQueue;
	TextItem ti_maxServerPorts;
	TextItem ti_maxConnTime;
	
	LinearLayout rootView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with removeFrontEnd in onPause, so the registration covers only the resumed
		// period.
		ca.ems.setFrontEnd(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ca.ems.removeFrontEnd(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		System.out.println("FragmentProfile.onCreateView()");
		rootView = (LinearLayout) inflater.inflate(R.layout.plates, container, false);
		ip=new ItemPlateTCI(
				ca,
				rootView,
				"AccountProfile"
				);
		rootView.addView(ip.getView(), ip.getLayoutParameters());

		SubtitleItem si_gen = new SubtitleItem(ca,"General");
		ip.add(si_gen);

		ti_profileName = new TextItem(ca, "PPTM_ProfileName", null);
		ti_expires = new TextItem(ca, "PPTM_Expires", null);
		ti_serverGroups = new TextItem(ca, "PPTM_ServerGroups", null);
		ti_maxUplinkBw = new TextItem(ca, "PPTM_MaxUplinkBw", "PPTM_UNIT_BPS");
		ti_maxDownlinkBw = new TextItem(ca, "PPTM_MaxDownlinkBw", "PPTM_UNIT_BPS");
		ti_remoteFairQueue = new TextItem(ca, "PPTM_RemFairQueue", null);
		ti_maxServerPorts = new TextItem(ca, "PPTM_MaxServPorts", null);
		ti_maxConnTime = new TextItem(ca, "PPTM_MaxConnTime", "PPTM_UNIT_MINUTES");
		ip.add(ti_profileName);
		ip.add(ti_expires);
		ip.add(ti_serverGroups);
		ip.add(ti_maxUplinkBw);
		ip.add(ti_maxDownlinkBw);
		ip.add(ti_remoteFairQueue);
		ip.add(ti_maxServerPorts);
		ip.add(ti_maxConnTime);

		// ems.c is null when there is no connection; p then stays null and every item shows
		// "unknown".
		Connection conn = ca.ems.c;
		de.priritor.ems.Profile p = null;
		if(conn!=null) {
			p = conn.getProfile();
		}
		updateData(p);
		
		return rootView;
	}
	
	@Override
	public void onDestroyView () {
		System.out.println("FragmentProfile.onDestroyView()");
		super.onDestroyView();
		ip.removeAll();
		// updateData null-checks each item, so nulling them here makes a callback that arrives
		// after the view is gone a no-op.
		ti_profileName = null;
		ti_expires = null;
		ti_serverGroups = null;
		ti_maxUplinkBw = null;
		ti_maxDownlinkBw = null;
		ti_remoteFairQueue = null;
		ti_maxServerPorts = null;
		ti_maxConnTime = null;
		rootView.removeAllViews();
	}
	
	
	/**
	 * Each field falls back to the translated "unknown" when p is null, so a null profile blanks
	 * the whole page.
	 */
	void updateData(de.priritor.ems.Profile p) {
		
		String unknown = Xlate.get("unknown");
		
		if(ti_profileName!=null)
			ti_profileName.setText(p!=null ? p.name : unknown);
		
		if(ti_expires!=null)
			ti_expires.setText(p!=null ? formatExpiry(p.expiry_date) : unknown);
		
		if(ti_serverGroups!=null)
			ti_serverGroups.setText(p!=null ? p.servergroups_joined(", ") : unknown );
		
		if(ti_maxUplinkBw!=null)
			ti_maxUplinkBw.setText(p!=null ? formatBandwidth(p.bw_uplink) : unknown );
		
		if(ti_maxDownlinkBw!=null)
			ti_maxDownlinkBw.setText(p!=null ? formatBandwidth(p.bw_downlink) : unknown);
		
		if(ti_remoteFairQueue!=null)
			ti_remoteFairQueue.setText(p!=null ? yesno(p.fairqueue) : unknown );
		
		if(ti_maxServerPorts!=null)
			ti_maxServerPorts.setText(p!=null ? (""+p.numports) : unknown);
		
		if(ti_maxConnTime!=null) {
			String value=unknown;
			if(p!=null) {
				// A value of 0 or below means no limit; for example 30 shows "30", and the minutes
				// unit comes from the TextItem.
				if(p.autodisconnect>0)
					value = ""+p.autodisconnect;
				else
					value = Xlate.get("unlimited");
			}
			ti_maxConnTime.setText(value);
		}
	}
	
	void _updateData(final de.priritor.ems.Profile p) {
		// Front-end callbacks call this instead of updateData so the view changes run on the UI
		// thread.
		ca.runOnUiThread(new Runnable() {
			public void run() {
				updateData(p);
			}
		});
	}
	
	/**
	 * expires is in seconds since the epoch. Multiplying by 1000l forces long arithmetic:
	 * 1,000,000,000 × 1000 would overflow an int. The value 0 shows "never" and a negative value
	 * shows "unknown or never".
	 */
	protected String formatExpiry(int expires) {
		if(expires>0) {
			return new Date(1000l * expires).toString();
		} else if(expires==0) {
			return Xlate.get("never");
		} else {
			return Xlate.get("unknown or never");
		}
	}
	
	protected String formatBandwidth(int numbytes) {
		// 0 means unlimited; any other value is shown as the raw number, with the unit supplied by
		// the TextItem.
		if(numbytes==0)
			return Xlate.get("unlimited");
		else
			return (""+numbytes);
	}
	
	protected String yesno(boolean tf) {
		if(tf)
			return Xlate.get("yes");
		else
			return Xlate.get("no");
	}

	
	/**
	 * These callbacks do not affect the profile display and are deliberately empty.
	 */
	public void userMessage(String message) { }
	public void reduceUplinkBandwidth(int newBW) {	}
	public void serverInfoMayHaveChanged() { }
	
	public void connectionFailed() {
		_updateData(null);
	}
	
	/**
	 * Any state change, including a new connection, resets the page to "unknown" until
	 * receivedProfile delivers a profile.
	 */
	public void connectionStateChanged() {
		_updateData(null);
	}
	
	public void receivedStop(String cause) {
		_updateData(null);
	}
	
	public void receivedUserMessage(String msg) { }
	public void receivedErrorMessage(String msg) { }
	public void receivedProfile(de.priritor.ems.Profile p) {
		_updateData(p);
	}
	public void latestClientVersion(String s) { }
	public void exit() { }

}
