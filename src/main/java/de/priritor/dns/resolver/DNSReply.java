/*
 * Parses a DNS response message into its header flags, its single question and three lists of
 * resource records. The parsing constructor copies the received bytes into raw and runs parse,
 * which reads the 12-byte header, then the question, then the answer, authority and additional
 * records in that order, each DNSRR.extract continuing where the previous one ended. Any failure
 * logs a reason, clears valid and stops, leaving the lists with whatever had been read, so valid
 * has to be checked before the lists or counts are used.
 */
package de.priritor.dns.resolver;

import de.priritor.Log;
import de.priritor.Misc;

import java.util.ArrayList;
import java.util.List;

public class DNSReply extends DNSPacket {

    static final boolean DEBUG_REPLY = true;
    static final boolean DEBUG_REPLY_DUMP_IF_FALSE = true;

    static final int RCODE_OK = 0;
    static final int RCODE_FORMAT_ERROR = 1;
    static final int RCODE_SERVER_FAILURE = 2;
    static final int RCODE_NAME_ERROR = 3;
    static final int RCODE_NOT_IMPLEMENTED = 4;
    static final int RCODE_REFUSED = 5;

    /**
     * These counts come from the header and can exceed the list sizes when parse stops early.
     */
    int qdcount, ancount, nscount, arcount;

    int qtype, qclass;
    String qname;

    boolean valid;
    boolean authoritative;
    boolean truncated;
    int rcode;

    DNSSource source;

    List<DNSRR> rr_an = new ArrayList<DNSRR>();
    List<DNSRR> rr_ns = new ArrayList<DNSRR>();
    List<DNSRR> rr_ar = new ArrayList<DNSRR>();

    /**
     * Creates a reply with no parsed content that is already marked valid; no bytes are read, and
     * the lists stay empty.
     */
    DNSReply(DNSSource s, int id) {
        source = s;
        this.id = id;
        valid = true;
    }

    /**
     * Copies len bytes from offset so the reply does not depend on later changes to buf; each
     * DNSRR keeps a reference to this copy for getDomainName.
     */
    DNSReply(byte buf[], int offset, int len, DNSSource d_src) {

        source = d_src;

        raw = new byte[len];
        System.arraycopy(buf, offset, raw, 0, len);
        this.len = len;

        parse();

        if (!valid && DEBUG_REPLY_DUMP_IF_FALSE) {
            StringBuilder sb = new StringBuilder();

            Misc.appendHexDump(sb, raw, "bad DNS reply "); //$NON-NLS-1$
            Log.getLog().debug(sb);
        }
    }

    final void parse() {
        DNSRR.NameData nd;
        int ptr;

        // Messages shorter than 20 bytes are rejected before any header field is read.
        if (len < 20) {
            Log.getLog().debug("invalid DNS reply: too short to be a proper reply"); //$NON-NLS-1$
            valid = false;
            return;
        }

        id = ((raw[0]) & 0xff) << 8 | (raw[1] & 0xff);

        // Here valid is still false from field initialisation, and it becomes true only when the
        // QR bit marks the message as a response; every later check can only clear it.
        if ((raw[2] & 0x80) != 0) valid = true;
        if ((raw[2] & 0x04) != 0) authoritative = true;
        if ((raw[2] & 0x02) != 0) truncated = true;

        // RCODE is the low 4 bits of the fourth header byte, a value from 0 to 15 that matches the
        // RCODE_ constants.
        rcode = (raw[3] & (byte) 0x0f);

        qdcount = ((raw[4]) & 0xff) << 8 | (raw[5] & 0xff);
        ancount = ((raw[6]) & 0xff) << 8 | (raw[7] & 0xff);
        nscount = ((raw[8]) & 0xff) << 8 | (raw[9] & 0xff);
        arcount = ((raw[10]) & 0xff) << 8 | (raw[11] & 0xff);

        // Only replies that echo exactly one question are accepted.
        if (qdcount != 1) {
            Log.getLog().debug("invalid DNS reply: qdcount != 1"); //$NON-NLS-1$
            valid = false;
            return;
        }

        nd = DNSRR.extractName(raw, 12, len);
        if (nd == null) {
            Log.getLog().debug("invalid DNS reply: no question"); //$NON-NLS-1$
            valid = false;
            return;
        }
        qname = nd.name;
        ptr = nd.newptr;
        /* we now have 4 bytes left */
        if (ptr + 4 > len) {
            Log.getLog().debug("invalid DNS reply: short question"); //$NON-NLS-1$
            valid = false;
            return;
        }
        qtype = ((raw[ptr++]) & 0xff) << 8;
        qtype |= raw[ptr++] & 0xff;
        qclass = ((raw[ptr++]) & 0xff) << 8;
        qclass |= raw[ptr++] & 0xff;

        /* then the resource records */
        for (int i = 0; i < ancount; i++) {
            DNSRR rr = new DNSRR();

            ptr = rr.extract(raw, ptr, len);
            if (ptr == 0) {
                Log.getLog().debug("error extracting an answer"); //$NON-NLS-1$
                valid = false;
                return;
            }
            rr_an.add(rr);
        }

        for (int i = 0; i < nscount; i++) {
            DNSRR rr = new DNSRR();

            ptr = rr.extract(raw, ptr, len);
            if (ptr == 0) {
                Log.getLog().debug("error extracting an NS record"); //$NON-NLS-1$
                valid = false;
                return;
            }
            rr_ns.add(rr);
        }

        for (int i = 0; i < arcount; i++) {
            DNSRR rr = new DNSRR();

            ptr = rr.extract(raw, ptr, len);
            if (ptr == 0) {
                Log.getLog().debug("error extracting an additional record"); //$NON-NLS-1$
                valid = false;
                return;
            }
            rr_ar.add(rr);
        }

        // Every byte has to be consumed: data after the last counted record marks the reply
        // invalid, although the records already read stay in the lists.
        if (ptr != len) {
            Log.getLog().debug("ptr does not match packet end (len=" + len + " ptr=" + ptr); //$NON-NLS-1$ //$NON-NLS-2$
            valid = false;
        }
    }

    public int getAnCount() {
        return ancount;
    }

    public int getArCount() {
        return arcount;
    }

    public int getNsCount() {
        return nscount;
    }

    /**
     * The lists are returned directly, so changes made by the caller alter this reply.
     */
    public List<DNSRR> getAnswers() {
        return rr_an;
    }

    public List<DNSRR> getAdditional() {
        return rr_ar;
    }

    public List<DNSRR> getNameservers() {
        return rr_ns;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(512);

        sb.append("DNSReply query="); //$NON-NLS-1$
        sb.append(qname);
        sb.append(" qtype="); //$NON-NLS-1$
        sb.append(qtype);
        sb.append(" qclass="); //$NON-NLS-1$
        sb.append(qclass);
        sb.append("\r\n"); //$NON-NLS-1$
        if (source != null) {
            sb.append(" source="); //$NON-NLS-1$
            sb.append(source.toString());
            sb.append("\r\n"); //$NON-NLS-1$
        }
        sb.append(" valid="); //$NON-NLS-1$
        sb.append(valid);
        sb.append(" authoritative="); //$NON-NLS-1$
        sb.append(authoritative);
        sb.append(" truncated="); //$NON-NLS-1$
        sb.append(truncated);
        sb.append(" rcode="); //$NON-NLS-1$
        sb.append(rcode);
        sb.append("\r\n"); //$NON-NLS-1$

        _show(sb, ancount, rr_an, "answers"); //$NON-NLS-1$
        _show(sb, nscount, rr_ns, "nameservers"); //$NON-NLS-1$
        _show(sb, arcount, rr_ar, "additional records"); //$NON-NLS-1$

        return sb.toString();
    }

    /**
     * The heading shows the header count while the lines list the records actually parsed, which
     * can be fewer after a failed parse; a section whose header count is 0 is left out.
     */
    private void _show(StringBuilder sb, int count, List<DNSRR> rrs, String heading) {

        if (count == 0) return;

        sb.append(heading);
        sb.append(": "); //$NON-NLS-1$
        sb.append(count);
        sb.append(" records\r\n"); //$NON-NLS-1$

        for (DNSRR rr : rrs) {
            sb.append("  "); //$NON-NLS-1$
            sb.append(rr.toString());
            sb.append("\r\n"); //$NON-NLS-1$
        }
    }
}
