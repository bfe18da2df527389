package de.priritor.dns.resolver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class DNSReplyTest {
	static void put(ByteArrayOutputStream o, int... b) {
		for (int x : b)
			o.write(x);
	}

	@Test
	public void parsesPunycodeQuestionCompressedCnameAndA() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		put(o, 0x12, 0x34, 0x81, 0x80, 0, 1, 0, 2, 0, 0, 0, 0);
		byte[] qname = DNSRR.makeRawName("bücher.example");
		assertTrue(new String(qname).contains("xn--bcher-kva"));
		o.write(qname, 0, qname.length);
		put(o, 0, 1, 0, 1);
		// CNAME: name points to the question (offset 12); rdata "www" + pointer to "example"
		put(o, 0xc0, 12, 0, 5, 0, 1, 0, 0, 1, 0x2c, 0, 6, 3, 'w', 'w', 'w', 0xc0, 12 + 1 + qname[0]);
		int www = o.size() - 6;
		put(o, 0xc0, www, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 192, 0, 2, 7);
		byte[] pkt = o.toByteArray();

		DNSReply r = new DNSReply(pkt, 0, pkt.length, null);
		assertTrue(r.valid);
		assertEquals(0x1234, r.id);
		assertEquals("bücher.example", r.qname);
		List<DNSRR> an = r.getAnswers();
		assertEquals("bücher.example", an.get(0).getName());
		assertEquals(300, an.get(0).getTTL());
		assertEquals("www.example", an.get(0).getDomainName());
		assertEquals("www.example", an.get(1).getName());
		assertEquals("192.0.2.7", an.get(1).getHostAddress());

		assertFalse(new DNSReply(Arrays.copyOf(pkt, pkt.length + 1), 0, pkt.length + 1, null).valid);
		assertFalse(new DNSReply(pkt, 0, pkt.length - 1, null).valid);
	}

	static DNSReply reply(int id, String name, int type) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		put(o, id >> 8, id, 0x81, 0x80, 0, 1, 0, 0, 0, 0, 0, 0);
		byte[] q = DNSRR.makeRawName(name);
		o.write(q, 0, q.length);
		put(o, 0, type, 0, 1);
		return new DNSReply(o.toByteArray(), 0, o.size(), null);
	}

	@Test
	public void requestTakesOnlyTheReplyToItsQuestion() {
		DNSRequest req = DNSRequest.make("a.example", DNSRR.TYPE_A, DNSRR.CLASS_IN, true, null);
		assertFalse(req.receivedReply(reply(req.id, "b.example", DNSRR.TYPE_A)));
		assertFalse(req.receivedReply(reply(req.id, "a.example", DNSRR.TYPE_AAAA)));
		assertTrue(req.receivedReply(reply(req.id, "a.example", DNSRR.TYPE_A)));
	}

	@Test
	public void upperCaseIEncodesAsAsciiInTurkishLocale() {
		Locale old = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			assertArrayEquals(DNSRR.makeRawName("wiki.example"), DNSRR.makeRawName("WIKI.example"));
		} finally {
			Locale.setDefault(old);
		}
	}
}
