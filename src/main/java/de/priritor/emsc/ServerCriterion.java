/*
 * Scores a server by folding weighted criteria into one integer. Each ServerCriterion carries a
 * tag and a weight, and applyCriteria multiplies a running vote by one factor per criterion before
 * scaling it by base. The "load" tag draws its factor from the server load; other tags draw theirs
 * from whether they appear in a local preference list. Static tables give each known tag its
 * display name and description keys when a criterion is built.
 */
package de.priritor.emsc;

import de.priritor.Misc;

import java.util.Collection;
import java.util.HashMap;

public class ServerCriterion {
    public static final int MAX_VALUE = 10;
    public static final int MIN_VALUE = 0;
    static final int DEFAULT_LOAD = 30000;

    public String tag; // unique identifier
    public String name; // for display
    public String description; // for display
    public int value; // weight, MIN_VALUE..MAX_VALUE

    /**
     * Filled once by the static block; a tag missing here leaves name and description null in the
     * constructor.
     */
    static final HashMap<String,String> names = new HashMap<String,String>();
    static final HashMap<String,String> descriptions = new HashMap<String,String>();
    static void add(String tag, String name, String description)
    {
        names.put(tag, name);
        descriptions.put(tag, description);
    }
    static
    {
        add("openvpn", "SC_OpenVPN_Support", "SC_OpenVPN_Support_desc");
        add("load", "SC_Low_Server_Load", "SC_Low_Server_Load_desc");
        add("europe", "SC_European_Server", "SC_European_Server_desc");
        add("northamerica", "SC_North_American_Server", "SC_North_American_Server_desc");
        add("volume", "SC_Volume", "SC_Volume_desc");
        add("p2p", "SC_P2P_Server", "SC_P2P_Server_desc");
        add("voip", "SC_VoIP_Server", "SC_VoIP_Server_desc");
        add("interactive", "SC_Interactive", "SC_Interactive_desc");
        add("ipv6", "SC_IPv6", "SC_IPv6_desc");
        add("free", "SC_Free", "SC_Free_desc");
    }

    public ServerCriterion(String tag) {
        this(tag, 5);
    }

    public ServerCriterion(String tag, int value) {
        this.tag = tag;
        name = names.get(tag);
        description = descriptions.get(tag);
        this.value = value;
    }

    public String toString() {
        return tag + " " + value;
    }

    /**
     * Active tags scale by 2^(value-5) and inactive ones by 2^(5-value), each less OFFS_LOCALPREF
     * (2^-5 = 0.03125): value 5 active gives 0.96875, and value 10 inactive gives 0, which zeroes
     * the whole vote.
     */
    double applyCriterion(double vote, boolean flag) {
        if (flag) return vote * (Math.pow(2.0, value - 5.0) - OFFS_LOCALPREF);
        else return vote * (Math.pow(2.0, (MAX_VALUE - value) - 5.0) - OFFS_LOCALPREF);
    }

    /**
     * Raises base to 1 - load/maxload/2^(5-value). With base 1.2 and value 5, load equal to
     * maxload gives 1.2^0 = 1 and half that load gives 1.2^0.5 ≈ 1.095; a higher value makes load
     * weigh more.
     */
    double applyCriterion(double vote, int load, int maxload, double base) {
        return vote * Math.pow(base, 1.0 - ((double) load / (double) maxload / Math.pow(2.0, 5.0 - value)));
    }

    static final int BASE_LOCALPREF = 2;
    static final int MAX_LOCALPREF = 10;
    static final int MIN_LOCALPREF = 0;
    static final double AVG_LOCALPREF = 5.0;
    static final double OFFS_LOCALPREF = Math.pow(BASE_LOCALPREF, -AVG_LOCALPREF);
    static final double MAX_FACTOR = 1000.0;
    static final int MAX_LOAD = 500000;

    public static int applyCriteria(Collection<ServerCriterion> criteria, String localPref, int base, int load) {
        if (localPref != null)
            return applyCriteria(criteria, Misc.StringSplit(localPref, ','), base, load);
        else
            return applyCriteria(criteria, (String[]) null, base, load);
    }

    public static int applyCriteria(Collection<ServerCriterion> criteria, String[] localPref, int base, int load) {
        // No criteria yields base*1000, not the base*100 that a neutral vote of 1.0 produces
        // below.
        if (criteria == null || criteria.size() == 0)
            return base * 1000;

        if (load <= 0) {
            // A non-positive load counts as DEFAULT_LOAD, which is also the maxload passed below,
            // so at value 5 the load factor is exactly 1.
            load = DEFAULT_LOAD;
        }

        double vote = 1.0;

        // Non-load criteria change the vote only when a localPref list is given; a tag is active
        // only on an exact, case-sensitive match.
        for (ServerCriterion criterion : criteria) {
            if ("load".equals(criterion.tag)) {
                if (load > MAX_LOAD) {
                    load = MAX_LOAD;
                }
                vote = criterion.applyCriterion(vote, load, DEFAULT_LOAD, 1.2);
            } else if (localPref != null) {
                boolean isactive = false;
                for (int i = 0; i < localPref.length; i++) {
                    if (criterion.tag.equals(localPref[i])) {
                        isactive = true;
                        break;
                    }
                }

                vote = criterion.applyCriterion(vote, isactive);
            }
        }
        // The vote is capped at 1000 and the result clamped to Integer.MAX_VALUE so the int cast
        // cannot wrap; e.g. vote 0.96875 with base 10 gives (int) 968.75 = 968.
        if (vote > MAX_FACTOR) {
            vote = MAX_FACTOR;
        }
        long result = (long) (vote * base * 100.0);
        return (int) (result > Integer.MAX_VALUE ? Integer.MAX_VALUE : result);
    }

    /**
     * Hash and equality use only tag, so criteria differing only in value are equal and collapse
     * into one in hashed collections.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 59 * hash + (this.tag != null ? this.tag.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ServerCriterion other = (ServerCriterion) obj;
        if ((this.tag == null) ? (other.tag != null) : !this.tag.equals(other.tag)) {
            return false;
        }
        return true;
    }
}
