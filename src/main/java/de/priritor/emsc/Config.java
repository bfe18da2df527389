/*
 * Keeps the app's settings in memory and in one SQLite table of label/value rows, keyed by typed
 * definitions that register themselves by label when the class loads. Reads go through the get
 * overloads, which fill the in-memory caches from the database on first use. set() updates the
 * cache at once and queues the row write for a daemon writer thread started by the constructor.
 * Lists, sets and maps are changed in place and only reach the database when
 * writeNonValuesToDatabase queues a dump of every cached collection as a Java-serialized list or
 * map of strings. close() must run last: it queues a stop marker behind any pending writes and
 * waits for the writer to take it.
 */
package de.priritor.emsc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.MyBase64;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.VoucherCode;
import de.priritor.emsc.lang.Xlate;
import de.priritor.utils.Charsets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds three caches, one per kind of definition; definitions are used as hash keys by identity,
 * since none of them overrides equals or hashCode.
 */
@SuppressWarnings("deprecation")
public class Config {
	private static final boolean DEBUG_MAP = false;

	/**
	 * File name used by the shorter constructors and whenever the three-argument constructor gets
	 * a null name.
	 */
	private static final String DATABASE_NAME = "default.db";

	/**
	 * Typed key for one scalar setting: name is the label column in the table, and type selects
	 * the SQL cast on read and the encoding on write.
	 */
	public static class ValueDef<T> {
		private final String name;
		private final Class<T> type;

		private ValueDef(String name, Class<T> type) {
			this.name = name;
			this.type = type;
		}

		/**
		 * Adds the definition to globalReg under its label; a second definition with the same
		 * label replaces the first there, so _preload would only see the later one.
		 */
		private static <T> ValueDef<T> create(String name, Class<T> type) {
			ValueDef<T> def = new ValueDef<T>(name, type);
			globalReg.put(name, def);
			return def;
		}

		public String getName() {
			return name;
		}

		public Class<T> getType() {
			return type;
		}
	}

	/**
	 * Same as ValueDef, but String values pass through CryptUtils with the label as salt, both
	 * when stored and when read back.
	 */
	public static final class EncryptedValueDef<T> extends ValueDef<T> {
		private EncryptedValueDef(String name, Class<T> type) {
			super(name, type);
		}

		private static <T> EncryptedValueDef<T> create(String name, Class<T> type) {
			EncryptedValueDef<T> def = new EncryptedValueDef<T>(name, type);
			globalReg.put(name, def);
			return def;
		}
	}

	/**
	 * Key for a map setting, persisted as one blob holding a serialized HashMap of strings; the
	 * key and value types choose the writers and parsers for each side.
	 */
	public static final class MapDef<K, V> {
		private final String name;
		private final Class<K> keyType;
		private final Class<V> valueType;

		private MapDef(String name, Class<K> keyType, Class<V> valueType) {
			this.name = name;
			this.keyType = keyType;
			this.valueType = valueType;
		}

		public String getName() {return name;}
		public Class<K> getKeyType() {return keyType;}
		public Class<V> getValueType() {return valueType;}

		/**
		 * Registers the map definition in globalReg by label, like the other create methods, so
		 * _preload reaches it.
		 */
		private static <K, V> MapDef<K, V> create(String name, Class<K> keyType, Class<V> valueType)  {
			MapDef<K, V> def = new MapDef<K, V>(name, keyType, valueType);
			globalReg.put(name, def);
			return def;
		}
	}

	/**
	 * Shared base of ListDef and SetDef; the private constructor means only classes nested in
	 * Config can extend it, so get(CollectionDef) only ever meets those two kinds.
	 */
	public static abstract class CollectionDef<T> {
		private final String name;
		private final Class<T> type;
		private CollectionDef(String name, Class<T> type) {
			this.name = name;
			this.type = type;
		}
		public String getName() {
			return name;
		}
		public Class<T> getType() {
			return type;
		}
	}

	/**
	 * Restored from the database as an ArrayList, so element order and duplicates are kept.
	 */
	public static final class ListDef<T> extends CollectionDef<T> {
		private ListDef(String name, Class<T> type) {
			super(name, type);
		}
		/**
		 * Registers the list definition in globalReg by label.
		 */
		private static <T> ListDef<T> create(String name, Class<T> type) {
			ListDef<T> def = new ListDef<T>(name, type);
			globalReg.put(name, def);
			return def;
		}
	}

	/**
	 * Restored as a HashSet, so duplicate elements collapse and order is not kept.
	 */
	public static final class SetDef<T> extends CollectionDef<T> {
		private SetDef(String name, Class<T> type) {
			super(name, type);
		}
		/**
		 * Registers the set definition in globalReg by label.
		 */
		private static <T> SetDef<T> create(String name, Class<T> type) {
			SetDef<T> def = new SetDef<T>(name, type);
			globalReg.put(name, def);
			return def;
		}
	}

	/**
	 * Label to definition, filled by the create calls in the static field initializers below; it
	 * must be declared above them, because static fields initialize in source order and create
	 * would otherwise find it still null.
	 */
	final static Map<String, Object> globalReg = new HashMap<String, Object>();

	/*
	 * Host definitions, weighted for random selection
	 */
	final static Host[] randomTunnelHosts = {
		new Host("node02.tunnel-relays.example", 6),
		new Host("node03.tunnel-relays.example", 5),
		new Host("node04.tunnel-relays.example", 5),
		new Host("node05.tunnel-relays.example", 2),
		new Host("node06.tunnel-relays.example", 5),
		new Host("node07.tunnel-relays.example", 1),
		new Host("node08.tunnel-relays.example", 1),
		new Host("node09.tunnel-relays.example", 5),
		new Host("node10.tunnel-relays.example", 1),
		new Host("node11.tunnel-relays.example", 2),
		new Host("node12.tunnel-relays.example", 3),
		new Host("node14.tunnel-relays.example", 2),
		new Host("node15.tunnel-relays.example", 1),
		new Host("node18.tunnel-relays.example", 6),
		new Host("node19.tunnel-relays.example", 5),
		new Host("node22.tunnel-relays.example", 1),
		new Host("node24.tunnel-relays.example", 1),
		new Host("node25.tunnel-relays.example", 1),
		new Host("node26.tunnel-relays.example", 1),
		new Host("node28.tunnel-relays.example", 1),
		new Host("node29.tunnel-relays.example", 1),
		new Host("node30.tunnel-relays.example", 1),
		new Host("node31.tunnel-relays.example", 1),
		new Host("node32.tunnel-relays.example", 7),
		new Host("node33.tunnel-relays.example", 7),
		new Host("node34.tunnel-relays.example", 1),
		new Host("node35.tunnel-relays.example", 1),
	};

	/**
	 * The string passed to create, not the field name, is the row label in the database; changing
	 * it leaves the old row unread and makes the setting look unset.
	 */
	public final static ValueDef<Boolean> AES = ValueDef.create("aes", Boolean.class);
	public final static ValueDef<Boolean> AUTOSCROLL_MESSAGES = ValueDef.create("autoscroll_messages", Boolean.class);
	public final static ValueDef<Boolean> AVOID_DNS = ValueDef.create("avoid_dns", Boolean.class);
	public final static ValueDef<String> BANDWIDTH_UNIT = ValueDef.create("bandwidth_unit", String.class);
	public final static ListDef<String> BARF = ListDef.create("barf", String.class);
	public final static ValueDef<Integer> BW_DOWNLINK = ValueDef.create("bw_downlink", Integer.class);
	public final static ValueDef<Integer> BW_UPLINK = ValueDef.create("bw_uplink", Integer.class);
	public final static ValueDef<Integer> CGI_DOWNLINK_CONNECT_TIMEOUT = ValueDef.create("cgi_downlink_connect_timeout", Integer.class);
	public final static ValueDef<Integer> CGI_DOWNLINK_RECONNECT_DELAY = ValueDef.create("cgi_downlink_reconnect_delay", Integer.class);
	public final static ValueDef<Integer> CGI_UPLINK_MAXDELAY = ValueDef.create("cgi_uplink_maxdelay", Integer.class);
	public final static ValueDef<Integer> CGI_UPLINK_MINDELAY = ValueDef.create("cgi_uplink_mindelay", Integer.class);
	public final static ValueDef<Integer> CGI_UPLINK_THRESHOLD = ValueDef.create("cgi_uplink_threshold", Integer.class);
	public final static ValueDef<Integer> CGI_UPLINK_URGENTDELAY = ValueDef.create("cgi_uplink_urgentdelay", Integer.class);
	public final static ValueDef<String> CLID = ValueDef.create("clid", String.class);
	public final static ValueDef<Boolean> CONNECT_ON_STARTUP = ValueDef.create("connect_on_startup", Boolean.class);
	public final static ValueDef<Integer> CONNECT_TIMEOUT = ValueDef.create("connect_timeout", Integer.class);
	public final static ValueDef<Integer> DEBUGLEVEL = ValueDef.create("debuglevel", Integer.class);
	public final static ValueDef<Integer> DNS_EDNS_MAXIMUM_PAYLOAD_SIZE = ValueDef.create("dns_edns_maximum_payload_size", Integer.class);
	public final static ValueDef<Integer> DNS_MAX_TX_INTERVAL = ValueDef.create("dns_max_tx_interval", Integer.class);
	public final static ValueDef<Float> DNS_MIN_TX_INTERVAL = ValueDef.create("dns_min_tx_interval", Float.class);
	public final static ValueDef<Boolean> DNS_NO_DIRECT_CONNECTION = ValueDef.create("dns_no_direct_connection", Boolean.class);
	public final static ValueDef<Integer> DNS_REP_INTERVAL = ValueDef.create("dns_rep_interval", Integer.class);
	public final static ValueDef<Float> DNS_TX_ADAPTION_FACTOR = ValueDef.create("dns_tx_adaption_factor", Float.class);
	public final static ValueDef<Integer> DNS_QUERY_TYPE = ValueDef.create("dns_query_type", Integer.class);
	public final static ValueDef<Boolean> DONT_SHOW_POPUPS = ValueDef.create("dont_show_popups", Boolean.class);
	public final static ValueDef<Boolean> DUMPMODE = ValueDef.create("dumpmode", Boolean.class);
	public final static ValueDef<Boolean> DUMPMODE_EXTENSIVE = ValueDef.create("dumpmode_extensive", Boolean.class);
	public final static ValueDef<Boolean> DUMPMODE_COMPRESS = ValueDef.create("dumpmode_compress", Boolean.class);
	public final static ValueDef<Integer> ECHO_MAX_TX_INTERVAL = ValueDef.create("echo_max_tx_interval", Integer.class);
	public final static ValueDef<Integer> ECHO_MIN_TX_INTERVAL = ValueDef.create("echo_min_tx_interval", Integer.class);
	public final static ValueDef<Float> ECHO_TX_ADAPTION_FACTOR = ValueDef.create("echo_tx_adaption_factor", Float.class);
	public final static ValueDef<Integer> ECHO_MAX_PAYLOAD_SIZE = ValueDef.create("echo_max_payload_size", Integer.class);
	public final static ValueDef<Boolean> ENCRYPTION = ValueDef.create("encryption", Boolean.class);
	public final static ValueDef<String> FILE_EXTIP = ValueDef.create("file_extip", String.class);
	public final static ValueDef<Boolean> FLATTEN_BURSTS = ValueDef.create("flatten_bursts", Boolean.class);
	public final static ValueDef<Boolean> FOLLOW_SERVER_RECOMMENDATIONS = ValueDef.create("follow_server_recommendations", Boolean.class);
	public final static ValueDef<Boolean> FOOL_PIX = ValueDef.create("fool_pix", Boolean.class);
	public final static ListDef<String> FOUND_SERVERS = ListDef.create("found_servers", String.class);
	public final static ValueDef<String> FTP_MODE = ValueDef.create("ftp_mode", String.class);
	public final static ValueDef<String> FTPPROXY = ValueDef.create("ftpproxy", String.class);
	public final static ValueDef<Integer> FTPPROXYPORT = ValueDef.create("ftpproxyport", Integer.class);
	public final static SetDef<String> FTP_POSSIBLE_SUFFIXES = SetDef.create("ftp_possible_suffix", String.class);
	public final static ValueDef<Boolean> HIDE_TRAY_ICON = ValueDef.create("hide_tray_icon", Boolean.class);
	public final static ValueDef<Boolean> HTTPS_SSL = ValueDef.create("https_ssl", Boolean.class);
	public final static ValueDef<Integer> HTTP_FLUSH = ValueDef.create("http_flush", Integer.class);
	public final static ValueDef<String> HTTP_POSTFIX = ValueDef.create("http_postfix", String.class);
	public final static ValueDef<Integer> IDLE_KILL = ValueDef.create("idle_kill", Integer.class);
	public final static ValueDef<Integer> INITIAL_POST_SIZE = ValueDef.create("initial_post_size", Integer.class);
	public final static ValueDef<Integer> KEEPALIVE_INTERVAL = ValueDef.create("keepalive_interval", Integer.class);
	public final static ValueDef<Integer> LEVEL_MESSAGES = ValueDef.create("level_messages", Integer.class);
	public final static ListDef<String> LOCALAUTH = ListDef.create("localauth", String.class);
	public final static ValueDef<Boolean> LOCALAUTH_LOCAL = ValueDef.create("localauth_local", Boolean.class);
	public final static ValueDef<String> LOCALE = ValueDef.create("locale", String.class);
	public final static ValueDef<Integer> LOCATION_X = ValueDef.create("location_x", Integer.class);
	public final static ValueDef<Integer> LOCATION_Y = ValueDef.create("location_y", Integer.class);
	public final static ValueDef<Integer> MINIMUM_POST_SIZE = ValueDef.create("minimum_post_size", Integer.class);
	public final static ValueDef<Integer> MIN_BUFFERSIZE = ValueDef.create("min_buffersize", Integer.class);
	public final static ValueDef<Integer> OPENVPN = ValueDef.create("openvpn", Integer.class);
	public final static ListDef<String> OPENVPN_EXCLUDE = ListDef.create("openvpn_exclude", String.class);
	public final static ListDef<String> OPENVPN_NAT_INTERFACE = ListDef.create("openvpn_nat_interface", String.class);
	public final static ListDef<String> OPENVPN_OPTION = ListDef.create("openvpn_option", String.class);
	public final static ValueDef<String> OPENVPN_PATH = ValueDef.create("openvpn_path", String.class);
	public final static ValueDef<Boolean> OPENVPN_UDP = ValueDef.create("openvpn_udp", Boolean.class);
	/**
	 * Stored encrypted; reads decrypt only values wrapped in tildes, so plain stored text is
	 * returned unchanged.
	 */
	public final static EncryptedValueDef<String> PASSWORD = EncryptedValueDef.create("password", String.class);
	public final static ValueDef<Integer> POST_AVG_UPLINK_DUR = ValueDef.create("post_avg_uplink_dur", Integer.class);
	public final static ValueDef<Integer> POST_ERR_HOLDOFF = ValueDef.create("post_err_holdoff", Integer.class);
	public final static ValueDef<Integer> POST_MAX_CONNECTIONS = ValueDef.create("post_max_connections", Integer.class);
	public final static ValueDef<Integer> POST_MAX_FRAMES = ValueDef.create("post_max_frames", Integer.class);
	public final static ValueDef<Integer> POST_MAX_HOLDOFF = ValueDef.create("post_max_holdoff", Integer.class);
	public final static ValueDef<Integer> POST_MIN_HOLDOFF = ValueDef.create("post_min_holdoff", Integer.class);
	public final static ValueDef<Integer> POST_MIN_POST_SIZE = ValueDef.create("post_min_post_size", Integer.class);
	public final static ValueDef<Integer> POST_MIN_QUEUE = ValueDef.create("post_min_queue", Integer.class);
	public final static ValueDef<Integer> POST_TYP_HOLDOFF = ValueDef.create("post_typ_holdoff", Integer.class);
	public final static ValueDef<String> PROTOCOL = ValueDef.create("protocol", String.class);
	public final static ValueDef<Integer> PROXY = ValueDef.create("proxy", Integer.class);
	public final static ValueDef<String> PROXYAUTH = ValueDef.create("proxyauth", String.class);
	public final static ValueDef<String> PROXYDOMAIN = ValueDef.create("proxydomain", String.class);
	public final static ValueDef<String> PROXYHOST = ValueDef.create("proxyhost", String.class);
	public final static EncryptedValueDef<String> PROXYPASS = EncryptedValueDef.create("proxypass", String.class);
	public final static ValueDef<Integer> PROXYPORT = ValueDef.create("proxyport", Integer.class);
	public final static ValueDef<String> PROXYTYPE = ValueDef.create("proxytype", String.class);
	public final static ValueDef<String> PROXYUSER = ValueDef.create("proxyuser", String.class);
	public final static ValueDef<Boolean> PROXY_OLDIMPL = ValueDef.create("proxy_oldimpl", Boolean.class);
	public final static ValueDef<Integer> RCPORT = ValueDef.create("rcport", Integer.class);
	public final static ValueDef<Boolean> RECONNECT_AFTER_SHUTDOWN = ValueDef.create("reconnect_after_shutdown", Boolean.class);
	public final static ValueDef<Integer> RECONNECT_DELAY = ValueDef.create("reconnect_delay", Integer.class);
	public final static ValueDef<Boolean> REDIRECT_DNS = ValueDef.create("redirect_dns", Boolean.class);
	public final static ValueDef<Boolean> REKEY = ValueDef.create("rekey", Boolean.class);
	public final static ValueDef<Boolean> RELAY = ValueDef.create("relay", Boolean.class);
	public final static ValueDef<Integer> RTT_INTERVAL = ValueDef.create("rtt_interval", Integer.class);
	public final static ValueDef<Integer> SERVER_CONNECTION_PROTOCOL = ValueDef.create("server_connection_protocol", Integer.class);
	/**
	 * Elements are ServerCriterion objects, restored by the parser registered in the static block
	 * below and written back through their String.valueOf text.
	 */
	public final static SetDef<ServerCriterion> SERVER_CRITERION = SetDef.create("server_criterion", ServerCriterion.class);
	public final static ValueDef<Boolean> SIP_FIXUP_AUDIOSTREAM = ValueDef.create("sip_fixup_audiostream", Boolean.class);
	public final static ValueDef<Integer> SOCKS = ValueDef.create("socks", Integer.class);
	public final static ValueDef<String> SSLPROTO = ValueDef.create("sslproto", String.class);
	public final static ValueDef<Boolean> START_MINIMIZED = ValueDef.create("start_minimized", Boolean.class);
	public final static ValueDef<Integer> STOPAFTER_FOUND = ValueDef.create("stopafter_found", Integer.class);
	public final static ValueDef<Integer> STOPAFTER_TRIED = ValueDef.create("stopafter_tried", Integer.class);
	/**
	 * String-to-string map, kept in the maps cache and saved only by a non-value dump.
	 */
	public final static MapDef<String, String> HEADER = MapDef.create("header", String.class, String.class);
	public final static ValueDef<String> TUNNELHOST = ValueDef.create("tunnelhost", String.class);
	public final static ValueDef<Integer> TUNNELPORT = ValueDef.create("tunnelport", Integer.class);
	public final static ValueDef<String> TWEAKS = ValueDef.create("tweaks", String.class);
	public final static ValueDef<Integer> UDP_NEWSRCPORTEVERY = ValueDef.create("udp_newsrcportevery", Integer.class);
	public final static ValueDef<Integer> UDP_NEWSRCPORTTIME = ValueDef.create("udp_newsrcporttime", Integer.class);
	public final static ValueDef<Integer> UDP_SRCPORT = ValueDef.create("udp_srcport", Integer.class);
	public final static ValueDef<String> USERAGENT = ValueDef.create("useragent", String.class);
	public final static ValueDef<String> USERNAME = ValueDef.create("username", String.class);
	public final static ValueDef<Boolean> USE_HTTP11 = ValueDef.create("use_http11", Boolean.class);
	/**
	 * Needs the VoucherCode parser from the static block; without it, reading this list throws
	 * from getParserFor.
	 */
	public final static ListDef<VoucherCode> VM_CODE = ListDef.create("vm_code", VoucherCode.class);
	public final static ValueDef<Boolean> VPN = ValueDef.create("vpn", Boolean.class);
	public final static ValueDef<Integer> WEBPROXY = ValueDef.create("webproxy", Integer.class);

	public final static ValueDef<String> DNS_DOMAIN = ValueDef.create("dns_domain", String.class);
	public final static ValueDef<Boolean> DNS_AVOID_EDNS = ValueDef.create("dns_avoid_edns", Boolean.class);
	public final static ValueDef<Boolean> DNS_CASE_INSENSITIVE = ValueDef.create("dns_case_insensitive", Boolean.class);

	public final static ValueDef<Boolean> SEARCH_HTTPS = ValueDef.create("search_https", Boolean.class);
	public final static ValueDef<Boolean> SEARCH_HTTPS_NONSTANDARD = ValueDef.create("search_https_nonstandard", Boolean.class);
	public final static ValueDef<Boolean> SEARCH_HTTP = ValueDef.create("search_http", Boolean.class);
	public final static ValueDef<Boolean> SEARCH_FTP = ValueDef.create("search_ftp", Boolean.class);
	public final static ValueDef<Boolean> SEARCH_UDP = ValueDef.create("search_udp", Boolean.class);
	public final static ValueDef<Boolean> SEARCH_DNS = ValueDef.create("search_dns", Boolean.class);
	public final static ValueDef<Boolean> SEARCH_CGI = ValueDef.create("search_cgi", Boolean.class);
	public final static ValueDef<Boolean> SEARCH_ECHO = ValueDef.create("search_echo", Boolean.class);
	/**
	 * Field name and label differ here, as for SEARCH_STOP_AFTER_THIS_MANY_FOUND below; lookups go
	 * by the label.
	 */
	public final static ValueDef<Integer> SEARCH_STOP_AFTER_THIS_MANY_TRIED = ValueDef.create("search_tries", Integer.class);
	public final static ValueDef<Integer> SEARCH_STOP_AFTER_THIS_MANY_FOUND = ValueDef.create("search_found", Integer.class);

	public final static ValueDef<Integer> AUTO_DELAY = ValueDef.create("auto_delay", Integer.class);
	public final static ValueDef<Boolean> AUTO_ALL_START = ValueDef.create("auto_all_start", Boolean.class);
	public final static ValueDef<Boolean> AUTO_ALL_STOP = ValueDef.create("auto_all_stop", Boolean.class);
	public final static ValueDef<Boolean> AUTO_MOBILE_START = ValueDef.create("auto_mobile_start", Boolean.class);
	public final static ValueDef<String> AUTO_MOBILE_START_WHICH = ValueDef.create("auto_mobile_start_which", String.class);
	public final static SetDef<String> AUTO_MOBILE_START_LIST = SetDef.create("auto_mobile_start_list", String.class);
	public final static ValueDef<Boolean> AUTO_MOBILE_STOP = ValueDef.create("auto_mobile_stop", Boolean.class);
	public final static ValueDef<String> AUTO_MOBILE_STOP_WHICH = ValueDef.create("auto_mobile_stop_which", String.class);
	public final static SetDef<String> AUTO_MOBILE_STOP_LIST = SetDef.create("auto_mobile_stop_list", String.class);
	public final static ValueDef<Boolean> AUTO_WLAN_START = ValueDef.create("auto_wlan_start", Boolean.class);
	public final static ValueDef<String> AUTO_WLAN_START_WHICH = ValueDef.create("auto_wlan_start_which", String.class);
	public final static SetDef<String> AUTO_WLAN_START_LIST = SetDef.create("auto_wlan_start_list", String.class);
	public final static ValueDef<Boolean> AUTO_WLAN_STOP = ValueDef.create("auto_wlan_stop", Boolean.class);
	public final static ValueDef<String> AUTO_WLAN_STOP_WHICH = ValueDef.create("auto_wlan_stop_which", String.class);
	public final static SetDef<String> AUTO_WLAN_STOP_LIST = SetDef.create("auto_wlan_stop_list", String.class);
	public final static ValueDef<Integer> DNS_SERVER_TYPE_CONNECTION = ValueDef.create("dns_server_type_connection", Integer.class);
	public final static ValueDef<String> DNS_SERVER_CONNECTION = ValueDef.create("dns_server_connection", String.class);
	public final static ValueDef<Integer> DNS_SERVER_TYPE_VPN = ValueDef.create("dns_server_type_vpn", Integer.class);
	public final static ValueDef<String> DNS_SERVER_VPN = ValueDef.create("dns_server_vpn", String.class);
	public final static ValueDef<String> SPLASH_VERSION = ValueDef.create("splash_version", String.class);
	public final static SetDef<String> VOUCHER_LOAD_LABELS = SetDef.create("voucher_load_labels", String.class);
	public final static ValueDef<Boolean> HAS_ROOT = ValueDef.create("has_root", Boolean.class);
	public final static ValueDef<Long> WHEN_LAST_CHECKED_FOR_ROOT = ValueDef.create("when_last_checked_for_root", Long.class);

	public final static ListDef<String> LOGBUFFER = ListDef.create("logbuffer", String.class);

	public final static ValueDef<Boolean> BLOCKIT_BY_FQDN = ValueDef.create("blockit_by_fqdn", Boolean.class);
	public final static ValueDef<Boolean> BLOCKIT_BY_DESTIP = ValueDef.create("blockit_by_destip", Boolean.class);
	public final static ListDef<String> BLOCKIT_DNSBLACKLIST = ListDef.create("blockit_dnsblacklist", String.class);
	public final static ListDef<String> BLOCKIT_DESTIPBLACKLIST = ListDef.create("blockit_destipblacklist", String.class);

	public final static ValueDef<Boolean> EXPERT_MODE = ValueDef.create("expert_mode", Boolean.class);

	public final static ValueDef<Boolean> BLOCK_IPV6_SIDECHANNEL = ValueDef.create("block_ipv6_sidechannel", Boolean.class);
	public final static ValueDef<Boolean> BLOCK_IPV6_DNS = ValueDef.create("block_ipv6_dns", Boolean.class);

	public final static ListDef<String> PAYPAL_PAYMENTS = ListDef.create("paypal_payments", String.class);

	public final static ValueDef<Boolean> SHOP_SHOW_VOUCHER_OFFERS = ValueDef.create("show_show_voucher_offers", Boolean.class);

	public final static ValueDef<Boolean> NEW_CONFIG_DIALOG_SUPPRESS = ValueDef.create("new_config_dialog_suppress", Boolean.class);

	public final static ValueDef<Integer> GET_AVG_UPLINK_DUR = ValueDef.create("get_avg_uplink_dur", Integer.class);
	public final static ValueDef<Integer> GET_ERR_HOLDOFF = ValueDef.create("get_err_holdoff", Integer.class);
	public final static ValueDef<Integer> GET_MAX_CONNECTIONS = ValueDef.create("get_max_connections", Integer.class);
	public final static ValueDef<Integer> GET_MAX_BLOCKS = ValueDef.create("get_max_blocks", Integer.class);
	public final static ValueDef<Integer> GET_MAX_HOLDOFF = ValueDef.create("get_max_holdoff", Integer.class);
	public final static ValueDef<Integer> GET_MIN_HOLDOFF = ValueDef.create("get_min_holdoff", Integer.class);
	public final static ValueDef<Integer> GET_MIN_GET_SIZE = ValueDef.create("get_min_get_size", Integer.class);
	public final static ValueDef<Integer> GET_MAX_GET_SIZE = ValueDef.create("get_max_get_size", Integer.class);
	public final static ValueDef<Integer> GET_MIN_QUEUE = ValueDef.create("get_min_queue", Integer.class);
	public final static ValueDef<Integer> GET_TYP_HOLDOFF = ValueDef.create("get_typ_holdoff", Integer.class);

	public final static ValueDef<Boolean> TWEAKS_AUTOMATICALLY_SET = ValueDef.create("tweaks_automatically_set", Boolean.class);
	
	public final static ValueDef<Integer> LOG_STATS_EVERY = ValueDef.create("log_stats_every", Integer.class);
	public final static ValueDef<Boolean> DPS_ACCEPTED = ValueDef.create("dps_accepted", Boolean.class);

	public final static ValueDef<String> WHAT_WORKED_DNS_DOMAIN = ValueDef.create("what_worked_dns_domain", String.class);
	public final static ValueDef<Integer> WHAT_WORKED_DNS_QUERY_TYPE = ValueDef.create("what_worked_dns_query_type", Integer.class);
	
	/**
	 * Another string map, persisted like HEADER through a dump.
	 */
	public final static MapDef<String, String> PURCHASE_TOKEN_TO_DEVELOPER_PAYLOAD = MapDef.create("purchase_token_to_developer_payload", String.class, String.class);

	static {
		// Registers parsers for the two element types that getParserFor cannot handle by itself;
		// they are only needed when collections holding these types are read.
		registerParser(VoucherCode.class, new TypeParser<VoucherCode>() {
			@Override
			public VoucherCode parse(final String str) {
				return new VoucherCode(str);
			}
		});
		registerParser(ServerCriterion.class, new TypeParser<ServerCriterion>() {
			@Override
			public ServerCriterion parse(final String str) {
				// Splits into at most two whitespace-separated parts; the second goes through
				// parseBrokenInt, so a part such as "x12" becomes 12 before both go to the
				// ServerCriterion constructor.
				final String[] parts = Misc.StringSplitWhitespace(str, 2);
				return new ServerCriterion(parts[0], parseBrokenInt(parts[1]));
			}
		});
	}

	/**
	 * Scalar cache. A database miss stores null here, and get treats a cached null as a miss, so a
	 * setting that is not stored is queried again on each get.
	 */
	private final Map<ValueDef<?>, Object> values = new HashMap<ValueDef<?>, Object>();
	/**
	 * Collection cache; callers get these live objects, so their changes are what the next dump
	 * writes.
	 */
	private final Map<CollectionDef<?>, Collection<?>> lists = new HashMap<CollectionDef<?>, Collection<?>>();
	/**
	 * Map cache, handed out live like the collections and written only by a dump.
	 */
	private final Map<MapDef<?,?>, Map<?,?>> maps = new HashMap<MapDef<?,?>, Map<?,?>>();

	/**
	 * The value column has BLOB affinity and keeps whatever storage class was inserted, so each
	 * read casts to the class the definition expects.
	 */
	private final String Q_GET_TEXT = "SELECT CAST(value as TEXT) FROM " + ConfigOpenHelper.TABLE_CONFIG + " WHERE label=?";
	/**
	 * Used for Integer, Long and Boolean definitions; the cast gives a numeric value that getInt
	 * or getLong can read.
	 */
	private final String Q_GET_NUMBER = "SELECT CAST(value as NUMBER) FROM " + ConfigOpenHelper.TABLE_CONFIG + " WHERE label=?";
	private final String Q_GET_REAL = "SELECT CAST(value as REAL) FROM " + ConfigOpenHelper.TABLE_CONFIG + " WHERE label=?";
	/**
	 * No cast: serialized collections and maps must come back as the exact bytes written.
	 */
	private final String Q_GET_BLOB = "SELECT value FROM " + ConfigOpenHelper.TABLE_CONFIG + " WHERE label=?";

	/**
	 * One unit of work for the writer thread: TYPE_VALUE writes or deletes one row, TYPE_NONVALUE
	 * dumps every cached collection and map, TYPE_KOD ends the writer loop.
	 */
	static class ValueTransaction<T> {
		enum Type {
			TYPE_VALUE,
			TYPE_NONVALUE,
			TYPE_KOD // stops the database writer
		}
		ValueDef<T> def;
		T value;
		Type type;

		/**
		 * Defaults to a single-row write; storeInDatabase and killDatabaseWriter switch the type
		 * when needed.
		 */
		ValueTransaction() {
			type = Type.TYPE_VALUE;
		}
	}

	/**
	 * Post-increment compared with zero makes the cannot-open error log only on the first failure
	 * of this instance.
	 */
	int msgShownCounter1 = 0;

	/**
	 * FIFO of pending writes, also used as the monitor for wait and notify; every producer adds
	 * and notifies while holding its lock, so the writer cannot miss a wake-up between its empty
	 * check and its wait.
	 */
	final LinkedBlockingQueue<ValueTransaction<?>> storeQueue = new LinkedBlockingQueue<ValueTransaction<?>>();
	/**
	 * Runs on the daemon thread started by the constructor and applies transactions in queue
	 * order. Inside run, this is the Runnable, so the lock there only orders the writer against
	 * code locking the same Runnable, not against Config's synchronized methods.
	 */
	final Runnable databaseWriter = new Runnable() {
		public void run() {
			while (true) {
				ValueTransaction<?> transaction;
				synchronized (storeQueue) {
					if (storeQueue.isEmpty()) {
						try {
							// An interrupt ends the loop at once, leaving any queued transactions
							// unapplied.
							storeQueue.wait();
						} catch (InterruptedException e) {
							break;
						}
					}
					// Taken under the same lock as the empty check, so the item seen there is the
					// one removed.
					transaction = storeQueue.poll();
				}
				synchronized (this) {
					switch (transaction.type) {
						case TYPE_VALUE: _storeInDatabase(transaction); break;
						case TYPE_NONVALUE: _writeNonValuesToDatabase(); break;
						// Returns rather than breaking; transactions queued after the stop marker
						// are never applied.
						case TYPE_KOD: return;
					}
				}
			}
		}
	};

	/**
	 * Opens the database lazily: nothing touches the file until the first getDatabase call.
	 */
	protected final ConfigOpenHelper coh;

	/**
	 * Uses the default database file and keeps existing data.
	 */
	Config(final Context ctx) {
		this(ctx, false);
	}

	/**
	 * With flush true the helper drops the table, but only inside onCreate.
	 */
	Config(final Context ctx, final boolean flush) {
		this(ctx, DATABASE_NAME, flush);
	}

	/**
	 * The writer starts before sanityChecks so the writes it queues have a consumer; as a daemon
	 * thread it does not keep the JVM running on its own.
	 */
	Config(final Context ctx, final String name, final boolean flush) {
		coh = new ConfigOpenHelper(ctx, name == null ? DATABASE_NAME : name, flush);
		final Thread t = new Thread(databaseWriter);
		t.setName("Config Database Writer");
		t.setDaemon(true);
		t.start();
		sanityChecks();
	}

	/**
	 * Drops and recreates the table on the caller's thread, then empties the caches. Transactions
	 * already in storeQueue are not removed and are applied afterwards, so they can put rows back.
	 */
	public void clearConfig() {
		final SQLiteDatabase db = coh.getWritableDatabase();
		coh.flushDatabase(db);
		coh.setUpDatabase(db);
		values.clear();
		lists.clear();
		maps.clear();
	}

	/**
	 * The stop marker goes to the tail first, so flushStoreQueue returns once the writer has taken
	 * every earlier transaction and then the marker itself.
	 */
	public void close() {
		killDatabaseWriter();
		flushStoreQueue();
		try {
			coh.close();
		} catch (NullPointerException e) {}
	}

	/**
	 * Fills in defaults on each construction without overwriting stored settings. setDefault only
	 * tests for null, so a stored false or 0 counts as set. The criterion set and FTP suffixes are
	 * changed in the cache and saved by one dump, and only when something changed.
	 */
	public void sanityChecks() {
		setTweak();
		setDefault(AES, true);
		setDefault(ENCRYPTION, true);
		setDefault(REKEY, true);
		setDefault(RECONNECT_AFTER_SHUTDOWN, true);
		setDefault(VPN, true);
		setDefault(PROTOCOL, "https");
		// getRandomTunnelHost runs on every call, even when a tunnel host is already stored,
		// because the argument is evaluated before setDefault checks.
		setDefault(TUNNELHOST, getRandomTunnelHost());
		setDefault(TUNNELPORT, 443);
		setDefault(SEARCH_HTTPS, true);
		setDefault(SEARCH_HTTP, true);
		setDefault(SEARCH_DNS, true);
		setDefault(AUTOSCROLL_MESSAGES, true);
		setDefault(LEVEL_MESSAGES, 1);
		setDefault(DUMPMODE_COMPRESS, true);

		setDefault(AUTO_DELAY, 5000);

		// A missing username is taken as a fresh setup; the password goes through the encrypted
		// write path.
		if (get(USERNAME) == null) {
			set(USERNAME, "unregistered");
			set(PASSWORD, "unregistered");
			set(NEW_CONFIG_DIALOG_SUPPRESS, true);
		}

		setDefault(DNS_SERVER_TYPE_CONNECTION, 0);
		setDefault(DNS_SERVER_TYPE_VPN, 1);

		setDefault(BLOCK_IPV6_SIDECHANNEL, true);
		setDefault(BLOCK_IPV6_DNS, true);

		// Non-short-circuit | makes every add and delete run; with || the chain would stop at the
		// first one that returned true.
		boolean changed = addIfNotPresent(SERVER_CRITERION, new ServerCriterion("load"))
				| addIfNotPresent(SERVER_CRITERION, new ServerCriterion("europe"))
				| addIfNotPresent(SERVER_CRITERION, new ServerCriterion("northamerica"))
				| addIfNotPresent(SERVER_CRITERION, new ServerCriterion("volume"))
				| addIfNotPresent(SERVER_CRITERION, new ServerCriterion("p2p"))
				| addIfNotPresent(SERVER_CRITERION, new ServerCriterion("voip"))
				| addIfNotPresent(SERVER_CRITERION, new ServerCriterion("interactive"))
				| addIfNotPresent(SERVER_CRITERION, new ServerCriterion("ipv6"))
				| addIfNotPresent(SERVER_CRITERION, new ServerCriterion("free"))
				| deleteIfPresent(SERVER_CRITERION, new ServerCriterion("openvpn"))
				;
		// The live cached set, so addAll changes the cache directly; changed makes sure the dump
		// below writes it.
		final Set<String> ftp_possible_suffixes = get(FTP_POSSIBLE_SUFFIXES);
		if (ftp_possible_suffixes.isEmpty()) {
			ftp_possible_suffixes.addAll(Arrays.asList(new String[] {"bmp", "txt", "jpg", "iso", "img", "gif", "png", "htm", "mp3", "avi"}));
			changed = true;
		}
		if (changed) {
			writeNonValuesToDatabase();
		}
	}

	/**
	 * set tweak if
	 * (a) flag in database is not set
	 * (b) we have a EMS (not always the case)
	 * (c) we have a network operator (not always the case)
	 */
	void setTweak() {
		// Once the flag is stored true, later constructions skip this; the early returns below
		// leave it unset, so the check runs again next time.
		if (get(TWEAKS_AUTOMATICALLY_SET, false)) return;
		final EMS ems = EMS.instance;
		if (ems == null) return;
		final String no = ems.getNetworkOperator();
		if (no == null) return;

		final String tw;
		// The operator string is compared with fixed codes; any other operator leaves tw null.
		if ("61203".equals(no))
			tw = "CotedIvoire_Orange";
		else if ("61205".equals(no))
			tw = "CotedIvoire_MTN";
		else if ("61202".equals(no))
			tw = "CotedIvoire_Moov";
		else if ("70601".equals(no))
			tw = "ElSalvador_Claro";
		else
			tw = null;

		// A null tw with no tweak stored calls set(TWEAKS, null), which queues a row delete; the
		// flag is still set, so this lookup does not run again.
		setDefault(TWEAKS, tw);
		setDefault(TWEAKS_AUTOMATICALLY_SET, true);
	}

	<E> void setDefault(final ValueDef<E> vd, final E defVal) {
		if (get(vd) == null) set(vd, defVal);
	}

	/**
	 * Same default-if-missing rule as sanityChecks, kept apart for callers that need it.
	 */
	public void sanityChecksRoot() {
		if (get(SEARCH_ECHO) == null) set(SEARCH_ECHO, Boolean.TRUE);
	}

	<E> boolean addIfNotPresent(final SetDef<E> sd, final E e) {
		final Set<E> s = get(sd);
		if (!s.contains(e)) return s.add(e);
		return false;
	}

	<E> boolean deleteIfPresent(final SetDef<E> sd, final E e) {
		return get(sd).remove(e);
	}

	/**
	 * Written and read only while holding this instance's lock, which also makes the write visible
	 * across threads.
	 */
	boolean preloadFinished;

	/**
	 * Hands a Runnable calling _preload to TimeOuterFirer.fire instead of calling it directly.
	 */
	public void preload() {
		TimeOuterFirer.fire(new Runnable() {
			@Override
			public void run() {
				_preload();
			}
		});
	}

	@SuppressWarnings("unchecked")
	synchronized void _preload() {
		for (Map.Entry<String,Object> me : globalReg.entrySet()) {
			final String _n = me.getKey();
			final Object _o = me.getValue();
			if (_o instanceof ValueDef<?>)
				getFromDatabase((ValueDef<Object>)_o);
			else if (_o instanceof CollectionDef<?>)
				getFromDatabase((CollectionDef<Object>)_o);
			else if (_o instanceof MapDef<?,?>)
				getFromDatabase((MapDef<Object,Object>)_o);
		}
		preloadFinished = true;
	}

	/**
	 * Polls every 10 ms; each check takes the lock, so it blocks while _preload runs. An interrupt
	 * returns early even though preload has not finished.
	 */
	public void waitUntilPreloadFinished() {
		while (true) {
			synchronized (this) {
				if (preloadFinished)
					return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	/**
	 * One candidate tunnel host and its relative chance of being picked.
	 */
	static class Host {
		String name;
		int weight;
		Host(String name, int weight) {
			this.name = name;
			this.weight = weight;
		}
	}

	// picks a host at random, weighted by Host.weight
	String getRandomTunnelHost() {
		int sum = 0;
		for (Host h: Config.randomTunnelHosts)
			sum += h.weight;
		final Random r = new Random();
		int x = r.nextInt(sum);
		int ret = 0;
		while (x >= randomTunnelHosts[ret].weight)
			x -= randomTunnelHosts[ret++].weight;
		return randomTunnelHosts[ret].name;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(final ValueDef<T> vdt) {
		T t = (T)values.get(vdt);
		if (t == null) {
			t = getFromDatabase(vdt);
			values.put(vdt, t);
		}
		return t;
	}

	/**
	 * Falls back to def when the value is absent both in the cache and in the database.
	 */
	public <T> T get(final ValueDef<T> vdt, final T def) {
		final T t = get(vdt);
		if (t == null) return def;
		return t;
	}

	/**
	 * The cache changes at once and the row later on the writer thread. After set(vd, null), a get
	 * before the delete is applied can read the old row back into the cache.
	 */
	public <T> void set(final ValueDef<T> vdt, final T t) {
		values.put(vdt, t);
		storeInDatabase(vdt, t);
	}

	@SuppressWarnings("unchecked")
	public <T> Collection<T> get(final CollectionDef<T> lt) {
		synchronized (lists) {
			Collection<T> l = (Collection<T>)lists.get(lt);
			if (l == null) {
				l = getFromDatabase(lt);
				if (l == null) {
					if (lt instanceof Config.ListDef<?>) {
						l = new ArrayList<T>();
					} else if (lt instanceof Config.SetDef<?>) {
						l = new HashSet<T>();
					}
				}
				lists.put(lt, l);
			}
			return l;
		}
	}

	/**
	 * The cast holds because a ListDef is only ever cached as an ArrayList; the SetDef overload
	 * relies on HashSet in the same way.
	 */
	public <T> List<T> get(final ListDef<T> l) {
		return (List<T>)get((CollectionDef<T>)l);
	}

	public <T> Set<T> get(final SetDef<T> l) {
		return (Set<T>)get((CollectionDef<T>)l);
	}

	/**
	 * In-memory only; persists with the next writeNonValuesToDatabase.
	 */
	public <T> void add(final CollectionDef<T> l, final T lv) {
		get(l).add(lv);
	}

	@SuppressWarnings("unchecked")
	public <K,V> Map<K,V> get(final MapDef<K, V> md) {
		synchronized (maps) {
			Map<K,V> m = (Map<K,V>)maps.get(md);
			if (m == null) {
				m = getFromDatabase(md);
				if (m == null) m = new HashMap<K,V>();
				maps.put(md, m);
			}
			return m;
		}
	}

	/**
	 * Retries failures with sleeps of d*d ms for d = 1 to 9: at most 9 attempts and 285 ms of
	 * sleep before it returns null. A cannot-open error returns null at once. Both specific
	 * exceptions subclass SQLiteException, so they must be caught before it. Interrupts are
	 * ignored and retrying goes on.
	 */
	SQLiteDatabase getDatabase(final boolean writable) {
		int d = 1;
		SQLiteDatabase db = null;
		while (true) {
			try {
				db = writable ? coh.getWritableDatabase() : coh.getReadableDatabase();
			} catch (final SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(d * d);
				} catch (final InterruptedException x) {
					// keep retrying
				}
			} catch (final SQLiteCantOpenDatabaseException x) {
				if (msgShownCounter1++ == 0) Log.getLog().error(Xlate.get("CONFIG_SQLiteCantOpenDatabaseException"));
				return null;
			} catch (final SQLiteException e) {
				try {
					Thread.sleep(d * d);
				} catch (final InterruptedException x) {
					// keep retrying
				}
			}
			if (db == null) {
				if (++d >= 10) break;
			} else {
				break;
			}
		}
		return db;
	}

	/**
	 * Kept as thin wrappers over getDatabase, with the same retry and null rules.
	 */
	@Deprecated
	SQLiteDatabase getReadableDatabase() {
		return getDatabase(false);
	}

	@Deprecated
	SQLiteDatabase getWritableDatabase() {
		return getDatabase(true);
	}

	@SuppressWarnings("unchecked")
	private synchronized <T> T getFromDatabase(final ValueDef<T> vdt) {
		final String label = vdt.name;
		final String[] args = {label};
		final String rawQuery;
		final SQLiteDatabase db = getDatabase(false);
		if (db == null) return null;
		if (vdt.type == String.class)
			rawQuery = Q_GET_TEXT;
		else if (vdt.type == Integer.class || vdt.type == Long.class || vdt.type == Boolean.class)
			rawQuery = Q_GET_NUMBER;
		else if (vdt.type == Float.class || vdt.type == Double.class)
			rawQuery = Q_GET_REAL;
		else
			return null;

		Cursor crs = null;
		try {
			crs = db.rawQuery(rawQuery, args);
		} catch (final AssertionError x) {
			Log.getLog().notice("unable to query config database for " + vdt.name);
		}
		// Also reached when rawQuery threw the AssertionError caught above.
		if (crs == null) return null;
		try {
			if (crs.moveToFirst()) {
				if (vdt.type == String.class)
					return (T)(vdt instanceof EncryptedValueDef<?> ? CryptUtils.decrypt(vdt.getName(), crs.getString(0)) : crs.getString(0));
				else if (vdt.type == Integer.class) {
					return (T)(Integer)crs.getInt(0);
				} else if (vdt.type == Long.class) {
					return (T)(Long)crs.getLong(0);
				} else if (vdt.type == Boolean.class) {
					// Any non-zero stored number reads as true, so 1 and 5 both give true.
					return (T)(Boolean)(crs.getInt(0) == 0 ? false : true);
				} else if (vdt.type == Float.class)
					return (T)(Float)crs.getFloat(0);
				else if (vdt.type == Double.class)
					return (T)(Double)crs.getDouble(0);
				else {
					final Class<T> cls = vdt.getType();
					final String str = vdt instanceof EncryptedValueDef<?> ? CryptUtils.decrypt(vdt.getName(), crs.getString(0)) : crs.getString(0);
					return getParserFor(cls).parse(str);
				}
			}
		} catch (final Exception ce) {
			return null;
		} finally {
			crs.close();
		}
		return null;
	}

	/**
	 * Returns the raw bytes for a label, or null when the database cannot be opened, no row
	 * exists, or the cursor throws IllegalStateException.
	 */
	private synchronized byte[] getSerializableFromDatabase(final String label) {
		try {
			final String[] args = {label};
			final SQLiteDatabase db = getDatabase(false);
			if (db == null) return null;
			final Cursor crs = db.rawQuery(Q_GET_BLOB, args);
			if (crs == null) return null;
			if (crs.moveToFirst()) {
				final byte[] b = crs.getBlob(0);
				crs.close();
				return b;
			}
			crs.close();
			return null;
		} catch (final IllegalStateException x) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private <T> Collection<T> getFromDatabase(final CollectionDef<T> lt) {
		final byte[] b = getSerializableFromDatabase(lt.name);
		if (b == null) return null;
		final ByteArrayInputStream bais = new ByteArrayInputStream(b);
		ArrayList<String> ret;
		try {
			final ObjectInputStream ois = new ObjectInputStream(bais);
			ret = (ArrayList<String>)ois.readObject();
		} catch (final Exception e) {
			return null;
		}
		if (ret == null) return null;
		if (lt instanceof Config.ListDef<?>) {
			final TypeParser<T> tp = getParserFor(((ListDef<T>)lt).getType());
			final ArrayList<T> al = new ArrayList<T>();
			for (final String s: ret) {
				final T t = tp.parse(s);
				al.add(t);
			}
			return al;
		} else if (lt instanceof Config.SetDef<?>) {
			final TypeParser<T> tp = getParserFor(((SetDef<T>)lt).getType());
			final HashSet<T> hs = new HashSet<T>();
			for (final String s: ret) {
				final T t = tp.parse(s);
				hs.add(t);
			}
			return hs;
		} else
			throw new IllegalArgumentException("Don't know how to deal with other things than ListDef and SetDef yet");
	}

	@SuppressWarnings("unchecked")
	private <K,V> Map<K,V> getFromDatabase(final MapDef<K, V> md) {
		final byte[] b = getSerializableFromDatabase(md.name);
		if (b == null) return null;
		final ByteArrayInputStream bais = new ByteArrayInputStream(b);
		HashMap<String,String> ret;
		try {
			final ObjectInputStream ois = new ObjectInputStream(bais);
			ret = (HashMap<String,String>)ois.readObject();
		} catch (final Exception e) {
			return null;
		}
		if (ret == null) return null;
		final TypeParser<K> kp = getParserFor(md.getKeyType());
		final TypeParser<V> vp = getParserFor(md.getValueType());
		final HashMap<K,V> hm = new HashMap<K,V>();
		final Iterator<Map.Entry<String, String>> it = ret.entrySet().iterator();
		while(it.hasNext()) {
			final Map.Entry<String, String> mee = it.next();
			hm.put(kp.parse(mee.getKey()), vp.parse(mee.getValue()));
		}
		return hm;
	}

	// queues the write for the database writer thread; a null definition means "write all lists and maps"
	private <T> void storeInDatabase(final ValueDef<T> vdt, final T value) {
		final ValueTransaction<T> transaction = new ValueTransaction<T>();
		transaction.def = vdt;
		transaction.value = value;
		if (transaction.def == null)
			transaction.type = ValueTransaction.Type.TYPE_NONVALUE;
		synchronized (storeQueue) {
			storeQueue.add(transaction);
			storeQueue.notify();
		}
	}

	@SuppressWarnings("unchecked")
	private <T> void _storeInDatabase(final ValueTransaction<T> transaction) {
		final ValueDef<T> vdt = transaction.def;
		final T value = transaction.value;
		final SQLiteDatabase db = getDatabase(true);
		if (db == null) {
			Log.getLog().error("cannot write to database");
			return;
		}

		if (transaction.value == null) {
			// delete
			db.delete(ConfigOpenHelper.TABLE_CONFIG, "label=?", new String[] {transaction.def.name});
		} else {
			final ContentValues initialValues = new ContentValues();
			initialValues.put("label", transaction.def.name);
			if (value instanceof String) {
				final String strValue = ((String)value);
				initialValues.put("value", vdt instanceof EncryptedValueDef<?> ? CryptUtils.encrypt(vdt.getName(), strValue) : strValue);
			} else if (value instanceof Integer)
				initialValues.put("value", (long)(Integer)value);
			else if (value instanceof Long)
				initialValues.put("value", (Long)value);
			else if (value instanceof Boolean)
				initialValues.put("value", (Boolean)value);
			else if (value instanceof Float)
				initialValues.put("value", (double)(Float)value);
			else if (value instanceof Double)
				initialValues.put("value", (double)(Double)value);
			else {
				// Other types are stored as the text from their TypeWriter, which by default is
				// String.valueOf.
				final TypeWriter<T> tw = getTypeWriterFor(vdt.getType());
				final String strValue = tw.write(value);
				initialValues.put("value", vdt instanceof EncryptedValueDef<?> ? CryptUtils.encrypt(vdt.getName(), strValue) : strValue);
			}

			try {
				db.insertWithOnConflict(ConfigOpenHelper.TABLE_CONFIG, "value", initialValues, SQLiteDatabase.CONFLICT_REPLACE);
			} catch (final SQLiteException sqe) {
				Barfers.barf("de.priritor.emsc.Config.storeInDatabase() Android", sqe);
			}
		}
	}

	/**
	 * A null definition makes storeInDatabase queue a TYPE_NONVALUE transaction, so the dump runs
	 * on the writer thread after earlier queued writes.
	 */
	public void writeNonValuesToDatabase() {
		storeInDatabase(null, null);
	}

	/**
	 * Returns once the writer has taken every queued transaction, which can be before the last one
	 * has finished; the notify nudges a writer still waiting. Polls every 100 ms, and an interrupt
	 * stops the wait early.
	 */
	public void flushStoreQueue() {
		while (true) {
			synchronized (storeQueue) {
				if (storeQueue.isEmpty()) break;
				storeQueue.notify();
			}
			try {
				Thread.sleep(100);
			} catch (final InterruptedException ie) {
				break;
			}
		}
	}

	/**
	 * Added at the tail, so every earlier transaction is applied before the writer stops.
	 */
	private void killDatabaseWriter() {
		final ValueTransaction<?> transaction = new ValueTransaction<Object>();
		transaction.def = null;
		transaction.value = null;
		transaction.type = ValueTransaction.Type.TYPE_KOD;
		synchronized (storeQueue) {
			storeQueue.add(transaction);
			storeQueue.notify();
		}
	}

	@SuppressWarnings("unchecked")
	public void _writeNonValuesToDatabase() {
		try {
			// iterating over lists
			synchronized (lists) {
				for (final Map.Entry<CollectionDef<?>, Collection<?>> me: lists.entrySet()) {
					synchronized (me) {
						final TypeWriter<Object> tw = (TypeWriter<Object>)getTypeWriterFor(me.getKey().getType());
						final ArrayList<String> al = new ArrayList<String>();
						// Works on a copy, so callers can keep changing the live collection while
						// its elements are written.
						for (final Object o: snapshotOf(me.getValue()))
							al.add(tw.write(o));
						storeSerializableInDatabase(me.getKey().getName(), al);
					}
				}
			}

			// iterating over maps
			synchronized (maps) {
				for (final Map.Entry<MapDef<?,?>, Map<?, ?>> me: maps.entrySet()) {
					final TypeWriter<Object> tk = (TypeWriter<Object>)getTypeWriterFor(me.getKey().getKeyType());
					final TypeWriter<Object> tv = (TypeWriter<Object>)getTypeWriterFor(me.getKey().getValueType());
					final HashMap<String, String> hm = new HashMap<String, String>();
					synchronized (me) {
						// Copies the map before converting each pair to strings, as with the
						// collections above.
						for (final Map.Entry<Object, Object> mee: snapshotOf((Map<Object,Object>)me.getValue()).entrySet())
							hm.put(tk.write(mee.getKey()), tv.write(mee.getValue()));
						storeSerializableInDatabase(me.getKey().getName(), hm);
					}
				}
			}
		} catch (final IllegalStateException e) {
		} catch (final ConcurrentModificationException e) {
		}
	}

	// copies the collection, copying again if it was changed while being copied
	private static <E> ArrayList<E> snapshotOf(final Collection<E> c) {
		while (true) {
			try {
				return new ArrayList<E>(c);
			} catch (final ConcurrentModificationException e) {
				// changed while being copied; copy again
			}
		}
	}

	// copies the map, copying again if it was changed while being copied
	private static <K,V> HashMap<K,V> snapshotOf(final Map<K,V> m) {
		while (true) {
			try {
				return new HashMap<K,V>(m);
			} catch (final ConcurrentModificationException e) {
				// changed while being copied; copy again
			}
		}
	}

	/**
	 * Java-serializes the ArrayList or HashMap of strings so the readers' casts match. A null
	 * database from getDatabase shows up as the NullPointerException logged below. Each failure is
	 * only logged, and the stored row keeps its old value.
	 */
	private void storeSerializableInDatabase(final String label, final Object o) {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(o);
			final byte[] b = baos.toByteArray();
			final ContentValues initialValues = new ContentValues();
			initialValues.put("label", label);
			initialValues.put("value", b);
			getDatabase(true).insertWithOnConflict(ConfigOpenHelper.TABLE_CONFIG, "value", initialValues, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (final IOException ioe) {
			Log.getLog().notice("IOException writing " + label + " to database");
		} catch (final SQLiteCantOpenDatabaseException sccode) {
			Log.getLog().notice("SQLiteCantOpenDatabaseException writing " + label + " to database");
		} catch (final NullPointerException npe) {
			Log.getLog().notice("NullPointerException writing " + label + " to database");
		} catch (final SQLiteDatabaseLockedException e) {
			Log.getLog().notice("SQLiteDatabaseLockedException writing " + label + " to database");
		} catch (final SQLiteFullException e) {
			Log.getLog().notice("SQLiteFullException writing " + label + " to database");
		} catch (final SQLiteDiskIOException e) {
			Log.getLog().notice("SQLiteDiskIOException writing " + label + " to database");
		} catch (final SQLiteReadOnlyDatabaseException e) {
			Log.getLog().notice("SQLiteReadOnlyDatabaseException writing " + label + " to database");
		}
	}

	/**
	 * Turns stored text back into an element, key or value of a given type.
	 */
	public static interface TypeParser<T> {
		T parse(final String str);
	}

	/**
	 * A holder interface gives the registry its own class initialization, so it exists when first
	 * used, even from Config's static block.
	 */
	private interface ParserRegHolder {
		public final static Map<Class<?>, TypeParser<?>> parsersReg = new HashMap<Class<?>, TypeParser<?>>();
	}

	/**
	 * A later registration for the same class replaces the earlier one.
	 */
	public static <T> void registerParser(final Class<T> cls, final TypeParser<T> tp) {
		ParserRegHolder.parsersReg.put(cls, tp);
	}

	@SuppressWarnings("unchecked")
	static <T> TypeParser<T> getParserFor(final Class<T> cls) {
		if (Number.class.isAssignableFrom(cls) || Boolean.class == cls)
			return new ValueOfMethodBasedParser<T>(cls);
		if (cls == String.class)
			return (TypeParser<T>)new TypeParser<String>() {
				public String parse(final String str) {return str;}
		};

		final TypeParser<T> tp = (TypeParser<T>)ParserRegHolder.parsersReg.get(cls);
		if (tp == null) throw new RuntimeException("Could not find parser for type " + cls.getName());
		return tp;
	}

	/**
	 * Calls valueOf(String) by reflection: Integer gives "12" to 12, and Boolean gives true only
	 * for "true" in any case, so "yes" gives false.
	 */
	private static class ValueOfMethodBasedParser<T> implements TypeParser<T> {
		private final Class<T> cls;
		public ValueOfMethodBasedParser(final Class<T> cls) {
			this.cls = cls;
		}
		@SuppressWarnings("unchecked")
		public T parse(final String str) {
			try {
				final Method valueOfMethod = cls.getMethod("valueOf", new Class[] {String.class});
				final T ret = (T)valueOfMethod.invoke(null, new Object[] {str});
				return ret;
			} catch (final IllegalAccessException iae) {
				throw new RuntimeException("Parsing error. Cause ", iae);
			} catch (final IllegalArgumentException iae) {
				throw new RuntimeException("Parsing error. Cause ", iae);
			} catch (final InvocationTargetException ite) {
				// A NumberFormatException thrown inside valueOf arrives wrapped in
				// InvocationTargetException and leaves here as a RuntimeException.
				throw new RuntimeException("Parsing error. Cause ", ite);
			} catch (final NoSuchMethodException nsme) {
				// Reached for a Number subclass that has no static valueOf(String).
				throw new AssertionError("Unexpected error. Could not find method valueOf in class " + cls.getName());
			} catch (final SecurityException se) {
				throw new RuntimeException("Parsing error. Cause ", se);
			}
		}
	}

	// skips leading non-digits, then parses the rest; 0 if nothing is left
	static int parseBrokenInt(String str) {
		while (true) {
			if (str.length() == 0) return 0;
			final char c = str.charAt(0);
			if (Character.isDigit(c)) break;
			str = str.substring(1);
		}
		return Integer.parseInt(str);
	}

	/**
	 * Turns a value into the text that the matching TypeParser must be able to read back.
	 */
	public static interface TypeWriter<T> {
		String write(final T t);
	}

	/**
	 * Lazily initialized registry, for the same reason as ParserRegHolder.
	 */
	private interface TypeWriterRegHolder {
		final static Map<Class<?>, TypeWriter<?>> typeWriterReg = new HashMap<Class<?>, TypeWriter<?>>();
	}

	/**
	 * A later registration for the same class replaces the earlier one.
	 */
	public static <T> void registerTypeWriter(final Class<T> cls, final TypeWriter<T> tw) {
		TypeWriterRegHolder.typeWriterReg.put(cls, tw);
	}

	@SuppressWarnings("unchecked")
	static <T> TypeWriter<T> getTypeWriterFor(final Class<T> cls) {
		final TypeWriter<T> tw = (TypeWriter<T>)TypeWriterRegHolder.typeWriterReg.get(cls);
		if (tw != null) return tw;
		return (TypeWriter<T>)ToStringTypeWriter.InstanceHolder.INSTANCE;
	}

	/**
	 * One shared stateless instance, created on first use through its holder interface.
	 */
	private static class ToStringTypeWriter implements TypeWriter<Object> {
		public String write(final Object t) {return String.valueOf(t);}
		public interface InstanceHolder {ToStringTypeWriter INSTANCE = new ToStringTypeWriter();}
	}

	/**
	 * Single table at schema version 1; with the default name, Android opens it as a file in the
	 * app's database directory.
	 */
	static class ConfigOpenHelper extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 1;
		public static final String TABLE_CONFIG = "yf_config";

		final boolean flush;

		public ConfigOpenHelper(final Context ctx, final String name, final boolean flush) {
			super(ctx, name, null, DATABASE_VERSION);
			this.flush = flush;
		}

		/**
		 * Called by SQLiteOpenHelper only for a database with no schema yet; with flush set, any
		 * existing table is dropped before it is created.
		 */
		@Override
		public void onCreate(final SQLiteDatabase db) {
			if (flush) flushDatabase(db);
			setUpDatabase(db);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// Any older version other than 0 throws, so raising DATABASE_VERSION without changing
			// this breaks opening existing databases.
			if (oldVersion == 0)
				setUpDatabase(db);
			else
				throw new RuntimeException("Database upgrading not yet implemented because there was no need");

		}

		public void setUpDatabase(final SQLiteDatabase db) {
			// The unique label makes CONFLICT_REPLACE act as one upsert per setting; the BLOB
			// column keeps integers, reals, text and bytes as inserted.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CONFIG + " (id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT UNIQUE, value BLOB)");
		}

		public void flushDatabase(final SQLiteDatabase db) {
			// Drops only the settings table; clearConfig and onCreate recreate it with
			// setUpDatabase.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONFIG);
		}
	}

	/**
	 * XORs a value's bytes with a pseudo-random stream seeded from its label; XOR with the same
	 * stream reverses itself, so crypt serves both directions.
	 */
	static class CryptUtils {

		private CryptUtils() {}

		// derives the random seed from the value's label
		private static long seed(final String str) {
			final int len = str.length();
			long ret = 0;
			for (int i = 0; i < len; i++) {
				ret ^= (byte)(ret >>> (8*3)) & 0x42;
				ret ^= (byte)((byte)(ret >>> (8*6)) & ~0x7b);
				ret ^= (byte)str.charAt(i);
				ret <<= 3;
			}
			return ret;
		}

		/**
		 * Changes b in place. java.util.Random's algorithm is fixed, so one seed gives the same
		 * byte stream on every JVM, and equal salt and length give equal key bytes.
		 */
		private static void crypt(final byte[] b, final String salt) {
			final Random r = new Random(seed(salt));
			final byte[] b2 = new byte[b.length];
			r.nextBytes(b2);
			for (int i = 0; i < b.length; i++)
				b[i] = (byte)(b[i] ^ b2[i]);
		}

		/**
		 * null and any string not both starting and ending with a tilde come back unchanged; an
		 * empty string throws at charAt, which getFromDatabase turns into null.
		 */
		static String decrypt(final String salt, final String encryptedData) {
			if (encryptedData == null) return encryptedData;
			if (encryptedData.charAt(0) != '~') return encryptedData;
			if (encryptedData.charAt(encryptedData.length() - 1) != '~') return encryptedData;
			final byte[] b = MyBase64.base64ToByteArray(encryptedData);
			crypt(b, salt);
			return new String(b, Charsets.UTF_8);
		}

		/**
		 * Encodes as UTF-8, XORs, then Base64-encodes and wraps in tildes, the marker decrypt
		 * checks before decoding.
		 */
		static String encrypt(final String salt, final String data) {
			if (data == null) return null;
			final byte[] b = data.getBytes(Charsets.UTF_8);
			crypt(b, salt);
			return "~" + MyBase64.byteArrayToBase64(b) + "~";
		}
	}

	@Override
	public String toString() {
		return toString(false);
	}

	/**
	 * Builds its text from ConfigImEx's export of this configuration after passing loudly to
	 * hidePasswords.
	 */
	public String toString(final boolean loudly) {
		final ConfigImEx configImEx = new ConfigImEx();
		configImEx.hidePasswords(loudly);
		return configImEx.exportConfig(this);
	}

}
