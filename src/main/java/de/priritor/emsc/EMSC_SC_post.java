package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.ByteBuffer;
import de.priritor.Misc;
import de.priritor.Runq_Runnable;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.ems.CoDec_HTML;
import de.priritor.ems.Connection;
import de.priritor.ems.Disguiser;
import de.priritor.ems.DisguiserAES;
import de.priritor.ems.DisguiserRandom;
import de.priritor.ems.Frame;
import de.priritor.utils.Charsets;
import de.priritor.utils.OsArchHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * HTTP POST transport: each round trip sends queued frames as one multipart body and reads the
 * server's reply frames back on the same socket. At most max_connections round trips run at once,
 * and only one until authenticated.
 */
public class EMSC_SC_post extends EMSC_SC implements TimeOutable, Runq_Runnable {

    // Default values for post_*
    public static final int DEFAULT_MIN_HOLDOFF = 5;
    public static final int DEFAULT_TYP_HOLDOFF = 500;
    public static final int DEFAULT_MAX_HOLDOFF = 3000;
    public static final int DEFAULT_ERR_HOLDOFF = 5000;
    public static final int DEFAULT_MIN_QUEUE = 3;
    public static final int DEFAULT_MAX_FRAMES = 100;
    public static final int DEFAULT_MAX_CONNECTIONS = 2;
    public static final int DEFAULT_AVG_UPLINK_DUR = 500;
    public static final int DEFAULT_MIN_POST_SIZE = 3000;

    // Current values
    final int min_holdoff = Math.max(getConfigValue("post_min_holdoff", DEFAULT_MIN_HOLDOFF), 1);
    /**
     * Each configured value is clamped to a floor, so a zero or negative setting cannot turn into
     * a busy loop or an empty post.
     */
    final int typ_holdoff = Math.max(getConfigValue("post_typ_holdoff", DEFAULT_TYP_HOLDOFF), 5);
    final int max_holdoff = Math.max(getConfigValue("post_max_holdoff", DEFAULT_MAX_HOLDOFF), 20);
    final int err_holdoff = Math.max(getConfigValue("post_err_holdoff", DEFAULT_ERR_HOLDOFF), 1000);
    final int min_queue = Math.max(getConfigValue("post_min_queue", DEFAULT_MIN_QUEUE), 1);
    final int max_frames = Math.max(getConfigValue("post_max_frames", DEFAULT_MAX_FRAMES), 1);
    final int max_connections = Math.max(getConfigValue("post_max_connections", DEFAULT_MAX_CONNECTIONS), 1);
    final int avg_uplink_dur = Math.max(getConfigValue("post_avg_uplink_dur", DEFAULT_AVG_UPLINK_DUR), 1);
    final int min_post_size = Math.max(getConfigValue("post_min_post_size", DEFAULT_MIN_POST_SIZE), 100);

    /**
     * Target body size for the next post. It is recomputed after every round trip and never drops
     * below min_post_size.
     */
    volatile int post_size = min_post_size;

    final TimeOuter to_run = TimeOuterFactory.create("EMSC_SC_post run");

    volatile boolean stop;
    volatile boolean error_condition;
    volatile boolean rx_activity;

    volatile long last_activity;

    final String sep;
    final String boundary;

    /**
     * Number of round trips in progress. It is only changed while holding the monitor of this
     * object.
     */
    volatile int running;
    volatile boolean connectionMethodReported;

    volatile int current_uplink_speed;
    volatile int average_uplink_speed;

    Socket lastsocket;

    static final int POST_MAX_QUEUE_SIZE = 50;
    static final int READ_TIMEOUT = 10000;

    public EMSC_SC_post(EMS ems, Connection connection, String sid) {
        super(ems, connection, sid);

        boolean encrypt = ems.newConfig.get(Config.ENCRYPTION, false);
        boolean aes = encrypt && ems.newConfig.get(Config.AES, false);

        StringBuilder sb = new StringBuilder(20);
        sb.append("--");
        // The case of the first and third characters carries the encryption and AES flags in the
        // boundary. For a session id "abcd" with encryption and AES this gives "--AbCd", and the
        // boundary is "AbCd".
        sb.append(encrypt ? Character.toUpperCase(session_id.charAt(0)) : session_id.charAt(0));
        sb.append(session_id.charAt(1));
        sb.append(aes ? Character.toUpperCase(session_id.charAt(2)) : session_id.charAt(2));
        sb.append(session_id.substring(3));
        sep = sb.toString();
        boundary = sep.substring(2);
    }

    @Override
    public boolean isActive() {
        // A link counts as active only without an error and with activity in the last 180 seconds.
        return !error_condition && (System.currentTimeMillis() - last_activity <= 180000L);
    }

    @Override
    public void stopLink() {
        stop = true;
        // Cancelling the timer and stopping the queue makes in-flight and future do_connection
        // calls return early.
        to_run.cancel();
        sendq.stop();
        lastsocket = null;
    }

    /**
     * Schedules the next round trip. The delay depends on urgency: min_holdoff when frames were
     * just received or the queue holds at least min_queue frames, typ_holdoff for a small queue,
     * and max_holdoff as an idle poll when nothing runs.
     */
    @Override
    void triggerTX() {
        int i_max_connections = max_connections;
        if (!authenticated) {
            i_max_connections = 1;
        }

        synchronized (this) {
            if (running >= i_max_connections)
                return;

            if (stop)
                return;

            long now = System.currentTimeMillis();

            // After a failure, retries are spaced by err_holdoff. An already scheduled timer is
            // left alone so that repeated triggers do not push the retry further back.
            if (error_condition) {
                if (!to_run.scheduled())
                    to_run.reschedule(err_holdoff);

                return;
            }

            int h = max_holdoff;
            int qsize = sendq.size();

            if (rx_activity || qsize >= min_queue) {
                h = min_holdoff;
            } else {
                if (qsize > 0) {
                    h = typ_holdoff;
                } else {
                    // With an empty queue an idle poll is only needed when no round trip is
                    // running, because a running one already waits for server data.
                    if (running >= 1)
                        return;
                }
            }

            long elapsed = now - last_activity;
            // The delay counts from the last activity, not from now. Example: h=500 and
            // elapsed=200 give a timer fire in 300 ms; elapsed=600 fires at once.
            long due = (elapsed >= h) ? now : (last_activity + h);
            int my_nts = (int)(due - now);

            // advance can only bring the timer earlier, so a shorter urgent delay wins over a
            // pending longer one.
            to_run.advance(my_nts);
        }
    }

    @Override
    public boolean sendFrame(Frame f, int prio, boolean frag_ok) {
        // Triggering only on a successful enqueue avoids scheduling posts for frames that were
        // rejected.
        boolean ok = sendq.enqueue(f, null, prio, frag_ok);

        if (ok)
            triggerTX();

        return ok;
    }

    @Override
    public String getServerConnectionLocalIP() {
        Socket sock = lastsocket;
        if (sock == null)
            return null;

        return sock.getLocalAddress().getHostAddress();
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
            // Runs on the timer thread. A single round trip blocks this call until the reply
            // stream ends or fails.
            do_connection();
        } else {
            super.timeout(caller);
        }
    }

    private void do_connection() {
        if (detectStandby())
            return;

        if (stop)
            return;

        synchronized (this) {
            // Counting the round trip before building it keeps triggerTX from starting more than
            // the allowed number in parallel.
            running++;
            last_activity = System.currentTimeMillis();
        }

        rx_activity = false;

        CoDec_HTML client = new CoDec_HTML();
        client.setSep(sep);
        Disguiser fout = null;
        boolean rekey = false;

        if (ems.newConfig.get(Config.ENCRYPTION, false)) {
            if (ems.newConfig.get(Config.AES, false)) {
                // A fresh uplink disguiser is made per post, so each request body is encoded from
                // the initial key state.
                fout = new DisguiserAES(session_id + "uplink");
            } else {
                fout = new DisguiserRandom(session_id + "uplink");
            }

            client.setTXDisguiser(fout);
            client.clearTX();
            rekey = ems.newConfig.get(Config.REKEY, false);
        }

        int num_frames = max_frames;
        Frame frame;
        List<Frame> sent_frames = new ArrayList<Frame>();
        ByteBuffer bb = new ByteBuffer(1024);

        int slen;
        byte[] output_buf = new byte[25000];

        // Fills the body until the queue is empty, max_frames is reached, or the body passes
        // post_size. The size check comes before encoding, so a body can exceed post_size by one
        // frame.
        while (sendq.size() > 0) {
            if (--num_frames < 0)
                break;

            if (bb.length() >= post_size) {
                break;
            }

            // The rekey frame goes first and is not added to sent_frames, so it is never pushed
            // back on failure.
            if ((rekey) && (authenticated)) {
                frame = generateRekeyFrame();
                rekey = false;
            } else {
                frame = sendq.dequeue();

                if (frame != null)
                    sent_frames.add(frame);
            }

            if (frame == null)
                break;

            if (ems.dump != null)
                ems.dump.dumpSingleLine("S", frame.dump());

            slen = client.Client_encode(output_buf, frame);
            // FIXME: Migrate this to a single ByteBuffer for both tx and rx?
            bb.append(output_buf, 0, slen);

            // type 18 frames reseed the uplink disguiser
            if (fout != null && frame.getType() == Frame.FRAME_REKEY) {
                // The uplink disguiser is reseeded from the frame data after the frame is encoded,
                // so the frames that follow are encoded with the new key.
                fout.seed(session_id, encryption_secret, frame.getDataBuffer(), frame.getDataLength());
            } else {
                int nts = calculateSleep(frame, slen);
                if (nts > 0) {
                    // When a frame asks for a pause, the post is cut short only while it holds
                    // fewer than three frames. The sleep ends the batch, so the pause falls before
                    // the body is sent.
                    if (sent_frames.size() < 3) {
                        try {
                            Thread.sleep(nts);
                            break;
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            }
        }

        int intended_amount = bb.length();
        WebConnection http = make_connection(intended_amount);

        boolean ok = true;
        boolean failed = false;
        boolean goodReply = false;
        // MIN_VALUE means no Content-Length has been seen yet, so reads are limited only by the
        // buffer.
        int contentLength = Integer.MIN_VALUE;

        try {
            ok = http.request(ems.newConfig.get(Config.CONNECT_TIMEOUT, 0), true);
        } catch (Exception e) {
            if (ems.dump != null)
                Barfers.barf("EMSC_SC_post do_connection() request", e);

            ok = false;
            failed = true;
        }

        this.addConnectedVia(http.connectedVia());

        Socket sock = http.getSocket();
        lastsocket = sock;

        // A null socket counts as a failure. The frames are pushed back below and an error holdoff
        // follows.
        if (sock == null) {
            if (ems.dump != null) {
                ems.dump.dumpSingleLine("EMSC_SC_post do_connection", "no socket");
            }
            ok = false;
            failed = true;
        }

        // Timing starts before the write, so current_uplink_speed covers sending the body and
        // waiting for the response header.
        long start_time = System.currentTimeMillis();
        int bodyLength = bb.length();

        InputStream fin = null;
        OutputStream fout2 = null;

        if (ok) {
            try {
                sock.setTcpNoDelay(true);

                // XXX move to proxydns
                if (OsArchHelper.windows) {
                    sock.setReceiveBufferSize(262144);
                    sock.setSendBufferSize(262144);
                }

                fin = sock.getInputStream();
                fout2 = sock.getOutputStream();
            } catch (IOException e) {
                Barfers.barf("EMSC_SC_post do_connection() tuning", e);
                ok = false;
            }

            if (ok) {
                try {
                    byte[] output = bb.getBytes();

                    if (ems.dump != null) {
                        ems.dump.dumpSingleLine("EMSC_SC_post do_connection",
                                                "sending " + output.length + " bytes of body data");
                    }

                    write(fout2, output);
                } catch (IOException e) {
                    if (ems.dump != null) {
                        ems.dump.dumpSingleLine("EMSC_SC_post do_connection writing frames");
                        ems.dump.dumpException(e);
                    }

                    ok = false;
                    failed = true;
                }
            }
        }

        // Frames are pushed back in reverse order, so the first frame sent ends up at the head of
        // the queue again.
        if (!ok) {
            try {
                for (int i = sent_frames.size() - 1; i >= 0; i--)
                    sendq.pushback(sent_frames.get(i));
            } catch (NullPointerException e) {
                // pushback is not set anymore. 
            }
        }

        if (ok) {
            Disguiser fin_d = null;
            if (ems.newConfig.get(Config.ENCRYPTION, false)) {
                if (ems.newConfig.get(Config.AES, false)) {
                    fin_d = new DisguiserAES(session_id + "downlink");
                } else {
                    fin_d = new DisguiserRandom(session_id + "downlink");
                }

                client.setRXDisguiser(fin_d);
                client.clearRX();
            }

            int offs = 0;
            boolean decoded_header = false;
            Frame f;

            TimeOuter read_to = TimeOuterFactory.create("EMSC_SC_post read timeout");
            read_to.init(sock);

            while ((!stop) && ok) {
                // While the header is still being searched, reads append at offs. After the
                // header, the whole buffer is handed to the decoder and offs is reset, so reads
                // always start at 0 then.
                if ((!decoded_header) || (offs == 0)) {
                    int max_bytes = output_buf.length - offs;
                    // Reads stop once the announced body length is used up; max_bytes <= 0 ends
                    // the loop.
                    if (contentLength != Integer.MIN_VALUE)
                        max_bytes = Math.min(max_bytes, contentLength);

                    try {
                        int len = max_bytes;

                        if (max_bytes <= 0)
                            break;

                        int amount;

                        if (ems.dump != null)
                            ems.dump.dumpSingleLine("EMSC_SC_post do_connection", "waiting for server reply");

                        // Each read re-arms the 10 s watchdog on the socket, so only a stalled
                        // server trips it, not a long reply.
                        read_to.pushback(READ_TIMEOUT);
                        amount = fin.read(output_buf, offs, len);
                        if (amount < 0) {
                            if (!decoded_header)
                                failed = true;
                            break;
                        }

                        if (ems.dump != null) {
                            ems.dump.dumpSingleLine("EMSC_SC_post do_connection", "received "
                                                    + (amount) + " bytes");
                            if ((!decoded_header) && (amount > 0))
                                ems.dump.dump("EMSC_SC_post do_connection server reply", output_buf, offs, amount);
                        }

                        offs += amount;

                        if (amount > 0)
                            receivedBytes(amount);
                    } catch (IOException e) {
                        ok = false;

                        // A failure with no byte received points to the path or proxy setup, so
                        // that representation is marked bad.
                        if (offs == 0) {
                            if (ems.dump != null)
                                ems.dump.dumpSingleLine("EMSC_SC_post do_connection",
                                                        "caught IOException while waiting for reply and nothing received; probably a timeout");

                            http.markLastRepresentationAsBad();
                        }

                        failed = true;
                        break;
                    }
                }

                if (decoded_header) {
                    // Content-Length is used as a count of body bytes left and goes down by each
                    // decoded chunk.
                    contentLength -= offs;

                    f = client.Client_decode(output_buf, offs);
                    offs = 0;

                    // Client_decode(null) drains further frames already buffered by the decoder
                    // from the same chunk.
                    while (f != null) {
                        last_activity = System.currentTimeMillis();

                        if (ems.dump != null)
                            ems.dump.dumpSingleLine("R", f.dump());

                        if (f.getType() == Frame.FRAME_REKEY) {
                            // Type 18 reseeds the downlink disguiser and is not passed up as a
                            // payload frame.
                            fin_d.seed(session_id, encryption_secret, f.getDataBuffer(), f.getDataLength());
                        } else {
                            rx_activity = true;
                            receiveFrame(f);
                        }

                        f = client.Client_decode(null);
                    }
                } else {
                    // look for \r\n\r\n
                    int znuller = 0;
                    int lastz = 0;

                    // Searches for two line feeds with only carriage returns in between, which
                    // marks the end of the header. lastz ends just past the second LF, so it is
                    // the length of the header.
                    for (int i = 0; (i < offs) && (znuller < 2); i++, lastz++) {
                        if (output_buf[i] == 10) {
                            znuller++;
                        } else if (output_buf[i] == 13) {
                            // whatever
                        } else {
                            znuller = 0;
                        }
                    }

                    if (znuller == 2) {
                        long stop_time = System.currentTimeMillis();
                        stop_time -= start_time;

                        if (stop_time == 0)
                            stop_time = 1;

                        // Bytes per second. The zero guard keeps the division defined. Example:
                        // 3000 bytes in 250 ms give 12000.
                        current_uplink_speed = (int)(((long)bodyLength) * 1000L / stop_time);

                        if ((output_buf[0] == 'H') && (output_buf[1] == 'T')
                                && (output_buf[2] == 'T') && (output_buf[3] == 'P')) {
                            int space = 4;
                            int httpcode = 999;

                            while ((space < offs) && (output_buf[space] != ' '))
                                space++;

                            if (space < offs) {
                                space++;
                                // At least four bytes must follow the space before the status code
                                // is parsed. Otherwise httpcode stays 999 and the reply counts as
                                // bad.
                                if (space + 3 < offs) {
                                    httpcode = Misc.extractInt(output_buf, space, offs);

                                    if (httpcode == 200) {
                                        goodReply = true;
                                    } else if (httpcode == 301) {
                                        goodReply = true;
                                    }
                                }
                            }
                        }

                        if (!goodReply) {
                            if (ems.dump != null) {
                                String reply = new String(output_buf, 0, offs, Charsets.ISO_8859_1);

                                ems.dump.dump("received bad server reply", reply);
                            }
                            http.markLastRepresentationAsBad();

                            // enqueue back
                            try {
                                // A bad status means the server did not take the body, so the
                                // frames are requeued like a send failure.
                                for (int i = sent_frames.size() - 1; i >= 0; i--) {
                                    sendq.pushback(sent_frames.get(i));
                                }
                            } catch (NullPointerException e) {}

                            decoded_header = true;
                            offs = 0;

                            ok = false;
                            failed = true;
                            break;
                        }

                        http.markConnectionMethodAsGood();

                        if (ems.dump != null) {
                            String reply = new String(output_buf, 0, offs, Charsets.ISO_8859_1);

                            ems.dump.dump("received good server reply", reply);
                        }

                        byte[] clhdr = "Content-Length: ".getBytes(Charsets.US_ASCII);

                        int cl_off = Misc.find_bytes(output_buf, 0, offs, clhdr, false);

                        if (cl_off >= 0) {
                            cl_off += clhdr.length;
                            int cl = Misc.extractInt(output_buf, cl_off, offs);
                            contentLength = cl;
                        }

                        // Moves the body bytes already read after the header to the start of the
                        // buffer, so the decoder sees only body data.
                        offs -= lastz;
                        System.arraycopy(output_buf, lastz, output_buf, 0, offs);
                        decoded_header = true;
                    }
                }
            }

            read_to.cancel();
        }

        // Reported once per link, and only after an authenticated and successful round trip.
        if ((ok) && (authenticated))
            if (!connectionMethodReported) {
                connectionMethodReported = true;
                reportConnectionMethod(http);
                signalConnectionStateChanged();
            }

        synchronized (this) {
            last_activity = System.currentTimeMillis();

            running--;
            // Retriggering inside the lock, after the decrement, lets the next post start as soon
            // as this slot is free.
            triggerTX();

            // Exponential average that keeps 70 % of the old speed. Example: old 10000 and current
            // 20000 give 13000.
            average_uplink_speed = (int)(((float)average_uplink_speed) * 0.7f
                                         + ((float)current_uplink_speed) * (1.0f - 0.7f));
        }

        error_condition = failed;

        // Sized so that one post takes about avg_uplink_dur ms at the average speed, and scaled by
        // the number of parallel posts still running. Example: 500 ms at 13000 B/s gives 6500
        // bytes.
        long my_post_size = ((long)avg_uplink_dur) * average_uplink_speed / 1000;
        my_post_size *= (running > 0) ? running : 1;

        post_size = (int)my_post_size;
        post_size = Math.max(post_size, min_post_size);

        if (ems.dump != null)
            ems.dump.dumpSingleLine("POST_SIZE", "post_size=" + post_size +
                                    " avg_uplink_speed=" + average_uplink_speed +
                                    " current_uplink_speed=" + current_uplink_speed +
                                    " running=" + running);
    } // end do_connection

    private void write(OutputStream fout, byte[] buf) throws IOException {
        fout.write(buf);
        sentBytes(buf.length);
    }

    /**
     * Builds a POST request for a body of bodyLength bytes. A TUNNELHOST with a '/' gives an
     * explicit path, and a ':port' before that path overrides TUNNELPORT. Without a path, a random
     * one- to four-letter ".html" name is used.
     */
    WebConnection make_connection(int bodyLength) {
        String host = ems.newConfig.get(Config.TUNNELHOST);
        int path_off = host.indexOf('/');
        if (path_off >= 0)
            host = host.substring(0, path_off);

        int port = ems.newConfig.get(Config.TUNNELPORT, 0);

        String pathSuffix = null;

        if (ems.newConfig.get(Config.TUNNELHOST).indexOf('/') > 0) {
            path_off = ems.newConfig.get(Config.TUNNELHOST).indexOf('/');
            if (path_off >= 0) {
                host = ems.newConfig.get(Config.TUNNELHOST).substring(0, path_off);
                pathSuffix = ems.newConfig.get(Config.TUNNELHOST).substring(path_off);
                int doppelpunkt = host.indexOf(':');

                if (doppelpunkt > 0) {
                    port = Misc.extractInt(host.substring(doppelpunkt + 1));
                    host = host.substring(0, doppelpunkt);
                }
            }
        }

        if (!ems.newConfig.get(Config.FOLLOW_SERVER_RECOMMENDATIONS, false)) {
            current_server = ems.newConfig.get(Config.TUNNELHOST);
        }

        WebConnection w = webConnection(ems, "POST", host, port);
        StringBuilder u = new StringBuilder();

        if (pathSuffix == null) {
            Random r = new Random();
            int le;
            u.append('/');

            le = r.nextInt(4);

            for (int j = 0; j <= le; j++) {
                u.append((char)(r.nextInt(26) + 97));
            }
            u.append(".html");
        } else {
            u.append(pathSuffix);

            u.append('?');
            u.append(genSidTag(true));
            u.append('=');
            // The case of the session id in the query carries the encryption flag on the first
            // character and the AES flag on the second.
            if (ems.newConfig.get(Config.ENCRYPTION, false)) {
                u.append(Character.toUpperCase(session_id.charAt(0)));
                if (ems.newConfig.get(Config.AES, false)) {
                    u.append(Character.toUpperCase(session_id.charAt(1)));
                    u.append(session_id.substring(2));
                } else {
                    u.append(session_id.substring(1));
                }
            } else {
                u.append(session_id);
            }
            u.append("&l=");
            // The l parameter repeats the body length given in Content-Length.
            u.append(bodyLength);
        }

        w.setURI(u.toString());
        w.addHeader("Content-Length", "" + bodyLength);
        w.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
        w.addHeader("Accept", "text/html");
        w.addHeader("Pragma", "no-cache");

        return w;
    }

    /**
     * A request of the given method to host:port (also for EMSC_SC_get), with the configuration's
     * HTTP version, proxy, user agent, extra headers and tweaks.
     */
    static WebConnection webConnection(EMS ems, String method, String host, int port) {
        WebConnection w = new WebConnection(ems.dump);

        // PIX fooling is off by default
        w.fool_pix(ems.newConfig.get(Config.FOOL_PIX, false));
        w.setProtocol("http");
        w.setIPVersion(ems.newConfig.get(Config.SERVER_CONNECTION_PROTOCOL, 0));
        w.setAvoidDNS(ems.newConfig.get(Config.AVOID_DNS, false));
        w.setMethod(method);
        w.setTarget(U2.decode(host), port);
        if (ems.newConfig.get(Config.USE_HTTP11, false)) {
            w.setHTTP11();
        } else {
            w.setHTTP10();
        }

        if ((ems.newConfig.get(Config.PROXYHOST) != null) && (ems.newConfig.get(Config.PROXYPORT, 0) != 0)) {
            w.setProxy(ems.newConfig.get(Config.PROXYHOST), ems.newConfig.get(Config.PROXYPORT, 0));
            if (ems.newConfig.get(Config.PROXYUSER) != null)
                w.setProxyAuth(ems.newConfig.get(Config.PROXYUSER), ems.newConfig.get(Config.PROXYPASS),
                               ems.newConfig.get(Config.PROXYDOMAIN), ems.newConfig.get(Config.PROXYAUTH));
        }

        if (ems.newConfig.get(Config.USERAGENT) != null)
            w.setUserAgent(ems.newConfig.get(Config.USERAGENT));

        // Extra headers from the configuration are sent as "name: value" lines in the order of the
        // map.
        Map<String, String> add_headers = ems.newConfig.get(Config.HEADER);
        String[] get_headers = new String[add_headers.size()];
        int i = 0;

        for (Map.Entry<String, String> me : add_headers.entrySet()) {
            get_headers[i++] = me.getKey() + ": " + me.getValue();
        }

        w.setAdditionalHeaders(get_headers);
        w.setTweaks(ems.newConfig.get(Config.TWEAKS));

        return w;
    }

    protected void calcTxBufferSize() {
        desirableQueueSize = MAX_QUEUESIZE;
        buffersize = MAX_BUFFERSIZE;
    }

    boolean avoidServerHopping() {
        return true;
    }

    public boolean fast_retransmit() {
        return true;
    }

    public String getAdditionalConnectionInfo() {
        return null;
    }

    public int getDesirableQueueSize() {
        return POST_MAX_QUEUE_SIZE;
    }

    public String getProtoName() {
        return "post";
    }

    public boolean protocolUsesIVInsteadOfRekey() {
        return false;
    }
}
