/*
 * Keeps an in-memory copy of the voucher codes stored in the config under VM_CODE, and talks to a
 * server through the activity's ems to list, query and redeem them. Requests go out through
 * send_command, which registers this object as voucher manager; LIST and INFO requests also start
 * a timeout. Replies arrive in receive_reply, cancel the timeout and are dispatched on their first
 * line to reply_list, reply_info or reply_use. Those update the config list, write it to the
 * database and call invalidateVoucherTable, which reloads the copy and notifies the registered
 * updateables. Where both locks are held, vouchers is always taken before vmCodes.
 */
package de.priritor.yf_android.config;

import android.text.Html;
import android.widget.Toast;

import de.priritor.Misc;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.VoucherCode;
import de.priritor.emsc.Config;
import de.priritor.emsc.VoucherMgr;
import de.priritor.emsc.lang.Xlate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Vouchers extends Updater implements TimeOutable,VoucherMgr
{
    /**
     * Shared instance, guarded by the class lock in both getVouchers and stop; a call with a
     * different activity replaces it.
     */
    static Vouchers singleton = null;

    /**
     * Snapshot of the config's VM_CODE list, rebuilt by readVouchersFromConfig; every read and
     * write locks on it.
     */
    final List<VoucherCode> vouchers = new ArrayList<VoucherCode>();

    final BaseActivity /*Main*/ ca;

    /**
     * One timer per instance: each scheduleTimeout reschedules it, so the deadline always counts
     * from the latest request.
     */
    final TimeOuter to_timeout;

    /**
     * Delay handed to to_timeout.reschedule; if no reply cancels it first, timeout shows an error
     * and unregisters this manager.
     */
    private static final int TIMEOUT = 10*1000;

    private static final boolean DEBUG = false;

    /**
     * Creates the single instance lazily, and anew for another activity, whose ems it then uses.
     */
    public static synchronized Vouchers getVouchers (BaseActivity /*Main*/ main,
                                                     Updateable ua)
    {
        // Compares by identity, so a new activity gets a fresh instance read from its own config,
        // and updateables registered on the old one are not carried over.
        if (null == singleton || singleton.ca != main)
        {
            singleton = new Vouchers (main);
        }
        // A null ua just fetches the instance without registering anything.
        if (null != ua)
        {
            singleton.registerUpdateable (ua);
        }
        return singleton;
    }

    public void stop ()
    {
        synchronized (Vouchers.class)
        {
            // The next getVouchers call then builds a new instance and rereads the config.
            singleton = null;
        }
    }

    Vouchers (BaseActivity /*Main*/ ma)
    {
        super (ma);
        ca = ma;
        readVouchersFromConfig();
        to_timeout = TimeOuterFactory.create ("VoucherPanel Timeout");
    }

    void readVouchersFromConfig ()
    {
        // Without an activity or ems the copy stays as it was, which is empty right after
        // construction.
        if (null==ca || null==ca.ems)
        {
            return;
        }

        final List<VoucherCode> vmCodes =
            ca.ems.newConfig.get (de.priritor.emsc.Config.VM_CODE);

        // Clearing and refilling under one lock means readers see either the old or the new
        // snapshot, never a half-filled list.
        synchronized (vouchers)
        {
            vouchers.clear();
            if (null != vmCodes)
            {
                synchronized (vmCodes)
                {
                    vouchers.addAll (vmCodes);
                }
            }
        }
    }

    /**
     * Inverse of getLevelFromType; any other level, such as LEVEL_INDEX, throws, so _count and
     * groupNamesFromLevel cannot be used for it.
     */
    char levelToType (final Shop.Level level)
    {
        switch (level)
        {
        case LEVEL_MOBILE:
            return 'M';
        case LEVEL_MOBILEPLUS:
            return 'P';
        case LEVEL_BASIC:
            return 'B';
        case LEVEL_ENHANCED:
            return 'E';
        case LEVEL_TOTAL:
            return 'T';
        default:
            throw new IllegalArgumentException ("bad Shop.Level " + level);
        }
    }

    public boolean existent (final VoucherCode vc)
    {
        synchronized (vouchers)
        {
            return vouchers.contains (vc);
        }
    }

    /**
     * Statuses 3 and 4 count as one, e.g. count(level, 4) with one voucher of status 3 and two of
     * status 4 returns 3; a negative status counts every voucher of that type.
     */
    public int count (final Shop.Level level, final int status)
    {
        // status 3 and 4 are counted together
        switch (status)
        {
        case 3:
        case 4:
            return _count (level, 3)
                + _count (level, 4);
        }
        return _count (level, status);
    }

    /**
     * Same merging of statuses 3 and 4, but vouchers are selected by their display group name
     * instead of by type.
     */
    public int count (final String carnet, final int status)
    {
        // status 3 and 4 are counted together
        switch (status)
        {
        case 3:
        case 4:
            return _count (carnet, 3)
                + _count (carnet, 4);
        }
        return _count (carnet, status);
    }

    int _count (final Shop.Level level, final int status)
    {
        final char type = levelToType (level);

        int count = 0;

        synchronized (vouchers)
        {
            for (VoucherCode vc : vouchers)
            {
                if (vc.type != type)
                {
                    continue;
                }
                // A negative status acts as a wildcard.
                if (status < 0 || vc.status == status)
                {
                    ++count;
                }
            }
        }

        return count;
    }

    int _count (final String carnet, final int status)
    {
        int count = 0;

        synchronized (vouchers)
        {
            for (VoucherCode vc : vouchers)
            {
                if (status < 0 || vc.status == status)
                {
                    // The carnet is compared with the translated display name, so it only matches
                    // strings produced by groupNameFromVoucherCode.
                    if (carnet.equals (groupNameFromVoucherCode (vc)))
                    {
                        ++count;
                    }
                }
            }
        }

        return count;
    }

    List<String> groupNamesFromLevel (final Shop.Level level)
    {
        final char type = levelToType (level);

        // The set drops duplicate names, and the list is then sorted alphabetically.
        final Set<String> set = new HashSet<String>();

        synchronized (vouchers)
        {
            for (VoucherCode vc : vouchers)
            {
                if (vc.type == type)
                {
                    set.add (groupNameFromVoucherCode (vc));
                }
            }
        }

        List<String> list = new ArrayList<String> (set);

        Collections.sort (list);

        return list;
    }

    List<VoucherCode> getVouchersFromGroupName (final String groupName)
    {
        final List<VoucherCode> list = new ArrayList<VoucherCode>();

        synchronized (vouchers)
        {
            for (VoucherCode vc : vouchers)
            {
                if (groupName.equals (groupNameFromVoucherCode (vc)))
                {
                    list.add (vc);
                }
            }
        }

        // Sorted by VoucherCode's natural ordering, which Collections.sort requires it to have.
        Collections.sort (list);
        return list;
    }

    Shop.Level getLevelFromType (final char type)
    {
        switch (type)
        {
        case 'B':
            return Shop.Level.LEVEL_BASIC;
        case 'E':
            return Shop.Level.LEVEL_ENHANCED;
        case 'M':
            return Shop.Level.LEVEL_MOBILE;
        case 'P':
            return Shop.Level.LEVEL_MOBILEPLUS;
        case 'T':
            return Shop.Level.LEVEL_TOTAL;
        }
        // An unknown type letter falls back to LEVEL_INDEX instead of throwing.
        return Shop.Level.LEVEL_INDEX;
    }


    public String groupNameFromVoucherCode (final VoucherCode vc)
    {
        // All vouchers with status 0 share the UNKNOWN group, whatever their type.
        if (vc.status == 0)
        {
            return Xlate.get ("UNKNOWN");
        }

        String ret = Xlate.get (Shop.leveltitlemap.get
                                (getLevelFromType (vc.type)));

        // Duration is in seconds: 0 adds nothing, up to 86400 inclusive is shown in hours (7200
        // gives 2.0 hours, 86400 gives 24.0), and above that in days (172800 gives 2.0 days).
        ret += (0==vc.duration ? "" :
                (vc.duration <= (3600*24)
                 ? " " +Xlate.get ("VPTM_DURATION_HOURS",
                                   (float)(vc.duration/3600.0))
                 : " " +Xlate.get ("VPTM_DURATION_DAYS",
                                   (float)(vc.duration/86400.0))));

        return ret;
    }


    /**
       Adds a voucher with a status message and requests its info
       when the connection is active.
    */
    public void addVoucher (String vs)
    {
        setStatus (Xlate.get ("VP_S_VoucherAdded"), 1);
        // Only the text before the first ';' is stored, e.g. "ABC;x;y" stores "ABC", while update
        // below still sends the whole string.
        addVoucherNoMessage (Misc.StringSplit (vs, ';', 2)[0]);
        ca.ems.newConfig.writeNonValuesToDatabase();
        invalidateVoucherTable ((Object)null);

        // A null connection counts as inactive; the voucher then stays stored without its info
        // until it is requested later.
        boolean isalive =
            null==ca.ems.c ? false : ca.ems.c.isActive();
        if (isalive)
        {
            update (vs);
        }
    }

    /**
       Used to add voucher without status message
    */
    public void addVoucherNoMessage (String vs)
    {
        // Matches on the first field against getCode: the first matching entry is overwritten in
        // place with setAll, otherwise a new one is appended. The snapshot is not refreshed here,
        // so callers follow up with invalidateVoucherTable.
        final List<VoucherCode> vmCodes =
            ca.ems.newConfig.get (de.priritor.emsc.Config.VM_CODE);

        final String[] fields = Misc.StringSplit (vs, ';');
        synchronized (vmCodes)
        {
            final int size = vmCodes.size();
            boolean updated = false;
            for (int i=0; i<size; ++i)
            {
                VoucherCode vc = vmCodes.get (i);
                if (fields[0].equals (vc.getCode()))
                {
                    vc.setAll (vs);
                    updated = true;
                    break;
                }
            }
            if (!updated)
            {
                vmCodes.add (new VoucherCode (vs));
            }
        }
    }

    void setStatus (final String status)
    {
        setStatus (status, 0);
    }

    void setStatus (final String _status, final int level)
    {
        // The final copy lets the anonymous Runnable capture the parameter.
        final String status = _status;
        // Toasts are created on the UI thread, because callers such as _receive_reply may run
        // elsewhere.
        ca.runOnUiThread (new Runnable()
            {
                public void run()
                {
                    String s = status;
                    // The sign of level picks the color: negative red, positive green, zero plain
                    // text.
                    if (level<0)
                    {
                        s = "<font color=#ff0000>"+status+"</font>";
                    }
                    else if (level>0)
                    {
                        s = "<font color=#00ff00>"+status+"</font>";
                    }
                    _showToast (Html.fromHtml (s));
                }
            });
    }

    void _showToast (CharSequence s)
    {
        Toast.makeText (ca, s, Toast.LENGTH_LONG).show();
    }

    private void scheduleTimeout ()
    {
        // init binds this object as the callback target before the timer is armed.
        to_timeout.init (this);
        to_timeout.reschedule (TIMEOUT);
    }

    private void cancelTimeout ()
    {
        to_timeout.cancel();
    }

    public void timeout (TimeOuter timint)
    {
        // Ignores other timers; unregistering reverses the registration made by send_command.
        if (timint == to_timeout)
        {
            setStatus (Xlate.get ("VP_S_Timeout"), -1);
            ca.ems.unregisterVoucherMgr (this);
        }
    }

    public void cleanup()
    {
        final List<VoucherCode> vmCodes =
            ca.ems.newConfig.get (de.priritor.emsc.Config.VM_CODE);

        boolean updated = false;

        synchronized (vouchers)
        {
            final Iterator<VoucherCode> iter = vouchers.iterator();

            while (iter.hasNext())
            {
                final VoucherCode vc = iter.next();
                // Statuses 2, 3, 4 and 5 are dropped from both the snapshot and the config; all
                // others are kept.
                switch (vc.status)
                {
                case 3:
                case 4:
                case 2:
                case 5:
                    iter.remove();
                    updated = true;
                    synchronized (vmCodes)
                    {
                        vmCodes.remove (vc);
                    }
                }
            }
        }
        // The database is written and the table reloaded only if something was removed.
        if (updated)
        {
            ca.ems.newConfig.writeNonValuesToDatabase();
            invalidateVoucherTable();
        }
    }

    /**
       This prepares and sends a command via send_command(string)
       pre: carnetnumber contains the carnet number
    */
    public void getCarnet (String carnetnumber)
    {
        setStatus (Xlate.get ("VP_S_RequestingCarnet"));
        // LIST request: command line, then the carnet number, each ending in a newline.
        String command = "LIST\n" + carnetnumber + "\n";

        scheduleTimeout();
        send_command (command);
    }

    /**
       This prepares and sends commands via send_command(string),
       at most 10 voucher codes per command
       pre: codes contains the voucher codes
    */
    public void update (List<String> codes)
    {
        // Null or empty input returns before any timeout is armed.
        if (null == codes || codes.isEmpty())
        {
            return;
        }

        scheduleTimeout();

        StringBuilder request = new StringBuilder ("INFO\n");

        int count=0;

        for (String code: codes)
        {
            request.append (code).append ('\n');
            ++count;
            // Codes are sent in batches of ten, each with its own INFO header; e.g. 23 codes
            // produce requests of 10, 10 and 3.
            if (10 <= count)
            {
                send_command (request.toString());
                count = 0;
                request = new StringBuilder ("INFO\n");
            }
        }
        if (0 < count)
        {
            send_command (request.toString());
        }
    }

    public void update (String vs)
    {
        setStatus (Xlate.get ("VP_S_RequestingVoucherInfo"));
        String command = "INFO\n" + vs + "\n";
        scheduleTimeout();
        send_command (command);
    }


    private void send_command (String command)
    {
        // Registration precedes sending so that the reply can be routed back to receive_reply.
        ca.ems.registerVoucherMgr (this);
        ca.ems.sendVoucherDialog (command);
    }

    /**
       - remember that here we are in another Thread than the UI-Thread.
       - reply can be for example
       REPLY LIST
       M;Basismodul;2008-06-01 00:00:00;2008-06-30 23:59:59;1;2;STSBJBMNVZ;4
       <OK|errormessage>
    */
    public void receive_reply (final String reply)
    {
        TimeOuterFirer.fire (new Runnable()
            {
                public void run()
                {
                    _receive_reply (reply);
                }
            });
    }

    private void _receive_reply (String reply)
    {
        // Any reply cancels the timeout, even one whose header is not recognised.
        cancelTimeout();

        String[] fields = Misc.StringSplit (reply, '\n');
        final int LENGTH = fields.length;

        if ("REPLY LIST".equals (fields[0]))
        {
            // A LIST reply needs at least the header and the label; the remaining lines, starting
            // with the OK/error line, go to reply_list.
            if (LENGTH < 2)
            {
                return;
            }
            String _label = fields[1];
            String[] _fields = new String [LENGTH-2];
            System.arraycopy (fields, 2, _fields, 0, LENGTH-2);
            reply_list (_label, _fields);
        }
        else if ("REPLY INFO".equals (fields[0]))
        {
            // In an INFO reply every line after the header is treated as a voucher string; no
            // status line is parsed.
            String[] _fields = new String [LENGTH-1];
            System.arraycopy (fields, 1, _fields, 0, LENGTH-1);
            reply_info (_fields);
        }
        else if ("REPLY USE".equals (fields[0]))
        {
            String[] _fields = new String [LENGTH-1];
            System.arraycopy (fields, 1, _fields, 0, LENGTH-1);
            reply_use (_fields);
        }
    }

    /**
       parses:
       <OK|errormessage>
       @return true, if reply contains "OK"
    */
    public boolean parseReply (String reply)
    {
        return parseReply (reply, null);
    }

    public boolean parseReply (String reply, String status)
    {
        // A first whitespace token of "OK" means success; otherwise the second token picks the
        // message key, and an unknown or missing second token keeps VP_S_ERROR. status is passed
        // to Xlate.get, e.g. the voucher code from a USE reply.
        String[] fields = Misc.StringSplitWhitespace (reply);

        if ("OK".equals (fields[0]))
        {
            setStatus (Xlate.get ("VP_S_OK"), 1);
            return true;
        }

        String mess = "VP_S_ERROR";

        if (fields.length < 2)
        {
            mess = "VP_S_ERROR";
        }
        else
        {
            if ("NO_SUCH_TRANSACTION".equals (fields[1]))
            {
                mess = "VP_S_NO_SUCH_TRANSACTION";
            }
            else if ("NO_SUCH_USER".equals (fields[1]))
            {
                mess = "VP_S_NO_SUCH_USER";
            }
            else if ("NO_SUCH_VOUCHER".equals (fields[1]))
            {
                mess = "VP_S_NO_SUCH_VOUCHER";
            }
            else if ("VOUCHER_ALREADY_USED".equals (fields[1]))
            {
                mess = "VP_S_VOUCHER_ALREADY_USED";
            }
            else if ("VOUCHER_NOT_YET_VALID".equals (fields[1]))
            {
                mess = "VOUCHER_NOT_YET_VALID";
            }
            else if ("VOUCHER_NO_LONGER_VALID".equals (fields[1]))
            {
                mess = "VOUCHER_NO_LONGER_VALID";
            }
        }

        setStatus (Xlate.get (mess, status), -1);

        return false;
    }

    private void reply_list (final String _label, String[] fields)
    {
        if (fields.length < 1)
        {
            return;
        }

        // Vouchers are stored only when the first line parses as OK; the error toast is already
        // shown otherwise.
        if (!parseReply (fields[0]))
        {
            return;
        }

        for (int i=1; i<fields.length; ++i)
        {
            addVoucherNoMessage (fields[i]);
        }

        // On success the label is removed from the config's VOUCHER_LOAD_LABELS set.
        Set<String> loadlabels =
            ca.ems.newConfig.get (Config.VOUCHER_LOAD_LABELS);
        if (null != loadlabels)
        {
            loadlabels.remove (_label);
        }

        ca.ems.newConfig.writeNonValuesToDatabase();
        invalidateVoucherTable();
    }

    private void reply_info (String[] fields)
    {
        for (String vs: fields)
        {
            addVoucherNoMessage (vs);
        }
        ca.ems.newConfig.writeNonValuesToDatabase();
        // Reports OK whatever the lines contained.
        setStatus (Xlate.get ("VP_S_OK"), 1);
        invalidateVoucherTable();
    }

    private void reply_use (String[] fields)
    {
        if (fields.length < 2)
        {
            return;
        }

        // A USE reply carries the voucher code first and the OK/error line second.
        String voucherCode = fields[0];

        if (!parseReply (fields[1], voucherCode))
        {
            return;
        }

        final List<VoucherCode> vmCodes =
            ca.ems.newConfig.get (de.priritor.emsc.Config.VM_CODE);

        if (null == vmCodes)
        {
            return;
        }

        boolean updated = false;
        synchronized (vmCodes)
        {
            final int size = vmCodes.size();
            for (int i=0; i<size; ++i)
            {
                final VoucherCode vc = vmCodes.get (i);
                // No break: every entry with this code is set to status 2, which cleanup later
                // removes.
                if (voucherCode.equals (vc.getCode()))
                {
                    vc.setStatus (2);
                    updated = true;
                }
            }
        }
        if (updated)
        {
            ca.ems.newConfig.writeNonValuesToDatabase();
            invalidateVoucherTable();
        }
    }


    public void sendTheseVouchers (final List<VoucherCode> vcl)
    {
        // Each voucher gets its own USE command with the lowercased user name, and no timeout is
        // armed for these.
        for (VoucherCode vc: vcl)
        {
            final String user =
                ca.ems.newConfig.get (Config.USERNAME).toLowerCase();
            final String vouchercode =
                vc.getCode();
            setStatus (Xlate.get ("VP_S_Sending", vouchercode));
            final String command = "USE\n"+user+"\n"+vouchercode+"\n";
            send_command (command);
            try
            {
                // The half-second pause blocks the calling thread between sends; an interruption
                // just ends that pause.
                Thread.sleep (500);
            }
            catch (Exception ex)
            {
            }
        }
    }

    public void removeTheseVouchers (final List<VoucherCode> vcl)
    {
        boolean updated = false;
        synchronized (vouchers)
        {
            // Config VM_CODE loses them too, so readVouchersFromConfig does not bring them back.
            updated = vouchers.removeAll (vcl);
        }
        final List<VoucherCode> vmCodes =
            ca.ems.newConfig.get (de.priritor.emsc.Config.VM_CODE);
        synchronized (vmCodes)
        {
            // updated is true if either list changed; then the config is written and the snapshot
            // reloaded.
            updated |= vmCodes.removeAll (vcl);
        }
        if (updated)
        {
            ca.ems.newConfig.writeNonValuesToDatabase();
            invalidateVoucherTable();
        }
    }


    /**
     * Reloads the snapshot from the config before notifying, so updateables see the current
     * vouchers.
     */
    public void invalidateVoucherTable ()
    {
        readVouchersFromConfig();
        updateUpdateables();
    }

    /**
     * Same as the no-argument form; the argument is ignored, and addVoucher passes null.
     */
    public void invalidateVoucherTable (Object ced)
    {
        readVouchersFromConfig();
        updateUpdateables();
    }

}
