/*
 * Carries frames over HTTP using two long-lived requests. A POST body sends outgoing frames (the
 * uplink) and a GET response streams incoming frames (the downlink), each run by its own thread.
 * startConnection works out the session id used in the URI and the POST size, creates the timers
 * and starts both threads. Each thread rebuilds its request whenever its socket field is null, so
 * closing a socket from another thread, a timer or a restart makes that link reconnect. Senders
 * enqueue into sendq and thaw the uplink thread, which encodes frames and writes them against the
 * announced Content-Length; the downlink thread decodes what it reads, hands frames to
 * receiveFrame and rearms a stall timer.
 */
package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.ThreadFreezer;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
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
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Implements TimeOutable because every timer here is initialised with this instance, so all their
 * expiries arrive in timeout() and are told apart by identity.
 */
public class EMSC_SC_http
extends EMSC_SC
implements TimeOutable
{
    static final boolean DEBUG_VERBOSE = false;

    /**
     * Passed to the downlink CoDec_HTML constructor; the uplink codec is always built with false.
     */
    final static boolean USE_CHUNKED = false;

    /**
     * Both values are milliseconds. keepalive is replaced by setKeepaliveInterval, and
     * downlinkTimeout is recomputed from the server's announced interval in
     * processKeepaliveInterval.
     */
    final static int defaultKeepalive = 20000;
    final static int defaultDownlinkTimeout = 30000;
    volatile int keepalive = defaultKeepalive;
    volatile int downlinkTimeout = defaultDownlinkTimeout;

    /**
     * Created in startConnection only outside test mode, so it stays null in test mode. It is
     * volatile because it is replaced while timer callbacks and the uplink thread read it.
     */
    volatile TimeOuter to_keepalive;
    TimeOuter to_downlink;

    /**
     * A null socket means that link is down. Each link thread reconnects when its own field is
     * null, and isActive requires both to be non-null.
     */
    volatile Socket uplink, downlink;

    /**
     * A fresh codec is made for every request, so framing and disguise state never carry over from
     * a previous connection.
     */
    volatile CoDec_HTML codec_uplink, codec_downlink;

    boolean use_proxy = false, use_proxyauth = false, use_auth = false;
    /**
     * Both flags must be true before conditionallyReportConnectionMethod sends the version. Each
     * flag is cleared when its thread starts a new connection attempt.
     */
    volatile boolean uplink_ready;
    volatile boolean downlink_ready;

    /**
     * These end the thread loops. stopLink sets them, the close methods set them in test mode, and
     * an unknown host sets the flag for the thread that hit it.
     */
    volatile boolean stop_uplink, stop_downlink;

    String host_after_proxy;
    int port_after_proxy;

    /**
     * session_id with the case of its first and third characters changed to signal encryption and
     * AES. It becomes the file name in both request URIs.
     */
    String session_id_connect;

    /**
     * Read and set only inside the synchronized conditionallyReportConnectionMethod, so the
     * version goes out at most once per instance.
     */
    boolean version_sent = false;

    int sleeptime = 10;

    /**
     * Becomes true once the first frame has been decoded. After that, a failed downlink read
     * reconnects without the reconnect delay. The uplink clears it when a POST is refused as too
     * big.
     */
    boolean auth_sent = false;

    /**
     * Parks the uplink thread while it has nothing to send (freeze) and during uplink reconnect
     * delays (sleep). triggerTX thaws it.
     */
    final ThreadFreezer uplinkThreadFreezer = new ThreadFreezer();

    /**
     * Used as the POST body size when the configured initial size is 1000 or less.
     */
    final static int DEFAULT_INITIAL_POST_SIZE = 20000000;
    /**
     * Static, so it is shared by every instance. A size shrunk after a proxy refusal carries into
     * later connections, and startConnection only sets it while it is still 0. It is the
     * Content-Length of every POST and the cap checked by write_and_count.
     */
    static int length_post;

    /**
     * Scheduled 5 seconds after the version is sent, then runs adjustUplinkBwToPOSTLength.
     */
    final TimeOuter to_adjust = TimeOuterFactory.create("EMSC_SC_http adjust");

    volatile Thread t_downlink;
    volatile Thread t_uplink;

    boolean flushed;
    /**
     * An absolute deadline in currentTimeMillis terms, used only when HTTP_FLUSH is above 0; 0
     * means no deadline is armed. When it passes, the idle branch ends the current POST so
     * buffered body data is pushed out.
     */
    long flushWhen;
    /**
     * These count consecutive failed requests per link. Once a count exceeds 6, or
     * nothing_active() holds, the thread fails over to an alternative server if one is available.
     */
    int uplink_retries_failed;
    int downlink_retries_failed;

    /**
     * An explicit config value wins. Otherwise the tweak set named by Config.TWEAKS is looked up
     * and its "other int" under the value's name is used when it is not negative. Otherwise the
     * default is returned. For example, if INITIAL_POST_SIZE is unset and the tweak yields -1, the
     * result is the passed default of 0.
     */
    int getIntFromConfigOrTweak(Config.ValueDef<Integer> configValueDef, int defaultValue) {
        Integer result = ems.newConfig.get(configValueDef, null);
        if (result != null) {
            return result;
        }
        String tweaks = ems.newConfig.get(Config.TWEAKS, null);
        if (tweaks != null) {
            Tweaks t = Tweaks.get(tweaks);
            if (t != null) {
                int r = t.getOtherInt(configValueDef.getName());
                if (r >= 0) {
                    return r;
                }
            }
        }
        return defaultValue;
    }

    public EMSC_SC_http(EMS ems, Connection conn, String session_id) {
        super(ems, conn, session_id);
    }

    @Override
    protected void startConnection() {
        if (refuseToRun()) return;

        super.startConnection();

        // to_adjust is final and shared across restarts, so it is only re-initialised here rather
        // than recreated.
        to_adjust.init(this);
        to_adjust.setPrecision(5000);

        boolean enc = ems.newConfig.get(Config.ENCRYPTION, Boolean.valueOf(false));

        boolean aes = enc && ems.newConfig.get(Config.AES, Boolean.valueOf(false));

        // The session id must have at least three characters. For example, "abcdef" becomes
        // "AbCdef" with encryption and AES, "Abcdef" with encryption alone, and stays unchanged
        // without encryption; uppercasing has no effect on characters that are not lowercase
        // letters.
        StringBuilder sb = new StringBuilder(16);
        char first = session_id.charAt(0);
        sb.append(enc ? Character.toUpperCase(first) : first);
        sb.append(session_id.charAt(1));
        char third = session_id.charAt(2);
        sb.append(aes ? Character.toUpperCase(third) : third);
        sb.append(session_id.substring(3));
        session_id_connect = sb.toString();

        int ips = getIntFromConfigOrTweak(Config.INITIAL_POST_SIZE, 0);

        // This runs only on the first start while the static value is 0. An ips of 500 gives
        // 20000000 and an ips of 50000 gives 50000; later starts keep whatever value earlier
        // connections left, including a reduced one.
        if (length_post == 0) {
            length_post = (ips <= 1000) ? DEFAULT_INITIAL_POST_SIZE: ips;
        }

        if (! flag_test) {
            // Cancels a keepalive timer left from an earlier start before the field is replaced,
            // so the old timer cannot keep firing into timeout().
            stopKeepalive();

            to_keepalive = TimeOuterFactory.create("EMSC_SC_http keepalive");
            to_keepalive.init(this);
            to_keepalive.setPrecision(500);

            to_downlink = TimeOuterFactory.create("EMSC_SC_http downlink");
            to_downlink.init(this);
            to_downlink.setPrecision(500);
        }

        startLink();
    }

    @Override
    void restartConnection() {
        // Closing both sockets makes the blocked read and write fail, so each thread falls into
        // its reconnect path. A socket that is being reopened is null and is skipped.
        super.restartConnection();
        Socket up = uplink, down = downlink;
        try { if (up != null) up.close(); } catch (IOException e) {}
        try { if (down != null) down.close(); } catch (IOException e) {}
    }

    /**
     * The protocol hook applied to both requests before they are configured further.
     */
    void setUpProtocol(WebConnection co) {
        co.setProtocol("http");
    }

    /**
     * The uplink thread is started first, but it waits up to 5 seconds for the downlink socket, so
     * the GET is normally opened before the POST.
     */
    void startLink() {
        startUplink();
        startDownlink();
    }

    void startUplink() {
        // Clearing the field makes the new thread's first pass build a fresh POST.
        uplink = null;

        t_uplink = new Thread(new Runnable() {
            // Any exception escaping the loop is reported through Barfers.barf, and the thread
            // then ends without restarting itself.
            @Override
            public void run() { Thread.yield(); try { uplinkThread(); } catch (Exception e) { Barfers.barf("EMSC_SC_http.startUplink", e); }}
        });
        t_uplink.setName("EMSC_SC_http uplink");
        t_uplink.start();
    }

    void startDownlink() {
        downlink = null;

        t_downlink = new Thread(new Runnable() {
            @Override
            public void run() { Thread.yield(); try { downlinkThread(); } catch (Exception e) { Barfers.barf("EMSC_SC_http.startDownlink", e); }}
        });
        t_downlink.setName("EMSC_SC_http downlink");
        t_downlink.start();
    }

    private void uplink_close() {
        try {
            if (uplink != null)
                uplink.close();
            // Nulling the field makes the uplink thread's next pass rebuild the POST.
            uplink = null;
        } catch (IOException ioex) {}

        signalConnectionStateChanged();

        // prevent loops in test mode. The uplink thread will terminate itself based upon flag
        if (flag_test) {
            stop_uplink = true;
        }
    }

    private void uplink_close_and_sleep() {
        uplink_close();
        // Waits RECONNECT_DELAY milliseconds (5000 by default) on the freezer instead of calling
        // Thread.sleep.
        uplinkThreadFreezer.sleep(ems.newConfig.get(Config.RECONNECT_DELAY, Integer.valueOf(5000)));
    }

    /**
     * Pushes the keepalive timer out by a full interval. It is called after connecting and before
     * each frame is sent, so keepalive frames only go out after the uplink has been idle that
     * long.
     */
    void resetKeepalive() {
        to_keepalive.reschedule(keepalive);
    }

    void stopKeepalive() {
        if (to_keepalive != null)
            try {
                to_keepalive.cancel();
            }
            catch (NullPointerException e) {}
    }

    @Override
    void setKeepaliveInterval(int milli) {
        // A value of 0 leaves the interval unchanged. Otherwise the value is clamped to the
        // allowed range, stored and announced to the server.
        if (milli == 0)
            return;

        if (milli < MINIMUM_KEEPALIVE_INTERVAL)
            milli = MINIMUM_KEEPALIVE_INTERVAL;
        else if (milli > MAXIMUM_KEEPALIVE_INTERVAL)
            milli = MAXIMUM_KEEPALIVE_INTERVAL;

        keepalive = milli;

        // frame type 26: set client keepalive
        Frame f = Frame.getInstance(Frame.FRAME_KEEPALIVE_INTERVAL, Integer.toString(milli).getBytes(Charsets.UTF_8));

        sendFrame(f);

        // Rescheduling the timer at 50 ms makes a keepalive go out almost at once under the new
        // interval.
        if (to_keepalive != null)
            to_keepalive.reschedule(50);
    }

    /**
     * Derives the downlink stall timeout from the server's keepalive interval k: 1.5·k, with at
     * least 3000 ms of margin over k and never below 3000. For k=20000 this gives 30000; for
     * k=4000, 6000 has only 2000 of margin, so the result is 7000; k=0 restores the 30000 default.
     */
    @Override
    void processKeepaliveInterval(Frame f) {
        String s = f.getString();
        if (s == null) return;

        int k = Misc.extractInt(s);

        if (k == 0) {
            downlinkTimeout = defaultDownlinkTimeout;
        } else {
            downlinkTimeout = (int) (1.5 * k);
            if (downlinkTimeout - k < 3000)
                downlinkTimeout = k + 3000;
            if (downlinkTimeout < 3000)
                downlinkTimeout = 3000;
        }
    }

    @Override
    public void timeout(TimeOuter who) {
        // Does nothing while the uplink thread or socket is missing. Otherwise it queues a
        // keepalive frame and wakes the uplink thread to send it.
        if (who == to_keepalive) {
            if ((t_uplink == null) || (uplink == null))
                return;
            // frame type 0: keepalive
            Frame f = Frame.getInstance(Frame.FRAME_KEEPALIVE);
            sendq.enqueue(f);
            triggerTX();
        }
        else
        if (who == to_downlink) {
            if ((t_downlink == null) || (downlink == null))
                return;
            downlink_close();
            t_downlink.interrupt();
        }
        else
        if (who == to_retry) {
            downlink_close();
            t_downlink.interrupt();
            uplink_close();
            interruptUplinkThread();

            stopKeepalive();

            ems.connectionFailed();
        }
        else
        if (who == to_adjust) {
            adjustUplinkBwToPOSTLength();
        }
        else
            super.timeout(who);
    }

    /**
     * Each pass does one of three things: it rebuilds the POST when uplink is null, it waits when
     * there is nothing to send, or it sends one frame and then paces. obuf holds one encoded frame
     * at a time.
     */
    void uplinkThread() {
        byte obuf[] = new byte[25000];
        OutputStream os = null;

        while (! stop_uplink) {

            // Waits at most 10 × 500 ms = 5 s for the downlink socket, then proceeds whether or
            // not it appeared.
            int downlinkWaitRetries = 10;

            uplink_ready = false;

            while ((downlink == null) && (downlinkWaitRetries-- > 0)) {
                try { Thread.sleep(500); } catch (InterruptedException e) {}
            }

            if (uplink == null) {

                if (detectStandby()) {
                    return;
                }

                WebConnection co = new WebConnection(ems.dump);

                // Unless server recommendations are followed, every attempt resets the target to
                // the configured tunnel host, replacing any alternative chosen after an earlier
                // failure.
                if (! ems.newConfig.get(Config.FOLLOW_SERVER_RECOMMENDATIONS, Boolean.valueOf(false))) {
                    current_server = ems.newConfig.get(Config.TUNNELHOST);
                }

                co.fool_pix(ems.newConfig.get(Config.FOOL_PIX, Boolean.valueOf(false)));
                setUpProtocol(co);
                if (ems.newConfig.get(Config.USE_HTTP11, Boolean.valueOf(false))) {
                    co.setHTTP11();
                } else {
                    co.setHTTP10();
                }
                co.setIPVersion(ems.newConfig.get(Config.SERVER_CONNECTION_PROTOCOL, Integer.valueOf(0)));
                co.setMethod("POST");
                co.setTarget(U2.decode(current_server), ems.newConfig.get(Config.TUNNELPORT, Integer.valueOf(0)));

                Map<String, Object> headers = new HashMap<String, Object>();

                // A proxy is used only when a proxy host is set and the port is not 0. Requests
                // going through it ask for the connection to be closed.
                if (ems.newConfig.get(Config.PROXYHOST) != null && ems.newConfig.get(Config.PROXYPORT, Integer.valueOf(0)) != 0) {
                    co.setProxy(ems.newConfig.get(Config.PROXYHOST), ems.newConfig.get(Config.PROXYPORT, Integer.valueOf(0)));
                    if (ems.newConfig.get(Config.PROXYUSER) != null) {
                        co.setProxyAuth(ems.newConfig.get(Config.PROXYUSER), ems.newConfig.get(Config.PROXYPASS), ems.newConfig.get(Config.PROXYDOMAIN), ems.newConfig.get(Config.PROXYAUTH));
                    }
                    headers.put("Connection", "close");
                }

                if (ems.newConfig.get(Config.USERAGENT) != null) {
                    co.setUserAgent(ems.newConfig.get(Config.USERAGENT));
                }

                // Builds "/" + session_id_connect + ".cgi", plus "?" and the postfix when one is
                // configured, for example "/AbCdef.cgi?x". The downlink uses ".html" instead.
                StringBuilder sb = new StringBuilder(128);
                sb.append('/');
                sb.append(session_id_connect);
                sb.append(".cgi");
                if (ems.newConfig.get(Config.HTTP_POSTFIX) != null) {
                    sb.append('?'); sb.append(ems.newConfig.get(Config.HTTP_POSTFIX));
                }

                co.setURI(sb.toString());

                // The body is streamed, so its length is announced up front as length_post.
                // write_and_count keeps the bytes actually written within it.
                headers.put("Content-Length", "" + length_post);
                codec_uplink = new CoDec_HTML(false);
                codec_uplink.setRandomSep();
                // The boundary header is the separator without its first two characters; the
                // separator lines inside a multipart body are "--" followed by the boundary.
                headers.put("Content-Type", "multipart/form-data; boundary=" + codec_uplink.getSep().substring(2));

                co.setHeaders(headers);

                // Each Config.HEADER entry becomes a raw "Key: Value" line.
                Map<String, String> extraHeaders = ems.newConfig.get(Config.HEADER);
                String[] extraLines = new String[extraHeaders.size()];
                int i = 0;
                // extra headers are added as-is, without header sanity checks
                for (Map.Entry<String, String> e: extraHeaders.entrySet()) {
                    extraLines[i++] = e.getKey() + ": " + e.getValue();
                }
                co.setAdditionalHeaders(extraLines);
                co.setTweaks(ems.newConfig.get(Config.TWEAKS));

                try {
                    co.request(ems.newConfig.get(Config.CONNECT_TIMEOUT, Integer.valueOf(0)), true);
                } catch (UnknownHostException uhex) {
                    if (! flag_test) {
                        Log.getLog().error(Xlate.get("SC_UNKNOWN_HOST", current_server));
                    }
                    stop_uplink = true;

                    continue;
                } catch (IllegalArgumentException iaex) {
                    stopLink();
                } catch (Exception ex) {
                    if (flag_test) {
                        stop_uplink = true;
                        continue;
                    }
                    // Failover happens from the 7th consecutive failure onward, or when
                    // nothing_active() holds, as long as alternatives exist. The current server is
                    // dropped under both its external IP and its name, the next one is taken, and
                    // the downlink is closed so both links move together.
                    if ((uplink_retries_failed > 6 || nothing_active()) && ems.alternativesAvailable()) {
                        uplink_retries_failed = 0;
                        Log.getLog().notice(Xlate.get("SC_FAILED_ALTERNATIVE", current_server));
                        ems.removeAlternativeServer(current_server_external_ip);
                        ems.removeAlternativeServer(current_server);
                        current_server = ems.getAlternativeServer();
                        downlink_close();
                        continue;
                    }
                    else
                    if (stop_uplink)
                        return;
                    else {
                        // Otherwise the failure is counted and the thread waits the reconnect
                        // delay before trying the same server again.
                        Log.getLog().warn(Xlate.get("SC_FAILED_AGAIN", current_server));
                        uplink_retries_failed++;
                        uplinkThreadFreezer.sleep(ems.newConfig.get(Config.RECONNECT_DELAY, Integer.valueOf(5000)));
                        continue;
                    }
                }

                uplink = co.getSocket();
                tweak_keepalive = co.getTweakKeepalive();

                // A request that produced no socket is retried at once on the next pass.
                if (uplink == null) {
                    continue;
                }

                try {
                    // No-delay stops small frames from being held back. On Windows, the buffers
                    // are raised to 256 KiB.
                    uplink.setTcpNoDelay(true);
                    if (OsArchHelper.windows) {
                        uplink.setReceiveBufferSize(262144);
                        uplink.setSendBufferSize(262144);
                    }
                    os = uplink.getOutputStream();
                } catch (IOException ioex) {
                    uplink_close_and_sleep();
                    continue;
                }

                // Counts the bytes written into this POST body; it restarts from 0 for every new
                // POST.
                writecounter = 0;

                addConnectedVia(co.connectedVia());

                resetKeepalive();

                signalConnectionStateChanged();

                codec_uplink.clearTX();

                // The disguiser is seeded from session_id + "uplink"; the downlink uses
                // "downlink", so each direction has its own stream. txd is kept so it can be
                // reseeded on rekey.
                if (ems.newConfig.get(Config.ENCRYPTION, Boolean.valueOf(false))) {
                    StringBuffer first = new StringBuffer(64);
                    first.append(session_id);
                    first.append("uplink");
                    // AES disguises are inherently encrypted
                    if (ems.newConfig.get(Config.AES, Boolean.valueOf(false))) {
                        txd = new DisguiserAES(first.toString());
                    }
                    else {
                        txd = new DisguiserRandom(first.toString());
                    }
                    codec_uplink.setTXDisguiser(txd);
                }

                // Codes 0 and 100 are accepted as well as 2xx.
                int r = co.errcode();

                // 413, 500 and 403 are taken to mean the POST was too large. The size shrinks by
                // 20% while it is at or above MINIMUM_POST_SIZE, for example 20000000, then
                // 16000000, then 12800000. Once it is below the minimum, the uplink stops. Because
                // length_post is static, the smaller size persists.
                if (r == 413 || r == 500 || r == 403) {
                    uplink_close();
                    if (length_post >= ems.newConfig.get(Config.MINIMUM_POST_SIZE, Integer.valueOf(0))) {
                        length_post = (int) (0.8 * length_post);
                        if (! flag_test) {
                            StringBuffer msg = new StringBuffer(128).append("Proxy says POST too big (or at least this could be the reason for the denial), trying with smaller size ").append(length_post);
                            Log.getLog().debug(msg);
                        }
                    }
                    else {
                        if (! flag_test) {
                            Log.getLog().error("Proxy has very tough POST size limitation or is generally refusing the POST, we really cannot do much about it");
                        }
                        stop_uplink = true;
                    }
                    auth_sent = false;
                    continue;
                }
                else
                if ((r < 200 || r > 299) && (r != 100) && (r != 0)) {
                    if (! flag_test) {
                        StringBuffer msg = new StringBuffer(128).append("Your proxy complained, will try again: ").append(co.errtext());
                        Log.getLog().warn(msg);
                        if (r == 302 /* 302 = redirect */) {
                            co.markLastRepresentationAsBad();
                        }
                    }
                    uplink_close_and_sleep();

                    continue;
                }
                // all well
                uplink_ready = true;
                conditionallyReportConnectionMethod(co);
            }

            // The idle branch runs when no frame is queued and no rekey is pending, or when an
            // HTTP_FLUSH deadline has passed.
            if ((sendq.size() <= 0 && !rekeyFlag) || ((ems.newConfig.get(Config.HTTP_FLUSH, Integer.valueOf(0)) != 0) && (flushWhen != 0) && (System.currentTimeMillis() >= flushWhen))) {
                // The wake condition is checked again right before freezing, so work queued since
                // the outer check does not wait for another thaw.
                if (! _wakeup()) {
                    try {
                        // sleep will be interrupted by triggerTX() call within send*() ...
                        // so after that, simply re-run. No overhead created.
                        uplinkThreadFreezer.freeze();
                    }
                    catch (NullPointerException e) {
                        uplink = null;
                    }
                }

                // When the flush deadline has passed, closing the output stream ends this POST
                // body early and nulling uplink makes the next pass open a new one. For example,
                // with HTTP_FLUSH=2000 and a first write at t, the POST is ended once t+2000 is
                // reached.
                if (ems.newConfig.get(Config.HTTP_FLUSH, Integer.valueOf(0)) > 0) {
                    long now = System.currentTimeMillis();
                    if ((flushWhen > 0) && (flushWhen <= now)) {
                        if (os != null) {
                            try { os.close(); } catch (IOException|NullPointerException e) {}
                        }
                        uplink = null;
                        flushWhen = 0;
                    }
                }

                continue;
            }

            if (detectStandby()) {
                return;
            }

            // Resetting before every send makes the keepalive timer measure time since the last
            // frame actually went out.
            resetKeepalive();

            Frame f;

            // A pending rekey takes priority over queued frames.
            if (rekeyFlag) {
                f = generateRekeyFrame();
            }
            else {
                f = sendq.dequeue();
            }
            if (f == null)
                continue;

            int l = codec_uplink.Client_encode(obuf, f);
            try {
                // If the frame would push the body past length_post, IllegalArgumentException is
                // thrown before anything is written. The frame is pushed back, so it goes out
                // first on the next POST.
                write_and_count(os, obuf, l);
            }
            catch (UnsupportedEncodingException e) {
                // encoding problems are ignored
            }
            catch (IOException e) {
                if (!(flag_test || stop_uplink)) {
                    Log.getLog().notice("uplink failed, will re-open it");
                }

                // On an I/O failure the frame is pushed back onto the queue and the uplink is
                // reopened on the next pass.
                sendq.pushback(f);
                uplink_close();
                continue;
            }
            catch (IllegalArgumentException ce) {
                if (! flag_test) {
                    Log.getLog().debug("maximum POST size reached, closing and re-opening uplink");
                }

                sendq.pushback(f);
                uplink_close();
                continue;
            }
            // frame type 18: key shift
            if (f.getType() == Frame.FRAME_REKEY) {
                // The rekey frame itself was encoded with the old key; only the frames after it
                // use the reseeded disguiser. The flag is cleared only after a successful write.
                txd.seed(session_id, encryption_secret, f.getDataBuffer(), f.getDataLength());
                rekeyFlag = false;
            }

            // The flush deadline is armed by the first write after it was last cleared.
            if (ems.newConfig.get(Config.HTTP_FLUSH, Integer.valueOf(0)) > 0 && flushWhen == 0) {
                flushWhen = System.currentTimeMillis() + ems.newConfig.get(Config.HTTP_FLUSH, Integer.valueOf(0));
            }

            // calculate how long we'll have to wait before doing next send within
            // the uplink stream. Use the calculateSleep() routine, and then wrap
            // the sleep into a while() loop, in case it will be interrupted in the
            // meantime.

            int s = calculateSleep(f, l);

            // Sleeps out the pacing delay even if interrupted, subtracting the time already slept.
            // For example, with s=100 and an interrupt after 30 ms, it sleeps 70 ms more.
            while (s > 0) {
                long t = System.currentTimeMillis();
                try {
                    Thread.sleep(s);
                    s = 0;
                }
                catch (InterruptedException e) {
                    s -= (System.currentTimeMillis() - t);
                }
            }
        }
    }

    /**
     * Synchronized because both link threads call it. The version and connection method are
     * reported once, by whichever thread finds both links ready second, using that thread's
     * WebConnection. Outside test mode, the bandwidth check is then scheduled 5 s later.
     */
    private synchronized void conditionallyReportConnectionMethod(WebConnection co) {
        if (!version_sent && uplink_ready && downlink_ready) {
            version_sent = true;

            sendVersion();
            reportConnectionMethod(co);

            if (! flag_test) {
                to_adjust.reschedule(5000);
            }
        }
    }


    /**
     * Returns true when a frame or rekey is waiting and no flush deadline is pending or expired.
     */
    private boolean _wakeup() {
        if (((sendq.size() > 0) || rekeyFlag) && ((ems.newConfig.get(Config.HTTP_FLUSH, Integer.valueOf(0)) == 0) || (flushWhen == 0) || (System.currentTimeMillis() < flushWhen))) {
            return true;
        }
        return false;
    }


    /**
     * Treats the POST size in bytes as a ceiling on bits per second: maxbits = 8·length_post. The
     * cap applies only when it is below 4,000,000 and below the current uplink bandwidth, or when
     * that bandwidth is 0. For example, 400000 bytes gives 3,200,000 bits and is applied; the
     * default of 20,000,000 gives 160,000,000 and is not.
     */
    void adjustUplinkBwToPOSTLength() {
        if (profile == null) return;

        int max = length_post;
        // Sizes of 100,000,000 or more are skipped. This also keeps 8·max within int range, which
        // would overflow from about 268 million upward.
        int maxbits = (max < 100000000) ? 8 * max : 0;

        if ((maxbits > 0) &&
            (maxbits < 4000000) && ((maxbits < profile.actual_bw_uplink) || (profile.actual_bw_uplink == 0))) {
            StringBuilder sb = new StringBuilder(128).append("Your proxy uses a tough POST size limitation of ").append(max).append(", adjusting the uplink bandwidth to ").append(maxbits).append(" bits/sec");
            Log.getLog().warn(sb);
            ems.reduceUplinkBandwidth(maxbits);
        }
    }


    private void downlink_close() {
        try {
            if (downlink != null)
                downlink.close();
            // Nulling the field makes the downlink thread's next pass open a new GET.
            downlink = null;
        } catch (IOException ex) {}
          catch (NullPointerException ne) {}
        signalConnectionStateChanged();

        // prevent loops in test mode. The downlink thread will terminate itself based upon flag
        if (flag_test) {
            stop_downlink = true;
        }
    }

    private void downlink_close_and_sleep() {
        downlink_close();
        // Uses Thread.sleep rather than the uplink's freezer, so an interrupt of the downlink
        // thread cuts the delay short.
        try { Thread.sleep(ems.newConfig.get(Config.RECONNECT_DELAY, Integer.valueOf(5000))); } catch (InterruptedException ie) {}
    }

    /**
     * Opens a GET whose response body streams encoded frames. Reads of up to 25000 bytes are fed
     * to the decoder, which can yield several frames per read and keeps partial frames between
     * reads.
     */
    void downlinkThread() {
        byte ibuf[] = new byte[25000];
        InputStream is = null;
        int r = 0;

        while (! stop_downlink) {
            if (downlink == null) {
                challenge = null;

                downlink_ready = false;

                WebConnection co = new WebConnection(ems.dump);

                if (! ems.newConfig.get(Config.FOLLOW_SERVER_RECOMMENDATIONS, Boolean.valueOf(false))) {
                    current_server = ems.newConfig.get(Config.TUNNELHOST);
                }

                co.fool_pix(ems.newConfig.get(Config.FOOL_PIX, Boolean.valueOf(false)));
                setUpProtocol(co);
                if (ems.newConfig.get(Config.USE_HTTP11, Boolean.valueOf(false))) {
                    co.setHTTP11();
                } else {
                    co.setHTTP10();
                }
                co.setIPVersion(ems.newConfig.get(Config.SERVER_CONNECTION_PROTOCOL, Integer.valueOf(0)));
                co.setAvoidDNS(ems.newConfig.get(Config.AVOID_DNS, Boolean.valueOf(false)));
                co.setMethod("GET");

                Map<String, Object> headers = new HashMap<String, Object>();

                co.setTarget(U2.decode(current_server), ems.newConfig.get(Config.TUNNELPORT, Integer.valueOf(0)));

                if (ems.newConfig.get(Config.PROXYHOST) != null && ems.newConfig.get(Config.PROXYPORT, Integer.valueOf(0)) != 0) {
                    co.setProxy(ems.newConfig.get(Config.PROXYHOST), ems.newConfig.get(Config.PROXYPORT, Integer.valueOf(0)));
                    if (ems.newConfig.get(Config.PROXYUSER) != null) {
                        co.setProxyAuth(ems.newConfig.get(Config.PROXYUSER), ems.newConfig.get(Config.PROXYPASS), ems.newConfig.get(Config.PROXYDOMAIN), ems.newConfig.get(Config.PROXYAUTH));
                    }
                    headers.put("Connection", "close");
                }
                if (ems.newConfig.get(Config.USERAGENT) != null) {
                    co.setUserAgent(ems.newConfig.get(Config.USERAGENT));
                }

                StringBuilder sb = new StringBuilder(128);
                sb.append('/');
                sb.append(session_id_connect);
                // The downlink is addressed as ".html", the uplink as ".cgi", using the same
                // session id.
                sb.append(".html");
                if (ems.newConfig.get(Config.HTTP_POSTFIX) != null) {
                    sb.append('?'); sb.append(ems.newConfig.get(Config.HTTP_POSTFIX));
                }

                co.setURI(sb.toString());

                co.setHeaders(headers);

                // A new decoder is made for each GET, so partial frame state from the previous
                // connection is dropped.
                codec_downlink = new CoDec_HTML(USE_CHUNKED);

                Map<String, String> extraHeaders = ems.newConfig.get(Config.HEADER);
                String[] extraLines = new String[extraHeaders.size()];
                int i = 0;
                for (Map.Entry<String, String> e: extraHeaders.entrySet()) {
                    extraLines[i++] = e.getKey() + ": " + e.getValue();
                }
                co.setAdditionalHeaders(extraLines);
                co.setTweaks(ems.newConfig.get(Config.TWEAKS));

                try {
                    co.request(ems.newConfig.get(Config.CONNECT_TIMEOUT, Integer.valueOf(0)));
                } catch (UnknownHostException uhex) {
                    if (! flag_test) {
                        Log.getLog().error(Xlate.get("SC_UNKNOWN_HOST", current_server));
                    }
                    stop_downlink = true;
                    continue;
                } catch (Exception ex) {
                    if (flag_test) {
                        stop_downlink = true;
                        continue;
                    }
                    // Mirrors the uplink failover, but closes the uplink so both links move to the
                    // new server.
                    if ((downlink_retries_failed > 6 || nothing_active()) && ems.alternativesAvailable()) {
                        downlink_retries_failed = 0;
                        Log.getLog().notice(Xlate.get("SC_FAILED_ALTERNATIVE", current_server));
                        ems.removeAlternativeServer(current_server_external_ip);
                        ems.removeAlternativeServer(current_server);
                        current_server = ems.getAlternativeServer();
                        uplink_close();
                        continue;
                    }
                    else
                    if (stop_downlink)
                        return;
                    else {
                        Log.getLog().warn(Xlate.get("SC_FAILED_AGAIN", current_server));
                        downlink_retries_failed++;
                        try { Thread.sleep(ems.newConfig.get(Config.RECONNECT_DELAY, Integer.valueOf(5000))); } catch (InterruptedException ie) {}
                        continue;
                    }
                }

                co.markConnectionMethodAsGood();

                // A null socket is retried at once on the next pass.
                this.downlink = co.getSocket();
                tweak_keepalive = co.getTweakKeepalive();

                if (this.downlink == null) {
                    continue;
                }

                try {
                    this.downlink.setTcpNoDelay(true);
                    if (OsArchHelper.windows) {
                        this.downlink.setReceiveBufferSize(262144);
                        this.downlink.setSendBufferSize(262144);
                    }
                    is = this.downlink.getInputStream();
                } catch (IOException ioex) {
                    downlink_close_and_sleep();
                    continue;
                }

                // The downlink is marked ready before its disguiser is set. The version report it
                // may trigger goes out through the uplink.
                downlink_ready = true;

                conditionallyReportConnectionMethod(co);

                signalConnectionStateChanged();

                if (ems.newConfig.get(Config.ENCRYPTION, Boolean.valueOf(false))) {
                    StringBuffer first = new StringBuffer(64);
                    first.append(session_id);
                    first.append("downlink");
                    // AES disguises are inherently encrypted
                    if (ems.newConfig.get(Config.AES, Boolean.valueOf(false))) {
                        // The disguiser is seeded from session_id + "downlink", matching the
                        // server's sending direction.
                        rxd = new DisguiserAES(first.toString());
                    }
                    else {
                        rxd = new DisguiserRandom(first.toString());
                    }
                    codec_downlink.setRXDisguiser(rxd);
                }

                codec_downlink.clearRX();
            }

            // Skips reading when stop was requested or the socket was just cleared, so the loop
            // condition or reconnect is checked first.
            if (stop_downlink || (this.downlink == null)) continue;

            r = 0;

            if (is != null) {
                // The read blocks until data arrives. A socket closed by the stall timer, a
                // restart or stopLink throws here. Once a frame has been received, the reconnect
                // happens without delay.
                try { r = is.read(ibuf); } catch (IOException e) {
                    if(!flag_test)
                        Log.getLog().notice("downlink failed, closing connection");
                    if(auth_sent)
                        downlink_close();
                    else
                        downlink_close_and_sleep();

                    continue;
                }
            }

            // End of stream (-1) or 0 bytes closes both links: the downlink after the reconnect
            // delay, the uplink at once so its thread reopens the POST too.
            if (r <= 0) {
                if (!(flag_test || stop_downlink)) {
                    Log.getLog().notice("downlink closed by other end, closing connection and re-opening it");
                }
                downlink_close_and_sleep();
                uplink_close();
                continue;
            }
            receivedBytes(r);

            // The first call feeds the new bytes; each later call with null drains another frame
            // already buffered, until no complete frame remains.
            Frame f = codec_downlink.Client_decode(ibuf, r);

            while (f != null) {
                // Every decoded frame rearms the stall timer, so only a pause longer than
                // downlinkTimeout between frames trips it.
                resetTimeout();

                sleeptime = 1000;

                auth_sent = true;

                receiveFrame(f);

                f = codec_downlink.Client_decode(null);
            }
        }
    }

    /**
     * Rearms the downlink stall timer for downlinkTimeout milliseconds.
     */
    void resetTimeout() {
        to_downlink.reschedule(downlinkTimeout);
    }

    void stopTimeout() {
        to_downlink.cancel();
    }

    /**
     * The extra arguments are passed to the queue unchanged. The uplink thread is woken only if
     * the queue accepted the frame, and the queue's answer is returned.
     */
    @Override
    public boolean sendFrame(Frame f, int unused1, boolean unused2) {
        sendFrame_dump(f);

        boolean result = sendq.enqueue(f, null, unused1, unused2);

        if (result) {
            triggerTX();
        }

        return result;
    }

    @Override
    public boolean isActive() {
        return (uplink != null) && (downlink != null);
    }

    /**
     * Prefers the uplink's local address and falls back to the downlink's; returns null when
     * neither socket is open.
     */
    @Override
    public String getServerConnectionLocalIP() {
        Socket soc = uplink;
        if (soc == null) {
            soc = downlink;
        }
        if (soc == null) {
            return null;
        }
        return soc.getLocalAddress().getHostAddress();
    }

    /**
     * Order matters. The stop flags are set first; the threads are then woken and interrupted; 200
     * ms later the sockets are closed to break blocked I/O. After that the timers are cancelled,
     * the send queue is stopped and the base class's threads are stopped.
     */
    @Override
    public void stopLink() {
        stop_uplink = true;
        stop_downlink = true;
        triggerTX();
        interruptUplinkThread();
        if (t_downlink != null) {
            t_downlink.interrupt();
        }

        try { Thread.sleep(200); } catch (InterruptedException e) {}
        try {
            if (uplink != null)
                uplink.close();
            if (downlink != null)
                downlink.close();
        } catch (NullPointerException ne) {} catch (IOException ex) {}

        to_adjust.cancel();
        to_retry.cancel();
        stopKeepalive();
        if (to_downlink != null)
            stopTimeout();

        sendq.stop();

        super.stopThreads();
    }

    /**
     * Volatile because it is reset by the uplink thread when a POST opens and read on every write.
     */
    volatile int writecounter;

    void write(OutputStream s, byte[] b, int l) throws IOException {
        s.write(b, 0, l);
        sentBytes(l);
    }

    void write(OutputStream s, byte[] b) throws IOException {
        s.write(b);
        sentBytes(b.length);
    }

    /**
     * Adds before checking, so a refused frame still counts, but a new POST resets the counter.
     * For example, with length_post=1000, a counter at 900 and l=150, the total becomes 1050 and
     * the write is refused with nothing written.
     */
    void write_and_count(OutputStream s, byte[] b, int l) throws IOException {
        writecounter += l;

        if (writecounter <= length_post) {
            write(s, b, l);
        }
        else {
            throw new IllegalArgumentException("body limit exceeded");
        }
    }

    void write_and_count(OutputStream s, byte[] b) throws IOException {
            writecounter += b.length;

            if (writecounter <= length_post) {
                write(s, b);
            }
            else {
                throw new IllegalArgumentException("body limit exceeded");
            }
        }

    /**
     * Wakes the uplink thread from freeze so it rechecks the queue.
     */
    @Override
    protected void triggerTX() {
        uplinkThreadFreezer.thaw();
    }

    /**
     * Issues the interrupt while holding the freezer's monitor.
     */
    private void interruptUplinkThread() {
        if (t_uplink != null) {
            synchronized(uplinkThreadFreezer) {
                t_uplink.interrupt();
            }
        }
    }

    /**
     * Fixed answers to the base class's capability queries. This transport does not avoid server
     * hopping, allows fast retransmit, supports restartConnection, uses rekey frames rather than
     * IVs and asks for a queue of 200 frames.
     */
    @Override
    boolean avoidServerHopping() {
        return false;
    }

    @Override
    public boolean fast_retransmit() {
        return true;
    }

    @Override
    public String getAdditionalConnectionInfo() {
        return null;
    }

    @Override
    public int getDesirableQueueSize() {
        return 200;
    }

    @Override
    public String getProtoName() {
        return "http";
    }

    @Override
    boolean hasRestartConnection() {
        return true;
    }

    @Override
    public boolean protocolUsesIVInsteadOfRekey() {
        return false;
    }

}
