/*
 * Builds the shop screen inside an inflated plates layout, picking one of three layouts by mode:
 * an intro with a payment-type chooser and a voucher-offer switch, or a comparison table of mobile
 * or desktop levels with purchase buttons. onCreateView runs init first, which resolves the
 * activity and obtains the Shop with this fragment passed in. Content is built only after that,
 * because every builder reads ca and shop. Table rows come from the makeRow family, with each cell
 * wrapped by makeCell. Voucher rows are gathered in voucherStuff and toggled by update from two
 * config flags.
 */
package de.priritor.yf_android.config;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;
import de.priritor.yf_android.config.items.ItemPlateTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FragmentShop
  extends BaseFragment
  implements Updateable
{
/**
 * Values of mode. makeContent switches on the literals 0, 1 and 2, so these must stay in step with
 * its cases.
 */
public static final int MODE_INTRO = 0;
public static final int MODE_SHOP_MOBILE = 1;
public static final int MODE_SHOP_DESKTOP = 2;
    /**
     * Fixed at construction. The no-argument constructor gives 0, the intro layout.
     */
    final int mode;
    String appname;
    Shop shop;
    /**
     * Holds the first plate table in every layout. ip2 is created only by the intro layout.
     */
    ItemPlateTable ip;
    ItemPlateTable ip2;
    // rows that are only shown while voucher offers are enabled
    final ArrayList<View> voucherStuff;
    /**
     * May still be null after construction. init replaces a null with the attached activity before
     * anything else reads it.
     */
    ConfigActivity ca;
    static final boolean HAVE_PAYPAL = true;
    
    {
        this.voucherStuff = new ArrayList<View>();
    }
    
    public FragmentShop(final ConfigActivity ca, final int mode) {
        // Before the fragment is attached, getActivity returns null, so this fallback can leave ca
        // null. init resolves it again later.
        this.ca = ((ca != null) ? ca : ((ConfigActivity)this.getActivity()));
        this.mode = mode;
    }
    
    public FragmentShop() {
        // Android recreates fragments through this constructor, so a recreated shop fragment
        // starts in intro mode, with ca resolved in init.
        this(null, 0);
    }
    
    protected void init() {
        if (this.ca == null) {
            this.ca = (ConfigActivity)this.getActivity();
        }
        // init must run before makeContent, because the builders read ca, ca.ems and shop without
        // null checks.
        this.appname = this.ca.getPackageName();
        this.shop = Shop.getShop(this.ca, this);
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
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
        // shop is set only in init, so it is null if no view was ever created.
        if (this.shop != null) {
            this.shop.unregisterUpdateable(this, true);
        }
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle bundle) {
        // Order matters here: init supplies ca and shop, the layout supplies rootView, and only
        // then can makeContent add plates to rootView.
        this.init();
        this.rootView = (LinearLayout)inflater.inflate(R.layout.plates, viewGroup, false);
        this.makeContent();
        return (View)this.rootView;
    }
    
    void makeContent() {
        // Any mode other than 0, 1 or 2 leaves the inflated layout empty.
        switch (this.mode) {
            default: {
                return;
            }
            case 0: {
                this.makeContentIntro();
                return;
            }
            case 1: {
                this.makeContentShopMobile();
                return;
            }
            case 2: {
                this.makeContentShopDesktop();
            }
        }
    }
    
    void makeContentIntro() {
        // First plate: a single stretchable, shrinkable column holding the upgrades heading, so
        // long text wraps instead of widening the table.
        final TableLayout tableLayout = (this.ip = new ItemPlateTable(this.ca, this.rootView, null)).getTableLayout();
        tableLayout.setColumnStretchable(0, true);
        tableLayout.setColumnShrinkable(0, true);
        this.rootView.addView(this.ip.getView(), this.ip.getLayoutParameters());
        final TableRow tableRow = new TableRow((Context)this.ca);
        this.ip.add(tableRow, this.ip.makeLayoutParametersWide());
        final TextView upgradesText = new TextView((Context)this.ca);
        upgradesText.setText((CharSequence)Html.fromHtml(Xlate.get("SHOP_AVAILABLE_UPGRADES")));
        upgradesText.setTextAppearance((Context)this.ca, R.style.PlateTextStyle);
        tableRow.addView((View)upgradesText);
        // Second plate: a row for the payment chooser, which stays empty on Google Play installs,
        // followed by the voucher switch row.
        final TableLayout tableLayout2 = (this.ip2 = new ItemPlateTable(this.ca, this.rootView, null)).getTableLayout();
        tableLayout2.setColumnStretchable(0, true);
        tableLayout2.setColumnShrinkable(0, true);
        this.rootView.addView(this.ip2.getView(), this.ip2.getLayoutParameters());
        final LinearLayout linearLayout = new LinearLayout((Context)this.ca);
        linearLayout.setOrientation(0);
        final TableRow tableRow2 = new TableRow((Context)this.ca);
        tableRow2.addView((View)linearLayout);
        this.ip2.add(tableRow2, this.ip2.makeLayoutParameters());
        // The chooser is offered only outside Google Play installs. For Google Play installs, the
        // else branch forces the payment type to GOOGLE_PLAY.
        if (this.ca.ems.getInstallationSource() != EMS.INSTALLATION_SOURCES.GOOGLE_PLAY) {
            final Spinner spinner = (Spinner)this.ca.getLayoutInflater().inflate(R.layout.template_spinneritem, (ViewGroup)null, false);
            final ArrayList<String> list = new ArrayList<String>();
            list.add(Xlate.get("SHOP_PAYMENT_TYPE_GOOGLE_PLAY"));
            list.add(Xlate.get("SHOP_PAYMENT_TYPE_PAYPAL"));
            final TextView paymentLabel = new TextView((Context)this.ca);
            paymentLabel.setText((CharSequence)Xlate.get("SHOP_CHOOSE_PAYMENT_TYPE"));
            paymentLabel.setTextAppearance((Context)this.ca, R.style.PlateTextStyle);
            linearLayout.addView((View)paymentLabel);
            final Space view = new Space((Context)this.ca);
            // A 50-wide, zero-high spacer separates the label from the spinner.
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(50, 0);
            linearLayout.addView((View)view, (ViewGroup.LayoutParams)layoutParams);
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>((Context)this.ca, R.layout.template_spinneritemtext, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            linearLayout.addView((View)spinner, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-1, -2));
            // Spinner positions follow list order: 0 is Google Play and 1 is PayPal. Any other
            // stored type, such as NONE, shows position 0.
            switch (this.shop.getPaymentType()) {
                case GOOGLE_PLAY: {
                    spinner.setSelection(0);
                    break;
                }
                case PAYPAL: {
                    spinner.setSelection(1);
                    break;
                }
                default: {
                    spinner.setSelection(0);
                    break;
                }
            }
            // The listener is attached after the initial selection is made. A spinner can still
            // report its laid-out position once, which writes the shown type back to the shop.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Remembers the last chosen type. A position other than 0 or 1 leaves it
                // unchanged, and that value is stored again.
                Shop.PaymentType paymentType = Shop.PaymentType.NONE;
                
                public void onItemSelected(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
                    switch (n) {
                        case 0: {
                            this.paymentType = Shop.PaymentType.GOOGLE_PLAY;
                            break;
                        }
                        case 1: {
                            this.paymentType = Shop.PaymentType.PAYPAL;
                            break;
                        }
                    }
                    FragmentShop.this.shop.setPaymentType(this.paymentType);
                }
                
                // Clearing the selection stores NONE in the shop.
                public void onNothingSelected(final AdapterView<?> adapterView) {
                    this.paymentType = Shop.PaymentType.NONE;
                    FragmentShop.this.shop.setPaymentType(this.paymentType);
                }
            });
        }
        else {
            this.shop.setPaymentType(Shop.PaymentType.GOOGLE_PLAY);
        }
        final TableRow tableRow3 = new TableRow((Context)this.ca);
        final Switch voucherSwitch = new Switch((Context)this.ca);
        voucherSwitch.setText((CharSequence)Xlate.get("SHOP_SHOW_VOUCHER_OFFERS"));
        // setSwitchMinWidth exists only from API 16, so older devices keep the default switch
        // width.
        if (Build.VERSION.SDK_INT >= 16) {
            voucherSwitch.setSwitchMinWidth(80);
        }
        voucherSwitch.setTextOn((CharSequence)Xlate.get("SWITCH_TEXT_ON"));
        voucherSwitch.setTextOff((CharSequence)Xlate.get("SWITCH_TEXT_OFF"));
        voucherSwitch.setTextColor(this.ca.getResources().getColor(R.color.text_color));
        voucherSwitch.setTextAppearance((Context)this.ca, R.style.PlateTextStyle);
        voucherSwitch.setSwitchTextAppearance((Context)this.ca, R.style.ConfigSwitchTextStyle);
        // Starts checked only when both expert mode and the voucher flag are set, the same test
        // that update uses for the voucher rows.
        voucherSwitch.setChecked(this.ca.ems.newConfig.get(Config.EXPERT_MODE, false) && this.ca.ems.newConfig.get(Config.SHOP_SHOW_VOUCHER_OFFERS, false));
        voucherSwitch.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                // The flag is written to newConfig before updateUpdateables is called, so any
                // update triggered from there reads the new value.
                FragmentShop.this.ca.ems.newConfig.set(Config.SHOP_SHOW_VOUCHER_OFFERS, b);
                FragmentShop.this.shop.updateUpdateables();
            }
        });
        voucherSwitch.setGravity(8388627);
        // Outside expert mode the switch row is GONE (8); in expert mode it is VISIBLE (0).
        tableRow3.setVisibility((!this.ca.ems.newConfig.get(Config.EXPERT_MODE, false)) ? 8 : 0);
        tableRow3.addView((View)voucherSwitch);
        this.ip2.add(tableRow3, this.ip2.makeLayoutParametersWide());
    }
    
    void makeContentShopMobile() {
        // Columns follow array order. Putting LEVEL_INDEX first makes column 0 the label column.
        this.makeContentShop(new Shop.Level[] { Shop.Level.LEVEL_INDEX, Shop.Level.LEVEL_MOBILE, Shop.Level.LEVEL_MOBILEPLUS });
    }
    
    void makeContentShopDesktop() {
        this.makeContentShop(new Shop.Level[] { Shop.Level.LEVEL_INDEX, Shop.Level.LEVEL_BASIC, Shop.Level.LEVEL_ENHANCED, Shop.Level.LEVEL_TOTAL });
    }
    
    /**
     * Builds one column per entry of array, and every row builder indexes by position, so each row
     * has array.length cells: 3 for mobile, 4 for desktop.
     */
    void makeContentShop(final Shop.Level[] array) {
        final TableLayout tableLayout = (this.ip = new ItemPlateTable(this.ca, this.rootView, null)).getTableLayout();
        tableLayout.setColumnStretchable(0, true);
        tableLayout.setColumnShrinkable(0, true);
        // Columns 1 and 2 neither stretch nor shrink, so column 0 absorbs width changes.
        tableLayout.setColumnStretchable(1, false);
        tableLayout.setColumnShrinkable(1, false);
        tableLayout.setColumnStretchable(2, false);
        tableLayout.setColumnShrinkable(2, false);
        this.rootView.addView(this.ip.getView(), (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-1, -2));
        final View[] array2 = new View[array.length];
        for (int i = 0; i < array.length; ++i) {
            // The label column gets no heading. The null becomes an uncoloured Space in makeCell.
            if (array[i] == Shop.Level.LEVEL_INDEX) {
                array2[i] = null;
            }
            else {
                final TextView view = new TextView((Context)this.ca);
                view.setTextAppearance((Context)this.ca, R.style.PlateTitleTextStyle);
                view.setText((CharSequence)Xlate.get(Shop.leveltitlemap.get(array[i])));
                array2[i] = (View)view;
            }
        }
        // The last makeRow argument alternates between 192 and 240 down the table. Neighbouring
        // rows therefore pass different values, along with 112, to Shop.makeColor.
        tableLayout.addView((View)this.makeRow(array2, array, 192), (ViewGroup.LayoutParams)this.ip.makeLayoutParametersWide());
        tableLayout.addView((View)this.makeSpaceRow(array));
        // Feature rows take per-level texts from the shop maps. A level missing from a map yields
        // an empty cell.
        tableLayout.addView((View)this.makeRow(this.shop.levelbandwidthmap, array, 240));
        tableLayout.addView((View)this.makeRow(this.shop.levelvolumemap, array, 192));
        tableLayout.addView((View)this.makeRow(this.shop.levelconntimemap, array, 240));
        tableLayout.addView((View)this.makeRow(this.shop.levelformobilemap, array, 192));
        tableLayout.addView((View)this.makeRow(this.shop.levelfordesktopmap, array, 240));
        tableLayout.addView((View)this.makeSpaceRow(array));
        tableLayout.addView((View)this.makeSeparatorRow(Xlate.get("SHOP_SEPARATOR_TRYBEFOREYOUBUY"), array));
        tableLayout.addView((View)this.makeSpaceRow(array));
        // Each button row puts its label in the LEVEL_INDEX column and a purchase button under
        // every level, chosen by runtime and level.
        tableLayout.addView((View)this.makeButtonRow(Xlate.get("SHOP_TRY_OUT"), 192, Shop.Runtime.TRIAL, array));
        tableLayout.addView((View)this.makeSpaceRow(array));
        tableLayout.addView((View)this.makeSeparatorRow(Xlate.get("SHOP_SEPARATOR_TIME_BASED"), array));
        tableLayout.addView((View)this.makeSpaceRow(array));
        tableLayout.addView((View)this.makeButtonRow(Xlate.get("SHOP_ONE_MONTH"), 192, Shop.Runtime.T_1_MONTH, array));
        tableLayout.addView((View)this.makeButtonRow(Xlate.get("SHOP_THREE_MONTHS"), 240, Shop.Runtime.T_3_MONTHS, array));
        tableLayout.addView((View)this.makeButtonRow(Xlate.get("SHOP_SIX_MONTHS"), 192, Shop.Runtime.T_6_MONTHS, array));
        tableLayout.addView((View)this.makeButtonRow(Xlate.get("SHOP_TWELVE_MONTHS"), 240, Shop.Runtime.T_12_MONTHS, array));
        // From here on every row is voucher content. Each row goes into voucherStuff as well as
        // into the table, so update can toggle them as a group.
        final TableRow row1 = this.makeSpaceRow(array);
        this.voucherStuff.add((View)row1);
        tableLayout.addView((View)row1);
        final TableRow row2 = this.makeSeparatorRow(Xlate.get("SHOP_SEPARATOR_VOUCHERS"), array);
        this.voucherStuff.add((View)row2);
        tableLayout.addView((View)row2);
        final TableRow row3 = this.makeSpaceRow(array);
        this.voucherStuff.add((View)row3);
        tableLayout.addView((View)row3);
        // The count arguments are formatted in by Xlate.get, and the resulting text is parsed as
        // HTML before becoming the row label.
        final TableRow row4 = this.makeButtonRow((CharSequence)Html.fromHtml(Xlate.get("SHOP_VOUCHERS_N_HOURS", 100, Float.valueOf(1.2f))), 192, Shop.Runtime.V_100_1, array);
        this.voucherStuff.add((View)row4);
        tableLayout.addView((View)row4);
        final TableRow row5 = this.makeButtonRow((CharSequence)Html.fromHtml(Xlate.get("SHOP_VOUCHERS_N_HOURS", 50, 6)), 240, Shop.Runtime.V_50_6, array);
        this.voucherStuff.add((View)row5);
        tableLayout.addView((View)row5);
        final TableRow row6 = this.makeButtonRow((CharSequence)Html.fromHtml(Xlate.get("SHOP_VOUCHERS_N_HOURS", 20, 12)), 192, Shop.Runtime.V_20_12, array);
        this.voucherStuff.add((View)row6);
        tableLayout.addView((View)row6);
        final TableRow row7 = this.makeButtonRow((CharSequence)Html.fromHtml(Xlate.get("SHOP_VOUCHERS_N_HOURS", 40, 12)), 240, Shop.Runtime.V_40_12, array);
        this.voucherStuff.add((View)row7);
        tableLayout.addView((View)row7);
        final TableRow row8 = this.makeButtonRow((CharSequence)Html.fromHtml(Xlate.get("SHOP_VOUCHERS_N_HOURS", 10, 24)), 192, Shop.Runtime.V_10_24, array);
        this.voucherStuff.add((View)row8);
        tableLayout.addView((View)row8);
        final TableRow row9 = this.makeButtonRow((CharSequence)Html.fromHtml(Xlate.get("SHOP_VOUCHERS_N_HOURS", 20, 24)), 240, Shop.Runtime.V_20_24, array);
        this.voucherStuff.add((View)row9);
        tableLayout.addView((View)row9);
        final TableRow row10 = this.makeButtonRow((CharSequence)Html.fromHtml(Xlate.get("SHOP_VOUCHERS_N_HOURS", 50, 24)), 192, Shop.Runtime.V_50_24, array);
        this.voucherStuff.add((View)row10);
        tableLayout.addView((View)row10);
        final TableRow row11 = this.makeButtonRow((CharSequence)Html.fromHtml(Xlate.get("SHOP_VOUCHERS_N_DAYS", 5, 5)), 240, Shop.Runtime.V_5_120, array);
        this.voucherStuff.add((View)row11);
        tableLayout.addView((View)row11);
        final TableRow row12 = this.makeButtonRow((CharSequence)Html.fromHtml(Xlate.get("SHOP_VOUCHERS_N_DAYS", 10, 5)), 192, Shop.Runtime.V_10_120, array);
        this.voucherStuff.add((View)row12);
        tableLayout.addView((View)row12);
        // Applies the current voucher visibility once the rows exist. Without this call the
        // voucher rows would stay visible until some later update.
        this.update();
    }
    
    /**
     * Places the label view in the LEVEL_INDEX column. Every other column gets shop.makeButton
     * with the SKU found in Shop.levelskumap under key and then level. If key has no map or the
     * level has no entry, makeButton receives a null SKU.
     */
    TableRow makeButtonRow(final CharSequence text, final int n, final Shop.Runtime key, final Shop.Level[] array) {
        final Context context = this.rootView.getContext();
        final TextView view = new TextView(context);
        view.setGravity(16);
        view.setTextAppearance(context, R.style.PlateTextStyle);
        view.setText(text);
        final View[] array2 = new View[array.length];
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == Shop.Level.LEVEL_INDEX) {
                array2[i] = (View)view;
            }
            else {
                final Map<Shop.Level, String> map = (Map) Shop.levelskumap.get(key);
                String s = null;
                if (map != null) {
                    s = map.get(array[i]);
                }
                array2[i] = this.shop.makeButton(s, array[i]);
            }
        }
        return this.makeRow(array2, array, n);
    }
    
    /**
     * array2 must be at least as long as array, because the colour of cell i comes from array2[i].
     * Each cell is added with fresh weight-1 params and 2-pixel margins, replacing the ones
     * makeCell set.
     */
    TableRow makeRow(final View[] array, final Shop.Level[] array2, final int n) {
        final Context context = this.rootView.getContext();
        final TableRow tableRow = new TableRow(context);
        for (int i = 0; i < array.length; ++i) {
            final View cell = this.makeCell(array[i], Shop.makeColor(array2[i], 112, n));
            final TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(-1, -1, 1.0f);
            layoutParams.setMargins(2, 2, 2, 2);
            tableRow.addView(cell, (ViewGroup.LayoutParams)layoutParams);
        }
        return tableRow;
    }
    
    /**
     * Each string becomes a styled TextView. Cells are added with the layout params makeCell
     * already gave them.
     */
    TableRow makeRow(final String[] array, final Shop.Level[] array2, final int n) {
        final Context context = this.rootView.getContext();
        final TableRow tableRow = new TableRow(context);
        for (int i = 0; i < array.length; ++i) {
            final TextView view = new TextView(context);
            view.setTextAppearance(context, R.style.PlateTextStyle);
            view.setText((CharSequence)array[i]);
            tableRow.addView(this.makeCell(view, Shop.makeColor(array2[i], 112, n)));
        }
        return tableRow;
    }
    
    /**
     * Looks up each column's text by its level. For the shop tables, column 0 shows whatever the
     * map holds for LEVEL_INDEX, and a missing key gives a null string.
     */
    TableRow makeRow(final HashMap<Shop.Level, String> hashMap, final Shop.Level[] array, final int n) {
        final String[] array2 = new String[array.length];
        for (int i = 0; i < array.length; ++i) {
            array2[i] = hashMap.get(array[i]);
        }
        return this.makeRow(array2, array, n);
    }
    
    /**
     * Passes 0 to makeColor. The Space cells are non-null, so they still receive that background.
     */
    TableRow makeSpaceRow(final Shop.Level[] array) {
        final View[] array2 = new View[array.length];
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = (View)new Space((Context)this.ca);
        }
        return this.makeRow(array2, array, 0);
    }
    
    /**
     * Builds a single cell that spans every column, for example 4 in the desktop table. The cast
     * relies on makeCell having given the cell TableRow.LayoutParams.
     */
    TableRow makeSeparatorRow(final String text, final Shop.Level[] array) {
        final Context context = this.rootView.getContext();
        final TableRow tableRow = new TableRow(context);
        final TextView view = new TextView(context);
        view.setText((CharSequence)text);
        view.setTextAppearance(context, R.style.PlateTextStyle);
        final View cell = this.makeCell((View)view, Shop.makeColor(Shop.Level.LEVEL_INDEX, 112, 160));
        tableRow.addView(cell);
        final TableRow.LayoutParams layoutParams = (TableRow.LayoutParams)cell.getLayoutParams();
        layoutParams.column = 0;
        layoutParams.span = array.length;
        layoutParams.weight = 1.0f;
        cell.setLayoutParams((ViewGroup.LayoutParams)layoutParams);
        return tableRow;
    }
    
    /**
     * Wraps the view in a LinearLayout with weight 1 and 2-pixel margins. Only a non-null view
     * gets background colour n. A null is replaced by an empty Space, so the column keeps its slot
     * without colour.
     */
    View makeCell(final View view, final int n) {
        final TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(-1, -1, 1.0f);
        layoutParams.setMargins(2, 2, 2, 2);
        final LinearLayout linearLayout = new LinearLayout(this.rootView.getContext());
        linearLayout.setLayoutParams((ViewGroup.LayoutParams)layoutParams);
        View view2;
        if (view != null) {
            view2 = view;
            linearLayout.setBackgroundColor(n);
        }
        else {
            view2 = (View)new Space(this.rootView.getContext());
        }
        final LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -1, 1.0f);
        layoutParams2.setMargins(2, 2, 2, 2);
        linearLayout.addView(view2, (ViewGroup.LayoutParams)layoutParams2);
        return (View)linearLayout;
    }
    
    @Override
    public void update() {
        // Voucher rows are VISIBLE (0) only when expert mode and the voucher flag are both true,
        // and GONE (8) otherwise. In intro mode voucherStuff is empty, so nothing changes.
        final int v = (this.ca.ems.newConfig.get(Config.EXPERT_MODE, false) && this.ca.ems.newConfig.get(Config.SHOP_SHOW_VOUCHER_OFFERS, false)) ? 0 : 8;
        final Iterator<View> iterator = this.voucherStuff.iterator();
        while (iterator.hasNext()) {
            iterator.next().setVisibility(v);
        }
    }
}
