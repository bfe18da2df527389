/*
 * Shows log records as a scrollable table of rows, beside a column with a block button and a clear
 * button. When a service is given, the view registers as a watcher of its log, and the appended
 * and removed callbacks add or drop table rows on the activity's UI thread. Tapping a permitted
 * row toggles its selection, which is kept in isSelected by record key; that key is also the row's
 * view id. The block button adds each selected record's text to the service's DNS blacklist.
 * updateButtons re-tints both buttons after every change, and an inner scroll view follows new
 * rows only while the user is at the bottom.
 */
package de.priritor.blockit;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.priritor.activelog.ActiveLogWatcher;
import de.priritor.activelog.LogRecord;
import de.priritor.emsc.EMS;
import de.priritor.yf_android.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LogBoxLayout extends LinearLayout implements ActiveLogWatcher {
    final EMS service;
    final EditableTableLayout etlToUpdate;
    final LinearLayout ll;
    final ObservableScrollView svv;
    final TableLayout tl;

    /**
     * Size of the type icon in each table row; the button column uses ICONSIZE instead.
     */
    static final int iconSize = 20, iconWidth = iconSize, iconHeight = iconSize;
    final LinearLayout bl;
    final ImageView b_block, b_clear;
    /**
     * Record keys of the selected rows. A key is also the id of its TableRow, so findViewById(key)
     * reaches the row.
     */
    final SparseBooleanArray isSelected = new SparseBooleanArray();
    static final int
            COLORFILTER_DISABLED = 0x80808080;
    static final int MARGIN = 5;
    static final int SPACE = 8, ICONSIZE = 48, SPACE_BETWEEN_BUTTONS = 10;
    final Activity activity;
    static final int COLOR_BACKGROUND_NORMAL = -1;
    static final int COLOR_BACKGROUND_SELECTED = 0xFF00FFFF;
    int selectedIndex = -1;
    public static final int LOGTYPE_PERMITTED = 1, LOGTYPE_BLOCKED = 2, LOGTYPE_ON_BLACKLIST = 3,
            LOGTYPE_ON_WHITELIST = 4;
    public LogBoxLayout(Context ctx) {
        this(ctx, null, null);
    }
    final int style, background;
    static final boolean FIX_TEXT = true;
    public LogBoxLayout(Context ctx, EMS s, EditableTableLayout e) {
        this(ctx, s, e, 0, 0);
    }
    /**
     * Lays out, side by side, the table area with weight 1, a MARGIN-wide gap, then the button
     * column at its content width. The table sits in a HorizontalScrollView inside the vertical
     * ObservableScrollView, so long rows scroll sideways and many rows scroll down.
     */
    public LogBoxLayout(Context ctx, EMS s, EditableTableLayout e, int style_, int background_) {
        super(ctx);
        // Without an Activity there is no way here to reach the UI thread, so appended and removed
        // return at once and no rows are ever shown.
        if (ctx instanceof Activity) {
            activity = (Activity) ctx;
        } else {
            activity = null;
        }
        service = s;
        etlToUpdate = e;
        this.style = style_;
        this.background = background_;
        ll = new LinearLayout(ctx);
        addView(ll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                  LayoutParams.MATCH_PARENT, 1.0f));

        svv = new ObservableScrollView(ctx);
        // Zero means no background resource is applied.
        if (this.background!=0) {
            svv.setBackgroundResource(background);
        }
        ll.addView(svv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        HorizontalScrollView hvv = new HorizontalScrollView(ctx);
        svv.addView(hvv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams fll;
        tl = new TableLayout(ctx);
        fll = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        fll.bottomMargin = MARGIN;
        fll.topMargin = MARGIN;
        fll.leftMargin = MARGIN;
        fll.rightMargin = MARGIN;
        hvv.addView(tl, fll);

        addView(new Space(ctx), new LinearLayout.LayoutParams(MARGIN,
                LayoutParams.MATCH_PARENT, 0.0f));

        bl = new LinearLayout(ctx);
        bl.setOrientation(VERTICAL);

        addView(bl, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                         LayoutParams.MATCH_PARENT));

        b_block = new ImageView(ctx);
        b_block.setImageResource(R.drawable.icon_block);
        b_block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                blockClicked();
            }
        });
        bl.addView(b_block, new LinearLayout.LayoutParams(ICONSIZE, ICONSIZE));

        addSpace(bl);
        b_clear = new ImageView(ctx);
        b_clear.setImageResource(R.drawable.icon_clear2);
        b_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                clearClicked();
            }
        });
        bl.addView(b_clear, new LinearLayout.LayoutParams(ICONSIZE, ICONSIZE));

        setFrameEnabled(true);
        // Registration comes after every view is built, since the callbacks touch tl, svv and the
        // buttons.
        if (service != null) {
            service.blockit_log.registerWatcher(this);
        }
        // Sets the first tint from the empty selection and the log's current length.
        updateButtons();
        svv.scrollToEnd();
    }
    void addSpace(LinearLayout ll) {
        ll.addView(new Space(getContext()), new LinearLayout.LayoutParams(SPACE_BETWEEN_BUTTONS,
                                                                          SPACE_BETWEEN_BUTTONS));
    }
    public void setFrameEnabled(boolean enable) {
        if (enable) {
            ll.setBackgroundResource(R.drawable.border_background);
        } else {
            ll.setBackgroundResource(0);
        }
    }
    public void haveClearButton(boolean haveIt) {
        if (haveIt) {
            b_clear.setVisibility(View.VISIBLE);
        } else {
            b_clear.setVisibility(View.GONE);
        }
    }
    /**
     * Blacklists every selected record, then clears the selection and its highlight, re-tints the
     * buttons and refreshes the linked table.
     */
    void blockClicked() {
        int size = isSelected.size();
        // Keys are copied first because deleting from a SparseBooleanArray while walking it by
        // index would shift later entries and skip some of them.
        ArrayList<Integer> keys = new ArrayList<Integer>(size);
        for (int i = 0; i < size; i++) {
            keys.add(isSelected.keyAt(i));
        }
        for (int k : keys) {
            if (service != null) {
                Log.i("LogBoxLayout", "searching log record " + k);
                LogRecord lr = service.blockit_log.getByKey(k);
                if (lr != null) {
                    Log.i("LogBoxLayout", "found, now adding to blocklist");
                    // Adds the record's what text to the blacklist in the service's newConfig,
                    // unless it is already listed.
                    service.dns_blacklist.addIfNotOnList(service.newConfig,
                            Blacklist.BlacklistRecord.fromString(lr.what));
                }
            }

            // The highlight and selection are cleared even without a service or a found record.
            findViewById(k).setBackgroundColor(COLOR_BACKGROUND_NORMAL);
            isSelected.delete(k);
        }

        updateButtons();

        // The linked table is refreshed so that it shows any blacklist entries just added.
        if (etlToUpdate != null) {
            Log.i("LogBoxLayout", "updating etl table");
            etlToUpdate.updateTable();
        }
    }
    /**
     * Only asks the service log to clear; the table rows are not touched here.
     */
    void clearClicked() {
        if (service != null) {
            service.blockit_log.clear();
        }
        updateButtons();
    }
    /**
     * The two tints are independent. The block button reflects the selection, and the clear button
     * reflects whether the log holds records; with no service, the clear button is always dimmed.
     */
    void updateButtons() {
        if (isSelected.size() > 0) {
            somethingSelected();
        } else {
            nothingSelected();
        }
        if ((service != null) && (service.blockit_log.getLength() != 0)) {
            somethingInThere();
        } else {
            nothingInThere();
        }
    }
    void nothingSelected() {
        b_block.getDrawable().setColorFilter(COLORFILTER_DISABLED, PorterDuff.Mode.MULTIPLY);
        b_block.invalidate();
    }
    void somethingSelected() {
        b_block.getDrawable().setColorFilter(null);
        b_block.invalidate();
    }
    void nothingInThere() {
        b_clear.getDrawable().setColorFilter(COLORFILTER_DISABLED, PorterDuff.Mode.MULTIPLY);
        b_clear.invalidate();
    }
    void somethingInThere() {
        b_clear.getDrawable().setColorFilter(null);
        b_clear.invalidate();
    }
    public void scrollToEnd() {
        svv.scrollToEnd();
    }
    /**
     * Attached only to permitted rows in generateView, so only those rows can be selected. The
     * weak reference lets the record be collected while its row still exists; a click after that
     * does nothing.
     */
    class MyOnClickListener implements OnClickListener {
        WeakReference<LogRecord> w_lr;
        MyOnClickListener(LogRecord lr) {
            w_lr = new WeakReference<LogRecord>(lr);
        }
        @Override
        public void onClick(View p1) {
            LogRecord lr;
            lr = w_lr.get();
            if (lr == null) {
                return;
            }
            // Toggles the selection. For example, the first tap on the row for key 7 stores 7 and
            // sets the selected background; a second tap deletes 7 and restores the normal
            // background.
            if (isSelected.get(lr.key)) {
                isSelected.delete(lr.key);
                p1.setBackgroundColor(COLOR_BACKGROUND_NORMAL);
            } else {
                isSelected.put(lr.key, true);
                p1.setBackgroundColor(COLOR_BACKGROUND_SELECTED);
            }
            updateButtons();
        }
    }
    @Override
    public void appended(final LogRecord lr) {
        // Callbacks may arrive on any thread, so each table change is handed to the activity's UI
        // thread.
        if (activity == null) {
            return;
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TableRow tr;
                    tr = generateView(lr);
                    TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    tl.addView(tr, lp);
                    // Posted rather than called directly, so the scroll runs after this task and
                    // layout has a chance to count the new row in the child's height.
                    svv.post(new Runnable() {
                        @Override
                        public void run() {
                            svv.autoScrollDownIfAtEnd();
                        }
                    });
                    updateButtons();
                }
            });
        }
    }
    @Override
    public void removed(final LogRecord lr) {
        if (activity == null) {
            return;
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Also dropped from the selection, so blockClicked never looks for a row that
                    // is gone.
                    isSelected.delete(lr.key);
                    View v = findViewById(lr.key);
                    // Height is read before the row leaves the table. If the user is not following
                    // the end and is scrolled at least that far down, scrolling back by h keeps
                    // content from shifting when the row was above the view. For example, removing
                    // a 30 px row at scrollY 200 moves scrollY to 170.
                    int h = v.getHeight();
                    tl.removeView(v);
                    if (!svv.autoscroll && svv.getScrollY() >= h) {
                        svv.scrollBy(0, -h);
                    }
                    updateButtons();
                }
            });
        }
    }
    /**
     * Builds one row from left to right: a type icon of iconSize by iconSize, a gap, the what
     * text, then a gap and the record's text when that text is present. An unknown type gets an
     * empty Space of the same size, so the columns stay aligned.
     */
    TableRow generateView(LogRecord lr) {
        final Context myContext = getContext();
        final TableRow tr = new TableRow(myContext);
        // The id equals the record key, which removed and blockClicked rely on to find the row.
        tr.setId(lr.key);
        final View a;
        switch (lr.type) {
        case LOGTYPE_PERMITTED:
            a = new ImageView(myContext);
            ((ImageView) a).setImageResource(R.drawable.icon_permitted);
            // Only rows of this type get a click listener, so only these can be chosen for
            // blocking.
            tr.setOnClickListener(new MyOnClickListener(lr));
            break;
        case LOGTYPE_BLOCKED:
            a = new ImageView(myContext);
            ((ImageView) a).setImageResource(R.drawable.icon_blocked);
            break;
        case LOGTYPE_ON_BLACKLIST:
            a = new ImageView(myContext);
            ((ImageView) a).setImageResource(R.drawable.icon_on_blacklist);
            break;
        case LOGTYPE_ON_WHITELIST:
            a = new ImageView(myContext);
            ((ImageView) a).setImageResource(R.drawable.icon_on_whitelist);
            break;
        default:
            a = new Space(myContext);
        }

        final TableRow.LayoutParams tlp;
        tlp = new TableRow.LayoutParams(iconWidth, iconHeight);
        tlp.gravity = Gravity.CENTER_VERTICAL;
        tr.addView(a, tlp);

        tr.addView(new Space(myContext), new TableRow.LayoutParams(SPACE, SPACE, 0.0f));
        TextView tw;
        tw = new TextView(myContext);
        tw.setText(lr.what);
        tw.setTextColor(myContext.getResources().getColor(R.color.text_color));
        if (FIX_TEXT) {
            tw.setTextAppearance(myContext, R.style.PlateTextStyleSmall);
        }
        tr.addView(tw, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT, 0.0f));

        if (lr.text != null) {
            tr.addView(new Space(myContext), new TableRow.LayoutParams(SPACE, SPACE, 0.0f));
            tw = new TextView(myContext);
            tw.setText(lr.text);
            tw.setTextColor(myContext.getResources().getColor(R.color.text_color));
            if (FIX_TEXT) {
                tw.setTextAppearance(myContext, R.style.PlateTextStyleSmall);
            }
            tr.addView(tw, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT, 0.0f));
        }
        return tr;
    }
    /**
     * A ScrollView that remembers its single child and tracks whether it is scrolled to the very
     * bottom. appended uses that flag to follow new rows only while the user has not scrolled up.
     */
    class ObservableScrollView extends ScrollView {
        boolean autoscroll;
        View child;
        public ObservableScrollView(Context ctx) {
            super(ctx);
        }
        public ObservableScrollView(Context ctx, AttributeSet attrs) {
            super(ctx, attrs);
        }
        public ObservableScrollView(Context ctx, AttributeSet attrs, int theme) {
            super(ctx, attrs, theme);
        }
        @Override
        protected void onScrollChanged(int x, int y, int oldx, int oldy) {
            super.onScrollChanged(x, y, oldx, oldy);
            if (child == null) {
                return;
            }
            // Only an exact match counts. With a child height of 1000 and a view height of 400, y
            // 600 sets autoscroll and y 599 clears it.
            if (y + getHeight() == child.getHeight()) {
                autoscroll = true;
            } else {
                autoscroll = false;
            }
        }
        public void autoScrollDownIfAtEnd() {
            if (autoscroll) {
                scrollToEnd();
            }
        }
        public void scrollToEnd() {
            if (child == null) {
                return;
            }
            // Puts the child's bottom at the view's bottom, for example 1000 - 400 = 600. It sets
            // autoscroll itself rather than waiting for onScrollChanged to report the new
            // position.
            scrollTo(0, child.getHeight() - getHeight());
            autoscroll = true;
        }
        @Override
        public void addView(View child) {
            super.addView(child);
            // onScrollChanged and scrollToEnd measure against this child; until a view is added,
            // both return without doing anything.
            this.child = child;
        }
        // the single child is also added with explicit layout params
        @Override
        public void addView(View child, ViewGroup.LayoutParams params) {
            super.addView(child, params);
            this.child = child;
        }
    }
}
