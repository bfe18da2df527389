/*
 * Resolves host names to address strings from a bundled server list rather than from DNS. init
 * reads the list once into two static maps: ipv4 from "name;addresses" fields, and ipv6 from
 * "ipv6" records named by their trailing comment. lookupIPs then picks and orders entries by a
 * family filter, answering literal addresses and localhost without the maps.
 * lookupIPsAsInetAddress turns those strings into InetAddress objects. Each lookup calls init
 * first, so the first caller loads the data and later calls reuse it.
 */
package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.Misc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TableResolver {
    /**
     * Family filters for lookupIPs: 46 returns IPv4 before IPv6 and 64 the reverse; any value
     * other than these five yields null.
     */
    public static final int FILTER_ANY = 0;
    public static final int FILTER_IPV4 = 4;
    public static final int FILTER_IPV6 = 6;
    public static final int FILTER_IPV4_IPV6 = 46;
    public static final int FILTER_IPV6_IPV4 = 64;
    /**
     * Both map a lowercased host name to a comma-separated address string; a later line for the
     * same name replaces an earlier one.
     */
    static final Map<String, String> ipv4 = new HashMap<String, String>();
    static final Map<String, String> ipv6 = new HashMap<String, String>();
    static boolean isInitialized = false;
    static final String DEFAULT_DOMAIN = "vpn-service.example";

    static void init()
    {
        // Because the maps and flag are shared statics, whichever file loads first serves every
        // later lookup.
        init("serverlist");
    }

    synchronized static void init(String filename)
    {
        if (isInitialized) return;
        Pattern remove_comment = Pattern.compile("(.*?)(?:^|\\s+)#.*");
        Pattern value = Pattern.compile("(.*?);(.*)");
        // Captures the first non-blank token after the first '#' of the raw line, used as an ipv6
        // record's host name.
        Pattern ipv6_ip = Pattern.compile(".*?#\\s*(\\S*).*");
        Matcher m;
        try
        {
            InputStream in;
            in = EMS.getInstance().readAsset(TableResolver.class, filename);
            if (in == null) {
                Log.getLog().error("no serverlist file: " + filename);
                return;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = br.readLine()) != null)
            {
                line = line.trim();
                String content = line;

                m = remove_comment.matcher(line);
                if (m.matches())
                    content = m.group(1);

                // Blank and comment-only lines are skipped; trimming first lets an indented '#'
                // count as starting the line.
                if ("".equals(content))
                    continue;

                String[] fields = Misc.StringSplitWhitespace(content);

                // first field is the record type; "ipv6" records carry their
                // host name in the trailing comment
                String proto = fields[0];
                String key;
                if (fields.length >= 2) {
                    key = fields[1];

                    m = value.matcher(key);
                    if (m.matches())
                    {
                        ipv4.put(m.group(1).toLowerCase(), m.group(2));
                        continue;
                    }

                    // v6 entries: take the host name from the comment and append the
                    // default domain (if none is set already).
                    if ("ipv6".equals(proto)) {
                        // Matched on the raw line, because content has lost its comment: "ipv6
                        // 2001:db8::1 # srv1" maps srv1.vpn-service.example to 2001:db8::1.
                        m = ipv6_ip.matcher(line);
                        if (m.matches()) {
                            String domain = m.group(1);
                            if (!domain.contains(".")) {
                                domain += "." + DEFAULT_DOMAIN;
                            }
                            ipv6.put(domain.toLowerCase(), key);
                        }
                    }
                }

            }

            in.close();
            // Reached only after the whole file is read; an IOException (logged) or a
            // NullPointerException (swallowed) leaves this false so a later call retries, keeping
            // any entries already stored.
            isInitialized = true;
        }
        catch (java.io.IOException e)
        {
            Log.getLog().error("cannot read serverlist file: " + filename);
        }
        catch (NullPointerException e) { }
    }

    /**
     * Returns null when lookupIPs does; otherwise returns an array in lookupIPs order that may be
     * empty, since strings that look like neither family, or whose bytes getByAddress rejects, are
     * dropped.
     */
    public static InetAddress[] lookupIPsAsInetAddress(String lookup, int flags) {
        String[] ips = lookupIPs(lookup, flags);

        if (ips == null) {
            return null;
        }

        byte[] ipraw;
        ArrayList<InetAddress> result = new ArrayList<InetAddress>();

        for(String ip : ips) {
            if (Misc.looksLikeIP(ip)) {
                ipraw = Misc.IPDottedToBytes(ip);
            } else if (Misc.smellsLikeIPv6(ip)) {
                ipraw = Misc.extractIP6(ip);
            } else {
                ipraw = null;
            }

            if(ipraw != null) {
                try {
                    result.add(InetAddress.getByAddress(ipraw));
                } catch (UnknownHostException e) {}
            }
        }

        InetAddress[] addresses = new InetAddress[result.size()];
        result.toArray(addresses);

        return addresses;
    }

    public static String[] lookupIPs (String lookup, int flags)
    {
        init();
        // Lowercasing matches the lowercased keys written by init; a null lookup throws here.
        lookup = lookup.toLowerCase();
        String s;
        // Literal addresses are echoed back unchanged if the filter admits their family, so
        // FILTER_IPV6 rejects an IPv4 literal and FILTER_IPV4 rejects an IPv6 one.
        if (Misc.looksLikeIP(lookup)) {
            if (flags == FILTER_ANY || flags == FILTER_IPV4 || flags == FILTER_IPV4_IPV6 || flags == FILTER_IPV6_IPV4)
                return new String[] { lookup };
            else
                return null;
        }
        else if (Misc.smellsLikeIPv6(lookup)) {
            if (flags == FILTER_ANY || flags == FILTER_IPV6 || flags == FILTER_IPV4_IPV6 || flags == FILTER_IPV6_IPV4)
                return new String[] { lookup };
            else
                return null;
        }
        else if ("localhost".equals(lookup)) {
            switch(flags) {
                case FILTER_ANY:
                case FILTER_IPV4_IPV6:
                    return new String[] { "127.0.0.1", "0:0:0:0:0:0:0:1" };
                case FILTER_IPV6_IPV4:
                    return new String[] { "0:0:0:0:0:0:0:1", "127.0.0.1" };
                case FILTER_IPV4:
                    return new String[] { "127.0.0.1" };
                case FILTER_IPV6:
                    return new String[] { "0:0:0:0:0:0:0:1" };
                default:
                    return null;
            }
        }

        List<String> ips_v4, ips_v6;
        ArrayList<String> result = new ArrayList<String>();
        // FILTER_ANY behaves like FILTER_IPV4_IPV6, giving IPv4 entries first and then IPv6;
        // FILTER_IPV4 stops after the ipv4 map.
        if (flags == FILTER_ANY || flags == FILTER_IPV4 || flags == FILTER_IPV4_IPV6)
        {
            s = ipv4.get(lookup);
            if (s != null) {
                ips_v4 = Arrays.asList(Misc.StringSplit(s, ','));
                result.addAll(ips_v4);
            }

            if (flags == FILTER_IPV4_IPV6 || flags == FILTER_ANY) {
                s = ipv6.get(lookup);
                if (s != null) {
                    ips_v6 = Arrays.asList(Misc.StringSplit(s, ','));
                    result.addAll(ips_v6);
                }
            }
        }

        // IPv6-first filters read the ipv6 map, and FILTER_IPV6_IPV4 then appends the IPv4
        // entries.
        if (flags == FILTER_IPV6 || flags == FILTER_IPV6_IPV4)
        {
            s = ipv6.get(lookup);
            if (s != null) {
                ips_v6 = Arrays.asList(Misc.StringSplit(s, ','));
                result.addAll(ips_v6);
            }

            if (flags == FILTER_IPV6_IPV4) {
                s = ipv4.get(lookup);
                if (s != null) {
                    ips_v4 = Arrays.asList(Misc.StringSplit(s, ','));
                    result.addAll(ips_v4);
                }
            }
        }

        int size = result.size();
        // No match yields null rather than an empty array, so callers must check for null.
        if (size == 0) return null;

        String[] strings = new String[size];
        result.toArray(strings);

        return strings;
    }
}
