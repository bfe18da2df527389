/*
 * Represents one protocol frame as a type code, a stream id, a sequence number and a private copy
 * of its payload bytes. Frames are built only through the static getInstance factories, which
 * normalise their arguments and hand them to private constructors that copy the data. Type,
 * stream, payload and length are fixed once built, while seqno, expiry and hogIndex stay mutable
 * and volatile. Equality and hashing use type, stream and seqno, and compareTo orders by seqno
 * within one stream. The static predicates classify type codes, and dump renders a frame for logs,
 * decoding the payload layout of each kind.
 */
package de.priritor.ems;

import de.priritor.Misc;
import de.priritor.utils.Charsets;

import java.util.Arrays;

/*
 * A data structure that is used to store the data that is sent and
 * received on the control stream and the other streams as well.
 */
public class Frame implements Comparable<Frame>
{
	/**
	 * Type codes; dump sign-extends only the low byte before matching, so a code is recognised
	 * there only if it lies between -128 and 127, and bits 8 to 19 are read as fragment numbers.
	 */
	final public static int	FRAME_KEEPALIVE			= 0;			// 0x00 => no data
	final public static int	FRAME_OPEN_STREAM		= 1;			// 0x01
	final public static int	FRAME_STREAM_DATA		= 2;			// 0x02 => data/data len
	final public static int	FRAME_STREAM_ACK		= 3;			// 0x03
	final public static int	FRAME_CLOSE_STREAM		= 4;			// 0x04
	final public static int	FRAME_REJECT_STREAM		= 5;			// 0x05
	final public static int	FRAME_URGENT_DATA		= 6;			// 0x06 => data/data len
	final public static int	FRAME_USERPASS			= 7; 			// 0x07
	final public static int	FRAME_BIND_LISTENING	= 8;			// 0x08
	final public static int	FRAME_MESSAGE			= 9;			// 0x09 => message
	final public static int	FRAME_UDP				= 10;			// 0x0a
	final public static int	FRAME_ALTERNATIVES		= 11;			// 0x0b
	final public static int	FRAME_CHALLENGE			= 12;			// 0x0c
	final public static int	FRAME_GETCONFIG			= 13;			// 0x0d
	final public static int	FRAME_ADDCONFIG			= 14;			// 0x0e
	final public static int	FRAME_DELCONFIG			= 15;			// 0x0f
	final public static int	FRAME_PING				= 16;			// 0x10 => 64bit timestamp
	final public static int	FRAME_PONG				= 17;			// 0x11 => 64bit timestamp (same as in ping)
	final public static int	FRAME_REKEY				= 18;			// 0x12
	final public static int	FRAME_SIP				= 19;			// 0x13
	final public static int	FRAME_RTPCONNECT		= 20;			// 0x14
	final public static int	FRAME_RTP				= 21;			// 0x15
	final public static int FRAME_SERVERS			= 22;			// 0x16
	final public static int	FRAME_UDP_MAPPED		= 23;			// 0x17
	final public static int	FRAME_OPENVPN			= 24;			// 0x18
	final public static int FRAME_CONNMETHOD		= 25;			// 0x19
	final public static int FRAME_KEEPALIVE_INTERVAL= 26;			// 0x1a => interval in ms
	final public static int FRAME_VOUCHER			= 27;			// 0x1b
	final public static int FRAME_PARAM				= 28;			// 0x1c => generic parameter
	final public static int FRAME_STREAM_RETRANSMIT	= 29;			// 0x1d => data/data_len for retransmission
	final public static int FRAME_TMSG				= 30;			// 0x1e
	final public static int FRAME_BARF				= 31;			// 0x1f
	final public static int	FRAME_ERROR				= -1;
	final public static int	FRAME_UNKNOWN			= -2;			// 0xfe
	final public static int FRAME_OTHERINFO			= -3;			// 0xfd

	final public static int FRAME_VPN_CONTROL		= 33;
	final public static int FRAME_VPN_DATA			= 34;			// 0x22
	final public static int FRAME_SPEEDTEST_CTRL	= 35;
	final public static int FRAME_SPEEDTEST_DATA	= 36;


	// It may be helpful sometimes to recycle frame data buffers,
	final public static boolean RECYCLE	= false;

	// The buffer size to use for allocating data buffers.
	final public static int	BUFFER_SIZE	= 8192;


	private Frame(int type)
	{
		this.type = type;
		stream_id = 0;
		data = null;
		dlen = 0;
		this.seqno = 0;
	}

	private Frame(int type, int stream_id)
	{
		this.type = type;
		this.stream_id = stream_id;
		data = null;
		dlen = 0;
		this.seqno = 0;
	}

	/*
	 * Copies the first data_len bytes of data; -1 means the whole array.
	 */
	private Frame(int type, byte data[], int data_len)
	{
		this.stream_id = 0;
		this.seqno = 0;
		this.type = type;
		if(data != null)
		{
			if(data_len == -1)
				data_len = data.length;
			// dlen takes data_len even when it exceeds data.length: Arrays.copyOf pads the copy
			// with zero bytes when longer and truncates when shorter, so a stored array is always
			// exactly dlen long. A negative length other than -1 makes Arrays.copyOf throw
			// NegativeArraySizeException.
			dlen = data_len;
			this.data = Arrays.copyOf(data, data_len);
		}
		else
		{
			// With no data, dlen keeps any non-negative data_len while data stays null, so a frame
			// can report a length with no buffer; dump checks both before reading.
			dlen = (data_len == -1) ? 0 : data_len;
			this.data = null;
		}
	}

	private Frame(int type, int stream_id, int seqno)
	{
		this.type = type;
		data = null;
		dlen = 0;

		this.stream_id = stream_id;
		this.seqno = seqno;
	}

	private Frame(int type, byte data[], int data_len, int stream_id)
	{
		this.type = type;
		this.stream_id = stream_id;
		this.seqno = 0;
		if(data != null)
		{
			if(data_len == -1)
				data_len = data.length;
			dlen = data_len;
			this.data = Arrays.copyOf(data, data_len);
		}
		else
		{
			dlen = (data_len == -1) ? 0 : data_len;
			this.data = null;
		}
	}

	private Frame(int type, byte data[], int data_len, int stream_id, int seqno)
	{
		this.type = type;
		this.stream_id = stream_id;
		this.seqno = seqno;
		if(data != null)
		{
			if(data_len == -1)
				data_len = data.length;
			dlen = data_len;
			this.data = Arrays.copyOf(data, data_len);
		}
		else
		{
			dlen = (data_len == -1) ? 0 : data_len;
			this.data = null;
		}
	}

	/*
	 * The valid factory functions are these...
	 */
	public static Frame getInstance(int type)
	{
		// No payload, with stream 0 and seqno 0.
		return new Frame(type, (byte[])null, 0);
	}

	public static Frame getInstance(int type, int stream_id)
	{
		return new Frame(type, stream_id);
	}

	public static Frame getInstance(int type, int stream_id, int seqno)
	{
		return new Frame(type, stream_id, seqno);
	}

	public static Frame getInstance(int type, int stream_id, String data)
	{
		// Encoded as UTF-8, matching the decoding in getString.
		byte[] xdata = data.getBytes(Charsets.UTF_8);
		return new Frame(type, xdata, xdata.length, stream_id);
	}

	public static Frame getInstance(int type, int stream_id, int seqno, String data)
	{
		byte[] xdata = data.getBytes(Charsets.UTF_8);
		return new Frame(type, xdata, xdata.length, stream_id, seqno);
	}

	public static Frame getInstance(int type, int stream_id, int seqno, byte data[])
	{
		// A null array yields a frame with no payload rather than an exception.
		if(data != null)
			return new Frame(type, data, data.length, stream_id, seqno);
		return new Frame(type, (byte[])null, 0, stream_id, seqno);
	}

	public static Frame getInstance(int type, int stream_id, int seqno, byte data[], int data_len)
	{
		// Any negative data_len, not just -1, is widened here to the whole array before the
		// constructor sees it.
		if(data_len < 0)
			data_len = data.length;
		return new Frame(type, data, data_len, stream_id, seqno);
	}

	public static Frame getInstance(int type, String data)
	{
		byte[] xdata = data.getBytes(Charsets.UTF_8);
		return new Frame(type, xdata, xdata.length);
	}

	public static Frame getInstance(int type, byte data[])
	{
		if(data != null)
			return new Frame(type, data, data.length);
		return new Frame(type, (byte[])null, 0);
	}

	public static Frame getInstance(int type, byte data[], int data_len)
	{
		return new Frame(type, data, data_len);
	}

	public static Frame getInstance(FramePrototype proto)
	{
		// The prototype's array is copied in full; its length becomes dlen, or 0 when the
		// prototype has none.
		int dlen = (proto.getData() != null) ? proto.getData().length : 0;
		return new Frame(proto.getType(),
						 proto.getData(), dlen,
						 proto.getStreamId(), proto.getSeqNo());
	}


	public int getStreamId()
	{
		return stream_id;
	}


	public byte[] getDataBuffer()
	{
		// Returns the frame's own array rather than a copy, so writes through it change this
		// frame; when non-null it holds exactly dlen bytes.
		return data;
	}

	public int getDataLength()
	{
		return dlen;
	}

	public int getType()
	{
		return type;
	}


	public String getString()
	{
		// Decodes the first dlen bytes as UTF-8; an empty payload yields null, not an empty
		// string.
		return (dlen > 0) ? new String(data, 0, dlen, Charsets.UTF_8) : null;
	}

	public int getSeqNo()
	{
		return seqno;
	}

	public void setSeqNo(int seqno)
	{
		// seqno takes part in equals and hashCode, so renumbering a frame already stored in a
		// hash-based collection leaves it filed under its old hash.
		this.seqno = seqno;
	}

	// True if this is a data packet.
	public boolean isDataFrame()
	{
		// Eight kinds count as data: stream, urgent and retransmitted stream data, both UDP kinds,
		// OpenVPN, VPN data and RTP.
		return (type == FRAME_STREAM_DATA ||
				type == FRAME_URGENT_DATA ||
				type == FRAME_UDP || type == FRAME_UDP_MAPPED ||
				type == FRAME_OPENVPN || type == FRAME_VPN_DATA ||
				type == FRAME_STREAM_RETRANSMIT ||
				type == FRAME_RTP);
	}

	public boolean isStreamRelated()
	{
		return isStreamRelated(type);
	}

	public boolean hasPayload()
	{
		return hasPayload(type);
	}

	public int getHogIndex()
	{
		return hogIndex;
	}

	public void setHogIndex(int nr)
	{
		hogIndex = nr;
	}

	public long getExpiry()
	{
		return expiry;
	}

	public void setExpiry(long exp)
	{
		expiry = exp;
	}

	public void setExpiry(int millis)
	{
		// Overloads are picked by argument type: an int is an offset from now, so setExpiry(5000)
		// gives now plus five seconds, while a long such as 5000L is stored as an absolute epoch
		// time.
		expiry = System.currentTimeMillis()+millis;
	}


	/*
	 * CompareTo compares the seqnos of frames within the same stream.
	 */
	@Override
	public int compareTo(Frame other)
	{
		// Frames of different streams, or where either seqno is 0, compare as 0, so the order
		// means something only among numbered frames of one stream; seqnos 3 and 5 on the same
		// stream give -1. A result of 0 does not imply that equals is true.
		if(stream_id != other.stream_id)
			return 0;
		if(seqno != 0 && other.seqno != 0)
		{
			if(seqno < other.seqno)
				return -1;
			if(seqno > other.seqno)
				return 1;
		}
		return 0;
	}

	@Override
	public boolean equals(Object other)
	{
		if((other instanceof Frame) == false)
			return false;
		// Equality compares type, stream and seqno, the same fields hashCode mixes in; data is
		// ignored.
		final Frame f = (Frame) other;
		return type == f.type && stream_id == f.stream_id && seqno == f.seqno;
	}

	@Override
	public int hashCode()
	{
		// Mixes the three fields that equals compares; for type 2, stream 5 and seqno 7 it gives
		// 3*67+2=203, then 203*67+5=13606, then 13606*67+7=911609.
		int hash = 3;
		hash = 67 * hash + this.type;
		hash = 67 * hash + this.stream_id;
		hash = 67 * hash + this.seqno;
		return hash;
	}


	// Returns a human-readable description of this frame, for debugging.
	public String dump()
	{
		int off;
		final StringBuilder sb = new StringBuilder(256);

		sb.append("Stream: ");
		sb.append(this.stream_id);
		if(this.seqno > 0)
		{
			sb.append(" SeqNo: ");
			sb.append(this.seqno);
		}

		// For example, FRAME_UNKNOWN (-2) has low byte 0xfe with its high bit set, so OR-ing -256
		// restores -2, while a fragmented STREAM DATA code of 0x4202 reduces to 2.
		sb.append("  Type: ");
		// The low byte is sign-extended so the negative kinds (ERROR, UNKNOWN, OTHERINFO) match
		// their cases here.
		switch((type & 0xff) | ((type & 0x80) != 0 ? -256 : 0))
		{
			case Frame.FRAME_KEEPALIVE:
					 sb.append("KEEPALIVE"); break;
			case Frame.FRAME_OPEN_STREAM:
					 sb.append("OPEN STREAM"); break;
			case Frame.FRAME_STREAM_DATA:
					sb.append("STREAM DATA"); break;
			case Frame.FRAME_STREAM_ACK:
					 sb.append("ACK"); break;
			case Frame.FRAME_CLOSE_STREAM:
					sb.append("CLOSE STREAM"); break;
			case Frame.FRAME_REJECT_STREAM:
					 sb.append("REJECT STREAM"); break;
			case Frame.FRAME_URGENT_DATA:
					 sb.append("URGENT DATA"); break;
			case Frame.FRAME_USERPASS:
					 sb.append("USERPASS"); break;
			case Frame.FRAME_BIND_LISTENING:
					 sb.append("BIND LISTENING"); break;
			case Frame.FRAME_MESSAGE:
					 sb.append("MESSAGE"); break;
			case Frame.FRAME_UDP:
					sb.append("UDP"); break;
			case Frame.FRAME_ALTERNATIVES:
					sb.append("ALTERNATIVES"); break;
			case Frame.FRAME_CHALLENGE:
					sb.append("CHALLENGE"); break;
			case Frame.FRAME_GETCONFIG:
					sb.append("GETCONFIG"); break;
			case Frame.FRAME_ADDCONFIG:
					 sb.append("ADDCONFIG"); break;
			case Frame.FRAME_DELCONFIG:
					 sb.append("DELCONFIG"); break;
			case Frame.FRAME_PING:
					 sb.append("PING"); break;
			case Frame.FRAME_PONG:
					 sb.append("PONG"); break;
			case Frame.FRAME_REKEY:
					 sb.append("REKEY"); break;
			case Frame.FRAME_SIP:
					sb.append("SIP"); break;
			case Frame.FRAME_RTPCONNECT:
					sb.append("RTPConnect"); break;
			case Frame.FRAME_RTP:
					 sb.append("RTP"); break;
			case Frame.FRAME_SERVERS:
					 sb.append("SERVERS"); break;
			case Frame.FRAME_UDP_MAPPED:
					 sb.append("UDP mapped"); break;
			case Frame.FRAME_OPENVPN:
					 sb.append("OpenVPN"); break;
			case Frame.FRAME_CONNMETHOD:
					 sb.append("Connection Method"); break;
			case Frame.FRAME_KEEPALIVE_INTERVAL:
					 sb.append("Keepalive Interval"); break;
			case Frame.FRAME_VOUCHER:
					 sb.append("Voucher"); break;
			case Frame.FRAME_PARAM:
					 sb.append("Parameter"); break;
			case Frame.FRAME_STREAM_RETRANSMIT:
					 sb.append("RETRANSMIT"); break;
			case Frame.FRAME_TMSG:
					 // TMSG frames are rendered by building a TMessage from this frame and
					 // appending its toString.
					 sb.append("TMSG "); sb.append(new TMessage(this).toString()); break;
			case Frame.FRAME_ERROR:
					 sb.append("ERROR"); break;
			case Frame.FRAME_OTHERINFO:
					 sb.append("OTHERINFO"); break;
			case Frame.FRAME_BARF:
					 sb.append("BARF "); break;
			case Frame.FRAME_VPN_CONTROL:
					 sb.append("VPN CONTROL "); break;
			case Frame.FRAME_VPN_DATA:
					 sb.append("VPN DATA "); break;
			case Frame.FRAME_UNKNOWN:
					sb.append("UNKNOWN"); break;
			default:
					 // Codes with no case, such as 35 and 36, print as illegal with their low
					 // byte.
					 sb.append("illegal ("); sb.append(type & 0xff); sb.append(')'); break;
		}
		// The fragment index sits in bits 14 to 19 and the fragment count in bits 8 to 13, so type
		// 0x4202 gives index 1 of 2; the pair is printed only when both are non-zero.
		final int frag = (type >>> 14) & 0x3f;
		final int frags = (type >>> 8) & 0x3f;
		// ftype is the same sign-extended kind the switch used, and it selects the payload branch
		// below.
		final int ftype = (type & 0xff) | ((type & 0x80) != 0 ? -256 : 0);
		if(frag != 0 && frags != 0)
		{
			sb.append("  Frag: ");
			sb.append(frag);
			sb.append('/');
			sb.append(frags);
		}
		if(seqno > 0)
		{
			sb.append("  Seq: ");
			sb.append(seqno);
		}

		if((data != null) && (dlen != 0))
		{
			if(ftype == Frame.FRAME_OPEN_STREAM  || ftype == Frame.FRAME_ADDCONFIG ||
			   ftype == Frame.FRAME_STREAM_ACK   || ftype == Frame.FRAME_BIND_LISTENING ||
			   ftype == Frame.FRAME_CHALLENGE    ||
			   ftype == Frame.FRAME_ALTERNATIVES || ftype == Frame.FRAME_BARF ||
			   ftype == Frame.FRAME_USERPASS     ||
			   ftype == Frame.FRAME_DELCONFIG    ||
			   ftype == Frame.FRAME_MESSAGE)
			{
				sb.append("  String: ");
				String str = getString();
				// NUL separators inside the text become spaces so that its fields stay readable.
				str = str.replaceAll("\\x00", " ");
				// Special purpose for FRAME_MESSAGE messages: show the external IP
				// of this connection.
				if(ftype == Frame.FRAME_MESSAGE && str.startsWith("external_ip"))
				{
					// The text is kept up to its twelfth character, one past the 11-letter
					// external_ip, and what Misc.IPBytesToDotted returns for offset 12 replaces
					// the remainder.
					String extip = Misc.IPBytesToDotted(data, 12);
					str = str.substring(0, 12)+extip;
				}
				sb.append(str);
			}
			else
			if((ftype == Frame.FRAME_UDP) || (ftype == Frame.FRAME_UDP_MAPPED) ||
			   (ftype==Frame.FRAME_SIP))
			{
				// UDP and SIP payloads are scanned for three separators, ';' for mapped UDP and
				// ':' otherwise; the text before the third is printed as a header and the bytes
				// after it are counted. For a:b:c:PAYLOAD with dlen 13, off stops at 5 and the
				// count is 13-5-1=7.
				int sep = (ftype == Frame.FRAME_UDP_MAPPED) ? ';' : ':';
				for(off = 0; off < dlen; ++off)
				{
					if(data[off]== sep)
						break;
				}
				for(off = off+1; off < dlen; ++off)
				{
					if(data[off] == sep)
						break;
				}
				for(off = off+1; off < dlen; ++off)
				{
					if(data[off] == sep)
						break;
				}
				// Fewer than three separators leave off at dlen, and nothing is appended.
				if(off < dlen)
				{
					sb.append(' ');
					sb.append(new String(data, 0, off));
					sb.append(' ');
					sb.append(dlen-off-1);
					sb.append(" bytes");
				}
			}
			else
			if((ftype == Frame.FRAME_RTPCONNECT) || (ftype == Frame.FRAME_SERVERS))
			{
				sb.append(' ');
				sb.append(new String(data, 0, dlen));
			}
			else
			if(ftype == Frame.FRAME_RTP)
			{
				// The payload follows the first ':'.
				for(off = 0; off < dlen; ++off)
				{
					if(data[off] == ':')
						break;
				}
				sb.append(' ');
				// The leading value is whatever Misc.extractInt reads from the payload; the count
				// covers the bytes after the colon found above.
				sb.append(Misc.extractInt(data, 0, dlen));
				sb.append(' ');
				sb.append(dlen - (off + 1));
				sb.append(" bytes");
			}
			else
			if((ftype==Frame.FRAME_STREAM_DATA) || (ftype == Frame.FRAME_URGENT_DATA) ||
			   (ftype==Frame.FRAME_STREAM_RETRANSMIT) ||
			   (ftype==Frame.FRAME_OTHERINFO) ||
			   (ftype == Frame.FRAME_VPN_DATA))
			{
				if((ftype == Frame.FRAME_OTHERINFO))
				{
					sb.append("  Info: ");
					sb.append(getString());
				}
				else
				if((ftype == Frame.FRAME_VPN_DATA))
				{	// VPN data
					// Check IP data at offset zero.

					// Version field at the beginning gives us the IP protocol version.
					// Only IPv4 is decoded.
					if(dlen < 20)
						return sb.append("short (").append(dlen).append(")").toString();
					// The top nibble of byte 0 is the IP version, and only 0x4 takes the decoding
					// branch.
					if((data[0] & 0xf0) != 0x40)
					{
						sb.append("  unknown data: "); sb.append(dlen); sb.append(" bytes");
					}
					else
					{
						sb.append("IPv4");
						int iphlen, ipproto;
						String ipsrc, ipdst;

						// IPv4 IHL = length of the IP header in 32bit words.
						ipproto = data[9] & 0xff;
						// For the usual first byte 0x45 this gives 5*4=20 header bytes, and the
						// ports and flags below are read from this offset rather than from a fixed
						// 20.
						iphlen = (data[0] & 0x0f) * 4;

						// An IHL that claims more bytes than the payload holds ends the dump here,
						// before any offset past the payload is read.
						if(iphlen > dlen)
							return sb.append("short (hdrlen=").append(iphlen).append(", dlen=").append(dlen).append(")").toString();

						// Source and destination addresses sit at header offsets 12 and 16, which
						// the 20-byte minimum above guarantees are present.
						ipsrc = Misc.IPBytesToDotted(data, 12);
						ipdst = Misc.IPBytesToDotted(data, 16);

						switch(ipproto)
						{
						case  1: sb.append(" ICMP");
								break;
						case  6: // TCP
								sb.append(" TCP");
								// Fourteen bytes cover the ports, seq, ack, data-offset byte and
								// flags byte; the last field read is at iphlen+13.
								if(dlen < iphlen + 14)
									return sb.append(" shorter than TCP header").toString();
								else
								{
									int src_port = Misc.bytesToShort(data, iphlen) & 0xffff;
									int dst_port = Misc.bytesToShort(data, iphlen+2) & 0xffff;

									// Sequence and acknowledgement numbers are masked into longs
									// so that values above 2^31 print unsigned.
									final long seqno = Misc.bytesToInt(data, iphlen+4) & 0xffffffffL;
									final long ackno = Misc.bytesToInt(data, iphlen+8) & 0xffffffffL;

									// Data offset (size of TCP header in 32 bit words.
									final int tcphlen = ((data[iphlen+12] & 0xf0) >> 2);

									// Get the length of the remaining payload.
									int plen = dlen - iphlen - tcphlen;

									// Print all this into the string buffer that this function
									// returns at the end.
									sb.append(" src=").append(ipsrc).append(':').append(src_port);
									sb.append(" dst=").append(ipdst).append(':').append(dst_port);
									// plen subtracts the TCP header length, which is the high
									// nibble of byte 12 times four (0x50 shifted right by 2 gives
									// 20); a 60-byte packet with 20-byte IP and TCP headers has
									// plen 20.
									sb.append(" plen=").append(plen);

									// Flags: not all are defined.
									int flags = data[iphlen+13] & 0x3f;
									sb.append(' ');
									// Letters follow the six low flag bits from FIN upward: F, S,
									// R, P, A, U.
									if((flags & 0x01) != 0)
										sb.append('F');
									if((flags & 0x02) != 0)
										sb.append('S');
									if((flags & 0x04) != 0)
										sb.append('R');
									if((flags & 0x08) != 0)
										sb.append('P');
									if((flags & 0x10) != 0)
										sb.append('A');
									if((flags & 0x20) != 0)
										sb.append('U');
									sb.append(" seq=").append(seqno).append(" ack=").append(ackno);
								}
								break;
						case  17: // UDP
								sb.append(" UDP");
								// Eight bytes cover the UDP ports, length and checksum.
								if(dlen < iphlen + 8)
									return sb.append(" shorter than UDP header").toString();
								else
								{
									int src_port = Misc.bytesToShort(data, iphlen) & 0xffff;
									int dst_port = Misc.bytesToShort(data, iphlen + 2) & 0xffff;
									// The payload length comes from the UDP length field minus its
									// 8-byte header, not from dlen, so a field of 108 gives 100.
									int udplen = Misc.bytesToShort(data, iphlen + 4) & 0xffff;

									// Get the length of the remaining payload.
									int plen = udplen - 8;
									// Print all this into the string buffer that this function
									// returns at the end.
									sb.append(" src=").append(ipsrc).append(':').append(src_port);
									sb.append(" dst=").append(ipdst).append(':').append(dst_port);
									sb.append(" plen=").append(plen);
								}
								break;
						// Other protocols print their number with both addresses.
						default: sb.append(" proto=").append(ipproto);
								sb.append(" src=").append(ipsrc);
								sb.append(" dst=").append(ipdst);
								break;
						}

					}
				}
				else
				{
					sb.append("  Data: "); sb.append(dlen); sb.append(" bytes");
				}
			}
			else
			if((ftype==Frame.FRAME_PING) || (ftype==Frame.FRAME_PONG))
			{
				sb.append("  Timestamp: ");
				// PING and PONG payloads are passed whole to Misc.bytesToLong and printed as the
				// timestamp.
				sb.append(Misc.bytesToLong(data));
			}
			else
			if(ftype==Frame.FRAME_VOUCHER)
			{
				String vsplits[] = Misc.StringSplit(getString(), '\n');
				// A first line that lower-casing leaves unchanged is treated as old style and
				// printed as user, voucher and action, for up to three lines; otherwise every line
				// is printed indented.
				if(vsplits[0].toLowerCase().equals(vsplits[0]))
				{
					sb.append(" (old-style)  User: ").append(vsplits[0]);
					if(vsplits.length > 1)
					{
						sb.append(" Voucher: ").append(vsplits[1]);
						if(vsplits.length > 2)
							sb.append(" Action: ").append(vsplits[2]);
					}
				}
				else
				{
					sb.append(" (new-style) \n");
					for(String vs : vsplits)
						sb.append("   ").append(vs).append('\n');
				}
			}
			else
			if(ftype == Frame.FRAME_PARAM)
			{
				sb.append("  Parameter: ").append(getString());
			}
			else
			if(ftype == Frame.FRAME_KEEPALIVE_INTERVAL)
			{
				sb.append("  Interval: ").append(getString()).append(" ms");
			}
			else
			if(ftype == Frame.FRAME_VPN_CONTROL)
			{
				sb.append("\n").append(getString());
			}
			else
			{
				sb.append("  Data: "); sb.append(dlen); sb.append(" bytes");
			}
		}
		return sb.toString();
	}

	/*
	 * This is called in order to tell whether frames of the given
	 * type carry a payload.
	 */
	public static boolean hasPayload(int type)
	{
		// Only KEEPALIVE and STREAM_RETRANSMIT report no payload, and every other value, including
		// unlisted ones, reports one. The raw type is compared, so a code carrying fragment bits
		// falls to the default.
		switch(type)
		{
		case FRAME_KEEPALIVE:
		case FRAME_STREAM_RETRANSMIT:
			return false;
		default:
			break;
		}
		return true;
	}

	/*
	 * This is called in order to tell whether the given
	 * frame type has an appropriate stream_id field.
	 */
	public static boolean isStreamRelated(int type)
	{
		// True for the eight stream kinds from open stream through bind listening; anything else,
		// including codes carrying fragment bits, is false.
		switch(type)
		{
		case FRAME_OPEN_STREAM:
		case FRAME_STREAM_DATA:
		case FRAME_URGENT_DATA:
		case FRAME_STREAM_RETRANSMIT:
		case FRAME_STREAM_ACK:
		case FRAME_CLOSE_STREAM:
		case FRAME_REJECT_STREAM:
		case FRAME_BIND_LISTENING:
			return true;
		default:
			break;
		}
		return false;
	}


	// Expiry time in milliseconds since the epoch.
	private volatile long	expiry;
	/**
	 * Like expiry, this is volatile so that a value set by one thread is seen by others; here it
	 * is only stored and returned.
	 */
	private volatile int	hogIndex;

	private final int		type;		// Frame type.
	private final int		stream_id;	// Stream ID which is assigned at the creation of a stream
	/**
	 * Set once by the constructors to a private copy of the caller's bytes, or to null when no
	 * data was given.
	 */
	private final byte[]	data;		// Data buffer.
	private final int		dlen;		// Length of the data.

	/**
	 * The only identity field that can change after construction, through setSeqNo; volatile makes
	 * the change visible to other threads.
	 */
	private volatile int	seqno;

}
