/*
 * Implements access rules for IPv4 addresses and ports. Each entry matches an address against a
 * stored network and mask, plus a port range. The static test methods walk an ordered array, and
 * the first matching entry decides. A masked address of -1 makes an entry match only addresses
 * registered through addServerIP, which live in one class-wide set. packUp and unpack convert an
 * array to and from tab-separated text bytes, and dump renders one entry for display.
 */
package de.priritor.ems;

import de.priritor.Misc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ACL  {
	public ACL(boolean permit, int port) {
		this(permit, port, port);
	}
	public ACL(boolean permit, int start_port, int end_port) {
		this(permit, "0.0.0.0", "0.0.0.0", start_port, end_port);
	}
	public ACL(boolean permit, String addr, int port) {
		this(permit, addr, port, port);
	}
	public ACL(boolean permit, String addr, int start_port, int end_port) {
		this(permit, addr, "0.0.0.0", start_port, end_port);
	}
	public ACL(boolean permit, String addr, String mask, int start_port, int end_port) {
		this(permit, addr, mask, start_port, end_port, null);
	}
	public ACL(boolean permit, String addr, String mask, int start_port, int end_port, String proto) {
		this.permit = permit;
		this.addr = addr;
		this.mask = mask;
		this.startPort = start_port;
		this.endPort = end_port;
		this.proto = proto;
		inet_addr = Misc.extractIP(addr);
		inet_mask = Misc.extractIP(mask);
		inet_addr = inet_addr & inet_mask; // netmask
	}
	static Set<Integer> server_ips;
	static Set<byte[]> server_ips6;
	public static void addServerIP(String ip) {
		synchronized(ACL.class) {
			if (server_ips == null) {
				server_ips = new HashSet<Integer>();
				addServerIP("127.0.0.1");
			}
		}
		int num = Misc.extractIP(ip);
		synchronized(server_ips) {
			Integer inum = Integer.valueOf(num);
			if (!server_ips.contains(inum)) {
				server_ips.add(num);
			}
		}
	}
	public static void addServerIP6(String ip) {
		if (server_ips6 == null) {
			server_ips6 = new HashSet<byte[]>();
			addServerIP6("::1");
		}
		byte[] bin = Misc.extractIP6(ip);
		if (bin == null) {
			return;
		}
		synchronized(server_ips6) {
			server_ips6.add(bin);
		}
	}
	public static void removeServerIP(String ip) {
		int ip1 = Misc.extractIP(ip);
		if (ip1 == 0) {
			return;
		}
		if (server_ips == null) {
			return;
		}
		synchronized(server_ips) {
			server_ips.remove(ip1);
		}
	}
	public static void removeServerIP6(String ip) {
		byte[] ip1 = Misc.extractIP6(ip);
		if (ip1 == null) {
			return;
		}
		if (server_ips6 == null) {
			return;
		}
		synchronized(server_ips6) {
			// byte[] elements hash by identity, so equal addresses are not merged in the set; this
			// loop compares all 16 bytes and removes every equal copy.
			Iterator<byte[]> iter = server_ips6.iterator();
			List<byte[]> remove = new ArrayList<byte[]>();
			while(iter.hasNext()) {
				boolean match = true;
				byte[] b = iter.next();
				for (int i=0; i<16; i++) {
					if (ip1[i] != b[i]) {
						match = false;
						break;
					}
				}
				if (match) {
					remove.add(b);
				}
			}
			// Removal waits until the scan ends, because removing through the set during iteration
			// would throw ConcurrentModificationException.
			if (remove.size() > 0) {
				for (int i=0; i<remove.size(); i++) {
					byte[] b = remove.get(i);
					server_ips6.remove(b);
				}
			}
		}
	}
	public void setHide(boolean hide) {
		this.hide = hide;
	}
	public String addr;
	public String mask;
	public int startPort;
	public int endPort;
	public boolean permit;
	public String proto;

	int inet_addr;
	int inet_mask;

	public boolean hide;

	public boolean test(String ip, int check_port) {
		return test(Misc.extractIP(ip), check_port);
	}
	private boolean test(int check_ip, int check_port) {
		// For a server entry the port range still applies, but the address must be in server_ips;
		// before any addServerIP call, synchronizing on the null set throws NullPointerException,
		// which is caught, so the entry does not match.
		if (inet_addr == -1) {
			if (check_port >= startPort && check_port <= endPort) {
				Integer icheck_ip = Integer.valueOf(check_ip);
				try {
					synchronized(server_ips) {
						if (server_ips.contains(icheck_ip)) {
							return true;
						}
					}
				} catch (NullPointerException e) {
					// ignore
				}
			}
			return false;
		}

		// apply netmask
		check_ip = check_ip & inet_mask;

		if (check_ip == inet_addr) {
			if (check_port >= startPort && check_port <= endPort) {
				return true;
			}
		}
		return false;
	}
	public static boolean test(ACL[] acls, String ip, int check_port) {
		int check_ip = Misc.extractIP(ip);
		if (acls == null) {
			return true;
		}
		for (int i=0; i<acls.length; i++) {
			if (acls[i].test(check_ip, check_port)) {
				return acls[i].permit;
			}
		}
		return false;
	}
	/**
	 * A matching permit entry reports its proto when one is set, so callers get permit, deny or a
	 * protocol name.
	 */
	public static String testProto(ACL[] acls, String ip, int check_port) {
		int check_ip = Misc.extractIP(ip);
		if (acls == null) {
			return "permit";
		}
		for (int i=0; i<acls.length; i++) {
			if (acls[i].test(check_ip, check_port)) {
				if (acls[i].permit) {
					if (acls[i].proto == null) {
						return "permit";
					} else {
						return acls[i].proto;
					}
				} else {
					return "deny";
				}
			}
		}
		return "deny";
	}

	/**
	 * Hidden entries are skipped, so a null list or an all-hidden list packs to empty bytes, which
	 * unpack turns into null.
	 */
	public static byte[] packUp(ACL[] acls) {
		if (acls == null) {
			return new byte[0];
		}
		String s = null;
		for (int i=0; i<acls.length; i++) {
			if (acls[i].hide) {
				continue;
			}
			if (s != null) {
				s = s + "\t" + acls[i].packUp();
			} else {
				s = acls[i].packUp();
			}
		}
		return s == null ? new byte[0] : s.getBytes();
	}
	private String packUp() {
		String s = (permit ? "permit" : "deny")
			+" " + addr + " " + mask
			+" " + startPort + " " + endPort;
		if (proto != null) {
			s = s + " "+proto;
		}
		return s;
	}
	/**
	 * Fewer than five fields gives null; any first word except permit means deny, and proto is
	 * read only when there are exactly six fields.
	 */
	private static ACL unpackEntry(String s) {
		String[] split = Misc.StringSplit(s, ' ');
		String proto = null;
		if (split.length < 5) {
			return null;
		}
		boolean permit = split[0].equalsIgnoreCase("permit");
		int start = Integer.parseInt(split[3]);
		int end = Integer.parseInt(split[4]);
		if (split.length == 6) {
			proto = split[5];
		}
		ACL acl = new ACL(permit, split[1], split[2], start, end, proto);
		return acl;
	}
	public static ACL[] unpack(byte[] bin) {
		if (bin == null || bin.length == 0) {
			return null;
		}
		int num = 0;
		for (int i=0; i<bin.length; i++) {
			if (bin[i] == 0x09) {
				num += 1;
			}
		}
		// There is one slot per tab plus one; with a trailing tab the last slot stays null, and an
		// unparsable entry also leaves null.
		ACL[] acls = new ACL[num+1];
		int idx = 0;
		int ptr = 0;
		do {
			int startptr = ptr;
			while(ptr < bin.length && bin[ptr] != 0x09) {
				ptr++;
			}
			String s = new String(bin, startptr, ptr-startptr);
			acls[idx] = unpackEntry(s);
			idx++;
		} while(++ptr < bin.length);
		return acls;
	}
	public String dump() {
		String s;
		s = dump_permitdeny();
		s += " " + dump_addrmask();
		s += " " + dump_ports();
		if (proto != null) {
			s += " " + proto;
		}
		return s;
	}
	public String dump_permitdeny() {
		// permit/deny
		String scur;
		if (permit) {
			scur = "permit";
		} else {
			scur = "deny";
		}
		if (hide) {
			scur += "!";
		}
		return scur;
	}
	public String dump_addrmask() {
		// addr/mask
		String scur;
		if (mask.equals("0.0.0.0")) {
			scur = "any";
		} else {
			scur = addr;
			if (scur.equals("255.255.255.255")) {
				scur = "SERVER";
			}
			if (!mask.equals("255.255.255.255")) {
				scur += "/" + mask;
			}
		}
		return scur;
	}
	public String dump_ports() {
		// ports
		String scur;
		// The range 0 to 0xFFFF prints as all; otherwise the start port is printed, followed by
		// -end when the range covers more than one port.
		if (startPort == 0 && endPort == 0xFFFF) {
			scur = "all";
		} else {
			scur = " " + startPort;
			if (endPort != startPort) {
				scur += "-" + endPort;
			}
		}
		return scur;
	}
}
