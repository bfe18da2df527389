package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Misc;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.ems.CoDec_byteblock;
import de.priritor.ems.Connection;
import de.priritor.ems.Frame;
import de.priritor.utils.Charsets;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

/**
 * HTTP GET transport: each round trip carries queued frames as CoDec_byteblock blocks in the
 * request URI ("<path>?<tag>=<sid>&g=<block>.<block>...", URL-safe Base64) and reads the server's
 * blocks back from the reply body, one Base64 line each. At most max_connections round trips run
 * at once, and only one until authenticated. The blocks carry their own IVs, so there is no REKEY.
 */
public class EMSC_SC_get extends EMSC_SC {

    // Default values for get_*
    public static final int DEFAULT_MIN_HOLDOFF = 5;
    public static final int DEFAULT_TYP_HOLDOFF = 500;
    public static final int DEFAULT_MAX_HOLDOFF = 3000;
    public static final int DEFAULT_ERR_HOLDOFF = 5000;
    public static final int DEFAULT_MIN_QUEUE = 3;
    public static final int DEFAULT_MAX_BLOCKS = 10;
    public static final int DEFAULT_MAX_CONNECTIONS = 2;
    public static final int DEFAULT_AVG_UPLINK_DUR = 500;
    public static final int DEFAULT_MIN_GET_SIZE = 3000;
    public static final int DEFAULT_MAX_GET_SIZE = 30000;

    // Current values, each clamped to the floor of its range on the Connection page
    final int min_holdoff = Math.max(getConfigValue("get_min_holdoff", DEFAULT_MIN_HOLDOFF), 0);
    final int typ_holdoff = Math.max(getConfigValue("get_typ_holdoff", DEFAULT_TYP_HOLDOFF), 5);
    final int max_holdoff = Math.max(getConfigValue("get_max_holdoff", DEFAULT_MAX_HOLDOFF), 20);
    final int err_holdoff = Math.max(getConfigValue("get_err_holdoff", DEFAULT_ERR_HOLDOFF), 1000);
    final int min_queue = Math.max(getConfigValue("get_min_queue", DEFAULT_MIN_QUEUE), 1);
    final int max_blocks = Math.max(getConfigValue("get_max_blocks", DEFAULT_MAX_BLOCKS), 1);
    final int max_connections = Math.max(getConfigValue("get_max_connections", DEFAULT_MAX_CONNECTIONS), 1);
    final int avg_uplink_dur = Math.max(getConfigValue("get_avg_uplink_dur", DEFAULT_AVG_UPLINK_DUR), 1);
    final int min_get_size = Math.max(getConfigValue("get_min_get_size", DEFAULT_MIN_GET_SIZE), 100);
    final int max_get_size = Math.max(getConfigValue("get_max_get_size", DEFAULT_MAX_GET_SIZE), min_get_size);

    /** Base64 characters of blocks for the next request, recomputed after every round trip. */
    volatile int get_size = min_get_size;

    final CoDec_byteblock codec = new CoDec_byteblock(session_id, false);
    /** Blocks of failed round trips, sent again first. */
    final List<byte[]> resend = new ArrayList<byte[]>();

    final TimeOuter to_run = TimeOuterFactory.create("EMSC_SC_get run");

    volatile boolean stop;
    volatile boolean error_condition;
    volatile boolean rx_activity;
    volatile long last_activity;
    /** Number of round trips in progress, changed only while holding the monitor of this object. */
    volatile int running;
    volatile boolean connectionMethodReported;
    volatile int current_uplink_speed;
    volatile int average_uplink_speed;

    /** Local address of the last round trip's socket. */
    volatile String local_ip;

    static final int READ_TIMEOUT = 10000;

    public EMSC_SC_get(EMS ems, Connection connection, String sid) {
        super(ems, connection, sid, CoDec_byteblock.getMaxAllowedKeyBytes());
        // The array is filled when USERPASS is made; the server may use it as soon as it has it.
        codec.setDecryptionKey(encryption_secret);
    }

    @Override
    protected int maxSessionIdLength() {
        return SESSION_ID_MAXCHARS_BYTEBLOCK;
    }

    @Override
    public boolean isActive() {
        return !error_condition && (System.currentTimeMillis() - last_activity <= 180000L);
    }

    @Override
    public void stopLink() {
        stop = true;
        to_run.cancel();
        sendq.stop();
        local_ip = null;
    }

    /** Schedules the next round trip as EMSC_SC_post does; frames waiting in the codec count as queued. */
    @Override
    void triggerTX() {
        int i_max_connections = authenticated ? max_connections : 1;

        synchronized (this) {
            if (running >= i_max_connections || stop)
                return;

            if (error_condition) {
                if (!to_run.scheduled())
                    to_run.reschedule(err_holdoff);
                return;
            }

            long now = System.currentTimeMillis();
            int h = max_holdoff;
            int qsize = sendq.size() + codec.numberOfFramesWaiting() + resend.size();

            if (rx_activity || qsize >= min_queue) {
                h = min_holdoff;
            } else if (qsize > 0) {
                h = typ_holdoff;
            } else if (running >= 1) {
                // a running round trip already waits for server data
                return;
            }

            long due = (now - last_activity >= h) ? now : (last_activity + h);
            to_run.advance((int)(due - now));
        }
    }

    @Override
    public boolean sendFrame(Frame f, int prio, boolean frag_ok) {
        boolean ok = sendq.enqueue(f, null, prio, frag_ok);

        if (ok)
            triggerTX();

        return ok;
    }

    @Override
    public String getServerConnectionLocalIP() {
        return local_ip;
    }

    @Override
    protected void startConnection() {
        if (refuseToRun())
            return;

        super.startConnection();
        to_run.init(this);
        sendVersion();
    }

    public void timeout(TimeOuter caller) {
        if (caller == to_run) {
            do_connection();
        } else {
            super.timeout(caller);
        }
    }

    private void do_connection() {
        if (detectStandby() || stop)
            return;

        synchronized (this) {
            running++;
            last_activity = System.currentTimeMillis();
        }

        rx_activity = false;
        // uplink blocks use the secret once the server has accepted it
        if (authenticated && ems.newConfig.get(Config.ENCRYPTION, false))
            codec.setEncryptionKey(encryption_secret);
        codec.periodic();

        List<byte[]> blocks = new ArrayList<byte[]>();
        int size = 0;

        synchronized (resend) {
            while (!resend.isEmpty() && blocks.size() < max_blocks) {
                byte[] b = resend.remove(0);
                blocks.add(b);
                size += (b.length * 4 + 2) / 3;
            }
        }

        // Fills the URI until max_blocks or get_size is reached; a frame larger than the room
        // left goes on in the next request.
        boolean pause = false;
        while (!pause && blocks.size() < max_blocks) {
            if (!codec.hasBlocks()) {
                Frame frame = sendq.dequeue();
                if (frame == null)
                    break;

                if (ems.dump != null)
                    ems.dump.dumpSingleLine("S", frame.dump());

                codec.feedFrame(frame);
                // As in EMSC_SC_post, a pause asked for while fewer than three blocks are
                // collected ends the batch after this frame.
                int nts = calculateSleep(frame, 0);
                if (nts > 0 && blocks.size() < 3) {
                    try {
                        Thread.sleep(nts);
                    } catch (InterruptedException e) {
                    }
                    pause = true;
                }
            }

            byte[] b = codec.getBlock((get_size - size) * 3 / 4);
            if (b == null)
                break;

            blocks.add(b);
            size += (b.length * 4 + 2) / 3;
        }

        StringBuilder g = new StringBuilder(size + blocks.size());
        for (byte[] b : blocks)
            g.append(g.length() > 0 ? "." : "").append(Base64.getUrlEncoder().withoutPadding().encodeToString(b));

        WebConnection http = make_connection(g.toString());
        long start_time = System.currentTimeMillis();
        boolean ok = false;

        try {
            if (http.request(ems.newConfig.get(Config.CONNECT_TIMEOUT, 0), true)) {
                try (Socket sock = http.getSocket()) {
                    local_ip = sock.getLocalAddress().getHostAddress();
                    sentBytes(g.length());
                    sock.setSoTimeout(READ_TIMEOUT);
                    InputStream in = sock.getInputStream();
                    http.readReply(in);

                    long t = Math.max(System.currentTimeMillis() - start_time, 1);
                    current_uplink_speed = (int)(g.length() * 1000L / t);

                    if (http.errcode() != 200) {
                        http.markLastRepresentationAsBad();
                    } else {
                        http.markConnectionMethodAsGood();
                        byte[] body = new byte[Integer.parseInt(http.getReplyHeader("Content-Length"))];
                        new DataInputStream(in).readFully(body);
                        receivedBytes(body.length);
                        ok = true;

                        for (String line : new String(body, Charsets.US_ASCII).split("\n"))
                            if (line.length() > 0)
                                codec.feedBlock(Base64.getUrlDecoder().decode(line));

                        for (Frame f; (f = codec.getFrame()) != null; ) {
                            last_activity = System.currentTimeMillis();

                            if (ems.dump != null)
                                ems.dump.dumpSingleLine("R", f.dump());

                            rx_activity = true;
                            receiveFrame(f);
                        }

                        // reported once per link, after an authenticated round trip
                        if (authenticated && !connectionMethodReported) {
                            connectionMethodReported = true;
                            reportConnectionMethod(http);
                            signalConnectionStateChanged();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // unreachable server, timeout, or a reply that is not ours
            if (ems.dump != null)
                Barfers.barf("EMSC_SC_get do_connection()", e);
        }

        this.addConnectedVia(http.connectedVia());

        if (!ok) {
            synchronized (resend) {
                resend.addAll(0, blocks);
            }
        }

        error_condition = !ok;

        synchronized (this) {
            last_activity = System.currentTimeMillis();
            running--;
            triggerTX();
            average_uplink_speed = (int)(average_uplink_speed * 0.7f + current_uplink_speed * 0.3f);
        }

        // Sized so that one request takes about avg_uplink_dur ms at the average speed, scaled by
        // the round trips still running.
        long my_size = (long)avg_uplink_dur * average_uplink_speed / 1000 * Math.max(running, 1);
        get_size = (int)Math.max(min_get_size, Math.min(max_get_size, my_size));
    }

    /**
     * Builds a GET request carrying the given blocks. A TUNNELHOST with a '/' gives an explicit
     * path, and a ':port' before that path overrides TUNNELPORT. Without a path, a random one- to
     * four-letter ".html" name is used.
     */
    WebConnection make_connection(String blocks) {
        String host = ems.newConfig.get(Config.TUNNELHOST);
        int port = ems.newConfig.get(Config.TUNNELPORT, 0);
        StringBuilder u = new StringBuilder(blocks.length() + 80);
        int path_off = host.indexOf('/');

        if (path_off > 0) {
            u.append(host.substring(path_off));
            host = host.substring(0, path_off);
            int doppelpunkt = host.indexOf(':');

            if (doppelpunkt > 0) {
                port = Misc.extractInt(host.substring(doppelpunkt + 1));
                host = host.substring(0, doppelpunkt);
            }
        } else {
            Random r = new Random();
            u.append('/');
            for (int j = r.nextInt(4); j >= 0; j--)
                u.append((char)(r.nextInt(26) + 97));
            u.append(".html");
        }

        u.append('?').append(genSidTag(true)).append('=').append(session_id);
        u.append("&g=").append(blocks);

        if (!ems.newConfig.get(Config.FOLLOW_SERVER_RECOMMENDATIONS, false))
            current_server = ems.newConfig.get(Config.TUNNELHOST);

        WebConnection w = EMSC_SC_post.webConnection(ems, "GET", host, port);
        w.setURI(u.toString());
        w.addHeader("Accept", "text/html");
        w.addHeader("Pragma", "no-cache");
        return w;
    }

    boolean avoidServerHopping() {
        return true;
    }

    public String getAdditionalConnectionInfo() {
        return null;
    }

    public String getProtoName() {
        return "get";
    }

    public boolean protocolUsesIVInsteadOfRekey() {
        return true;
    }
}
