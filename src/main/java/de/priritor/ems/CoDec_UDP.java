package de.priritor.ems;

import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.utils.Charsets;

import java.util.Arrays;
import java.util.zip.CRC32;

public class CoDec_UDP implements CoDec {
	public CoDec_UDP(Disguiser tx_disguiser, Disguiser rx_disguiser) {
		this.rxd = rx_disguiser;
		this.txd = tx_disguiser;
	}
	
	public void setSessionID(String id) {
		session_id_string = id;
		session_id = new byte[12];
		int sidl = id.length();
		for (int i=0; i<session_id.length; i++) {
			if (i < sidl) {
				session_id[i] = (byte)id.charAt(i);
			} else {
				session_id[i] = 0;
			}
		}
	}
	private String session_id_string;
	private byte[] session_id;
	private byte[] encryption_secret;

	private String getSessionIDString() {
		if (session_id_string == null) {
			int i;
			for (i=0; i<session_id.length; i++) {
				if (session_id[i] == 0) {
					break;
				}
			}
			session_id_string = new String(session_id, 0, i, Charsets.US_ASCII);
		}
		return session_id_string;
	}
	
	private void reseed(Disguiser d, int initial_vector) {
		d.seed(getSessionIDString(), this.encryption_secret, initial_vector);
	}
	private void reseed(Disguiser d, int initial_vector, boolean use_iv) {
		d.seed(getSessionIDString(), use_iv ? this.encryption_secret : null, use_iv? initial_vector : 0);
	}
	
	// ok, UDP is a bit different...

	//
	// the next block is bogus, but that is ok, it is supposed to be this way
	//
	@Override
	public synchronized void setTXDisguiser(Disguiser tx_disguiser) {
		throw new IllegalArgumentException("don't call this anymore on UDP codec");
	}
	@Override
	public synchronized Disguiser getTXDisguiser() {
		return txd;
	}
	@Override
	public synchronized void setRXDisguiser(Disguiser rx_disguiser) {
		throw new IllegalArgumentException("don't call this anymore on UDP codec");
	}
	@Override
	public synchronized Disguiser getRXDisguiser() {
		return rxd;
	}
	
	// these ems framing disguisers are shared for every connection
	private final Disguiser rxd;
	private final Disguiser txd;
	
	private final CRC32 crc32_enc = new CRC32();
	private static final CRC32 crc32_dec = new CRC32();

	public void setEncryptionSecret(byte[] secret) {
		Log.getLog().debug("setting encryption secret");
		encryption_secret = secret;
	}
	
	private boolean use_iv;
	public void startUsingCredentials() {
		Log.getLog().debug("start using credentials");
		use_iv = true;
	}
	public void stopUsingCredentials() {
		use_iv = false;
	}

	@Override
	public int Client_encode(byte[] buffer, Frame frame) {
		return encode(buffer, frame);
	}
	@Override
	public Frame Server_decode(byte[] buffer) {
		return decode(buffer, buffer.length);
	}
	@Override
	public Frame Server_decode(byte[] buffer, int len) {
		// just hope it is used correctly...
		return decode(buffer, len);
	}
	@Override
	public int Server_encode(byte[] buffer, Frame frame) {
		return encode(buffer, frame);
	}
	@Override
	public Frame Client_decode(byte[] buffer) {
		return decode(buffer, buffer.length);
	}
	@Override
	public Frame Client_decode(byte[] buffer, int len) {
		// just hope it is used correctly...
		return decode(buffer, len);
	}
	
	int encode(byte[] buffer, Frame frame) {
		int data_len = frame.getDataLength();
		int buffer_offset = 0;
		
		System.arraycopy(session_id, 0, buffer, buffer_offset, session_id.length);
		buffer_offset += session_id.length;

		int initial_vector = 0;	// use clear text
		if (txd != null) { // are we going to encrypt?
			if (use_iv) {
				do {
					initial_vector = Misc.randomInt();
				} while (initial_vector == 0);	// prevent running with no IV this way..
			}
		}
		Misc.intToBytes(initial_vector, buffer, buffer_offset);
		buffer_offset += 4;
		
		// the crc32 goes here, it is filled in at the end
		int crc_offset = buffer_offset;
		buffer_offset += 4;

		int tail_offset = buffer_offset;

		Misc.intToBytes(frame.getStreamId(), buffer, buffer_offset);
		buffer_offset += 4;
		Misc.intToBytes(frame.getSeqNo(), buffer, buffer_offset);
		buffer_offset += 4;
		buffer[buffer_offset++] = (byte)frame.getType();
		byte data[] = frame.getDataBuffer();
		if (data != null) {
			System.arraycopy(data, 0, buffer, buffer_offset, data_len);
			buffer_offset += data_len;
		}
		
		int frame_len = buffer_offset;
		int tail_len = buffer_offset - tail_offset;
		if (txd != null && initial_vector != 0) {
			// encryption required
			synchronized(txd) {
				reseed(txd, initial_vector, use_iv);
				txd.encrypt(buffer, tail_offset, tail_len);
			}
		}
		int calc_crc;
		synchronized(crc32_enc) {
			crc32_enc.reset();
			crc32_enc.update(buffer, tail_offset, frame_len - tail_offset);
			calc_crc = (int)crc32_enc.getValue();
		}
		Misc.intToBytes(calc_crc, buffer, crc_offset);
		
		return buffer_offset;
	}
	
	public static String peekSessionId(byte[] buffer, int buffer_len) {
		// peek at header and check crc.
		if (buffer_len < 12+4+4+4+4+1) {
			return null;
		}
		
		int frame_len = buffer_len - 20;	// 20 is 12 for session and 4 for iv and 4 for validation crc32
		int validate_rx = Misc.bytesToInt(buffer, 16);	// after session and iv, in clear text
		int calc_crc;
		synchronized(crc32_dec) {
			crc32_dec.reset();
			crc32_dec.update(buffer, 20, frame_len);
			calc_crc = (int)crc32_dec.getValue();
		}
		
		if (calc_crc != validate_rx) {
			return null; // rather don't care...
		}
		int i;
		for (i=0; i<12; i++) {
			if (buffer[i] == 0) {
				break;
			}
		}
		String session_id = new String(buffer, 0, i, Charsets.US_ASCII);
		return session_id;
	}
	Frame decode(byte[] buffer, int buffer_len) {
		int frame_len = buffer_len - 20;	// 20 is 12 for session and 4 for iv and 4 for validation crc32

		if (session_id == null) {
			// first use -- just trust it.
			session_id = new byte[12];
			System.arraycopy(buffer, 0, session_id, 0, session_id.length);
		} else {
			// need to validate session
			for (int i=0; i<12; i++) {
				if (session_id[i] != buffer[i]) {
					return null;
				}
			}
		}
		int buffer_offset = 12;

		int initial_vector = Misc.bytesToInt(buffer, buffer_offset);
		buffer_offset += 4;
		// skip the crc32
		buffer_offset += 4;
		
		if (rxd != null && initial_vector != 0) {
			use_iv = true;
			synchronized(rxd) {
				reseed(rxd, initial_vector);
				rxd.decrypt(buffer, buffer_offset, frame_len);
			}
		}

		int stream_id = Misc.bytesToInt(buffer, buffer_offset);
		buffer_offset += 4;
		
		int seq_no = Misc.bytesToInt(buffer, buffer_offset);
		buffer_offset += 4;
		
		int type = buffer[buffer_offset] & 0xFF;
		buffer_offset += 1;

		byte data[] = Arrays.copyOfRange(buffer, buffer_offset, buffer_len);
		
		Frame frame = Frame.getInstance(type, stream_id, seq_no, data);
		
		return frame;
	}


	@Override
	public void clearRX() {
	}


	@Override
	public void clearTX() {
		// not needed
	}


	@Override
	public boolean badState() {
		return false;	// I know nothing about it...
	}  
}
