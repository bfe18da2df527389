/*
 * Shows a dialog that lists the given ListItem entries, one clickable block each, and hands the
 * tapped entry back to its Listener. The constructor only stores the context, listener and list;
 * nothing is built until show() is called. show() builds a scroll view with a thin separator line
 * around every entry and then opens the dialog. Each entry's click handler reports the entry
 * through Listener.dcl_setList and then closes the same dialog.
 */
package de.priritor.blockit;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.priritor.emsc.lang.Xlate;

import java.util.ArrayList;

// ####=############################=##### //
// ### Choose List from predefines Set ### //
// ####=############################=##### //

public class DialogChooseList {
  /**
   * Callback for the chosen entry; it runs before the chooser is dismissed, so the receiver can
   * still update its own dialog underneath.
   */
  public interface Listener {
    public void dcl_setList(ListItem l);
  }

  final Context     ctx;
  final Listener    listener;

  Dialog            dialog;
  /**
   * Walked in order by show(); an empty list gives a dialog with just one separator and no
   * entries.
   */
  final ArrayList<ListItem> lists;

  ScrollView        sv;
  LinearLayout      lll;
  LinearLayout      ll;

  LinearLayout      hl;

  ListItem          selectedList;

  static final int  COLOR_ENABLED      = 0xff000000;
  static final int  COLOR_DISABLED     = 0xff888888;
  static final int  MARGIN = 5;


  public DialogChooseList(Context c, Listener l, ArrayList<ListItem> lists) {
    ctx = c;
    listener  = l;
    this.lists = lists;
  }

  /**
   * Creates a new Dialog and view tree on every call: ll holds the scroll view sv (wrapping the
   * entry column lll), then the horizontal row hl.
   */
  public void show() {
    dialog  = new Dialog(ctx);
    dialog.setTitle(Xlate.get("BLOCKIT_title_choose_list"));

    ll  = new LinearLayout(ctx);
    ll.setOrientation(LinearLayout.VERTICAL);

    sv  = new ScrollView(ctx);
    ll.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                 LinearLayout.LayoutParams.FILL_PARENT,
                                                 0.0f));

    LinearLayout.LayoutParams params
        = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        0.0f);
    params.bottomMargin = MARGIN;
    params.topMargin    = MARGIN;
    params.leftMargin   = MARGIN;
    params.rightMargin  = MARGIN;

    lll = new LinearLayout(ctx);
    lll.setOrientation(LinearLayout.VERTICAL);
    sv.addView(lll, params);

    // A separator goes before the first entry and after every entry, so n entries give n+1 lines;
    // for example, 3 lists draw 4 lines.
    addSeparator(lll);
    for(ListItem l: lists) {
      lll.addView(makeListItemView(l));
      addSeparator(lll);
    }

    // - - - all done - - - /
    // install layout //

    hl  = new LinearLayout(ctx);
    hl.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams hparam
         = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                         LinearLayout.LayoutParams.WRAP_CONTENT);
    // hl is added with no children, so it takes no height under the list.
    ll.addView(hl, hparam);

    dialog.setContentView(ll);
    dialog.show();
  }

  /**
   * Adds a full-width, 1-pixel-high grey line to the given layout.
   */
  void addSeparator(LinearLayout ll) {
    View sep = new View(ctx);
    sep.setBackgroundColor(0xff444444);
    ll.addView(sep, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1, 0.0f));
  }

  /**
   * Builds one entry: a medium-sized title above a small, single-line url, stacked vertically and
   * clickable as one view.
   */
  LinearLayout makeListItemView(final ListItem li) {
    LinearLayout ll = new LinearLayout(ctx);
    ll.setOrientation(LinearLayout.VERTICAL);

    TextView tv_title = new TextView(ctx);
    tv_title.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
    tv_title.setText(li.title);
    ll.addView(tv_title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    TextView tv_url   = new TextView(ctx);
    tv_url.setTextAppearance(ctx, android.R.style.TextAppearance_Small);
    tv_url.setText(li.url);
    // Marquee ellipsizing only scrolls a selected or focused TextView, so selecting it lets long
    // urls scroll instead of being cut off.
    tv_url.setSelected(true);
    tv_url.setEllipsize(TextUtils.TruncateAt.MARQUEE);
    tv_url.setSingleLine(true);
    ll.addView(tv_url, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    // - - - - - - -
    // make the whole Linear View a button, so it can be clicked //

    ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                     LinearLayout.LayoutParams.WRAP_CONTENT,
                                                     0.0f));
    // dialog is already assigned by show() before any entry view is built, so dismiss() here
    // closes this chooser.
    ll.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.dcl_setList(li);
        dialog.dismiss();
      }
    });


    return ll;
  }
}

// vim:set ts=2 et:
