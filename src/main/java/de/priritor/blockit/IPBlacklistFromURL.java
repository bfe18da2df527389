/*
 * Downloads blocklists from URLs and caches one instance per URL in the static lists map.
 * getIPBlacklistFromURL creates, refreshes and expires those instances by calling fetchList, which
 * stamps lastFetched and passes _fetchList to TimeOuterFirer.fire. _fetchList reads each line
 * either as a snort alert rule or as whitespace-separated IPNetwork strings, then fills list from
 * a fresh set and marks the instance valid. isOnBlacklist scans that set for the first network
 * that contains an address.
 */
package de.priritor.blockit;

import android.util.Log;

import de.priritor.TimeOuterFirer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IPBlacklistFromURL {
	
	/**
	 * Minimum gap between fetch attempts, in milliseconds (one minute).
	 */
	static final int REFETCH_AFTER = 60 * 1000;
	/**
	 * A valid list is refreshed once it comes within this span (one hour) of MAXAGE.
	 */
	static final int REFETCH_BEFORE_EXPIRY = 3600 * 1000;
	/**
	 * A valid list whose last success is older than this (24 hours) is dropped from the cache.
	 */
	static final int MAXAGE = 24 * 3600 * 1000;
	
	final String url;
	static final HashMap<String, IPBlacklistFromURL> lists = new HashMap<String, IPBlacklistFromURL>();
	final ConcurrentSkipListSet<IPNetwork> list;
	/**
	 * Set by the first successful fetch and never cleared afterwards. These fields are volatile
	 * because _fetchList writes them outside the lists lock.
	 */
	volatile boolean valid;
	volatile long lastFetched;
	private volatile long lastSuccess;
	
	/**
	 * Group 1 is the protocol and group 2 the rest of the rule.
	 */
	static final Pattern p_snort = Pattern.compile("alert (\\S+) (.*)");
	static final Pattern p_snort_outbound = Pattern.compile(".* -> \\[([^\\]]+)(.*)");
	static final Pattern p_snort_msg = Pattern.compile("(.*)\\(msg:\"([^\"]+)(.*)");
	/**
	 * Group 1 is the text before the last '#'. The greedy (.*) leaves \s* matching nothing, so
	 * trailing spaces stay in group 1 and are later discarded by the split.
	 */
	static final Pattern p_removeComments = Pattern.compile("(.*)\\s*#.*");
	
	/**
	 * Returns null when it starts the first fetch or the retry of a failed one; the list stays
	 * empty until a fetch succeeds.
	 */
	public static IPBlacklistFromURL getIPBlacklistFromURL(String url) {
		synchronized(lists) {
			IPBlacklistFromURL iblfu = lists.get(url);
			if (null==iblfu) {
				iblfu = new IPBlacklistFromURL(url);
				lists.put(url, iblfu);
				iblfu.fetchList();
				return null;
			}
			long now = System.currentTimeMillis();
			if (!iblfu.valid && ((now - iblfu.lastFetched) >= REFETCH_AFTER)) {
				iblfu.fetchList();
				return null;				
			}
			// From 23 hours of age a refetch starts, retried each minute, while the current data is still returned.
			if (iblfu.valid && (now - iblfu.lastSuccess) >= MAXAGE-REFETCH_BEFORE_EXPIRY && (now - iblfu.lastFetched) >= REFETCH_AFTER) {
				iblfu.fetchList();
			}
			// Example: if every refresh fails for 24 hours after the last success, the entry is
			// removed and null is returned; the next call creates a new instance and fetches
			// again.
			if (iblfu.valid && (now - iblfu.lastSuccess) >= MAXAGE) {
				lists.remove(url);
				iblfu = null;
			}
			return iblfu;
		}
	}
	
	IPBlacklistFromURL(String url_) {
		url = url_;
		list = new ConcurrentSkipListSet<IPNetwork>();		
	}
	
	public void fetchList() {
		// Stamped before the fetch runs, so the one-minute throttle counts from the attempt, not
		// from its completion.
		lastFetched = System.currentTimeMillis();
		TimeOuterFirer.fire(new Runnable() { public void run() {
			_fetchList();
		}});
	}
	
	void _fetchList() {
		// On any failure the method returns before touching list, valid or lastSuccess, so the
		// previous data stays in use.
		ConcurrentSkipListSet<IPNetwork> tmp = new ConcurrentSkipListSet<IPNetwork>();
		try {
			URL u = new URL(url);
			BufferedReader br = new BufferedReader(new InputStreamReader(u.openStream()));
			try {
				String st;
				while (null!=(st=br.readLine())) {
						addLineFromURL(tmp,st);
				}
			}
			finally {
				br.close();
			}
		}
		catch (MalformedURLException e) {
			Log.e("IPBlacklistFroURL","malformed URL: "+url);
			return;
		}
		catch (IOException e) {
			Log.e("IPBlacklistFromURL", "IOException reading "+url);
			return;
		}
        catch (java.lang.NullPointerException e) {
        	Log.e("IPBlacklistFromURL", "NullPointerException, probably means there was no network interface");
        	return;
        }
		// Filled into tmp first so readers never see a half-read list; new entries are added
		// before stale ones are removed, so the list is never partly emptied.
		list.addAll(tmp);
		list.retainAll(tmp);
		lastSuccess = System.currentTimeMillis();
		valid = true;
	}
	
	void addLineFromURL(ConcurrentSkipListSet<IPNetwork> list, String st) {
		Matcher m = p_snort.matcher(st);
		if (m.matches()) { // handle snort rules
			if ("udp".equals(m.group(1)))
				return;
			String rest = m.group(2);
			Matcher mo = p_snort_outbound.matcher(rest);
			if (mo.matches()) {
				String group = mo.group(1);
				String rest2 = mo.group(2);
				String title = "on list";
				Matcher m3 = p_snort_msg.matcher(rest2);
				if (m3.matches()) {
						title = m3.group(2);
				}
				addList(list, group, title);
			}
		}
		else { // if not snort rule
			Matcher m2 = p_removeComments.matcher(st);
			if (m2.matches()) {
				st = m2.group(1);
			}
			if ("".equals(st)) 
				return;
			String[] elements = st.split("\\s+");
			for (String s : elements) {
				IPNetwork nw = IPNetwork.fromString(s);
				if (null!=nw) {
					list.add(nw);
				}
			}
		}		
	}
	
	/**
	 * The title is appended after a tab so that fromString reads it as the title.
	 */
	void addList(ConcurrentSkipListSet<IPNetwork> list, String s, String title) {
		String[] elements = s.split(",\\s*");
		for (String s2 : elements) {
			if (null!=title)
				s2 += '\t'+title;
			IPNetwork nw = IPNetwork.fromString(s2);
			if (null!=nw) {
				list.add(nw);
			}
		}
	}

	/**
	 * Iterates in compareTo order and returns the first containing network, or null.
	 */
	public IPNetwork isOnBlacklist(InetAddress ia) {
		for (IPNetwork ipn : list) {
			if (ipn.isIncluded(ia))
				return ipn;
		}
		return null;
	}

}
