/*
 * Shows the user's voucher codes in a grouped, collapsible table with checkboxes, and exchanges
 * text requests about them with the EMS service: LIST loads a carnet by label, INFO refreshes
 * codes and USE redeems ticked codes. onCreateView binds the service, and whenBound builds the
 * controls and table, then requests any pending carnet labels. send_command registers the fragment
 * as voucher manager before each request, and a shared timer reports failure if no reply cancels
 * it in time. Each reply is handed from receive_reply to TimeOuterFirer, merged into the VM_CODE
 * list, saved to the database and redrawn on the UI thread. The ticked code set and the exploded
 * group set outlive each table rebuild and are kept in the saved instance state, while the view
 * maps are rebuilt each time.
 */
package de.priritor.yf_android.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.priritor.Misc;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.Connection;
import de.priritor.ems.VoucherCode;
import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.VoucherMgr;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Displays the Fragment with the tab "Vouchers".
 */
@SuppressLint("DefaultLocale")
public class SDF_Vouchers extends SettingFragment implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, VoucherMgr, TimeOutable {

    /**
     * Gates the println tracing of saved-state handling and connection state.
     */
    final static boolean DEBUG = true;

    /**
     * Button text colours; b_update and b_sendsel switch between them with the connection state.
     */
    final static int COLOR_DISABLED = Color.GRAY;
    final static int COLOR_ENABLED = Color.BLACK;
    /**
     * Each voucher type has a LIGHT and DARK pair: getColor returns DARK for group header rows and
     * LIGHT for the code rows beneath them.
     */
    final static int COLOR_MOBILE_LIGHT = Color.rgb(217, 217, 240);
    final static int COLOR_MOBILE_DARK = Color.rgb(202, 202, 224);
    final static int COLOR_MOBILEPLUS_LIGHT = Color.rgb(225, 225, 240);
    final static int COLOR_MOBILEPLUS_DARK = Color.rgb(210, 210, 224);
    final static int COLOR_BASIC_LIGHT = Color.rgb(200, 225, 160);
    final static int COLOR_BASIC_DARK = Color.rgb(184, 209, 144);
    final static int COLOR_ENHANCED_LIGHT = Color.rgb(240, 240, 87);
    final static int COLOR_ENHANCED_DARK = Color.rgb(224, 224, 71);
    final static int COLOR_TOTAL_LIGHT = Color.rgb(240, 189, 138);
    final static int COLOR_TOTAL_DARK = Color.rgb(224, 173, 122);
    final static int COLOR_UNKNOWN_LIGHT = Color.rgb(240, 240, 240);
    final static int COLOR_UNKNOWN_DARK = Color.rgb(211, 211, 211);

    /**
     * Passed to to_timeout.reschedule whenever a request is sent; if no reply calls cancelTimeout
     * first, timeout() reports the failure.
     */
    private static final int TIMEOUT = 10000;

    /**
     * Created in _paintItAll; setButtonStates dereferences b_update and b_sendsel, so it must not
     * run before painting.
     */
    Button b_add, b_update, b_cleanup, b_sendsel;
    LinearLayout ll_vouchers;
    EditText et_code;
    ScrollView scroll;
    TextView status;
    /**
     * Created lazily by scheduleTimeout and shared by every request type, so only the most recent
     * request's deadline is in force.
     */
    TimeOuter to_timeout;

    /**
     * Holds one header row per group, followed by one row per voucher code in that group.
     */
    TableLayout tlv;
    /**
     * This map and the five lookup maps below are cleared and refilled by rebuildVoucherTable, so
     * they only ever refer to the rows currently in tlv; onCheckedChanged uses them to tell a
     * group checkbox from a code checkbox.
     */
    Map<String, List<VoucherCode>> groups = new HashMap<String, List<VoucherCode>>();
    Map<View, VoucherCode> viewToVoucherCode = new HashMap<View, VoucherCode>();
    Map<View, String> viewToGroup = new HashMap<View, String>();
    Map<String, CheckBox> groupNameToView = new HashMap<String, CheckBox>();
    Map<VoucherCode, String> voucherCodeToGroupname = new HashMap<VoucherCode, String>();
    Map<VoucherCode, CheckBox> voucherCodeToView = new HashMap<VoucherCode, CheckBox>();
    /**
     * Names of groups drawn expanded; it survives rebuilds and is written to and read back from
     * the saved instance state.
     */
    Set<String> exploded = new HashSet<String>();

    /** set of all ticked vouchers */
    HashSet<String> ticked = new HashSet<String>();

    /**
     * Kept from onCreateView until the service is bound and _paintItAll has restored the code
     * field and the exploded and ticked sets from it; _paintItAll then clears it.
     */
    volatile Bundle savedInstanceState;

    // sort rank per voucher status, indexed by status
    final static int[] statusOrder = new int[] { 1, 0, 2, 3, 4, 5 };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * ems is only set once the service is bound, so the NullPointerException is swallowed when the
     * fragment is destroyed before that.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            ems.unregisterVoucherMgr(this);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Only the empty layout is inflated here, because building the voucher table needs ems; the
     * content appears in whenBound. startService keeps the service running beyond this binding.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_vouchers, container, false);
        this.savedInstanceState = savedInstanceState;

        Intent emsIntent = new Intent(getActivity(), EMS.class);
        getActivity().bindService(emsIntent, mConnection, Context.BIND_AUTO_CREATE|Context.BIND_ABOVE_CLIENT);
        getActivity().startService(emsIntent);
        return rootView;
    }

    /**
     * Paints first so the table shows the stored codes, then hands the carnet requests to
     * TimeOuterFirer instead of sending them from this call.
     */
    @Override
    protected void whenBound() {
        _paintItAll();
        TimeOuterFirer.fire(new Runnable() {
            public void run() {
                getCarnets();
            }
        });
    }

    /**
     * The labels are copied to an array before looping because reply_list removes a label from
     * this same set when its reply arrives.
     */
    protected void getCarnets() {
        Set<String> vs = ems.newConfig.get(Config.VOUCHER_LOAD_LABELS);
        if (vs == null || vs.isEmpty())
            return;
        String[] labels = new String[vs.size()];
        labels = vs.toArray(labels);
        for (String label : labels) {
            getCarnet(label);
        }
    };

    /**
     * Posts _paintItAll to the UI thread for callers on other threads.
     */
    void paintItAll() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _paintItAll();
            }
        });
    }

    /**
     * Builds the code field and buttons, the status line and the scrolling table inside the
     * vouchers layout, then fills the table.
     */
    void _paintItAll() {
        int Measuredwidth = 0;

        Point size = new Point();
        WindowManager w = getActivity().getWindowManager();
        w.getDefaultDisplay().getSize(size);
        Measuredwidth = size.x;
        int y = size.y;

        // On screens at least 1000 pixels wide all four buttons share one row; otherwise Clean Up
        // and Send Selected move to a second row.
        boolean fitIntoOneRow = (Measuredwidth >= 1000);

        Context context = getActivity();
        LinearLayout ll_top = new LinearLayout(context);
        LinearLayout.LayoutParams ll_top_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll_vouchers = (LinearLayout) rootView.findViewById(R.id.vouchers);
        ll_vouchers.addView(ll_top, ll_top_lp);

        et_code = new EditText(context);
        et_code.setSingleLine();

        // Restores the text the user had typed before the fragment was recreated.
        if (savedInstanceState != null) {
            String code = savedInstanceState.getString("et_code");
            if (code != null)
                et_code.setText(code);
        }

        // Fixed 150-pixel base width for the code field, reduced to 110 on displays narrower than
        // 400 pixels; the 0.4 weight then shares out the remaining row space.
        int width = 150;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if(metrics.widthPixels < 400)
            width = 110;

        LinearLayout.LayoutParams et_code_lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT, 0.4f);
        ll_top.addView(et_code, et_code_lp);

        Space space = new Space(context);
        LinearLayout.LayoutParams space_lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.2f);
        ll_top.addView(space, space_lp);


        b_add = new Button(context);
        b_add.setOnClickListener(this);
        b_add.setText(Xlate.get("VP_B_Add"));

        // One LayoutParams object is shared by every button, so changing it changes all of them.
        LinearLayout.LayoutParams b_lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.1f);
        ll_top.addView(b_add, b_lp);

        b_update = new Button(context);
        b_update.setOnClickListener(this);
        b_update.setText(Xlate.get("VP_B_Update"));

        ll_top.addView(b_update, b_lp);

        b_cleanup = new Button(context);
        b_cleanup.setOnClickListener(this);
        b_cleanup.setText(Xlate.get("VP_B_Clean_Up"));

        b_sendsel = new Button(context);
        b_sendsel.setOnClickListener(this);
        b_sendsel.setText(Xlate.get("VP_B_Send_Sel"));

        if(fitIntoOneRow) {
            ll_top.addView(b_cleanup, b_lp);
            ll_top.addView(b_sendsel, b_lp);
        } else {

            // The 0.9-weight space takes most of the second row, pushing the two buttons to its
            // right edge.
            LinearLayout ll_top_2 = new LinearLayout(context);
            LinearLayout.LayoutParams ll_top_2_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll_vouchers = (LinearLayout) rootView.findViewById(R.id.vouchers);
            ll_vouchers.addView(ll_top_2, ll_top_2_lp);

            Space sp_2 = new Space(context);
            LinearLayout.LayoutParams ll_sp_2_lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.9f);
            ll_top_2.addView(sp_2, ll_sp_2_lp);

            ll_top_2.addView(b_cleanup, b_lp);
            ll_top_2.addView(b_sendsel, b_lp);

        }

        status = new TextView(context);
        @SuppressWarnings("deprecation")
        int lowercase = android.R.style.TextAppearance_Small;
        status.setTextAppearance(context, lowercase);
        status.setText("");
        LinearLayout.LayoutParams status_lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ll_vouchers.addView(status, status_lp);


        scroll = new ScrollView(context);
        LinearLayout.LayoutParams scroll_lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ll_vouchers.addView(scroll, scroll_lp);

        // Column 0 holds the fold switch, column 1 the group checkbox; columns 2 and 3 (the code
        // checkbox) stretch to fill the width.
        tlv = new TableLayout(context);
        tlv.setColumnStretchable(0, false);
        tlv.setColumnStretchable(1, false);
        tlv.setColumnStretchable(2, true);
        tlv.setColumnStretchable(3, true);
        LinearLayout.LayoutParams tlv_lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        scroll.addView(tlv, tlv_lp);

        if (savedInstanceState != null) {
            if (DEBUG)
                System.out.println("drawing voucher table with previous instance state data");
        }

        // With a saved state this also replaces the exploded and ticked sets with the saved ones
        // before the rows are drawn.
        invalidateVoucherTable(savedInstanceState);

        if (DEBUG)
            System.out.println("forgetting previous instance state now");
        // Clears the field, so a later repaint does not reapply an outdated saved state.
        savedInstanceState = null;

        setButtonStates();
    }

    /**
     * Saves the typed code and the exploded and ticked sets; rebuildVoucherTable reads the two
     * sets back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            try {
                // et_code is null until the service is bound and the UI painted; the exception
                // then skips the whole save.
                outState.putString("et_code", et_code.getText().toString());
                outState.putCharSequenceArray("exploded", exploded.toArray(new String[exploded.size()]));
                outState.putCharSequenceArray("ticked", ticked.toArray(new String[ticked.size()]));
            } catch (NullPointerException e) {
                // if this is called before we are fully set up
            }
        }
    }

    /**
     * Update needs an active connection; Send Selected also needs at least one ticked code.
     */
    void setButtonStates() {

        boolean conn_active = false;
        if (ems != null && ems.c != null)
            conn_active = ems.c.isActive();
        if (DEBUG)
            System.out.println("connection state: " + conn_active);
        b_update.setEnabled(conn_active);
        b_update.setTextColor(conn_active ? COLOR_ENABLED : COLOR_DISABLED);
        b_sendsel.setEnabled(conn_active && !ticked.isEmpty());
        b_sendsel.setTextColor(conn_active ? COLOR_ENABLED : COLOR_DISABLED);
    }

    /**
     * Buttons are told apart by identity, since all four share this listener.
     */
    @Override
    public void onClick(View v) {
        if (v == b_add) {
            onClickAdd();
        } else if (v == b_update) {
            onClickUpdate();
        } else if (v == b_cleanup) {
            onClickCleanup();
        } else if (v == b_sendsel) {
            onClickSendSel();
        }
    }

    /**
     * The input is upper-cased and trimmed, and its length picks the action: 12 characters are
     * treated as a carnet label and fetched with LIST, 10 characters as a single voucher code. For
     * example " ab12cd34ef " becomes "AB12CD34EF", length 10, and is added. Any other length only
     * shows the invalid-code message.
     */
    @SuppressLint("DefaultLocale")
    void onClickAdd() {
        String voctext = et_code.getText().toString().toUpperCase().trim();
        int len = voctext.length();
        if (len == 12) {
            getCarnet(voctext);
        } else if (len == 10) {
            addVoucher(voctext);
        } else {
            status.setText(Xlate.get("VP_S_InvalidCode"));
        }
    }

    /**
     * Copies all stored codes under the list's lock, then sends the INFO requests outside it.
     */
    private void onClickUpdate() {
        List<VoucherCode> v = ems.newConfig.get(Config.VM_CODE);
        if (v.isEmpty())
            return;
        String[] codes;
        synchronized (v) {
            int l = v.size();
            codes = new String[l];
            for (int i = 0; i < l; i++) {
                codes[i] = v.get(i).getCode();
            }
        }
        update(codes);
    }

    /**
     * Works in one of two modes: if any code is ticked, exactly the ticked codes are removed;
     * otherwise every code with status 2 to 5 is removed (used, invalid, invalidated or expired,
     * as addCode labels them).
     */
    private void onClickCleanup() {
        List<VoucherCode> v = ems.newConfig.get(Config.VM_CODE);
        if (v.isEmpty())
            return;
        synchronized (v) {
            for (int i = 0; i < v.size(); ++i) {
                VoucherCode code = v.get(i);
                if (!ticked.isEmpty()) {
                    if (!ticked.contains(code.getCode()))
                        continue;
                    // remove all that are ticked
                    v.remove(i);
                    // After a removal the next element shifts down to index i; stepping back keeps
                    // it from being skipped. For example, with [A, B] both ticked, A is removed at
                    // i=0, i becomes -1 then 0, and B is checked next.
                    --i;
                } else {
                    int stat = code.getStatus();
                    if (stat == 2 ||
                            stat == 3 ||
                            stat == 4 ||
                            stat == 5) {
                        v.remove(i);
                        --i;
                    } else
                        continue;
                }
            }
        }

        // Persists the shortened list, then redraws directly, because this runs from a click on
        // the UI thread.
        ems.newConfig.writeNonValuesToDatabase();
        invalidateVoucherTable(null);
    }

    /**
     * Collects the VoucherCode objects whose codes are ticked, in stored-list order, and sends
     * them through TimeOuterFirer, because sendTheseVouchers sleeps between sends.
     */
    private void onClickSendSel() {
        if (ticked.isEmpty())
            return;
        if (ticked.size() > 1) {
        }
        final List<VoucherCode> sendThese;
        List<VoucherCode> v = ems.newConfig.get(Config.VM_CODE);
        if (v == null)
            return;
        sendThese = new ArrayList<VoucherCode>();
        synchronized (v) {
            // A single timeout covers the whole batch of USE requests.
            scheduleTimeout();
            for (int i = 0; i < v.size(); ++i) {
                VoucherCode code = v.get(i);
                if (ticked.contains(code.getCode()))
                    sendThese.add(code);
            }
        }
        TimeOuterFirer.fire(new Runnable() {
            public void run() {
                sendTheseVouchers(sendThese);
            }
        });
    }

    /**
     * Runs for user taps and also for every setChecked call made by the code, so setGroupChecked
     * and setVoucherCodeChecked trigger each other. During addCode the listener is set before the
     * code's mapping exists, so the initial setChecked there lands in the unmapped branch and only
     * logs.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String groupname = viewToGroup.get(buttonView);
        if (groupname != null) {
            setGroupChecked(groupname, isChecked);
        } else {
            VoucherCode vc = viewToVoucherCode.get(buttonView);
            if (vc != null) {
                setVoucherCodeChecked(vc, isChecked);
            } else {
                System.out.println("view not mapped to anything");
            }
        }
    }

    /**
     * Unchecking a group unticks every code in it and clears their boxes. Checking it makes sure
     * at least one valid code (status 1) is ticked: the first pass looks for an already checked
     * valid code, and the second ticks the first valid code in sorted order. If the group has no
     * valid code, nothing is ticked but the group box stays checked.
     */
    protected void setGroupChecked(String groupname, boolean isChecked) {
        List<VoucherCode> group = groups.get(groupname);
        Iterator<VoucherCode> i = group.iterator();
        VoucherCode v;
        if (!isChecked) {
            while (i.hasNext()) {
                v = i.next();
                CheckBox cb = voucherCodeToView.get(v);
                if (cb != null) {
                    if (cb.isChecked())
                        cb.setChecked(false);
                } else {
                    System.out.println("voucher code not mapped to a checkbox while unchecking group");
                }
                ticked.remove(v.getCode());
            }
        } else {
            // we want to check one of the children iff there is none checked, already
            boolean alldone = false;
            while (!alldone && i.hasNext()) {
                v = i.next();
                int status = v.getStatus();
                CheckBox cb = voucherCodeToView.get(v);
                if (cb != null) {
                    if (cb.isChecked() && status == 1)
                        alldone = true;
                } else {
                    System.out.println("voucher code not mapped to a checkbox while checking group");
                }
            }
            // second attempt: check the first valid one
            i = group.iterator();
            while (!alldone && i.hasNext()) {
                v = i.next();
                int status = v.getStatus();
                if (status == 1) {
                    CheckBox cb = voucherCodeToView.get(v);
                    if (cb != null) {
                        if (!cb.isChecked()) {
                            // This setChecked re-enters onCheckedChanged for the code box, which
                            // also adds the code to ticked and finds the group already checked.
                            cb.setChecked(true);
                            ticked.add(v.getCode());
                        }
                        alldone = true;
                    } else {
                        System.out.println("voucher code not mapped to a checkbox while checking group");
                    }
                }
            }
        }
        setButtonStates();
    }

    /**
     * Unticking a code unchecks its group only when no other valid (status 1) code in the group is
     * still checked; a checked non-valid code does not keep the group checked. Ticking a code
     * checks the group, and that setGroupChecked call ticks the group's first valid code too when
     * the ticked code is not itself valid.
     */
    protected void setVoucherCodeChecked(VoucherCode vc, boolean isChecked) {
        String groupname = voucherCodeToGroupname.get(vc);
        if (groupname == null) {
            System.out.println("unable to map from voucher code to group name while processing voucher code checkmark change");
        } else {
            if (!isChecked) {
                ticked.remove(vc.getCode());
                // uncheck group iff it contains no checked voucher code
                boolean hasCheckedVoucherCode = false;
                List<VoucherCode> group = groups.get(groupname);
                Iterator<VoucherCode> i = group.iterator();
                VoucherCode v;
                while (i.hasNext()) {
                    v = i.next();
                    if (v.getStatus() != 1)
                        continue;
                    CheckBox cb = voucherCodeToView.get(v);
                    if (cb != null) {
                        if (cb.isChecked()) {
                            hasCheckedVoucherCode = true;
                            break;
                        }
                    }
                }
                if (!hasCheckedVoucherCode) {
                    CheckBox cb = groupNameToView.get(groupname);
                    if (cb != null) {
                        if (cb.isChecked()) {
                            cb.setChecked(false);
                        }
                    }
                }
            } else {
                ticked.add(vc.getCode());
                // possibly check the group
                CheckBox cb = groupNameToView.get(groupname);
                if (cb != null) {
                    if (!cb.isChecked()) {
                        cb.setChecked(true);
                    }
                } else {
                    System.out.println("unable to map from groupname to checkbox while processing voucher code checkmark change");
                }
            }
            setButtonStates();
        }
    }

    /**
     * Sends one USE request per code, containing the lower-cased user name and the code, waiting
     * 500 ms between sends. It runs on the TimeOuterFirer thread and reports progress through
     * setStatus, which posts to the UI thread.
     */
    private void sendTheseVouchers(List<VoucherCode> sendThese) {
        for (VoucherCode code : sendThese) {
            String s = ems.newConfig.get(Config.USERNAME).toLowerCase();
            String codestring = code.getCode();
            setStatus(Xlate.get("VP_S_Sending", codestring));
            send_command("USE\n" + s + "\n" + codestring + "\n");
            try {
                Thread.sleep(500);
            } catch(Exception e) {}
        }

    }

    /**
     * Posts a rebuild without a saved state to the UI thread, for reply handlers running on the
     * TimeOuterFirer thread.
     */
    void invalidateVoucherTable() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                invalidateVoucherTable(null);
            }
        });
    }

    /**
     * Must run on the UI thread, since it rebuilds views directly.
     */
    void invalidateVoucherTable(Bundle stored) {
        rebuildVoucherTable(stored);
    }

    /**
     * The name is both the map key and the text shown for a group, so codes with equal type and
     * duration share a group, and every status-0 code goes to the single UNKNOWN group whatever
     * its type. Duration is in seconds: 7200 gives 2.0 hours, 86400 still counts as hours (24.0),
     * 172800 gives 2.0 days, and 0 adds no suffix.
     */
    @SuppressLint("UseValueOf")
    String groupNameFromVoucherCode(VoucherCode v) {
        int n = v.getStatus();
        final String name;
        if (n == 0) {
            name = Xlate.get("UNKNOWN");
        } else {
            String tname;
            StringBuilder sb = new StringBuilder();
            char type = v.getType();
            switch (type) {
                case 'T':
                    tname = "SHOP_TOTAL";
                    break;
                case 'M':
                    tname = "SHOP_MOBILE";
                    break;
                case 'E':
                    tname = "SHOP_ENHANCED";
                    break;
                case 'P':
                    tname = "SHOP_MOBILEPLUS";
                    break;
                case 'B':
                    tname = "SHOP_BASIC";
                    break;
                default:
                    tname = "UNKNOWN";
            }
            sb.append(Xlate.get(tname));
            int duration = v.getDuration();
            String dstring;
            if (duration == 0) {
                dstring = "";
            } else if (duration <= 86400) { // in seconds: 24 hours or less
                float value = (float) (duration / 3600.0);
                dstring = " " + Xlate.get("VPTM_DURATION_HOURS", new Float(value));
            } else {
                float value = (float) (duration / 86400.0);
                dstring = " " + Xlate.get("VPTM_DURATION_DAYS", new Float(value));
            }
            sb.append(dstring);

            name = sb.toString();
        }
        return name;
    }

    /**
     * Clears every row and lookup map, then rebuilds the groups from the VM_CODE list under the
     * list's lock and sorts each group with getVoucherComparator.
     */
    void rebuildVoucherTable(Bundle stored) {
        tlv.removeAllViews();
        groups.clear();
        viewToGroup.clear();
        groupNameToView.clear();
        viewToVoucherCode.clear();
        voucherCodeToGroupname.clear();
        voucherCodeToView.clear();

        List<VoucherCode> vouchers = ems.newConfig.get(Config.VM_CODE);
        synchronized (vouchers) {
            for (VoucherCode v : vouchers) {
                String groupname = groupNameFromVoucherCode(v);
                List<VoucherCode> group = groups.get(groupname);
                if (group == null) {
                    group = new ArrayList<VoucherCode>();
                    groups.put(groupname, group);
                }
                group.add(v);
            }
        }
        // sort group contents
        Iterator<Entry<String, List<VoucherCode>>> i = groups.entrySet().iterator();
        while (i.hasNext()) {
            Entry<String, List<VoucherCode>> e = i.next();
            List<VoucherCode> list = e.getValue();
            Collections.sort(list, getVoucherComparator());
        }

        // now do the ui
        if (stored != null) {
            ticked.clear();
            exploded.clear();
            CharSequence[] expl = stored.getCharSequenceArray("exploded");
            if (expl != null) {
                for (CharSequence cs : expl)
                    exploded.add(cs.toString());
            }
            CharSequence[] tick = stored.getCharSequenceArray("ticked");
            if (tick != null) {
                for (CharSequence cs : tick)
                    ticked.add(cs.toString());
            }
        }
        // Groups are drawn in the iteration order of the groups HashMap, which is not sorted by
        // name.
        i = groups.entrySet().iterator();
        while (i.hasNext()) {
            Entry<String, List<VoucherCode>> e = i.next();
            addGroup(e.getKey());
        }
        tlv.invalidate();
    }

    /**
     * Adds the header row (fold switch, group checkbox and a valid/total count), then one row per
     * code, shown only while the group is expanded.
     */
    @SuppressLint("RtlHardcoded")
    void addGroup(final String groupname) {
        Context context = getActivity();
        boolean expl = exploded.contains(groupname);
        TableRow tr = new TableRow(context);
        // insert a switch, column 0
        ImageButton sw = new ImageButton(context);
        sw.setImageResource(expl ? R.drawable.ic_tree_exploded : R.drawable.ic_tree_folded);
        sw.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (exploded.contains(groupname))
                    exploded.remove(groupname);
                else
                    exploded.add(groupname);
                // Folding or expanding rebuilds the whole table, because the rows' visibility is
                // fixed when they are created.
                invalidateVoucherTable(null);
            }
        });
        tr.addView(sw);
        // addView gave the child default TableRow.LayoutParams, so the cast holds and column and
        // span can be set on them.
        TableRow.LayoutParams params = (TableRow.LayoutParams)sw.getLayoutParams();
        params.column = 0;
        params.span = 1;
        sw.setLayoutParams(params);
        // insert a checkbox, column 1
        CheckBox cb = new CheckBox(context);
        cb.setOnCheckedChangeListener(this);
        cb.setText(groupname);
        tr.addView(cb);
        params = (TableRow.LayoutParams)cb.getLayoutParams();
        params.column = 1;
        params.span = 3;
        cb.setLayoutParams(params);
        viewToGroup.put(cb, groupname);
        groupNameToView.put(groupname, cb);
        // and there is more stuff in column 3...
        TextView su = new TextView(context);
        su.setGravity(Gravity.RIGHT);
        tr.addView(su);
        params = (TableRow.LayoutParams)su.getLayoutParams();
        params.column = 3;
        params.span = 1;
        su.setLayoutParams(params);
        // The header colour comes from the first code's type after sorting; 0 (no codes) falls to
        // the default grey pair in getColor.
        char gtype = 0;
        {
            List<VoucherCode> lv = groups.get(groupname);
            if (lv != null && !lv.isEmpty())
                gtype = lv.get(0).getType();
        }
        tr.setBackgroundColor(getColor(gtype, true));
        tlv.addView(tr);
        // add the following rows
        boolean checkGroup = false;
        Iterator<VoucherCode> i = groups.get(groupname).iterator();
        int n_valid = 0;
        int n_total = 0;
        while (i.hasNext()) {
            VoucherCode v = i.next();
            voucherCodeToGroupname.put(v, groupname);
            if (ticked.contains(v.getCode()))
                checkGroup = true;
            addCode(v, expl);
            int state = v.getStatus();
            if (state == 1)
                n_valid++;
            n_total++;
        }
        // Checking the group here fires setGroupChecked, which may tick the group's first valid
        // code if the restored ticks are all on non-valid codes.
        cb.setChecked(checkGroup);
        // Counts valid (status 1) codes against all codes, so a group of three codes with one
        // valid shows "(1/3)".
        su.setText("(" + n_valid + "/" + n_total +")");
    }

    /**
     * Two 60-pixel spacers in columns 0 and 1 indent the code under its header; the checkbox spans
     * columns 2 and 3 and the status text sits in column 4.
     */
    void addCode(VoucherCode v, boolean isVisible) {
        Context context = getActivity();
        TableRow tr = new TableRow(context);
        // insert a spacer
        Space sp = new Space(context);
        TableRow.LayoutParams sp_lp = new TableRow.LayoutParams(60, LayoutParams.WRAP_CONTENT);
        tr.addView(sp, sp_lp);
        // The params object is the one attached by addView, so setting column and span afterwards
        // still applies.
        sp_lp.column = 0;
        sp_lp.span = 1;
        // insert a spacer
        Space sp1 = new Space(context);
        TableRow.LayoutParams sp1_lp = new TableRow.LayoutParams(60, LayoutParams.WRAP_CONTENT);
        tr.addView(sp1, sp1_lp);
        sp1_lp.column = 1;
        sp1_lp.span = 1;
        // insert the code
        String code = v.getCode();
        CheckBox cb = new CheckBox(context);
        cb.setOnCheckedChangeListener(this);
        cb.setText(code);
        // The box is restored from ticked, so a selection survives rebuilds as long as the code's
        // string is unchanged.
        cb.setChecked(ticked.contains(code));
        TableRow.LayoutParams cb_lp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tr.addView(cb, cb_lp);
        cb_lp.column = 2;
        cb_lp.span = 2;
        // insert the text, if any
        TextView tv = new TextView(context);
        @SuppressWarnings("deprecation")
        int lowercase = android.R.style.TextAppearance_Small;
        tv.setTextAppearance(context, lowercase);
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        switch (v.getStatus()) {
            case 1:
                sb.append(Xlate.get("VPTM_COL_VALIDUNTIL"));
                sb.append(" ");
                // getDate is passed to Date(long), i.e. treated as milliseconds since the epoch.
                sb.append(Xlate.get("VPTM_VALIDUNTIL", new Date(v.getDate())));
                break;

            case 2:
                sb.append(Xlate.get("VPTM_CTL_USED"));
                break;

            case 3:
                sb.append(Xlate.get("VPTM_CTL_INVALID"));
                break;

            case 4:
                sb.append(Xlate.get("VPTM_CTL_INVALIDATED"));
                break;

            case 5:
                sb.append(Xlate.get("VPTM_CTL_EXPIRED"));
                break;

            // Status 0 and any other unlisted status show just "()".
            default:
                break;
        }
        sb.append(")");
        tv.setText(sb.toString());
        TableRow.LayoutParams tv_lp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tr.addView(tv, tv_lp);
        tv_lp.column = 4;
        tv_lp.span = 1;
        viewToVoucherCode.put(cb, v);
        voucherCodeToView.put(v, cb);
        // Rows of a folded group are hidden and take up no space in the table.
        tr.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        tr.setBackgroundColor(getColor(v.getType(), false));
        TableLayout.LayoutParams tr_lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        tlv.addView(tr, tr_lp);
    }

    /**
     * Orders codes by type character, then duration, then status rank from statusOrder, then date,
     * then code string. statusOrder gives status 1 rank 0 and status 0 rank 1, so within one type
     * and duration valid codes come first; a status outside 0 to 5 throws
     * ArrayIndexOutOfBoundsException.
     */
    static Comparator<VoucherCode> getVoucherComparator() {
        Comparator<VoucherCode> vcComparator = new Comparator<VoucherCode>() {
            public int compare(VoucherCode v1, VoucherCode v2) {
                if (v1.getType() < v2.getType())
                    return -1;
                if (v1.getType() > v2.getType())
                    return 1;
                if (v1.getDuration() < v2.getDuration())
                    return -1;
                if (v1.getDuration() > v2.getDuration())
                    return 1;
                if (statusOrder[v1.getStatus()] < statusOrder[v2.getStatus()])
                    return -1;
                if (statusOrder[v1.getStatus()] > statusOrder[v2.getStatus()])
                    return 1;
                if (v1.getDate() < v2.getDate())
                    return -1;
                if (v1.getDate() > v2.getDate())
                    return 1;
                return v1.getCode().compareTo(v2.getCode());
            }
        };
        return vcComparator;
    }

    /**
     * category true selects the DARK colour used for group headers and false the LIGHT one used
     * for code rows; unlisted types, including 0, get grey.
     */
    int getColor(char type, boolean category) {
        int color;
        switch (type) {
            case 'T':
                color = category ? COLOR_TOTAL_DARK : COLOR_TOTAL_LIGHT;
                break;

            case 'M':
                color = category ? COLOR_MOBILE_DARK : COLOR_MOBILE_LIGHT;
                break;

            case 'E':
                color = category ? COLOR_ENHANCED_DARK : COLOR_ENHANCED_LIGHT;
                break;

            case 'P':
                color = category ? COLOR_MOBILEPLUS_DARK : COLOR_MOBILEPLUS_LIGHT;
                break;

            case 'B':
                color = category ? COLOR_BASIC_DARK : COLOR_BASIC_LIGHT;
                break;

            default:
                color = category ? COLOR_UNKNOWN_DARK : COLOR_UNKNOWN_LIGHT;
                break;
        }
        return color;
    }

    /**
     * Creates the timer once with this fragment as its callback; each call restarts its countdown.
     */
    private void scheduleTimeout() {
        if (to_timeout == null) {
            to_timeout = TimeOuterFactory.create("VoucherPanel Timeout");
            to_timeout.init(this);
        }
        to_timeout.reschedule(TIMEOUT);
    }

    private void cancelTimeout() {
        if (to_timeout != null)
            to_timeout.cancel();
    }

    /**
     * Neutral message, shown in black.
     */
    void setStatus(final String statusMessage) {
        setStatus(statusMessage, 0);
    }

    /**
     * Posts to the UI thread, so it can be called from the TimeOuterFirer thread; a negative state
     * shows red, a positive one green and zero black. Button states are refreshed because the
     * connection may have changed.
     */
    void setStatus(final String statusMessage, final int state) {
        Activity context = getActivity();
        context.runOnUiThread(new Runnable() {
            public void run() {
                status.setText(statusMessage);
                if (state < 0)
                    status.setTextColor(Color.RED);
                else if (state > 0)
                    status.setTextColor(Color.GREEN);
                else
                    status.setTextColor(Color.BLACK);
                setButtonStates();
            }
        });
    }

    /**
     * Deregisters this fragment as voucher manager; the next send_command registers it again.
     */
    @Override
    public void timeout(TimeOuter to) {
        if (to == to_timeout) {
            setStatus(Xlate.get("VP_S_Timeout"), -1);
            ems.unregisterVoucherMgr(this);
            return;
        }
    }

    /**
     * Stores the code locally and redraws first, so it appears even without a connection, then
     * asks for its details with INFO only if the connection is active.
     */
    private void addVoucher(String code) {
        setStatus(Xlate.get("VP_S_VoucherAdded"), 1);
        addVoucherNoMessage(Misc.StringSplit(code, ';', 2)[0]);
        ems.newConfig.writeNonValuesToDatabase();
        invalidateVoucherTable(null);
        Connection c = ems.c;
        boolean conn_active = false;
        if (c != null)
            conn_active = c.isActive();
        if (conn_active)
            update(code);
    }

    /**
     * data is a ';'-separated record whose first field is the code. An entry with that code is
     * updated in place with setAll; otherwise a new one is appended, so this path never adds a
     * second entry for the same code.
     */
    private void addVoucherNoMessage(String data) {
        List<VoucherCode> v = ems.newConfig.get(Config.VM_CODE);
        String[] d = Misc.StringSplit(data, ';');
        synchronized (v) {
            int l = v.size();
            for (int i = 0; i < l; i++) {
                VoucherCode code = v.get(i);
                if (d[0].equals(code.getCode())) {
                    code.setAll(data);
                    return;
                }
            }
            v.add(new VoucherCode(data));
        }
    }

    /**
     * Sends a LIST request for a carnet label, answered by a REPLY LIST that reply_list handles.
     */
    private void getCarnet(String code) {
        setStatus(Xlate.get("VP_S_RequestingCarnet"));
        scheduleTimeout();
        send_command("LIST\n" + code + "\n");
    }

    /**
     * Sends INFO requests of at most 10 codes each: 23 codes give batches of 10, 10 and 3. One
     * timeout is scheduled for all batches.
     */
    private void update(String[] codes) {
        if (codes == null || codes.length == 0)
            return;
        scheduleTimeout();

        for (int offset = 0; offset < codes.length;) {
            int num = codes.length - offset;
            if (num > 10)
                num = 10;
            StringBuilder sb = new StringBuilder();
            sb.append("INFO\n");
            for (int i = offset; i < offset + num; ++i) {
                sb.append(codes[i]);
                sb.append('\n');
            }
            send_command(sb.toString());
            offset += num;
        }
    }

    private void update(String code) {
        setStatus(Xlate.get("VP_S_RequestingVoucherInfo"));
        scheduleTimeout();
        send_command("INFO\n" + code + "\n");
    }

    /**
     * Registers before every send, so replies keep arriving after timeout() has deregistered the
     * fragment.
     */
    private void send_command(String data) {
        ems.registerVoucherMgr(this);
        ems.sendVoucherDialog(data);
    }

    /**
     * Hands the reply to TimeOuterFirer instead of handling it on the calling thread.
     */
    @Override
    public void receive_reply(final String data) {
        System.out.println("receive reply: " + data);
        TimeOuterFirer.fire(new Runnable() {
            public void run() {
                _receive_reply(data);
            }
        });
    }

    private void _receive_reply(String data) {
        cancelTimeout();
        String[] line = Misc.StringSplit(data, '\n');
        int len = line.length;
        if ("REPLY LIST".equals(line[0])) {
            if (len < 2)
                return;
            String label = line[1];
            String[] d = new String[len - 2];
            System.arraycopy(line, 2, d, 0, len - 2);
            reply_list(label, d);
        } else if ("REPLY INFO".equals(line[0])) {
            String[] d = new String[len - 1];
            System.arraycopy(line, 1, d, 0, len - 1);
            reply_info(d);
        } else if ("REPLY USE".equals(line[0])) {
            String[] d = new String[len - 1];
            System.arraycopy(line, 1, d, 0, len - 1);
            reply_use(d);
        }
    }

    /**
     * Evaluates a line from the server interface to 'REPLY INFO', 'REPLY LIST'
     * or 'REPLY USE' commands. Set status text if appropriate.
     *
     * @param line Server reply
     * @return If a error occurred, return 'false', else 'true'
     */
    public boolean parseReply(String line) {
        return parseReply(line, null);
    }

    /**
     * Only the first whitespace-separated token decides success, and only an exact "OK" counts.
     * Otherwise the second token selects the message key, e.g. "ERROR NO_SUCH_VOUCHER" gives
     * VP_S_NO_SUCH_VOUCHER, and info (the code for USE replies) is passed to Xlate with it.
     */
    public boolean parseReply(String line, String info) {
        boolean ret = true;
        String[] r = Misc.StringSplitWhitespace(line);
        if ("OK".equals(r[0])) {
            setStatus(Xlate.get("VP_S_OK"), 1);
        } else {
            String ec = "VP_S_ERROR";
            if (r.length < 2)
                ec = "VP_S_ERROR";
            else if ("NO_SUCH_TRANSACTION".equals(r[1]))
                ec = "VP_S_NO_SUCH_TRANSACTION";
            else if ("NO_SUCH_USER".equals(r[1]))
                ec = "VP_S_NO_SUCH_USER";
            else if ("NO_SUCH_VOUCHER".equals(r[1]))
                ec = "VP_S_NO_SUCH_VOUCHER";
            else if ("VOUCHER_ALREADY_USED".equals(r[1]))
                ec = "VP_S_VOUCHER_ALREADY_USED";
            else if ("VOUCHER_NOT_YET_VALID".equals(r[1]))
                ec = "VOUCHER_NOT_YET_VALID";
            else if ("VOUCHER_NO_LONGER_VALID".equals(r[1]))
                ec = "VOUCHER_NO_LONGER_VALID";
            setStatus(Xlate.get(ec, info), -1);
            ret = false;
        }
        return ret;
    }

    /**
     * On a successful reply the records are merged and the label is removed from
     * VOUCHER_LOAD_LABELS, so getCarnets does not request it again; on an error the label stays
     * pending.
     */
    private void reply_list(String label, String[] data) {

        if (data.length < 1)
            return;
        if (!parseReply(data[0]))
            return;
        for (int i = 1; i < data.length; i++)
            addVoucherNoMessage(data[i]);
        Set<String> vs = ems.newConfig.get(Config.VOUCHER_LOAD_LABELS);
        if (vs != null)
            vs.remove(label);
        ems.newConfig.writeNonValuesToDatabase();
        invalidateVoucherTable();
    }

    /**
     * Every line is treated as a voucher record with no result line checked, and the status is
     * always set to OK.
     */
    private void reply_info(String[] data) {
        for (int i = 0; i < data.length; i++)
            addVoucherNoMessage(data[i]);
        ems.newConfig.writeNonValuesToDatabase();
        setStatus(Xlate.get("VP_S_OK"), 1);
        invalidateVoucherTable();
    }

    /**
     * On success every stored entry with the redeemed code gets status 2, which addCode shows as
     * used and onClickCleanup removes when nothing is ticked.
     */
    private void reply_use(String[] data) {
        if (data.length < 2)
            return;
        String codestring = data[0];
        if (!parseReply(data[1], codestring))
            return;

        List<VoucherCode> v = ems.newConfig.get(Config.VM_CODE);
        if (v == null)
            return;
        synchronized (v) {
            for (int i = 0, len = v.size(); i < len; i++) {
                VoucherCode code = v.get(i);
                if (codestring.equals(code.getCode())) {
                    code.setStatus(2);
                }
            }
        }
        ems.newConfig.writeNonValuesToDatabase();
        invalidateVoucherTable();
    }

}
