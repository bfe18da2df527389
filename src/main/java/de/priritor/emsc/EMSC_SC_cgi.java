package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.Runq_Runnable;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.CoDec_HTML;
import de.priritor.ems.Connection;
import de.priritor.ems.DisguiserAES;
import de.priritor.ems.DisguiserRandom;
import de.priritor.ems.Frame;
import de.priritor.emsc.lang.Xlate;
import de.priritor.utils.Charsets;
import de.priritor.utils.OsArchHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

public class EMSC_SC_cgi extends EMSC_SC implements TimeOutable, Runq_Runnable {

    static final boolean DEBUG = false;
    static final boolean DEBUG_FRAMES = false;

    volatile int keepalive = defaultKeepalive;
    volatile int downlinkTimeout = defaultDownlinkTimeout;

    boolean use_proxy = false;
    boolean use_proxyauth = false;
    boolean use_auth = false;

    boolean version_sent = false;

    volatile Socket uplink;
    volatile Socket downlink;

    static int length_post;
    final Object mutex_uplink = new Object();
    volatile CoDec_HTML codec_uplink;
    volatile CoDec_HTML codec_downlink;
    long flushWhen;
    boolean flushed;
    int sleeptime = 10;
    String host_after_proxy;
    int port_after_proxy;

    // session id as sent in the request URI
    String session_id_connect;

    // maximum delay before queued data is sent in an uplink
    int uplink_maxdelay = getConfigValue("cgi_uplink_maxdelay", 500);

    // delay used when the sendq holds urgent data
    int uplink_urgentdelay = getConfigValue("cgi_uplink_urgentdelay", 20);

    // number of queued frames that triggers an early uplink; 0 disables this trigger
    int uplink_threshold = getConfigValue("cgi_uplink_threshold", 3);

    // delay used when the threshold is reached or the sendq contains min-delay data
    int uplink_mindelay = getConfigValue("cgi_uplink_mindelay", 1);

    final static int RUNQ_UPLINK = 173474;

    final static int UPLINK_DELAY_LONG = 2000;

    // pause before reconnecting the downlink
    int downlink_reconnect_delay = getConfigValue("cgi_downlink_reconnect_delay", 500);

    int downlink_connect_timeout;

    final static int defaultDownlinkTimeout = 30000; // default: 30 seconds
    final static int defaultKeepalive = 20000; // default: 20 seconds
    final static int THRESHOLD_INACTIVE = 10000; // grace beyond the keepalive: no uplink reply for that long means the link is inactive

    final static int DEFAULT_UPLINK_MAXDELAY = 500; // 0,5s
    final static int DEFAULT_UPLINK_URGENTDELAY = 20; // 0,02s
    final static int DEFAULT_UPLINK_THRESHOLD = 3; // 3 frames
    final static int DEFAULT_UPLINK_MINDELAY = 1; // 0,001s

    final static int DEFAULT_DOWNLINK_RECONNECT_DELAY = 500; // 0,5s
    final static int DEFAULT_DOWNLINK_CONNECTION_TIMEOUT = 0; // no timeout

    final TimeOuter to_adjust;
    final TimeOuter to_keepalive;
    final TimeOuter to_uplink;
    final TimeOuter to_downlink;

    boolean auth_sent = false;
    boolean uplink_cgihack;
    volatile boolean uplink_flush;
    volatile int uplink_cgihack_count;
    volatile Thread t_downlink;
    volatile boolean stop_uplink;
    volatile boolean stop_downlink;
    volatile int inUplink;
    volatile int writecounter;
    volatile long uplinkLastReply;

    volatile long downlinkLastReply;

    public EMSC_SC_cgi(final EMS ems, final Connection conn, final String session_id) {
        super(ems, conn, session_id);

        downlink_connect_timeout = getConfigValue("cgi_downlink_connect_timeout", ems.newConfig.get(Config.CONNECT_TIMEOUT, DEFAULT_DOWNLINK_CONNECTION_TIMEOUT));

        this.to_adjust = TimeOuterFactory.create("EMSC_SC_cgi adjust");
        this.to_keepalive = TimeOuterFactory.create("EMSC_SC_cgi keepalive");
        this.to_uplink = TimeOuterFactory.create("EMSC_SC_cgi uplink");
        this.to_downlink = TimeOuterFactory.create("EMSC_SC_cgi downlink");
    }

    @Override
    protected void startConnection() {
        if (refuseToRun()) {
            return;
        }

        super.startConnection();
        to_uplink.init(this);
        to_downlink.init(this);
        to_adjust.init(this);
        to_adjust.setPrecision(5000);
        to_keepalive.init(this);
        to_keepalive.setPrecision(500);

        final boolean encryption = ems.newConfig.get(Config.ENCRYPTION, false);
        final boolean aes = encryption && (ems.newConfig.get(Config.AES, false));

        final StringBuilder p = new StringBuilder(16);
        // The case of the first and third session id characters tells the server whether
        // encryption and AES are used; the second character is always uppercase.
        if (encryption) {
            p.append(Character.toUpperCase(session_id.charAt(0)));
        } else {
            p.append(session_id.charAt(0));
        }
        p.append(Character.toUpperCase(session_id.charAt(1)));
        if (aes) {
            p.append(Character.toUpperCase(session_id.charAt(2)));
        } else {
            p.append(session_id.charAt(2));
        }
        p.append(session_id.substring(3));
        session_id_connect = p.toString();

        // length_post is static, so the first connection sets it from configuration and a POST
        // size reduced later carries over to new instances.
        if (length_post == 0) {
            int ips = ems.newConfig.get(Config.INITIAL_POST_SIZE, 0);
            length_post = (ips <= 1000) ? EMSC_SC_http.DEFAULT_INITIAL_POST_SIZE : ips;
        }

        update_stats_every = 2000;

        startLink();
    }

    void startLink() {
        startUplink();
        startDownlink();
    }

    void startUplink() {
        detectStandby();
        sendVersion();
        version_sent = true;
        if (!flag_test) {
            to_adjust.reschedule(5000);
        }
    }

    void startDownlink() {
        downlink = null;
        t_downlink = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    downlinkThread();
                } catch (Exception ex) {
                    Barfers.barf("EMSC_SC_cgi.startDownlink", ex);
                }
            }
        });

        t_downlink.setName("EMSC_SC_cgi downlink");
        t_downlink.start();
    }

    WebConnection get_connection(final boolean post) {
        return get_connection(post, 0);
    }

    WebConnection get_connection(final boolean post, final int length) {
        String tunnel = ems.newConfig.get(Config.TUNNELHOST, "");
        final int idx = tunnel.indexOf('/');
        String host;
        if (idx >= 0) {
            host = tunnel.substring(0, idx);
        } else {
            host = tunnel;
        }

        int port = ems.newConfig.get(Config.TUNNELPORT, 0);
        String sub = null;

        WebConnection res;
        String proto;

        if (post && length == 0) {
            System.out.println("DEPRECATED! Don't use length=0 in an uplink!");
            try {
                throw new Exception("stack trace");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String boundary = null;

        // check if the user wants a path
        int tnidx_with_subpath = tunnel.indexOf('/');
        // A tunnel host with a path such as "host:8080/sub" takes its port from the host part and
        // sends the session id as a query parameter of that path instead of as "/id.cgi".
        if (tnidx_with_subpath > 0) {
            tnidx_with_subpath = tunnel.indexOf('/');
            if (tnidx_with_subpath >= 0) {
                host = tunnel.substring(0, tnidx_with_subpath); // skip subhost
                sub = tunnel.substring(tnidx_with_subpath);

                final int idx_colon = host.indexOf(':');
                if (idx_colon > 0) {
                    port = Misc.extractInt(host.substring(idx_colon + 1));
                    host = host.substring(0, idx_colon);
                }
            }
        }

        res = new WebConnection(ems.dump);
        if (!ems.newConfig.get(Config.FOLLOW_SERVER_RECOMMENDATIONS, false)) {
            current_server = tunnel;
        }
        res.fool_pix(ems.newConfig.get(Config.FOOL_PIX, false));
        proto = ("http");
        res.setProtocol(proto);
        if (ems.newConfig.get(Config.USE_HTTP11, false)) {
            res.setHTTP11();
        } else {
            res.setHTTP10();
        }
        res.setIPVersion(ems.newConfig.get(Config.SERVER_CONNECTION_PROTOCOL, 0));
        res.setAvoidDNS(ems.newConfig.get(Config.AVOID_DNS, false));
        res.setMethod(post ? "POST" : "GET");
        final String suffix = post ? "cgi" : "html";
        res.setTarget(U2.decode(host), port);
        if (ems.newConfig.get(Config.USE_HTTP11, false)) {
            res.setHTTP11();
        } else {
            res.setHTTP10();
        }

        if (ems.newConfig.get(Config.PROXYHOST) != null && ems.newConfig.get(Config.PROXYPORT, 0) != 0) {
            res.setProxy(ems.newConfig.get(Config.PROXYHOST), ems.newConfig.get(Config.PROXYPORT, 0));
            if (ems.newConfig.get(Config.PROXYUSER) != null) {
                res.setProxyAuth(ems.newConfig.get(Config.PROXYUSER), ems.newConfig.get(Config.PROXYPASS), ems.newConfig.get(Config.PROXYDOMAIN), ems.newConfig.get(Config.PROXYAUTH));
            }
        }

        if (ems.newConfig.get(Config.USERAGENT) != null) {
            res.setUserAgent(ems.newConfig.get(Config.USERAGENT));
        }

        if (post) {
            if (codec_uplink == null) {
                codec_uplink = new CoDec_HTML();
                codec_uplink.setRandomSep();
            }
            boundary = codec_uplink.getSep();
            // strip "--"
            if (boundary.charAt(0) == '-' && boundary.charAt(1) == '-') {
                boundary = boundary.substring(2);
            }
        } else {
            // Each GET builds a new decoder, so RX state always starts fresh for a new downlink.
            codec_downlink = new CoDec_HTML();
        }

        final StringBuilder sb = new StringBuilder(256);
        if (sub != null) {
            sb.append(sub);
            sb.append('?');
            sb.append(genSidTag(post));
            sb.append('=');
            sb.append(session_id_connect);
            // mark that we got a special URI
            dont_update_servername = true;
        } else {
            sb.append('/');
            sb.append(session_id_connect);
            sb.append('.');
            sb.append(suffix);
        }
        res.setURI(sb.toString());

        if (post) {
            if (length >= 0) {
                // A negative length leaves out Content-Length.
                res.addHeader("Content-Length", length + "");
            }
            res.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
        }
        res.addHeader("Accept", "text/html");
        res.addHeader("Pragma", "no-cache");
        res.addHeader("X-Via", "direct 0.0.0.0 0");

        // add custom HTTP headers
        int idx_hdr = 0;
        final Map<String, String> hdr = ems.newConfig.get(Config.HEADER);
        final String[] hdr_array = new String[hdr.size()];
        for (final Map.Entry<String, String> e : hdr.entrySet()) {
            hdr_array[idx_hdr] = e.getKey() + ": " + e.getValue();
            idx_hdr++;
        }
        res.setAdditionalHeaders(hdr_array);

        res.setTweaks(ems.newConfig.get(Config.TWEAKS));

        return res;
    }

    private void uplink_close() {
        try {
            if (uplink != null) {
                uplink.close();
            }
            uplink = null;
        } catch (IOException ex) {
        }
        signalConnectionStateChanged();

        if (flag_test) {
            stop_uplink = true;
        }
    }

    void resetKeepalive() {
        to_keepalive.reschedule(keepalive);
    }

    void stopKeepalive() {
        final TimeOuter t = to_keepalive;
        if (t != null) {
            try {
                t.cancel();
            } catch (final NullPointerException e) {
                // can happen if not yet inited
            }
        }

    }

    @Override
    void setKeepaliveInterval(int interval) {
        if (interval == 0) {
            return;
        }
        // A value of 0 is ignored; other values are clamped to 500..120000 ms before the new
        // interval is sent to the peer as frame type 26.
        if (interval < MINIMUM_KEEPALIVE_INTERVAL) { // too fast
            interval = MINIMUM_KEEPALIVE_INTERVAL;
        } else if (interval > MAXIMUM_KEEPALIVE_INTERVAL) { // too slow
            interval = MAXIMUM_KEEPALIVE_INTERVAL;
        }
        keepalive = interval;
        final Frame f = Frame.getInstance(Frame.FRAME_KEEPALIVE_INTERVAL, Integer.toString(interval).getBytes(Charsets.UTF_8));
        sendFrame(f);

        final TimeOuter t = to_keepalive;
        if (t != null) {
            // Fires soon so the peer gets a keepalive frame promptly after the change.
            t.reschedule(50);
        }
    }

    @Override
    void processKeepaliveInterval(final Frame f) {
        final String string_from_other_peer = f.getString();
        if (string_from_other_peer == null) {
            return;
        }
        final int from_other_peer = Misc.extractInt(string_from_other_peer);
        if (from_other_peer == 0) {
            downlinkTimeout = defaultDownlinkTimeout;
        } else {
            // The timeout becomes 1.5 times the peer's keepalive, with a margin of at least 3000
            // ms; e.g. 20000 -> 30000, 4000 -> 7000. A value of 0 restores the 30 s default.
            int otherpeer_safe_value = (int) (from_other_peer * 1.5);
            if (otherpeer_safe_value - from_other_peer < 3000) {
                otherpeer_safe_value = from_other_peer + 3000;
            }
            downlinkTimeout = (otherpeer_safe_value < 3000 ? 3000 : otherpeer_safe_value);
        }
    }

    @Override
    public void setRunqState(final int state) {
        runq_state = state;
    }

    @Override
    public int getRunqState() {
        return runq_state;
    }

    @Override
    public void runq_setName(final String name) {
        runq_name = name;
    }

    @Override
    public String runq_getName() {
        return runq_name;
    }

    @Override
    public void runq_run(final int id) {
        switch (id) {
            case RUNQ_UPLINK:
                uplinkThread();
                break;
            default:
                super.runq_run(id);
                break;
        }
    }

    void triggerUplink() {
        if (inUplink > 0) {
            return; // we will check in loop
        }

        // Picks the smallest delay that applies: the maximum delay normally, the minimum delay
        // once the threshold is reached or min-delay data is queued, and the urgent delay for
        // urgent frames. A negative urgent delay disables that rule.
        int delay = uplink_maxdelay; // default is to check for data at least in this interval

        if (uplink_threshold > 0 && sendq.size() >= uplink_threshold) {
            delay = Math.min(delay, uplink_mindelay);
        } else if (sendq.containsMinDelayData()) {
            delay = Math.min(delay, uplink_mindelay);
        }

        if (uplink_urgentdelay >= 0 && sendq.urgentData()) {
            // sendq has frames that are so important that it makes sense to send them
            // immediately. check very early
            delay = Math.min(delay, uplink_urgentdelay);
        }

        triggerUplink(delay);
    }

    void triggerUplink(final int delay) {
        if (inUplink > 0) {
            return;
        }

        try {
            // advance() can only move an earlier firing time closer, so a later trigger never
            // postpones a pending uplink.
            to_uplink.advance(delay);
        } catch (final NullPointerException npe) {
            // possible race on shutdown
        }
    }

    void fireUplink() {
        if (stop_uplink) {
            return;
        }

        TimeOuterFirer.fire(this, RUNQ_UPLINK);
    }

    @Override
    public void timeout(final TimeOuter timer) {
        if (timer == to_uplink) {
            if (stop_uplink) {
                // ignore
            } else {
                uplinkThread();
            }
        } else if (timer == to_keepalive) {
            // The keepalive is an empty type 0 frame; queueing it forces a POST even when there is
            // no user data.
            final Frame f = Frame.getInstance(Frame.FRAME_KEEPALIVE);
            sendq.enqueue(f);
            triggerUplink();
        } else if (timer == to_downlink) {
            // No data arrived on the downlink within downlinkTimeout: the socket is closed and the
            // thread interrupted so it reconnects.
            if (t_downlink != null && downlink != null) {
                downlink_close();
                t_downlink.interrupt();
            }
        } else if (timer == to_retry) {
            downlink_close();
            t_downlink.interrupt();
            stopKeepalive();
            ems.connectionFailed();
        } else if (timer == to_adjust) {
            adjustUplinkBwToPOSTLength();
        } else {
            super.timeout(timer);
        }
    }

    void uplinkThread() {
        // inUplink is raised before taking mutex_uplink so triggerUplink sees a run in progress,
        // including one blocked on the lock, and skips scheduling; every exit path must decrement
        // it, or no trigger fires again.
        inUplink++;
        synchronized (mutex_uplink) {
            if (sendq.size() == 0) {
                // trigger next uplink some time later
                try {
                    to_uplink.reschedule(UPLINK_DELAY_LONG);
                } catch (final NullPointerException e) {
                    // can happen if not yet inited
                }
                // Releases the inUplink count taken on entry; this early return would otherwise
                // leave triggerUplink suppressed forever.
                --inUplink;
                return;
            }

            String code;
            boolean b;
            WebConnection res = null;
            InputStream in;
            OutputStream out;
            final byte[] buffer = new byte[25000];
            int index;

            codec_uplink = new CoDec_HTML();
            codec_uplink.setRandomSep();
            codec_uplink.clearTX();
            if (ems.newConfig.get(Config.ENCRYPTION, false)) {
                final StringBuilder p = new StringBuilder(64);
                p.append(session_id);
                p.append("uplink");
                if (ems.newConfig.get(Config.AES, false)) {
                    txd = new DisguiserAES(p.toString());
                } else {
                    txd = new DisguiserRandom(p.toString());
                }
                codec_uplink.setTXDisguiser(txd);
            }

            final StringBuilder uplink_buffer = new StringBuilder(65536);
            // Remembers every dequeued frame so a failed POST can push them back in their original
            // order.
            final ArrayList<Frame> requeue_frames = new ArrayList<Frame>(sendq.size());

            // calculate maximum uplink length of this connection
            final int bandwith_max_message_len;
            if (profile != null) {
                bandwith_max_message_len = profile.actual_bw_uplink / 8;
            } else {
                bandwith_max_message_len = 0;
            }

            int actual_post_len;

            // The POST is capped at one eighth of the estimated uplink bandwidth, taken as bytes
            // per second, and never below 1000 bytes; e.g. 64000 bit/s gives 8000 bytes if
            // length_post is at least that.
            if (bandwith_max_message_len != 0 // do we have an estimation?
                    && length_post >= bandwith_max_message_len) {
                actual_post_len = bandwith_max_message_len;
                if (bandwith_max_message_len < 1000) {
                    actual_post_len = 1000;
                }
            } else {
                actual_post_len = length_post;
            }

            // fill uplink_buffer with contents up to actual_post_len bytes
            while (sendq.size() != 0 && ((actual_post_len == 0) || actual_post_len > uplink_buffer.length())) {
                resetKeepalive();

                Frame f = null;

                // While rekeyFlag is set the rekey frame is sent before any queued frame; it is
                // not added to requeue_frames, so it is not resent if the POST fails.
                if (rekeyFlag) {
                    f = generateRekeyFrame();
                } else {
                    f = sendq.dequeue();
                    if (f != null) {
                        requeue_frames.add(f);
                    }
                }

                if (f == null) {
                    break;
                }

                final String uplink_portion_of_frame;
                int length;
                length = codec_uplink.Client_encode(buffer, f);
                uplink_portion_of_frame = new String(buffer, 0, length, Charsets.US_ASCII);
                uplink_buffer.append(uplink_portion_of_frame);

                // After a type 18 frame is encoded, the TX disguiser is reseeded from that frame's
                // payload, so every later frame in this body uses the new key.
                if (f.getType() == Frame.FRAME_REKEY) {
                    txd.seed(session_id, encryption_secret, f.getDataBuffer(), f.getDataLength());
                    rekeyFlag = false;
                }
            }

            if (detectStandby()) {
                for (int i = requeue_frames.size() - 1; i >= 0; --i) {
                    sendq.pushback(requeue_frames.get(i));
                }
                --inUplink;
                return;
            }

            b = true;
            // delay is the wait before the next uplink when this one fails; a successful run
            // ignores it.
            int delay = DEFAULT_UPLINK_MAXDELAY;
            if (uplink_buffer.length() == 0) {
                b = false;
                delay = UPLINK_DELAY_LONG;
            } else {
                delay = downlink_reconnect_delay;
            }

            if (b) {
                res = get_connection(true, uplink_buffer.length());
                try {
                    b = res.request(ems.newConfig.get(Config.CONNECT_TIMEOUT, 0), true);
                    if (b == false) {
                        b = false;
                        delay = uplink_maxdelay;
                    }
                } catch (UnknownHostException uhe) {
                    if (!flag_test) {
                        Log.getLog().error(Xlate.get("SC_UNKNOWN_HOST", current_server));
                    }
                    b = false;
                    stop_uplink = true;
                } catch (final Exception e) {
                    b = false;
                    delay = ems.newConfig.get(Config.RECONNECT_DELAY, 5000);
                }
            }

            if (b) {
                tweak_keepalive = res.getTweakKeepalive();
                addConnectedVia(res.connectedVia());
                uplink = res.getSocket();
                if (uplink == null) {
                    b = false;
                    delay = ems.newConfig.get(Config.RECONNECT_DELAY, 5000);
                }
            }

            in = null;
            out = null;

            if (b) {
                try {
                    uplink.setTcpNoDelay(true);
                    if (OsArchHelper.windows) {
                        uplink.setReceiveBufferSize(262144);
                        uplink.setSendBufferSize(262144);
                    }
                    in = uplink.getInputStream();
                } catch (final IOException ex) {
                    b = false;
                    delay = ems.newConfig.get(Config.RECONNECT_DELAY, 5000);
                }
            }

            if (b) {
                try {
                    out = uplink.getOutputStream();
                } catch (final IOException ex) {
                    b = false;
                    delay = ems.newConfig.get(Config.RECONNECT_DELAY, 5000);
                }
            }

            int read_ret_code;
            final int MAXLEN = 4096;

            if (b) {
                reportConnectionMethod(res);

                // upload
                try {
                    writecounter = 0;
                    // The body is checked against length_post before writing; a longer body throws
                    // IllegalArgumentException.
                    write_and_count(out, uplink_buffer.toString().getBytes(Charsets.US_ASCII));
                } catch (final IOException ex) {
                    b = false;
                    if (!flag_test) {
                        delay = ems.newConfig.get(Config.RECONNECT_DELAY, 5000);
                    }
                } catch (final IllegalArgumentException e) {
                    b = false;
                    delay = ems.newConfig.get(Config.RECONNECT_DELAY, 5000);
                }
                if (b) {
                    resetKeepalive();
                }
            }

            boolean connection_closed = false;
            read_ret_code = 0;
            index = 0;

            if (b) {
                // close the socket if reading the reply takes too long
                final TimeOuter to = TimeOuterFactory.create("CGI uplink close");
                to.init(uplink);
                to.reschedule(5000);
                try {
                    // Only the first 4096 bytes are read, enough for the status line; the rest of
                    // the reply is dropped when the socket is closed.
                    read_ret_code = in.read(buffer, index, MAXLEN - index);
                } catch (final IOException io_uplink) {
                    b = false;
                    connection_closed = true;
                }
            }

            if (b) {
                if (read_ret_code < 0) {
                    b = false;
                    connection_closed = true;
                } else if (read_ret_code == 0) {
                    b = false;
                } else {
                    receivedBytes(read_ret_code);
                    index += read_ret_code;
                }
            }

            if (b) {
                // Counts line feeds, ignoring CR, to find the end of the header block; the count
                // is not used afterward.
                int double_cr = 0;
                for (int i = 0; i < index; ++i) {
                    if (buffer[i] == '\n') {
                        if (++double_cr >= 2) {
                            break;
                        }
                    } else if (buffer[i] != '\r') {
                        double_cr = 0;
                    }
                }

                if (ems.dump != null && read_ret_code != 0) {
                    ems.dump.dump("Server Response uplink", new String(buffer, 0, read_ret_code, Charsets.ISO_8859_1));
                }

                if (connection_closed) {
                    b = false;
                    Log.getLog().debug("closing uplink and rescheduling");
                    delay = ems.newConfig.get(Config.RECONNECT_DELAY, 5000);
                }
            }

            if (b && read_ret_code != 0) {
                // check return code of webserver
                int i;
                for (i = 0; i < index; ++i) {
                    if (buffer[i] == '\n' || buffer[i] == '\r') {
                        break;
                    }
                }

                // The status line is the bytes up to the first CR or LF, e.g. "HTTP/1.1 200 OK";
                // the second token is the code. A non-numeric token makes parseInt throw, ending
                // this run without rescheduling.
                code = new String(buffer, 0, i);
                final StringTokenizer stok_connect = new StringTokenizer(code, " \t");
                if (!stok_connect.hasMoreTokens()) {
                    b = false;
                }
                if (b) {
                    stok_connect.nextToken(); // skip first token
                }
                if (!stok_connect.hasMoreTokens()) {
                    b = false;
                }
                if (b) {
                    final String connect_return = stok_connect.nextToken();
                    final int connect_return_int = Integer.parseInt(connect_return);
                    // 413 or 500 is taken as a proxy POST size limit: length_post shrinks by 20%
                    // per failure, e.g. 10000 -> 8000 -> 6400, until it drops below
                    // MINIMUM_POST_SIZE; after that the uplink is stopped. The retry follows after
                    // 10 ms.
                    if (connect_return_int == 413 || connect_return_int == 500) {
                        uplink_close();

                        // decrease size
                        if (length_post >= ems.newConfig.get(Config.MINIMUM_POST_SIZE, 0)) {
                            length_post = (int) (length_post * 0.8);
                            if (!flag_test) {
                                final StringBuilder dbs = new StringBuilder(128);
                                dbs.append("Proxy says POST too big, trying with smaller size ");
                                dbs.append(length_post);
                                Log.getLog().debug(dbs);
                            }
                        } else {
                            if (!flag_test) {
                                Log.getLog().error("Proxy has very tough POST size limitation, we really cannot do much about it");
                            }
                            stop_uplink = true;
                        }

                        auth_sent = false;
                        b = false;
                        delay = 10;

                    } else if ((connect_return_int >= 200 && connect_return_int < 300) || (connect_return_int == 100)) // yes this is ok
                    {
                        uplinkLastReply = System.currentTimeMillis();
                    } else {
                        // maybe wrong proxy auth, try again later
                        if (!flag_test) {
                            final StringBuilder dbs = new StringBuilder(128);
                            dbs.append("Your proxy complained, will try again: ");
                            dbs.append(code);
                            Log.getLog().warn(dbs);
                        }
                        b = false;
                        delay = ems.newConfig.get(Config.RECONNECT_DELAY, 5000);
                    }
                }
            }

            if (!b && !flag_test) {
                // put the frames back into the sendq
                for (int i = requeue_frames.size() - 1; i >= 0; --i) {
                    sendq.pushback(requeue_frames.get(i));
                }
            }

            uplink_close();

            // enforce a constant maximum throughput
            int ms_to_sleep = calculateSleep(null, uplink_buffer.length());

            // Sleeps the throttle time fully even when interrupted, by subtracting the time
            // already slept before each retry.
            while (ms_to_sleep > 0) {
                final long time_begin = System.currentTimeMillis();
                try {
                    Thread.sleep(ms_to_sleep);
                    ms_to_sleep = 0;
                } catch (final InterruptedException ex) {
                    // calculate the remaining time and sleep on
                    final long time_end = System.currentTimeMillis();
                    final long time_sleeped = time_end - time_begin;
                    ms_to_sleep -= time_sleeped;
                }
            }

            // decide when to check the next time
            --inUplink;

            if (!b) {
                // failed, retry later
                try {
                    to_uplink.reschedule(delay);
                } catch (final NullPointerException e) {
                    // can happen if not yet inited
                }
            } else {
                // ok, check for new data soon.
                if (sendq.size() > 0) {
                    // Starts another run only if none is active, since a run in progress will pick
                    // up the queued data itself.
                    if (inUplink == 0) {
                        triggerUplink(uplink_mindelay);
                    }
                }
            }
        }
    }

    // POST body size limit is a counter measure against proxies which limit uplink POST size
    void adjustUplinkBwToPOSTLength() {
        if (profile == null) {
            return;
        }
        final int post_bits_max;
        final int post_bytes = length_post;
        // Values of 100000000 bytes or more would overflow when multiplied by 8 and are treated as
        // no limit; bandwidth is lowered only below 4000000 bit/s.
        if (post_bytes < 100000000) {
            post_bits_max = post_bytes * 8;
        } else {
            post_bits_max = 0;
        }

        if (post_bits_max > 0 && post_bits_max < 4000000 && (post_bits_max < profile.actual_bw_uplink || profile.actual_bw_uplink == 0)) {
            final StringBuilder dbs = new StringBuilder(128);
            dbs.append("Your proxy uses a tough POST size limitation, adjusting the uplink bandwidth to ");
            dbs.append(post_bits_max);
            dbs.append(" bits/sec");
            Log.getLog().warn(dbs);
            ems.reduceUplinkBandwidth(post_bits_max);
        }
    }

    private void downlink_close() {
        try {
            if (downlink != null) {
                downlink.close();
            }
            downlink = null;
        } catch (final IOException ex) {
        }

        if (flag_test) {
            stop_downlink = true;
        }
    }

    private void downlink_close_and_sleep() {
        downlink_close();
        try {
            Thread.sleep(downlink_reconnect_delay);
        } catch (final InterruptedException ex2) {
        }
    }

    void downlinkThread() {
        InputStream in = null;
        byte[] buffer = new byte[25000];
        int read_ret_code = 0;
        WebConnection res = null;
        int contentlen = -1;
        while (!stop_downlink) {
            // A new GET is built only when no downlink is open; otherwise the loop keeps reading
            // the current response body.
            if (downlink == null) {
                contentlen = -1;
                challenge = null;
                res = get_connection(false);
                try {
                    res.request(downlink_connect_timeout);
                } catch (final UnknownHostException e) {
                    if (!flag_test) {
                        Log.getLog().error(Xlate.get("SC_UNKNOWN_HOST", current_server));
                    }
                    stop_downlink = true;
                    continue;
                } catch (final Exception e) {
                    if (flag_test) {
                        stop_downlink = true;
                        continue;
                    } else if (stop_downlink) {
                        return;
                    }
                    if (downlink_connect_timeout > 5000) {
                        Log.getLog().debug(Xlate.get("SC_FAILED_AGAIN", current_server));
                    }
                    try {
                        Thread.sleep(downlink_reconnect_delay);
                    } catch (final InterruptedException ex2) {
                    }

                    continue;
                }
                downlink = res.getSocket();
                if (downlink == null) {
                    continue;
                }
                if (res.errcode() != 200) {
                    downlink_close_and_sleep();
                    continue;
                }

                downlinkLastReply = System.currentTimeMillis();
                final String length = res.getReplyHeader("Content-Length");
                if (length != null) {
                    contentlen = Misc.extractInt(length);
                }
                try {
                    downlink.setTcpNoDelay(true);
                    if (OsArchHelper.windows) {
                        downlink.setReceiveBufferSize(262144);
                        downlink.setSendBufferSize(262144);
                    }
                    in = downlink.getInputStream();
                } catch (final IOException e) {
                    // something is wrong with this connection, close and retry
                    downlink_close_and_sleep();
                    continue;
                }

                signalConnectionStateChanged();

                if (ems.newConfig.get(Config.ENCRYPTION, false)) {
                    final StringBuilder p = new StringBuilder(64);
                    p.append(session_id);
                    p.append("downlink");
                    if (ems.newConfig.get(Config.AES, false)) {
                        rxd = new DisguiserAES(p.toString());
                    } else {
                        rxd = new DisguiserRandom(p.toString());
                    }

                    codec_downlink.setRXDisguiser(rxd);
                }
                codec_downlink.clearRX();
            }

            if (stop_downlink) {
                break;
            }
            if (downlink == null) {
                continue;
            }

            try {
                read_ret_code = in.read(buffer);
            } catch (final IOException io) {
                if (!flag_test) {
                    Log.getLog().notice("downlink failed, closing connection");
                }
                if (profile != null) {
                    downlink_close();
                } else {
                    downlink_close_and_sleep();
                }
                continue;
            } catch (final NullPointerException io) {
                downlink_close_and_sleep();
                continue;
            }

            // End of stream: with a bandwidth profile the downlink reconnects at once; without one
            // it also pauses and drops the uplink.
            if (read_ret_code <= 0) {
                if (profile != null) {
                    downlink_close();
                } else {
                    downlink_close_and_sleep();
                    uplink_close();
                }
                continue;
            }

            receivedBytes(read_ret_code);

            // contentlen starts at -1 when no Content-Length was sent, so it never reaches 0 and
            // the connection is closed only by EOF or error.
            contentlen -= read_ret_code;
            Frame frame = null;
            // The first call decodes the new bytes; calls with null return further frames buffered
            // from the same read until none remain.
            for (frame = codec_downlink.Client_decode(buffer, read_ret_code); (frame != null); frame = codec_downlink.Client_decode(null)) {
                resetTimeout();

                sleeptime = 1000;
                auth_sent = true;
                receiveFrame(frame);
            }
            // The whole declared body has been read, so the server is finished with this GET and a
            // new one is opened.
            if (contentlen == 0) {
                downlink_close();
            }
        }
    } // of downlinkThread

    void resetTimeout() {
        to_downlink.reschedule(downlinkTimeout);
    }

    void stopTimeout() {
        to_downlink.cancel();
    }

    @Override
    public boolean sendFrame(final Frame f, final int priority, final boolean alwaysAccept) {
        sendFrame_dump(f);
        final boolean res = sendq.enqueue(f, null, priority, alwaysAccept);

        if (res == true) {
            triggerUplink();
        }

        return res;
    }

    @Override
    public boolean isActive() {
        final long curTime = System.currentTimeMillis();
        // The link counts as active only if both directions got a reply in time: the downlink within
        // its timeout, the uplink, which an idle link uses only every keepalive, within that plus 10 s.
        final boolean wasActive_in = curTime - downlinkLastReply < downlinkTimeout;
        final boolean wasActive_out = curTime - uplinkLastReply < keepalive + THRESHOLD_INACTIVE;
        return wasActive_in && wasActive_out;
    }

    // raw socket connection type => internal socket
    @Override
    public String getServerConnectionLocalIP() {
        Socket s = uplink;
        if (s == null) {
            s = downlink;
        }
        if (s == null) {
            return null;
        }
        return s.getLocalAddress().getHostAddress();
    }

    @Override
    public void stopLink() {
        stop_uplink = true;
        stop_downlink = true;
        to_uplink.cancel();
        t_downlink.interrupt();
        try {
            // Gives the downlink thread a moment to see the stop flags before the sockets are
            // closed under it.
            Thread.sleep(200);
        } catch (final InterruptedException e) {
        }
        try {
            if (uplink != null) {
                uplink.close();
            }
            if (downlink != null) {
                downlink.close();
            }
        } catch (NullPointerException | IOException e) {
        }
        to_adjust.cancel();
        to_retry.cancel();
        stopKeepalive();
        stopTimeout();

        sendq.stop();
        super.stopThreads();
    }

    void write(final OutputStream out, final byte[] buffer, final int len) throws IOException {
        out.write(buffer, 0, len);
        sentBytes(len);
    }

    void write(final OutputStream out, final byte[] buffer) throws IOException {
        out.write(buffer);
        sentBytes(buffer.length);
    }

    void write_and_count(final OutputStream out, final byte[] buffer, final int len) throws IOException {
        writecounter += len;
        if (writecounter > length_post) {
            throw new IllegalArgumentException("body limit exceeded");
        }

        write(out, buffer, len);
    }

    void write_and_count(final OutputStream out, final byte[] buffer) throws IOException {
        writecounter += buffer.length;
        if (writecounter > length_post) {
            throw new IllegalArgumentException("body limit exceeded");
        }

        write(out, buffer);
    }

    @Override
    void triggerTX() {
        triggerUplink();
    }

    @Override
    boolean avoidServerHopping() {
        return uplink_cgihack;
    }

    @Override
    public String getProtoName() {
        return "cgi";
    }

    @Override
    public boolean protocolUsesIVInsteadOfRekey() {
        return false;
    }

    @Override
    public String getAdditionalConnectionInfo() {
        return null;
    }
}
