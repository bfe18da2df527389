package de.priritor.ems;

import de.priritor.Misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Per-user settings read from "profiles/<name>.profile" plus optional override lines, together
 * with the live uplink/downlink/streams-per-second policer state for that user. Fields not set by
 * any line keep the defaults declared here.
 */
public final class Profile {
	public String name;
	/** Expiry date in unix time. 0 = no expiry */
	public int expiry_date = 0;
	/** If true, then warn the user when their account is due to expire */
	public boolean expiry_warning = true;
	/**
	 * Maximum desired uplink bandwidth (0 = no bandwidth policing)<br>
	 * NB after connection, only {@link #actual_bw_uplink} should be used
	 */
	public int bw_uplink = 0;
	/**
	 * Maximum desired downlink bandwidth (0 = no bandwidth policing)<br>
	 * NB after connection, only {@link #actual_bw_downlink} should be used
	 */
	public int bw_downlink = 0;
	/** Actual uplink bandwidth for the user */
	public int actual_bw_uplink;
	/** Actual downlink bandwidth for the user */
	public int actual_bw_downlink;
	public boolean fairqueue = false;
	public boolean bind_permitted = false;
	public ACL dst_acl[] = null;
	public int streams = 0;
	/** Number of streams that this user is allowed to have pending */
	public int streams_pending = 0;
	public int streams_per_sec = 0;
	public int numports = 0;
	public final List<Integer> ports = new ArrayList<Integer>();
	public boolean relay_permitted = false;
	public boolean openvpn_permitted = false;
	public boolean multilogin = false;
	public boolean policer = true;
	public int autodisconnect = 0;
	/** List of server groups allowed */
	public List<String> servergroups = null;
	public List<String> server_groups = null;
	public boolean raised_priority = false;
	public boolean allow_vouchers = true;
	public boolean ignore_deny_until = false;
	public boolean disable_defences = false;
	public String openvpn_in = null;
	public String openvpn_out = null;
	public boolean pptp_permitted = false;
	public String pptp_in = null;
	public String pptp_out = null;
	public int pptp_bandwidth = 0;
	public boolean mobile_only = false;
	public int report_usage_every = 0;
	/** mapping from old port (key) to new port (value) */
	public Map<Integer,Integer> predir = null;
	public Map<Integer,Backoff> backoffs = null;
	/** Policer state for uplink (time of last run) */
	long UP_policerLastRun = 0;
	long UP_policerLastRunNanos = 0;
	/** bits accumulated (uplink) */
	int UP_accumulatedBits = 0;
	/** Policer state for downlink (time of last run) */
	long DN_policerLastRun = 0;
	/** bits accumulated (downlink) */
	int DN_accumulatedBits = 0;
	final SPS_Policer sps_policer;
	static volatile long globalPolicerLastRun = 0;
	final static Object globalPolicerLock = null;
	static volatile long globalAccumulatedRXBits = 0;
	static volatile long globalAccumulatedTXBits = 0;
	static long gaRXbits = 0; // averaged values
	static long gaTXbits = 0;
	/** global bandwidth limit (bits/sec) */
	static int globalBW;
	/** actual total bandwidth limit (bits/sec) */
	public static int actualBW;
	/** global sleep in milliseconds if exceeding global limit */
	static volatile public int globalSleep;
	static final int OVERHEAD = 64;
	static long interval;
	/**
	 * If set to a non-null value then deny login and return the contents of the string
	 */
	private String deny_login;
	/**
	 * User country code
	 */
	String cc;

	/**
	 * List of permitted countries that this profile applies to
	 */
	public String[] permitted_countries;

	/**
	 * List of denied countries that this profile should not apply to
	 */
	public String[] denied_countries;

	Policer pol;
	String server_name;

	public Profile() {
		sps_policer = new SPS_Policer();
	}

	public Profile(String profile) {
		this(profile, null);
	}

	public Profile(String profile, Policer policer) {
		this(profile, policer, null);
	}

	public Profile(String profile, Policer policer, String cc) {
		this(profile, policer, cc, null);
	}

	public Profile(String profile, Policer policer, String cc, String server_name) {
		this(profile, policer, cc, server_name, null);
	}

	public Profile(String profile, String cc, String server_name, List<String> additionalConfig) {
		this(profile, null, cc, server_name, additionalConfig);
	}

	public Profile(String profile, Policer policer, String cc, String server_name, List<String> additionalConfig) {
		this(profile, policer, cc, server_name, additionalConfig, null);
	}

	/**
	 * Missing profile file is not an error: the profile keeps its field defaults. Override lines
	 * are parsed after the file so they win over it. ems_config is accepted but never read here.
	 */
	public Profile(String profile, Policer policer, String cc, String server_name, List<String> additionalConfig, List<String> ems_config) {
		this.pol = policer;
		this.cc = cc;
		this.server_name = server_name;
		String filename = "profiles" + File.separator + profile + ".profile";
		// Nesting depth for if/fi is limited to 16; a 17th open if throws
		// ArrayIndexOutOfBoundsException.
		skip_lines = new boolean[16];
		skip_lines_index = -1;

		try (BufferedReader b = new BufferedReader(new FileReader(filename))) {
			String str;
			while ((str = b.readLine()) != null)
				parseLine(str, filename);
		} catch (IOException e) {
			System.out.println("profile " + profile + " not found, using defaults (permit all)");
		}

		if (additionalConfig != null)
			additionalConfig(additionalConfig);

		// sps_policer is final, so every constructor must assign it exactly once.
		sps_policer = new SPS_Policer();
	}

	/**
	 * Included files share this object's if/else/fi stack, so an if left open inside an include
	 * still governs the including file.
	 */
	void parseFile(String filename) {
		try (BufferedReader b = new BufferedReader(new FileReader(filename))) {
			String str;
			while ((str = b.readLine()) != null)
				parseLine(str, filename);
		} catch (IOException e) {
			System.out.println("file " + filename + " not found");
		}
	}

	/**
	 * Unparseable numbers yield 0, which for most settings means unlimited or disabled rather than
	 * a syntax error.
	 */
	int parseInt(String s) {
		int i = 0;
		try {
			i = Integer.parseInt(s);
		} catch (NumberFormatException nfe) {
		}
		return i;
	}

	/**
	 * Keeps track of the current if/else/fi state
	 * Each element of the array contains:
	 *  true if we need to skip lines at this nesting level
	 *  false if we need to process lines at this nesting level
	 */
	private boolean[] skip_lines;
	/**
	 * Pair with skip_lines: index into skip_lines
	 */
	private int skip_lines_index;
	/**
	 * true if we need to skip
	 */
	private boolean skip;

	/**
	 * A line is skipped if any enclosing level is false, not only the innermost one; e.g. stack
	 * [true,false] still skips.
	 */
	private void update_skip() {
		// check if we need to skip
		skip = false;
		for (int i = 0; i <= skip_lines_index; i++) {
			if (skip_lines[i]) {
				skip = true;
				break;
			}
		}
	}

	/**
	 * Parses one profile line. '#' starts a comment anywhere on the line, and '=' counts as a
	 * separator, so "bandwidth=1000" and "bandwidth 1000" are the same. Keywords are
	 * case-insensitive; the if/else/fi words are not.
	 */
	void parseLine(String str0, String filename) {
		String str = str0;
		String token, token1;
		String addr1 = null, addr2 = "255.255.255.255";
		String protstr = null;
		int host1 = 0, host2 = 65535;

		// strip comments
		int ptr = str.indexOf('#');
		if (ptr >= 0)
			str = str.substring(0, ptr);

		StringTokenizer strTok = new StringTokenizer(str, " \t\r=");
		if (strTok.hasMoreTokens() == false)
			return;

		token = "";
		// Never loops more than once: StringTokenizer does not return empty tokens, and
		// hasMoreTokens was checked above.
		while ("".equals(token))
			token = strTok.nextToken();

		// if/else/fi commands
		if ("if".equals(token)) {
			boolean match = false;
			token1 = null;

			if (!strTok.hasMoreTokens()) {
				System.out.println("bad if command, no condition given");
				return;
			}

			// get first token
			token = strTok.nextToken();

			// deal with "end"
			if ("end".equalsIgnoreCase(token)) {
				if (skip_lines_index >= 0)
					skip_lines_index--;
				update_skip();
				return;
			}

			// deal with "not"
			boolean isTrue = true;
			if ("not".equals(token)) {
				if (!strTok.hasMoreTokens()) {
					System.out.println("bad condition command, no condition given");
					return;
				}
				token1 = strTok.nextToken();
				isTrue = false;
			} else
				token1 = token;

			match = "true".equals(token1);

			// Conditions "true" and "false" need no lookup; every other condition must match one
			// of the names below. An unknown condition counts as no match, so its body is skipped
			// (or run under "not").
			if (!match && !"false".equals(token1))
				do {
					if ("country".equals(token1)) {
						for (String tok : _merge_strings(null, strTok)) {
							if (cc != null && cc.equalsIgnoreCase(tok)) {
								match = true;
								break;
							}
						}
						break;
					}
					if ("server".equals(token1)) {
						for (String tok : _merge_strings(null, strTok)) {
							if (server_name != null && server_name.equalsIgnoreCase(tok)) {
								match = true;
								break;
							}
						}
						break;
					}
					// Compares against name, so a "name" line must precede an "if profile" line;
					// before that name is null and this throws.
					if ("profile".equals(token1)) {
						for (String tok : _merge_strings(null, strTok)) {
							if (name.equalsIgnoreCase(tok)) {
								match = true;
								break;
							}
						}
						break;
					}
					// Tests the groups listed by earlier "servergroup" lines.
					if ("servergroup".equals(token1)) {
						String[] tokens = _merge_strings(null, strTok);
						if (servergroups == null) {
						} else for (String groupname : tokens) {
							if (servergroups.contains(groupname)) {
								match = true;
								break;
							}
						}
						break;
					}
					System.out.println("bad if command, unknown condition \"" + token1 + "\", ignored");
				} while (false);

			// Push a new level; true on the stack means skip. With "not", a match skips and a miss
			// processes.
			if (match)
				skip_lines[++skip_lines_index] = !isTrue;
			else
				skip_lines[++skip_lines_index] = isTrue;
			update_skip();

			return;
		}
		if ("else".equals(token)) {
			// Flips only the innermost level. An "else" with no open if is ignored.
			if (skip_lines_index >= 0)
				skip_lines[skip_lines_index] = !skip_lines[skip_lines_index];
			update_skip();
			return;
		}
		// An unmatched "fi" is tolerated: the index never drops below -1.
		if ("fi".equals(token)) {
			if (skip_lines_index >= 0)
				skip_lines_index--;
			update_skip();
			return;
		}

		// lines inside a false branch of an if statement are ignored
		if (skip)
			return;

		if ("name".equalsIgnoreCase(token)) {
			if (strTok.hasMoreTokens()) {
				// nextToken("") switches the delimiter set to none, taking the rest of the line
				// including spaces; leading whitespace stays and is stripped below. Trailing
				// whitespace and '\r' are kept.
				name = strTok.nextToken("");
				// strip leading whitespace and '='
				while ((name.charAt(0) == ' ') || (name.charAt(0) == '\t') || (name.charAt(0) == '='))
					name = name.substring(1);
			} else {
				System.out.println("bad name command, no name given");
				return;
			}
		} else if ("include".equalsIgnoreCase(token)) {
			if (strTok.hasMoreTokens()) {
				token = strTok.nextToken();
				// NB multiple include's of the same file
				// is not checked for and is not an error
				// NB absolute paths are ignored, the name is taken
				// relative to the directory of the including file
				char sep = File.separator.charAt(0);
				// Names starting with the separator are silently dropped rather than reported.
				if (token.charAt(0) != sep) {
					int x = filename.length() - 1;
					for ( ; x >= 0 ; x--)
						if (filename.charAt(x) == sep)
							break;
					// x ends at -1 when filename has no separator, giving substring(0,0), i.e. the
					// name relative to the working directory.
					parseFile(filename.substring(0, x + 1) + token);
				}
			} else {
				System.out.println("bad include command, no filename given");
				return;
			}
		} else if ("bw_uplink".equalsIgnoreCase(token)) {
			if (strTok.hasMoreTokens())
				actual_bw_uplink = bw_uplink = parseInt(strTok.nextToken());
			else {
				System.out.println("syntax error in profile file, ignoring: " + str);
				return;
			}
		} else if ("bw_downlink".equalsIgnoreCase(token)) {
			if (strTok.hasMoreTokens())
				actual_bw_downlink = bw_downlink = parseInt(strTok.nextToken());
			else {
				System.out.println("syntax error in profile file, ignoring: " + str);
				return;
			}
		} else if ("bandwidth".equalsIgnoreCase(token)) {
			// One value sets both directions and resets the actual rate in both, undoing any
			// earlier bw_uplink/bw_downlink line.
			if (strTok.hasMoreTokens())
				actual_bw_uplink = actual_bw_downlink = bw_uplink = bw_downlink = parseInt(strTok.nextToken());
			else {
				System.out.println("syntax error in profile file, ignoring: " + str);
				return;
			}
		} else if ("numports".equalsIgnoreCase(token)) {
			if (strTok.hasMoreTokens())
				numports = parseInt(strTok.nextToken());
			else {
				System.out.println("syntax error in profile file, ignoring: " + str);
				return;
			}
		} else if ("streams".equalsIgnoreCase(token)) {
			if (strTok.hasMoreTokens())
				streams = parseInt(strTok.nextToken());
			else {
				System.out.println("syntax error in profile file, ignoring: " + str);
				return;
			}
		} else if ("streams_pending".equalsIgnoreCase(token)) {
			if (strTok.hasMoreTokens())
				streams_pending = parseInt(strTok.nextToken());
			else {
				System.out.println("syntax error in profile file, ignoring: " + str);
				return;
			}
		} else if ("streams_per_sec".equalsIgnoreCase(token)) {
			if (strTok.hasMoreTokens())
				streams_per_sec = parseInt(strTok.nextToken());
			else {
				System.out.println("syntax error in profile file, ignoring: " + str);
				return;
			}
		} else if ("autodisconnect".equalsIgnoreCase(token)) {
			if (strTok.hasMoreTokens())
				autodisconnect = parseInt(strTok.nextToken());
			else {
				System.out.println("syntax error in profile file, ignoring: " + str);
				return;
			}
		} else if ("fairqueue".equalsIgnoreCase(token)) {
			// The bare keyword enables the flag; only a following "no", "false" or "denied"
			// disables it. Any other argument leaves it enabled. The same rule holds for the other
			// boolean keywords below.
			fairqueue = true;
			if (strTok.hasMoreTokens())
				do {
					token = strTok.nextToken();
					if (token.equalsIgnoreCase("no") || token.equalsIgnoreCase("false")
							|| token.equalsIgnoreCase("denied")) {
						fairqueue = false;
						break;
					}
				} while (false);
		} else if ("bind".equalsIgnoreCase(token)) {
			bind_permitted = true;
			if (strTok.hasMoreTokens())
				do {
					token = strTok.nextToken();
					if (token.equalsIgnoreCase("no") || token.equalsIgnoreCase("false")
							|| token.equalsIgnoreCase("denied")) {
						bind_permitted = false;
						break;
					}
				} while (false);
		} else if ("relay".equalsIgnoreCase(token)) {
			relay_permitted = true;
			if (strTok.hasMoreTokens())
				do {
					token = strTok.nextToken();
					if (token.equalsIgnoreCase("no") || token.equalsIgnoreCase("false")
							|| token.equalsIgnoreCase("denied")) {
						relay_permitted = false;
						break;
					}
				} while (false);
		} else if ("openvpn".equalsIgnoreCase(token)) {
			openvpn_permitted = true;
			if (strTok.hasMoreTokens())
				do {
					token = strTok.nextToken();
					if (token.equalsIgnoreCase("no") || token.equalsIgnoreCase("false")
							|| token.equalsIgnoreCase("denied")) {
						openvpn_permitted = false;
						break;
					}
				} while (false);
		} else if ("pptp".equalsIgnoreCase(token)) {
			pptp_permitted = true;
			if (strTok.hasMoreTokens())
				do {
					token = strTok.nextToken();
					if (token.equalsIgnoreCase("no") || token.equalsIgnoreCase("false")
							|| token.equalsIgnoreCase("denied")) {
						pptp_permitted = false;
						break;
					}
				} while (false);
		} else if ("redirect_port".equalsIgnoreCase(token)) {
			int src, dst;
			if (!strTok.hasMoreTokens()) {
				System.out.println("syntax error in profile file, bad predir command");
				return;
			}
			src = parseInt(strTok.nextToken());
			if (!strTok.hasMoreTokens()) {
				System.out.println("syntax error in profile file, bad predir command");
				return;
			}
			dst = parseInt(strTok.nextToken());
			if (predir == null)
				predir = new HashMap<Integer,Integer>();
			// A later redirect_port for the same source port replaces the earlier target.
			predir.put(src, dst);
		} else if ("openvpn_in".equalsIgnoreCase(token)) {
			if (!strTok.hasMoreTokens()) {
				System.out.println("syntax error in profile file, bad openvpn_in command");
				return;
			}
			openvpn_in = strTok.nextToken();
		} else if ("openvpn_out".equalsIgnoreCase(token)) {
			if (!strTok.hasMoreTokens()) {
				System.out.println("syntax error in profile file, bad openvpn_out command");
				return;
			}
			openvpn_out = strTok.nextToken();
		} else if ("pptp_in".equalsIgnoreCase(token)) {
			if (!strTok.hasMoreTokens()) {
				System.out.println("syntax error in profile file, bad openvpn_in command");
				return;
			}
			pptp_in = strTok.nextToken();
		} else if ("pptp_out".equalsIgnoreCase(token)) {
			if (!strTok.hasMoreTokens()) {
				System.out.println("syntax error in profile file, bad openvpn_out command");
				return;
			}
			pptp_out = strTok.nextToken();
		} else if ("pptp_bandwidth".equalsIgnoreCase(token)) {
			if (!strTok.hasMoreTokens()) {
				System.out.println("syntax error in profile file, bad pptp_bandwidth command");
				return;
			}
			pptp_bandwidth = parseInt(strTok.nextToken());
		} else if ("acl_dst".equalsIgnoreCase(token)) {
			// each entry on this line must be:
			// state(permit|deny|permit!|deny!) dstaddr [port [port [protocol]]]
			// if no ports are given, all ports (0-65535) match
			// SERVER can be used instead of an IP address to mean the server
			// ! means the ACL is hidden i.e. should not be shown on the client
			boolean state = false, hide = false;
			if (strTok.hasMoreTokens()) {
				token = strTok.nextToken();
			} else {
				System.out.println("syntax error in profile file, ignoring: " + str);
				return;
			}
			if (token.equalsIgnoreCase("permit"))
				state = true;
			else if (token.equalsIgnoreCase("deny"))
				state = false;
			else do {
				if (token.equalsIgnoreCase("permit!")) {
					state = true;
					hide = true;
					break;
				}
				if (token.equalsIgnoreCase("deny!")) {
					state = false;
					hide = true;
					break;
				}
				System.out.println("syntax error in profile file, ignoring: " + str);
				return;
			} while (false);
			if (strTok.hasMoreTokens())
				token = strTok.nextToken();
			else {
				System.out.println("syntax error in profile file, ignoring: " + str);
				return;
			}

			// addresses containing anything but digits and dots are resolved via DNS
			boolean isName = false;
			// SERVER and ANY bypass the DNS check, and "a/b" forms are taken as address/mask
			// without resolving.
			if (token.equalsIgnoreCase("SERVER")) {
				// the server is encoded as 255.255.255.255
				addr1 = addr2 = "255.255.255.255";
			} else if (token.equalsIgnoreCase("ANY")) {
				// same as 0.0.0.0 but don't require DNS to produce it
				addr1 = addr2 = "0.0.0.0";
			} else {
				int x = token.indexOf('/');
				if (x >= 0) {
					// e.g. 1.2.3.4/255.255.255.0
					addr1 = token.substring(0, x);
					addr2 = token.substring(x + 1);
				} else {
					addr1 = token;
					if (isDNSname(addr1))
						isName = true;
				}
			}

			// Port forms: none = 0-65535; one number = that single port; "p1 p2 [proto]" = range;
			// "p1 proto" = single port with protocol, detected by p2 failing to parse as an
			// integer.
			if (strTok.hasMoreTokens()) {
				host1 = parseInt(strTok.nextToken());
				if (strTok.hasMoreTokens()) {
					token = strTok.nextToken();
					try {
						host2 = Integer.parseInt(token);
						if (strTok.hasMoreTokens())
							protstr = strTok.nextToken();
						else
							protstr = null;
					} catch (NumberFormatException nfe) {
						host2 = host1;
						protstr = token;
					}
				} else {
					host2 = host1;
					protstr = null;
				}
			} else {
				host1 = 0;
				host2 = 65535;
				protstr = null;
			}

			// Each address returned by DNS gets its own ACL with the same state, mask and ports. A
			// name that fails to resolve adds nothing, so a "deny name" line then denies nothing.
			if (isName) {
				// add one ACL per resolved address
				InetAddress addrs[] = null;
				try {
					addrs = InetAddress.getAllByName(addr1);
				} catch (UnknownHostException uhe) {
					addrs = null;
				}
				if (addrs == null)
					return;
				for  (int x = 0 ; x < addrs.length ; x++) {
					String str1 = addrs[x].getHostAddress();
					ACL a = new ACL(state, str1, addr2, host1, host2, protstr);
					a.setHide(hide);
					addACL(a);
				}
			} else {
				ACL a = new ACL(state, addr1, addr2, host1, host2, protstr);
				a.setHide(hide);
				addACL(a);
			}
		} else if ("backoff".equalsIgnoreCase(token)) {
			if (!strTok.hasMoreTokens()) {
				System.out.println("syntax error in profile file, bad backoff command missing port");
				return;
			}
			int portnum = parseInt(strTok.nextToken());
			// defaults
			int maxCount = 3;
			int initialDelayms = 5000;
			double multi = 1.2;
			int cancelLatency = 0;
			int alwaysAddAfterFail = 0;
			// try and get real values
			if (strTok.hasMoreTokens()) {
				maxCount = parseInt(strTok.nextToken());
				if (strTok.hasMoreTokens()) {
					initialDelayms = parseInt(strTok.nextToken());
					if (strTok.hasMoreTokens()) {
						try {
							multi = Double.parseDouble(strTok.nextToken());
						} catch (NumberFormatException nfe) {
						}
						if (strTok.hasMoreTokens()) {
							cancelLatency = parseInt(strTok.nextToken());
							if (strTok.hasMoreTokens())
								alwaysAddAfterFail = parseInt(strTok.nextToken());
						}
					}
				}
			}
			if (backoffs == null)
				backoffs = new HashMap<Integer,Backoff>();
			Backoff b = new Backoff(maxCount, initialDelayms, multi, cancelLatency, alwaysAddAfterFail);
			backoffs.put(portnum, b);
		} else if ("multilogin".equalsIgnoreCase(token)) {
			multilogin = true;
			if (strTok.hasMoreTokens())
				do {
					String s = strTok.nextToken();
					if (s.equalsIgnoreCase("no") || s.equalsIgnoreCase("false")
							|| s.equalsIgnoreCase("denied")) {
						multilogin = false;
						break;
					}
				} while (false);
		} else if ("policer".equalsIgnoreCase(token)) {
			policer = true;
			if (strTok.hasMoreTokens())
				do {
					String s = strTok.nextToken();
					if (s.equalsIgnoreCase("no") || s.equalsIgnoreCase("false")
							|| s.equalsIgnoreCase("denied")) {
						policer = false;
						break;
					}
				} while (false);
		} else if ("servergroup".equalsIgnoreCase(token)) {
			if (servergroups == null)
				servergroups = new ArrayList<String>();
			while (strTok.hasMoreTokens()) {
				token = strTok.nextToken();
				servergroups.add(token);
			}
		} else if ("raised_priority".equalsIgnoreCase(token)) {
			raised_priority = true;
			if (strTok.hasMoreTokens())
				do {
					String s = strTok.nextToken();
					if (s.equalsIgnoreCase("no") || s.equalsIgnoreCase("false")
							|| s.equalsIgnoreCase("denied")) {
						raised_priority = false;
						break;
					}
				} while (false);
		} else if ("allow_vouchers".equalsIgnoreCase(token)) {
			allow_vouchers = true;
			if (strTok.hasMoreTokens())
				do {
					String s = strTok.nextToken();
					if (s.equalsIgnoreCase("no") || s.equalsIgnoreCase("false")
							|| s.equalsIgnoreCase("denied")) {
						allow_vouchers = false;
						break;
					}
				} while (false);
		} else if ("mobile_only".equalsIgnoreCase(token)) {
			// Unlike the other boolean keywords, "denied" does not clear this one.
			mobile_only = true;
			if (strTok.hasMoreTokens())
				do {
					String s = strTok.nextToken();
					if (s.equalsIgnoreCase("no") || s.equalsIgnoreCase("false")) {
						mobile_only = false;
						break;
					}
				} while (false);
		} else if ("permitted_countries".equalsIgnoreCase(token)) {
			// An empty array rather than null marks that the keyword was seen, which country_ok
			// treats as "permit list present".
			if (permitted_countries == null) {
				permitted_countries = new String[0];
			}
			permitted_countries = _merge_strings(permitted_countries, strTok);
		} else if ("denied_countries".equalsIgnoreCase(token)) {
			if (denied_countries == null) {
				denied_countries = new String[0];
			}
			denied_countries = _merge_strings(denied_countries, strTok);
		} else if ("echo".equalsIgnoreCase(token)) {
			while (strTok.hasMoreTokens())
				System.out.print(strTok.nextToken());
			System.out.println();
		} else if ("deny".equalsIgnoreCase(token)) {
			// Tokens are rejoined with single spaces, so runs of spaces or tabs in the reason
			// collapse. A bare "deny" gives an empty, non-null reason, which still denies login.
			StringBuilder reason = new StringBuilder();
			while (strTok.hasMoreTokens()) {
				if (reason.length() > 0)
					reason.append(' ');
				reason.append(strTok.nextToken());
			}
			deny_login = reason.toString();
		} else if ("ignore_deny_until".equalsIgnoreCase(token)) {
			ignore_deny_until = true;
			if (strTok.hasMoreTokens())
				do {
					String s = strTok.nextToken();
					if (s.equalsIgnoreCase("no") || s.equalsIgnoreCase("false")
							|| s.equalsIgnoreCase("denied")) {
						ignore_deny_until = false;
						break;
					}
				} while (false);
		} else if ("disable_defences".equalsIgnoreCase(token)) {
			disable_defences = true;
			if (strTok.hasMoreTokens())
				do {
					String s = strTok.nextToken();
					if (s.equalsIgnoreCase("no") || s.equalsIgnoreCase("false")
							|| s.equalsIgnoreCase("denied")) {
						disable_defences = false;
						break;
					}
				} while (false);
		} else if ("report_usage_every".equalsIgnoreCase(token)) {
			if (strTok.hasMoreTokens())
				report_usage_every = parseInt(strTok.nextToken());
			else {
				System.out.println("syntax error in profile file, ignoring: " + str);
				return;
			}
		} else
			System.out.println("ignoring unknown keyword " + token + " in profile file");
	}

	/**
	 * Get the remaining arguments from the StringTokenizer, split
	 * them by commas, spaces and tabs and add them to the list,
	 * unless one of the arguments is "none" in which case all the
	 * existing arguments (including the init arg) are cleared so
	 * the user starts with a clean slate
	 */
	private String[] _merge_strings(String[] init, StringTokenizer strTok) {
		ArrayList<String> countries = new ArrayList<String>(((init != null) ? init.length : 0) + 10);
		if (init != null) {
			countries.addAll(Arrays.asList(init));
		}
		String[] bits;
		while (strTok.hasMoreTokens()) {
			bits = Misc.StringSplit(strTok.nextToken(), "[, \t][, \t]*");
			for (String tok : bits) {
				if ("none".equals(tok)) {
					countries.clear();
				} else {
					countries.add(tok);
				}
			}
		}
		bits = new String[countries.size()];
		countries.toArray(bits);
		return bits;
	}

	/**
	 * Add new config to a profile. We call parseLine on each line specified
	 * to take advantage of existing syntax
	 */
	public void additionalConfig(List<String> additionalConfig) {
		// Lines share the if/else/fi stack left by the profile file, so an if left open there also
		// gates these lines.
		if (additionalConfig != null && additionalConfig.size() > 0) {
			for (int x = 0 ; x < additionalConfig.size() ; x++) {
				parseLine(additionalConfig.get(x), "(user override)");
			}
		}
	}

	/**
	 * Determine whether this profile applies to this user
	 * @param cc country code of the client
	 * @return true if this profile can be used by a user with this country code, otherwise false
	 */
	public boolean country_ok(String cc) {
		boolean found = false;
		if (cc == null) {
			System.out.println("Huh? cc=null in Profile.country_ok(cc)");
			return true;
		}

		// check denied countries first, any country in here means not ok
		if (denied_countries != null) {
			for (String s : denied_countries) {
				if ("none".equals(s)) {
					return true;
				} else if ("all".equals(s)) {
					return false;
				} else if (cc.equals(s)) {
					return false;
				}
			}
		}

		// if the permitted_countries block is null, then the user only needs to not be denied
		// if the permitted_countries block has stuff in it, the user has to be permitted to be ok, otherwise
		// they are not good to go; if you want a fallback then use "all"
		if (permitted_countries != null) {
			found = false;
			for (int x = 0 ; x < permitted_countries.length ; x++) {
				if ("none".equals(permitted_countries[x])) {
					return false;
				} else if ("all".equals(permitted_countries[x])) {
					return true;
				} else if (cc.equals(permitted_countries[x])) {
					found = true;
				}
			}
		} else
			found = true;

		// at this point, return whether the country was okay or not
		return found;
	}

	/**
	 * An empty string counts as numeric, not a name.
	 */
	private boolean isDNSname(String addr) {
		boolean x = false;
		// true if the address contains anything other than digits and dots
		for (int i = 0 ; i < addr.length() ; ++i) {
			char c = addr.charAt(i);
			if ((c == '.') || ((c >= '0') && (c <= '9')))
				continue;
			x = true;
			break;
		}
		return x;
	}

	/**
	 * Grows the array by one each call, keeping file order, which ACL.test may rely on for
	 * first-match rules.
	 */
	private void addACL(ACL a) {
		if (dst_acl == null) {
			dst_acl = new ACL[1];
			dst_acl[0] = a;
		} else {
			ACL[] d = dst_acl;
			dst_acl = new ACL[d.length + 1];
			System.arraycopy(d, 0, dst_acl, 0, d.length);
			dst_acl[d.length] = a;
		}
	}

	public boolean permit_openRemote(String host, int port) {
		String dst = "127.0.0.1";
		if (!host.equalsIgnoreCase("localhost") && !host.equals("")) {
			if (port == 0) {
				return bind_permitted;
			}
			try {
				dst = InetAddress.getByName(host).getHostAddress();
			} catch (UnknownHostException e) {
				return false;
			}
		}
		return ACL.test(dst_acl, dst, port);
	}

	public String permit_openRemoteProto(String host, int port) {
		String dst = "127.0.0.1";
		if (!host.equalsIgnoreCase("localhost") && !host.equals("")) {
			if (port == 0) {
				return bind_permitted ? "permit" : "deny";
			}
			try {
				dst = InetAddress.getByName(host).getHostAddress();
			} catch (UnknownHostException e) {
				return "deny";
			}
		}
		return ACL.testProto(dst_acl, dst, port);
	}

	/**
	 * <p>Call when a backoff is needed.</p>
	 * <p>Note that if a backoff hasn't been registered for this port, {@link #backoff(int)} will
	 * try a port of "0" to see if there is a backoff set for port 0 and use a clone of it instead.</p>
	 */
	public void backoff(int port) {
		Backoff b;
		Map<Integer,Backoff> bo = backoffs;
		if (bo == null)
			return;
		Integer portInt = port;
		synchronized(bo) {
			b = bo.get(portInt);
			if (b == null) {
				b = bo.get(0);
				if (b == null)
					// no backoff entry for this port / no default backoff
					return;
				b = b.cloneThis();
				bo.put(port, b);
			}
		}
		b.backoff();
	}

	/**
	 * Called periodically to remove unused backoff clones
	 */
	public void periodic() {
		// Keys are collected first and removed after the loop, since removing during entrySet
		// iteration would throw ConcurrentModificationException.
		Map<Integer,Backoff> bo = backoffs;
		if (bo == null)
			return;
		List<Integer> tmp = new ArrayList<Integer>();
		synchronized(bo) {
			// check for unused clones
			for (Map.Entry<Integer,Backoff> e : bo.entrySet()) {
				Backoff b = e.getValue();
				if (!b.isClone())
					// only do periodic housekeeping on clones
					continue;
				Integer x = e.getKey();
				if (b.counter == 0 && x != 0)
					// remove the clone unless it's "port 0"
					// when it's recreated we will clone port "0" (ie the entry for all ports) instead
					tmp.add(x);
			}
			// remove unused clones
			for (int i = 0 ; i < tmp.size() ; i++) {
				Integer x = tmp.get(i);
				bo.remove(x);
			}
		}
	}

	/**
	 * Police this frame
	 * @param frame Frame to be policed or null to check without counting towards policer
	 * @param frameSize size of frame to be policed (ie the contents, not counting frame
	 * header sizes). Must be supplied unless frame is supplied, in which case the size
	 * is calculated from frame if frameSize is 0
	 * @return the larger of the percentage by which the bandwidth is exceeded and the
	 * policer's sleep, 0 for non-data frames
	 */
	public synchronized int policeFrameUplink(Frame frame, int frameSize) {
		if (frameSize == 0 && frame != null)
			frameSize = frame.getDataLength();
		int i = 0;
		long now = System.currentTimeMillis();
		// Leaky bucket: drain bw bits per second of elapsed time, then add this frame. E.g. 200 ms
		// at 1,000,000 bit/s drains 200,000 bits. On the first call UP_policerLastRun is 0, so the
		// drain is ignored.
		i = ((int)((now - UP_policerLastRun) * ((long)actual_bw_uplink) / 1000));
		if (UP_policerLastRun != 0) {
			UP_accumulatedBits -= i;
		}
		UP_policerLastRun = now;
		if (UP_accumulatedBits < 0)
			UP_accumulatedBits = 0;
		i = frameSize << 3; // convert to bits
		UP_accumulatedBits += i;
		int mss = frameSize;
		int percent = 0;
		// Percent over one second's allowance; e.g. bw 1,000,000 with 1,500,000 bits queued gives
		// 50.
		if (actual_bw_uplink > 0 && UP_accumulatedBits > actual_bw_uplink)
			percent = ((UP_accumulatedBits - actual_bw_uplink) * 100) / actual_bw_uplink;
		int sleep = 0;
		if (policer && pol != null)
			sleep = pol.RX_getSleep(mss);
		// Non-data frames still count toward the bucket but never cause a delay.
		if (frame != null && !frame.isDataFrame())
			return 0;
		return Math.max(percent, sleep);
	}

	public synchronized long policeFrameUplinkNanos(Frame frame, int frameSize) {
		if (frameSize == 0 && frame != null)
			frameSize = frame.getDataLength();
		int i = 0;
		long now = System.nanoTime();
		// Elapsed nanoseconds are divided by 1,000,000,000, so the bucket drains bw bits per
		// second. On the first call UP_policerLastRunNanos is 0, so the drain is ignored.
		i = ((int)((now - UP_policerLastRunNanos) * ((long)actual_bw_uplink) / 1000000000L));
		if (UP_policerLastRunNanos != 0) {
			UP_accumulatedBits -= i;
		}
		UP_policerLastRunNanos = now;
		if (UP_accumulatedBits < 0)
			UP_accumulatedBits = 0;
		i = frameSize << 3; // convert to bits
		UP_accumulatedBits += i;
		int mss = frameSize;
		long percent = 0;
		if (actual_bw_uplink > 0 && UP_accumulatedBits > actual_bw_uplink)
			percent = ((long)(UP_accumulatedBits - actual_bw_uplink) * 100 * 1000000) / actual_bw_uplink;
		long sleep = 0;
		if (policer && pol != null)
			sleep = pol.RX_getSleep(mss) * 1000000L;
		if (frame != null && !frame.isDataFrame())
			return 0;
		return Math.max(percent, sleep);
	}

	/**
	 * Police this frame
	 * @param frame Frame to be policed or null to check without counting towards policer
	 * @param frameSize size of frame to be policed (ie the contents, not counting frame
	 * header sizes). Must be supplied unless frame is supplied, in which case the size
	 * is calculated from frame if frameSize is 0
	 * @return the larger of the percentage by which the bandwidth is exceeded and the
	 * policer's sleep, 0 for non-data frames
	 */
	public synchronized int policeFrameDownlink(Frame frame, int frameSize) {
		if (frameSize == 0 && frame != null)
			frameSize = frame.getDataLength();
		int i = 0;
		long now = System.currentTimeMillis();
		i = ((int)((now - DN_policerLastRun) * ((long)actual_bw_downlink) / 1000));
		if (DN_policerLastRun != 0) {
			DN_accumulatedBits -= i;
		}
		DN_policerLastRun = now;
		if (DN_accumulatedBits < 0)
			DN_accumulatedBits = 0;
		i = frameSize << 3; // convert to bits
		DN_accumulatedBits += i;
		int mss = frameSize;
		int percent = 0;
		if (actual_bw_downlink > 0 && DN_accumulatedBits > actual_bw_downlink)
			percent = ((DN_accumulatedBits - actual_bw_downlink) * 100) / actual_bw_downlink;
		int sleep = 0;
		if (policer && pol != null)
			sleep = pol.TX_getSleep(mss);
		if (frame != null && !frame.isDataFrame())
			return 0;
		return Math.max(percent, sleep);
	}

	public synchronized void setDesiredUplinkBandwidth(int bw) {
		int x = actual_bw_uplink;
		// Negative or 0 means the profile maximum; a request above a non-zero profile cap is
		// clamped. The bucket is emptied when the rate drops or policing starts, so old backlog
		// cannot stall the new rate.
		actual_bw_uplink = bw < 0 ? 0 : bw;
		if (actual_bw_uplink == 0)
			// maximum for this profile
			actual_bw_uplink = bw_uplink;
		else if ((bw_uplink != 0) && (actual_bw_uplink > bw_uplink))
			// cap at the profile's limit
			actual_bw_uplink = bw_uplink;
		if ((x > 0 && actual_bw_uplink < x) || (x == 0 && actual_bw_uplink > 0))
			UP_accumulatedBits = 0;
	}

	public synchronized void setDesiredDownlinkBandwidth(int bw) {
		int x = actual_bw_downlink;
		actual_bw_downlink = bw < 0 ? 0 : bw;
		if (actual_bw_downlink == 0)
			// maximum for this profile
			actual_bw_downlink = bw_downlink;
		else if ((bw_downlink != 0) && (actual_bw_downlink > bw_downlink))
			// cap at the profile's limit
			actual_bw_downlink = bw_downlink;
		if ((x > 0 && actual_bw_downlink < x) || (x == 0 && actual_bw_downlink > 0))
			DN_accumulatedBits = 0;
	}

	public void addPorts(List<Integer> ports1) {
		// ports is locked for writes and in listPorts, but packUp and stop read or clear it without
		// this lock.
		synchronized(ports) {
			ports.addAll(ports1);
		}
	}

	public void clearPorts() {
		synchronized(ports) {
			ports.clear();
		}
	}

	public void replacePorts(List<Integer> ports1) {
		synchronized(ports) {
			ports.clear();
			ports.addAll(ports1);
		}
	}

	/**
	 * Each record is '\n' key '\r' value. Booleans are a raw 0/1 byte and ints are decimal text,
	 * as unpack expects. Values must not contain '\n', so names or ACL bytes holding it would
	 * split a record.
	 */
	public byte[] packUp() {
		byte[] b = null;
		b = packUp(b, "name", name);
		b = packUp(b, "expiry_date", expiry_date);
		b = packUp(b, "expiry_warning", expiry_warning);
		b = packUp(b, "bw_uplink", bw_uplink);
		b = packUp(b, "bw_downlink", bw_downlink);
		b = packUp(b, "numports", numports);
		b = packUp(b, "streams", streams);
		b = packUp(b, "streams_pending", streams_pending);
		b = packUp(b, "bind_permitted", bind_permitted);
		b = packUp(b, "relay_permitted", relay_permitted);
		b = packUp(b, "openvpn_permitted", openvpn_permitted);
		b = packUp(b, "fairqueue", fairqueue);
		b = packUp(b, "allow_vouchers", allow_vouchers);
		b = packUp(b, "dst_acl", dst_acl);
		b = packUp(b, "streams_per_sec", streams_per_sec);
		b = packUp(b, "autodisconnect", autodisconnect);
		if (!ports.isEmpty())
			b = packUpWithColons(b, "ports", ports);
		if (servergroups != null)
			b = packUp(b, "servergroups", servergroups);
		return b;
	}

	private byte[] packUp(byte[] b, String key, String s) {
		if (s == null)
			s = "";
		byte[] k = key.getBytes();
		byte[] v = s.getBytes();
		byte[] x = new byte[1 + k.length + 1 + v.length];
		int offset = 0;
		x[offset++] = '\n';
		System.arraycopy(k, 0, x, offset, k.length);
		offset += k.length;
		x[offset++] = '\r';
		System.arraycopy(v, 0, x, offset, v.length);
		return concatenate(b, x);
	}

	private byte[] packUp(byte[] b, String key, List<String> s) {
		if (s == null)
			s = new ArrayList<String>(0);
		StringBuilder sb = new StringBuilder(64);
		for (int x = 0 ; x < s.size() ; x++) {
			if (x != 0)
				sb.append(',');
			sb.append(s.get(x).toString());
		}
		String t = sb.toString();
		byte[] k = key.getBytes();
		byte[] v = t.getBytes();
		byte[] x = new byte[1 + k.length + 1 + v.length];
		int offset = 0;
		x[offset++] = '\n';
		System.arraycopy(k, 0, x, offset, k.length);
		offset += k.length;
		x[offset++] = '\r';
		System.arraycopy(v, 0, x, offset, v.length);
		return concatenate(b, x);
	}

	private byte[] packUp(byte[] b, String key, int l) {
		byte[] k = key.getBytes();
		byte[] v = Integer.toString(l).getBytes();
		byte[] x = new byte[1 + k.length + 1 + v.length];
		int offset = 0;
		x[offset++] = '\n';
		System.arraycopy(k, 0, x, offset, k.length);
		offset += k.length;
		x[offset++] = '\r';
		System.arraycopy(v, 0, x, offset, v.length);
		return concatenate(b, x);
	}

	private byte[] packUp(byte[] b, String key, boolean bool) {
		byte[] k = key.getBytes();
		byte[] x = new byte[1 + k.length + 1 + 1];
		int offset = 0;
		x[offset++] = '\n';
		System.arraycopy(k, 0, x, offset, k.length);
		offset += k.length;
		x[offset++] = '\r';
		x[offset] = bool ? (byte)1 : (byte)0;
		return concatenate(b, x);
	}

	private byte[] packUp(byte[] b, String key, ACL[] a) {
		byte[] k = key.getBytes();
		byte[] v = ACL.packUp(a);
		byte[] x = new byte[1 + k.length + 1 + v.length];
		int offset = 0;
		x[offset++] = '\n';
		System.arraycopy(k, 0, x, offset, k.length);
		offset += k.length;
		x[offset++] = '\r';
		System.arraycopy(v, 0, x, offset, v.length);
		return concatenate(b, x);
	}

	private byte[] packUpWithColons(byte[] b, String key, List<Integer> ports2) {
		byte[] k = key.getBytes();
		StringBuilder sb = new StringBuilder();
		for (Integer i : ports2) {
			if (sb.length() != 0)
				sb.append(':');
			sb.append(i);
		}
		byte[] v = sb.toString().getBytes();
		byte[] x = new byte[1 + k.length + 1 + v.length];
		int offset = 0;
		x[offset++] = '\n';
		System.arraycopy(k, 0, x, offset, k.length);
		offset += k.length;
		x[offset++] = '\r';
		System.arraycopy(v, 0, x, offset, v.length);
		return concatenate(b, x);
	}


	/**
	 * Returns an input array itself, not a copy, when the other is null.
	 */
	private byte[] concatenate(byte[] a, byte[] b) {
		byte[] x;
		if (a == null)
			return b;
		if (b == null)
			return a;
		x = new byte[a.length + b.length];
		System.arraycopy(a, 0, x, 0, a.length);
		System.arraycopy(b, 0, x, a.length, b.length);
		return x;
	}

	/**
	 * Fields absent from the data keep the no-arg defaults. The actual_bw_* fields are not
	 * restored, so they stay 0 until a setDesired*Bandwidth call.
	 */
	public static Profile unpack(byte[] data) {
		Profile ret = new Profile();
		int x = 0;
		int eol = 0;
		while (x < data.length) {
			for (eol = x ; eol < data.length ; eol++) {
				if (data[eol] == '\n')
					break;
			}
			if (eol - x > 0)
				ret.unpack(data, x, eol - x);
			x = eol + 1;
		}
		return ret;
	}

	private void unpack(byte[] data, int x, int len) {
		int eol = x;
		byte[] val;
		// A record with no '\r' is ignored. Value length = record length - key length - 1.
		while ((eol - x < len) && (data[eol] != '\r')) {
			eol++;
		}
		if (eol - x >= len)
			return;
		String key = new String(data, x, eol - x);
		val = new byte[len - 1 - (eol - x)];
		System.arraycopy(data, eol + 1, val, 0, val.length);
		if (key.equals("name"))
			name = new String(val, 0, val.length);
		else if (key.equals("expiry_date"))
			expiry_date = unpack_int(val);
		else if (key.equals("expiry_warning"))
			expiry_warning = val[0] != 0;
		else if (key.equals("bw_uplink"))
			bw_uplink = unpack_int(val);
		else if (key.equals("bw_downlink"))
			bw_downlink = unpack_int(val);
		else if (key.equals("bind_permitted"))
			bind_permitted = val[0] != 0;
		else if (key.equals("relay_permitted"))
			relay_permitted = val[0] != 0;
		else if (key.equals("openvpn_permitted"))
			openvpn_permitted = val[0] != 0;
		else if (key.equals("fairqueue"))
			fairqueue = val[0] != 0;
		else if (key.equals("allow_vouchers"))
			allow_vouchers = val[0] != 0;
		else if (key.equals("dst_acl"))
			dst_acl = ACL.unpack(val);
		else if (key.equals("streams"))
			streams = unpack_int(val);
		else if (key.equals("streams_pending"))
			streams_pending = unpack_int(val);
		else if (key.equals("numports"))
			numports = unpack_int(val);
		else if (key.equals("ports"))
			replacePorts(unpack_intarray(val));
		else if (key.equals("streams_per_sec"))
			streams_per_sec = unpack_int(val);
		else if (key.equals("autodisconnect"))
			autodisconnect = unpack_int(val);
		else if (key.equals("servergroups"))
			servergroups = unpack_vector(val);
	}

	int unpack_int(byte[] data) {
		return Integer.parseInt(new String(data, 0, data.length));
	}

	/**
	 * One entry per ':'-separated field; "" gives an empty list. Empty fields, as in "1::2", throw
	 * NumberFormatException.
	 */
	List<Integer> unpack_intarray(byte[] data) {
		List<Integer> list = new ArrayList<Integer>();
		int count = 0;
		if (data.length > 0)
			count++;
		for (int i = 0 ; i < data.length ; i++) {
			if (data[i] == ':')
				count++;
		}
		int x = 0;
		int eol;
		while (count > 0) {
			for (eol = x ; eol < data.length ; eol++) {
				if (data[eol] == ':')
					break;
			}
			int n  = Integer.parseInt(new String(data, x, eol - x));
			list.add(n);
			count--;
			x = eol + 1;
		}
		return list;
	}

	List<String> unpack_vector(byte[] data) {
		String[] s = Misc.StringSplit(new String(data, 0, data.length), ',');
		ArrayList<String> l = new ArrayList<String>();
		l.addAll(Arrays.asList(s));
		return l;
	}

	public String dump() {
		String s;
		s = "---\n"
			+ "Profile " + name + "\n"
			+ "   bw_uplink       " + (bw_uplink > 0 ? ("" + bw_uplink) : "unlimited") + "\n" // NO i18n
			+ "   bw_downlink     " + (bw_downlink > 0 ? ("" + bw_downlink) : "unlimited") + "\n" // NO i18n
			+ "   bind_permitted  " + bind_permitted + "\n" // NO i18n
			+ "   relay_permitted " + relay_permitted + "\n" // NO i18n
			+ "   openvpn_permitted " + openvpn_permitted + "\n" // NO i18n
			+ "   fairqueue       " + fairqueue + "\n" // NO i18n
			+ "   numports        " + numports + "\n" // NO i18n
			+ "   streams         " + streams + "\n" // NO i18n
			+ "   streams_pending " + streams_pending + "\n" // NO i18n
			+ "   streams_per_sec " + streams_per_sec + "\n" // NO i18n
			+ "   ports           " + listPorts() + "\n" // NO i18n
			;
		if (dst_acl != null) {
			s += "   dst_acl" + "\n" // NO i18n
				;
			for (int i = 0 ; i < dst_acl.length ; ++i)
				s += "     " + dst_acl[i].dump() + "\n" // NO i18n
				;
		}
		if (servergroups != null)
			s += "   servergroups    " + servergroups_joined(", ") + "\n" // NO i18n
			;
		s += "---"; // NO i18n
		return s;
	}

	public String servergroups_joined(String sep) {
		if (servergroups == null)
			return "default";
		StringBuilder sb = new StringBuilder();
		for (int x = 0 ; x < servergroups.size() ; x++) {
			if (x != 0 && sep != null)
				sb.append(sep);
			sb.append(servergroups.get(x));
		}
		return sb.toString();
	}

	public String listPorts() {
		String ret = null;
		// Sorted and de-duplicated for display only; ports itself keeps order and duplicates.
		SortedSet<Integer> s = new TreeSet<Integer>(); 
		synchronized(ports) {
			if (ports.isEmpty())
				return "none"; // NO i18n
			s.addAll(ports);
		}
		Iterator<Integer> it = s.iterator();
		while (it.hasNext()) {
			if (ret == null)
				ret = "" + it.next();
			else
				ret = ret + ", " + it.next();
		}
		return ret;
	}

	/**
	 * Backoffs are cancelled before the map is dropped; backoff() and periodic() return early once
	 * it is null.
	 */
	public void stop() {
		// cancel any pending backoffs
		Map<Integer,Backoff> bo = backoffs;
		if (bo != null) {
			synchronized(bo) {
				for (Map.Entry<Integer,Backoff> e : bo.entrySet()) {
					Backoff b = e.getValue();
					b.cancel();
				}
				backoffs = null;
			}
		}
		predir = null;
		dst_acl = null;
		ports.clear();
	}

	/**
	 * Delete a (profile) file
	 * @param filename
	 */
	public static void deleteFile(String filename) {
		File f = new File(filename);
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Add contents to a (profile component) file
	 * @param filename Full path to the file being added to
	 * @param contents Contents of the file (complete, not a fragment)
	 */
	public static void addFile(String filename, byte[] contents) {
		boolean changed = true;
		FileWriter fw = null;

		File f = new File(filename);
		if (f.exists()) {
			// check whether it's the same as what's in there already
			FileReader fr = null;
			try {
				fr = new FileReader(f);
				char[] cbuf = new char[16384]; // max 16kB profile file
				int len = fr.read(cbuf);
				if (len == contents.length) {
					int i;
					for (i = 0 ; i < len; i++) {
						if (contents[i] != cbuf[i])
							break;
					}
					if (i >= len)
						changed = false;
				}
				fr.close();
			} catch (Exception e) {
			} finally {
				if (fr != null) {
					try {
						fr.close();
					} catch (IOException e) {
					}
				}
			}

			if (changed == false) {
				// don't need to do anything, just update timestamp
				f.setLastModified(System.currentTimeMillis());
			}
		}

		if (changed) {
			File tmp = new File(filename + ".tmp");
			try {
				fw = new FileWriter(tmp);
				char[] s = new char[contents.length];
				for (int i = 0; i < contents.length; i++) {
					s[i] = (char) contents[i];
				}
				fw.write(s);
				fw.flush();
				fw.close();
				fw = null;
				if (f.exists())
					f.delete();
				if (!tmp.renameTo(f))
					System.out.println("unable to replace " + filename);
			} catch (IOException e) {
				System.out.println("unable to write " + filename + ": " + e);
			} finally {
				if (fw != null) {
					try {
						fw.close();
					} catch (IOException e) {
					}
					tmp.delete();
				}
			}
		}
	}

	/**
	 * Seconds until expiry, negative once past; Integer.MAX_VALUE when there is no expiry.
	 */
	public int expiresIn() {
		if (expiry_date <= 0)
			return Integer.MAX_VALUE;
		int now = (int)(System.currentTimeMillis() / 1000);
		return expiry_date - now;
	}

	public String deny_login() {
		return deny_login;
	}

	public void sps_policer() {
		sps_policer(0);
	}

	public void sps_policer(int handle_countcount) {
		sps_policer.police(this, handle_countcount);
	}

	private static class SPS_Policer {
		int sps_count;
		long sps_last;

		/**
		 * Token bucket on new streams: the count drains by streams_per_sec per second. sps_last
		 * only advances once at least one whole stream has drained, so short intervals accumulate
		 * rather than truncating to 0. Having reached the streams limit adds a fixed overage of
		 * 10. The sleep is overage/rate seconds, capped at 5 s, and runs outside the lock so it
		 * only blocks the caller; e.g. overage 5 at 10/s sleeps 500 ms.
		 */
		void police(Profile prof, int handle_countcount) {
			int sleepy = 0;
			int sleepy2 = 0;
			int overage = 0;
			if (prof.streams_per_sec <= 0) {
				return;
			}
			synchronized(this) {
				sps_count++;
				long now = System.currentTimeMillis();
				if (sps_last != 0) {
					int poli_evict_streams = (int)((now - sps_last) * ((long)prof.streams_per_sec) / 1000);
					if (poli_evict_streams > 0) {
						sps_count -= poli_evict_streams;
						sps_last = now;
					}
				} else {
					sps_last = now;
				}
				if (sps_count < 0)
					sps_count = 0;

				overage = sps_count - prof.streams_per_sec;
			}

			if (prof.streams > 0 && handle_countcount >= prof.streams) {
				// fixed amount of overage, plus a little bit more
				overage = (overage >= 0 ? overage : 0) + 10;
			}

			if (overage > 0) {
				// sleep proportional to the overage, at most 5 seconds
				sleepy = overage;
				sleepy2 = 1000 * sleepy / prof.streams_per_sec;
				if (sleepy2 > 5000) {
					sleepy2 = 5000;
				}
				try {
					Thread.sleep(sleepy2);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * @return current state of the global policer calculated the last time things
	 * were run
	 */
	public static String globalPolicerState() {
		// globalPolicerLock is a final null here, so this method always returns "not enabled".
		if (Profile.globalPolicerLock == null)
			return "not enabled\n";
		StringBuilder sb = new StringBuilder(256);
		synchronized(Profile.globalPolicerLock) {
			sb.append("Set bandwidth:    ").append(globalBW).append(" (").append(globalBW / 8 / 1024).append(" kBytes/sec)\n");
			sb.append("Actual total bw:  ").append(actualBW).append(" (").append(actualBW / 8 / 1024).append(" kBytes/sec)\n");
			sb.append("Last interval:    ").append(interval).append(" ms\n");
			sb.append("Averaged RX bits: ").append(gaRXbits).append(" (").append(gaRXbits / 8 / 1024).append(" kBytes/sec)\n");
			sb.append("Averaged TX bits: ").append(gaTXbits).append(" (").append(gaTXbits / 8 / 1024).append(" kBytes/sec)\n");
			sb.append("Global sleep:     ").append(globalSleep).append(" ms\n");
		}
		return sb.toString();
	}
}
