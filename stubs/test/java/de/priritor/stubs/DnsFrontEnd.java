// Part of the tunnel server stand-in: the dns transport (EMSC_SC_dns), an authoritative name server for the tunnel domains.
package de.priritor.stubs;

import de.priritor.ems.CoDec_byteblock;
import de.priritor.ems.Frame;
import de.priritor.emsc.EMSC_SC_dns;
import de.priritor.utils.Charsets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers queries on one datagram socket for names under dns_domains (default a.tunnel.test and
 * b.tunnel.test; other names REFUSED): the name's first label starts with the flag "i" (names in
 * answers in base32) or "s" (URL-safe Base64), then the labels under the domain hold a
 * CoDec_byteblock block in base32. Its session is the id in its header; its frames go through the
 * session's server-side block codec to TunnelServer.handle() (BlockFrontEnd). The answer carries
 * the session's next block, as large as the query's EDNS0 payload size (else 512 bytes) allows, in
 * records of the query's type (ANY gets TXT) as EMSC_SC_dns reads them. A repeated question gets
 * the same answer.
 */
class DnsFrontEnd extends BlockFrontEnd {
	final String[] domains;
	final Map<String, byte[]> answered = new LinkedHashMap<String, byte[]>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, byte[]> e) {
			return size() > 1000;
		}
	};

	DnsFrontEnd(TunnelServer server, int port) throws IOException {
		super(server);
		domains = server.cfg.getProperty("dns_domains", "a.tunnel.test,b.tunnel.test").toLowerCase().split(",");
		listen(port);
	}

	@Override
	void datagram(byte[] query, SocketAddress from) throws IOException {
		byte[] a = answer(query);
		socket.send(new DatagramPacket(a, a.length, from));
	}

	static int u16(byte[] b, int i) {
		return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
	}

	byte[] answer(byte[] q) {
		StringBuilder name = new StringBuilder();
		int i = 12;
		for (int l; (l = q[i] & 0xff) != 0; i += l + 1)
			name.append(name.length() > 0 ? "." : "").append(new String(q, i + 1, l, Charsets.ISO_8859_1));
		int qend = i + 5, type = u16(q, i + 1);
		// an EDNS0 record (root name, type 41) after the question announces the payload size in its class
		int limit = q.length >= qend + 11 && u16(q, qend + 1) == 41 ? Math.max(512, u16(q, qend + 3)) : 512;
		String n = name.toString().toLowerCase(), domain = null;
		for (String d : domains)
			if (n.endsWith("." + d))
				domain = d;
		String data = domain == null ? "" : n.substring(0, n.length() - domain.length() - 1).replace(".", "");
		byte[] block = data.length() > 1 ? EMSC_SC_dns.unbase32(data.substring(1)) : new byte[0];
		TunnelServer.Session ss;
		byte[] a;
		synchronized (answered) {
			a = answered.get(n + "/" + type);
		}
		if (a == null && Arrays.asList(10, 16, 11, 28, 5, 15, 255).contains(type) && (ss = session(block)) != null) {
			CoDec_byteblock codec = feed(ss, block);
			for (Frame f; (f = ss.down.poll()) != null; )
				codec.feedFrame(f);
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			r.write(q, 0, qend);
			int count = records(r, codec, type, limit - qend, domain, data.charAt(0) == 'i');
			a = head(r.toByteArray(), q, 0, count);
			synchronized (answered) {
				answered.put(n + "/" + type, a);
			}
		}
		a = a == null ? head(Arrays.copyOf(q, qend), q, 5, 0) : a.clone();
		a[0] = q[0];
		a[1] = q[1];
		return a;
	}

	/** Sets the header of answer a to query q: response, authoritative, one question, count answers. */
	static byte[] head(byte[] a, byte[] q, int rcode, int count) {
		Arrays.fill(a, 2, 12, (byte) 0);
		a[2] = (byte) (0x84 | (q[2] & 1));
		a[3] = (byte) rcode;
		a[5] = 1;
		a[7] = (byte) count;
		return a;
	}

	/** Writes the answer records that carry the codec's next block in room bytes; returns their count. */
	static int records(ByteArrayOutputStream out, CoDec_byteblock codec, int type, int room, String domain, boolean base32) {
		int t = type == 255 ? 16 : type, space = room - 12;
		int max = t == 16 ? (space - 1) * 255 / 256 : t == 11 ? space - 5 : t == 28 ? room / 28 * 15 - 2
			: (Math.min(space - (t == 15 ? 2 : 0), 255) - domain.length() - 2) * 63 / 64 * (base32 ? 5 : 6) / 8;
		byte[] b = codec.getBlock(Math.min(max, t == 28 ? 255 * 15 - 2 : 65535));
		b = b == null ? new byte[0] : b;
		ByteArrayOutputStream rd = new ByteArrayOutputStream();
		int count = 1;
		if (t == 16)
			for (int i = 0; i == 0 || i < b.length; i += 255) {
				rd.write(Math.min(255, b.length - i));
				rd.write(b, i, Math.min(255, b.length - i));
			}
		else if (t == 11)
			rd.write(new byte[] {127, 0, 0, 1, 6}, 0, 5);
		else if (t == 5 || t == 15) {
			if (t == 15)
				rd.write(new byte[] {0, 10}, 0, 2);
			String s = base32 ? EMSC_SC_dns.base32(b) : Base64.getUrlEncoder().withoutPadding().encodeToString(b);
			// labels of at most 63 characters under the domain
			for (String l : (s.replaceAll(".{63}", "$0.") + "." + domain).split("\\."))
				if (!l.isEmpty()) {
					rd.write(l.length());
					rd.write(l.getBytes(Charsets.US_ASCII), 0, l.length());
				}
			rd.write(0);
		}
		if (t == 28) {
			byte[] d = Arrays.copyOf(new byte[] {(byte) (b.length >> 8), (byte) b.length}, 2 + b.length);
			System.arraycopy(b, 0, d, 2, b.length);
			count = (d.length + 14) / 15;
			for (int j = 0; j < count; j++) {
				out.write(new byte[] {(byte) 0xc0, 12, 0, 28, 0, 1, 0, 0, 0, 0, 0, 16, (byte) j}, 0, 13);
				out.write(Arrays.copyOf(Arrays.copyOfRange(d, j * 15, Math.min(d.length, j * 15 + 15)), 15), 0, 15);
			}
		} else {
			if (t == 10 || t == 11)
				rd.write(b, 0, b.length);
			out.write(new byte[] {(byte) 0xc0, 12, 0, (byte) t, 0, 1, 0, 0, 0, 0, (byte) (rd.size() >> 8), (byte) rd.size()}, 0, 12);
			out.write(rd.toByteArray(), 0, rd.size());
		}
		return count;
	}
}
