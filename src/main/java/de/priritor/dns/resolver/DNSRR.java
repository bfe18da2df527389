/*
 * Represents one DNS resource record and converts it between wire form and fields. extract reads a
 * record from a received message at a given offset and returns the offset after it, keeping a
 * reference to the whole message so that getDomainName can later decode names inside rdata, which
 * may use compression pointers. fillIn writes a record into an outgoing buffer and compresses its
 * owner name against the name at offset 12. Names pass through makeRawName and extractName, which
 * also map non-ASCII labels to and from Punycode with the xn-- prefix. The accessors read rdata by
 * record type, and two static maps translate type numbers to and from mnemonics.
 */
package de.priritor.dns.resolver;

import de.priritor.Misc;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;

/**
 * DNS Ressource Record
 * 
 * As specified by RFCs 1034 and 1035
 * 
 */
public class DNSRR {

    public static final int TYPE_A = 1; /* internet address */
    public static final int TYPE_AAAA = 28; /* IPv6 address */
    public static final int TYPE_NS = 2; /* NS = nameserver name */
    public static final int TYPE_MD = 3; /* MD = mail destination */
    public static final int TYPE_MF = 4; /* MF = mail forwarder */
    public static final int TYPE_CNAME = 5; /* alias name */
    public static final int TYPE_SOA = 6; /* start of authority */
    public static final int TYPE_MB = 7; /* experimental - mailbox domain name */
    public static final int TYPE_MG = 8; /* experimental - mail group member */
    public static final int TYPE_MR = 9; /* experimental - rename domain name */
    public static final int TYPE_NULL = 10; /* experimental - null resource record */
    public static final int TYPE_WKS = 11; /* supported well known services */
    public static final int TYPE_PTR = 12; /* PTR = domain name pointer */
    public static final int TYPE_HINFO = 13; /* host info (CPU; SYS) */
    public static final int TYPE_MINFO = 14; /* mailbox or mail list information */
    public static final int TYPE_MX = 15; /* MX = Mail exchanger */
    public static final int TYPE_TXT = 16; /* TXT = Text string */
    public static final int TYPE_NSAP = 22; /* NSAP (Network Service Access Point) */
    public static final int TYPE_LOC = 29; /* LOC (Location) */

    public static final int QTYPE_AXFR = 252; /* request for transfer of zone */
    public static final int QTYPE_MAILB = 253; /* request for mailbox-related records */
    public static final int QTYPE_MAILA = 254; /* request for mail agent RRs */
    public static final int QTYPE_ALL = 255; /* request all records */

    public static final int CLASS_IN = 1; /* the Internet */
    public static final int CLASS_CS = 2; /* the CSNET class */
    public static final int CLASS_CH = 3; /* the CHAOS class */
    public static final int CLASS_HS = 4; /* Hesiod */
    public static final int QCLASS_ANY = 255; /* any class */

    static final boolean DEBUG_EXTRACTION = false;

    /**
     * raw, ptr_rdata and len_raw are set only by extract; records built in code, such as
     * makeEDNS0, leave them at null and 0, so getDomainName returns null for them.
     */
    int len_raw; /* only filled in when unpacked off the wire */
    int ptr_rdata; /* s.a. */
    byte raw[]; /* s.a. */
    String name;
    int type;
    int cls;
    int rdlen;
    int ttl;
    byte rdata[];

    /**
     * Both maps have to be edited together; text2type also holds the query-only types, and its
     * keys are upper case, so lookups are case-sensitive.
     */
    static final HashMap<String, Integer> text2type;
    static final HashMap<Integer, String> type2text;
    static {
        text2type = new HashMap<String, Integer>();
        text2type.put("A", Integer.valueOf(TYPE_A));
        text2type.put("NS", Integer.valueOf(TYPE_NS));
        text2type.put("MD", Integer.valueOf(TYPE_MD));
        text2type.put("MF", Integer.valueOf(TYPE_MF));
        text2type.put("CNAME", Integer.valueOf(TYPE_CNAME));
        text2type.put("SOA", Integer.valueOf(TYPE_SOA));
        text2type.put("MB", Integer.valueOf(TYPE_MB));
        text2type.put("MG", Integer.valueOf(TYPE_MG));
        text2type.put("MR", Integer.valueOf(TYPE_MR));
        text2type.put("NULL", Integer.valueOf(TYPE_NULL));
        text2type.put("WKS", Integer.valueOf(TYPE_WKS));
        text2type.put("PTR", Integer.valueOf(TYPE_PTR));
        text2type.put("HINFO", Integer.valueOf(TYPE_HINFO));
        text2type.put("MINFO", Integer.valueOf(TYPE_MINFO));
        text2type.put("MX", Integer.valueOf(TYPE_MX));
        text2type.put("TXT", Integer.valueOf(TYPE_TXT));
        text2type.put("NSAP", Integer.valueOf(TYPE_NSAP));
        text2type.put("AAAA", Integer.valueOf(TYPE_AAAA));
        text2type.put("LOC", Integer.valueOf(TYPE_LOC));

        text2type.put("AXFR", Integer.valueOf(QTYPE_AXFR));
        text2type.put("MAILB", Integer.valueOf(QTYPE_MAILB));
        text2type.put("MAILA", Integer.valueOf(QTYPE_MAILA));
        text2type.put("ALL", Integer.valueOf(QTYPE_ALL));

        type2text = new HashMap<Integer, String>();
        type2text.put(Integer.valueOf(TYPE_A), "A");
        type2text.put(Integer.valueOf(TYPE_NS), "NS");
        type2text.put(Integer.valueOf(TYPE_MD), "MD");
        type2text.put(Integer.valueOf(TYPE_MF), "MF");
        type2text.put(Integer.valueOf(TYPE_CNAME), "CNAME");
        type2text.put(Integer.valueOf(TYPE_SOA), "SOA");
        type2text.put(Integer.valueOf(TYPE_MB), "MB");
        type2text.put(Integer.valueOf(TYPE_MG), "MG");
        type2text.put(Integer.valueOf(TYPE_MR), "MR");
        type2text.put(Integer.valueOf(TYPE_NULL), "NULL");
        type2text.put(Integer.valueOf(TYPE_WKS), "WKS");
        type2text.put(Integer.valueOf(TYPE_PTR), "PTR");
        type2text.put(Integer.valueOf(TYPE_HINFO), "HINFO");
        type2text.put(Integer.valueOf(TYPE_MINFO), "MINFO");
        type2text.put(Integer.valueOf(TYPE_MX), "MX");
        type2text.put(Integer.valueOf(TYPE_TXT), "TXT");
        type2text.put(Integer.valueOf(TYPE_NSAP), "NSAP");
        type2text.put(Integer.valueOf(TYPE_AAAA), "AAAA");
        type2text.put(Integer.valueOf(TYPE_LOC), "LOC");

        type2text.put(Integer.valueOf(QTYPE_AXFR), "AXFR");
        type2text.put(Integer.valueOf(QTYPE_MAILB), "MAILB");
        type2text.put(Integer.valueOf(QTYPE_MAILA), "MAILA");
        type2text.put(Integer.valueOf(QTYPE_ALL), "ALL");
    }

    /**
     * Parses one record at _ptr, where len is the message length, and returns the offset just past
     * the record. It returns 0 if the name is malformed or if the fixed 10-byte part or the rdata
     * would run past len; 0 can mean failure because a record never ends at offset 0.
     */
    int extract(byte buf[], int _ptr, int len) {
        NameData nd;

        nd = extractName(buf, _ptr, len);
        if (nd == null) return 0;
        name = nd.name;
        _ptr = nd.newptr;

        /* we now have 10 bytes left */
        if (_ptr + 10 > len) return 0;

        // All fields are big-endian, and each byte is masked with 0xff so that Java's sign
        // extension of bytes does not leak into the upper bits; ttl is a signed int, so a TTL with
        // the top bit set reads as negative.
        type = ((buf[_ptr++]) & 0xff) << 8;
        type |= (buf[_ptr++]) & 0xff;

        cls = ((buf[_ptr++]) & 0xff) << 8;
        cls |= (buf[_ptr++]) & 0xff;

        ttl = ((buf[_ptr++]) & 0xff) << 24;
        ttl |= ((buf[_ptr++]) & 0xff) << 16;
        ttl |= ((buf[_ptr++]) & 0xff) << 8;
        ttl |= (buf[_ptr++]) & 0xff;

        rdlen = ((buf[_ptr++]) & 0xff) << 8;
        rdlen |= (buf[_ptr++]) & 0xff;

        /* okay, we can extract rdata, then */
        if (_ptr + rdlen > len) return 0;
        // rdata is copied, but the whole message is kept as well, because names in NS, CNAME and
        // MX rdata can hold compression pointers that only make sense relative to the message
        // start.
        rdata = new byte[rdlen];
        System.arraycopy(buf, _ptr, rdata, 0, rdlen);

        raw = buf;
        ptr_rdata = _ptr;
        len_raw = len;

        return _ptr + rdlen;
    }

    /**
     * Writes the record at ptr and returns the offset after it; no bounds are checked, so buf has
     * to be large enough. rdlen, not rdata.length, sets both the length field and the number of
     * bytes copied.
     */
    int fillIn(byte buf[], int ptr) {
        ptr = fillInCompressedName(this.name, buf, ptr);

        buf[ptr++] = (byte) (type >> 8);
        buf[ptr++] = (byte) (type & 0xff);
        buf[ptr++] = (byte) (cls >> 8);
        buf[ptr++] = (byte) (cls & 0xff);
        buf[ptr++] = (byte) (ttl >> 24);
        buf[ptr++] = (byte) (ttl >> 16);
        buf[ptr++] = (byte) (ttl >> 8);
        buf[ptr++] = (byte) (ttl & 0xff);
        buf[ptr++] = (byte) (rdlen >> 8);
        buf[ptr++] = (byte) (rdlen & 0xff);

        if (rdlen > 0 && rdata != null) {
            System.arraycopy(rdata, 0, buf, ptr, rdlen);
            ptr += rdlen;
        }
        return ptr;
    }

    static int fillInCompressedName(String name, byte buf[], int ptr) {
        int x, i;
        byte norm[];
        byte comp[];
        boolean compressed;

        norm = makeRawName(name);

        /* header is 12 byte and an uncompressed name is at least 4 byte */
        if (ptr > 12 && norm.length > 3) {
            // x walks the label boundaries of norm from the left, so the first match found is the
            // longest suffix; the loop stops before the terminating zero label.
            for (x = 0; x < norm.length; x += (norm[x] & 0xff) + 1) {
                /* try current x */
                for (i = 12, compressed = false; i < ptr; i += (buf[i] & 0xff) + 1) {
                    if (byteCompare(norm, x, buf, i)) {
                        compressed = true;
                        break;
                    }
                    if (buf[i + (buf[i] & 0xff) + 1] == 0) break;
                }

                if (compressed) {
                    comp = new byte[x + 2];
                    System.arraycopy(norm, 0, comp, 0, x);
                    // In pointer form the top two bits are set and the remaining 14 bits hold the
                    // offset i, so only offsets below 16384 fit.
                    comp[x] = (byte) (0xc0 | (i >> 8));
                    comp[x + 1] = (byte) (i & 0xff);
                    norm = comp;
                    break;
                }

                if (norm[x + (norm[x] & 0xff) + 1] == 0) break;
            }
        }

        System.arraycopy(norm, 0, buf, ptr, norm.length);
        ptr += norm.length;

        return ptr;
    }

    /**
     * Returns true when every remaining byte of one from onex equals two from twox, and false if
     * two ends first. Because norm ends with its zero byte, a match covers the whole suffix
     * including the terminator, not just a prefix.
     */
    static boolean byteCompare(byte one[], int onex, byte two[], int twox) {
        while (onex < one.length && twox < two.length) {
            if (one[onex++] != two[twox++]) return false;
        }
        if (onex != one.length) return false;
        return true;
    }

    /**
     * Builds the length-prefixed label form, lower-cased with Locale.ROOT so that locale rules do
     * not change ASCII letters; null or empty gives the root name, a single zero byte. Example:
     * Example.com gives 7 example 3 com 0, which is 13 bytes, since len = 1 + (7+1) + (3+1).
     */
    static byte[] makeRawName(String name) {
        if (name == null || name.length() <= 0) return new byte[] { 0 };

        name = name.toLowerCase(Locale.ROOT);
        // String.split drops trailing empty strings, so a trailing dot adds no empty label.
        String bits[] = name.split("\\."); //$NON-NLS-1$
        int len = 1;
        for (int i = 0; i < bits.length; i++) {
            // Lengths are counted after Punycode encoding, which yields ASCII, so the character
            // count of an encoded label equals its byte count.
            if (Punycode.needsEncoding(bits[i])) bits[i] = "xn--" + Punycode.encode(bits[i]); //$NON-NLS-1$
            len += bits[i].length() + 1;
        }

        byte norm[] = new byte[len];
        int x = 0;
        for (String butt : bits) {
            byte smallnorm[] = butt.getBytes();
            norm[x++] = (byte) smallnorm.length;
            System.arraycopy(smallnorm, 0, norm, x, smallnorm.length);
            x += smallnorm.length;
        }
        norm[x] = 0;

        return norm;
    }

    /**
     * Result of extractName: the decoded name, and newptr, the offset of the first byte after the
     * name where it starts; if a pointer was followed, that is the byte after the first pointer.
     */
    static class NameData {

        String name;
        int newptr;
    }

    /**
     * Decodes the name at ptr and follows compression pointers; it returns null if the name runs
     * past len or reaches the tenth pointer, which stops pointer loops. Example: 3www7example3com0
     * at offset 12 is 17 bytes long, so newptr is 29.
     */
    static NameData extractName(byte buf[], int ptr, int len) {
        NameData nd = new NameData();
        StringBuilder sb = new StringBuilder();
        String pcs[], pc;
        int si;
        int jmps = 10; /* max 10 levels */

        while (ptr > 0 && ptr < len && buf[ptr] != 0) {
            si = buf[ptr++] & 0xff; /* field size _or_ jump */

            if ((si & 0xc0) == 0xc0) {
                /* jump; the record continues after the two-byte pointer */
                if (nd.newptr == 0) nd.newptr = ptr + 1;

                if (--jmps == 0) return null;

                /* two bytes => 14 bit */
                if (ptr >= len) return null;
                // The 14-bit target offset is the low 6 bits of the first byte followed by all of
                // the second byte.
                ptr = ((si & 0x3f) << 8) | (buf[ptr] & 0xff);
                continue; /* while */
            }

            if (sb.length() != 0) sb.append('.');

            // Label bytes become chars one at a time; a label cut off by len leaves ptr at len, so
            // the check below returns null.
            for (; si > 0 && ptr < len; si--, ptr++)
                sb.append((char) buf[ptr]);
        }

        if (ptr >= len) return null;

        // Without a pointer the name ends at its zero byte, so the next field starts one byte
        // later.
        if (nd.newptr == 0) nd.newptr = ptr + 1;

        pcs = sb.toString().split("\\."); //$NON-NLS-1$

        sb.setLength(0);

        for (int x = 0; x < pcs.length; x++) {
            pc = pcs[x];
            // Labels with the xn-- prefix are turned back into Unicode, which reverses what
            // makeRawName does.
            if (pc.startsWith("xn--")) //$NON-NLS-1$
                pc = Punycode.decode(pc.substring(4));

            if (x > 0) sb.append('.');
            sb.append(pc);
        }

        nd.name = sb.toString();

        return nd;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * @return the cls
     */
    public int getCls() {
        return cls;
    }

    /**
     * @return the ttl
     */
    public int getTTL() {
        return ttl;
    }

    /**
     * Only A and AAAA records give an address; any other type returns null. getByAddress accepts
     * 4- or 16-byte rdata and throws for any other length, and that exception is caught here,
     * leaving null.
     */
    public InetAddress getInetAddress() {
        InetAddress addr = null;

        try {
            switch (this.type) {
                case TYPE_AAAA:
                    addr = Inet6Address.getByAddress(rdata);
                    break;

                case TYPE_A:
                    addr = Inet4Address.getByAddress(rdata);
                    break;
            }
        } catch (UnknownHostException e) {
        }

        return addr;
    }

    public String getHostAddress() {
        InetAddress addr;

        addr = getInetAddress();
        if (addr == null) return null;
        return addr.getHostAddress();
    }

    /**
     * Decodes from the kept message rather than from rdata, since a name in rdata may point to
     * earlier offsets. NS and CNAME names start at the beginning of rdata, and the MX name follows
     * its 2-byte preference; other types, or a name that fails to decode, give null.
     */
    public String getDomainName() {
        NameData nd;

        switch (this.type) {
            case TYPE_NS:
            case TYPE_CNAME:
                nd = extractName(raw, ptr_rdata, len_raw);
                if (nd != null) return nd.name;
                break;

            case TYPE_MX:
                /*
                 * 16 bit preference, then name
                 */
                if (rdata == null || rdata.length < 2) break;
                nd = extractName(raw, ptr_rdata + 2, len_raw);
                if (nd != null) return nd.name;
                break;
        }

        return null;
    }

    /**
     * Example: rdata starting with 0x00 0x0A gives 10. It returns -1 for non-MX records or rdata
     * shorter than two bytes, a value no real preference (0 to 65535) can take.
     */
    public int getMXPreference() {
        if (this.type != TYPE_MX) return -1;
        if (rdata == null || rdata.length < 2) return -1;

        return ((rdata[0] & 0xff) << 8) | (rdata[1] & 0xff);
    }

    public byte[] getBinary() {
        return rdata;
    }

    public String getCharacterString() {
        String out = null;
        int len;

        /*
         * string with off-the-wire representation like pascal strings, i.e. a one byte length prefix then data.
         * 
         * String may be at most 255 characters, precisely because this type uses a single-byte length indicator.
         * 
         * TODO: correctly handle different encodings
         */

        try {
            if (rdata.length < 1) return null;
            len = (rdata[0] & 0xff);
            // The length byte plus len data bytes have to fit, so len must be below rdata.length;
            // only the first string in rdata is returned. Example: rdata 3 'a' 'b' 'c' gives abc.
            if (len >= rdata.length) return null;
            // US-ASCII is a charset every Java platform must support, so the catch is not expected
            // to run.
            out = new String(rdata, 1, len, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
        }

        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(256);

        sb.append("DNSRR "); //$NON-NLS-1$
        sb.append(name);
        sb.append(" type="); //$NON-NLS-1$
        sb.append(type);
        sb.append(" class="); //$NON-NLS-1$
        sb.append(cls);
        sb.append(" -> "); //$NON-NLS-1$

        // The rdata is shown decoded for CNAME, NS, MX, A, AAAA and TXT, and as hex for any other
        // type.
        switch (this.type) {
            case TYPE_CNAME:
            case TYPE_NS:
                sb.append(getDomainName());
                break;
            case TYPE_MX:
                sb.append(getMXPreference());
                sb.append(' ');
                sb.append(getDomainName());
                break;
            case TYPE_A:
            case TYPE_AAAA:
                sb.append(getInetAddress());
                break;
            case TYPE_TXT:
                sb.append(getCharacterString());
                break;
            default:
                sb.append(Misc.hex(rdata));
                break;
        }

        return sb.toString();
    }

    public static int getTypeFromTextualRepresentation(String name) {
        Integer type;

        type = text2type.get(name);

        // Returns 0 for an unknown or non-upper-case mnemonic, since 0 is not a type in the map.
        return type == null ? 0 : type;
    }

    public static String getTextualRepresentationFromType(int type) {
        // Returns null for a type number that is not in the map.
        return type2text.get(type);
    }

    /**
     * Builds the EDNS0 OPT pseudo-record; rlen is the UDP payload size to advertise, and 0 means
     * 4096. fillIn writes the null name as the root byte and no rdata, and the zero TTL carries an
     * extended RCODE, version and flags that are all zero.
     */
    public static DNSRR makeEDNS0(int rlen) {
        DNSRR rr;

        if (rlen == 0) rlen = 4096;

        rr = new DNSRR();
        rr.name = null; /* written as the root name */
        rr.type = 41; /* EDNS0 */
        rr.cls = rlen; /* class word carries the UDP payload size */
        rr.rdlen = 0;
        rr.rdata = null;
        rr.ttl = 0;

        return rr;
    }
}
