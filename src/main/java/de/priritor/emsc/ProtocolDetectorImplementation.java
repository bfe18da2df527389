package de.priritor.emsc;

import de.priritor.ems.ProtocolDetector;
import de.priritor.utils.Charsets;

/**
 * Sniffs the first bytes of a connection to recognise an HTTP request or CONNECT and to pull a
 * destination host out of it; state() moves from PROTO_UNCLEAR to a value above zero once a
 * decision is made.
 */
public class ProtocolDetectorImplementation implements ProtocolDetector {
    static final int DEFAULT_TX_BYTES = 2048;
    static final int DEFAULT_RX_BYTES = 2048;
    static final int MAX_FEED = 4096; // fed bytes after which a full buffer ends detection

    public static final int PROTO_UNCLEAR = 0;
    public static final int PROTO_UNKNOWN = 1;
    public static final int PROTO_LIKELY = 2;
    public static final int PROTO_DETECTED = 3;
    public static final int PROTO_INC_MINBUFSIZE = 1;

    // runtime variables
    byte[] rxbuf;
    int rxlen;
    int rxfed;
    byte[] txbuf;
    int txlen;
    int txfed;
    int state;
    int flags;
    String inline_destination;
    int inline_port;
    boolean is_reset;

    // detection stuff
    String proto_class;
    String proto_major;
    String proto_minor;

    // protocol internal variables
    boolean http_failed;
    boolean http_connect_1;
    boolean http_get_failed;
    boolean http_post_failed;
    boolean http_connect_failed;

    public ProtocolDetectorImplementation () {
        this(DEFAULT_RX_BYTES, DEFAULT_TX_BYTES);
    }

    public ProtocolDetectorImplementation (int rx_bytes, int tx_bytes) {
        rxbuf = new byte[rx_bytes];
        txbuf = new byte[tx_bytes];
    }

    /**
     * Drops the first tx_bytes and rx_bytes already consumed, keeps the rest at the buffer start,
     * and clears all detection progress while leaving the proto_* values and the destination in
     * place.
     */
    void reset (int tx_bytes, int rx_bytes) {
        if (tx_bytes > 0 && tx_bytes < txlen) {
            System.arraycopy(txbuf, tx_bytes, txbuf, 0, txlen-tx_bytes);
        }
        // Subtracted even when no shift happened, so asking for at least txlen bytes leaves txlen
        // at zero or below.
        txlen -= tx_bytes;
        if (rx_bytes > 0 && rx_bytes < rxlen) {
            System.arraycopy(rxbuf, rx_bytes, rxbuf, 0, rxlen-rx_bytes);
        }
        rxlen -= rx_bytes;

        state = 0;
        flags = 0;
        http_failed = false;
        http_get_failed = false;
        http_post_failed = false;
        http_connect_failed = false;
        http_connect_1 = false;
        // While is_reset is set, analyze_http never sets PROTO_DETECTED itself.
        is_reset = true;
    }

    /*
     * The following two should not be invoked after state() returns a number >0
     */
    public synchronized boolean feed_tx (byte[] buf, int len) {
        // Counts into rxfed and fills rxbuf even though the method is named feed_tx; feed_rx
        // mirrors this with txfed and txbuf, and only txbuf is examined by the HTTP checks.
        rxfed += len;
        // Once a decision is made the buffers have been dropped, so later calls must return before
        // touching them.
        if (state() > 0)
            return true;

        int space_left = rxbuf.length - rxlen;
        // Input that does not fit is silently cut to the free space; with 2048 bytes and 100 free,
        // a 300 byte feed stores only 100.
        if (space_left <= len)
            len = space_left;

        if (len > 0)
        {
            System.arraycopy(buf, 0, rxbuf, rxlen, len);
            rxlen += len;
            analyze();
        }

        // True means the caller can stop feeding: either a decision was made or this buffer is
        // full.
        if (state() > 0)
            return true;
        else
            return rxlen >= rxbuf.length;
    }

    public synchronized boolean feed_rx (byte[] buf, int len) {
        txfed += len;
        if (state() > 0)
            return true;

        int space_left = txbuf.length - txlen;
        if (space_left <= len)
            len = space_left;

        if (len > 0)
        {
            System.arraycopy(buf, 0, txbuf, txlen, len);
            txlen += len;
            analyze();
        }

        if (state() > 0)
            return true;
        else
            return txlen >= txbuf.length;
    }

    public synchronized int state() {
        return state;
    }

    public synchronized int flags() {
        return flags;
    }

    /* returns the class of the detected protocol. Currently the only value is
     * "HTTP": a plain HTTP request or HTTP CONNECT.
     */
    synchronized public String proto_class() {
        return proto_class;
    }

    /* returns the protocol subvalue ("major");
     * HTTP: the method we're receiving (GET, POST, CONNECT); if the method is unknown
     *   the value is empty. However, inline_destination may still be set!
     */
    synchronized public String proto_major() {
        return proto_major;
    }

    /* returns the protocol subvalue ("minor")
     * HTTP: this value is empty; note that the CONNECT destination may still be 
     *   available via getInlineDestination() though; also see proto_major().
     */
    synchronized public String proto_minor() {
        return proto_minor;
    }

    /* returns the inline destination if any was detected (the CONNECT target or the
     * host of an absolute GET/POST request URL).
     */
    synchronized public String getInlineDestination() {
        return inline_destination;
    }

    void analyze () {
        // Keeps running HTTP analysis after a decision while no destination was found, so a late
        // request line can still supply one.
        if (state() == 0 || inline_destination == null)
            analyze_http();

        if (state() == 0)
        {
            // Both buffers full with no match means no more evidence can arrive.
            if (txlen == txbuf.length && rxlen == rxbuf.length)
                state = PROTO_UNKNOWN;

            // A single full buffer ends detection only after at least MAX_FEED bytes were fed on
            // that side, so a short exchange that filled one buffer keeps waiting.
            if (txlen == txbuf.length && txfed >= MAX_FEED)
                state = PROTO_UNKNOWN;

            if (rxlen == rxbuf.length && rxfed >= MAX_FEED)
                state = PROTO_UNKNOWN;

            // A request line that matched "HTTP/" but gave no decision is reported as likely
            // rather than unknown.
            if (state() == PROTO_UNKNOWN && proto_class != null)
                state = PROTO_LIKELY;
        }

        if (state() > 0)
        {
            // Frees the buffers once decided; every later access must be guarded by state() > 0,
            // as both feed methods do.
            rxbuf = null;
            txbuf = null;
        }
    }

    /* sigcheck: is a sig included on buf at some offset between beg (inclusive) and
     * end (inclusive)?
     */
    boolean sigcheck (byte[] sig, byte[] buf, int buflen, int beg, int end) {
        // Caps end so that i+j stays below buflen; with buflen 10 and a 4 byte sig, end is at most
        // 6.
        if (buflen - sig.length - end < 0) // don't read past buflen
            end = buflen - sig.length;

        outerloop:
        for (int i=beg; i<=end; i++)
        {
            for (int j=0; j<sig.length; j++)
            {
                if (sig[j] != buf[i+j])
                    continue outerloop;
            }
            return true;
        }
        return false;
    }

    /* sigcheck, string version
     */
    boolean sigcheck (String sig, byte[] buf, int buflen, int beg, int end) {
        byte[] bsig;
        try {
            bsig = sig.getBytes("US-ASCII");
        } catch (Exception e) {
            return false;
        }

        return sigcheck(bsig, buf, buflen, beg, end);
    }

    void analyze_http () {
        if (http_failed)
            return;

        if (proto_class == null) {
            // check for a method of 3 to 9 chars followed by a space within the first 10 bytes,
            // and for a request line ending in "HTTP/x.x"
            if (txlen < 20)
                return;

            int term_method = 0;
            while (term_method < 10 && txbuf[term_method] != ' ')
                term_method++;

            // A space at index 3 to 9 gives a method of 3 to 9 chars; no space in the first 10
            // bytes rules out HTTP.
            if (term_method < 3 || term_method >= 10) {
                http_failed = true;
                return;
            }

            int term_line = term_method + 1;
            while (term_line < txlen && txbuf[term_line] != '\r' && txbuf[term_line] != '\n')
                term_line++;
            if (term_line >= txlen)
                return; // not sure yet

            // The line must be long enough to hold "HTTP/x.x" before the terminator.
            if (term_line < 8)
                return; // protocol signature too weak

            // Only "HTTP/" is checked, eight to four bytes before the line end, so "HTTP/1.1" and
            // "HTTP/2.0" both match.
            if (txbuf[term_line-8] == 'H' && txbuf[term_line-7] == 'T' && txbuf[term_line-6] == 'T' && txbuf[term_line-5] == 'P' && txbuf[term_line - 4] == '/')
            {
                proto_class = "HTTP"; // yes, it's HTTP
                proto_major = "";
                proto_minor = "";
            }
            else
                http_failed = true;
        }

        // now for some more complicated bits.
        if (proto_class != null && "HTTP".equals(proto_class)) {
            // After a CONNECT was seen, GET and POST are no longer tried, so their checks cannot
            // overwrite proto_major.
            if (!http_connect_1) { // allow combinations of GET/POST-CONNECT
                analyze_http_get();
                analyze_http_post();
            }
            analyze_http_connect();
            // A CONNECT does not set PROTO_DETECTED here even with a destination.
            if (!is_reset && !http_connect_1 && inline_destination != null)
                state = PROTO_DETECTED;
        }
    }

    void analyze_http_get () {
        if (http_get_failed)
            return;

        if (txbuf[0] != 'g' && txbuf[0] != 'G') {
            http_get_failed = true;
            return;
        }
        if (txbuf[1] != 'e' && txbuf[1] != 'E') {
            http_get_failed = true;
            return;
        }
        if (txbuf[2] != 't' && txbuf[2] != 'T') {
            http_get_failed = true;
            return;
        }
        if (txbuf[3] != ' ') {
            http_get_failed = true;
            return;
        }

        proto_class = "HTTP";
        proto_major = "GET";
        proto_minor = "";
        state = PROTO_DETECTED;

        // Detection is already final here; the detailed parse only tries to fill
        // inline_destination.
        if (analyze_http_get_detailed()) {
            // don't do anything
        }
    }

    void analyze_http_post () {
        if (http_post_failed)
            return;

        if (txbuf[0] != 'p' && txbuf[0] != 'P') {
            http_post_failed = true;
            return;
        }
        if (txbuf[1] != 'o' && txbuf[1] != 'O') {
            http_post_failed = true;
            return;
        }
        if (txbuf[2] != 's' && txbuf[2] != 'S') {
            http_post_failed = true;
            return;
        }
        if (txbuf[3] != 't' && txbuf[3] != 'T') {
            http_post_failed = true;
            return;
        }
        if (txbuf[4] != ' ') {
            http_post_failed = true;
            return;
        }

        proto_class = "HTTP";
        proto_major = "POST";
        proto_minor = "";
        state = PROTO_DETECTED;

        if (analyze_http_post_detailed()) {
            // don't do anything
        }
    }

    void analyze_http_connect () {
        if (http_connect_failed)
            return;

        if (!http_connect_1) {
            if (txbuf[0] != 'c' && txbuf[0] != 'C') {
                http_connect_failed = true;
                return;
            }
            if (txbuf[1] != 'o' && txbuf[1] != 'O') {
                http_connect_failed = true;
                return;
            }
            if (txbuf[2] != 'n' && txbuf[2] != 'N') {
                http_connect_failed = true;
                return;
            }
            if (txbuf[3] != 'n' && txbuf[3] != 'N') {
                http_connect_failed = true;
                return;
            }
            if (txbuf[4] != 'e' && txbuf[4] != 'E') {
                http_connect_failed = true;
                return;
            }
            if (txbuf[5] != 'c' && txbuf[5] != 'C') {
                http_connect_failed = true;
                return;
            }
            if (txbuf[6] != 't' && txbuf[6] != 'T') {
                http_connect_failed = true;
                return;
            }
            if (txbuf[7] != ' ') {
                http_connect_failed = true;
                return;
            }

            http_connect_1 = true;
            proto_class = "HTTP";
            proto_major = "CONNECT";
            proto_minor = "";
        }

        // assuming we're here:
        // reading the CONNECT line.
        int term_connect = 8;
        // The CONNECT target runs from index 8 up to the first space or line break.
        while (term_connect < txlen && txbuf[term_connect] != ' ' && txbuf[term_connect] != '\r' && txbuf[term_connect] != '\n')
            term_connect++;

        // Without a terminator in the data yet, the target may be cut off, so nothing is stored
        // until more arrives.
        if (term_connect >= txlen)
            return; // not sure yet

        inline_destination = new String(txbuf, 8, term_connect-8, Charsets.US_ASCII);
    }

    // advanced stuff (further sub-classing methods of protocols, such as discerning singular HTTP
    // methods, actual destinations in HTTP requests)
    boolean analyze_http_post_detailed () {
        return analyze_http_dest(5);
    }
    boolean analyze_http_get_detailed () {
        return analyze_http_dest(4);
    }

    boolean analyze_http_dest (int pos) { // analyze a request of the form
        // g|g e|E t|T (_)+ (protocol)? // (host)? / remainder space protocoldata
        // apply only if in this call, we're sure to have the full request line in hand.

        // terminated request line present?
        int term_line = pos;
        while (term_line < txlen && txbuf[term_line] != '\n' && txbuf[term_line] != '\r')
            term_line++;
        if (term_line >= txlen)
            return false; // can't look into it yet.

        // this fails for requests without an absolute URL
        int host_start = pos;
        while (host_start < term_line && (txbuf[host_start] != '/' || txbuf[host_start+1] != '/'))
            host_start++;
        if (host_start >= term_line)
            return false;

        int host_end = host_start+2;
        while (host_end < term_line && txbuf[host_end] != '/' && txbuf[host_end] != ' ')
            host_end++;
        // A host running to the end of the line, with no path or space after it, yields nothing.
        if (host_end >= term_line)
            return false;

        inline_destination = new String(txbuf, host_start+2, host_end-(host_start+2), Charsets.US_ASCII);
        return true;
    }
}
