package de.priritor.yf_android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import de.priritor.emsc.lang.Xlate;

/**
 * Horizontal bar: the row table on the left fills spare width (weight 1), the Add/Remove/Edit
 * button column on the right only takes what it needs (weight 0).
 */
public class EditableTableLayout extends LinearLayout {

	static final int MARGIN = 5;
	static final int COLOR_ENABLED = Color.BLACK;
	static final int COLOR_DISABLED = Color.GRAY;

	final LinearLayout ll;
	final TableLayout tl;
	final LinearLayout bl;

	final Button b_add;
	final Button b_remove;
	final Button b_edit;

	ListAdapter listadapter;
	/**
	 * Index of the highlighted row in tl, or -1 when no row is selected.
	 */
	int selectedIndex = -1;

	public interface ListAdapter {

		public int getSize();

		public TableRow getElementAt(int idx);

		public void addClicked();

		public void removeElementAt(int idx);

		public void editElementAt(int idx);

	}

	class MyOnClickListener implements View.OnClickListener {

		/**
		 * Position of this row when the table was last rebuilt; it goes stale once rows are added
		 * or removed.
		 */
		int index;

		MyOnClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {

			// Clear the previous highlight first; the child may be gone after a rebuild, hence the
			// null check.
			if (selectedIndex >= 0) {
				TableRow tr = (TableRow) tl.getChildAt(selectedIndex);
				if (tr != null)
					tr.setBackgroundColor(Color.WHITE);
			}
			// Clicking the highlighted row again toggles the selection off.
			if (selectedIndex == index) {
				selectedIndex = -1;
				nothingSelected();
			} else {
				selectedIndex = index;
				v.setBackgroundColor(Color.CYAN);
				somethingSelected();
			}
		}

	}

	public EditableTableLayout(Context context) {
		super(context);

		ll = new LinearLayout(context);
		LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1);
		addView(ll, ll_lp);

		tl = new TableLayout(context);
		LinearLayout.LayoutParams tl_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		tl_lp.bottomMargin = MARGIN;
		tl_lp.topMargin = MARGIN;
		tl_lp.leftMargin = MARGIN;
		tl_lp.rightMargin = MARGIN;
		ll.addView(tl, tl_lp);

		// bl not added yet, we'll add views to it first
		bl = new LinearLayout(context);
		bl.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp_bl = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0);

		b_add = new Button(context);
		b_add.setText(Xlate.get("BUTTON_ADD"));
		b_add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addClicked();
			}
		});
		bl.addView(b_add);

		b_remove = new Button(context);
		b_remove.setText(Xlate.get("BUTTON_REMOVE"));
		b_remove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				removeClicked();
			}
		});
		bl.addView(b_remove);

		b_edit = new Button(context);
		b_edit.setText(Xlate.get("BUTTON_EDIT"));
		b_edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editClicked();
			}
		});
		bl.addView(b_edit);

		addView(bl, lp_bl);

		// The frame is on by default and the Edit button is hidden; callers opt in through
		// haveEditButton(true).
		setFrameEnabled(true);
		haveEditButton(false);

		// Remove and Edit start greyed out, since there is no selection yet.
		nothingSelected();
	}

	public EditableTableLayout(Context context, ListAdapter la) {
		this(context);
		setListAdapter(la);
	}

	public void setListAdapter(ListAdapter la) {
		this.listadapter = la;
		updateTable();
	}

	public void setFrameEnabled(boolean yesno) {
		if (yesno)
			ll.setBackgroundResource(R.drawable.border_background);
		else
			ll.setBackgroundResource(0);
	}

	public void haveEditButton(boolean yesno) {
		if (yesno)
			b_edit.setVisibility(Button.VISIBLE);
		else
			b_edit.setVisibility(Button.GONE);
	}

	void addClicked() {
		if (listadapter == null)
			throw new IllegalStateException("list adapter not set");
		listadapter.addClicked();
		updateTable();
	}

	void removeClicked() {
		if (listadapter == null)
			throw new IllegalStateException("list adapter not set");
		// Does nothing without a valid selection; the selection is cleared after the remove.
		if (selectedIndex >= 0 && selectedIndex < tl.getChildCount()) {
			listadapter.removeElementAt(selectedIndex);
			selectedIndex = -1;
			nothingSelected();
			updateTable();
		}
	}

	void editClicked() {
		if (listadapter == null)
			throw new IllegalStateException("list adapter not set");
		// Remove and Edit are greyed, not disabled, so a click with no selection lands here and
		// does nothing.
		if (selectedIndex >= 0 && selectedIndex < tl.getChildCount()) {
			listadapter.editElementAt(selectedIndex);
			updateTable();
		}

	}

	/**
	 * Rebuilds every row from the adapter; each row gets its current index for its click listener.
	 */
	void updateTable() {
		if (listadapter == null)
			throw new IllegalStateException("list adapter not set");

		tl.removeAllViews();
		for (int i = 0; i < listadapter.getSize(); i++) {
			TableRow tr = listadapter.getElementAt(i);
			tr.setOnClickListener(new MyOnClickListener(i));
			tl.addView(tr);
		}
	}

	void nothingSelected() {

		b_remove.setTextColor(COLOR_DISABLED);
		b_edit.setTextColor(COLOR_DISABLED);

	}

	void somethingSelected() {

		b_remove.setTextColor(COLOR_ENABLED);
		b_edit.setTextColor(COLOR_ENABLED);

	}

}
