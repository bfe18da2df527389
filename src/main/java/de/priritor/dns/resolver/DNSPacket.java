/*
 * Holds a packet id, a raw byte buffer and a separately kept length.
 */
package de.priritor.dns.resolver;

public class DNSPacket {
    int id, len;
    byte raw[];
    byte[] getRaw() {
        return raw;
    }
    int getRawLength() {
        return len;
    }
}
