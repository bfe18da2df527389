/*
 * Parses the IPv4 header of a raw packet held in a byte array and builds replies addressed back to
 * its sender. The constructor runs fillInData once and stores the outcome in valid; the r_ fields
 * can be relied on only when valid is true. InboundUDPDatagram reads request, rlen, r_proto and
 * r_plofs to find its header. reply wraps a payload in a fresh 20-byte header with source and
 * destination swapped.
 */
package de.priritor.blockit;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public class InboundPacket {
	
	protected static final String LOG_TAG = "InboundPacket";
	static final boolean DEBUG = false;
	
	static final int IP_HDR_SIZE_WITHOUT_EXTENSIONS = 20;	
	static final byte REPLY_TTL=31;
	
	final byte[] request;
	/**
	 * Number of bytes in request that hold the packet; it may be less than the array length.
	 */
	final int rlen;
	public final boolean valid;

	// fields to be filled
	int r_len;
	int r_id;
	byte r_ihl;
	byte r_ttl;
	byte r_tos;
	byte r_proto;
	int r_chksum;
	int r_srcip;
	int r_dstip;
	
	int r_plofs;
	
	public InboundPacket(byte[] packet, int len) {
		request = packet;
		rlen = len;
		valid = fillInData();
	}

	final boolean fillInData() {
	byte[] req = request; 		
		// Rejects null, anything shorter than a minimal header, and a length longer than the
		// array.
		if (null==req || rlen<IP_HDR_SIZE_WITHOUT_EXTENSIONS || rlen>req.length)
			return false;
		// The high nibble of the first byte is the IP version; only 4 (0x40) is accepted.
		if ((req[0] & 0xf0)!=64)
			return false;
		r_ihl = (byte)(req[0]&0xf);
		r_tos = req[1];
		r_len = bytes2int(req, 2,2);
		r_id = bytes2int(request, 4, 2);
		if ((req[6]&~0x40)!=0 || req[7]!=0) // if more fragments (MF==1) or any non-zero byte in offset, reject
			return false;
		r_ttl = req[8];
		r_proto = req[9];
		r_chksum = bytes2int(req, 10, 2);
		r_srcip=bytes2int(request, 12, 4);
		r_dstip=bytes2int(request, 16, 4);
				
		// IHL counts 32-bit words: a first byte of 0x45 gives IHL 5, so the payload starts at
		// offset 20. Values below 5, or a header running past rlen, are rejected.
		r_plofs=r_ihl*4;
		if (r_plofs<IP_HDR_SIZE_WITHOUT_EXTENSIONS || r_plofs>rlen)
			return false;
		
		return true;
	}
	
	static int bytes2int(byte[] arr, int offset, int numbytes) {
		int value=0;
		for (int i=0;i<numbytes;++i) {
			int h = arr[offset+i]&0xff;
			value = value<<8|h;
		}
		return value;
	}
	
	/**
	 * Writes the low numbytes bytes of value in big-endian order, filling from the last byte
	 * backwards.
	 */
	static void int2bytes(int value,
			byte[] into, int offset, int numbytes) {
		for (int i=numbytes-1;i>=0;--i) {
			into[offset+i] = (byte) (value&0xff);
			value>>=8;
		}
	}

	/**
	 * Internet checksum over bytes 0..numbytes-1. It sums big-endian 16-bit words, folds any carry
	 * above 16 bits back into the sum after each addition, pads an odd final byte with a zero low
	 * byte, and returns the complement in the low 16 bits. Example: 0xFFFF plus 0x0001 folds to
	 * 0x0001, giving 0xFFFE.
	 */
	public static int calculateOnesComplement(byte[] packet, int numbytes) {
		long sum=0;
		int offset=0;
		
		while (numbytes > 1)
		{		
			int myval = (((0xff00&packet[offset]<<8))|packet[offset+1]&0xff);
			sum += myval;
            if ((sum & 0xFFFF0000) > 0) {
                sum = sum & 0xFFFF;
                sum++;
            }
			offset+=2;
			numbytes-=2;
        }
            
		if (numbytes > 0)
		{
			sum += 0xff00&(packet[offset]<<8);
            if ((sum & 0xFFFF0000) > 0) {
                sum = sum & 0xFFFF;
                sum++;
            }
        }

		sum = ~sum;
        sum = sum & 0x0000FFFF;

        return (int)sum;	
	}

	/**
	 * Builds a header without options: version 4, IHL 5, the request's TOS and ID, no flags, a
	 * fixed TTL and the caller's protocol. The checksum field is zero while the checksum is
	 * computed over the 20 header bytes only, and it is filled in afterwards. pl must hold at
	 * least pllen bytes.
	 */
	public byte[] reply(byte[] pl, int pllen, byte protocol) {
		byte reply[]=new byte[20+pllen];
		reply[0]=(byte) 0x45;
		reply[1]=r_tos;
		int2bytes(reply.length, reply, 2, 2);
		int2bytes(r_id, reply, 4, 2);
		int2bytes(0, reply, 6, 2);
		reply[8]=REPLY_TTL;
		reply[9]=protocol;
		int2bytes(0, reply, 10, 2);
		int2bytes(r_dstip, reply, 12, 4);
		int2bytes(r_srcip, reply, 16, 4);
		System.arraycopy(pl, 0, reply, 20, pllen);
		
		int proper_chksum=calculateOnesComplement(reply, 20);
		int2bytes(proper_chksum, reply, 10, 2);

		return reply;
	}
	
	String getDestIP() {
		return getIP(r_dstip);
	}
	
	public InetAddress getDestInetAddress() {
		byte[] b = Arrays.copyOfRange(request, 16, 20);
		InetAddress inetAddr = null;
		try {
			inetAddr = InetAddress.getByAddress(b);
		} catch (UnknownHostException e) {
		}
		return inetAddr;
	}

	String getIP(int ip) {
		return (
		   ((ip>>24)&0xff)
		+"."+((ip>>16)&0xff)
		+"."+((ip>>8)&0xff)
		+"."+(ip&0xff)); 
	}


}
