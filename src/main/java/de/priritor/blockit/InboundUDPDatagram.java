/*
 * Reads the UDP header that follows an already parsed InboundPacket and builds UDP replies with
 * the ports swapped. valid is true only when the packet is UDP and both the header and its stated
 * length fit inside the packet. r_plofs and r_pllen then locate the payload within p.request.
 */
package de.priritor.blockit;

import java.util.Arrays;

public class InboundUDPDatagram {
	
	final public InboundPacket p;
	public final boolean valid;
	
	static final int UDP_HDRLEN = 8;
	static final int PSEUDO_HDRLEN = 12;
	
	public static final byte PROTO_UDP=17;
	
	// values to be extracted
	public int r_dstport, r_srcport;
	int r_pllen;
	int r_chksum;
	int r_len;
	int r_plofs;
	
	public InboundUDPDatagram(InboundPacket packet) {
		p = packet;
		valid = extractRequest();
	}
	
	boolean extractRequest() {
		if(p.r_proto != PROTO_UDP) 
			return false;
		if (p.r_plofs+UDP_HDRLEN > p.rlen)
			return false;
		r_srcport = p.bytes2int(p.request, p.r_plofs, 2); // src port
		r_dstport = p.bytes2int(p.request, p.r_plofs+2, 2); // dst port
		r_len = p.bytes2int(p.request, p.r_plofs+4, 2); // length
		r_chksum = p.bytes2int(p.request, p.r_plofs+6, 2);
		// The length covers header plus payload, so it must be at least 8 and must end within
		// rlen.
		if (r_len<UDP_HDRLEN || p.r_plofs+r_len > p.rlen)
			return false;
		r_plofs = p.r_plofs+UDP_HDRLEN;
		r_pllen = r_len-UDP_HDRLEN;
		
		return true;
	}
	
	/**
	 * Puts a 12-byte pseudo-header (addresses swapped, a zero byte, the protocol, the UDP length)
	 * in front of the UDP header and payload, so one checksum pass covers all three. Only the UDP
	 * part from offset 12 is returned. Example: a 4-byte payload gives a 24-byte buffer and a
	 * 12-byte result whose length field is 12.
	 */
	public byte[] reply(byte[] pl, int pllen) {	
		byte[] reply = new byte[20+pllen];
		p.int2bytes(p.r_dstip, reply, 0, 4);
		p.int2bytes(p.r_srcip, reply, 4, 4);
		reply[8]=0;
		reply[9]=PROTO_UDP;
		p.int2bytes(pllen+UDP_HDRLEN, reply, 10, 2);
		p.int2bytes(r_dstport, reply, 12, 2);
		p.int2bytes(r_srcport, reply, 14, 2);
		p.int2bytes(pllen+UDP_HDRLEN, reply, 16, 2);
		p.int2bytes(0, reply, 18, 2);
		System.arraycopy(pl, 0, reply, 20, pllen); 
		int chksum=p.calculateOnesComplement(reply, 20+pllen);
		p.int2bytes(chksum, reply, 18, 2);
		
		byte[] reply2_to_send = Arrays.copyOfRange(reply, 12, 20+pllen);
		return reply2_to_send;
	}
}
