package de.priritor.emsc;

import de.priritor.DNS2;
import de.priritor.Log;
import de.priritor.dns.resolver.DNSRR;
import de.priritor.dns.resolver.DNSReply;
import de.priritor.dns.resolver.DNSResolver;
import de.priritor.ems.CoDec_byteblock;
import de.priritor.ems.Connection;
import de.priritor.ems.Frame;
import de.priritor.emsc.lang.Xlate;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.TreeMap;

/**
 * Transport over DNS queries through name servers: the name servers are TUNNELHOST:TUNNELPORT
 * itself, or with DNS_NO_DIRECT_CONNECTION the system's resolvers (DNS_SERVER_CONNECTION when
 * set). Frames go as blocks (EMSC_SC_byteblock): up in the query name, "i" or "s" (answer names
 * case-insensitive or not, DNS_CASE_INSENSITIVE) and the block in base32, in labels under the
 * tunnel domain; down in the answer's records, by type: NULL the block, TXT its strings, WKS
 * after address and protocol, AAAA 15 bytes after an index each (2 length bytes first), CNAME and
 * MX the name under the domain (base32, or URL-safe Base64).
 * Every query carries a block (a KEEPALIVE when nothing waits), so the server can always answer.
 * Up to WORKERS queries are in flight; they go out DNS_MIN_TX_INTERVAL ms apart after traffic,
 * the interval growing by DNS_TX_ADAPTION_FACTOR up to DNS_MAX_TX_INTERVAL while idle. With
 * DNS_DOMAIN or DNS_QUERY_TYPE unset ("whatever works") the domains of DOMAIN_LIST and the
 * QUERY_TYPES are tried in turn from what worked last; frames wait until a choice has answered.
 */
public class EMSC_SC_dns extends EMSC_SC_byteblock {

	/** Tunnel domains offered in the settings. */
	public static final String[] DOMAIN_LIST = {"a.tunnel.test", "b.tunnel.test"};
	/** Query types tried in turn when DNS_QUERY_TYPE is 0: NULL, TXT, WKS, MX, AAAA, CNAME, ANY. */
	static final int[] QUERY_TYPES = {10, 16, 11, 15, 28, 5, 255};
	static final int WORKERS = 4;
	/** Queries without a usable answer in a row before the next domain or query type is tried. */
	static final int SWITCH_AFTER = 2;
	static final String BASE32 = "abcdefghijklmnopqrstuvwxyz012345";

	/** Name servers the queries go to; VPN keeps them out of the tunnel. */
	final List<DNSServer> nameservers = new ArrayList<DNSServer>();

	final DNSResolver resolver = new DNSResolver();
	final Object rx = new Object();
	volatile boolean worked, case_insensitive;
	volatile String domain;
	volatile int type;
	String[] domains;
	int[] types;
	int choice, failures;

	public EMSC_SC_dns(EMS ems, Connection c, String test_server) {
		super(ems, c, test_server);
	}

	@Override
	protected void startConnection() {
		if(refuseToRun())
			return;
		super.startConnection();
		Config cf = ems.newConfig;
		String d = cf.get(Config.DNS_DOMAIN, "");
		domains = d.length() > 0 ? new String[] {d} : DOMAIN_LIST;
		int t = getConfigValue(Config.DNS_QUERY_TYPE.getName(), 0);
		types = t != 0 ? new int[] {t} : QUERY_TYPES;
		int di = Math.max(0, Arrays.asList(domains).indexOf(cf.get(Config.WHAT_WORKED_DNS_DOMAIN))), ti = types.length;
		t = getConfigValue(Config.WHAT_WORKED_DNS_QUERY_TYPE.getName(), 0);
		while(--ti > 0 && types[ti] != t);
		choose(di * types.length + ti);
		case_insensitive = cf.get(Config.DNS_CASE_INSENSITIVE, false);
		min_interval = interval = cf.get(Config.DNS_MIN_TX_INTERVAL, 1f);
		max_interval = getConfigValue(Config.DNS_MAX_TX_INTERVAL.getName(), 1000);
		factor = cf.get(Config.DNS_TX_ADAPTION_FACTOR, 2f);
		int rep = getConfigValue(Config.DNS_REP_INTERVAL.getName(), 5000);
		resolver.setRequeryDelay(rep);
		resolver.setTimeout(rep * DNSResolver.DEFAULT_QUERY_TIMES);
		resolver.setEDNS(cf.get(Config.DNS_AVOID_EDNS, false) ? 0 : getConfigValue(Config.DNS_EDNS_MAXIMUM_PAYLOAD_SIZE.getName(), 4096));
		String[] servers = {U2.decode(current_server)};
		int port = cf.get(Config.TUNNELPORT, 0);
		if(cf.get(Config.DNS_NO_DIRECT_CONNECTION, false)) {
			servers = DNS2.getSystemNameServers();
			port = 0;
		}
		for(String s : servers == null ? new String[0] : servers) {
			try {
				InetAddress ia = InetAddress.getByName(s);
				nameservers.add(new DNSServer(ia));
				resolver.addSource(ia.getHostAddress(), port);
				addConnectedVia(ia.getHostAddress());
			} catch(UnknownHostException e) {
				Log.getLog().error(Xlate.get("SC_UNKNOWN_HOST", s));
			}
		}
		if(nameservers.isEmpty())
			return;
		sendVersion();
		reportConnectionMethod();
		next_tx = System.nanoTime();
		for(int i = 0; i < WORKERS; i++)
			senders.add(start("EMSC_SC_dns worker", new Runnable() {
				@Override
				public void run() { worker(); }
			}));
	}

	/** Takes the c-th pair of domain and query type (query types vary fastest). */
	void choose(int c) {
		choice = c;
		domain = domains[c / types.length % domains.length];
		type = types[c % types.length];
		failures = 0;
		worked = false;
		Log.getLog().debug("DNS transport: domain " + domain + ", query type " + type);
	}

	/** One query at a time: a block up, the answer's block down. */
	void worker() {
		while(!stop_link || (worked && sendq.size() > 0)) {
			pace();
			String d = domain;
			int t = type;
			Frame f = null;
			byte[] b;
			boolean traffic;
			synchronized(codec) {
				if(!codec.hasBlocks()) {
					f = worked && sendq.size() > 0 ? sendq.dequeue() : null;
					feed(f);
				}
				traffic = !codec.nextBlockIsKeepalive();
				b = codec.getBlock(maxBlock(d));
			}
			String name = name((case_insensitive ? "i" : "s") + base32(b), d);
			sentBytes(name.length());
			DNSReply r = resolver.query(name, t, DNSRR.CLASS_IN);
			resolver.periodic();
			byte[] a = r == null ? null : answer(r, d);
			synchronized(pacer) {
				if(a == null && d.equals(domain) && t == type && ++failures >= SWITCH_AFTER)
					choose(choice + 1);
				else if(a != null)
					failures = 0;
			}
			if(a == null) {
				adapt(false);
				continue;
			}
			if(!worked) {
				worked = true;
				ems.newConfig.set(Config.WHAT_WORKED_DNS_DOMAIN, d);
				ems.newConfig.set(Config.WHAT_WORKED_DNS_QUERY_TYPE, t);
			}
			if(a.length > 0 && CoDec_byteblock.getSid(a, a.length) != 0) {
				receivedBytes(a.length);
				traffic = true;
				synchronized(rx) {
					receiveBlock(a);
				}
			}
			markReceived();
			int s = f == null ? 0 : calculateSleep(f, 0);
			if(s > 0)
				try { Thread.sleep(s); } catch(InterruptedException e) { }
			adapt(traffic || sendq.size() > 0);
		}
	}

	/** Bytes of a block whose base32 form, after the flag, fits with the domain into a 253-character name. */
	static int maxBlock(String domain) {
		int avail = 253 - domain.length();
		return (avail - (avail + 63) / 64 - 1) * 5 / 8;
	}

	/** data in labels of at most 63 characters under domain. */
	static String name(String data, String domain) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < data.length(); i += 63)
			sb.append(data, i, Math.min(data.length(), i + 63)).append('.');
		return sb.append(domain).toString();
	}

	/** The block the answer carries (empty: none), null without a usable record. */
	byte[] answer(DNSReply r, String domain) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TreeMap<Integer, byte[]> aaaa = new TreeMap<Integer, byte[]>();
		try {
			for(DNSRR rr : r.getAnswers()) {
				byte[] d = rr.getBinary();
				switch(rr.getType()) {
				case DNSRR.TYPE_NULL:
					return d;
				case DNSRR.TYPE_WKS:
					return Arrays.copyOfRange(d, 5, d.length);
				case DNSRR.TYPE_TXT:
					for(int i = 0; i < d.length; i += (d[i] & 0xff) + 1)
						out.write(d, i + 1, d[i] & 0xff);
					return out.toByteArray();
				case DNSRR.TYPE_CNAME:
				case DNSRR.TYPE_MX:
					String n = rr.getDomainName();
					if(n == null || !n.toLowerCase().endsWith(domain.toLowerCase()))
						return null;
					n = n.substring(0, n.length() - domain.length()).replace(".", "");
					return case_insensitive ? unbase32(n.toLowerCase()) : Base64.getUrlDecoder().decode(n);
				case DNSRR.TYPE_AAAA:
					aaaa.put(d[0] & 0xff, d);
				}
			}
			if(aaaa.isEmpty())
				return null;
			for(byte[] d : aaaa.values())
				out.write(d, 1, 15);
			byte[] a = out.toByteArray();
			return Arrays.copyOfRange(a, 2, 2 + (((a[0] & 0xff) << 8) | (a[1] & 0xff)));
		} catch(RuntimeException e) {
			return null;
		}
	}

	public static String base32(byte[] b) {
		StringBuilder sb = new StringBuilder();
		int buf = 0, bits = 0;
		for(byte x : b) {
			buf = (buf << 8) | (x & 0xff);
			for(bits += 8; bits >= 5; bits -= 5)
				sb.append(BASE32.charAt((buf >> (bits - 5)) & 31));
		}
		if(bits > 0)
			sb.append(BASE32.charAt((buf << (5 - bits)) & 31));
		return sb.toString();
	}

	public static byte[] unbase32(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int buf = 0, bits = 0;
		for(int i = 0; i < s.length(); i++) {
			buf = (buf << 5) | BASE32.indexOf(s.charAt(i));
			if((bits += 5) >= 8)
				out.write(buf >> (bits -= 8));
		}
		return out.toByteArray();
	}

	/** Closes the resolver's sockets. */
	@Override
	void closeLink() {
		resolver.removeAllSources();
	}

	@Override
	public String getProtoName() {
		return "dns";
	}
}
