package de.priritor.blockit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;

import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;

/**
 * A horizontal layout: a scrollable list on the left and add/remove/edit/clear icons on the right.
 * Clicking a row selects it; clicking it again deselects it.
 */
public class EditableTableLayout extends LinearLayout {
  // ####=######################=#### //
  // ### Editable Table Layout ### //
  // ####=######################=#### //

  public interface ListAdapter {
    /** called to get current size of underlying ListAdapter
     *  @return current size */
    public int  getSize();

    /** called to get a view of a particular element.  this view is
     *  used in the table list
     *  @param context a context
     *  @param index item index
     *  @param style the style
     *  @return a view */
    public View getElementAt(Context context, int index, int style);

    /** called when the "Add Element" button was pressed
     *  @param context a context
     *  @param td this EditableTableLayout
     *  @param changelistener the ChangeListener
     */
    public void addClicked(Context context, EditableTableLayout td
                                          , ChangeListener changelistener);

    /** called when the "Edit Element" button was pressed
     *  @param context a context
     *  @param index element index
     *  @param td this EditableTableLayout
     *  @param changelistener the ChangeListener
     */
    public void editElementAt(Context context, int index
                                             , EditableTableLayout td
                                             , ChangeListener changelistener);

    /** called when the "Remove Element" button was pressed
     *  @param context a context
     *  @param index element index
     *  @param changelistener the ChangeListener
     */
    public void removeElementAt(Context context, int index
                                               , ChangeListener changelistener);
  }

  ////////////////////////////
  // - - - private data - - - /
  ////////////////////////////
  static final int ICONSIZE = 48;
  /**
   * Sizes here are raw pixels and are not scaled for screen density.
   */
  static final int MARGIN = 5;
  static final int SPACE_BETWEEN_BUTTONS = 10;
  static final int COLOR_UNSELECTED = 0;
  /**
   * ARGB: partly transparent cyan drawn behind the selected row.
   */
  static final int COLOR_SELECTED   = 0xa000c0c0;
  /**
   * Used with MULTIPLY, this dims the icon to show a disabled button, which still gets clicks; the
   * b_*_enabled flags do the blocking.
   */
  static final int COLORFILTER_DISABLED = 0x80808080;

  final int style, background;

  final ChangeListener changeListener;

  final ListAdapter   listadapter;
  final LinearLayout  ll, tl, bl;
  final ImageView     b_add, b_remove, b_edit, b_clear;

  boolean b_add_enabled = true;
  boolean b_remove_enabled;
  boolean b_edit_enabled;
  boolean b_clear_enabled;

  int selectedIndex = -1;


  ////////////////////
  // - - - c'tor - - - /
  ////////////////////
  public EditableTableLayout(Context context) {
    // This passes a null adapter, so the table is left empty at the end of construction; the
    // same happens with a null adapter from the other constructors.
    this(context,null, null);
  }

  public EditableTableLayout(Context context, ListAdapter adapter,
                             ChangeListener changeListener) {
    this(context, adapter, changeListener, 0, 0);
  }

  public EditableTableLayout(Context context, ListAdapter adapter,
                             final ChangeListener changeListener,
                             int style, int background) {
    super(context);

    this.listadapter = adapter;
    this.changeListener = changeListener;
    this.style = style;
    this.background = background;

    // - - - left part: table list - - - /
    // left/right sub parts of root view //

    ll  = new LinearLayout(context);
    addView(ll, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                                              LayoutParams.FILL_PARENT,
                                              1.0f));

    // - - - vertical scrollview (left place) - - - /
    // add scrollable, bounded (left) "page" to drawer box //

    ScrollView  sv  = new ScrollView(context);
    sv.setFillViewport(true);
    if (this.background != 0) sv.setBackgroundResource(this.background);
    ll.addView(sv, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                                                 LayoutParams.FILL_PARENT,
                                                 1.0f));

    // - - - horizontal scrollview (inside vertical) - - - /
    // add scrollable "sub page" to list table box //

    HorizontalScrollView    hsv = new HorizontalScrollView(context);
    // The horizontal scroll view sits inside the vertical one, so long rows scroll sideways and
    // many rows scroll down.
    hsv.setFillViewport(true);
    sv.addView(hsv, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
                                                 LayoutParams.FILL_PARENT));

    // - - - table list - - - /
    // add table to scrollable sub-page //

    tl  = new LinearLayout(context);
    tl.setOrientation(LinearLayout.VERTICAL);
    FrameLayout.LayoutParams flp
         = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
                                        LayoutParams.FILL_PARENT);
    flp.bottomMargin = MARGIN;
    flp.topMargin    = MARGIN;
    flp.leftMargin   = MARGIN;
    flp.rightMargin  = MARGIN;
    hsv.addView(tl, flp);

    // - - - center space - - - /
    // between table (left place) and buttons (right place) //

    addView(new Space(context),
             new LayoutParams(MARGIN, LayoutParams.FILL_PARENT, 0.0f));

    // - - - button area (right place) - - - /
    // right side for the buttons //

    bl  = new LinearLayout(context);
    bl.setOrientation(LinearLayout.VERTICAL);
    addView(bl, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));

    // - - - add Button - - - /
    b_add   = new ImageView(context);
    setDrawable(b_add, R.drawable.icon_add);
    b_add.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { addClicked(); }
    });
    bl.addView(b_add, new LinearLayout.LayoutParams(ICONSIZE, ICONSIZE, 0.0f));
    addSpace(bl);

    // - - - remove Button - - - /
    b_remove  = new ImageView(context);
    setDrawable(b_remove, R.drawable.icon_remove);
    b_remove.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { removeClicked(); }
    });
    bl.addView(b_remove, new LinearLayout.LayoutParams(ICONSIZE, ICONSIZE, 0.0f));
    addSpace(bl);
    
    // - - - edit Button - - - /
    b_edit    = new ImageView(context);
    setDrawable(b_edit, R.drawable.icon_edit);
    b_edit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { editClicked(); }
    });
    bl.addView(b_edit, new LinearLayout.LayoutParams(ICONSIZE, ICONSIZE, 0.0f));
    addSpace(bl);

    // - - - clear button - - - /
    b_clear   = new ImageView(context);
    setDrawable(b_clear, R.drawable.icon_clear);
    b_clear.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { clearClicked(); }
    });
    bl.addView(b_clear, new LinearLayout.LayoutParams(ICONSIZE, ICONSIZE, 0.0f));

    // - - - finalize everything - - - /
    setFrameEnabled(true);
    // Edit and clear start hidden; the caller turns them on with haveEditButton and
    // haveClearButton.
    haveEditButton(false);
    haveClearButton(false);
    // This must run after every button exists, since it changes the remove and edit drawables.
    nothingSelected();
    if (listadapter != null) updateTable();
  }

  /////////////////////////////
  // - - - private methods - - - /
  /////////////////////////////
  void setDrawable(ImageView iv, int res_id) {
    Drawable    d = getResources().getDrawable(res_id);
    // The drawable is mutated so its color filter does not spread to other users of the same
    // resource.
    d.mutate();
    iv.setImageDrawable(d);
  }

  void  addSpace(LinearLayout ll) {
    ll.addView(new Space(getContext()),
               new LayoutParams(SPACE_BETWEEN_BUTTONS, SPACE_BETWEEN_BUTTONS));
  }

  /////////////////////////////
  // - - - public methods - - - /
  /////////////////////////////
  /** enables or disables the thin framed border around this EditableTableLayout
   *  @param enabled enable or disable frame */
  public void setFrameEnabled(boolean enabled) {
    if (enabled)
      ll.setBackgroundResource(R.drawable.border_background);
    else
      ll.setBackgroundResource(0);
  }

  /** enables or disables the "Edit a list element" button
   *  @param enabled the button is shown if enabled==true */
  public void haveEditButton(boolean enabled) {
    if (enabled)
      b_edit.setVisibility(VISIBLE);
    else
      b_edit.setVisibility(View.GONE);
  }

  /** enables or disables the "Clear List" button
   *  @param enabled the button is shown if enabled==true */
  public void haveClearButton(boolean enabled) {
    if (enabled)
      b_clear.setVisibility(VISIBLE);
    else
      b_clear.setVisibility(View.GONE);
  }
  
  void addClicked() {
    if (!b_add_enabled) return;

    Context ctx = getContext();
    // If the adapter opens a dialog, this call returns before the user is done, so the table is
    // rebuilt now and any later change has to come through changeListener.
    listadapter.addClicked(ctx, this, changeListener);

    nothingSelected();
    updateTable();
  }

  void removeClicked() {
    if (!b_remove_enabled) return;

    Context ctx = getContext();
    // This guards against a selection that went stale after the table was rebuilt.
    if (selectedIndex<0 || selectedIndex >= tl.getChildCount()) return;

    listadapter.removeElementAt(ctx, selectedIndex, changeListener);

    nothingSelected();
    updateTable();
  }

  void editClicked() {
    if (!b_edit_enabled) return;

    Context ctx = getContext();
    if (selectedIndex<0 || selectedIndex >= tl.getChildCount()) return;

    listadapter.editElementAt(ctx, selectedIndex, this, changeListener);

    nothingSelected();
    updateTable();
  }

  public void clearClicked() {
    if (!b_clear_enabled) return;

    final Context context = getContext();

    new AlertDialog.Builder(context)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(Xlate.get("BLOCKIT_dialog_clear_list_title"))
        .setMessage(Xlate.get("BLOCKIT_dialog_clear_list_message"))
        .setPositiveButton(Xlate.get("BLOCKIT_dialog_yes"), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which)
            { _clearClicked();
          }
        })
        .setNegativeButton(Xlate.get("BLOCKIT_dialog_no"), null).show();
  }

  void  _clearClicked() {
    Context ctx = getContext();
    // Elements are removed from the end so no index shifts. A null listener is passed so changed()
    // fires once after the loop, not once per element.
    while(listadapter.getSize()>0)
      listadapter.removeElementAt(ctx, listadapter.getSize()-1, null);
    nothingSelected();
    updateTable();

    if (changeListener != null)
      changeListener.changed();
  }

  void updateTable() {
    Context context = getContext();

    // Every row is rebuilt from the adapter, and the selection has to be reset with it, which is
    // why each caller calls nothingSelected() first.
    tl.removeAllViews();

    for(int i=0; i<listadapter.getSize(); ++i) {
      View view = listadapter.getElementAt(context, i, style);
      // Each row's listener holds its index, so those indexes are valid only until the next
      // rebuild.
      view.setOnClickListener(new MyOnClickListener(i));
      tl.addView(view);
    }

    tl.postInvalidate();

    updateClearButton();
  }

  // toggles the selection of a list element when it is clicked
  class MyOnClickListener implements View.OnClickListener {
    int index;
    MyOnClickListener(int index) { this.index = index; }

    @Override
    public void onClick(View v) {
      // The old highlight is cleared first; clicking the same row again leaves nothing selected.
      if (selectedIndex >= 0)
        tl.getChildAt(selectedIndex).setBackgroundColor(COLOR_UNSELECTED);
      if (selectedIndex == index) {
        nothingSelected(); } else
      {
        selectedIndex = index;
        v.setBackgroundColor(COLOR_SELECTED);
        somethingSelected();
      }
    }
  };

  // set UI Elements when no List Element is selected
  void nothingSelected() {
    b_remove.getDrawable().setColorFilter(COLORFILTER_DISABLED, PorterDuff.Mode.MULTIPLY);
    b_remove.postInvalidate();
    b_remove_enabled = false;

    b_edit.getDrawable().setColorFilter(COLORFILTER_DISABLED, PorterDuff.Mode.MULTIPLY);
    b_edit.postInvalidate();
    b_edit_enabled = false;

    // -1 means no selection, and removeClicked and editClicked check for it.
    selectedIndex = -1;
  }

  // set UI Elements after some List Element has been selected
  void somethingSelected() {
    b_remove.getDrawable().clearColorFilter();
    b_remove.postInvalidate();
    b_remove_enabled = true;

    b_edit.getDrawable().clearColorFilter();
    b_edit.postInvalidate();
    b_edit.clearColorFilter();
    b_edit_enabled = true;
  }
  
  // set visible state of clear button
  void updateClearButton() {

    if (listadapter.getSize() == 0) {
      // clear List does nothing: Disable
      b_clear.getDrawable().setColorFilter(COLORFILTER_DISABLED, PorterDuff.Mode.MULTIPLY);
      b_clear.postInvalidate();
      b_clear_enabled = false;
    } else {
      // clear List makes sense: Enable
      b_clear.getDrawable().clearColorFilter();
      b_clear.postInvalidate();
      b_clear_enabled = true;
    }
  }

}

// vim:set ts=2 et:
