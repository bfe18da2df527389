package de.priritor.yf_android.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.ServerCriterion;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;
import de.priritor.yf_android.ViewIdGenerator;

/**
 * Builds one seek bar per server criterion at runtime, under a header row labelled Require, Don't
 * Care, Refuse.
 */
public class SDF_ServerPrefs extends SettingFragment {

	/**
	 * Connects one seek bar to one criterion and saves to the database on every change, not only
	 * when editing ends.
	 */
	static class Watcher implements SeekBar.OnSeekBarChangeListener {
		static final int MAX_VALUE = 10, MIN_VALUE = 0;
		final SeekBar sb;
		final Config config;
		final ServerCriterion sc;

		public Watcher(SeekBar sb, Config config, ServerCriterion sc) {
			this.sb = sb;
			this.config = config;
			this.sc = sc;
			// Seeds the bar from the stored value when created; reloadConfig can also be called
			// later to resync it.
			reloadConfig();
		}

		// Displayed values run in the opposite order of the real values.
		public void reloadConfig() {
			sb.setMax(MAX_VALUE - MIN_VALUE);
			sb.setProgress(realToShown(sc.value));
		}

		// A SeekBar always counts from 0 to its maximum value, so the real
		// value is clamped and mirrored into that range.
		int realToShown(int real) {
			if (real > MAX_VALUE) {
				real = MAX_VALUE;
			}
			// Example: real 10 shows 0 (left, "Require"), real 0 shows 10 (right, "Refuse"); real
			// 15 clamps to 10 and shows 0.
			int shown = 0 + MAX_VALUE - (real < MIN_VALUE ? MIN_VALUE : real);
			return shown;
		}

		int shownToReal(int shown) {
			if (shown < MIN_VALUE) {
				shown = MIN_VALUE;
			}
			// The bar's own maximum is used, so a value set on the bar directly still maps back
			// inside 0..max.
			int max = sb.getMax();
			// Example with max 10: shown 3 gives real 7; shown 12 clamps to 10 and gives real 0.
			int real = 0 + max - (shown > max ? max : shown);
			return real;
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Fires for programmatic changes too, so the setProgress in reloadConfig writes the
			// loaded value straight back.
			if (seekBar == sb) {
				sc.value = shownToReal(progress);
				config.writeNonValuesToDatabase();
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	static class Rule {
		final TableLayout tl;
		TextView l;
		SeekBar sb;
		final ServerCriterion sc;
		final Config config;

		Rule(TableLayout tl, ServerCriterion sc, Config config) {
			this.tl = tl;
			this.sc = sc;
			this.config = config;
		}

		/**
		 * Columns line up with the header row: label in 1, empty column 2, bar spanning columns 3
		 * to 5 under the three headers.
		 */
		void layout() {
			Context context = tl.getContext();
			TableRow tr = new TableRow(context);

			// The criterion name. Functions like a label.
			l = new TextView(context);
			l.setTextAppearance(context, android.R.style.TextAppearance_Small);
			l.setText(Xlate.get(sc.name));
			l.setGravity(Gravity.RIGHT);
			// Views made in code get generated ids so they can be referred to and their state
			// restored.
			l.setId(ViewIdGenerator.generate());
			TableRow.LayoutParams l_lp = new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT, 40);
			l_lp.column = 1;
			tr.addView(l, l_lp);

			// Now the actual SeekBar.
			sb = new SeekBar(context);
			sb.setId(ViewIdGenerator.generate());
			TableRow.LayoutParams sb_lp = new TableRow.LayoutParams(
					TableRow.LayoutParams.MATCH_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT, 60);
			sb_lp.column = 3;  // column 2 stays empty
			sb_lp.span = 3;
			tr.addView(sb, sb_lp);
			sb.setOnSeekBarChangeListener(new Watcher(sb, config, sc));
			tl.addView(tr);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_setting_serverprefs,
				container, false);
		Intent serviceIntent = new Intent(getActivity(), EMS.class);
		getActivity().bindService(serviceIntent, mConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
		getActivity().startService(serviceIntent);
		return rootView;
	}

	@Override
	protected void whenBound() {
		Context context = rootView.getContext();

		// Main container: everything on this page is placed inside this
		// relative layout.
		RelativeLayout rl = (RelativeLayout) rootView
				.findViewById(R.id.setting_serverprefs_scrollpane);

		// Short explanation of what it's all about.
		// The text may contain HTML markup which Html.fromHtml parses,
		// generating the styled text for display.
		// This TextView is first child of 'rl'.
		TextView l = new TextView(context);
		l.setTextAppearance(context, android.R.style.TextAppearance_Small);
		l.setText(Html.fromHtml(Xlate.get("server_selection_explanation")));
		l.setId(ViewIdGenerator.generate());
		RelativeLayout.LayoutParams l_lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		l_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		l_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl.addView(l, l_lp);

		// Table for the seek bars. Second (and last) child of 'rl'.
		// -> First row of 'tl' is the header with text descriptions
		// -> Followed by a seek bar per server selection criterion
		TableLayout tl = new TableLayout(context);

		// The header row with descriptions
		TableRow tr = new TableRow(context);

		// Column 1: This table cell is just some white space for left margin
		// Column 2: Also just spacing between this and next column
		Space sp1 = new Space(context);
		TableRow.LayoutParams sp1_lp = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT, 35);
		sp1_lp.column = 1;
		tr.addView(sp1, sp1_lp);
		Space sp2 = new Space(context);
		// A fixed 20px width keeps a gap even when weights share out little space.
		TableRow.LayoutParams sp2_lp = new TableRow.LayoutParams(20,
				TableRow.LayoutParams.WRAP_CONTENT, 5);
		sp2_lp.column = 2;
		tr.addView(sp2, sp2_lp);

		// Column 3 is a label with the "Require" header text.
		TextView require = new TextView(context);
		require.setTextAppearance(context, android.R.style.TextAppearance_Small);
		require.setText(Xlate.get("CSS_Require"));
		require.setId(ViewIdGenerator.generate());
		require.setGravity(Gravity.LEFT);
		TableRow.LayoutParams require_lp = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT, 20);
		require_lp.column = 3;
		tr.addView(require, require_lp);
		// Column 4 is a label with the "Don't Care" header text.
		TextView dontcare = new TextView(context);
		dontcare.setTextAppearance(context, android.R.style.TextAppearance_Small);
		dontcare.setText(Xlate.get("CSS_DontCare"));
		dontcare.setId(ViewIdGenerator.generate());
		dontcare.setGravity(Gravity.CENTER);
		TableRow.LayoutParams dontcare_lp = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT, 20);
		dontcare_lp.column = 4;
		tr.addView(dontcare, dontcare_lp);
		// Column 5 is a label with the "Refuse" header text.
		TextView refuse = new TextView(context);
		refuse.setTextAppearance(context, android.R.style.TextAppearance_Small);
		refuse.setText(Xlate.get("CSS_Refuse"));
		refuse.setId(ViewIdGenerator.generate());
		refuse.setGravity(Gravity.RIGHT);
		TableRow.LayoutParams refuse_lp = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT, 20);
		refuse_lp.column = 5;
		tr.addView(refuse, refuse_lp);

		// Add header row to table.
		tl.addView(tr);

		// One row per server criterion.
		Config config = ems.newConfig;
		// The table holds one row per criterion in config order; an empty criterion list leaves
		// only the header row.
		for (ServerCriterion sc : config.get(Config.SERVER_CRITERION)) {
			Rule r = new Rule(tl, sc, config);
			r.layout();
		}

		// Finalize layout: the table goes below the explanation.
		RelativeLayout.LayoutParams tl_lp = new RelativeLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
		tl_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		tl_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// BELOW needs the explanation to have an id, so its setId call must come before this rule.
		tl_lp.addRule(RelativeLayout.BELOW, l.getId());
		rl.addView(tl, tl_lp);
	}
}
