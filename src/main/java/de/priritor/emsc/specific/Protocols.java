/*
 * Keeps static registries of supported protocols as two sets of parallel lists. The options,
 * descriptions and default ports lists share one index per entry. The display names share a second
 * index with their Config search flags. The static block fills both sets in a fixed order, and
 * addProtocolsAvailableOnlyAsRoot appends the echo entry to all five lists. The getters hand out
 * those same lists.
 */
package de.priritor.emsc.specific;

import de.priritor.emsc.Config;

import java.util.ArrayList;
import java.util.List;

public class Protocols {
	public static final String PROTOCOL_DNS = "dns";
	public static final String PROTOCOL_ECHO = "echo";
	public static final String PROTOCOL_FTP = "ftp";
	public static final String PROTOCOL_GET = "get";
	public static final String PROTOCOL_POST = "post";
	public static final String PROTOCOL_HTTP = "http";
	public static final String PROTOCOL_CGI = "cgi";
	public static final String PROTOCOL_HTTPS = "https";
	public static final String PROTOCOL_UDP = "udp";

	/**
	 * options, descriptions and defaultports must stay the same length, because entry i of each
	 * describes one protocol; for example, index 0 is "https", "HTTPS (TCP)" and 443.
	 */
	final static ArrayList<String> options = new ArrayList<String>();
    final static ArrayList<String> descriptions = new ArrayList<String>();
    final static ArrayList<Integer> defaultports = new ArrayList<Integer>();
    /**
     * protocols and protocols_in_config form a second pair indexed together; GET and POST have no
     * entry here, so an index in this pair does not match an index in options.
     */
    final static ArrayList<String> protocols = new ArrayList<String>();
	final static ArrayList<Config.ValueDef<Boolean>> protocols_in_config = new ArrayList<Config.ValueDef<Boolean>>();

    static final boolean HAVE_GET = true;
    static {
		options.add(PROTOCOL_HTTPS);
		descriptions.add("HTTPS (TCP)");
		defaultports.add(443);
		options.add(PROTOCOL_HTTP);
		descriptions.add("HTTP");
		defaultports.add(80);
		options.add(PROTOCOL_POST);
		descriptions.add("POST");
		defaultports.add(80);
		options.add(PROTOCOL_GET);
		descriptions.add("GET");
		defaultports.add(80);
		options.add(PROTOCOL_CGI);
		descriptions.add("CGI");
		defaultports.add(80);
		options.add(PROTOCOL_FTP);
		descriptions.add("FTP");
		defaultports.add(21);
		options.add(PROTOCOL_UDP);
		descriptions.add("UDP");
		defaultports.add(10000);
		options.add(PROTOCOL_DNS);
		descriptions.add("DNS");
		defaultports.add(53);

		protocols.add("HTTPS");
		protocols_in_config.add(Config.SEARCH_HTTPS);
		protocols.add("HTTP");
		protocols_in_config.add(Config.SEARCH_HTTP);
		protocols.add("FTP");
		protocols_in_config.add(Config.SEARCH_FTP);
		protocols.add("UDP");
		protocols_in_config.add(Config.SEARCH_UDP);
		protocols.add("DNS");
		protocols_in_config.add(Config.SEARCH_DNS);
		protocols.add("CGI relays");
		protocols_in_config.add(Config.SEARCH_CGI);
	}

	public static void addProtocolsAvailableOnlyAsRoot() {
		/*
		 * These protocols are protected, i.e. you need to run ems as root
		 * in order to successfully initialize them. As this is generally not
		 * the case, they don't appear in the list of supported protocols.
		 */
		if (options.contains(PROTOCOL_ECHO)) return;
		// The contains check above makes repeated calls harmless; otherwise each call adds to all
		// five lists in one go, which keeps both parallel pairs aligned.
		options.add(PROTOCOL_ECHO);
		descriptions.add("ECHO");
		defaultports.add(0);  // not needed in this case
		protocols.add("ECHO");
		protocols_in_config.add(Config.SEARCH_ECHO);
	}

	/**
	 * Each getter returns the live backing list rather than a copy, so changes by a caller or by a
	 * later addProtocolsAvailableOnlyAsRoot call are seen by every holder.
	 */
	public static List<String> getOptions() {
		return options;
	}

	public static List<String> getDescriptions() {
		return descriptions;
	}

	public static List<Integer> getDefaultPorts() {
		return defaultports;
	}

	public static List<String> getProtocols() {
		return protocols;
	}

	public static List<Config.ValueDef<Boolean>> getProtocolsInConfig() {
		return protocols_in_config;
	}
}
