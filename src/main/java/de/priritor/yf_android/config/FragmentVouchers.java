/*
 * Builds a voucher-management screen whose layout depends on the level passed in. LEVEL_INDEX
 * gives an overview plate with a code field, add, update and clean-up buttons, plus a table of
 * per-level counts. Any other level shows one plate per voucher group name, with codes grouped
 * under expiry-date checkboxes and send and remove buttons. A single Vouchers object is fetched in
 * the constructor with this fragment passed along, drives update(), and is released in onDestroy.
 * Counting and server calls run through TimeOuterFirer.fire, and results return to widgets via
 * runOnUiThread.
 */
package de.priritor.yf_android.config;

import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.priritor.TimeOuterFirer;
import de.priritor.ems.VoucherCode;
import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;
import de.priritor.yf_android.config.items.ItemPlateLinear;
import de.priritor.yf_android.config.items.ItemPlateTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FragmentVouchers extends BaseFragment implements Updateable {
	
	/**
	 * Text colours chosen by VoucherGroupEntry.update from a voucher's status; each is a colour
	 * int passed straight to setTextColor.
	 */
	static final int COLOR_EXPIRED = -4194112;
	static final int COLOR_INVALID = -65536;
	static final int COLOR_USED = -4145152;
	static final int COLOR_VALID = -16711936;
	/**
	 * Width in pixels of the Space placed before each entry checkbox, so entries sit indented
	 * under their date checkbox.
	 */
	static final int INDENT = 50;
	
	final ConfigActivity ca;
	
	/**
	 * Decides which layout, save/restore path and update path the fragment uses; LEVEL_INDEX means
	 * overview, anything else means a per-level list.
	 */
	final Shop.Level level;
	
	final Vouchers vouchers;
	
	EditText et_code;
	Button b_add, b_update, b_clear, b_sendsel, b_remove;
	ItemPlateTable ip, ip2;
	
	/**
	 * Count cells of the overview table, keyed by a one-letter column prefix (T, A, U, I, E) plus
	 * the level's string form. Only makeRow(Level) fills it, so in level mode it stays empty.
	 */
	final HashMap<String, TextView> numbersInTable = new HashMap<String, TextView>(25);
	
	/**
	 * A null ca falls back to getActivity(). The same vouchers instance then serves every callback
	 * until onDestroy unregisters this fragment.
	 */
	public FragmentVouchers(ConfigActivity ca, Shop.Level level) {
		super();
		if (ca == null)
			ca = (ConfigActivity)getActivity();
		this.ca = ca;
		this.level = level;
		
		vouchers = Vouchers.getVouchers(ca, this);
	}

	/**
	 * Argument-free form for framework re-creation; it always builds the overview.
	 */
	public FragmentVouchers() {
		this(null, Shop.Level.LEVEL_INDEX);
	}
	
	/**
	 * One listener is shared by every button and dispatches on view identity. Buttons of the other
	 * mode stay null and never match.
	 */
	class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (view == b_add)
				onClickAdd();
			else if (view == b_update)
				onClickUpdate();
			else if (view == b_clear)
				onClickCleanup();
			else if (view == b_sendsel)
				onClickSendSel();
			else if (view == b_remove)
				onClickRemove();
		}
	}
	
	class VoucherGroupOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		final VoucherGroup vg;
		VoucherGroupOnCheckedChangeListener(VoucherGroup vg) {
			this.vg = vg;
		}
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			// When a date checkbox is checked and none of its entries is, the first unchecked
			// status-1 entry is checked. Example: entries with status 2, 1, 1 pick the second. If
			// no such entry exists, the date box is unchecked again, which re-enters this listener
			// on the clearing branch.
			if (isChecked == true) {
				VoucherGroupEntry first = null;
				boolean anyChecked = false;
				for (VoucherGroupEntry li : vg.list) {
					if (li.cb.isChecked() == false) {
						if (first == null && li.v.status == 1)
							first = li;
					} else {
						anyChecked = true;
						break;
					}
				}
				/* only pick an entry if none is checked yet */
				if (!anyChecked) {
					if (first == null)
						vg.cb.setChecked(false);
					else {
						first.cb.setChecked(true);
					}
				}
			} else {
				// Unchecking the date box clears every entry. Each entry listener then finds the
				// date box already off, so setChecked(false) changes nothing.
				for (VoucherGroupEntry li : vg.list) {
					if (li.cb.isChecked() == true)
						li.cb.setChecked(false);
				}
			}
			// Entry listeners never call this directly; they reach it only when they flip the date
			// checkbox, which runs this listener.
			updateSendSelectedButton();
		}
	}
	
	class VoucherGroupEntryOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		final VoucherGroup vg;
		final VoucherGroupEntry vge;
		VoucherGroupEntryOnCheckedChangeListener(VoucherGroup vg, VoucherGroupEntry vge) {
			this.vg = vg;
			this.vge = vge;
		}
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			// Checking any entry checks its date box. Unchecking the last checked entry unchecks
			// it, and that runs the group listener, which updates the buttons.
			if (isChecked == true)
				vg.cb.setChecked(true);
			else {
				boolean off = true;
				for (VoucherGroupEntry li : vg.list) {
					if (li.cb.isChecked() == true) {
						off = false;
						break;
					}
				}
				if (off)
					vg.cb.setChecked(false);
			}
		}
	}
	
	/**
	 * One voucher code shown as an indented checkbox row. cb and ll exist only after makeTableRow,
	 * and update relies on cb being set.
	 */
	class VoucherGroupEntry implements Comparable<VoucherGroupEntry> {
		final VoucherCode v;
		CheckBox cb;
		LinearLayout ll;
		VoucherGroupEntry(VoucherCode v) {
			super();
			this.v = v;
		}

		/**
		 * Returns the already built row on repeated calls, so each entry has one layout and one
		 * listener.
		 */
		LinearLayout makeTableRow(ConfigActivity ca, VoucherGroup vg) {
			if (ll != null)
				return ll;
			ll = new LinearLayout(ca);
			Space space = new Space(ca);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(INDENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ll.addView(space, lp);

			cb = makeCheckBox();
			cb.setOnCheckedChangeListener(new VoucherGroupEntryOnCheckedChangeListener(vg, this));
			cb.setText(v.code);
			ll.addView(cb);
			
			update();
			
			return ll;
		}
		
		/**
		 * Maps status to colour and clickability. Only status 1 stays clickable; any status
		 * outside 1–5 uses the theme text colour. setClickable blocks only user taps, so code can
		 * still check an unavailable entry.
		 */
		void update() {
			int color;
			boolean clickable = true;
			switch (v.status) {
			case 1:
				color = COLOR_VALID;
				break;
			case 2:
				color = COLOR_USED;
				clickable = false;
				break;
			case 3:
			case 4:
				color = COLOR_INVALID;
				clickable = false;
				break;
			case 5:
				color = COLOR_EXPIRED;
				clickable = false;
				break;
			default:
				color = ca.getResources().getColor(R.color.text_color);
				clickable = false;
				break;
			}
			cb.setTextColor(color);
			cb.setClickable(clickable);
			
			if (clickable == false)
				cb.setButtonDrawable(R.drawable.checkbox_unavailable);
			else
				cb.setButtonDrawable(R.drawable.checkbox);
		}
		
		/**
		 * Ordering is delegated entirely to VoucherCode.compareTo.
		 */
		public int compareTo(VoucherGroupEntry other) {
			return v.compareTo(other.v);
		}
	}
	
	/**
	 * Entries of one group-name plate that share an expiry date, headed by one date checkbox.
	 */
	class VoucherGroup {
		final Date expiryDate;
		final List<VoucherGroupEntry> list;
		CheckBox cb;
		ItemPlateLinear ipl;
		List<LinearLayout> tre;
		
		VoucherGroup(Date expiryDate, List<VoucherCode> vouchers) {
			this(expiryDate);
			for (VoucherCode v : vouchers)
				list.add(new VoucherGroupEntry(v));
		}
		
		VoucherGroup(Date expiryDate) {
			this.expiryDate = expiryDate;
			this.list = new ArrayList<VoucherGroupEntry>();
		}

		void addVoucherCode(VoucherCode vc) {
			VoucherGroupEntry e = new VoucherGroupEntry(vc);
			list.add(e);
		}
		
		/**
		 * Call once, after every entry has been added. It creates the date checkbox, then the
		 * entry rows in list order (kept in tre), and finally applies statuses.
		 */
		void addToTable(ItemPlateLinear ipl, ConfigActivity ca) {
			this.ipl = ipl;
			
			cb = makeCheckBox();
			cb.setOnCheckedChangeListener(new VoucherGroupOnCheckedChangeListener(this));
			// The expiry date is handed to the translated "VP_EXPIRY" text as its argument.
			cb.setText(Xlate.get("VP_EXPIRY", expiryDate));
			ipl.add(cb, ipl.makeLayoutParameters());

			tre = new ArrayList<LinearLayout>();
			for (VoucherGroupEntry l : list) {
				LinearLayout tr = l.makeTableRow(ca, this);
				tre.add(tr);
				ipl.add(tr, ipl.makeLayoutParameters());
			}
			
			update();
		}
		
		/**
		 * Entries whose voucher no longer exists in vouchers are hidden (GONE) and removed through
		 * the iterator. Removing through the iterator avoids a ConcurrentModificationException.
		 * The date checkbox stays clickable only while some remaining entry has status 1. The date
		 * row itself stays visible even when the list empties.
		 */
		void update() {
			Iterator<VoucherGroupEntry> iterator = list.iterator();
			boolean existentValid = false;

			while (iterator.hasNext()) {
				VoucherGroupEntry li = iterator.next();
				if (vouchers.existent(li.v) == false) {
					li.ll.setVisibility(View.GONE);
					iterator.remove();
					continue;
				}
				li.update();
				if (li.v.status == 1)
					existentValid = true;
			}

			cb.setClickable(existentValid);
			if (existentValid == false)
				cb.setButtonDrawable(R.drawable.checkbox_unavailable);
			else
				cb.setButtonDrawable(R.drawable.checkbox);
		}
	}
	
	/**
	 * Every date group across all plates of this level, in creation order. Save, restore, update,
	 * send and remove all walk it.
	 */
	final List<VoucherGroup> voucherGroups = new ArrayList<VoucherGroup>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void updateVisibility() {
		super.updateVisibility();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		vouchers.unregisterUpdateable(this, true);
	}
	
	/**
	 * makeContent must run before restoreState, because restoring writes into et_code or entry
	 * checkboxes built there.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		init();
		
		rootView = (LinearLayout)inflater.inflate(R.layout.plates, container, false);
		makeContent();

		restoreState(savedInstanceState);
		
		return rootView;
	}
	
	@Override
	public void onDestroyView ()
	{
		super.onDestroyView ();
	}
	
	protected void init() {
	}
	
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Only stores state when the framework actually supplies a bundle.
		if (savedInstanceState != null)
			storeState(savedInstanceState);
	}
	
	void storeState(final Bundle savedInstanceState) {
		// A NullPointerException, such as a view never built, leaves the bundle without this
		// fragment's state instead of failing the save.
		try {
		switch (level) {
		case LEVEL_INDEX:
			storeStateOverview(savedInstanceState);
			break;
		default:
			storeStateLevel(savedInstanceState);
			break;
		}
		} catch (NullPointerException npe) {
			// ignored
		}
	}
	
	void storeStateOverview(final Bundle savedInstanceState) {
		String code = et_code.getText().toString();
		savedInstanceState.putString("et_code", code);
	}
	
	/**
	 * Saves codes, not positions, under a key made from the level's ordinal, for example
	 * "2_checked"; restoreStateLevel reads the same key. A checked code appears once per checked
	 * entry, so duplicates are possible.
	 */
	void storeStateLevel(final Bundle savedInstanceState) {
		ArrayList<String> checked = new ArrayList<String>();
		for (Iterator<VoucherGroup> iter = voucherGroups.iterator(); iter.hasNext(); ) {
			VoucherGroup vg = iter.next();
			for (VoucherGroupEntry li : vg.list) {
				if (li.cb.isChecked() == true)
					checked.add(li.v.code);
			}
		}
		savedInstanceState.putStringArrayList(level.ordinal() + "_checked", checked);
	}

	void restoreState(final Bundle savedInstanceState) {
		if (savedInstanceState == null)
			return;
		
		switch (level) {
		case LEVEL_INDEX:
			restoreStateOverview(savedInstanceState);
			break;
		default:
			restoreStateLevel(savedInstanceState);
			break;
		}
	}
	
	void restoreStateOverview(final Bundle savedInstanceState) {
		String s = savedInstanceState.getString("et_code");
		if (s != null)
			et_code.setText(s);
	}
	
	/**
	 * Checks each entry whose code is in the saved set, so all entries sharing a code get checked.
	 * Each setChecked fires the entry listener, which checks the date box and, through it, enables
	 * the buttons.
	 */
	void restoreStateLevel(final Bundle savedInstanceState) {
		ArrayList<String> al = savedInstanceState.getStringArrayList(level.ordinal() + "_checked");
		Set<String> checked;
		if (al != null)
			checked = new HashSet<String>(al);
		else
			checked = new HashSet<String>();
		if (al != null) {
			for (Iterator<VoucherGroup> iter = voucherGroups.iterator(); iter.hasNext(); ) {
				VoucherGroup vg = iter.next();
				for (VoucherGroupEntry li : vg.list) {
					if (checked.contains(li.v.code) == true)
						li.cb.setChecked(true);
				}
			}
		}
	}
	
	void makeContent() {
		switch (level) {
		case LEVEL_INDEX:
			makeContentOverview();
			break;
		default:
			makeContentLevel();
			break;
		}
	}
	
	/**
	 * Three helpers that differ only in width: MATCH_PARENT, WRAP_CONTENT, and 0. Width 0 lets
	 * weight alone divide the row.
	 */
	TableRow.LayoutParams makeLayoutParametersWide(float weight) {
		return new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT, weight);
	}

	TableRow.LayoutParams makeLayoutParameters(float weight) {
		return new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT, weight);
	}

	TableRow.LayoutParams makeLayoutParameters0(float weight) {
		return new TableRow.LayoutParams(
				0,
				TableRow.LayoutParams.WRAP_CONTENT, weight);
	}

	/**
	 * Column 0 (text field) stretches and shrinks while column 1 (Add button) keeps its width.
	 * Update and Clean-up span both columns.
	 */
	void makeContentOverview() {
		final int stretchableColumn = 0;
		TableRow.LayoutParams lp;
		
		ip = new ItemPlateTable(ca, rootView, "VP_Manage");
		rootView.addView(ip.getView(), ip.getLayoutParameters());
		
		TableLayout plateTable = ip.getTableLayout();
		plateTable.setColumnStretchable(stretchableColumn, true);
		plateTable.setColumnShrinkable(stretchableColumn, true);
		plateTable.setColumnStretchable(1, false);
		plateTable.setColumnShrinkable(1, false);
		
		TableRow tr;
		tr = new TableRow(ca);
		ip.add(tr, ip.makeLayoutParametersWide());
		
		et_code = new EditText(ca);
		et_code.setTextAppearance(ca, R.style.EditTextStyleLarge);
		// Asks the keyboard for capitals without suggestions; onClickAdd still uppercases the text
		// itself.
		et_code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		et_code.setSingleLine();
		lp = makeLayoutParametersWide(1.0f);
		tr.addView(et_code, lp);

		View.OnTouchListener otl = new OnTouchListenerOpticalFeedback();
		MyOnClickListener listener = new MyOnClickListener();
		
		b_add = (Button)ca.getLayoutInflater().inflate(R.layout.button_large_font, null, false);
		b_add.setOnTouchListener(otl);
		b_add.setOnClickListener(listener);
		b_add.setText(Xlate.get("VP_B_Add"));
		lp = makeLayoutParameters(1.0f);
		tr.addView(b_add, lp);
		
		tr = new TableRow(ca);
		ip.add(tr, ip.makeLayoutParametersWide());

		b_update = (Button)ca.getLayoutInflater().inflate(R.layout.button_large_font, null, false);
		b_update.setOnTouchListener(otl);
		b_update.setOnClickListener(listener);
		b_update.setText(Xlate.get("VP_B_Update"));
		lp = makeLayoutParametersWide(1.0f);
		lp.span = 2;
		tr.addView(b_update, lp);
		
		tr = new TableRow(ca);
		ip.add(tr, ip.makeLayoutParametersWide());

		b_clear = (Button)ca.getLayoutInflater().inflate(R.layout.button_large_font, null, false);
		b_clear.setOnTouchListener(otl);
		b_clear.setOnClickListener(listener);
		b_clear.setText(Xlate.get("VP_B_Clean_Up"));
		lp = makeLayoutParametersWide(1.0f);
		lp.span = 2;
		tr.addView(b_clear, lp);
		
		
		
		/* plate 2 */
		
		ip2 = new ItemPlateTable(ca, rootView, "VP_Managed_vouchers");
		
		// All six columns may stretch and shrink. Every cell has width 0, so the weights set in
		// makeRow decide the widths.
		TableLayout plateTable2 = ip2.getTableLayout();
		plateTable2.setColumnStretchable(0, true);
		plateTable2.setColumnShrinkable(0, true);
		plateTable2.setColumnStretchable(1, true);
		plateTable2.setColumnShrinkable(1, true);
		plateTable2.setColumnStretchable(2, true);
		plateTable2.setColumnShrinkable(2, true);
		plateTable2.setColumnStretchable(3, true);
		plateTable2.setColumnShrinkable(3, true);
		plateTable2.setColumnStretchable(4, true);
		plateTable2.setColumnShrinkable(4, true);
		plateTable2.setColumnStretchable(5, true);
		plateTable2.setColumnShrinkable(5, true);
		
		/* add gap */
	    LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(/*w*/ LinearLayout.LayoutParams.MATCH_PARENT, /*h*/ LinearLayout.LayoutParams.WRAP_CONTENT);
	    llparams.setMargins(0, 2, 0, 2);
		// A 2-pixel top and bottom margin separates the counts plate from the plate above.
		rootView.addView(ip2.getView(), llparams);
		
		TextView h0 = new TextView(ca);
		h0.setTextAppearance(ca, R.style.PlateTextStyle);
		h0.setText("#");
		h0.setSingleLine();
		TextView h1 = new TextView(ca);
		h1.setTextAppearance(ca, R.style.PlateTextStyle);
		h1.setText(Xlate.get("VPTM_CTL_VALID"));
		h1.setSingleLine();
		TextView h2 = new TextView(ca);
		h2.setTextAppearance(ca, R.style.PlateTextStyle);
		h2.setText(Xlate.get("VPTM_CTL_USED"));
		h2.setSingleLine();
		TextView h3 = new TextView(ca);
		h3.setTextAppearance(ca, R.style.PlateTextStyle);
		h3.setText(Xlate.get("VPTM_CTL_INVALID"));
		h3.setSingleLine();
		TextView h4 = new TextView(ca);
		h4.setTextAppearance(ca, R.style.PlateTextStyle);
		h4.setText(Xlate.get("VPTM_CTL_EXPIRED"));
		h4.setSingleLine();
		
		// The header row uses LEVEL_INDEX only for its background colour, with an empty Space in
		// the title column. The label order #, valid, used, invalid, expired matches the T, A, U,
		// I, E cells below.
		plateTable2.addView(makeRow(new Space(ca), h0, h1, h2, h3, h4, Shop.Level.LEVEL_INDEX));
		
		plateTable2.addView(makeRow(Shop.Level.LEVEL_MOBILE));
		plateTable2.addView(makeRow(Shop.Level.LEVEL_MOBILEPLUS));
		plateTable2.addView(makeRow(Shop.Level.LEVEL_BASIC));
		plateTable2.addView(makeRow(Shop.Level.LEVEL_ENHANCED));
		plateTable2.addView(makeRow(Shop.Level.LEVEL_TOTAL));
		
		// Fills the count cells right after they are registered in numbersInTable.
		updateNumbersInTable();
	}
	
	/**
	 * Builds a title cell from the level's translated name and five empty count cells. The cells
	 * are registered for _updateNumbersInTable to write into later.
	 */
	TableRow makeRow(Shop.Level level) {
		TextView h0 = new TextView(ca);
		h0.setTextAppearance(ca, R.style.PlateTextStyle);
		h0.setText(Xlate.get(Shop.leveltitlemap.get(level)));
		h0.setSingleLine();
		TextView h1 = new TextView(ca);
		h1.setTextAppearance(ca, R.style.PlateTextStyle);
		h1.setSingleLine();
		numbersInTable.put("T" + level, h1);
		TextView h2 = new TextView(ca);
		h2.setTextAppearance(ca, R.style.PlateTextStyle);
		h2.setSingleLine();
		numbersInTable.put("A" + level, h2);
		TextView h3 = new TextView(ca);
		h3.setTextAppearance(ca, R.style.PlateTextStyle);
		h3.setSingleLine();
		numbersInTable.put("U" + level, h3);
		TextView h4 = new TextView(ca);
		h4.setTextAppearance(ca, R.style.PlateTextStyle);
		h4.setSingleLine();
		numbersInTable.put("I" + level, h4);
		TextView h5 = new TextView(ca);
		h5.setTextAppearance(ca, R.style.PlateTextStyle);
		h5.setSingleLine();
		numbersInTable.put("E" + level, h5);
		
		return makeRow(h0, h1, h2, h3, h4, h5, level);
	}
	
	/**
	 * Background colour comes from Shop.makeColor(level, 0x70, 0xf0). Column 0 has weight 4 and
	 * the rest weight 1, so the title takes 4/9 of the width; for a 900-pixel row that is about
	 * 400 pixels, minus margins.
	 */
	TableRow makeRow(View h0, View h1, View h2, View h3, View h4, View h5, Shop.Level level) {
		TableRow.LayoutParams lp;
		TableRow tr = new TableRow(ca);
		
		int bg = Shop.makeColor(level, 0x70, 0xf0);
		
		lp = makeLayoutParameters0(4.0f);
		lp.setMargins(2, 2, 2, 2);
		lp.column = 0;
		h0.setBackgroundColor(bg);
		tr.addView(h0, lp);
		lp = makeLayoutParameters0(1.0f);
		lp.setMargins(2, 2, 2, 2);
		lp.column = 1;
		h1.setBackgroundColor(bg);
		tr.addView(h1, lp);
		lp = makeLayoutParameters0(1.0f);
		lp.setMargins(2, 2, 2, 2);
		lp.column = 2;
		h2.setBackgroundColor(bg);
		tr.addView(h2, lp);
		lp = makeLayoutParameters0(1.0f);
		lp.setMargins(2, 2, 2, 2);
		lp.column = 3;
		h3.setBackgroundColor(bg);
		tr.addView(h3, lp);
		lp = makeLayoutParameters0(1.0f);
		lp.setMargins(2, 2, 2, 2);
		lp.column = 4;
		h4.setBackgroundColor(bg);
		tr.addView(h4, lp);
		lp = makeLayoutParameters0(1.0f);
		lp.setMargins(2, 2, 2, 2);
		lp.column = 5;
		h5.setBackgroundColor(bg);
		tr.addView(h5, lp);
		
		return tr;
	}
	
	/**
	 * Counting runs off the UI thread. Each level's results are posted back separately, so rows
	 * can refresh one at a time.
	 */
	void updateNumbersInTable() {
		TimeOuterFirer.fire(new Runnable() {
			public void run() {
				_updateNumbersInTable(Shop.Level.LEVEL_MOBILE);
				_updateNumbersInTable(Shop.Level.LEVEL_MOBILEPLUS);
				_updateNumbersInTable(Shop.Level.LEVEL_BASIC);
				_updateNumbersInTable(Shop.Level.LEVEL_ENHANCED);
				_updateNumbersInTable(Shop.Level.LEVEL_TOTAL);
			}
		});
	}
	
	/**
	 * Total here is the sum of the four shown counts. Status 4 is not counted, unlike the
	 * count(mn, -1) used for group summaries. Values are captured as finals on the worker thread
	 * and written on the UI thread. Missing cells are skipped, so a call in level mode changes
	 * nothing.
	 */
	void _updateNumbersInTable(final Shop.Level level) {
		final int valid = vouchers.count(level, 1);
		final int used = vouchers.count(level, 2);
		final int invalid = vouchers.count(level, 3);
		final int expired = vouchers.count(level, 5);
		final int total = valid + used + invalid + expired;
		ca.runOnUiThread(new Runnable() {
			public void run() {
				TextView tv;
				tv = numbersInTable.get("T" + level);
				if (tv != null)
					tv.setText(Integer.toString(total));
				tv = numbersInTable.get("A" + level);
				if (tv != null)
					tv.setText(Integer.toString(valid));
				tv = numbersInTable.get("U" + level);
				if (tv != null)
					tv.setText(Integer.toString(used));
				tv = numbersInTable.get("I" + level);
				if (tv != null)
					tv.setText(Integer.toString(invalid));
				tv = numbersInTable.get("E" + level);
				if (tv != null)
					tv.setText(Integer.toString(expired));
			}
		});
	}

	/**
	 * Send and remove start disabled until a date checkbox is checked. One plate is appended per
	 * name from groupNamesFromLevel, each with a 2-pixel top and bottom margin.
	 */
	void makeContentLevel() {
		View.OnTouchListener otl;
		MyOnClickListener listener;
		
		final String title = Shop.leveltitlemap.get(level);
		
		ip = new ItemPlateTable(ca, rootView, title);
		rootView.addView(ip.getView(), ip.getLayoutParameters());
		
		TableLayout plateTable = ip.getTableLayout();
		final int stretchableColumn = 0;
		plateTable.setColumnStretchable(stretchableColumn, true);
		plateTable.setColumnShrinkable(stretchableColumn, true);
		plateTable.setColumnStretchable(1, false);
		plateTable.setColumnShrinkable(1, false);

		otl = new OnTouchListenerOpticalFeedback();
		listener = new MyOnClickListener();
		
		// The inflated layout must produce a MyButton, or this cast throws.
		b_sendsel = (MyButton)ca.getLayoutInflater().inflate(R.layout.button_large_font, null, false);
		b_sendsel.setOnTouchListener(otl);
		b_sendsel.setOnClickListener(listener);
		b_sendsel.setText(Xlate.get("VP_B_Send_Sel"));
		b_sendsel.setEnabled(false);

		b_remove = (MyButton)ca.getLayoutInflater().inflate(R.layout.button_large_font, null, false);
		b_remove.setOnTouchListener(otl);
		b_remove.setOnClickListener(listener);
		b_remove.setText(Xlate.get("VP_B_Remove"));
		b_remove.setEnabled(false);
		
		TableRow tr;
		tr = new TableRow(ca);
		ip.add(tr, ip.makeLayoutParametersWide());
		
		TableRow.LayoutParams lp;
		
		lp = makeLayoutParameters(0.5f);
		lp.rightMargin = 2;
		tr.addView(b_sendsel, lp);
		
		lp = makeLayoutParameters(0.5f);
		lp.leftMargin = 2;
		tr.addView(b_remove, lp);
		
		for (String mn : vouchers.groupNamesFromLevel(level)) {
			ItemPlateLinear pl = makeItemPlateForVoucherGroup(mn);
			LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(/*w*/ LinearLayout.LayoutParams.MATCH_PARENT, /*h*/ LinearLayout.LayoutParams.WRAP_CONTENT);
		    llparams.setMargins(0, 2, 0, 2);
			rootView.addView(pl.getView(), llparams);
		}
	}
	
	/**
	 * Adds a name heading and an HTML summary built from the translated "VP_SUMMARY" text and five
	 * counts. It then buckets the name's vouchers by expiry date into VoucherGroups.
	 */
	ItemPlateLinear makeItemPlateForVoucherGroup(String mn) {
		TextView tv;
		LinearLayout.LayoutParams llparams;
		
		ItemPlateLinear pl = new ItemPlateLinear(ca, rootView, null);
		
		tv = new TextView(ca);
		tv.setTextAppearance(ca, R.style.PlateTextStyle);
		tv.setText(mn);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setSingleLine();
		pl.add(tv, pl.getLayoutParameters());
		
		int total = vouchers.count(mn, -1);
		int valid = vouchers.count(mn, 1);
		int used = vouchers.count(mn, 2);
		int invalid = vouchers.count(mn, 3);
		int expired = vouchers.count(mn, 5);
		Spanned ztext = Html.fromHtml(Xlate.get("VP_SUMMARY",
				total,
				valid,
				used,
				invalid,
				expired));
		tv = new TextView(ca);
		tv.setTextAppearance(ca, R.style.PlateTextStyle);
		tv.setText(ztext);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setSingleLine();
		llparams = pl.makeLayoutParametersWide();
		pl.add(tv, llparams);
		
		/* find expirydates */
		List<VoucherCode> l = vouchers.getVouchersFromGroupName(mn);
		HashMap<Date, VoucherGroup> vouchersByExpirydate = new HashMap<Date, VoucherGroup>();
		for (VoucherCode v : l) {
			// v.date is in seconds and Date wants milliseconds. For example, 86400 becomes
			// Date(86400000L), one day after the epoch.
			Date date = new Date(v.date * 1000L);
			VoucherGroup vg = vouchersByExpirydate.get(date);
			if (vg == null) {
				vg = new VoucherGroup(date);
				vouchersByExpirydate.put(date, vg); 
				// Groups enter voucherGroups in the order their dates first appear, which can
				// differ from the sorted display order below.
				voucherGroups.add(vg);
			}
			vg.addVoucherCode(v);
		}
		List<Date> keys = new ArrayList<Date>(vouchersByExpirydate.keySet());
		// Dates are sorted ascending, so date groups appear earliest first.
		Collections.sort(keys);
		for (Date k : keys) {
			System.out.println(">>> " + k);
			VoucherGroup vg = vouchersByExpirydate.get(k);
			vg.addToTable(pl, ca);
		}
		
		return pl;
	}

	CheckBox makeCheckBox() {
		CheckBox cb;
		cb = new CheckBox(ca);
		cb.setButtonDrawable(R.drawable.checkbox);
		cb.setTextAppearance(ca, R.style.PlateTextStyle);
		// Adds 10 dp of left padding converted to pixels and rounded. At density 2.0, 10*2+0.5 =
		// 20.5 truncates to 20; at 1.5 it gives 15.
		float scale = ca.getResources().getDisplayMetrics().density;
        cb.setPadding(cb.getPaddingLeft() + (int) (10.0f * scale + 0.5f),
                      cb.getPaddingTop(),
                      cb.getPaddingRight(),
                      cb.getPaddingBottom());
        return cb;
	}
	
	/**
	 * Enables Send only when some date box is checked and ca.ems.c is non-null; Remove needs only
	 * the checked box. The null checks cover overview mode, where neither button exists.
	 */
	void updateSendSelectedButton() {
		boolean selected = false;
		for (final VoucherGroup vg : voucherGroups) {
			if (vg.cb.isChecked() == true) {
				selected = true;
				break;
			}
		}
		if (b_sendsel != null)
			b_sendsel.setEnabled(selected && ca.ems.c != null);
		if (b_remove != null)
			b_remove.setEnabled(selected);
	}
	
	@Override
	public boolean shouldBeVisible() {
		// Overview is always visible, while a level fragment shows only if vouchers.count(level,
		// -1) is positive.
		boolean r;
		if (level == Shop.Level.LEVEL_INDEX)
			r = true;
		else
			r = vouchers.count(level, -1) > 0;
		return r;
	}
	
	/**
	 * Called through the Updateable interface; it routes to the mode built in makeContent.
	 */
	@Override
	public void update() {
		switch (level) {
		case LEVEL_INDEX:
			updateOverview();
			break;
		default:
			updateLevel();
			break;
		}
	}
	
	void updateOverview() {
		updateNumbersInTable();
	}
	
	/**
	 * Refreshes statuses and drops vanished entries within existing groups only; it builds no new
	 * rows or plates.
	 */
	void updateLevel() {
		for (final VoucherGroup vg : voucherGroups) {
			vg.update();
		}
	}
	
	/**
	 * Both helpers move the Vouchers call off the UI thread. The text is captured as a final so
	 * the Runnable can use it.
	 */
	void getCarnet(final String voctext) {
		TimeOuterFirer.fire(new Runnable() {
    		public void run() {
    			vouchers.getCarnet(voctext);
    		}
    	});
	}

	void addVoucher(final String voctext) {
		TimeOuterFirer.fire(new Runnable() {
    		public void run() {
    			vouchers.addVoucher(voctext);
    		}
    	});
	}

	/**
	 * The text is uppercased and trimmed, then its length picks the action. Example: " abcd123456
	 * " becomes "ABCD123456", length 10, which goes to addVoucher; length 12 fetches a carnet, and
	 * any other length shows an invalid-code toast.
	 */
	void onClickAdd() {
		String thecode = et_code.getText().toString().toUpperCase().trim();
		int len = thecode.length();
		if (len == 12)
			/* carnet */
			getCarnet(thecode);
		else
		if (len == 10)
			/* one code */
			addVoucher(thecode);
		else
			vouchers._showToast(Xlate.get("VP_S_InvalidCode"));
	}

	private void onClickUpdate() {
		// Returns early on an empty VM_CODE list. Otherwise it copies the codes while holding the
		// list's monitor, so writers using the same lock cannot change it mid-loop.
		// vouchers.update then runs on the calling thread.
		List<VoucherCode> l = ca.ems.newConfig.get(Config.VM_CODE);
		if (l.isEmpty())
			return;
		List<String> codes = new ArrayList<String>();
		synchronized (l) {
			for (VoucherCode vc : l)
				codes.add(vc.getCode());
		}
		vouchers.update(codes);
	}

	private void onClickCleanup() {
		vouchers.cleanup();
	}

	private void onClickSendSel() {
		// Collects only checked entries whose type equals levelToType(level). Nothing is sent when
		// none qualify. The list is built on the UI thread and only the send runs in the
		// background.
		char type = vouchers.levelToType(level);
		final List<VoucherCode> sendThese = new ArrayList<VoucherCode>();
		
		for (final VoucherGroup vg : voucherGroups) {
			for (final VoucherGroupEntry li : vg.list) {
				if (li.cb.isChecked())
					if (type == li.v.type)
						sendThese.add(li.v);
			}
		}
		
		if (sendThese.isEmpty()) {
			return;
		}
		
		TimeOuterFirer.fire(new Runnable() {
    		@Override
    		public void run() {
    			vouchers.sendTheseVouchers(sendThese);
    		}
		});
	}
	
	private void onClickRemove() {
		// Uses the same selection rule as sending: checked entries of this level's type, skipped
		// when empty, removed off the UI thread.
		final char type = vouchers.levelToType(level);
		final List<VoucherCode> removeThese = new ArrayList<VoucherCode>();
		
		for (final VoucherGroup vg : voucherGroups) {
			for (final VoucherGroupEntry li : vg.list) {
				if (li.cb.isChecked())
					if (type == li.v.type)
						removeThese.add(li.v);
			}
		}
		
		if (removeThese.isEmpty()) {
			return;
		}
		
		TimeOuterFirer.fire(new Runnable() {
    		@Override
    		public void run() {
    			vouchers.removeTheseVouchers(removeThese);
    		}
		});
	}

}
