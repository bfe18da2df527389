/*
 * Builds the blocking settings screen: two checkboxes that switch domain-name and IP blocking, a
 * pair of tab-like selectors that swap which editable list is shown, and a live log box.
 * onCreateView inflates the layout and binds and starts the EMS service. whenBound then clears the
 * setting_blockit container and adds the checkboxes, the selectors with the list area, and the log
 * box, in that order, all reading from the ems field. The selected list index lives in
 * blocklistContainerContent, and every selector click rewrites it and redraws the list area
 * through updateBlocklistContainer.
 */
package de.priritor.yf_android.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import de.priritor.blockit.EditableTableLayout;
import de.priritor.blockit.LogBoxLayout;
import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;

public class SDF_BlockIt extends SettingFragment {

	/**
	 * Used both as the margin around each selector box and as the width of the spacers beside its
	 * text, in the raw pixel units LayoutParams takes.
	 */
	private static final int LISTSELECTOR_MARGIN = 4;
	/**
	 * Opaque colors: the lighter grey marks the active selector, the darker grey the inactive one.
	 */
	private static final int LISTSELECTOR_SELECTED = 0xffcccccc;
	private static final int LISTSELECTOR_UNSELECTED = 0xff888888;
	
	EditableTableLayout etl_blocklist;
	EditableTableLayout etl_ipblocklist;
	LogBoxLayout lbl;
	
	LinearLayout blocklistContainer;
	/**
	 * Index of the list shown in blocklistContainer: 0 is the domain table and 1 is the IP table.
	 * As an int field it starts at 0, so the domain table shows first, and any other value leaves
	 * the container empty.
	 */
	int blocklistContainerContent;
	
	/**
	 * One selector per list, indexed by the same numbers as blocklistContainerContent.
	 */
	ListSelector[] listSelectors;

	public SDF_BlockIt() {
		super();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_setting_blockit, container, false);
		Intent serviceIntent = new Intent(this.getActivity(), EMS.class);
		// BIND_AUTO_CREATE creates the service if needed, and startService also keeps it running
		// as a started service beyond this binding.
		this.getActivity().bindService(serviceIntent,  mConnection, Context.BIND_AUTO_CREATE|Context.BIND_ABOVE_CLIENT);
		this.getActivity().startService(serviceIntent);
		return rootView;
	}

	@Override
	protected void whenBound() {
		LinearLayout llm = (LinearLayout)(rootView.findViewById(R.id.setting_blockit));
		// Clearing first means a second run of whenBound replaces the controls instead of adding a
		// duplicate set.
		llm.removeAllViews();
		
		drawEnablers();
		drawBlocklist();
		// Must come after drawBlocklist, because the log box is handed etl_blocklist, which would
		// still be null before it.
		drawLogBoxLayout();
		
	}

	void drawEnablers() {
		Context ctx = rootView.getContext();
		LinearLayout llm = (LinearLayout)(rootView.findViewById(R.id.setting_blockit));

		CheckBox cb_dns = new CheckBox(ctx);
		// The base watcher gets ems.newConfig and BLOCKIT_BY_FQDN. The subclass also copies each
		// change into ems.enable_dns_blacklist.
		ConfigBooleanWatcher cbw = new ConfigBooleanWatcher_dns(
				cb_dns, 
				ems.newConfig, 
				Config.BLOCKIT_BY_FQDN, 
				"BLOCKIT_enable_dns_blacklist"
				);

		cb_dns.setOnCheckedChangeListener(cbw);
		llm.addView(cb_dns, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		
		CheckBox cb_ip = new CheckBox(ctx);
		ConfigBooleanWatcher cbw1 = new ConfigBooleanWatcher_ip(
				cb_ip, 
				ems.newConfig, 
				Config.BLOCKIT_BY_DESTIP, 
				"BLOCKIT_enable_ip_blacklist"
				);

		cb_ip.setOnCheckedChangeListener(cbw1);
		llm.addView(cb_ip, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	void drawBlocklist() {
		Context ctx = rootView.getContext();
		LinearLayout llm = (LinearLayout)(rootView.findViewById(R.id.setting_blockit));
		
		LinearLayout llsel = new LinearLayout(ctx);
		// Rebuilt on every call, so the selectors use the context of the current rootView.
		listSelectors = new ListSelector[2];
		listSelectors[0] = new ListSelector(0, Xlate.get("BLOCKIT_title_blocked_domain_names"));
		listSelectors[1] = new ListSelector(1, Xlate.get("BLOCKIT_title_blocked_networks"));
		llsel.addView(listSelectors[0].getAsView());
		llsel.addView(listSelectors[1].getAsView());
		llm.addView(llsel);
		
		
		blocklistContainer = new LinearLayout(ctx);
		// Weight 0.3 pairs with the log box's 0.6 and the title's 0, so spare space along the
		// layout's axis goes one third here and two thirds to the logs.
		LinearLayout.LayoutParams etl_blocklist_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				0.3f);
		llm.addView(blocklistContainer, etl_blocklist_lp);
		
		// Both tables are created once here. updateBlocklistContainer only attaches one of them at
		// a time, so switching between them does not rebuild either.
		etl_blocklist = new EditableTableLayout(ctx, ems.dns_blacklist, null);
		etl_blocklist.haveClearButton(true);
		etl_blocklist.haveEditButton(true);
		etl_ipblocklist = new EditableTableLayout(ctx, ems.ip_blacklist, null);
		etl_ipblocklist.haveClearButton(true);
		etl_ipblocklist.haveEditButton(true);
		
		updateBlocklistContainer();
	}

	void updateBlocklistContainer() {
		// Needed before re-adding: a View can have only one parent, and adding a table that is
		// still attached would throw IllegalStateException.
		blocklistContainer.removeAllViews();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT
				);
		// Highlights only the selector whose index matches. For example, content 1 makes selector
		// 0 unselected and selector 1 selected.
		for(int i =0; i< listSelectors.length; i++) {
			listSelectors[i].setSelected(i==blocklistContainerContent);
		}
		// There is no default case, so an index outside 0 and 1 leaves the area blank.
		switch(blocklistContainerContent) {
		case 0: blocklistContainer.addView(etl_blocklist, lp); break;
		case 1: blocklistContainer.addView(etl_ipblocklist, lp); break;
		}
		
	}
	
	void drawLogBoxLayout() {
		Context ctx = rootView.getContext();
		LinearLayout llm = (LinearLayout)(rootView.findViewById(R.id.setting_blockit));

		TextView tv_title_lbl = new TextView(ctx);
		tv_title_lbl.setText(Xlate.get("BLOCKIT_title_live_logs"));
		tv_title_lbl.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
		LinearLayout.LayoutParams tv_title_lbl_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				0.0f);
		llm.addView(tv_title_lbl, tv_title_lbl_lp);
		
		
		// The log box is given the domain table, not the IP table.
		lbl = new LogBoxLayout(ctx, ems, etl_blocklist);
		LinearLayout.LayoutParams lbl_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				0.6f);
		llm.addView(lbl, lbl_lp);
		
		lbl.scrollToEnd();
	}
	
	/**
	 * A clickable label. The outer ll receives clicks, and the inner ill carries the color, with
	 * spacers on both sides of the text and a margin that insets the colored box within ll.
	 */
	class ListSelector {
		final int index;
		final String text;
		
		LinearLayout ll;
		LinearLayout ill;
		TextView tv;
		
		ListSelector(int index, final String text) {
			this.index = index;
			this.text = text;
			// Needs rootView to be inflated already, since its context is used for every child
			// view.
			Context ctx = rootView.getContext();
			
			ll = new LinearLayout(ctx);
			ill = new LinearLayout(ctx);

			LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					0.0f);
			ilp.bottomMargin = LISTSELECTOR_MARGIN;
			ilp.topMargin = LISTSELECTOR_MARGIN;
			ilp.leftMargin = LISTSELECTOR_MARGIN;
			ilp.rightMargin = LISTSELECTOR_MARGIN;
			
			Space spl = new Space(ctx);
			LinearLayout.LayoutParams lp_sp1 = new LinearLayout.LayoutParams(
					LISTSELECTOR_MARGIN, 
					0, 0.0f);
			ill.addView(spl, lp_sp1);

			tv = new TextView(ctx);
			tv.setText(text);
			tv.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
			ill.addView(tv, ilp);
			
			Space spr = new Space(ctx);
			LinearLayout.LayoutParams lp_spr = new LinearLayout.LayoutParams(
					LISTSELECTOR_MARGIN, 
					0, 0.0f);
			
			ill.addView(spr, lp_spr);
			
			ill.setBackgroundColor(LISTSELECTOR_UNSELECTED);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					0.0f);
			lp.bottomMargin = LISTSELECTOR_MARGIN;
			lp.topMargin = LISTSELECTOR_MARGIN;
			lp.leftMargin = LISTSELECTOR_MARGIN;
			lp.rightMargin = LISTSELECTOR_MARGIN;
			
			ll.addView(ill, lp);

			// Stores this selector's index and redraws the list area, which also recolors every
			// selector.
			ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					blocklistContainerContent = index;
					updateBlocklistContainer();
				}
			});
		}

		View getAsView() {
			return ll;
		}
		
		/**
		 * Only the inner box changes color, so the outer margin keeps showing as a gap around it.
		 */
		void setSelected(boolean yesno) {
			if(yesno) {
				ill.setBackgroundColor(LISTSELECTOR_SELECTED);
			} else {
				ill.setBackgroundColor(LISTSELECTOR_UNSELECTED);
			}
		}
	}
	
	class ConfigBooleanWatcher_ip extends ConfigBooleanWatcher {
		
		public ConfigBooleanWatcher_ip(CheckBox cb, Config config,
				Config.ValueDef<Boolean> def, String xl_label) {
			super(cb, config, def, xl_label);
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The base handling runs first, and then the flag on ems follows the new checkbox
			// state.
			super.onCheckedChanged(buttonView, isChecked);
			ems.enable_ip_blacklist = isChecked; 
		}
	} 
	
	class ConfigBooleanWatcher_dns extends ConfigBooleanWatcher {

		public ConfigBooleanWatcher_dns(CheckBox cb, Config config,
				Config.ValueDef<Boolean> def, String xl_label) {
			super(cb, config, def, xl_label);
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			super.onCheckedChanged(buttonView, isChecked);
			ems.enable_dns_blacklist = isChecked; 
		}
	}

	
}
