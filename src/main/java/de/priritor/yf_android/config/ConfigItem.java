/*
 * Describes one node of the configuration menu. A node is a page backed by a fragment, a group
 * whose sub-items become pages, or an action entry with neither, which ConfigActivity handles by
 * id. The constructors differ only in which of fragment and configItems they set, and isScrollable
 * is true unless given. shouldBeVisible combines availability with the fragments' own visibility,
 * and ConfigActivity fills in fpv when the item is shown in the pager.
 */
package de.priritor.yf_android.config;

import java.util.List;

public class ConfigItem {
    /**
     * Group form: fragment stays null and the sub-items become the pages.
     */
    ConfigItem(final String id, final String name, final boolean available, final List<ConfigItem> configItems, final boolean scrollable) {
        this.id = id;
        this.name = name;
        this.fragment = null;
        this.configItems = configItems;
        this.isAvailable = available;
        this.isScrollable = scrollable;
    }
    ConfigItem(final String id, final String name, final boolean available, final List<ConfigItem> configItems) {
        this.id = id;
        this.name = name;
        this.fragment = null;
        this.configItems = configItems;
        this.isAvailable = available;
        this.isScrollable = true;
    }
    ConfigItem(final String id, final String name, final boolean available, final BaseFragment fragment, final boolean scrollable) {
        this.id = id;
        this.name = name;
        this.fragment = fragment;
        this.configItems = null;
        this.isAvailable = available;
        this.isScrollable = scrollable;
    }
    ConfigItem(final String id, final String name, final boolean available, final BaseFragment fragment) {
        this.id = id;
        this.name = name;
        this.fragment = fragment;
        this.configItems = null;
        this.isAvailable = available;
        this.isScrollable = true;
    }
    /**
     * Action form, with neither a fragment nor sub-items.
     */
    ConfigItem(final String id, final String name, final boolean available) {
        this.id = id;
        this.name = name;
        this.fragment = null;
        this.configItems = null;
        this.isAvailable = available;
        this.isScrollable = true;
    }

    /**
     * Unique identifier for this ConfigItem
     */
    final String id;
    
    /**
     * Display name
     */
    final String name;
    
    /**
     * Null, if there are sub items
     */
    final BaseFragment fragment;
    /**
     * Sub-items; null for fragment and action items.
     */
    final List<ConfigItem> configItems;
    final boolean isAvailable;
    final boolean isScrollable;
    
    /**
     * Id of the item's menu button, set by FragmentButtons.
     */
    int viewId;

    @Override
    public String toString() {
        return name;
    }

    /**
     * The pager showing this item, set by ConfigActivity when the item is selected and null until
     * then.
     */
    FlingablePagerView fpv;

    static FragmentSettingsGeneral fsg;

    /**
     * Ids that ConfigActivity compares with equals and uses in its bundle keys.
     */
    public static final String SETTINGS_GENERAL = "SettingsGeneral";
    public static final String AUTOMATION = "Automation";
    public static final String SETTINGS = "Settings";

    public static final String ACCOUNT_CREDENTIALS = "AccountCredentials";
    public static final String ACCOUNT_PROFILE = "AccountProfile";
    public static final String ACCOUNT = "Account";

    public static final String CONNECTION_SERVER = "ConnectionServer";
    public static final String CONNECTION_PARAMETERS = "ConnectionParameters";
    public static final String CONNECTION_PROXY = "ConnectionProxy";
    public static final String CONNECTION = "Connection";

    public static final String BACKUP_RESTORE = "Backup/Restore";

    public static final String VOUCHERS = "Vouchers";
    public static final String VOUCHERS_GENERAL = "Vouchers_General";
    public static final String VOUCHERS_MOBILE = "Vouchers_Mobile";
    public static final String VOUCHERS_MOBILEPLUS = "Vouchers_MobilePlus";
    public static final String VOUCHERS_BASIC = "Vouchers_Basic";
    public static final String VOUCHERS_ENHANCED = "Vouchers_Enhanced";
    public static final String VOUCHERS_TOTAL = "Vouchers_Total";

    public static final String MESSAGES = "Messages";

    public static final String BLOCK_IT = "BlockIt";

    public static final String SHOP = "Shop";

    public static final String HELP = "Help";

    public static final String ABOUT = "About";
    public static final String UPDATE = "Update";
    public static final String EXIT = "Exit";

    /**
     * Unavailable items are hidden outright. A group is shown if any available sub-item with a
     * fragment wants to be shown; sub-items without fragments are ignored, so an empty group stays
     * hidden. Settings with Automation unavailable still shows when the general settings fragment
     * returns true, and action items always show when available.
     */
    public boolean shouldBeVisible() {
        if (isAvailable == false)
            return false;
        if (fragment != null)
            return fragment.shouldBeVisible();
        if (configItems != null) {
            for (final ConfigItem ci : configItems) {
                if (ci.fragment != null && ci.isAvailable && ci.fragment.shouldBeVisible())
                    return true;
            }
            return false;
        }
        return true;
    }
}
