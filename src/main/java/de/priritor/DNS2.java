/*
 * Resolves host names to address strings, and single records to text, by querying the discovered
 * system nameservers through a DNSResolver. Address results are cached per host name and filter.
 * The discovered nameserver list lives in static fields guarded by the class lock and stays fresh
 * for MAXAGE_SYSTEM_NAMESERVERS milliseconds, unless useTheseResolvers pins a list. lookupIPs
 * answers literals and localhost directly, then consults CacheRecord, then queries type ANY and
 * falls back to A/AAAA queries. processReply follows CNAMEs and collects addresses through _add,
 * and the smallest TTL seen sets the cache lifetime.
 */
package de.priritor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;

import de.priritor.dns.resolver.DNSRR;
import de.priritor.dns.resolver.DNSReply;
import de.priritor.dns.resolver.DNSResolver;
import de.priritor.emsc.EMS;
import de.priritor.utils.OsArchHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Resolves host names using the system's nameservers:
 *   on Android: getprop or the ConnectivityManager
 *   on Windows: ipconfig, netsh or nslookup
 *   on everything else: "/etc/resolv.conf" or nslookup
 */
public class DNS2 
{
	static final boolean DEBUG_FINDING_SERVERS = true;
	
	/**
	 * Compared against a difference of System.currentTimeMillis values, so this is 3000 ms: a
	 * discovered list is reused for three seconds before discovery runs again.
	 */
	static final int MAXAGE_SYSTEM_NAMESERVERS = 3000;
	
	/**
	 * processReply follows CNAMEs only while its level is below this, so levels 0 to 4 each may
	 * issue a nested query, five chained hops at most.
	 */
	static final int MAX_LEVEL_OF_RECURSION = 5;
	
	/**
	 * systemNameServersLast holds the discovery time in ms; Long.MAX_VALUE marks a pinned list and
	 * 0 forces rediscovery on the next call.
	 */
	static String[] systemNameServers;
	static long     systemNameServersLast = 0;
	
	/**
	 * Filters are compared by equality only; a value other than these five makes lookupIPs return
	 * null for any name except localhost, because no branch adds addresses.
	 */
	public static final int FILTER_ANY       =  0;
	public static final int FILTER_IPV4      =  4;
	public static final int FILTER_IPV6      =  6;
	public static final int FILTER_IPV4_IPV6 = 46;
	public static final int FILTER_IPV6_IPV4 = 64;

	
	DNS2() {}
	
	/**
	 * With Last at Long.MAX_VALUE, now minus Last is negative and therefore always below the max
	 * age, so the pinned array is returned from then on; passing null sets Last to 0 so the next
	 * getSystemNameServers call rediscovers.
	 */
	public static void useTheseResolvers(String[] resolvers)
	{
		synchronized (DNS2.class) {
			if (resolvers != null) {
				systemNameServers = resolvers;
				systemNameServersLast = Long.MAX_VALUE;
			} else
				systemNameServersLast = 0;
		}
	}
	
	
	/**
	 * Each call builds a fresh resolver from the current (possibly cached) nameserver list; one
	 * lookupIPs call may build up to four of these, plus one per CNAME followed.
	 */
	static DNSResolver getDNSResolver()
	{
		final String[] systemNameServers = getSystemNameServers();
		
		return getDNSResolver(systemNameServers);
	}
	
	static DNSResolver getDNSResolver(String[] sources)
	{
		final DNSResolver dns = new DNSResolver();
		
		// Without nameservers (getSystemNameServers found none) the resolver has no source, and
		// its queries answer null.
		if (sources == null)
			return dns;
		for (final String source : sources) {
			dns.addSource(source);
		}
		
		return dns;
	}
	
	
	/**
	 * Floor in seconds for the cache lifetime of lookupIPs results; setMinTTL writes it without
	 * synchronization.
	 */
	static int min_ttl = 60;
	public static void setMinTTL(int min_ttl)
	{
		DNS2.min_ttl = min_ttl;
	}
	/**
	 * No caching here: every call sends a query, and a type name that DNSRR does not recognise
	 * (non-positive code) returns null before any query.
	 */
	public static String lookupRecord(String hostname, String type)
	{
		final int DNSRR_type = DNSRR.getTypeFromTextualRepresentation(type);
		if (DNSRR_type <= 0)
			return null;
		
		final DNSReply answer = getDNSResolver().query(hostname, DNSRR_type, DNSRR.CLASS_IN);
		if (answer == null)
			return null;
		
		if (answer.getAnCount() == 0)
			return null;
		
		// Only the first answer record is used (for A and AAAA the first record of that type);
		// for TXT, A, AAAA, CNAME and NS it becomes the returned string, any other type yields null.
		final DNSRR rr = answer.getAnswers().get(0);
		if (DNSRR_type == DNSRR.TYPE_TXT)
			return rr.getCharacterString();
		// The matching record is searched for because the first answer may be of another type, for
		// example a CNAME preceding the A record.
		if (DNSRR_type == DNSRR.TYPE_A || DNSRR_type == DNSRR.TYPE_AAAA) {
			for (final DNSRR a : answer.getAnswers()) {
				if (a.getType() == DNSRR_type)
					return a.getInetAddress().getHostAddress();
			}
			return null;
		}
		if (DNSRR_type == DNSRR.TYPE_CNAME || DNSRR_type == 2) // 2 = NS
			return rr.getDomainName();
		
		return null;
	}
	
	/**
	 * Uses FILTER_IPV4_IPV6, so an IPv4 address is returned whenever the name has one, otherwise
	 * the first IPv6 address.
	 */
	public static String lookupIP(String hostname)
	{
		final String[] result = lookupIPs(hostname, FILTER_IPV4_IPV6);
		if (result == null || result.length < 1)
			return null;
		
		return result[0];
	}
	
	public static String lookupIPv4(String hostname)
	{
		final String[] result = lookupIPs(hostname, FILTER_IPV4);
		if (result == null || result.length < 1)
			return null;
		
		return result[0];
	}
	
	/**
	 * Uses FILTER_ANY, A records then AAAA, the same order as FILTER_IPV4_IPV6 but cached under a
	 * different key.
	 */
	public static String[] lookupIPs(String hostname)
	{
		return lookupIPs(hostname, FILTER_ANY);
	}
	
	// filters are: FILTER_ANY       = IPv4 and IPv6 addresses
	//              FILTER_IPV4_IPV6 = IPv4 addresses first, then IPv6 addresses
	//              FILTER_IPV6_IPV4 = IPv6 addresses first, then IPv4 addresses
	//              FILTER_IPV6      = only IPv6 addresses
	//              FILTER_IPV4      = only IPv4 addresses
	// results are cached for at least min_ttl seconds
	public static String[] lookupIPs(String hostname, final int filter)
	{
		// A literal address is returned as is, not cached: an IPv4 literal for every filter except
		// FILTER_IPV6, an IPv6 literal for every filter except FILTER_IPV4.
		if (Misc.looksLikeIP(hostname))
			return (filter == FILTER_ANY ||
			        filter == FILTER_IPV4 ||
			        filter == FILTER_IPV4_IPV6 ||
			        filter == FILTER_IPV6_IPV4) ? (new String[] { hostname }) : null;
		if (Misc.smellsLikeIPv6(hostname))
			return (filter == FILTER_ANY ||
			        filter == FILTER_IPV6 ||
			        filter == FILTER_IPV4_IPV6 ||
			        filter == FILTER_IPV6_IPV4) ? (new String[] { hostname }) : null;
		// localhost never reaches a nameserver; the filter only chooses which loopback addresses
		// appear and in what order.
		if ("localhost".equals(hostname)) {
			if (filter == FILTER_ANY || filter == FILTER_IPV4_IPV6)
				return new String[] { "127.0.0.1", "0:0:0:0:0:0:0:1" };
			if (filter == FILTER_IPV6_IPV4)
				return new String[] { "0:0:0:0:0:0:0:1", "127.0.0.1" };
			if (filter == FILTER_IPV4)
				return new String[] { "127.0.0.1" };
			if (filter == FILTER_IPV6)
				return new String[] { "0:0:0:0:0:0:0:1" };
			return null;
		}
		
		// The key includes the filter, so the same host looked up with FILTER_IPV4 and FILTER_ANY
		// occupies two entries.
		final CacheRecord rec = CacheRecord.get(hostname, filter);
		if (rec != null)
			return rec.result;
		
		final ArrayList<String> result = new ArrayList<String>();
		// Shadows the static floor; Integer.MAX_VALUE means no TTL has been seen yet.
		int min_ttl = Integer.MAX_VALUE;
		{
			// A single ANY query is tried first; only if it yields no usable address do the
			// per-type queries below run.
			final DNSReply answer = getDNSResolver().query(hostname, 255, DNSRR.CLASS_IN); // 255 = ANY
			
			if ( (answer == null || answer.getAnCount() <= 0) ) {
			} else {
				int ttl = processReply(answer, filter, result);
				if (ttl < min_ttl)
					min_ttl = ttl;
			}
		}
		
		if (result.isEmpty()) {
			// Example for FILTER_IPV6_IPV4: the A query here is skipped, AAAA runs below, then A,
			// so IPv6 addresses come first; for FILTER_IPV4_IPV6 the A query runs here and AAAA
			// after it.
			if (filter == FILTER_ANY || filter == FILTER_IPV4 || filter == FILTER_IPV4_IPV6 ) {
				final DNSReply answer = getDNSResolver().query(hostname, DNSRR.TYPE_A, DNSRR.CLASS_IN);
				if (answer != null) {
					min_ttl = processReply(answer, filter, result);
				}
			}
			
			if (filter == FILTER_ANY || filter == FILTER_IPV6 || filter == FILTER_IPV4_IPV6 || filter == FILTER_IPV6_IPV4) {
				final DNSReply answer = getDNSResolver().query(hostname, DNSRR.TYPE_AAAA, DNSRR.CLASS_IN);
				if (answer != null) {
					// The smaller of this TTL and the one from the A query decides the cache
					// lifetime.
					int ttl = processReply(answer, filter, result);
					if (ttl < min_ttl)
						min_ttl = ttl;
				}
				if (filter == FILTER_IPV6_IPV4) {
					final DNSReply answer2 = getDNSResolver().query(hostname, DNSRR.TYPE_A, DNSRR.CLASS_IN);
					if (answer2 != null) {
						int ttl = processReply(answer2, filter, result);
						if (ttl < min_ttl)
							min_ttl = ttl;
					}
				}
			}
		}
		
		// No TTL seen becomes 0, which the floor below raises to DNS2.min_ttl.
		if (min_ttl == Integer.MAX_VALUE)
			min_ttl = 0;
		
		final String[] resultArray;
		{
			final int size = result.size();
			// An empty result returns null and is not cached, so a failed lookup queries again on
			// the next call.
			if (size == 0)
				return null;
			
			resultArray = new String[size];
			result.toArray(resultArray);
		}
		
		try {
			// Lifetime is the larger of the smallest record TTL and the floor: with a floor of 60,
			// a TTL of 30 caches for 60 s and a TTL of 300 caches for 300 s. A failure while
			// caching is swallowed so the addresses are still returned.
			final CacheRecord cache = new CacheRecord(hostname, filter, resultArray, min_ttl < DNS2.min_ttl ? DNS2.min_ttl : min_ttl);
			CacheRecord.put(cache);
		} catch (Exception e) {
		}
		
		return resultArray;
	}
	
	private static int processReply(DNSReply answer, int filter, ArrayList<String> result)
	{
		return processReply(answer, 0, filter, result);
	}
	
	/**
	 * CNAME targets are resolved first with an ANY query, one level deeper each time, so their
	 * addresses enter result before this reply's own records. Example: a reply for www holding a
	 * CNAME to host queries host at level 1, appends host's addresses, then appends any A/AAAA
	 * records in the www reply itself; _add skips repeats.
	 */
	private static int processReply(DNSReply answer, int level_of_recursion, int filter, ArrayList<String> result)
	{
		final List<DNSRR> answers = answer.getAnswers();
		int min_ttl = Integer.MAX_VALUE;
		if (!(answers == null || answers.size() <= 0)) {
			for (final DNSRR ans : answers) { // follow CNAMEs up to MAX_LEVEL_OF_RECURSION levels
				if (ans.getType() == DNSRR.TYPE_CNAME && level_of_recursion < MAX_LEVEL_OF_RECURSION) {
					String sub = ans.getDomainName();
					final DNSReply answer2 = getDNSResolver().query(sub, 255, DNSRR.CLASS_IN);
					if (answer2 != null) {
						final int ttl = processReply(answer2, level_of_recursion + 1, filter, result);
						if (ttl < min_ttl)
							min_ttl = ttl;
					}
				}
			}
		}

		if (filter == FILTER_ANY) {
			int ttl_1 = _add(DNSRR.TYPE_A, answer, result);
			int ttl_2 = _add(DNSRR.TYPE_AAAA, answer, result);
			// _add returns Integer.MAX_VALUE when it added nothing, so the minimum picks the other
			// type's TTL; if neither added anything the result stays Integer.MAX_VALUE.
			return ttl_1 < ttl_2 ? ttl_1 : ttl_2;
		} else if (filter == FILTER_IPV4)
			return _add(DNSRR.TYPE_A, answer, result);
		else if (filter == FILTER_IPV6)
			return _add(DNSRR.TYPE_AAAA, answer, result);
		else if (filter == FILTER_IPV4_IPV6) {
			int ttl_1 = _add(DNSRR.TYPE_A, answer, result);
			int ttl_2 = _add(DNSRR.TYPE_AAAA, answer, result);
			return ttl_1 < ttl_2 ? ttl_1 : ttl_2;
		} else if (filter == FILTER_IPV6_IPV4) {
			int ttl_1 = _add(DNSRR.TYPE_AAAA, answer, result);
			int ttl_2 = _add(DNSRR.TYPE_A, answer, result);
			return ttl_1 < ttl_2 ? ttl_1 : ttl_2;
		}
		
		return min_ttl;
	}
	
	/**
	 * Appends the address of each record of the given type not already in result, and counts a TTL
	 * only for records it actually adds, so a repeated address cannot lower the TTL.
	 */
	private static int _add(int type, DNSReply answer, ArrayList<String> result)
	{
		int min_ttl = Integer.MAX_VALUE;
		for (DNSRR ans : answer.getAnswers()) {
			if (ans.getType() == type) {
				String key = ans.getHostAddress();
				if (!result.contains(key)) {
					result.add(key);
					final int ttl = ans.getTTL();
					if (ttl < min_ttl)
						min_ttl = ttl;
				}
			}
		}
		return min_ttl;
	}
	
	/**
	 * Returns null only when lookupIPs does; strings that neither address parser converts are
	 * skipped, so the array may be empty.
	 */
	public static InetAddress[] lookupIPsAsInetAddress(String hostname, int filter)
	{
		final String[] ips = lookupIPs(hostname, filter);
		if (ips == null)
			return null;
		ArrayList<InetAddress> list = new ArrayList<InetAddress>();
		for (final String sip : ips) {
			InetAddress ip = null;
			
			byte[] addr = null;
			if (Misc.looksLikeIP(sip))
				addr = Misc.IPDottedToBytes(sip);
			else if (Misc.smellsLikeIPv6(sip))
				addr = Misc.extractIP6(sip);
			
			if (addr != null) {
				try {
					ip = InetAddress.getByAddress(addr);
				} catch (UnknownHostException e) {
				}
			}
			
			if (ip != null) {
				list.add(ip);
			}
		}
		
		final InetAddress[] result = new InetAddress[list.size()];
		list.toArray(result);
		return result;
	}
	
	
	/**
	 * Process-wide cache shared by all threads and guarded by locking the map itself; an entry
	 * expires ttl seconds after it was created, whatever the record TTLs did afterwards.
	 */
	static class CacheRecord
	{
		final static HashMap<String, CacheRecord> cache = new HashMap<String, CacheRecord>();
		
		String name;
		int    filter;
		String[] result;
		int ttl;
		long when;
		
		CacheRecord(String name, int filter, String[] result, int ttl)
		{
			this.name   = name;
			this.filter = filter;
			this.result = result;
			this.ttl = ttl;
			when = System.currentTimeMillis();
		}
		
		/**
		 * Example: name "example.org" with FILTER_IPV4_IPV6 gives the key "example.org:46".
		 */
		static String genKey(String name, int filter)
		{
			return name + ":" + filter;
		}
			
		// returns null if it's not there
		static CacheRecord get(String name, int filter)
		{
			String key = genKey(name, filter);
			synchronized (cache) {
				CacheRecord rec = cache.get(key);
				if (rec != null) {
					// Age in ms against ttl times 1000 as a long, so large TTLs do not overflow
					// int; with ttl 60 the entry is dropped once it is more than 60000 ms old.
					if (System.currentTimeMillis() - rec.when > (rec.ttl * 1000L)) {
						cache.remove(key);
						rec = null;
					}
				}
				return rec;
			}
		}
		
		/**
		 * Replaces any existing entry for the same name and filter.
		 */
		static void put(CacheRecord rec)
		{
			String key = genKey(rec.name, rec.filter);
			synchronized (cache) {
				cache.put(key, rec);
			}
		}
		
		/**
		 * Removes through the iterator, because removing from the map while iterating its entry
		 * set would throw ConcurrentModificationException.
		 */
		static void expireCache()
		{
			long now = System.currentTimeMillis();
			synchronized (cache) {
				for (Iterator<Map.Entry<String, CacheRecord>> iter = cache.entrySet().iterator(); iter.hasNext(); ) {
					Map.Entry<String, CacheRecord> e = iter.next();
					CacheRecord rec = e.getValue();
					if ( (now - rec.when) > (rec.ttl * 1000L) )
						iter.remove();
				}
			}
		}		
	}
	
	/**
	 * get only discards an expired entry when that exact key is asked for again; this full sweep
	 * removes entries for names that are never looked up again.
	 */
	public static void periodic()
	{
		CacheRecord.expireCache();
	}
	
	/**
	 * On Android the result goes straight back without _cacheSystemNameServers, so outside a
	 * pinned list every call more than three seconds after the last cached discovery runs getprop
	 * or queries the ConnectivityManager again.
	 */
	public static String[] getSystemNameServers()
	{
		// - - - check whether what we have is still fresh enough - - -
		final long now = System.currentTimeMillis();
		synchronized (DNS2.class) {
			// This freshness check and the writes to the fields hold the class lock; discovery
			// below runs unsynchronized.
			if (now - systemNameServersLast < MAXAGE_SYSTEM_NAMESERVERS)
				return systemNameServers;
		}
		
		// - - - android - - -
		if (OsArchHelper.android)
			return getSystemNameServers_android();
		
		String[] resultArray;
		
		// - - - windows - - -
		if (OsArchHelper.windows) {
			resultArray = getSystemNameServers_windows();
			// ipconfig found nothing usable, so netsh is asked for IPv4 and then IPv6 servers, and
			// the IPv4 servers come first in the merged list.
			if (resultArray == null || resultArray.length == 0) {
				// try different method
				String[] resultArray_ipv4 = getSystemNameServers_windows_2("ipv4");
				String[] resultArray_ipv6 = getSystemNameServers_windows_2("ipv6");
				ArrayList<String> resultList = new ArrayList<String>();
				if (resultArray_ipv4 != null && resultArray_ipv4.length > 0) 
					resultList.addAll(Arrays.asList(resultArray_ipv4));
				if (resultArray_ipv6 != null && resultArray_ipv6.length > 0)
					resultList.addAll(Arrays.asList(resultArray_ipv6));
				if (!resultList.isEmpty())
					resultArray = resultList.toArray(new String[0]);
			}
		// - - - other systems - - -
		} else {
			resultArray = getSystemNameServers_resolvconf();
		}
		
		if (resultArray != null && resultArray.length > 0) {
			// only cache non-empty results
			return _cacheSystemNameServers(resultArray, now);
		}
		
		// try again with nslookup
		resultArray = getSystemNameServers_nslookup();
		// nslookup is the last resort for Windows and for the resolv.conf path alike.
		if (resultArray != null && resultArray.length > 0) {
			return _cacheSystemNameServers(resultArray, now);
		}
		
		// The null return makes getDNSResolver build a resolver with no sources.
		Log.getLog().error("unable to determine system nameservers");
		return null;
	}
	
	// Caches discovered nameservers unless useTheseResolvers pinned others meanwhile; returns the
	// ones in force.
	private static synchronized String[] _cacheSystemNameServers(String[] resultArray, long now)
	{
		// Pinning may happen while discovery runs unlocked; this check inside the lock keeps the
		// pinned list from being overwritten.
		if (systemNameServersLast == Long.MAX_VALUE)
			return systemNameServers;
		systemNameServers = resultArray;
		systemNameServersLast = now;
		return resultArray;
	}
	
	
	// parses the nameservers from the output of "ipconfig /all"
	static String[] getSystemNameServers_windows()
	{
		final String[] cmd = new String[] { "ipconfig", "/all" };
		final Process proc;
		try {
			proc = Runtime.getRuntime().exec(cmd, null, null);
		} catch (IOException e) {
			Log.getLog().error("unable to run ipconfig");
			return null;
		}
		final BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		final ArrayList<String> resultList = new ArrayList<String>();
		final Pattern pat1 = Pattern.compile("^.*?DNS.*?:\\s*([0-9a-fA-F:\\.]+).*$");
		final Pattern pat2 = Pattern.compile("^\\s+([0-9a-fA-F:\\.]+).*$");
		boolean inDns = false;
		try {
			for (String line; (line = reader.readLine()) != null;) {
				// is it the beginning of a dns section?
				Matcher m = pat1.matcher(line);
				if (m.matches()) {
					if (_looksOK(m.group(1)))
						resultList.add(m.group(1));
					inDns = true;
					continue;
				}
				
				// are we in a dns section that started earlier?
				if (inDns) {
					m = pat2.matcher(line);
					if (m.matches()) {
						if (_looksOK(m.group(1)))
							resultList.add(m.group(1));
						continue;
					} else
						inDns = false;
					continue;
				}
			}
		} catch (IOException e) {
			Log.getLog().error("error reading output of ipconfig");
			return null;
		} finally {
			// Runs on success and on read errors, so the child process is destroyed in both cases.
			_closeProcess(reader, proc);
		}
		String[] resultArray = new String[resultList.size()];
		resultList.toArray(resultArray);
		StringBuilder output = new StringBuilder();
		output.append("Windows ipconfig found these nameservers:");
		for (final String ns : resultList) {
			output.append(' ');
			output.append(ns);
		}
		Log.getLog().info(output.toString());
		return resultArray;
	}
	
	
	/**
	 * Runs netsh for one address family and parses its output with the same two patterns and
	 * section logic as the ipconfig parser.
	 */
	static String[] getSystemNameServers_windows_2(String what) // what=ipv4 or ipv6
	{
		final String[] cmd = new String[] { "netsh", "interface", what, "show", "dnsservers"  };
		final Process proc;
		try {
			proc = Runtime.getRuntime().exec(cmd, null, null);
		} catch (IOException e) {
			Log.getLog().error("unable to run netsh");
			return null;
		}
		final BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		final ArrayList<String> resultList = new ArrayList<String>();
		final Pattern pat1 = Pattern.compile("^.*?DNS.*?:\\s*([0-9a-fA-F:\\.]+).*$");
		final Pattern pat2 = Pattern.compile("^\\s+([0-9a-fA-F:\\.]+).*$");
		boolean inDns = false;
		try {
			for (String line; (line = reader.readLine()) != null;) {
				// is it the beginning of a dns section?
				Matcher m = pat1.matcher(line);
				if (m.matches()) {
					if (_looksOK(m.group(1)))
						resultList.add(m.group(1));
					inDns = true;
					continue;
				}
				
				// are we in a dns section that started earlier?
				if (inDns) {
					m = pat2.matcher(line);
					if (m.matches()) {
						if (_looksOK(m.group(1)))
							resultList.add(m.group(1));
						continue;
					} else
						inDns = false;
					continue;
				}
			}
		} catch (IOException e) {
			Log.getLog().error("error reading output of netsh");
			return null;
		} finally {
			_closeProcess(reader, proc);
		}
		String[] resultArray = new String[resultList.size()];
		resultList.toArray(resultArray);
		StringBuilder output = new StringBuilder();
		output.append("Windows netsh found these nameservers:");
		for (final String ns : resultList) {
			output.append(' ');
			output.append(ns);
		}
		Log.getLog().info(output.toString());
		return resultArray;
	}
	
	/**
	 * A failure to close is ignored so that destroy still runs.
	 */
	private static void _closeProcess(BufferedReader reader, Process proc)
	{
		try {
			reader.close();
		} catch (IOException e) {
		}
		proc.destroy();
	}
	
	/**
	 * Accepts only strings Misc recognises as IPv4 or IPv6 and rejects those starting with "fec0".
	 */
	private static boolean _looksOK(String ip)
	{
		if (!(Misc.looksLikeIP(ip) || Misc.smellsLikeIPv6(ip)))
			return false;
		if (ip.startsWith("fec0")) // "site local" addresses are not something we could query
			return false;
		return true;
	}
	
	
	static String[] getSystemNameServers_nslookup()
	{
		final String[] cmd = new String[] { "nslookup", "."  };
		final Process proc;
		try {
			proc = Runtime.getRuntime().exec(cmd, null, null);
		} catch (IOException e) {
			Log.getLog().error("unable to run nslookup");
			return null;
		}
		final BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		final ArrayList<String> resultList = new ArrayList<String>();
		// Every "Address:" line in the output is captured and, unlike the ipconfig and netsh
		// parsers, not passed through _looksOK.
		final Pattern pat = Pattern.compile("^Address:\\s*([0-9a-fA-F:\\.]+).*$");
		try {
			for (String line; (line = reader.readLine()) != null;) {
				final Matcher m = pat.matcher(line);
				if (m.matches())
					resultList.add(m.group(1));
			}
		} catch (IOException e) {
			Log.getLog().error("error reading output of nslookup");
			return null;
		} finally {
			_closeProcess(reader, proc);
		}
		String[] resultArray = new String[resultList.size()];
		resultList.toArray(resultArray);
		StringBuilder output = new StringBuilder();
		output.append("nslookup found these nameservers:");
		for (final String ns : resultList) {
			output.append(' ');
			output.append(ns);
		}
		Log.getLog().info(output.toString());
		return resultArray;
	}
	
	
	static String[] getSystemNameServers_resolvconf()
	{
		final ArrayList<String> resultList = new ArrayList<String>();
		try {
			final String fn = "/etc/resolv.conf";
			final File f = new File(fn);
			final FileInputStream fh = new FileInputStream(f);
			final BufferedReader reader = new BufferedReader(new InputStreamReader(fh));
			final Pattern pat = Pattern.compile("^nameserver\\s+(\\S+).*$");
			for (String line; (line = reader.readLine()) != null;) {
				final Matcher m = pat.matcher(line);
				if (m.matches())
					resultList.add(m.group(1));
			}
			reader.close();
		} catch (FileNotFoundException e) {
			Log.getLog().error("file not found: " + "/etc/resolv.conf");
			return null;
		} catch (IOException e) {
			Log.getLog().error("error reading file: " + "/etc/resolv.conf");
			return null;
		}
		String[] resultArray = new String[resultList.size()];
		resultList.toArray(resultArray);
		StringBuilder output = new StringBuilder();
		output.append("resolv.conf contains these nameservers:");
		for (final String ns: resultList) {
			output.append(' ');
			output.append(ns);
		}
		Log.getLog().info(output.toString());
		return resultArray;
	}
	
	static String[] getSystemNameServers_android()  // works on API level <=20 here 
	{
		// From API level 21 the ConnectivityManager path is used, with EMS.instance as the
		// Context.
		if (Build.VERSION.SDK_INT >= 21)
			return getSystemNameServers_android21(EMS.instance);
		
		final ArrayList<String> resultList = new ArrayList<String>();
		final String[] CMD_GETPROP = new String[] { "getprop" };
		final Process proc;
		try {
        	proc = Runtime.getRuntime().exec(CMD_GETPROP, null, null);
		} catch (IOException e) {
			Log.getLog().error("unable to determine system nameservers, could not run getprop");
			// Failure to start getprop returns an empty array rather than null, and
			// getSystemNameServers passes it on as is.
			return new String[0];
		}
		try {
        	final BufferedReader input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        	final Pattern pat = Pattern.compile("\\[net.dns[1-9]\\]: \\[(.*)\\]");
        	for (String line; (line = input.readLine()) != null;) {
        		final Matcher mat = pat.matcher(line);
        		if (mat.matches()) {
        			resultList.add(mat.group(1));
        		}
        	}
        	input.close();
		} catch (IOException e) {
			// A read error is only logged; whatever was collected before it is still returned.
			Log.getLog().error("could not run getprop, " + e.getMessage());
		} finally {
			proc.destroy();
		}

		final int resultsize = resultList.size(); 
		final String resultArray[] = new String[resultsize];
		resultList.toArray(resultArray);

		StringBuilder output = new StringBuilder();
		output.append("Android knows about these nameservers:");
		for (int i = 0; i < resultsize; i++) {
			String ns = resultArray[i];
			output.append(' ');
			output.append(ns);
		}		
		Log.getLog().info(output.toString());
		return resultArray;
	}

	// returns the nameservers of the last connected network
	public static String[] getSystemNameServers_android21(Context context)
	{
		String[] dnsStringArray = null;
		if (Build.VERSION.SDK_INT >= 21) {
			final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				final Network[] networks = connectivityManager.getAllNetworks();
				// Each connected network replaces dnsStringArray, so only the last connected
				// network in getAllNetworks order counts; with none connected, or below API level
				// 21, the result is null.
				for (Network network : networks) {
					if (!connectivityManager.getNetworkInfo(network).isConnected()) {
						continue;
					}
					final LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
					final List<InetAddress> dnsArray = linkProperties.getDnsServers();
					Log.getLog().debug("DnsInfo iface = " + linkProperties.getInterfaceName() + " dns = " + dnsArray);
					dnsStringArray = new String[dnsArray.size()];
					for (int i=0; i<dnsArray.size(); i++) {
						dnsStringArray[i] = dnsArray.get(i).getHostAddress();
					}
				}
			}
		}
		return dnsStringArray;
	}
}
