/*
 * Represents one blocklist entry: either an IPv4 address with an optional prefix length, or a
 * reference to a downloadable list written as 'URL:' followed by the list's URL. fromString and
 * toString convert to and from the tab-separated form 'address[/prefix]<TAB>title', which is what
 * the config and files hold. compareTo orders entries and also defines equals. isIncluded tests
 * whether an address falls inside the entry and hands list entries to IPBlacklistFromURL.
 */
package de.priritor.blockit;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IPNetwork implements Comparable<IPNetwork>{
	public InetAddress ia;
	/**
	 * 0 and 32 both print without a suffix, and isIncluded treats 0 (a plain address) as a host.
	 */
	public int vlsm;
	public String title;
	/**
	 * Null unless this line represents a network list (starting with "URL:").
	 */
	public String url;
	
	static final String VLSM_SEPARATOR = "/";
	static final String URL_PREFIX = "URL:";

	/**
	 * Four dot-separated digit runs of any length; makeInetAddressFromString checks the range.
	 */
	static final Pattern p_ipv4 = Pattern.compile("([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.([0-9]+)");
	
	public String toString() {
		if (null!=url)
			return URL_PREFIX+url + '\t'+title;
		if (0!=vlsm && 32!=vlsm) {
			return ia.getHostAddress() + VLSM_SEPARATOR + vlsm + '\t' + title;
		}
		else {
			return ia.getHostAddress() + '\t' + title;
		}
			
	}
	
	public boolean isAList() {
		return (null!=url);
	}
	
	public static IPNetwork fromString(String st) {
		String fields[] = st.split("\t", 2);
		if (fields[0].startsWith(URL_PREFIX)) {
			IPNetwork nw = new IPNetwork();
			nw.url = fields[0].substring(URL_PREFIX.length());
			if (fields.length>=2) 
				nw.title = fields[1];
			else
				nw.title = nw.url;
			return nw;
		}
		else {
			String ip_elements[] = fields[0].split(VLSM_SEPARATOR, 2);
			if (ip_elements.length==1) {
				IPNetwork nw = new IPNetwork();
				if (null==(nw.ia=makeInetAddressFromString(ip_elements[0])))
					return null;
				if (fields.length==1)
					nw.title = ip_elements[0];
				else 
					nw.title = fields[1];
				return nw;
			} else if (ip_elements.length==2) {
				IPNetwork nw = new IPNetwork();
				if (null==(nw.ia=makeInetAddressFromString(ip_elements[0])))
					return null;
				try {
					nw.vlsm = Integer.parseInt(ip_elements[1]);
				} catch (NumberFormatException x) {
					return null;
				}
				int max_prefixlen = -1;
				if (nw.ia instanceof Inet4Address) {
					max_prefixlen = 32;
				} else if (nw.ia instanceof Inet6Address) {
					max_prefixlen = 128;
				} 
				if (nw.vlsm<0 || nw.vlsm>max_prefixlen) {
					return null; 
				}
				nw.title = fields.length == 1 ? ip_elements[0] + VLSM_SEPARATOR + nw.vlsm : fields[1];
				return nw;
			} else
				return null;
		}
	}

	/**
	 * Only dotted IPv4 is accepted; an octet above 255 makes the string invalid.
	 */
	static InetAddress makeInetAddressFromString(String s) {
		Matcher m = p_ipv4.matcher(s);
		if (m.matches()) {
			byte[] ipb = new byte[4];
			try {
				int i;
				i = Integer.parseInt(m.group(1));
				if (i>255) return null;
				ipb[0] = (byte) i;
				i = Integer.parseInt(m.group(2));
				if (i>255) return null;
				ipb[1] = (byte) i;
				i = Integer.parseInt(m.group(3));
				if (i>255) return null;
				ipb[2] = (byte) i;
				i = Integer.parseInt(m.group(4));
				if (i>255) return null;
				ipb[3] = (byte) i;
			} catch (NumberFormatException x) {
				return null;
			}
			try {
				return InetAddress.getByAddress(ipb);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			System.out.println("not an IP: "+s);
			return null;
		}
	}

	@Override
	public int compareTo(IPNetwork nw) {
		if (null!=url) {
			if (null==nw.url) 
				return 1;
		}
		else {
			if (null!=nw.url) 
				return -1;
		}
			
		if (null!=url && null!=nw.url) {
			String mytitle = title;
			if (null==title)
				mytitle = url;
			String othertitle = nw.title;
			if (null==othertitle)
				othertitle = nw.url;
			return mytitle.compareTo(othertitle);
		}
		
		int i;
		byte[] mea = ia.getAddress();
		byte[] hisa = nw.ia.getAddress();
		if (mea.length<hisa.length) return 1;
		if (mea.length>hisa.length) return -1;
		for (i=0; i<mea.length; i++) {
			int mei = mea[i]&0xff;
			int his = hisa[i]&0xff;
			if (mei<his) return 1;
			if (mei>his) return -1;
		}
		if (vlsm<nw.vlsm) return 1;
		if (vlsm>nw.vlsm) return -1;
		return 0;
	}
	
	public boolean exactlyTheSameAs(IPNetwork nw) {
		return (0==compareTo(nw));
	}
	
	IPNetwork checkAgainstURL(String url, InetAddress ia) {
		IPBlacklistFromURL iblfu = IPBlacklistFromURL.getIPBlacklistFromURL(url);
		if (null==iblfu)
			return null; // not fetched yet or invalid
		return iblfu.isOnBlacklist(ia);
	}
	
	
	public boolean isIncluded(InetAddress ia) {
		if (null!=url) { // network list
			return (null!=checkAgainstURL(url, ia));
		}
		else { // single network
			int i;
			byte mea[] = ia.getAddress();
			byte his[] = this.ia.getAddress();
			if(mea.length != his.length)
		        return false;
			int prefixlen = (vlsm == 0) ? 8 * his.length : vlsm;
			for (i=0; i<mea.length; i++) {
				if (prefixlen<=0)
					break;
				byte and = -1;
				if(prefixlen<8) {
					and = (byte)~(0xff>>prefixlen);
				}
				if ((mea[i] & and) != (his[i] & and))
					return false;
				prefixlen -= 8;
			}
			return true;
		}
	}
	
	/**
	 * Address entries with different titles are equal when address and prefix match.
	 */
	public boolean equals(Object o) {
        if (!(o instanceof IPNetwork)) return false;
        return exactlyTheSameAs((IPNetwork)o);
	}

}
