/*
 * Runs the configuration screen. Once the EMS service is connected, init builds a tree of
 * ConfigItem entries; then the layout is set, fixed labels are translated, and a FragmentButtons
 * menu plus a FlingablePagerView for the selected item are installed. currentConfigItem holds the
 * selected top-level id: null means the menu is shown, otherwise the pager and its indicator show
 * that item. In portrait only one of menu or pager is visible and Back returns from the pager to
 * the menu; in landscape Back finishes. The selection, each pager's position and the fragments'
 * state go into the instance-state bundle.
 */
package de.priritor.yf_android.config;

import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.priritor.Log;
import de.priritor.TimeOuterFirer;
import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;
import de.priritor.yf_android.UpdateActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConfigActivity extends BaseActivity {

    final Point displaySize = new Point();
    boolean landscapeMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindowManager().getDefaultDisplay().getSize(displaySize);

        // Landscape applies only when the display is strictly wider than tall, such as 1280x720; a
        // square display counts as portrait.
        if (displaySize.x > displaySize.y)
            landscapeMode = true;

        // This runs before the service connects, when items is still empty, so only
        // currentConfigItem is restored here; the bundle is kept so _setUpConfigFragment can hand
        // it to the pager and indicator.
        restoreData(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
    }

    static final String CURRENT_CONFIG_ITEM = "currentConfigItem";
    String currentConfigItem;
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Bug 19917 workaround
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        super.onSaveInstanceState(outState);
        // currentConfigItem may be null, meaning the menu is showing; getString then returns null
        // again on restore.
        outState.putString(CURRENT_CONFIG_ITEM, currentConfigItem);
        saveData(outState);
    }
    void restoreData(final Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return;
        currentConfigItem = savedInstanceState.getString(CURRENT_CONFIG_ITEM);
        loadData(savedInstanceState);
    }

    @Override
    public void onConnectedToEMS() {

        // init must run before the layout and fragments are set up, because they are built from
        // its items; it also needs ems, which is only set from this point on.
        init();

        setContentView(R.layout.activity_config);

        fixupTranslations();

        setUpFragments();

        final Button backButton = (Button)findViewById(R.id.button_back);
        backButton.setOnTouchListener(new OnTouchListenerOpticalFeedback());
        backButton.setOnClickListener(new BackButtonOnClickListener());
    }

    void setUpFragments() {
        setUpButtonFragment();
        setUpConfigFragment();
        setVisibility();
    }

    void setUpButtonFragment() {
        final FragmentButtons buttons = new FragmentButtons(this, currentConfigItem);

        final FragmentTransaction tx = getFragmentManager().beginTransaction();
        tx.replace(R.id.placeholder_buttons, buttons);

        tx.commit();
    }

    void setUpConfigFragment() {
        // Posting with a 1 ms delay moves the pager setup to a later pass of the main looper,
        // after the current call, including setContentView and the buttons transaction commit, has
        // returned.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {_setUpConfigFragment();}
        }, 1);
    }
    void _setUpConfigFragment() {
        final FlingablePagerView fpv = (FlingablePagerView)findViewById(R.id.plate_config);
        final IFlingablePagerIndicatorView indicator = (IFlingablePagerIndicatorView)findViewById(R.id.config_panel_indicator);

        // A non-null id whose item is missing, or has neither sub-items nor a fragment, leaves the
        // pager unchanged; only a null id clears it.
        final String id = currentConfigItem;
        if (id != null) {
            final ConfigItem ci = itemsById.get(id);
            if (ci != null && (ci.configItems != null || ci.fragment != null)) {

                // The pager is stored on the item so that saveData can read its active page for
                // this id.
                ci.fpv = fpv;
                indicator.setConfigItem(ci, savedInstanceState);

                // The bundle from onCreate is passed along so the pager and indicator can return
                // to their previous positions; the indicator is attached only after the pager is
                // configured.
                fpv.setConfigItem(ci, savedInstanceState, this);
                // set view as indicator
                fpv.setIndicator(indicator);
            }
        }
        else {
            fpv.setEmpty();
            indicator.setEmpty();
        }
    }

    void setVisibility() {
        // In landscape the visibility given by the layout is left unchanged.
        if (landscapeMode)
            return;

        // A null selection shows the menu buttons and their titles; otherwise the config pager and
        // indicator take their place.
        if (currentConfigItem == null) {
            findViewById(R.id.plate_menubuttons).setVisibility(LinearLayout.VISIBLE);
            findViewById(R.id.plate_config).setVisibility(LinearLayout.GONE);
            findViewById(R.id.title_config_icon).setVisibility(LinearLayout.VISIBLE);
            findViewById(R.id.title_config_menu).setVisibility(LinearLayout.VISIBLE);
            findViewById(R.id.config_panel_indicator).setVisibility(LinearLayout.GONE);
        }
        else {
            findViewById(R.id.plate_menubuttons).setVisibility(LinearLayout.GONE);
            final View vp = findViewById(R.id.plate_config);
            vp.setVisibility(LinearLayout.VISIBLE);
            vp.invalidate();
            findViewById(R.id.title_config_icon).setVisibility(LinearLayout.GONE);
            findViewById(R.id.title_config_menu).setVisibility(LinearLayout.GONE);
            findViewById(R.id.config_panel_indicator).setVisibility(LinearLayout.VISIBLE);
        }
        findViewById(R.id.outer_table_layout).invalidate();
    }

    protected void fixupTranslations() {
        TextView tv = (TextView)findViewById(R.id.title_config_menu);
        // Each view is checked for null, so a layout without it is simply skipped.
        if (tv != null)
            tv.setText(Xlate.get("YourFreedom"));

        Button b = (Button)findViewById(R.id.button_back);
        if (b != null)
            b.setText(Xlate.get("BackButton"));
    }

    class BackButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // In portrait with a selection, Back returns to the menu; in landscape, or from the
            // menu, it closes the activity. In both cases any highlighted button is lowlit
            // afterwards.
            if (currentConfigItem != null && !landscapeMode) {
                currentConfigItem = null;
                setVisibility();
            }
            else {
                finish();
            }

            if (currentlyHighlightedButton != null)
                lowlightButton(currentlyHighlightedButton);
        }
    }


    /**
     * items keeps the top-level entries in insertion order, and itemsById indexes the same entries
     * for lookups by the selected id. Sub-items are not indexed, so the three Shop pages sharing
     * one id do not clash.
     */
    final ArrayList<ConfigItem> items = new ArrayList<ConfigItem>();
    final HashMap<String, ConfigItem> itemsById = new HashMap<String, ConfigItem>();

    void buttonClicked(final ConfigItem ci, final Button b) {
        // The button is highlighted at once and the action runs on a later looper pass. Items with
        // content become the selection; of the rest only Exit, Messages and Update have actions,
        // and any other id does nothing.
        highlightButton(b);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                if (ci.fragment != null || ci.configItems != null) {
                    currentConfigItem = ci.id;
                    setUpConfigFragment();
                    setVisibility();
                }
                else if (ConfigItem.EXIT.equals(ci.id)) {
                    menu_exit();
                }
                else if (ConfigItem.MESSAGES.equals(ci.id)) {
                    menu_messages(b);
                }
                else if (ConfigItem.UPDATE.equals(ci.id)) {
                    menu_update(b);
                }
            }
        }, 1);
    }

    void menu_exit() {
        // exitService runs inside TimeOuterFirer.fire, and finish is passed to runOnUiThread so it
        // runs on the UI thread whichever thread runs that task.
        TimeOuterFirer.fire(new Runnable() {
            @Override public void run() {
                ems.exitService();
                runOnUiThread(new Runnable() { @Override public void run() {
                    finish();
                }});
            }
        });
    }

    void menu_update(final View b) {
        // The button is lowlit as soon as startActivity returns, so the highlight lasts only for
        // the launch call; a missing activity is logged rather than thrown.
        highlightButton(b);
        final Intent i = new Intent(this, UpdateActivity.class);
        try {
            startActivity(i);
        } catch (final ActivityNotFoundException e) {
            Log.getLog().error("unable to start update activity");
        }
        lowlightButton(b);
    }

    void menu_messages(final View b) {
        // Same pattern as menu_update, but it launches MessagesActivity.
        highlightButton(b);
        final Intent i = new Intent(this, MessagesActivity.class);
        try {
            startActivity(i);
        } catch (final ActivityNotFoundException e) {
            Log.getLog().error("unable to start messages activity");
        }
        lowlightButton(b);
    }

    View currentlyHighlightedButton;
    /**
     * At most one button is highlighted: the previous one is cleared first, and
     * currentlyHighlightedButton tracks the current one.
     */
    void highlightButton(final View b) {
        // Safety: lowlight already highlighted button if still present
        if (currentlyHighlightedButton != null)
            lowlightButton(currentlyHighlightedButton);

        final Drawable background = b.getBackground();
        // The tint is a color filter on the button's background drawable in SRC_ATOP mode;
        // lowlightButton removes it with clearColorFilter.
        background.setColorFilter(Integer.MIN_VALUE, PorterDuff.Mode.SRC_ATOP);
        b.invalidate();

        currentlyHighlightedButton = b;
    }
    void lowlightButton(final View b) {
        final Drawable background = b.getBackground();
        background.clearColorFilter();
        b.invalidate();

        currentlyHighlightedButton = null;
    }

    FragmentSettingsGeneral fsg;
    /**
     * These overloads mirror the ConfigItem constructors and all end in addItem(ConfigItem), which
     * adds the item to both collections; a repeated id replaces the earlier map entry, but both
     * entries stay in items.
     */
    void addItem(final String id, final String resId, final boolean enabled, final BaseFragment fragment, final boolean scrollable) {
        addItem(new ConfigItem(id, resId, enabled, fragment, scrollable));
    }
    void addItem(final String id, final String resId, final boolean enabled, final BaseFragment fragment) {
        addItem(new ConfigItem(id, resId, enabled, fragment));
    }
    void addItem(final String id, final String resId, final boolean enabled, final List<ConfigItem> fragments) {
        addItem(new ConfigItem(id, resId, enabled, fragments));
    }
    void addItem(final String id, final String resId, final boolean enabled) {
        addItem(new ConfigItem(id, resId, enabled));
    }
    void addItem(final ConfigItem ci) {
        items.add(ci);
        itemsById.put(ci.id, ci);
    }
    final List<ConfigItem> voucher_list = new ArrayList<ConfigItem>();
    void init() {
        // offlineMode is true whenever ems.c is non-null; it makes the Settings, Connection and
        // Exit entries and the connection sub-pages unavailable.
        final boolean offlineMode = ems.c != null;
        // A missing expert-mode setting counts as false, and Automation is available only in
        // expert mode.
        Boolean expert = ems.newConfig.get(Config.EXPERT_MODE);
        expert = expert == null ? Boolean.FALSE : expert;

        // The collections are cleared first because init runs on every service connection, and
        // fresh fragments are created each time.
        items.clear(); itemsById.clear();

        List<ConfigItem> list;
        
        list = new ArrayList<ConfigItem>();
        fsg = new FragmentSettingsGeneral(this);
        list.add(new ConfigItem(ConfigItem.SETTINGS_GENERAL, "CW_Settings", true, fsg));
        list.add(new ConfigItem(ConfigItem.AUTOMATION, "CW_Automation", expert, new FragmentAutomation(this)));
        addItem(ConfigItem.SETTINGS, "General", !offlineMode, list);

        list = new ArrayList<ConfigItem>();
        list.add(new ConfigItem(ConfigItem.ACCOUNT_CREDENTIALS, "CW_AccountInformation", true, new FragmentSettingsAccount(this)));
        list.add(new ConfigItem(ConfigItem.ACCOUNT_PROFILE, "AccountProfile", true, new FragmentProfile(this)));
        addItem(ConfigItem.ACCOUNT, "CW_AccountInformation", true, list);

        list = new ArrayList<ConfigItem>();
        list.add(new ConfigItem(ConfigItem.CONNECTION_SERVER, "CW_ServerConnection", !offlineMode, new FragmentConnectionServer(this)));
        list.add(new ConfigItem(ConfigItem.CONNECTION_PARAMETERS, "CFG_CONNECTION_PARAMETERS", !offlineMode, new FragmentConnectionParameters(this)));
        list.add(new ConfigItem(ConfigItem.CONNECTION_PROXY, "CFG_CONNECTION_PROXY_SETTINGS", !offlineMode, new FragmentConnectionProxy(this)));
        addItem(ConfigItem.CONNECTION, "CFG_CONNECTION", !offlineMode, list);

        addItem(ConfigItem.BACKUP_RESTORE, "CFGMGMT_BRC", true, new FragmentBackupRestore(this));

        // voucher_list is a field rather than a local and is cleared for the same reason; each of
        // its sub-pages is a FragmentVouchers for one Shop level.
        voucher_list.clear();
        voucher_list.add(new ConfigItem(ConfigItem.VOUCHERS_GENERAL, "VP_Manage", true, new FragmentVouchers(this, Shop.Level.LEVEL_INDEX)));
        voucher_list.add(new ConfigItem(ConfigItem.VOUCHERS_MOBILE, "VP_Manage", true, new FragmentVouchers(this, Shop.Level.LEVEL_MOBILE)));
        voucher_list.add(new ConfigItem(ConfigItem.VOUCHERS_MOBILEPLUS, "VP_Manage", true, new FragmentVouchers(this, Shop.Level.LEVEL_MOBILEPLUS)));
        voucher_list.add(new ConfigItem(ConfigItem.VOUCHERS_BASIC, "VP_Manage", true, new FragmentVouchers(this, Shop.Level.LEVEL_BASIC)));
        voucher_list.add(new ConfigItem(ConfigItem.VOUCHERS_ENHANCED, "VP_Manage", true, new FragmentVouchers(this, Shop.Level.LEVEL_ENHANCED)));
        voucher_list.add(new ConfigItem(ConfigItem.VOUCHERS_TOTAL, "VP_Manage", true, new FragmentVouchers(this, Shop.Level.LEVEL_TOTAL)));
        addItem(ConfigItem.VOUCHERS, "Vouchers", true, voucher_list);

        // Messages, Update and Exit have no fragment or sub-items; buttonClicked handles them by
        // id.
        addItem(ConfigItem.MESSAGES, "Messages", true);

        // This is the only entry built as not scrollable.
        addItem(ConfigItem.BLOCK_IT, "CW_BlockIt", true, new FragmentBlockit(this), false);
        
        list = new ArrayList<ConfigItem>();
        // All three shop pages share the Shop id and title and differ only in the index passed to
        // FragmentShop.
        list.add(new ConfigItem(ConfigItem.SHOP, "SHOP_TITLE", true, new FragmentShop(this, 0)));
        list.add(new ConfigItem(ConfigItem.SHOP, "SHOP_TITLE", true, new FragmentShop(this, 1)));
        list.add(new ConfigItem(ConfigItem.SHOP, "SHOP_TITLE", true, new FragmentShop(this, 2)));
        addItem(ConfigItem.SHOP, "SHOP_TITLE", true, list);

        addItem(ConfigItem.HELP, "HELP_TITLE", true, new FragmentHelp(this));

        addItem(ConfigItem.ABOUT, "About", true, new FragmentAbout(this));

        addItem(ConfigItem.UPDATE, "UpdateButton", true);
        
        addItem(ConfigItem.EXIT, "Exit", !offlineMode);
    }

    static final String BUNDLE_PREFIX = "ConfigItem_";
    /**
     * Each pager's active page is stored under ConfigItem_ plus the item id, as in
     * ConfigItem_Vouchers; the top-level and sub-item fragments all write into this same bundle.
     */
    void saveData(final Bundle outState) {
        for (ConfigItem ci : items) {
            if (ci.fpv != null)
                outState.putInt(BUNDLE_PREFIX + ci.id, ci.fpv.mActiveFeature);
            if (ci.fragment != null)
                ci.fragment.onSaveInstanceState(outState);
            if (ci.configItems != null) {
                for (ConfigItem cci : ci.configItems) {
                    if (cci.fragment != null)
                        cci.fragment.onSaveInstanceState(outState);
                }
            }
        }
    }
    void loadData(final Bundle inState) {
        for (ConfigItem ci : items) {
            // Only items that already have a pager are restored, and only for keys present in the
            // bundle.
            if (ci.fpv != null) {
                final String key = BUNDLE_PREFIX + ci.id;
                if (inState.containsKey(key)) {
                    final int value = inState.getInt(key);
                    ci.fpv.scrollToItem(value);
                }
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        try {
            // The Shop receives the result first, then the selected item's sub-fragments, then its
            // own fragment; a NullPointerException anywhere in this chain ends the forwarding
            // without further effect.
            final Shop shop = Shop.getShop(this, null);
            shop.onActivityResult(requestCode, resultCode, intent);
            
            if (currentConfigItem != null) {
                final ConfigItem ci = itemsById.get(currentConfigItem);
                if (ci != null && (ci.configItems != null || ci.fragment != null)) {
                    if (ci.configItems != null) {
                        for (ConfigItem cci : ci.configItems) {
                            if (cci != null && cci.fragment != null)
                                cci.fragment.onActivityResult(requestCode, resultCode, intent);
                        }
                    }
                    if (ci.fragment != null) {
                        ci.fragment.onActivityResult(requestCode, resultCode, intent);
                    }
                }
            }
        } catch (final NullPointerException ex) {
        }
    }

    /**
     * The bundle from onCreate, possibly null, is kept for the delayed pager setup.
     */
    Bundle savedInstanceState;
}
