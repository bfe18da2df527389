package de.priritor;

public class DNS 
{
	static final DNS dns = new DNS();
	
	
	/**
	 * Package-private so other code uses the shared instance().
	 */
	DNS() {}
	
	
	public static DNS instance() { return dns; }
	
	// type is the textual representation of a record type;
	// returns a representative string for TXT, A, AAAA, CNAME and NS records
	public String lookupRecord(String hostname, String type)
	{
		return DNS2.lookupRecord(hostname, type);
	}
	
	/**
	 * Delegates with FILTER_IPV4_IPV6, so IPv4 addresses come before IPv6 ones and the result is
	 * cached like any DNS2 lookup.
	 */
	public String[] lookupIPs(String hostname)
	{
		return DNS2.lookupIPs(hostname, DNS2.FILTER_IPV4_IPV6);
	}
	
	public String lookupIP(String hostname)
	{
		return DNS2.lookupIP(hostname);
	}
}
