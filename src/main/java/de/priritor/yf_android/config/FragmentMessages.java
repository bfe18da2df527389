/*
 * Shows the messages of the activity's log buffer in a fragment, with controls to filter and
 * scroll them. A control plate holds an autoscroll switch, a minimum-level seek bar and two
 * buttons, and sits above a scrollable message plate; the switch and level are read from the
 * activity's new config and written back when changed. The fragment observes the LogBuffer. Each
 * received message at or above minlevel becomes a colored TextView on the UI thread, and with
 * autoscroll on it triggers the scroll timer, whose timeout scrolls to the bottom. A level change
 * or a restart rebuilds the plate through invalidate, while onStop detaches both the observer and
 * the timer.
 */
package de.priritor.yf_android.config;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import de.priritor.Log;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.emsc.Config;
import de.priritor.emsc.LogBuffer;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;
import de.priritor.yf_android.config.items.ItemPlateRelative;
import de.priritor.yf_android.config.items.ItemPlateScrollable;

public class FragmentMessages extends BaseFragment implements LogBuffer.Observer, TimeOutable {

    ConfigActivity ca;
    LinearLayout rootView;
    ItemPlateRelative ipC;
    ItemPlateScrollable ipM;

    /**
     * Volatile because UI listeners and lifecycle calls write these, while receiveMessage reads
     * updateFromNowOn on whatever thread calls it.
     */
    volatile boolean autoscroll;
    volatile int minlevel;
    /**
     * Gates receiveMessage: it is false from onStop until the next onStart or onCreateView, so
     * messages logged while stopped are dropped.
     */
    volatile boolean updateFromNowOn;

    /**
     * View ids that the RelativeLayout rules below refer to, so they must stay distinct within the
     * control plate.
     */
    static final int ID_TAS = 0x1020001;
    static final int ID_TL  = 0x1020002;
    static final int ID_S   = 0x1020003;
    static final int ID_SP  = 0x1020004;
    static final int ID_C   = 0x1020005;
    static final int ID_SA  = 0x1020006;
    /**
     * Passed to the scroll timer for every displayed message while autoscroll is on.
     */
    static final int SCROLL_DELAY = 500;

    TimeOuter to_scroll;

    /**
     * The platform recreates fragments through a no-arg constructor; ca is then null and is taken
     * from getActivity in onCreateView.
     */
    public FragmentMessages() {
        this(null);
    }

    public FragmentMessages(ConfigActivity ca) {
        super();
        this.ca = ca;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onStop discards this timer, so ensureScrollTimer recreates it on the next start.
        to_scroll = TimeOuterFactory.create("FragmentMessages scroll");
        to_scroll.init(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.plates, container, false);

        if (ca == null) ca = (ConfigActivity) getActivity();

        // C:ontrolelemente
        ipC = new ItemPlateRelative(ca, rootView, "Messages");
        LinearLayout.LayoutParams lpC = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpC.setMargins(0, 2, 0, 2);
        rootView.addView(ipC.getView(), lpC);

        // TA:uto S:croll
        TextView tv_as = new TextView(ca);
        tv_as.setId(ID_TAS);
        tv_as.setText(Xlate.get("MP_Autoscroll"));
        tv_as.setTextAppearance(ca, R.style.PlateTextStyle);
        RelativeLayout.LayoutParams lp_tas = ipC.makeLayoutParameters();
        ipC.add(tv_as, lp_tas);

        Switch s = new Switch(ca);
        s.setId(ID_S);
        s.setSwitchMinWidth(80);
        s.setTextOn(Xlate.get("SWITCH_TEXT_ON"));
        s.setTextOff(Xlate.get("SWITCH_TEXT_OFF"));
        s.setTextColor(ca.getResources().getColor(R.color.text_color));
        s.setSwitchTextAppearance(ca, R.style.ConfigSwitchTextStyle); // Text im Switch
        // Defaults to true when the config has no value yet.
        autoscroll = ca.ems.newConfig.get(Config.AUTOSCROLL_MESSAGES, Boolean.valueOf(true)).booleanValue();
        s.setChecked(autoscroll);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoscroll = isChecked;
                ca.ems.newConfig.set(Config.AUTOSCROLL_MESSAGES, isChecked);
                // Scrolls at once, since otherwise the timer is only triggered by the next
                // arriving message.
                if (isChecked) scrollToBottom();
            }
        });
        s.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams lp_s = ipC.makeLayoutParameters();
        lp_s.addRule(RelativeLayout.BELOW, ID_TAS);
        lp_s.addRule(RelativeLayout.ALIGN_LEFT, ID_TAS);
        ipC.add(s, lp_s); // Schalter

        // T:ext L:evel
        TextView tv_l = new TextView(ca);
        tv_l.setId(ID_TL);
        tv_l.setText(Xlate.get("MP_MinimumLevel"));
        tv_l.setTextAppearance(ca, R.style.PlateTextStyle); // Label für Seekbar
        RelativeLayout.LayoutParams lp_tl = ipC.makeLayoutParameters();
        lp_tl.addRule(RelativeLayout.BELOW, ID_S);
        lp_tl.addRule(RelativeLayout.ALIGN_LEFT, ID_TAS);
        ipC.add(tv_l, lp_tl);

        // S:eek_B:ar
        SeekBar seekbar = new SeekBar(ca);
        seekbar.setId(ID_SP);
        // Progress can run from 0 to Log.lstr.length inclusive.
        seekbar.setMax(Log.lstr.length);
        // Defaults to 1, so level-0 messages (light gray) are hidden until the user lowers it.
        minlevel = ca.ems.newConfig.get(Config.LEVEL_MESSAGES, Integer.valueOf(1)).intValue();
        seekbar.setProgress(minlevel);
        RelativeLayout.LayoutParams lp_sp = ipC.makeLayoutParameters();
        lp_sp.topMargin = 10; // etwas mehr Abstand
        lp_sp.addRule(RelativeLayout.BELOW, ID_TL);
        lp_sp.addRule(RelativeLayout.ALIGN_LEFT, ID_TL);
        lp_sp.addRule(RelativeLayout.ALIGN_RIGHT, ID_TL);
        ipC.add(seekbar, lp_sp);
        // The listener is attached after setProgress, so the initial value does not trigger a
        // redraw or a config write.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ca.ems.newConfig.set(Config.LEVEL_MESSAGES, progress);
                minlevel = progress;
                // Rebuilds the whole plate so that already shown messages are filtered again by
                // the new level.
                redrawMessages();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        Button b_clear = (Button) ca.getLayoutInflater().inflate(R.layout.button_normal_font, ipC.getView(), false);
        b_clear.setId(ID_C);
        b_clear.setText(Xlate.get("MP_Clear"));
        RelativeLayout.LayoutParams lp_c = ipC.makeLayoutParameters();
        lp_c.leftMargin = 50; // mehr Abstand
        lp_c.addRule(RelativeLayout.RIGHT_OF, ID_TAS);
        lp_c.addRule(RelativeLayout.RIGHT_OF, ID_TL);
        lp_c.addRule(RelativeLayout.RIGHT_OF, ID_S);
        lp_c.addRule(RelativeLayout.RIGHT_OF, ID_SP);
        // The clear button is pinned to the plate's right edge, 50 pixels clear of the left-hand
        // controls.
        lp_c.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ipC.add(b_clear, lp_c);

        Button b_save = (Button) ca.getLayoutInflater().inflate(R.layout.button_normal_font, ipC.getView(), false);
        b_save.setId(ID_SA);
        b_save.setText(Xlate.get("MP_SaveToFile"));
        RelativeLayout.LayoutParams lp_sa = ipC.makeLayoutParameters();
        lp_sa.addRule(RelativeLayout.RIGHT_OF, ID_S);
        lp_sa.addRule(RelativeLayout.RIGHT_OF, ID_SP);
        lp_sa.addRule(RelativeLayout.RIGHT_OF, ID_TL);
        lp_sa.addRule(RelativeLayout.RIGHT_OF, ID_TAS);
        // Save sits below clear and shares its left and right edges, so the two buttons form one
        // column of equal width.
        lp_sa.addRule(RelativeLayout.ALIGN_LEFT, ID_C);
        lp_sa.addRule(RelativeLayout.ALIGN_RIGHT, ID_C);
        lp_sa.addRule(RelativeLayout.BELOW, ID_C);
        ipC.add(b_save, lp_sa);

        // M:essages
        ipM = new ItemPlateScrollable(ca, rootView, null, true, true);
        LinearLayout.LayoutParams lpM = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lpM.setMargins(0, 2, 0, 2);
        rootView.addView(ipM.getView(), lpM);
        // For example, a display 1080 pixels wide gives the message plate a width of 1010.
        ipM.setWidth(ca.displaySize.x - 70);
        ensureScrollTimer();
        // Set before redrawing so that messages delivered while re-registering are accepted by
        // receiveMessage.
        updateFromNowOn = true;
        redrawMessages();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        ensureScrollTimer();
        // Skips the rebuild when there is no view yet, or when onCreateView has just done it and
        // already set the flag.
        if (rootView != null && !updateFromNowOn) {
            updateFromNowOn = true;
            redrawMessages();
        }
    }

    @Override
    public void onStop() {
        // Cleared first so that messages arriving during teardown are ignored.
        updateFromNowOn = false;
        super.onStop();
        // unregister observer
        try {
            LogBuffer lb = ca.ems.getLogBuffer();
            lb.unregisterObserver(this);
        } catch (Exception e) {
        }
        // to_scroll is set to null here and created again in onCreateView or onStart when it is
        // missing.
        to_scroll.clear();
        to_scroll = null;
    }

    /**
     * Recreates the timer discarded in onStop; calling it when the timer exists does nothing.
     */
    private void ensureScrollTimer() {
        if (to_scroll == null) {
            to_scroll = TimeOuterFactory.create("FragmentMessages scroll");
            to_scroll.init(this);
        }
    }

    void scrollToBottom() {
        // Guards against being called before the message plate or its scroll view exists.
        if (ipM != null && ipM.vsv != null) {
            ipM.vsv.fullScroll(View.FOCUS_DOWN);
        }
    }

    void redrawMessages() {
        invalidate();
    }

    @Override
    public void receiveMessage(final LogBuffer.LogMessage lm) {
        if (updateFromNowOn) {
            ca.runOnUiThread(new Runnable() { // Has to be done in UI thread!

                @Override
                public void run() {
                    try {
                        // For example, with minlevel 2 only levels 2, 3 and 4 are shown, in
                        // yellow, orange and red.
                        if (lm.getLevel() >= minlevel) {
                            TextView tv = new TextView(ca);
                            tv.setTextAppearance(ca, android.R.style.TextAppearance_Small);
                            tv.setText(lm.getMessage());
                            int color = Color.WHITE;
                            // Levels 4 down to 0 map to red, orange, yellow, green and light gray;
                            // any other level stays white.
                            switch (lm.getLevel()) {
                                case 4:
                                    color = Color.RED;
                                    break;
                                case 3:
                                    color = Color.rgb(255, 192, 0);
                                    break;
                                case 2:
                                    color = Color.YELLOW;
                                    break;
                                case 1:
                                    color = Color.GREEN;
                                    break;
                                case 0:
                                    color = Color.LTGRAY;
                                    break;
                                default:
                            }
                            tv.setTextColor(color);
                            ipM.add(tv);
                            if (autoscroll) {
                                // Scrolling goes through the timer rather than happening directly;
                                // timeout then calls scrollDown.
                                to_scroll.advance(SCROLL_DELAY);
                            }
                        }
                    } catch (NullPointerException npe) {
                    }
                }
            });
        }
    }

    void scrollDown() {
        // getActivity returns null once the fragment is detached, and in that case no scroll
        // happens.
        Activity context = getActivity();
        if (context != null) {
            context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ipM.vsv.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    @Override
    public void timeout(TimeOuter to) {
        // Reacts only to this fragment's own scroll timer.
        if (to == to_scroll) scrollDown();
    }

    public void clear() {
        // Clears the shared log buffer.
        LogBuffer lb = ca.ems.getLogBuffer();
        lb.clear();
    }

    /**
     * Unregisters first so that no message is added while the plate is being emptied. After
     * re-registering, the plate is refilled only through receiveMessage, which applies the current
     * minlevel.
     */
    public void invalidate() {
        LogBuffer lb = ca.ems.getLogBuffer();
        lb.unregisterObserver(this);
        ipM.clear();
        lb.registerObserver(this, true);
    }

}
