package de.priritor.yf_android.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.priritor.emsc.Config;
import de.priritor.emsc.EMSC_SC_dns;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;
import de.priritor.yf_android.config.items.BooleanItem;
import de.priritor.yf_android.config.items.DependingItem;
import de.priritor.yf_android.config.items.EditTextItem;
import de.priritor.yf_android.config.items.ItemPlateTCI;
import de.priritor.yf_android.config.items.SpinnerItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Configuration screen for connection parameters. A general plate is always shown; a
 * protocol-specific plate shows only in expert mode, and inside it each item decides its own
 * visibility from the currently edited protocol (ca.ems.newConfig). It implements DependingItem so
 * the activity can ask it to refresh visibility when settings change.
 */
public class FragmentConnectionParameters extends BaseFragment implements DependingItem {

    BooleanItem dns_case_insensitive;

    BooleanItem dns_nodirect;
    BooleanItem avoid_edns;
    EditTextItem<Integer> udp_new_port_interval;
    EditTextItem<Integer> udp_new_port_every;
    EditTextItem<Integer> udp_srcport;
    BooleanItem https_ssl;
    SpinnerItem<String> ssl_protocol;
    SpinnerItem<String> ftp_mode;
    EditTextItem<Integer> minimum_post_size;
    EditTextItem<Integer> post_minimum_holdoff_time;
    EditTextItem<Integer> post_typical_holdoff_time;
    EditTextItem<Integer> post_maximum_holdoff_time;
    EditTextItem<Integer> post_error_holdoff_time;
    EditTextItem<Integer> post_minimum_queue_length;
    EditTextItem<Integer> post_max_frames;
    EditTextItem<Integer> post_max_connections;
    EditTextItem<Integer> post_avg_uplink_duration;
    EditTextItem<Integer> post_min_post_size;
    EditTextItem<Integer> get_minimum_holdoff_time;
    EditTextItem<Integer> get_typical_holdoff_time;
    EditTextItem<Integer> get_maximum_holdoff_time;
    EditTextItem<Integer> get_error_holdoff_time;
    EditTextItem<Integer> get_minimum_queue_length;
    EditTextItem<Integer> get_max_blocks;
    EditTextItem<Integer> get_max_connections;
    EditTextItem<Integer> get_avg_uplink_duration;
    EditTextItem<Integer> get_min_get_size;
    EditTextItem<Integer> get_max_get_size;
    ItemPlateTCI ip2;
    ItemPlateTCI ip;

    LinearLayout rootView;
    ConfigActivity ca;

    SpinnerItem<Integer> protocol;
    BooleanItem cb_http11;
    EditTextItem<Integer> initial_post_size;
    /**
     * Share of the row width given to the input control of text and spinner items.
     */
    static final float RELWIDTHCONTROL=0.4f;
    /**
     * Smaller share for switch controls, which also use WRAP_CONTENT as their absolute width.
     */
    static final float RELWIDTHCONTROL_SWITCH=0.25f;
    SpinnerItem<Integer> dns_query_type;
    SpinnerItem<String> dns_domain;
    EditTextItem<Integer> dns_max_tx_interval;
    EditTextItem<Float> dns_min_tx_interval;
    EditTextItem<Integer> dns_repetition_interval;
    EditTextItem<Integer> dns_edns_maximum_payload_size;
    EditTextItem<Float> dns_tx_adaption_factor;

    /**
     * Each options_* list pairs with the descriptions_* list below it by index: the spinner shows
     * description i and stores option i. Both must have the same length and order.
     */
    public final List<Integer> options_protocol = new ArrayList<>();
    public final List<String> descriptions_protocol = new ArrayList<>();

    public final List<String> options_ftp_mode = new ArrayList<>();
    public final List<String> descriptions_ftp_mode = new ArrayList<>();

    public final List<String> options_ssl = new ArrayList<>();
    public final List<String> descriptions_ssl = new ArrayList<>();

    public final List<String> options_dns_domain = new ArrayList<>();
    public final List<String> descriptions_dns_domain = new ArrayList<>();

    public final List<Integer> options_dns_query_type = new ArrayList<>();
    public final List<String> descriptions_dns_query_type = new ArrayList<>();

    /**
     * Protocols for which the HTTP/1.1 switch is offered. Read by cb_http11.isVisible, so it must
     * be filled before visibility is evaluated.
     */
    final List<String> http_like_protocols = new ArrayList<>();

    /**
     * Rebuilds every option and description list. Each list is cleared first because onCreateView,
     * which calls this, can run again after the view is destroyed. Without the clear, entries
     * would repeat and the index pairing would break.
     */
    protected void init() {
        options_protocol.clear();
        // Stored protocol codes. Code i matches description i below, for example 46 pairs with
        // "prefer IPv4" and 4 with "only IPv4".
        options_protocol.add(0);
        options_protocol.add(46);
        options_protocol.add(64);
        options_protocol.add(4);
        options_protocol.add(6);

        descriptions_protocol.clear();
        descriptions_protocol.add(Xlate.get("CS_SCP_OPTION_WHATEVER_WORKS"));
        descriptions_protocol.add(Xlate.get("CS_SCP_OPTION_PREFER_IPV4"));
        descriptions_protocol.add(Xlate.get("CS_SCP_OPTION_PREFER_IPV6"));
        descriptions_protocol.add(Xlate.get("CS_SCP_OPTION_ONLY_IPV4"));
        descriptions_protocol.add(Xlate.get("CS_SCP_OPTION_ONLY_IPV6"));

        options_ftp_mode.clear();
        options_ftp_mode.add("both");
        options_ftp_mode.add("normal");
        options_ftp_mode.add("passive");

        descriptions_ftp_mode.clear();
        descriptions_ftp_mode.add(Xlate.get("CC_FTPMODE_both"));
        descriptions_ftp_mode.add(Xlate.get("CC_FTPMODE_normal"));
        descriptions_ftp_mode.add(Xlate.get("CC_FTPMODE_passive"));

        options_ssl.clear();
        options_ssl.add("TLSv1");
        options_ssl.add("TLSv1.1");
        options_ssl.add("TLSv1.2");
        options_ssl.add("any");

        descriptions_ssl.clear();
        descriptions_ssl.add(Xlate.get("CC_SSL_PROTO_TLSv1"));
        descriptions_ssl.add(Xlate.get("CC_SSL_PROTO_TLSv1.1"));
        descriptions_ssl.add(Xlate.get("CC_SSL_PROTO_TLSv1.2"));
        descriptions_ssl.add(Xlate.get("CC_SSL_PROTO_any"));

        options_dns_domain.clear();
        descriptions_dns_domain.clear();
        options_dns_domain.add("");  // := whatever works.
        descriptions_dns_domain.add(Xlate.get("whatever_works"));
        // Each entry of EMSC_SC_dns.DOMAIN_LIST gets a numbered label starting at 1, because index
        // 0 of both lists is already the "whatever works" entry. For example, a list of 3 domains
        // gives 4 spinner entries labelled whatever, 1, 2 and 3.
        for (int i=0; i<EMSC_SC_dns.DOMAIN_LIST.length; i++) {
            options_dns_domain.add(EMSC_SC_dns.DOMAIN_LIST[i]);
            descriptions_dns_domain.add(Xlate.get("DNS_DOMAIN",i+1));
        }

        options_dns_query_type.clear();
        // The numbers are DNS record type codes. Their order must match the descriptions added
        // below, so the 16/15 order here must stay the same as TXT/MX there.
        options_dns_query_type.add(0);    // whatever works.
        options_dns_query_type.add(10);
        options_dns_query_type.add(11);
        options_dns_query_type.add(16);
        options_dns_query_type.add(15);
        options_dns_query_type.add(28);
        options_dns_query_type.add(5);
        options_dns_query_type.add(255);

        descriptions_dns_query_type.clear();
        descriptions_dns_query_type.add(Xlate.get("whatever_works"));
        descriptions_dns_query_type.add("NULL");   // etype 10
        descriptions_dns_query_type.add("WKS");    // etype 11
        descriptions_dns_query_type.add("TXT");    // etype 16
        descriptions_dns_query_type.add("MX");     // etype 15
        descriptions_dns_query_type.add("AAAA");   // etype 28
        descriptions_dns_query_type.add("CNAME");   // etype 5
        descriptions_dns_query_type.add("ANY");    // etype 255

        http_like_protocols.clear();
        http_like_protocols.add("http");
        http_like_protocols.add("https");
        http_like_protocols.add("post");
        http_like_protocols.add("cgi");
        http_like_protocols.add("get");
    }

    public FragmentConnectionParameters() { this(null); }

    /**
     * When called without an activity it falls back to getActivity(). A fragment that is not yet
     * attached returns null there, so ca may stay null and the fragment is then not registered as
     * a dependent.
     */
    public FragmentConnectionParameters(ConfigActivity ca) {
        if (ca==null) ca = (ConfigActivity) getActivity(); // null-safeness!
        this.ca = ca;
        if (ca!=null) ca.registerAsDependent(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void updateVisibility() {
        // conditions are in the subclasses overridden isVisible
        super.updateVisibility();

        // ip2 comes first so the whole protocol-specific plate is switched before its items. Any
        // new protocol-dependent field must be added to this array, or it keeps the visibility it
        // had when created.
        DependingItem[] items = { ip2, protocol,
                cb_http11,
                initial_post_size,
                minimum_post_size,
                post_minimum_holdoff_time,
                post_typical_holdoff_time,
                post_maximum_holdoff_time,
                post_error_holdoff_time,
                post_minimum_queue_length,
                post_max_frames,
                post_max_connections,
                post_avg_uplink_duration,
                post_min_post_size,
                get_minimum_holdoff_time,
                get_typical_holdoff_time,
                get_maximum_holdoff_time,
                get_error_holdoff_time,
                get_minimum_queue_length,
                get_max_blocks,
                get_max_connections,
                get_avg_uplink_duration,
                get_min_get_size,
                get_max_get_size,
                ftp_mode,
                https_ssl,
                ssl_protocol,
                udp_srcport,
                udp_new_port_every,
                udp_new_port_interval,
                avoid_edns,
                dns_nodirect,
                dns_case_insensitive,
                dns_max_tx_interval,
                dns_min_tx_interval,
                dns_repetition_interval,
                dns_edns_maximum_payload_size,
                dns_tx_adaption_factor,
                dns_domain,
                dns_query_type
        };
        for (DependingItem item: items)  {
            if (item!=null) item.updateVisibility();
        }
    }

    @Override
    public void onStop()  {
        super.onStop();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init must run before any item is built, because the spinners receive these lists and
        // cb_http11 reads http_like_protocols.
        init();
        // The layout is inflated without attaching it to container; the fragment machinery adds
        // the returned view.
        rootView =  (LinearLayout) inflater.inflate(R.layout.plates, container, false);

        ip = new ItemPlateTCI(ca,rootView,"CFG_CONNECTION_PARAMETERS_GENERAL");
        rootView.addView(ip.getView(),ip.getLayoutParameters());

        // RTTIntervalToolTip
        EditTextItem<Integer> interval = new EditTextItem<>(ca, Config.RTT_INTERVAL, "CC_RTT","MILLISECONDS",null, 2000, Integer.MAX_VALUE);
        interval.et.setHint(Xlate.get("HINT_OFF"));
        interval.setHintText("RTTIntervalToolTip");
        interval.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip.add(interval);

        // KeepaliveIntervalToolTip
        EditTextItem<Integer> ki = new EditTextItem<>(ca, Config.KEEPALIVE_INTERVAL, "CC_KAI","MILLISECONDS",null, 1000, 60000);
        ki.et.setHint("20000");
        ki.setHintText("KeepaliveIntervalToolTip");
        ki.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip.add(ki);

        // ReconnectDelayToolTip
        EditTextItem<Integer> reconnect = new EditTextItem<>(ca, Config.RECONNECT_DELAY, "CC_RD","MILLISECONDS",null, 0, Integer.MAX_VALUE);
        reconnect.et.setHint("5000");
        reconnect.setHintText("ReconnectDelayToolTip");
        reconnect.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip.add(reconnect);

        // The whole protocol-specific plate is hidden unless expert mode is set; it defaults to
        // false when the key is absent.
        ip2 = new ItemPlateTCI(ca,rootView,"CFG_CONNECTION_PARAMETERS_PROTOCOL_SPECIFIC") {
            @Override
            public boolean isVisible() {
                return (ca.ems.newConfig.get(Config.EXPERT_MODE,false));
            }
        };
        rootView.addView(ip2.getView(),ip2.getLayoutParameters());

        // The IPv4/IPv6 preference is not shown for the dns and echo protocols. A null protocol
        // does not match either, so the item stays visible.
        protocol = new SpinnerItem<Integer>(ca, "CS_SCP", null, Config.SERVER_CONNECTION_PROTOCOL, options_protocol, descriptions_protocol) {
            @Override
            public boolean isVisible() {
                String proto_string = ca.ems.newConfig.get(Config.PROTOCOL);
                if ("dns".equals(proto_string)) return false;
                return !"echo".equals(proto_string);
            }
        };
        protocol.setHintText("ServerConnectionProtocolToolTip");
        ip2.add(protocol);

        // UseHTTP11ToolTip
        cb_http11 = new BooleanItem(ca, Config.USE_HTTP11, "CC_HTTP11") {
            @Override
            protected boolean isVisible() {
                final String protocol = ca.ems.newConfig.get(Config.PROTOCOL);
                return http_like_protocols.contains(protocol);
            }
        };
        cb_http11.setHintText("UseHTTP11ToolTip");
        cb_http11.setRelativeWidthOfControl(RELWIDTHCONTROL_SWITCH);
        cb_http11.setAbsoluteWidthControl(ViewGroup.LayoutParams.WRAP_CONTENT);
        ip2.add(cb_http11);


        final List<Integer> poptions = new ArrayList<>();
        poptions.add(20000000); poptions.add(2000000); poptions.add(200000); poptions.add(20000);
        // Unlike the others, this item also offers preset values through poptions.
        initial_post_size = new EditTextItem<Integer>(ca, Config.INITIAL_POST_SIZE,"CC_IPS","",poptions,20000,Integer.MAX_VALUE,20000000) {
            @Override
            public boolean isVisible() {
                // Only the http and cgi protocols use the initial and minimum POST sizes.
                String proto = ca.ems.newConfig.get(Config.PROTOCOL);
                return "http".equals(proto) || "cgi".equals(proto);
            }
        };
        initial_post_size.setHintText("InitialPOSTSizeToolTip");
        initial_post_size.setMinEms(8);
        initial_post_size.setMaxEms(10);
        initial_post_size.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip2.add(initial_post_size);

        // minimum POST size
        minimum_post_size = new EditTextItem<Integer>(ca, Config.MINIMUM_POST_SIZE,"CC_MPS","", null, 2000, Integer.MAX_VALUE, 20000) {
            @Override
            public boolean isVisible() {
                String proto = ca.ems.newConfig.get(Config.PROTOCOL);
                return "http".equals(proto) || "cgi".equals(proto);
            }
        };
        minimum_post_size.setHintText("MinimumPOSTSizeToolTip");
        minimum_post_size.setMinEms(5); minimum_post_size.setMaxEms(10);
        minimum_post_size.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip2.add(minimum_post_size);

        // POST_MIN_HOLDOFF
        post_minimum_holdoff_time = new EditTextItemPOST<>(ca,Config.POST_MIN_HOLDOFF,"CPS_MIN_HOLDOFF","CPS_FORMAT_MS",null,0,1000,5);
        post_minimum_holdoff_time.setHintText("CPS_MIN_HOLDOFF_TOOLTIP");
        post_minimum_holdoff_time.setMinEms(5); post_minimum_holdoff_time.setMaxEms(5);
        post_minimum_holdoff_time.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip2.add(post_minimum_holdoff_time);

        // POST_TYP_HOLDOFF
        post_typical_holdoff_time = new EditTextItemPOST<>(ca,Config.POST_TYP_HOLDOFF,"CPS_TYP_HOLDOFF","CPS_FORMAT_MS",null,5,3000,500);
        post_typical_holdoff_time.setHintText("CPS_TYP_HOLDOFF_TOOLTIP");
        post_typical_holdoff_time.setMinEms(5); post_typical_holdoff_time.setMaxEms(5);
        post_typical_holdoff_time.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip2.add(post_typical_holdoff_time);

        // POST_MAX_HOLDOFF
        post_maximum_holdoff_time = new EditTextItemPOST<>(ca,Config.POST_MAX_HOLDOFF,"CPS_MAX_HOLDOFF","CPS_FORMAT_MS",null,20,20000,3000);
        post_maximum_holdoff_time.setHintText("CPS_MAX_HOLDOFF_TOOLTIP");
        post_maximum_holdoff_time.setMinEms(5); post_maximum_holdoff_time.setMaxEms(5);
        post_maximum_holdoff_time.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip2.add(post_maximum_holdoff_time);

        // POST_ERR_HOLDOFF
        post_error_holdoff_time = new EditTextItemPOST<>(ca,Config.POST_ERR_HOLDOFF,"CPS_ERR_HOLDOFF","CPS_FORMAT_MS",null,1000,20000,5000);
        post_error_holdoff_time.setHintText("CPS_ERR_HOLDOFF_TOOLTIP");
        post_error_holdoff_time.setMinEms(5); post_error_holdoff_time.setMaxEms(5);
        post_error_holdoff_time.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip2.add(post_error_holdoff_time);

        // POST_MIN_QUEUE
        post_minimum_queue_length = new EditTextItemPOST<>(ca,Config.POST_MIN_QUEUE,"CPS_MIN_QUEUE","CPS_FORMAT",null,1,20,3);
        post_minimum_queue_length.setHintText("CPS_MIN_QUEUE_TOOLTIP");
        post_minimum_queue_length.setMinEms(3); post_minimum_queue_length.setMaxEms(3);
        post_minimum_queue_length.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip2.add(post_minimum_queue_length);

        // POST_MAX_FRAMES
        post_max_frames = new EditTextItemPOST<>(ca,Config.POST_MAX_FRAMES,"CPS_MAX_FRAMES","CPS_FORMAT",null,1,5000,100);
        post_max_frames.setHintText("CPS_MAX_FRAMES_TOOLTIP");
        post_max_frames.setMinEms(3); post_max_frames.setMaxEms(3);
        post_max_frames.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip2.add(post_max_frames);

        // POST_MAX_CONNECTIONS
        post_max_connections = new EditTextItemPOST<>(ca,Config.POST_MAX_CONNECTIONS,"CPS_MAX_CONNECTIONS","CPS_FORMAT",null,1,20,2);
        post_max_connections.setHintText("CPS_MAX_CONNECTIONS_TOOLTIP");
        post_max_connections.setMinEms(3); post_max_connections.setMaxEms(3);
        post_max_connections.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip2.add(post_max_connections);

        // POST_AVG_UPLINK_DUR
        post_avg_uplink_duration = new EditTextItemPOST<>(ca,Config.POST_AVG_UPLINK_DUR,"CPS_AVG_UPLINK_DUR","CPS_FORMAT_MS",null,1,5000,500);
        post_avg_uplink_duration.setHintText("CPS_AVG_UPLINK_DUR_TOOLTIP");
        post_avg_uplink_duration.setMinEms(5); post_avg_uplink_duration.setMaxEms(5);
        post_avg_uplink_duration.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip2.add(post_avg_uplink_duration);

        // POST_MIN_POST_SIZE
        post_min_post_size = new EditTextItemPOST<>(ca,Config.POST_MIN_POST_SIZE,"CPS_MIN_POST_SIZE","CPS_FORMAT",null,100,20000,3000);
        post_min_post_size.setHintText("CPS_MIN_POST_SIZE_TOOLTIP");
        post_min_post_size.setMinEms(5); post_min_post_size.setMaxEms(8);
        post_min_post_size.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip2.add(post_min_post_size);

        // GET_MIN_HOLDOFF
        get_minimum_holdoff_time = new EditTextItemGET<>(ca,Config.GET_MIN_HOLDOFF,"CGS_MIN_HOLDOFF","CGS_FORMAT_MS",null,0,1000,5);
        get_minimum_holdoff_time.setHintText("CGS_MIN_HOLDOFF_TOOLTIP");
        get_minimum_holdoff_time.setMinEms(5); get_minimum_holdoff_time.setMaxEms(5);
        get_minimum_holdoff_time.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip2.add(get_minimum_holdoff_time);

        // GET_TYP_HOLDOFF
        get_typical_holdoff_time = new EditTextItemGET<>(ca,Config.GET_TYP_HOLDOFF,"CGS_TYP_HOLDOFF","CGS_FORMAT_MS",null,5,3000,500);
        get_typical_holdoff_time.setHintText("CGS_TYP_HOLDOFF_TOOLTIP");
        get_typical_holdoff_time.setMinEms(5); get_typical_holdoff_time.setMaxEms(5);
        get_typical_holdoff_time.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip2.add(get_typical_holdoff_time);

        // GET_MAX_HOLDOFF
        get_maximum_holdoff_time = new EditTextItemGET<>(ca,Config.GET_MAX_HOLDOFF,"CGS_MAX_HOLDOFF","CGS_FORMAT_MS",null,20,20000,3000);
        get_maximum_holdoff_time.setHintText("CGS_MAX_HOLDOFF_TOOLTIP");
        get_maximum_holdoff_time.setMinEms(5); get_maximum_holdoff_time.setMaxEms(5);
        get_maximum_holdoff_time.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip2.add(get_maximum_holdoff_time);

        // GET_ERR_HOLDOFF
        get_error_holdoff_time = new EditTextItemGET<>(ca,Config.GET_ERR_HOLDOFF,"CGS_ERR_HOLDOFF","CGS_FORMAT_MS",null,1000,20000,5000);
        get_error_holdoff_time.setHintText("CGS_ERR_HOLDOFF_TOOLTIP");
        get_error_holdoff_time.setMinEms(5); get_error_holdoff_time.setMaxEms(5);
        get_error_holdoff_time.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip2.add(get_error_holdoff_time);

        // GET_MIN_QUEUE
        get_minimum_queue_length = new EditTextItemGET<>(ca,Config.GET_MIN_QUEUE,"CGS_MIN_QUEUE","CGS_FORMAT",null,1,20,3);
        get_minimum_queue_length.setHintText("CGS_MIN_QUEUE_TOOLTIP");
        get_minimum_queue_length.setMinEms(3); get_minimum_queue_length.setMaxEms(3);
        get_minimum_queue_length.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip2.add(get_minimum_queue_length);

        // GET_MAX_BLOCKS
        get_max_blocks = new EditTextItemGET<>(ca,Config.GET_MAX_BLOCKS,"CGS_MAX_BLOCKS","CGS_FORMAT",null,1,5000,10);
        get_max_blocks.setHintText("CGS_MAX_BLOCKS_TOOLTIP");
        get_max_blocks.setMinEms(3); get_max_blocks.setMaxEms(3);
        get_max_blocks.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip2.add(get_max_blocks);

        // GET_MAX_CONNECTIONS
        get_max_connections = new EditTextItemGET<>(ca,Config.GET_MAX_CONNECTIONS,"CGS_MAX_CONNECTIONS","CGS_FORMAT",null,1,20,2);
        get_max_connections.setHintText("CGS_MAX_CONNECTIONS_TOOLTIP");
        get_max_connections.setMinEms(3); get_max_connections.setMaxEms(3);
        get_max_connections.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip2.add(get_max_connections);

        // GET_AVG_UPLINK_DUR
        get_avg_uplink_duration = new EditTextItemGET<>(ca,Config.GET_AVG_UPLINK_DUR,"CGS_AVG_UPLINK_DUR","CGS_FORMAT_MS",null,1,5000,500);
        get_avg_uplink_duration.setHintText("CGS_AVG_UPLINK_DUR_TOOLTIP");
        get_avg_uplink_duration.setMinEms(5); get_avg_uplink_duration.setMaxEms(5);
        get_avg_uplink_duration.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip2.add(get_avg_uplink_duration);

        // GET_MIN_GET_SIZE
        get_min_get_size = new EditTextItemGET<>(ca,Config.GET_MIN_GET_SIZE,"CGS_MIN_GET_SIZE","CGS_FORMAT",null,100,20000,3000);
        get_min_get_size.setHintText("CGS_MIN_GET_SIZE_TOOLTIP");
        get_min_get_size.setMinEms(5); get_min_get_size.setMaxEms(8);
        get_min_get_size.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip2.add(get_min_get_size);

        // GET_MAX_GET_SIZE
        get_max_get_size = new EditTextItemGET<>(ca,Config.GET_MAX_GET_SIZE,"CGS_MAX_GET_SIZE","CGS_FORMAT",null,100,1000*1000,30000);
        get_max_get_size.setHintText("CGS_MAX_GET_SIZE_TOOLTIP");
        get_max_get_size.setMinEms(5); get_max_get_size.setMaxEms(8);
        get_max_get_size.setRelativeWidthOfControl(RELWIDTHCONTROL);
        ip2.add(get_max_get_size);

        ftp_mode = new SpinnerItem<String>(ca, "CC_FTPMODE", null, Config.FTP_MODE, options_ftp_mode, descriptions_ftp_mode) {
            @Override
            public boolean isVisible() {
                final String protocol = ca.ems.newConfig.get(Config.PROTOCOL);
                return "ftp".equals(protocol);
            }
        }; ftp_mode.setHintText("FtpModeToolTip");
        ip2.add(ftp_mode);

        https_ssl = new BooleanItem(ca, Config.HTTPS_SSL, "CC_SSL") {
            @Override
            public boolean isVisible() {
                final String protocol = ca.ems.newConfig.get(Config.PROTOCOL);
                return "https".equals(protocol);
            }
        }; https_ssl.setHintText("UseTrueSSLToolTip");
        https_ssl.setRelativeWidthOfControl(RELWIDTHCONTROL_SWITCH);
        https_ssl.setAbsoluteWidthControl(ViewGroup.LayoutParams.WRAP_CONTENT);
        ip2.add(https_ssl);

        // https only!
        ssl_protocol = new SpinnerItem<String>(ca, "CC_SSL_PROTO", null, Config.SSLPROTO, options_ssl, descriptions_ssl) {
            @Override
            public boolean isVisible() {
                final String protocol = ca.ems.newConfig.get(Config.PROTOCOL);
                final boolean is_ssl = ca.ems.newConfig.get(Config.HTTPS_SSL,false); // default is false!
                return "https".equals(protocol) && is_ssl;
            }
        }; ssl_protocol.setHintText("SslProtoToolTip");
        ssl_protocol.setIndented(1);
        ip2.add(ssl_protocol);

        // UDPSrcPortToolTip
        udp_srcport = new EditTextItemUDP<>(ca, Config.UDP_SRCPORT,"CC_UDP_SRCPORT",null,null,0,0xffff);
        udp_srcport.setHintText("UDPSrcPortToolTip");
        ip2.add(udp_srcport);
        // UDPNewSrcPortEveryToolTip
        udp_new_port_every =
            new EditTextItemUDP<>(ca, Config.UDP_NEWSRCPORTEVERY, "CC_UDP_NEWSRCPORTEVERY", null, null, 0, Integer.MAX_VALUE);
        udp_new_port_every.setHintText("UDPNewSrcPortEveryToolTip");
        ip2.add(udp_new_port_every);

        // UDPNewSrcPortTimeToolTip
        udp_new_port_interval =
            new EditTextItemUDP<>(ca, Config.UDP_NEWSRCPORTTIME, "CC_UDP_NEWSRCPORTTIME", "MILLISECONDS", null, 1000, Integer.MAX_VALUE);
        udp_new_port_interval.setHintText("UDPNewSrcPortTimeToolTip");
        ip2.add(udp_new_port_interval);

        avoid_edns = new BooleanItemDNS(ca, Config.DNS_AVOID_EDNS, "CC_DNS_AVOID_EDNS");
        avoid_edns.setHintText("DnsAvoidEdnsToolTip");
        ip2.add(avoid_edns);

        dns_nodirect = new BooleanItemDNS(ca, Config.DNS_NO_DIRECT_CONNECTION, "CC_DNSNODIRECT");
        dns_nodirect.setHintText("DNSNoDirectConnectionToolTip");
        ip2.add(dns_nodirect);

        dns_case_insensitive = new BooleanItemDNS(ca, Config.DNS_CASE_INSENSITIVE, "CC_DNS_CASE_INSENSITIVE");
        dns_case_insensitive.setHintText("DNSCaseInsensitiveToolTip");
        ip2.add(dns_case_insensitive);

        // DNSMaxTxIntervalToolTip
        dns_max_tx_interval = new EditTextItemDNS<>(ca, Config.DNS_MAX_TX_INTERVAL, "CC_DNS_MAXTXINTERVAL", "MILLISECONDS", null,
            1,5000, 1000);
        dns_max_tx_interval.setHintText("DNSMaxTxIntervalToolTip");
        ip2.add(dns_max_tx_interval);

        // The values are written as float literals (0.1f, 5000f, 1f) so that E is inferred as
        // Float, matching the Float field. Integer literals would not compile against it.
        dns_min_tx_interval = new EditTextItemDNS<>(ca, Config.DNS_MIN_TX_INTERVAL, "CC_DNS_MINTXINTERVAL","MILLISECONDS", null,
            0.1f, 5000f, 1f);
        dns_min_tx_interval.setHintText("DNSMinTxIntervalToolTip");
        ip2.add(dns_min_tx_interval);

        // DNSRepIntervalToolTip
        dns_repetition_interval =
            new EditTextItemDNS<Integer>(ca, Config.DNS_REP_INTERVAL, "CC_DNS_REPINTERVAL", "MILLISECONDS", null, 2000, 60000, 5000);
        dns_repetition_interval.setHintText("DNSRepIntervalToolTip");
        ip2.add(dns_repetition_interval);

        dns_edns_maximum_payload_size = new EditTextItemDNS<Integer>
                (ca, Config.DNS_EDNS_MAXIMUM_PAYLOAD_SIZE, "CC_DNS_EDNS_MAXIMUM_PAYLOAD_SIZE", null, null, 512, 16320,4096);
        dns_edns_maximum_payload_size.setHintText("DNSEDNSMaximumPayloadSize");
        ip2.add(dns_edns_maximum_payload_size);

        // Preset choices for the adaption factor, from 1.1 to 5.0.
        final List<Float> adaptionfactors = new ArrayList<>();
        adaptionfactors.add(1.1f);
        adaptionfactors.add(1.2f);
        adaptionfactors.add(1.5f);
        adaptionfactors.add(2.0f);
        adaptionfactors.add(3.0f);
        adaptionfactors.add(5.0f);

        dns_tx_adaption_factor = new EditTextItemDNS<>(ca, Config.DNS_TX_ADAPTION_FACTOR, "CC_DNS_TXADAPTIONFACTOR", null, adaptionfactors, 1.1f, 5f, 2f);
        dns_tx_adaption_factor.setHintText("DNSTxAdaptionFactorToolTip");
        ip2.add(dns_tx_adaption_factor);

        // DnsDomainToolTip
        dns_domain = new SpinnerItem<String>(ca, "CC_DNS_DOMAIN", null, Config.DNS_DOMAIN, options_dns_domain, descriptions_dns_domain) {
            @Override
            public boolean isVisible() {
                final String protocol = ca.ems.newConfig.get(Config.PROTOCOL);
                return "dns".equals(protocol);
            }
        }; dns_domain.setHintText("DnsDomainToolTip");
        ip2.add(dns_domain);

        // DnsQueryTypeToolTip
        dns_query_type = new SpinnerItem<Integer>(ca, "CC_DNS_QUERY_TYPE", null, Config.DNS_QUERY_TYPE, options_dns_query_type, descriptions_dns_query_type) {
            @Override
            public boolean isVisible() {
                final String protocol = ca.ems.newConfig.get(Config.PROTOCOL);
                return "dns".equals(protocol);
            }
        }; dns_query_type.setHintText("DnsQueryTypeToolTip");
        ip2.add(dns_query_type);


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ip2.removeAll(); ip.removeAll();
        rootView.removeAllViews();
    }

    /**
     * Inner, non-static class so that isVisible can read ca from the enclosing fragment. Visible
     * only when the edited protocol is "get".
     */
    class EditTextItemGET<E extends Comparable<? super E>> extends EditTextItem<E> {
        public EditTextItemGET(BaseActivity activity, Config.ValueDef<E> def, String tag, String unit, Collection<E> options, E defaultvalue,
                               E def_min, E def_max) {
            super(activity, def, tag, unit, options, defaultvalue, def_min, def_max);
        }
        @Override
        public boolean isVisible() {
            final String protocol = ca.ems.newConfig.get(Config.PROTOCOL);
            return "get".equals(protocol);
        }
    }

    /**
     * Inner class; visible only when the edited protocol is "post".
     */
    class EditTextItemPOST<E extends Comparable<? super E>> extends EditTextItem<E> {
        public EditTextItemPOST(BaseActivity activity, Config.ValueDef<E> def, String tag, String unit, Collection<E> options, E defaultvalue,
                        E def_min, E def_max) {
            super(activity, def, tag, unit, options, defaultvalue, def_min, def_max);
        }
        @Override
        public boolean isVisible() {
            final String protocol = ca.ems.newConfig.get(Config.PROTOCOL);
            return "post".equals(protocol);
        }
    }

    /**
     * Uses the seven-argument parent constructor, which takes only bounds and no default. Visible
     * for both udp and dns, since both send over UDP source ports.
     */
    class EditTextItemUDP<E extends Comparable<? super E>> extends EditTextItem<E> {
        public EditTextItemUDP(BaseActivity activity, Config.ValueDef<E> def, String tag, String unit, Collection<E> options, E def_min,
                               E def_max) {
            super(activity, def, tag, unit, options, def_min, def_max);
        }
        @Override
        public boolean isVisible() {
            final String protocol = ca.ems.newConfig.get(Config.PROTOCOL);
            return "udp".equals(protocol) || "dns".equals(protocol);
        }
    }

    /**
     * Visible only when the edited protocol is "dns".
     */
    class EditTextItemDNS<E extends Comparable<? super E>> extends EditTextItem<E> {
        public EditTextItemDNS(BaseActivity activity, Config.ValueDef<E> def, String tag, String unit, Collection<E> options, E defaultvalue,
                               E def_min, E def_max) {
            super(activity, def, tag, unit, options, defaultvalue, def_min, def_max);
        }
        @Override
        public boolean isVisible() {
            final String protocol = ca.ems.newConfig.get(Config.PROTOCOL);
            return "dns".equals(protocol);
        }
    }
    /**
     * Switch counterpart of EditTextItemDNS, likewise shown only for the dns protocol.
     */
    class BooleanItemDNS extends BooleanItem {
        public BooleanItemDNS(BaseActivity activity, Config.ValueDef<Boolean> def, String tag) {
            super(activity, def, tag);
        }
        @Override
        public boolean isVisible() {
            final String protocol = ca.ems.newConfig.get(Config.PROTOCOL);
            return "dns".equals(protocol);
        }
    }
}
