package de.priritor.yf_android.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.priritor.Misc;
import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;
import de.priritor.yf_android.config.items.BooleanItem;
import de.priritor.yf_android.config.items.ItemPlateTCI;
import de.priritor.yf_android.config.items.SpinnerItem;

import java.util.ArrayList;

/**
 * Builds the general settings plate: a language spinner, an expert-mode switch, a dump-mode switch
 * with two indented sub-switches, and a bandwidth-unit spinner. Each item is bound to a Config
 * key. Visibility links are set up with registerAsDependent: the expert switch has the activity
 * and the bandwidth spinner as dependents, and the dump switch has both sub-switches. Two items
 * override isVisible to read the controlling flag from ems.newConfig. bi_expert must be created
 * before the bandwidth block, which registers with it.
 */
public class FragmentSettingsGeneral extends BaseFragment {

	@Deprecated
	public FragmentSettingsGeneral() { this(null); }
	
	public FragmentSettingsGeneral(ConfigActivity _ca) {
		this.ca = (_ca!=null) ? _ca : (ConfigActivity)getActivity(); 
	}

	// == backlinks ==
	ConfigActivity ca;

	// == frontlinks ==
	BooleanItem bi_expert;
	ItemPlateTCI ip;

	LinearLayout rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		rootView = (LinearLayout) inflater.inflate(R.layout.plates, container, false);

		ip=new ItemPlateTCI(
				ca,
				rootView,
				"CFG_GENERAL_FUNDAMENTAL_SETTINGS"
				);
		rootView.addView(ip.getView(), ip.getLayoutParameters());

		// -- Language Selection --
		{
			// Each entry has the form "code:caption" and is split at ':'. The list starts with
			// "none", captioned as the system default.
			final String[] stra = Xlate.languages(ca);
			
			ArrayList<String> langs = new ArrayList<String>();
			ArrayList<String> captions = new ArrayList<String>();
			
			langs.add("none");
			captions.add(Xlate.get("SYSTEM_DEFAULT"));
			
			for(String s: stra) {
				String capt[] = Misc.StringSplit(s,':');
				langs.add(capt[0]);
				captions.add(capt[1]);
			}
			
			// The selected code is stored under Config.LOCALE, which the account page also reads
			// when it picks the language for account creation.
			SpinnerItem<String> sp = new SpinnerItem<String>(ca, "Language", null, Config.LOCALE, langs, captions, "LangEffectiveAfterRestart");
			ip.add(sp);
			
		} // <--

		{ // ** Expert Mode switch **

			String subheader=null;
			bi_expert = new BooleanItem(ca,
					Config.EXPERT_MODE,
					"CFG_GENERAL_EXPERT_MODE",
					subheader
			);
			ip.add(bi_expert);
			// Expert mode also shows or hides parts of other pages, such as the protocol-specific
			// connection parameters.
			bi_expert.registerAsDependent(ca);

		} // <--

		{ // ** DumpMode **
			
			String subheader=null;
			final BooleanItem bi_dumpmode = new BooleanItem(ca,
					Config.DUMPMODE,
					"CS_DumpMode",
					subheader
			);
			ip.add(bi_dumpmode);
			
			subheader=null;
			BooleanItem bi = new BooleanItem(ca,
					Config.DUMPMODE_EXTENSIVE,
					"CS_DumpModeExtensive",
					subheader
			);
			bi.setIndented(1);
			ip.add(bi);
			// Registering both sub-switches with the dump switch lets them react when dump mode is
			// toggled.
			bi_dumpmode.registerAsDependent(bi);

			subheader=null;
			BooleanItem bi2 = new BooleanItem(ca,
					Config.DUMPMODE_COMPRESS,
					"CS_DumpModeCompress",
					subheader){
				public boolean isVisible() {
					// Hidden unless DUMPMODE in ems.newConfig is true, which defaults to false.
					return ca.ems.newConfig.get(Config.DUMPMODE, false);					
				};
			};
			bi2.setIndented(1);
			ip.add(bi2);
			bi_dumpmode.registerAsDependent(bi2);
			
		} // <--

		// -- BandwidthUnit --
		{
			ArrayList<String> bps = new ArrayList<String>();
			ArrayList<String> caption = new ArrayList<String>();

			bps.add("bit/s");
			bps.add("Bytes/s");

			caption.add(Xlate.get("CS_BWU_1"));
			caption.add(Xlate.get("CS_BWU_2"));

			SpinnerItem<String> sp = new SpinnerItem<String>(ca, "CS_BWU", null, Config.BANDWIDTH_UNIT, bps, caption, null) {
				public boolean isVisible() {
					// Shown only in expert mode; registering with bi_expert lets the switch
					// refresh it.
					return ca.ems.newConfig.get(Config.EXPERT_MODE, false);
				}
			};

			ip.add(sp);
			bi_expert.registerAsDependent(sp);

		} // <--
		
		
		return rootView;
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the plate's items, then the root view's children.
		ip.removeAll();
		rootView.removeAllViews();
	}


}
