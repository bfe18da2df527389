package de.priritor.blockit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class DNSRequestTest {

	/** IPv4/UDP datagram to port 53 carrying the DNS message dns. */
	static DNSRequest request(byte[] dns) {
		byte[] p = new byte[28 + dns.length];
		p[0] = 0x45;
		InboundPacket.int2bytes(p.length, p, 2, 2);
		p[8] = 64;
		p[9] = 17;
		InboundPacket.int2bytes(0x0a000002, p, 12, 4);
		InboundPacket.int2bytes(0x0a000001, p, 16, 4);
		InboundPacket.int2bytes(5353, p, 20, 2);
		InboundPacket.int2bytes(53, p, 22, 2);
		InboundPacket.int2bytes(8 + dns.length, p, 24, 2);
		System.arraycopy(dns, 0, p, 28, dns.length);
		InboundUDPDatagram u = new InboundUDPDatagram(new InboundPacket(p, p.length));
		assertTrue(u.valid);
		return new DNSRequest(u);
	}

	/** Header (id 0x1234, flags byte 2, QDCOUNT 1) and the name given as raw label bytes, type, class IN. */
	static byte[] query(int flags, byte[] name, int type) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[] { 0x12, 0x34, (byte) flags, 0, 0, 1, 0, 0, 0, 0, 0, 0 }, 0, 12);
		b.write(name, 0, name.length);
		b.write(new byte[] { 0, (byte) type, 0, 1 }, 0, 4);
		return b.toByteArray();
	}

	static final byte[] NAME = { 3, 'W', 'w', 'W', 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 3, 'c', 'o', 'm', 0 };

	/** The name in lower case; responses, other opcodes and broken names are not queries (the refusal: BlockItTest). */
	@Test
	public void parsesQueriesAndRejectsResponsesAndBrokenNames() {
		DNSRequest r = request(query(0x01, NAME, 28));
		assertTrue(r.valid && r.isNormalQuery);
		assertEquals("www.example.com", r.q_name);
		assertEquals(28, r.q_type);
		assertFalse(request(query(0x81, NAME, 1)).isNormalQuery);
		assertFalse(request(query(0x28, NAME, 1)).isNormalQuery); // opcode 5 (update)
		assertFalse(request(Arrays.copyOf(query(0, NAME, 1), 20)).valid); // name runs past the end
		assertFalse(request(query(0, new byte[] { (byte) 0xc0, 12 }, 1)).valid); // compression pointer
		byte[] longName = new byte[5 * 64 + 1];
		for (int i = 0; i < 5; i++)
			longName[i * 64] = 63;
		assertFalse(request(query(0, longName, 1)).valid); // over 255 bytes
	}
}
