/*
 * Builds a help page: it inflates the plates layout, puts one ItemPlateLinear plate into it and
 * fills the plate with a translated info text followed by a list of underlined link labels. The
 * links come from numbered translation keys, HELP_1_URL with HELP_1_LABEL, then HELP_2_URL and so
 * on. Tapping a label hands its URL to the activity's surf method. The plate must exist before
 * makeContent runs, because makeContent only adds to it.
 */
package de.priritor.yf_android.config;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;
import de.priritor.yf_android.config.items.ItemPlateLinear;

public class FragmentHelp extends BaseFragment {

	public FragmentHelp() { this(null); }
	
	/**
	 * When no activity is passed in, the activity the fragment is attached to is used; ca is final
	 * and set only here.
	 */
	public FragmentHelp(ConfigActivity _ca) { ca = (_ca!=null) ? _ca : (ConfigActivity)getActivity(); }
	
	final ConfigActivity ca;
	ItemPlateLinear ip;
	
	void init() {
		// nothing here
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		init();
		rootView = (LinearLayout) inflater.inflate(R.layout.plates, container, false);
		// The plate is created here, before makeContent, which adds every view to it.
		ip=new ItemPlateLinear(ca, rootView, null);
		rootView.addView(ip.getView(), ip.getLayoutParameters());
		makeContent();
		return rootView;
	}
	
	void makeContent() {
		TextView info=new TextView(ca);
		info.setTextAppearance(ca, R.style.PlateTextStyle);
		info.setText(Xlate.get("HELP_INFO"));
		LinearLayout.LayoutParams lpt = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT // height
				);
		ip.add(info, lpt);
		
		// Reads at most 99 entries (i from 1 to 99) and stops at the first missing or empty URL,
		// so if HELP_3_URL is empty, HELP_4 and later entries are never shown.
		for(int i=1; i<100; i++) {
			final String urltext = Xlate.get("HELP_"+i+"_URL");
			if(urltext==null || "".equals(urltext)) {
				break;
			}
			
			String label = Xlate.get("HELP_"+i+"_LABEL");
			
			// Each link is preceded by a spacer 30 pixels high.
			Space ss=new Space(ca);
			LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					30 // height
					);
			ip.add(ss, lps);			
			
			TextView link=new TextView(ca);
			link.setTextAppearance(ca, R.style.PlateTextLinkStyle);
			// OR-ing in the underline flag keeps the paint flags the text appearance already set.
			link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			link.setText(label);
			link.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// urltext is a final local, so each listener keeps the URL of its own loop
					// pass.
					ca.surf(urltext);
				}
			});

			LinearLayout.LayoutParams lpt1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT // height
					);
			ip.add(link, lpt1);
		}
	}
	
}
