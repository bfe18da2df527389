/*
 * Shows a table of rows from a ListAdapter beside a column of Add, Remove and Edit buttons, with
 * the Edit button hidden by default. Each button passes its action to the adapter and then
 * rebuilds the table from the adapter. Tapping a row selects it (cyan) and tapping it again
 * deselects it; the previously selected row is reset to white. Remove and Edit act only on a
 * selection. Their text turns black when a row is selected and gray otherwise, though they stay
 * clickable. Every action throws IllegalStateException until an adapter is set.
 */
package de.priritor.yf_android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import de.priritor.emsc.lang.Xlate;

public class EditableTableLayout2 extends LinearLayout
{
	/**
	 * Only the text colours change; selectedIndex alone decides whether remove or edit does
	 * anything.
	 */
	final static int COLOR_ENABLED = Color.BLACK;
	final static int COLOR_DISABLED = Color.GRAY;
	static final int MARGIN = 5;
	
	final LinearLayout ll;
	final TableLayout tl;
	final LinearLayout bl;
	final Button b_add;
	final Button b_remove;
	final Button b_edit;
	
	ListAdapter listadapter;
	/**
	 * -1 means no selection; otherwise it is a child index of tl, which matches the adapter
	 * position because updateTable adds one view per element in order.
	 */
	int selectedIndex = -1;
	
	public EditableTableLayout2(Context context)
	{
		super(context);
		
		ll = new LinearLayout(context);
		// Weight 1 lets the table area take the remaining width, while the button column (weight
		// 0) wraps its content.
		addView(ll, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f));
		
		tl = new TableLayout(context);
		LinearLayout.LayoutParams libl = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
		libl.bottomMargin = MARGIN;
		libl.topMargin = MARGIN;
		libl.leftMargin = MARGIN;
		libl.rightMargin = MARGIN;
		ll.addView(tl, libl);
		
		bl = new LinearLayout(context);
		bl.setOrientation(VERTICAL);
		addView(bl, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f));
		
		b_add = new Button(context);
		b_add.setText(Xlate.get("BUTTON_ADD"));
		b_add.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addClicked();
			}
		});
		bl.addView(b_add);

		b_remove = new Button(context);
		b_remove.setText(Xlate.get("BUTTON_REMOVE"));
		b_remove.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				removeClicked();
			}
		});
		bl.addView(b_remove);
		
		b_edit = new Button(context);
		b_edit.setText(Xlate.get("BUTTON_EDIT"));
		b_edit.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				editClicked();
			}
		});
		bl.addView(b_edit);
		
		// Defaults are a framed table, no Edit button and gray Remove and Edit labels.
		setFrameEnabled(true);
		haveEditButton(false);
		
		nothingSelected();
	}
	
	/**
	 * setListAdapter builds the table at once, so the adapter must already answer getSize and
	 * getElementAt.
	 */
	public EditableTableLayout2(Context context, ListAdapter listadapter)
	{
		this(context);
		setListAdapter(listadapter);
	}
	
	public void setListAdapter(ListAdapter listadapter)
	{
		this.listadapter = listadapter;
		updateTable();
	}
		
	public void setFrameEnabled(boolean frameEnabled)
	{
		if (frameEnabled)
		{
			ll.setBackgroundResource(R.drawable.border_background);
		}
		else
		{
			// Resource id 0 removes the background.
			ll.setBackgroundResource(0);
		}		
	}
	
	public void haveEditButton(boolean haveEditButton)
	{
		if (haveEditButton)
		{
			b_edit.setVisibility(VISIBLE);
		}
		else
		{
			// GONE also takes the button out of the layout, not just out of sight.
			b_edit.setVisibility(GONE);
		}
	}

	void addClicked()
	{
		if (listadapter == null)
		{
			throw new IllegalStateException("list adapter not set");
		}
		listadapter.addClicked();
		// The rebuild leaves selectedIndex unchanged.
		updateTable();
	}
	
	void removeClicked()
	{
		if (listadapter == null)
		{
			throw new IllegalStateException("list adapter not set");
		}
		// Does nothing without a valid selection. The selection is cleared after the remove.
		if ((selectedIndex<0) || (selectedIndex>=tl.getChildCount()))
		{
			return;
		}
		listadapter.removeElementAt(selectedIndex);
		// Cleared because the rows after the removed one shift down, so the old index would point
		// at a different element.
		selectedIndex = -1;
		nothingSelected();
		updateTable();
	}

	void editClicked()
	{
		if (listadapter == null)
		{
			throw new IllegalStateException("list adapter not set");
		}
		if ((selectedIndex<0) || (selectedIndex>=tl.getChildCount()))
		{
			return;
		}
		// Unlike remove, edit keeps the current selection index.
		listadapter.editElementAt(selectedIndex);
		updateTable();
	}
	
	void updateTable()
	{
		if (listadapter == null)
		{
			throw new IllegalStateException("list adapter not set");
		}

		// Every row view is dropped and fetched again from the adapter. Each one gets a listener
		// bound to its position, which replaces any listener it had before.
		tl.removeAllViews();

		for (int i=0; i<listadapter.getSize(); ++i)
		{
			View view = listadapter.getElementAt(i);
			view.setOnClickListener(new MyOnClickListener(i));
			tl.addView(view);
		}
	}
	
	void nothingSelected()
	{
		b_remove.setTextColor(COLOR_DISABLED);
		b_edit.setTextColor(COLOR_DISABLED);
	}
	
	void somethingSelected()
	{
		b_remove.setTextColor(COLOR_ENABLED);
		b_edit.setTextColor(COLOR_ENABLED);
	}
	
	/**
	 * Holds the position the row had at build time; it stays valid until the next rebuild.
	 */
	class MyOnClickListener implements View.OnClickListener
	{
		int index;
		
		MyOnClickListener(int index)
		{
			this.index = index;
		}

		@Override
		public void onClick(View v)
		{
			if (selectedIndex>=0)
			{
				// Child views are cast to TableRow, so the adapter must supply TableRow views. The
				// old row is set to white whatever its background was before.
				TableRow row = (TableRow) tl.getChildAt(selectedIndex);
				if (row!=null)
				{
					row.setBackgroundColor(Color.WHITE);
				}
			}
			// Tapping the selected row toggles it off; tapping any other row moves the selection
			// there.
			if (selectedIndex == index)
			{
				selectedIndex = -1;
				nothingSelected();
			}
			else
			{
				selectedIndex = index;
				v.setBackgroundColor(Color.CYAN);
				somethingSelected();
			}	
		}		
	}
		
	/**
	 * The adapter owns the data: addClicked must insert the new element itself, and
	 * removeElementAt and editElementAt receive the tapped row's position.
	 */
	static public interface ListAdapter
	{
		public int getSize();
		public View getElementAt(int index);
		public void addClicked();
		public void removeElementAt(int index);
		public void editElementAt(int index);
	}
}
