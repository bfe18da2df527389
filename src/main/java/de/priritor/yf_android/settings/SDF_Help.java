/*
 * Fills the help screen once the service is bound: first an info text, then a list of underlined
 * blue links whose labels and URLs come from numbered translation keys. A click turns the stored
 * URL text into a full URL through EMS and opens it with an ACTION_VIEW intent.
 */
package de.priritor.yf_android.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import de.priritor.emsc.EMS;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;

public class SDF_Help extends SettingFragment {

	public SDF_Help() {
		super();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_help, container, false);
		Intent serviceIntent = new Intent(this.getActivity(), EMS.class);
		this.getActivity().bindService(serviceIntent,  mConnection, Context.BIND_AUTO_CREATE|Context.BIND_ABOVE_CLIENT);
		this.getActivity().startService(serviceIntent);
		return rootView;
	}
	
	@Override
	protected void whenBound() {
		// The root of fragment_help is cast directly, so that layout's root must be a
		// LinearLayout.
		LinearLayout ll = (LinearLayout)(rootView);
		TextView tv_info = new TextView(getActivity());
		tv_info.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
		tv_info.setText(Xlate.get("HELP_INFO"));
		ll.addView(tv_info);
		
		// help links are numbered HELP_1.., the first missing URL ends the list
		for(int i = 1; i< 100; i++) {
			final String urltext = Xlate.get("HELP_"+i+"_URL");
			if(urltext == null || "".equals(urltext)) {
				break;
			}
			final String labeltext = Xlate.get("HELP_"+i+"_LABEL");

			Space sp = new Space(getActivity());
			// A 30-pixel spacer goes above each link.
			LinearLayout.LayoutParams sp_lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					30);
			ll.addView(sp, sp_lp);
			
			TextView tv = new TextView(getActivity());
			tv.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
			tv.setTextColor(Color.BLUE);
			tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			tv.setText(labeltext);
			
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent browse = new Intent(Intent.ACTION_VIEW);
					// makeURL runs at click time rather than while the list is built.
					browse.setData(Uri.parse(makeURL(urltext)));
					try {
						// If no app can handle the intent, the exception is swallowed and the
						// click does nothing.
						startActivity(browse);
					} catch (ActivityNotFoundException a) {
						
					}
				}

			});
			ll.addView(tv);
		}
	}
	
	String makeURL(String url) {
		return ems.makeURL(url);
	}
	
	/**
	 * A static variant that works without a fragment. It falls back to EMS.instance and returns ""
	 * when neither is available.
	 */
	public static String makeURL(String url, EMS ems) {
		if(ems == null) {
			ems = EMS.instance;
		}
		return (ems!=null) ? ems.makeURL(url) : "";
	}
}
