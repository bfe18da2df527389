/*
 * Packs outgoing Frames into size-limited, CRC-checked byte blocks and reassembles incoming blocks
 * into Frames, encrypting payloads with AES-CBC and a truncated HMAC-SHA256 tag. feedFrame
 * encrypts a frame and queues a dissector in frameq, and getBlock repeatedly cuts the head
 * dissector into segments of at most maxsize bytes. On receipt, feedBlock routes each block by
 * frame id to a collector in collectors. getFrame then removes a complete collector, joins its
 * payload parts, and verifies and decrypts them. Keys set through setEncryptionKey and
 * setDecryptionKey take precedence; until then, per-direction keys derived from the SID are used,
 * and periodic must be called to drop stale partial frames.
 */
package de.priritor.ems;

import de.priritor.ByteBuffer;
import de.priritor.Log;
import de.priritor.MD5;
import de.priritor.Misc;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CoDec_byteblock {
	/**
	 * Upper bound on collectors held at once; feedBlock evicts the least recently updated one
	 * before adding a new one past this count.
	 */
	private static final int MAX_COLLECTORS = 1000;
	/**
	 * Age in milliseconds after which expireCollectors drops a collector that has received no
	 * block.
	 */
	private static final int COLLECTOR_MAXAGE = 60000;
	private static final String CRYPTO_ALGORITHM = "AES";
	private static final String CRYPTO_MODE = "AES/CBC/PKCS5Padding";
	private static final String HMAC_ALGORITHM = "HmacSHA256";
	/**
	 * Only the first 4 bytes of the HMAC-SHA256 value travel with the payload, placed in front of
	 * the ciphertext.
	 */
	private static final int HMAC_LENGTH = 4;
	private static boolean DEBUG = false;

	/**
	 * Outgoing state for one queued frame: segno counts blocks already emitted and pptr is the
	 * offset of the next unsent payload byte, both advanced by getBlock under the dissector's
	 * lock.
	 */
	private class ByteblockDissector {
		final Frame f;
		final int frame_id;
		final long flags;
		final byte[] payload;
		final boolean hasPayload;
		final boolean isStreamRelated;
		int segno = 0;
		int pptr = 0;

		ByteblockDissector(final Frame f, final long flags, final int frame_id, final byte[] payload) {
			this.f = f;
			this.flags = flags;
			this.frame_id = frame_id;
			this.payload = payload;
			hasPayload = f.hasPayload();
			isStreamRelated = f.isStreamRelated();
		}
	}

	/**
	 * Reassembly state for one incoming frame id; blocks is indexed by segment number, with null
	 * marking segments not yet seen.
	 */
	private class ByteblockCollector implements Comparable {
		final int frame_id;
		final boolean speedUp;
		boolean complete = false;
		boolean isEncrypted = false;
		boolean useSecret = false;
		long whenUpdated = 0;
		final List<byte[]> blocks = new ArrayList<byte[]>();

		ByteblockCollector(final int frame_id, final boolean speedUp) {
			this.frame_id = frame_id;
			this.speedUp = speedUp;
		}

		/**
		 * Both header forms put segno and the segment count 4 and 5 bytes after the start of the
		 * frame id (offset 8 in the long header, 1 in the short one); only segment 0's flag byte
		 * decides encryption and key choice.
		 */
		synchronized void feedBlock(final byte[] block) {
			if(complete)
				return;
			int ofs = 8;
			if((block[0] & 16) != 0) {
				/* ShortHeader */
				ofs = 1;
			}
			final int segno = (block[ofs + 4] & 0xff);
			if(segno == 0) {
				// Both top flag bits (0xc0) mark an encrypted payload, and the low bit then
				// selects the negotiated key over the SID-derived one.
				isEncrypted = (block[0] & 192) == 192 ? true : false;
				useSecret = (isEncrypted && (block[0] & 1) != 0) ? true : false;
			}
			final int num_segments = (block[ofs + 5] & 0xff);
			if(segno > num_segments) {
				// Invalid block, drop it.
				if(DEBUG) {
					Log.getLog().debug("fragment number too high: " + segno + " > " + num_segments);
				}
				return;
			}
			// Null placeholders keep set() in bounds; later segments announce larger counts, which
			// grow the list further.
			final int min_size = Math.max(num_segments, segno + 1);
			while(blocks.size() < min_size) {
				blocks.add(null);
			}
			blocks.set(segno, block);
			// A lone segment 0 with count 1 completes at once; otherwise every slot up to the
			// largest count seen must be filled. Example: a three-block frame carries counts 2, 3,
			// 3, so after segments 0 and 1 the list has size 3 with index 2 still null.
			if((num_segments == 1 && segno == 0) || !blocks.contains(null)) {
				complete = true;
				if(DEBUG) {
					Log.getLog().debug("block is complete");
				}
			}
			whenUpdated = System.currentTimeMillis();
		}
		/**
		 * Orders ids across the counter's wrap from positive to negative: an id at or above 2^30
		 * sorts before one below -2^30, so 2147483647 precedes -2147483640; otherwise plain
		 * numeric order applies.
		 */
		@Override
		public int compareTo(Object arg0) {
			ByteblockCollector other = (ByteblockCollector)arg0;
			if(frame_id >= (1 << 30)) {
				if(other.frame_id < -(1 << 30)) {
					return -1;
				}
			} else {
				if(frame_id < -(1 << 30) && (other.frame_id >= (1 << 30))) {
					return 1;
				}
			}
			if(frame_id < other.frame_id)
				return -1;
			if(frame_id > other.frame_id)
				return 1;
			return 0;
		}
	}

	/**
	 * Shared by all instances, so ids differ across codecs in one process until the int wraps;
	 * incrementAndGet makes the first id 1.
	 */
	private static AtomicInteger idGenerator = new AtomicInteger();
	private final Map<Integer,ByteblockCollector> collectors = new HashMap<Integer,ByteblockCollector>();
	private final List<ByteblockDissector> frameq = new ArrayList<ByteblockDissector>();
	/**
	 * Negotiated keys, guarded by this; while null, the SID-derived temporary keys are used
	 * instead.
	 */
	private byte[] encryption_secret;
	private byte[] decryption_secret;
	private final byte[] temporary_encryption_secret;
	private final byte[] temporary_decryption_secret;
	final boolean server;
	private final long sidNumeric;
	/**
	 * Written by getFrame from the speed-up bit (0x08 of the first byte) of the most recently
	 * delivered frame.
	 */
	public volatile boolean speedUp;

	/**
	 * getMaxAllowedKeyLength reports bits, hence the division by 8; an unrestricted policy reports
	 * a huge value, which is capped at 32 bytes, and an unknown algorithm also yields 32.
	 */
	public static int getMaxAllowedKeyBytes() {
		int ret = 32;
		try {
			ret = Math.min(32, Cipher.getMaxAllowedKeyLength(CRYPTO_MODE) / 8);
		} catch(NoSuchAlgorithmException e) { }
		return ret;
	}

	public synchronized void setEncryptionKey(final byte[] key) {
		this.encryption_secret = key;
	}

	public synchronized void setDecryptionKey(final byte[] key) {
		this.decryption_secret = key;
	}

	/**
	 * The encoder passes uplink true and the decoder false, so a server encoding (true == true)
	 * and a client decoding (false == false) both take the first branch and derive the same 16
	 * bytes from the frame id; the last word mixes in the low 32 bits of sidNumeric.
	 */
	private byte[] genIV(final int frame_id, final boolean uplink) {
		final byte[] iv = new byte[16];
		if(uplink == this.server) {
			Misc.intToBytes(frame_id ^ 0x01234567, iv, 0);
			Misc.intToBytes(frame_id ^ 0x89abcdef, iv, 4);
			Misc.intToBytes(frame_id ^ 0x76543210, iv, 8);
			Misc.intToBytes(frame_id ^ (int)sidNumeric, iv, 12);
		} else {
			Misc.intToBytes(frame_id ^ 0x0f1e2d3c, iv, 0);
			Misc.intToBytes(frame_id ^ 0x4b5a6978, iv, 4);
			Misc.intToBytes(frame_id ^ 0x3c2d1e0f, iv, 8);
			Misc.intToBytes(frame_id ^ (int)sidNumeric, iv, 12);
		}
		return iv;
	}

	public void feedFrame(final Frame f) {
		feedFrame(f, false);
	}

	/**
	 * Encrypts the payload once and queues it for getBlock; the caller's buffer is copied only
	 * when it is longer than getDataLength reports.
	 */
	private void feedFrame(final Frame f, final boolean priority) {
		byte[] encryption_secret;
		synchronized(this) {
			encryption_secret = this.encryption_secret;
		}
		final byte[] payload;
		long flags;
		byte[] payload_enc;
		// The top byte of flags becomes the first header byte: 0xe1 sets the encrypted bits
		// (0xc0), 0x20 and the low key-select bit; 0xe0 leaves that bit clear, so the peer
		// decrypts with its SID-derived key.
		if(encryption_secret != null) {
			flags = (long)0xe1 << 56;
		} else {
			// Use fixed key
			encryption_secret = temporary_encryption_secret;
			flags = (long)0xe0 << 56;
		}
		if(DEBUG) {
			Log.getLog().debug("encryption key: " + Misc.hex(encryption_secret) + " flags: " + Misc.hex(flags));
		}
		SecretKeySpec encryption_secret_spec = new SecretKeySpec(encryption_secret, CRYPTO_ALGORITHM);

		final byte[] payload_t = f.getDataBuffer();
		final int payload_t_len = f.getDataLength();
		if(payload_t != null && payload_t_len > 0) {
			payload = (payload_t_len == payload_t.length) ? payload_t : Arrays.copyOf(payload_t, payload_t_len);
		} else
			payload = null;
		// An id is taken even for frames without payload, so every queued frame gets its own id.
		final int frame_id = idGenerator.incrementAndGet();
		if(payload != null) {
			Cipher aes = null;
			byte[] iv = genIV(frame_id, true);
			IvParameterSpec ivps = new IvParameterSpec(iv);
			try {
				aes = Cipher.getInstance(CRYPTO_MODE);
				aes.init(Cipher.ENCRYPT_MODE, encryption_secret_spec, ivps);
			} catch (NoSuchAlgorithmException e) {
				Log.getLog().error("No such algorithm: " + CRYPTO_MODE);
				return;
			} catch (NoSuchPaddingException e) {
				Log.getLog().error("No such padding: " + CRYPTO_MODE);
				return;
			} catch (InvalidKeyException e) {
				Log.getLog().error("Invalid key exception: " + e.getMessage() + ", format: " + encryption_secret_spec.getFormat() +
						" alg: " + encryption_secret_spec.getAlgorithm() + " eslen: " + encryption_secret.length);
				return;
			} catch (InvalidAlgorithmParameterException e) {
				Log.getLog().error("Invalid algorithm parameter exception: " + e.getMessage());
				return;
			}
			int max_len = aes.getOutputSize(payload.length);
			// Ciphertext is written after a 4-byte gap that later receives the truncated tag,
			// giving the layout tag then ciphertext.
			payload_enc = new byte[max_len + HMAC_LENGTH];
			int outputlen;
			try {
				outputlen = aes.doFinal(payload, 0, payload.length, payload_enc, HMAC_LENGTH);
			} catch (ShortBufferException e) {
				Log.getLog().error("Short buffer exception");
				return;
			} catch (IllegalBlockSizeException e) {
				Log.getLog().error("Illegal block size exception");
				return;
			} catch (BadPaddingException e) {
				Log.getLog().error("Bad padding excpetion");
				return;
			}
			Mac hmac = null;
			try {
				hmac = Mac.getInstance(HMAC_ALGORITHM);
				hmac.init(encryption_secret_spec);
			} catch (NoSuchAlgorithmException e) {
				Log.getLog().error("No such algorithm exception: " + HMAC_ALGORITHM);
				return;
			} catch (InvalidKeyException e) {
				Log.getLog().error("Invalid key exception, unsuitable for HMAC");
				return;
			}
			// The tag covers only the ciphertext bytes and is keyed with the same key bytes as the
			// cipher.
			hmac.update(payload_enc, HMAC_LENGTH, outputlen);
			final byte[] hmacvalue = hmac.doFinal();
			System.arraycopy(hmacvalue, 0, payload_enc, 0, HMAC_LENGTH);
			final int retlen = outputlen + HMAC_LENGTH;
			// getOutputSize may overestimate, so the array is trimmed to the bytes actually
			// produced.
			if(retlen < payload_enc.length) {
				payload_enc = Arrays.copyOfRange(payload_enc, 0, retlen);
			}
		} else {
			payload_enc = null;
			// Masking the top byte with 0x3e clears both encryption bits and the key-select bit,
			// so 0xe1 and 0xe0 both become 0x20 and the receiver will not try to decrypt.
			flags &= 0x3effffffffffffffL; // Can't be any stream-related flags if no payload
		}
		final ByteblockDissector bbd = new ByteblockDissector(f, flags, frame_id, payload_enc);
		// getBlock always sends the head entry, so a part-sent head (segno above zero) keeps its
		// place and a priority frame goes second.
		synchronized(frameq) {
			if(priority) {
				int s = frameq.size();
				if(s == 0 || frameq.get(0).segno == 0) {
					/* To the front! */
					frameq.add(0, bbd);
				} else {
					/* Don't cut ahead of a partial frame */
					/* Cut-in by one position */
					if(s > 1)
						frameq.add(1, bbd);
					else
						frameq.add(bbd);
				}
			} else
				/* Go to the end */
				frameq.add(bbd);
		}
	}

	public byte[] getBlock(final int maxsize) {
		return getBlock(maxsize, false);
	}

	private byte[] getBlock(final int maxsize, final boolean uplink) {
		return getBlock(maxsize, uplink, false);
	}

	/**
	 * The minimum is the fixed header plus the fields of a first segment (type, stream id,
	 * sequence number, 2-byte length): 1+4+1+1+4+1+4+4+2 = 22 with the 1-byte uplink header, and
	 * 8+4+1+1+4+1+4+4+2 = 29 with the 8-byte downlink header.
	 */
	private byte[] getBlock(final int maxsize, final boolean uplink, final boolean speedup) {
		if(maxsize < (uplink ? 22 : 29)) {
			if(DEBUG) {
				Log.getLog().debug("getBlock() called with maxsize=" + maxsize + ", too small");
			}
			return null;
		}
		final ByteBuffer bb = new ByteBuffer(maxsize);
		int hdrcrc_pos = 0;
		synchronized(frameq) {
			if(frameq.isEmpty()) {
				return null;
			}
			final ByteblockDissector bbd = frameq.get(0);
			byte s = 0;
			if(speedup) {
				s = 8;
			}
			synchronized(bbd) {
				if(uplink) {
					// The short header is the flag byte plus 0x10 (short-header marker) and 0x08
					// for speed-up; the long header instead packs the speed-up bit, the flags and
					// the 56-bit SID into one 8-byte word.
					bb.append((byte)((bbd.flags >> 56) | 16 | s));
				} else {
					bb.append((((long)(s&0xff)) << 56) | sidNumeric | bbd.flags);
				}
				bb.append(bbd.frame_id);
				bb.append((byte)(bbd.segno & 0xff));
				int thdrseg_pos = bb.length();
				// Placeholders for the segment count and the CRC, patched once this block's
				// payload size is known.
				bb.append((byte)0);
				hdrcrc_pos = bb.length();
				bb.append(0);
				if(bbd.segno == 0) {
					bb.append((byte)(bbd.f.getType() & 0xff));
					if(bbd.isStreamRelated) {
						bb.append(bbd.f.getStreamId());
						bb.append(bbd.f.getSeqNo());
					}
				}
				int total_payload_len = 0;
				if(bbd.hasPayload) {
					total_payload_len = (bbd.payload != null) ? bbd.payload.length : 0;
					// Payload room is what remains after the header and the 2-byte length field,
					// further limited by the bytes still unsent.
					int max_len = Math.min(maxsize - bb.length() - 2, total_payload_len);
					max_len = Math.min(max_len, total_payload_len - bbd.pptr);
					bb.append((short)max_len);
					if(max_len > 0) {
						bb.append(bbd.payload, bbd.pptr, max_len);
						bbd.pptr += max_len;
					}
				}
				// While payload remains, the count written is segno+1 after the increment, so a
				// non-final block always announces at least one more segment; the final block
				// writes the exact total.
				bbd.segno++;
				if(bbd.pptr < total_payload_len) {
					bb.set(thdrseg_pos, (byte)(bbd.segno + 1));
				} else {
					bb.set(thdrseg_pos, (byte)bbd.segno);
					frameq.remove(0);
				}
				// don't use bbd here, now owned by someone else
			}
		}
		byte[] out = bb.getBytes();
		// The CRC covers every byte except its own four and is then stored in that gap; getSid
		// checks the same layout at offset 14.
		CRC32 crc = new CRC32();
		crc.update(out, 0, hdrcrc_pos);
		crc.update(out, hdrcrc_pos+4, out.length-(hdrcrc_pos+4));
		Misc.intToBytes((int)crc.getValue(), out, hdrcrc_pos);
		return out;
	}

	/**
	 * Only the head frame is checked, since it is what getBlock sends next.
	 */
	public boolean nextBlockIsKeepalive() {
		synchronized(frameq) {
			if(frameq.isEmpty()) {
				return false;
			}
			return (frameq.get(0).f.getType() == Frame.FRAME_KEEPALIVE);
		}
	}

	public boolean hasBlocks() {
		synchronized(frameq) {
			return !frameq.isEmpty();
		}
	}

	public int numberOfFramesWaiting() {
		synchronized(frameq) {
			return frameq.size();
		}
	}

	/**
	 * Fetch RT Ems wire format SID from byteblock.
	 * @param block Byteblock
	 * @param block_len number of valid bytes in the block
	 * @return SID or zero if block invalid
	 */
	public static long getSid(final byte[] block, final int block_len) {
		// 19 bytes is the long header (8 SID/flags, 4 frame id, 1 segno, 1 count, 4 CRC) plus one
		// type byte; getBlock sets the 0x20 bit on every block it builds, encrypted or not.
		if(block_len < 19) { /* 7+1+4+2+1+4 */
			return 0;
		}
		if((block[0] & 0x20) != 0x20) {
			return 0;
		}
		CRC32 crc = new CRC32();
		crc.update(block, 0, 14);
		crc.update(block, 18, block_len - 18);
		if((int)crc.getValue() != Misc.bytesToInt(block, 14)) {
			return 0;
		}
		// Masking off the flag byte leaves the 56-bit SID.
		return (Misc.bytesToLong(block) & 0xffffffffffffffL);
	}

	/**
	 * The SID is lowercased before every use, so the numeric SID and keys do not depend on case;
	 * the server encrypts with the "downlink" key that the client decrypts with, and the reverse
	 * for "uplink".
	 */
	public CoDec_byteblock(final String sid, final boolean server) {
		this.server = server;
		final String sid2 = sid.toLowerCase();
		sidNumeric = convertTextualSidToNumericSid(sid2);
		temporary_encryption_secret = makeTemporaryKey(sid2 + (server ? "downlink" : "uplink"));
		temporary_decryption_secret = makeTemporaryKey(sid2 + (server ? "uplink" : "downlink"));
	}

	/**
	 * Base-26 digits with 'a' as 0, most significant first, over the low 56 bits: 27 becomes "bb"
	 * and 0 becomes an empty string. Leading 'a's do not survive a round trip, since "ab" and "b"
	 * both map to 1.
	 */
	public static String convertNumericSidToTextualSid(final long sid) {
		StringBuilder builder = new StringBuilder(11);
		char syms[] = new char[1];
		long n = sid & 0x00ffffffffffffffL;
		long m;
		while(n > 0) {
			m = n % 26;
			n /= 26;
			byte symb;
			if(m < 0 || m > 25) {
				System.out.println("AIEEE! m out of bounds!");
			}
			symb = (byte)m;
			symb += 'a';
			syms[0] = (char)symb;
			builder.insert(0, syms);
		}
		return builder.toString();
	}

	/**
	 * Any character outside A–Z and a–z makes the whole result 0.
	 */
	private static long convertTextualSidToNumericSid(final String sid) {
		long ret = 0;
		for(int i=0; i<sid.length(); i++) {
			long m;
			final int c = sid.charAt(i);
			if(c >= 'a' && c <= 'z') {
				m = c - 'a';
			} else if(c >= 'A' && c <= 'Z') {
				m = c - 'A';
			} else
				return 0;
			ret = (ret * 26) + m;
		}
		return ret;
	}

	/**
	 * MD5 yields 16 bytes, which AES accepts as a 128-bit key.
	 */
	private static byte[] makeTemporaryKey(final String t) {
		// Derive the key from the MD5 digest of the text.
		MD5 md = new MD5();
		md.init();
		md.updateUTF8(t);
		md.finish();
		return md.digestBits;
	}

	/**
	 * Long-header blocks must carry this instance's SID in their low 56 bits; short-header blocks
	 * carry none and are accepted by frame id alone. The speed-up bit is read only from the block
	 * that first creates a collector.
	 */
	public void feedBlock(final byte[] block) {
		boolean shortHeader = false;
		if((block[0] & 0x10) != 0)
			shortHeader = true;
		if(!shortHeader) {
			long rsid = Misc.bytesToLong(block) & 0x00ffffffffffffffL;
			synchronized(this) {
				if(rsid != sidNumeric) {
					Log.getLog().debug("CoDec_byteblock received block for wrong sid");
					return;
				}
			}
		}
		final int frame_id = Misc.bytesToInt(block, shortHeader ? 1 : 8);
		if(DEBUG) {
			Log.getLog().debug("CoDec_byteblock received block for frame id " + frame_id);
			Log.getLog().debug(Misc.hex(block));
		}
		ByteblockCollector bbc;
		synchronized(collectors) {
			bbc = collectors.get(frame_id);
			if(bbc == null) {
				boolean speedUp = (block[0] & 8) != 0;
				bbc = new ByteblockCollector(frame_id, speedUp);
				// Eviction runs under the collectors lock before the new entry is added, so the
				// map stays at MAX_COLLECTORS or fewer.
				if(collectors.size() >= MAX_COLLECTORS) {
					throwAwayOldestCollector();
				}
				collectors.put(frame_id, bbc);
			}
		}
		// Runs outside the collectors lock; the collector's synchronized method guards its own
		// state.
		bbc.feedBlock(block);
	}

	/**
	 * Takes the first complete collector in HashMap iteration order, not by frame id; complete is
	 * read under the candidate's lock so a concurrent feedBlock cannot be mid-update.
	 */
	public Frame getFrame() {
		ByteblockCollector bbc = null;
		synchronized(collectors) {
			for(Integer key : collectors.keySet()) {
				ByteblockCollector candidate = collectors.get(key);
				synchronized(candidate) {
					if(!candidate.complete)
						continue;
					collectors.remove(key);
				}
				bbc = candidate;
				break;
			}
		}
		if(bbc == null) {
			if(DEBUG) {
				Log.getLog().debug("getFrame() called but no complete collector found");
			}
			return null;
		}
		speedUp = bbc.speedUp;
		boolean first = true;
		int type = -1;
		boolean hasPayload = false;
		int len = 0;
		int stream_id = 0, seqno = 0;
		ByteBuffer bb = null;
		for(byte[] block : bbc.blocks) {
			// Offsets match getBlock: 11 after the short header and 18 after the long one; only
			// the first block carries the type, stream id and sequence number.
			int offset = ((block[0] & 0x10) != 0) ? 11 : 18;
			if(first) {
				type = block[offset] & 0xff;
				offset++;
				if(Frame.isStreamRelated(type)) {
					if(DEBUG) {
						Log.getLog().debug("  is stream related, type = " + type);
					}
					if((offset+4) > block.length) {
						Log.getLog().debug("block for stream related frame but no stream_id");
						return null;
					}
					stream_id = Misc.bytesToInt(block, offset);
					offset += 4;
					if((offset+4) > block.length) {
						Log.getLog().debug("block for stream related frame but no seqno");
						Misc.hexdump("block", block, block.length);
						return null;
					}
					seqno = Misc.bytesToInt(block, offset);
					offset += 4;
				}
				hasPayload = Frame.hasPayload(type);
				if(DEBUG) {
					Log.getLog().debug("  hasPayload = " + hasPayload);
				}
				first = false;
			}
			// A stream-ack block too short for a length field is treated as having no payload.
			if(hasPayload && type == Frame.FRAME_STREAM_ACK && (offset + 2) > block.length) {
				// Type 3 frames may come without a payload length
				hasPayload = false;
			}
			if(hasPayload) {
				if((offset+2) > block.length) {
					Log.getLog().debug("block for frame with payload but no payload length");
					Misc.hexdump("block", block, block.length);
					return null;
				}
				// Each segment's length-prefixed part is appended in segment order, rebuilding the
				// tag and ciphertext the sender split.
				len = Misc.bytesToShort(block, offset);
				offset += 2;
				if((offset + len) > block.length) {
					Log.getLog().notice("bad payload length in frame, dropping");
					return null;
				}
				if(bb == null)
					bb = new ByteBuffer(len);
				bb.append(block, offset, len);
			}
		}
		byte[] payload = null;
		if(hasPayload) {
			payload = bb.getBytes();
			if(payload.length > 0) {
				if(bbc.isEncrypted) {
					// 20 bytes is the 4-byte tag plus one 16-byte AES block, the shortest
					// ciphertext that CBC with padding produces.
					if(payload.length < HMAC_LENGTH * 5) {
						Log.getLog().debug("encrypted frame with payload but too short to contain HMAC");
						return null;
					}
					byte[] decryption_secret;
					if(bbc.useSecret) {
						synchronized(this) {
							if(this.decryption_secret == null) {
								Log.getLog().notice("Oops! Fully encrypted frame and I don't know the secret.");
								return null;
							}
							decryption_secret = this.decryption_secret;
						}
					} else
						decryption_secret = temporary_decryption_secret;
					if(DEBUG) {
						Log.getLog().debug("decryption key: " + Misc.hex(decryption_secret) + " useSecret: " + bbc.useSecret);
					}
					SecretKeySpec decryption_secret_spec = new SecretKeySpec(decryption_secret, CRYPTO_ALGORITHM);
					Mac hmac = null;
					try {
						hmac = Mac.getInstance(HMAC_ALGORITHM);
						hmac.init(decryption_secret_spec);
					} catch (NoSuchAlgorithmException e) {
						Log.getLog().error("No such algorithm exception: " + HMAC_ALGORITHM);
						return null;
					} catch (InvalidKeyException e) {
						Log.getLog().error("Invalid key exception, unsuitable for HMAC");
						return null;
					}
					// The tag is checked before decryption, over the same ciphertext range the
					// sender hashed.
					hmac.update(payload, HMAC_LENGTH, payload.length - HMAC_LENGTH);
					if(!Misc.arraycompare(payload, 0, hmac.doFinal(), 0, HMAC_LENGTH, true)) {
						Log.getLog().notice("Bad HMAC received, dropping block");
						return null;
					}
					// Passing false here pairs with the sender's true, so both ends pick the same
					// constant set.
					byte[] iv = genIV(bbc.frame_id, false);
					IvParameterSpec ivps = new IvParameterSpec(iv);
					byte[] decrypt;
					try {
						Cipher aes = Cipher.getInstance(CRYPTO_MODE);
						aes.init(Cipher.DECRYPT_MODE, decryption_secret_spec, ivps);
						int outputsize = aes.getOutputSize(payload.length - HMAC_LENGTH);
						decrypt = new byte[outputsize];
						int sz = aes.doFinal(payload, HMAC_LENGTH, payload.length - HMAC_LENGTH, decrypt, 0);
						if(sz != outputsize)
							payload = Arrays.copyOfRange(decrypt, 0, sz);
						else
							payload = decrypt;
					} catch (NoSuchAlgorithmException e) {
						Log.getLog().error("No such algorithm: " + CRYPTO_MODE);
						return null;
					} catch (NoSuchPaddingException e) {
						Log.getLog().error("No such padding: " + CRYPTO_MODE);
						return null;
					} catch (InvalidKeyException e) {
						Log.getLog().notice("Invalid key exception");
						return null;
					} catch (InvalidAlgorithmParameterException e) {
						Log.getLog().notice("Invalid algorithm parameter exception");
						return null;
					} catch (ShortBufferException e) {
						Log.getLog().error("Short buffer exception when decrypting a frame");
						return null;
					} catch (IllegalBlockSizeException e) {
						Log.getLog().notice("Illegal block size exception decrypting a frame");
						return null;
					} catch (BadPaddingException e) {
						Log.getLog().notice("Bad padding exception decrypting a frame");
						return null;
					}
				}
			}
		}
		// An empty payload reaches Frame.getInstance as null with length 0.
		return Frame.getInstance(type, stream_id, seqno, (payload != null) && (payload.length > 0) ? payload : null, payload != null ? payload.length : 0);
	}

	public void periodic() {
		expireCollectors();
	}

	/**
	 * A collector whose first block was rejected keeps whenUpdated at 0 and goes on the next call;
	 * complete collectors age as well, since feedBlock stops updating them.
	 */
	private void expireCollectors() {
		long expire = System.currentTimeMillis() - COLLECTOR_MAXAGE;
		synchronized(collectors) {
			Iterator<Map.Entry<Integer, ByteblockCollector>> iter = collectors.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<Integer, ByteblockCollector> entry = iter.next();
				ByteblockCollector collector = entry.getValue();
				if(collector.whenUpdated < expire) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * Called only from feedBlock with the collectors lock held; a linear scan picks the smallest
	 * whenUpdated.
	 */
	private void throwAwayOldestCollector() {
		Integer toremove = null;
		long oldest = Long.MAX_VALUE;
		for(Map.Entry<Integer, ByteblockCollector> entry : collectors.entrySet()) {
			ByteblockCollector collector = entry.getValue();
			if(collector.whenUpdated < oldest) {
				oldest = collector.whenUpdated;
				toremove = entry.getKey();
			}
		}
		if(toremove != null) {
			collectors.remove(toremove);
		}
	}
};
