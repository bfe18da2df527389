/*
 * Builds the blocking settings screen from three plates appended to rootView: switches for the DNS
 * and IP blacklists, a tabbed area showing one of two editable blacklist tables, and a live log
 * box. The fragment registers as dependent of both switches, and its updateVisibility copies their
 * checked states into ca.ems. The two ListSelector tabs set blocklistContainerContent and call
 * updateBlocklistContainer, which marks the chosen tab and swaps in its table. drawBlocklist runs
 * before drawLogBoxLayout because the log box is given etl_blocklist.
 */
package de.priritor.yf_android.config;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import de.priritor.blockit.EditableTableLayout;
import de.priritor.blockit.LogBoxLayout;
import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;
import de.priritor.yf_android.config.items.BooleanItem;
import de.priritor.yf_android.config.items.DependingItem;
import de.priritor.yf_android.config.items.ItemPlateLinear;
import de.priritor.yf_android.config.items.ItemPlateTCI;

public class FragmentBlockit extends BaseFragment implements DependingItem {
	/**
	 * Margin in pixels around each tab label and width of its spacers; the two colors are the tab
	 * background when selected and when not.
	 */
	private static final int LISTSELECTOR_MARGIN = 4;
	private static final int LISTSELECTOR_SELECTED = 0xffcccccc;
	private static final int LISTSELECTOR_UNSELECTED = 0xff888888;

	ItemPlateTCI ip_switches;
	BooleanItem bi_dns, bi_ip;
	
	LinearLayout blocklistContainer;
		/**
		 * Index of the table shown: 0 for the domain name list, 1 for the network list; it starts
		 * at 0, so the domain list shows first.
		 */
		int blocklistContainerContent;
	EditableTableLayout etl_blocklist;
	EditableTableLayout etl_ipblocklist;
	ItemPlateLinear ip_lists;
	ItemPlateLinear ip_log;
	LogBoxLayout lbl;
	
	ConfigActivity ca;

	public FragmentBlockit() { this(null); }
	public FragmentBlockit(ConfigActivity ca) {
		super();
		this.ca = ca==null ? (ConfigActivity)getActivity() : ca;
	}

		/**
		 * Tabs in index order; tab i selects the table with the same number in
		 * updateBlocklistContainer.
		 */
		ListSelector[] listSelectors;

	/**
	 * Empties the layout's inner container, then appends the switch, list and log plates in that
	 * order.
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		rootView = (LinearLayout) inflater.inflate(R.layout.fragment_setting_blockit_new, container, false);
		((LinearLayout)rootView.findViewById(R.id.setting_blockit_new)).removeAllViews();
		drawEnablers();
		drawBlocklist();
		drawLogBoxLayout();
		return rootView;
	}

	void drawEnablers(){
		ip_switches = new ItemPlateTCI(ca, rootView, "CW_BlockIt");
		// The switch plate gets weight 0, while the list and log plates get 0.4 each of the
		// remaining space.
		rootView.addView(ip_switches.getView(), ip_switches.getLayoutParameters(0.0f));
		
		bi_dns = new BooleanItem(ca, Config.BLOCKIT_BY_FQDN, "BLOCKIT_enable_dns_blacklist");
		bi_dns.registerAsDependent(this);
		ip_switches.add(bi_dns);
		
		bi_ip = new BooleanItem(ca, Config.BLOCKIT_BY_DESTIP, "BLOCKIT_enable_ip_blacklist");
		bi_ip.registerAsDependent(this);
		ip_switches.add(bi_ip);
	}
	
		/**
		 * Copies both switch states to ca.ems. A NullPointerException from any reference, such as
		 * bi_ip before drawEnablers creates it, is caught and the copy stops; if it is thrown at
		 * the second line, the DNS value is already written.
		 */
		@Override public void updateVisibility() {
			super.updateVisibility();
			try{
			ca.ems.enable_dns_blacklist = bi_dns.s.isChecked();
			ca.ems.enable_ip_blacklist = bi_ip.s.isChecked();
			}catch(NullPointerException e){;}
		}

	void drawBlocklist(){
		ip_lists = new ItemPlateLinear(ca, rootView, null, true);
		rootView.addView(ip_lists.getView(), ip_lists.getLayoutParameters(0.4f));

		Context c = rootView.getContext();
		LinearLayout listSelector = new LinearLayout(c);
		listSelectors = new ListSelector [2];
		listSelectors[0] = new ListSelector(0, Xlate.get("BLOCKIT_title_blocked_domain_names"));
		listSelectors[1] = new ListSelector(1, Xlate.get("BLOCKIT_title_blocked_networks"));
		listSelector.addView(listSelectors[0].getAsView());
		listSelector.addView(listSelectors[1].getAsView());
		ip_lists.add(listSelector, ip_lists.makeLayoutParametersWide());
		
		blocklistContainer = new LinearLayout(c);
		// Weight 1 gives the container the plate's remaining space for the selected table.
		ip_lists.add(blocklistContainer, ip_lists.makeLayoutParametersBig(1f));

				// create the editable tables; updateBlocklistContainer shows the selected one
		etl_blocklist = new EditableTableLayout(c, ca.ems.dns_blacklist, null, R.style.PlateTextStyle, R.drawable.value_background);
		etl_blocklist.haveClearButton(true);
		etl_blocklist.haveEditButton(true);

		etl_ipblocklist = new EditableTableLayout(c, ca.ems.ip_blacklist, null, R.style.PlateTextStyle, R.drawable.value_background);
		etl_ipblocklist.haveClearButton(true);
		etl_ipblocklist.haveEditButton(true);

		updateBlocklistContainer();
	}
	
		/**
		 * Removes the old table, marks as selected only the tab whose index equals
		 * blocklistContainerContent, and adds the matching table filling the container. A value
		 * other than 0 or 1 leaves the container empty and no tab selected.
		 */
		void updateBlocklistContainer(){
			blocklistContainer.removeAllViews();
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
			int i;
			for(i=0; i<listSelectors.length; i++)
				listSelectors[i].setSelected(i==blocklistContainerContent);
			
			switch(blocklistContainerContent){
			case 0: blocklistContainer.addView(etl_blocklist, lp); break;
			case 1: blocklistContainer.addView(etl_ipblocklist, lp); break;
			}
		}
		
	void drawLogBoxLayout(){
		ip_log = new ItemPlateLinear(ca, rootView, "BLOCKIT_title_live_logs", true);
		rootView.addView(ip_log.getView(), ip_log.getLayoutParameters(0.4f));

		Context c = rootView.getContext();
		// The log box gets ca.ems and the DNS table, not the IP one; it is scrolled to its end
		// once added.
		lbl = new LogBoxLayout(c, ca.ems, etl_blocklist, R.style.PlateTextStyle, R.drawable.value_background);
		ip_log.add(lbl, ip_log.makeLayoutParametersBig());
		lbl.scrollToEnd();
	}

	/**
	 * A tab: an outer layout with margins around an inner layout whose background color shows the
	 * selection, holding the label between two fixed-width spacers.
	 */
	class ListSelector {
		final int index; final String text;
		LinearLayout ll;
		LinearLayout ill;
		TextView tv;
		
		ListSelector(final int PassedIndex, final String PassedText){
			index = PassedIndex;
			text = PassedText;
			
			Context c = rootView.getContext();
			ll = new LinearLayout(c);
			ill = new LinearLayout(c);
			LinearLayout.LayoutParams llp;
			
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
			llp.bottomMargin = llp.topMargin = llp.leftMargin = llp.rightMargin = LISTSELECTOR_MARGIN;
			Space sp1;
			sp1 = new Space(c);
			LinearLayout.LayoutParams spLP = new LinearLayout.LayoutParams(LISTSELECTOR_MARGIN, 0, 0.0f);
			ill.addView(sp1, spLP);
			tv = new TextView(c); tv.setText(text); tv.setTextAppearance(c, android.R.style.TextAppearance_Medium);
			ill.addView(tv, llp);
			Space sp2;
			sp2 = new Space(c);
			ill.addView(sp2, new LinearLayout.LayoutParams(LISTSELECTOR_MARGIN, 0, 0.0f));
			ill.setBackgroundColor(LISTSELECTOR_UNSELECTED);
			
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
			llp.bottomMargin = llp.topMargin = llp.leftMargin = llp.rightMargin = LISTSELECTOR_MARGIN;
			ll.addView(ill, llp);
			
			// A click anywhere in the outer layout selects this tab's index and rebuilds the
			// container.
			ll.setOnClickListener(new View.OnClickListener() { @Override public void onClick(final View v) {
				blocklistContainerContent = index;
				updateBlocklistContainer();
			}});
		}
		
		View getAsView(){ return ll; }
		
		void setSelected(boolean b){
			if(b) ill.setBackgroundColor(LISTSELECTOR_SELECTED);
			else  ill.setBackgroundColor(LISTSELECTOR_UNSELECTED);
		}
	}
}
