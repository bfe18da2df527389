/*
 * Keeps a shared list of ways to reach an EMS server, each made of a descriptor, an address, a
 * port and a connection type, ordered so that the option with the highest current preference comes
 * first. Options enter the list through feed or load, which build one and call init to insert it
 * and resort. markAs, setLoad and tunePref then scale its pref away from the base value of its
 * type, and markAs, setLoad and load resort afterwards. The list object itself serves as the lock
 * for inserting, removing, sorting, saving and scanning. save and load turn the list into
 * semicolon-separated lines and back.
 */
package de.priritor.emsc;

import de.priritor.Misc;

import java.util.List;

/** This class represents a set of network address, port and transport
  * protocol which can be used to contact an EMS server, together with some
  * statistical data and a connection preference. */
public class ConnectionOption
{
    /**
     * The constructor maps each type onto one of these protocols, and both TYPE_HTTP_STRICT and
     * TYPE_CGI map to PROTO_CGI.
     */
    public static final int PROTO_NONE = 0;
    public static final int PROTO_HTTP = 1;
    public static final int PROTO_CGI = 2;
    public static final int PROTO_HTTPS = 3;
    public static final int PROTO_UDP = 4;

    /**
     * Each type is a single bit, so types can be combined into the conntypes mask that feed walks
     * bit by bit.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_HTTP = 1;
    public static final int TYPE_HTTP_STRICT = 2;
    public static final int TYPE_HTTPS = 4;
    public static final int TYPE_CGI = 8;
    public static final int TYPE_UDP = 16;

    /**
     * All five type bits are set here, but feed still skips TYPE_CGI.
     */
    private static int conntypes = TYPE_HTTP | TYPE_HTTP_STRICT | TYPE_HTTPS | TYPE_CGI | TYPE_UDP;

    /**
     * Negative statuses make tunePref return without changing pref, so load reports cannot raise
     * such an option again.
     */
    public static final int STATUS_UNSUITABLE = -4;
    public final static int STATUS_UNAVAILABLE = -3;
    public final static int STATUS_BLOCKED = -2;
    public final static int STATUS_TEMP_UNAVAIL = -1;
    public final static int STATUS_UNKNOWN = 0;
    public final static int STATUS_POOR = 1;
    public final static int STATUS_FAIR = 2;
    public final static int STATUS_GOOD = 3;

    // preferability values per connection type
    private static final int PREF_CGI = 200;
    /**
     * Base preferabilities: a higher value sorts earlier, and a type outside these constants gets
     * 0.
     */
    private static final int PREF_HTTP_STRICT = 1000;
    private static final int PREF_HTTP  = 2000;
    private static final int PREF_UDP = 3000;
    private static final int PREF_HTTPS = 10000;

    //tuning factors
    private static float FACTOR_UNKNOWN = 1;
    /**
     * markAs multiplies pref by the factor of the new status; the zero factors push an option to
     * the end of the sorted list.
     */
    private static float FACTOR_UNAVAILABLE = 0;
    private static float FACTOR_BLOCKED = 0;
    private static float FACTOR_TEMP_UNAVAIL = 0.8f;
    private static float FACTOR_POOR = 0.9f;
    private static float FACTOR_FAIR = 1;
    private static float FACTOR_GOOD = 1.2f;

    /**
     * 604,800,000 ms still fits in an int, so this int product does not overflow before widening.
     */
    private static final long MAXAGE = 7 * 24 * 60 * 60 * 1000; // one week

    /**
     * setLoad clamps a reported load into 10,000..1,000,000, and AGG_VARIANCE lets tunePref keep
     * pref only between half and twice the base preferability.
     */
    private static int REFLOAD_AVG = 100000;
    private static int REFLOAD_FACTOR = 10;  // measured in REFLOAD_AVG's
    private static float VARIANCE = 1.1f;
    private static float AGG_VARIANCE = 2;  // aggregate variance

    /**
     * The list this option lives in; the same object is also the lock that init, remove and resort
     * take.
     */
    private final List<ConnectionOption> co;
    int type, port, load;
    int proto;
    String ip, servergroups;
    String descriptor;

    /// volatile variables
    volatile int status;
    volatile long lastHeardAbout;

    /**
     * pref is the changing value the list is sorted by, while preferability is the fixed base that
     * clamping and resets go back to.
     */
    private volatile int pref;
    private int preferability;
    private volatile boolean destroyed;

    public ConnectionOption(List<ConnectionOption> co, int type, String descriptor, String ip, int port, int load, String servergroups)
    {
      this.co = co;
      this.type = type;
      this.descriptor = descriptor;
      this.ip = ip;
      this.port = port;
      this.load = load;
      this.servergroups = servergroups;
      switch (type) {
        case TYPE_HTTP:
          proto = PROTO_HTTP;
          preferability = PREF_HTTP;
          break;
        case TYPE_HTTP_STRICT:
          proto = PROTO_CGI;
          preferability = PREF_HTTP_STRICT;
          break;
        case TYPE_HTTPS:
          proto = PROTO_HTTPS;
          preferability = PREF_HTTPS;
          break;
        case TYPE_CGI:
          proto = PROTO_CGI;
          preferability = PREF_CGI;
          break;
        case TYPE_UDP:
          proto = PROTO_UDP;
          preferability = PREF_UDP;
          break;
        default:
          proto = PROTO_NONE;
          break;
      }
      // An unknown type leaves both preferability and pref at 0.
      this.pref = preferability;
      lastHeardAbout = System.currentTimeMillis(); // should signal "new" server
    }

    /** adds this ConnectionOption to the front of its list and resorts the list. */
    public void init()
    {
      // if duplicates are created, they have to be found immediately
      synchronized (co) {
        co.add(0,this);
        resort(co);
      }
    }

    /**
     * Sorts by pref in descending order: for each position i, any later entry with a greater pref
     * is swapped in. Example: prefs 1000, 2400, 2000 become 2400, 1000, 2000 at i=0 and 2400,
     * 2000, 1000 at i=1.
     */
    private static void resort(List<ConnectionOption> list)
    {
      synchronized (list) {
        int n = list.size();
        int i, j;
        for (i = 0; i < n - 1; i++) {
          ConnectionOption max = list.get(i);
          for (j = i + 1; j < n; j++) {
            ConnectionOption current = list.get(j);
            if (max.pref < current.pref) {
              list.set(j, max);
              list.set(i, current);
              max = current;
            }
          }
        }
      }
    }

    /** sets the status of this ConnectionOption and adjusts its
      * preference by the factor belonging to that status.
      */
    public void markAs(int status)
    {
      if (destroyed)
        return;
      this.status = status;
      // A pref of 0 left by an unavailable or blocked status would stay 0 under any factor, so a
      // positive status first restores the base value.
      if (pref == 0 && status > 0)
        pref = preferability;
      switch (status) {
        case STATUS_UNSUITABLE:
        case STATUS_UNAVAILABLE:
          // The compound assignment narrows the float product back to int, e.g. 2000 * 0.8f gives
          // 1600 and 2000 * 1.2f gives 2400.
          pref *= FACTOR_UNAVAILABLE;
          break;
        case STATUS_BLOCKED:
          pref *= FACTOR_BLOCKED;
          break;
        case STATUS_TEMP_UNAVAIL:
          pref *= FACTOR_TEMP_UNAVAIL;
          break;
        case STATUS_UNKNOWN:
          pref *= FACTOR_UNKNOWN;
          break;
        case STATUS_POOR:
          // Only the positive statuses count as a sign of life and refresh lastHeardAbout.
          lastHeardAbout = System.currentTimeMillis();
          pref *= FACTOR_POOR;
          break;
        case STATUS_FAIR:
          lastHeardAbout = System.currentTimeMillis();
          pref *= FACTOR_FAIR;
          break;
        case STATUS_GOOD:
          lastHeardAbout = System.currentTimeMillis();
          pref *= FACTOR_GOOD;
          break;
        default:
          // Any status value outside the constants resets pref to the base value.
          pref = preferability;
          break;
      }
      resort(co);
    }

    public void remove()
    {
      if (destroyed)
        return;
      // if duplicates are created, they have to be removed immediately
      synchronized (co) {
        // The flag is set under the list lock, so feed and setLoad, which scan under the same
        // lock, never update an option while it is being removed.
        destroyed = true;
        co.remove(this);
      }
    }

    @Override
    public String toString()
    {
      // A destroyed option yields null, which save filters out.
      if (destroyed)
        return null;
      StringBuilder sb = new StringBuilder(128);
      sb.append(descriptor).append(';');
      if (ip != null)
        sb.append(ip);
      // Field order is descriptor;ip;type;port;lastHeardAbout;load;servergroups, the same order
      // load reads back, and a null ip becomes an empty field.
      sb.append(';').append(type).append(';').append(port).append(';').append(lastHeardAbout)
          .append(';').append(load).append(';').append(servergroups);

      return sb.toString();
    }

    public static String[] save(List<ConnectionOption> list)
    {
      if (list == null)
        return new String[0];
      // Destroyed entries are counted so the array can be compacted after the lock is released.
      int nulls = 0;
      String[] result;
      synchronized (list) {
        int size = list.size();
        result = new String[size];

        for (int i = 0; i < size; i++) {
          result[i] = list.get(i).toString();
          if (result[i] == null)
            nulls++;
        }
      }
      // take out "null" entries:
      if (nulls != 0) {
        String[] tmp = new String[result.length - nulls];
        int i = 0;
        for (int j = 0; j < result.length; j++)
          if (result[j] != null)
            tmp[i++] = result[j];
        result = tmp;
      }
      return result;
    }

    public static ConnectionOption load(List<ConnectionOption> list, String line)
    {
      // The line must carry at least five fields; load and servergroups are read only if a sixth
      // and seventh are present.
      String[] s = Misc.StringSplit(line, ';');
      String desc = s[0];
      String ip = s[1];

      if (Misc.containsNonASCII(desc))
        return null;
      if (Misc.containsNonASCII(ip))
        return null;
      // an empty address field means "no address"
      if (ip.length() == 0)
        ip = null;
      int type = Misc.extractInt(s[2]);
      int port = Misc.extractInt(s[3]);
      long lastHeardAbout = Misc.extractLong(s[4]);
      String servergroups = null;
      int load = 0;
      if (s.length >= 7) { // shorter lines carry no load and servergroups
        load = Misc.extractInt(s[5]);
        servergroups = s[6];
      }
      // Only a positive timestamp is checked, and entries not heard of for more than a week are
      // dropped instead of being restored.
      if (lastHeardAbout > 0)
      if (System.currentTimeMillis() - MAXAGE > lastHeardAbout)
        return null;

      ConnectionOption result = new ConnectionOption(list, type, desc, ip, port, load, servergroups);
      result.init();
      // With factor 1 this only clamps pref and applies the server criteria without a config, but
      // it sets lastHeardAbout to now, so the saved timestamp is put back after it.
      result.tunePref(null, 1);
      if (lastHeardAbout > 0)
        result.lastHeardAbout = lastHeardAbout;

      // init sorted the list before tunePref changed pref, so the order has to be recomputed.
      resort(list);
      return result;
    }

    private void tunePref(EMS auxEms, double factor)
    {
      if (destroyed || status < 0)
        return;
      int new_pref = (int) (pref * factor);

      // Example: base 2000, pref 2400 and factor 2 give 4800, clamped to 4000; the lower bound
      // would be 1000.
      if (new_pref > preferability * AGG_VARIANCE)
        new_pref = (int) (preferability * AGG_VARIANCE);
      else if (new_pref < preferability / AGG_VARIANCE)
        new_pref = (int) (preferability / AGG_VARIANCE);
      pref = applyLocalPreference(auxEms, new_pref);
      lastHeardAbout = System.currentTimeMillis();
    }

    private int applyLocalPreference(EMS ems, int new_pref)
    {
      // Without an EMS or without a new config, the criteria are applied with a null collection.
      java.util.Collection<ServerCriterion> cfg = null;
      if (ems != null && ems.newConfig != null)
        cfg = ems.newConfig.get(Config.SERVER_CRITERION);
      return ServerCriterion.applyCriteria(cfg, servergroups, new_pref, 0);
    }

    public static void dump(List<ConnectionOption> list)
    {
      if (list == null)
        return;
      int n;
      System.out.println("--- ConnectionOptions ---");
      synchronized(list) {
        for (n = 0; n < list.size(); n++) {
          ConnectionOption current = list.get(n);
          System.out.println(current.toString() + " status="+current.status+"  pref="+current.pref);
        }
      }
      System.out.println("------");
    }


    public static void setLoad(EMS ems, List<ConnectionOption> list, String descriptor, int load)
    {
      if (list == null)
        return;
      // Clamping keeps the logarithm bounded: REFLOAD_AVG / load then lies between 0.1 and 10.
      if (load < REFLOAD_AVG / REFLOAD_FACTOR)
        load = REFLOAD_AVG / REFLOAD_FACTOR;
      else if (load > REFLOAD_AVG * REFLOAD_FACTOR)
        load = REFLOAD_AVG * REFLOAD_FACTOR;
      // Example: load 10,000 gives ln 10 = 2.303, then 2.303 / 10 * 1.1 / e = 0.093 and a factor
      // of about 1.098; load 100,000 gives exactly 1, and load 1,000,000 gives about 0.911.
      double lf = Math.log((double) REFLOAD_AVG / (double) load);
      lf = (lf / REFLOAD_FACTOR * VARIANCE) / Math.E;
      double loadFactor = Math.exp(lf);
      synchronized(list) {
        int n, size = list.size();
        for (n = 0; n < size; n++) {
          ConnectionOption current = list.get(n);
          if (!current.destroyed)
          if (descriptor.equalsIgnoreCase(current.descriptor)) {
            current.tunePref(ems, loadFactor);
            if (load >= 1000000000) {// extreme load: treat as unavailable
              current.markAs(STATUS_UNAVAILABLE);
            }
          }
        }
        // The lock is still held, so the list is resorted before other threads see the tuned
        // prefs.
        resort(list);
      }
    }

    public static void feed(List<ConnectionOption> list, String server, String ip)
    {
      if (list == null)
        return;
      feed(list, server, ip, null);
    }

    // feeds one option per enabled connection type
    public static void feed(List<ConnectionOption> list, String server, String ip, String servergroups)
    {
      if (list == null)
        return;
      // The mask moves through all 32 bits and becomes 0 after the last shift, which ends the
      // loop.
      int mask = 1;
      while(mask != 0) {
        if (mask != TYPE_CGI && (conntypes & mask) != 0) // CGI options are never fed
          feed(list, server, ip, mask, 0, REFLOAD_AVG, servergroups);
        mask = (mask << 1);
      }
    }

    public static void feed(List<ConnectionOption> list, String descriptor, String ip, int type, int port, int load, String servergroups)
    {
      if (list == null)
        return;


      if (Misc.containsNonASCII(descriptor)) {
        return;
      }
      if (Misc.containsNonASCII(ip)) {
        return;
      }
      int n, size;
      // if duplicates are created, they have to be found immediately
      synchronized(list) {
        size = list.size();

        ConnectionOption current = null;
        ConnectionOption found = null;
        // A match needs a live option of the same type and a descriptor equal when case is
        // ignored; port 0 and a null ip act as wildcards that match any port or address.
        for (n = 0; n < size; n++) {
          current = list.get(n);
          if (!current.destroyed)
          if (type == current.type)
          if (port == 0 || port == current.port)
          if (descriptor.equalsIgnoreCase(current.descriptor))
          if (ip == null || ip.equals(current.ip)) {
            found = current;
            break;
          }
        }
        if (found == null)
        	new ConnectionOption(list, type, descriptor, ip, port, load, servergroups).init();
        else {
          // don't waste alloc's by just updating "lastHeardAbout" field:
          found.lastHeardAbout = System.currentTimeMillis();
          found.servergroups = servergroups;
        }
      }
    }
}
