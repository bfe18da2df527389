package de.priritor.yf_android.config.items;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableRow;
import android.widget.TextView;

import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.emsc.EMS;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;
import de.priritor.yf_android.config.BaseActivity;

import java.util.ArrayList;

/** generic item composed of a description text view, a control (to be implemented by subclass)
 * and an optional unit description text.
 *
 */
public abstract class ThreeColumnItem
    implements DependingItem, TimeOutable
{
    final protected BaseActivity ba;
    final protected EMS ems;

    final protected TableRow tableRow;

    View controlView;

    final View descriptionView;

    View unitView;

    int indentLevel;
    static final int INDENTATION = 30;
    static final int MARGIN_DESC_X = 4;
    static final int MARGIN_DESC_Y = 2;
    static final int MARGIN_CTRL_X = 4;
    static final int MARGIN_CTRL_Y = 2;
    static final int MARGIN_UNIT_X = 4;
    static final int MARGIN_UNIT_Y = 2;

    // interval (in ms) that a description field must be touched before
    // its hint popup is made visible.
    static final int HINT_ACTIVATION_DELAY = 300;
    // interval (in ms) after releasing the touch until the hint is dismissed
    static final int HINT_DISMISS_DELAY = 5000;

    String hintText;
    TimeOuter hintActivationTimer;
    TimeOuter hintDismissTimer;
    PopupWindow hint;

    final boolean MARKUP_COLUMNS = false;

    /** relative width (share of the total) fraction of the control (i.e. the centre column) [0..1] */
    float relWidthControl = 0;
    /** absolute width (in pixels) of the control column, used when a relative width is set */
    int absWidthControl = 0;


    // items whose state depends on this one; they are updated when this item changes its state.
    final ArrayList<DependingItem> dependingItems = new ArrayList<>();


    /** c'tor
    *
    * @param ba
    * @param description the description text (translated via Xlate)
    * @param unit unit text (translated via Xlate with formatArgs unless empty), or null for no unit column
    */
    protected ThreeColumnItem(BaseActivity ba, final String description, final String unit, Object... formatArgs) {
        this.ba = ba;
        this.ems = ba.ems;

        TextView dsc = new TextView(ba);
        dsc.setTextAppearance(ba, R.style.PlateTextStyle);

        if(description != null) {
            dsc.setText(de.priritor.emsc.lang.Xlate.get(description));
        }

        dsc.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        descriptionView = dsc;

        // A null unit leaves unitView null, which later makes the control span two columns; an
        // empty string still yields an empty unit column.
        if (unit != null) {
            TextView u = new TextView(ba);

            String t = "";
            if("".equals(unit)) {
                // allow empty but non-null strings
            } else {
                t = de.priritor.emsc.lang.Xlate.get(unit, formatArgs);
            }
            u.setText(t);

            // Ten or more characters switch to the smaller text style, so a long unit text does
            // not squeeze the control column.
            if(t.length() >= 10) {
                // deadsimple heuristic to reduce the font size for long unit texts.
                u.setTextAppearance(ba, R.style.PlateTextStyleSmall);
            } else {
                u.setTextAppearance(ba, R.style.PlateTextStyle);
            }
            u.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            unitView = u;
        } else {
            unitView = null;
        }

        tableRow = new TableRow(ba);
        // The row is built with no children yet, so only the visibility and the enabled state of
        // the three views apply here; the layout waits for getTableRow().
        updateVisibility();
    }

    /** c'tor using a View as (static) unit field
     * parameters are identical with regular c'tor
     */
    protected ThreeColumnItem(BaseActivity ba, final String description, final View unit) {
        this.ba = ba;
        this.ems = ba.ems;

        TextView dsc = new TextView(ba);
        dsc.setTextAppearance(ba, R.style.PlateTextStyle);

        if(description != null) {
            dsc.setText(de.priritor.emsc.lang.Xlate.get(description));
        }

        dsc.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        descriptionView = dsc;

        unitView = unit;

        tableRow = new TableRow(ba);
        // A null unit View behaves like the null unit text of the other constructor: no unit
        // column is added.
        updateVisibility();
    }


    /**
     * The value is read only when the row is built, so it must be set before the first
     * getTableRow() call or followed by makeTableRow().
     */
    public void setRelativeWidthOfControl(float pc) {
        relWidthControl = pc;
    }
    public void setAbsoluteWidthControl(int w) {
        absWidthControl = w;
    }


    public void setUnitView(View v) {
        unitView = v;
    }

    /** creates the layout with the description, the control and the optional unit column.
     * Assumes controlView has already been filled.
     *
     * The table row has three columns called
     *
     * (description) | (control) | (unit)
     *
     * in standard text direction and
     *
     * (control) | (unit) | (description)
     *
     * if text direction is right-to-left
     *
     *
     */
    protected void makeTableRow() {
        // Clearing first lets this be called again after width, indent or unit changes without
        // adding the views twice.
        tableRow.removeAllViews();

        boolean rtl = false;
        if (ems.rightToLeft == true) {
            rtl = true;
        }

        TableRow.LayoutParams descrlp, ctrllp, unitlp = null;

        // set width for column with description
        if(relWidthControl > 0) {
            // The description and control weights add up to 0.9; for example a relative width of
            // 0.6 leaves 0.3 for the description.
            descrlp = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.9f - relWidthControl);
        } else {
            descrlp = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.4f); // leave some space for the controlView
        }
        descrlp.column = rtl == true ? 2 : 0;
        descrlp.span = 1;
        if(rtl == true) {
            descrlp.leftMargin = 4;
            // The indent always sits on the side where the text starts; for example level 2 gives
            // 4 + 2*30 = 64 px.
            descrlp.rightMargin = 4 + indentLevel * INDENTATION;
        } else {
            descrlp.leftMargin = 4 + indentLevel * INDENTATION;
            descrlp.rightMargin = 4;
        }
        descrlp.topMargin = 2;
        descrlp.bottomMargin = 2;

        // set width for column containing the control
        if (relWidthControl > 0) {
            // With a relative width the absolute width is the base width before the weight is
            // applied; a zero base lets the weight alone decide.
            ctrllp = new TableRow.LayoutParams(absWidthControl, TableRow.LayoutParams.WRAP_CONTENT, relWidthControl);
        } else {
            ctrllp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.5f);
        }
        ctrllp.column = rtl == true ? 0 : 1;
        ctrllp.topMargin = 2;
        ctrllp.bottomMargin = 2;
        ctrllp.leftMargin = 4;
        ctrllp.rightMargin = 4;

        // set width for column containing the unit (if present)
        if(unitView == null) {
            // Without a unit the control also takes over the unit column, so the row still fills
            // all three columns.
            ctrllp.span = 2;
        } else {
            ctrllp.span = 1;
        }
        if(unitView != null) {
            int layoutHeight = TableRow.LayoutParams.WRAP_CONTENT;
            if(unitView instanceof ImageButton) {
                // image buttons fill the height of the row
                layoutHeight = TableRow.LayoutParams.MATCH_PARENT;
            }
            unitlp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, layoutHeight, 0);
            unitlp.topMargin = 2;
            unitlp.bottomMargin = 2;
            unitlp.leftMargin = 4;
            unitlp.rightMargin = 4;
            unitlp.column = rtl == true ? 1 : 2;
            unitlp.span = 1;
        }

        // The views are added in visual column order, so right-to-left puts the description last.
        if(rtl == true) {
            tableRow.addView(controlView, ctrllp);
            if(unitView != null) {
                tableRow.addView(unitView, unitlp);
            }
            tableRow.addView(descriptionView, descrlp);
        } else {
            tableRow.addView(descriptionView, descrlp);
            tableRow.addView(controlView, ctrllp);
            if(unitView != null) {
                tableRow.addView(unitView, unitlp);
            }
        }
    }



    /** retrieves the current table row and creates it if not already done */
    public TableRow getTableRow() {
        // An empty row means it has not been built yet, so the layout is made only once on first
        // use; later changes need an explicit makeTableRow().
        if(tableRow.getChildCount() == 0) {
            makeTableRow();
        }
        return tableRow;
    }


    protected void setEnabled(boolean enabled) {
        int colorresid = enabled == true ? R.color.text_color : R.color.text_color_inactive;
        int color = ems.getResources().getColor(colorresid);

        if (descriptionView != null) {
            descriptionView.setEnabled(enabled);
            if (descriptionView instanceof TextView) {
                ((TextView) descriptionView).setTextColor(color);
            }
        }
        if (controlView != null) {
            controlView.setEnabled(enabled);
        }
        if (unitView != null) {
            unitView.setEnabled(enabled);
            if (unitView instanceof TextView) {
                ((TextView) unitView).setTextColor(color);
            }
        }
    }

    protected void setVisible(boolean vis) {
        tableRow.setVisibility(vis == true ? View.VISIBLE : View.GONE);
    }

    /** updates the row's visibility and enabled state */
    @Override
    public void updateVisibility() {
        setVisible(isVisible());
        // isEnabled() is applied even to hidden rows, so a row that becomes visible already shows
        // the right colour.
        setEnabled(isEnabled());
    }


    /** tells us to call the supplied item's updateVisibility when this item's changes its state */
    public void registerAsDependent(DependingItem item) {
        dependingItems.add(item);
        // The new dependent is updated at once, so it matches the current state without waiting
        // for the next change.
        item.updateVisibility();
    }
    /** removes the supplied item from the list of items that are updated when this item changes its state */
    public void unregisterAsDependent(DependingItem item) {
        dependingItems.remove(item);
    }

    /** used by subclasses to trigger items that depend on this one to adjust their state */
    protected void updateDependingItems() {
        // Items registered after a change are brought up to date only by registerAsDependent, not
        // by this loop.
        for(DependingItem i : dependingItems) {
            i.updateVisibility();
        }
    }

    /** used by subclasses that implement isVisible()
     *
     * @return true
     */
    protected boolean isVisible() {
        return true;
    }

    /** used by subclasses that implement isEnabled()
     *
     * @return true
     */
    protected boolean isEnabled() {
        return true;
    }


    /** used by subclasses to add an indent to the description text (relative to the parent config item's text)
     *
     * @param n number of indent levels the description text is shifted (30px per level)
     */
    public void setIndented(int n) {
        indentLevel = n;
    }




    public void setHintText(String hint) {
        this.hintText = hint;
        if(hint == null) {
            // A null hint removes the listener, so touching the description no longer starts the
            // hint timers.
            descriptionView.setOnTouchListener(null);
            return;
        }
        // make the hint pop up while the description is touched.
        descriptionView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ThreeColumnItem.this.showHintPopupDelayed();
                        // Consuming ACTION_DOWN is what delivers the later UP or CANCEL to this
                        // listener.
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Releasing before 300 ms cancels the pending popup; a popup already shown
                        // stays up for 5 s after release.
                        ThreeColumnItem.this.cancelHintPopupDelayed();
                        ThreeColumnItem.this.dismissHintPopupDelayed();
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /** schedules the hint popup to be shown after HINT_ACTIVATION_DELAY ms. */
    private void showHintPopupDelayed() {
        // prepare the one-off timer for hint display
        if(hintActivationTimer == null) {
            hintActivationTimer = TimeOuterFactory.create("TCI hint activator");
            hintActivationTimer.init(this);
        }
        // Rescheduling restarts the delay, so repeated touches do not stack popups.
        hintActivationTimer.reschedule(HINT_ACTIVATION_DELAY);
    }

    /** removes the still waiting activation timer */
    private void cancelHintPopupDelayed() {
        if(hintActivationTimer != null) {
            hintActivationTimer.cancel();
            // Dropping the timer makes the next touch create a fresh one through
            // showHintPopupDelayed.
            hintActivationTimer = null;
        }
    }

    /** shows the hint text as a popup window near the control view. */
    private void showHintPopup() {
        // show current hint as popup window
        if(hintText == null) {
            // nothing to display
            return;
        }
        // Only one popup exists at a time; an old one is closed before the new one is opened.
        if(hint != null) {
            dismissHintPopup(false);
            hint = null;
        }

        int[] location = new int[2];
        controlView.getLocationOnScreen(location);

        LayoutInflater li = (LayoutInflater) ba
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout hintBody = (LinearLayout)li.inflate(R.layout.template_hint, null);
        TextView hintTextView = (TextView)hintBody.findViewById(R.id.hintText);

        hintTextView.setText(de.priritor.emsc.lang.Xlate.get(hintText));

        hint = new PopupWindow(ba);
        hint.setContentView(hintBody);
        hint.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        hint.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        hint.setFocusable(false);
        // A background drawable is set so the popup can be shown without a visible frame.
        hint.setBackgroundDrawable(new BitmapDrawable((Resources) null, (Bitmap)null));
        int screenOffset = 5;
        // The popup is placed 5 px below the top left of the control on screen.
        hint.showAtLocation(controlView, Gravity.NO_GRAVITY, location[0]+0, location[1]+screenOffset);
    }

    @Override
    public void timeout(TimeOuter timer) {
        // Timers fire off the UI thread, so popup work is posted to it; timers replaced in the
        // meantime are ignored by the identity check.
        if(timer == hintActivationTimer) {
            ba.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ThreeColumnItem.this.showHintPopup();
                }
            });
        }
        else
        if(timer == hintDismissTimer) {
            ba.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ThreeColumnItem.this.dismissHintPopup(true);
                }
            });
        }
    }

    private void dismissHintPopupDelayed() {
        if(hintDismissTimer == null) {
            hintDismissTimer = TimeOuterFactory.create("TCI hint dismisser");
            hintDismissTimer.init(this);
        }
        hintDismissTimer.reschedule(HINT_DISMISS_DELAY);
    }

    private void dismissHintPopup(boolean doItNow) {
        if(hintDismissTimer != null) {
            // When called from the dismiss timer itself the timer has already fired, so it is only
            // dropped, not cancelled.
            if(doItNow == false) {
                hintDismissTimer.cancel();
            }
            hintDismissTimer = null;
        }
        if(hint != null) {
            try {
                hint.dismiss();
            } catch (IllegalArgumentException e) {
                /* already detached? */
            }
            hint = null;
        }
    }
}
