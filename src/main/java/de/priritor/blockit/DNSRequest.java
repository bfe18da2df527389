package de.priritor.blockit;

import java.util.Arrays;
import java.util.Locale;

/**
 * A DNS query read from a UDP datagram, and the REFUSED reply to it.
 */
public class DNSRequest {
	static final int HDRLEN = 12;

	public final InboundUDPDatagram u;
	public boolean valid, isNormalQuery;
	public String q_name;
	public int q_type;
	/** end of the question section */
	int q_end;

	public DNSRequest(InboundUDPDatagram u) {
		this.u = u;
		valid = parse();
	}

	boolean parse() {
		final byte[] b = u.p.request;
		final int o = u.r_plofs, end = o + u.r_pllen;
		if (u.r_pllen < HDRLEN)
			return false;
		// QR clear, opcode 0 (standard query), one question
		isNormalQuery = (b[o + 2] & 0xf8) == 0 && (b[o + 4] == 0) && (b[o + 5] == 1);
		StringBuilder sb = new StringBuilder();
		int i = o + HDRLEN;
		while (true) {
			if (i >= end)
				return false;
			int len = b[i++] & 0xff;
			if (len == 0)
				break;
			// no compression pointers in a question; names up to 255 bytes
			if (len > 63 || i + len > end || sb.length() + len + 1 > 255)
				return false;
			if (sb.length() > 0)
				sb.append('.');
			for (int j = 0; j < len; j++)
				sb.append((char) (b[i + j] & 0xff));
			i += len;
		}
		if (i + 4 > end)
			return false;
		q_type = ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
		q_end = i + 4;
		q_name = sb.toString().toLowerCase(Locale.US);
		return true;
	}

	/** Header and question of the query, flagged as a reply with RCODE 5 (REFUSED). */
	public byte[] reply_REFUSED() {
		final byte[] r = Arrays.copyOfRange(u.p.request, u.r_plofs, q_end);
		r[2] = (byte) (0x80 | (r[2] & 0x79)); // QR, same opcode and RD
		r[3] = (byte) 0x85; // RA, REFUSED
		for (int i = 6; i < HDRLEN; i++) // no answer, authority or additional records
			r[i] = 0;
		return r;
	}
}
