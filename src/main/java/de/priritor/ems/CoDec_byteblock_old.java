/*
 * Splits outgoing frames into size-limited blocks and joins received blocks back into frames.
 * Frames queued by feedFrame are cut by getBlock into blocks with an 18-byte header: session ID,
 * frame ID, segment number, segment count and CRC32. The payload part is optionally encrypted
 * through the transmit Disguiser before the CRC is computed over it. feedBlock checks that CRC and
 * files each block into a Collector keyed by frame ID; getFrame takes a complete collector,
 * decrypts its blocks through the receive Disguiser and joins their payloads. Session ID and
 * secret live in one EncryptionData, and periodic() drops stale collectors.
 */
package de.priritor.ems;

import de.priritor.ByteBuffer;
import de.priritor.Misc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

public class CoDec_byteblock_old {
	/**
	 * Collectors not updated for this many milliseconds (one minute) are dropped by
	 * expireCollectors.
	 */
	private static final int COLLECTOR_MAXAGE = 1000 * 60;
	/**
	 * Upper bound on pending collectors; feedBlock evicts the least recently updated one once the
	 * map grows past it.
	 */
	private static final int COLLECTOR_MAXCOLLS = 1000;

	static final boolean DEBUG_CODEC = true;
	static final boolean DEBUG_CODEC_VERBOSE = false;

	/**
	 * Set by feedBlock when a block fails the CRC check; nothing in this class clears it.
	 */
	public volatile boolean badCRCflag;

	/**
	 * Every read or write synchronizes on this object, so the numeric ID, hex string and secret
	 * are seen together.
	 */
	private final EncryptionData encData = new EncryptionData();
	private final Disguiser txd, rxd;
	private final ConcurrentHashMap<Integer, Collector> collectors;
	private final ArrayList<Dissector> frameq;
	private final CRC32 crc32_enc, crc32_dec;
	private final AtomicInteger frameId;

	public CoDec_byteblock_old(Disguiser txd, Disguiser rxd) {
		this.txd = txd;
		this.rxd = rxd;
		this.collectors = new ConcurrentHashMap<Integer, Collector>(16, 0.75f, 4);
		// Outgoing frames in send order; the head is the one currently being cut into blocks.
		this.frameq = new ArrayList<Dissector>();
		this.crc32_enc = new CRC32();
		this.crc32_dec = new CRC32();
		this.frameId = new AtomicInteger();
	}

	public void clear() {
		synchronized (this.collectors) {
			this.collectors.clear();
		}
		synchronized (this.frameq) {
			this.frameq.clear();
		}
		synchronized (this.encData) {
			this.encData.encryption_secret = null;
			this.encData.sidNumeric = 0;
			this.encData.sidString = null;
		}
	}

	public void setEncryptionSecret(byte[] value) {
		synchronized (this.encData) {
			this.encData.encryption_secret = value;
		}
	}

	/**
	 * Sets the session ID to be expected from subsequent received frames.
	 * 
	 * @param sid
	 *          the ID number to expect
	 */
	public void setSessionId(long sid) {
		synchronized (this.encData) {
			// The hex string leaves out the top byte, which holds flag bits (see
			// startUsingCredentials and the 0x80 test in getFrame), so the string stays the same
			// whatever those flags are.
			byte[] a = Misc.longToBytes(0x00FFFFFFFFFFFFFFL & sid);
			final String hex = Misc.hex(a);
			this.encData.sidString = hex;
			this.encData.sidNumeric = sid;
		}
	}

	public long getSessionId() {
		synchronized (this.encData) {
			return this.encData.sidNumeric;
		}
	}

	/**
	 * Sets the credentials bit (0x0100000000000000) in the session ID if its top bit is set.
	 * The bit is cleared again by stopUsingCredentials() below.
	 */
	public void startUsingCredentials() {
		synchronized (this.encData) {
			if ((this.encData.sidNumeric & 0x8000000000000000L) != 0L)
				this.encData.sidNumeric |= 0x0100000000000000L;
		}
	}

	/**
	 * Returns this object to its state before startUsingCredentials() by clearing the credentials bit.
	 */
	public void stopUsingCredentials() {
		synchronized (this.encData) {
			if ((this.encData.sidNumeric & 0x8000000000000000L) != 0L)
				this.encData.sidNumeric &= 0xfeffffffffffffffL;
		}
	}

	public boolean frameqIsEmpty() {
		synchronized (this.frameq) {
			return this.frameq.isEmpty();
		}
	}

	public void feedFrame(Frame f) {
		this.feedFrame(f, false);
	}

	public void feedFrame(Frame f, boolean fasttrack) {
		final Dissector dissector = new Dissector(f);
		synchronized (this.frameq) {
			// A fasttrack frame jumps the queue, but if the head has already sent segments (segno
			// != 0) it goes second so the head's remaining segments stay in order; e.g. [A(segno
			// 2), B] becomes [A, new, B].
			if (!fasttrack || this.frameq.isEmpty()) {
				this.frameq.add(dissector);
			} else if (this.frameq.get(0).segno != 0) {
				this.frameq.add(1, dissector);
			} else {
				this.frameq.add(0, dissector);
			}
		}
	}

	/**
	 * Returns null when the queue is empty or max < 29, which is the size of a first-segment block
	 * with no payload: 18 header bytes, 9 bytes of type, stream ID and sequence number, and a
	 * 2-byte length.
	 */
	public byte[] getBlock(int max) {
		if (max < 29)
			return null;

		Dissector dissector;
		int frame_id;
		int crcoffs, ptrhack, ptr;
		ByteBuffer buf = new ByteBuffer();
		synchronized (this.frameq) {
			if (this.frameq.isEmpty()) {
				return null;
			}

			dissector = this.frameq.get(0);
			frame_id = dissector.frame_id;

			final byte[] x = new byte[8 + 4];
			synchronized (this.encData) {
				Misc.longToBytes(this.encData.sidNumeric, x, 0);
			}
			Misc.intToBytes(frame_id, x, 0 + 8);
			buf.append(x);

			buf.append(dissector.segno);
			// Segment count byte at offset 13; patched below once it is known whether this segment
			// is the last.
			ptrhack = buf.length();
			buf.append((byte) 0);

			crcoffs = buf.length();
			// Placeholder for the CRC32 at offset 14, filled in after encryption; the payload area
			// starts at offset 18.
			buf.append(0);

			ptr = buf.length();
			if (dissector.segno == 0) {
				buf.append((byte) dissector.f.getType()); // 1 byte
				buf.append(dissector.f.getStreamId()); // 4 bytes
				buf.append(dissector.f.getSeqNo()); // 4 bytes
			}

			final int dataLength = dissector.f.getDataLength();
			// Size is bounded by the room left after the 2-byte length field and by the bytes not
			// yet sent; e.g. max 100 on a first segment leaves 100 - 27 - 2 = 71 bytes.
			int size = Math.min(max - buf.length() - 2, dataLength);
			size = Math.min(size, dataLength - dissector.payloadPtr);
			buf.append((short) size);
			if (size > 0) {
				buf.append(dissector.f.getDataBuffer(), dissector.payloadPtr, size);
				dissector.payloadPtr += size;
			}

			// Byte 13 gets the total count on the last segment and segno + 1 otherwise, telling
			// the receiver at least one more follows; e.g. 200 bytes with max 100 gives blocks of
			// 71, 80 and 49 bytes with counts 2, 3, 3.
			dissector.segno++;
			if (dissector.payloadPtr >= dataLength) {
				buf.set(ptrhack, dissector.segno);
				this.frameq.remove(0);
			} else {
				buf.set(ptrhack, (byte) (1 + dissector.segno));
			}
		}

		byte[] b = buf.getBytes();

		if (this.txd != null) {
			final String sid;
			final byte[] other;
			synchronized (this.encData) {
				// The low bit of the first session-ID byte decides whether the secret and frame ID
				// seed the cipher; otherwise only the session string seeds it, with frame ID 0.
				if (((buf.get(0) & 1) == 1)) {
					other = this.encData.encryption_secret;
					frame_id = dissector.frame_id;
				} else {
					other = null;
					frame_id = 0;
				}
				sid = this.encData.sidString;
			}
			synchronized (this.txd) {
				this.txd.seed(sid, other, frame_id);
				// Only bytes from offset 18 onward are encrypted; the header stays readable, and
				// feedBlock reads the frame ID from it before any decryption.
				this.txd.encrypt(b, ptr, b.length - ptr);
			}
		}

		int crc;
		// The CRC covers the encrypted bytes, so feedBlock and extractSidFromBlock check it
		// without the key.
		synchronized (this.crc32_enc) {
			this.crc32_enc.reset();
			this.crc32_enc.update(b, ptr, b.length - ptr);
			crc = (int) this.crc32_enc.getValue();
		}

		Misc.intToBytes(crc, b, crcoffs);

		return b;
	}

	public boolean nextBlockIsKeepalive() {
		synchronized (this.frameq) {
			if (this.frameq.isEmpty()) // to keep the caller code simple
				return false;
			return this.frameq.get(0).f.getType() == Frame.FRAME_KEEPALIVE;
		}
	}

	public boolean hasBlocks() {
		synchronized (this.frameq) {
			return !this.frameq.isEmpty();
		}
	}

	public int numberOfFramesWaiting() {
		synchronized (this.frameq) {
			return this.frameq.size();
		}
	}

	/**
	 * Static helper function that peeks into a block to get its session ID. If the block corrupted an error value (0) is returned.
	 * 
	 * @param block
	 *          the block to get the session ID from
	 * @return the session ID or 0 upon error
	 */
	public static long extractSidFromBlock(byte[] block) {
		// Checks the same CRC as feedBlock (bytes 18 onward against the int at offset 14) before
		// reading the session ID from the first 8 bytes.
		if (block.length < 20)
			return 0;
		final CRC32 crc32 = new CRC32();
		crc32.update(block, 18, block.length - 18);
		final int crc = (int) crc32.getValue();
		final int rx_crc = Misc.bytesToInt(block, 0 + 8 + 4 + 1 + 1);
		if (rx_crc != crc)
			return 0;
		return Misc.bytesToLong(block, 0);
	}

	public void feedBlock(byte[] block) {
		// 20 bytes is the 18-byte header plus the 2-byte length field.
		if (block.length < 20) {
			System.out.println("ignoring tiny block");
			return;
		}

		// check CRC
		int crc;
		synchronized (this.crc32_dec) {
			this.crc32_dec.reset();
			this.crc32_dec.update(block, 18, block.length - 18);
			crc = (int) this.crc32_dec.getValue();
		}

		final int rx_crc = Misc.bytesToInt(block, 8 + 4 + 1 + 1);
		if (rx_crc != crc) {
			System.out.println("ignoring block with bad CRC");
			this.badCRCflag = true;
			return;
		}

		Collector collector;
		// Blocks are grouped by frame ID only; the session ID in bytes 0-7 plays no part in
		// reassembly.
		final int wanted_frame_id = Misc.bytesToInt(block, 8);
		final Integer key = wanted_frame_id;
		synchronized (this.collectors) {
			collector = this.collectors.get(key);
			if (collector == null) {
				collector = new Collector(wanted_frame_id);
				this.collectors.put(key, collector);
				// Eviction runs while this thread holds the collectors lock, which getFrame and
				// expireCollectors also take.
				if (this.collectors.size() > CoDec_byteblock_old.COLLECTOR_MAXCOLLS) {
					_throwAwayOldestCollector();
				}
			}
		}
		collector.feedBlock(block);
	}

	/**
	 * Removes the collector with the smallest whenUpdated, found by a linear scan over all
	 * entries.
	 */
	private void _throwAwayOldestCollector() {
		long minimum = Long.MAX_VALUE;
		Integer resultKey = null;
		Set<Map.Entry<Integer, Collector>> es = this.collectors.entrySet();
		for (Map.Entry<Integer, Collector> e : es) {
			final Collector c = e.getValue();
			if (minimum > c.whenUpdated) {
				minimum = c.whenUpdated;
				resultKey = e.getKey();
			}
		}
		if (resultKey == null)
			return;
		this.collectors.remove(resultKey);
	}

	/**
	 * Takes the first complete collector the map yields and removes it before joining; if a block
	 * is then rejected, null is returned and, except in the missing-secret case below, that frame
	 * is lost.
	 */
	public Frame getFrame() {
		Collector collector = null;
		int key = 0;
		synchronized (this.collectors) {
			for (Iterator<Map.Entry<Integer, Collector>> entries = this.collectors.entrySet().iterator(); entries.hasNext();) {
				final Map.Entry<Integer, Collector> e = entries.next();
				key = e.getKey();
				collector = e.getValue();

				if (collector.complete) {
					entries.remove();
					break;
				}
				collector = null;
			}
		}

		if (collector == null)
			return null;

		// we found a complete collector, now join its blocks

		ByteBuffer buf = new ByteBuffer();

		int frameType = 0;
		int frameStreamId = 0;
		int frameSeqNo = 0;

		int frame_no = 0;
		String sidString = null;
		final int sz = collector.blocks.size();
		for (int ix = 0; ix < sz; ix++) {
			byte[] block = collector.blocks.get(ix);
			if (block == null)
				return null;

			if (block.length < 20) {
				System.out.println("Oops! Fragment shorter than 20 bytes!");
				return null;
			}

			frame_no = Misc.bytesToInt(block, 8);
			byte[] es = null;
			// Decryption happens only when a receive Disguiser exists and the top bit of the
			// session ID is set; blocks are decrypted in place.
			if ((this.rxd != null) && ((block[0] & 0x80) == 0x80)) {
				int frame_id = 0;
				synchronized (this.encData) {
					if (((block[0] & 1) == 1)) {
						es = this.encData.encryption_secret;
						if (es == null) {
							this.encData.cannot_decrypt_counter++;
							// With no secret, the collector is put back for a retry only for the
							// first ten failures in a row; later ones drop it, and a successful
							// lookup of the secret resets the count.
							if (this.encData.cannot_decrypt_counter <= 10) { // in order to avoid the log to be spammed after the failure
								System.out.println(Misc.hex(block, 0, 8) + " es is null and IV has been used, cannot decrypt");
								// put the collector back into the collector-map so we can try again another time
								synchronized (this.collectors) {
									this.collectors.put(key, collector);
								}
							}
							return null;
						}
						this.encData.cannot_decrypt_counter = 0;

						frame_id = frame_no;
					}

					sidString = this.encData.sidString;
				}
				synchronized (this.rxd) {
					this.rxd.seed(sidString, es, frame_id);
					this.rxd.decrypt(block, 18, block.length - 18);
				}
			}

			// read length and data
			int ptr = 18;
			// Segment number 0 marks the first fragment, whose payload area begins with the 9-byte
			// frame header.
			if (block[0 + 8 + 4] == 0) {
				if (block.length < 29) {
					System.out.println("Oops! First fragment of a frame shorter than 29 bytes!");
					return null;
				}
				frameType = block[18] & 0xff;
				frameStreamId = Misc.bytesToInt(block, 18 + 1);
				frameSeqNo = Misc.bytesToInt(block, 18 + 1 + 4);
				ptr += 9; // first fragment carries type, stream id and sequence number
			}
			final short size = Misc.bytesToShort(block, ptr);
			ptr += 2;
			// A negative length means the high bit of the 16-bit field was set.
			if (size < 0) {
				System.out.println(Misc.hex(block, 0, 8) + " Oops? negative size?! sidString=" + sidString + " size=0x" + Misc.hex(size) + " ptr=0x" + Misc.hex(ptr - 2) + " frame_no=0x" + Misc.hex(frame_no) + " flags=0x" + Misc.hex(block[0]) + " es_null?=" + (es == null) + " (likely a crypto problem)");
				return null;
			}

			if (size > block.length - ptr) {
				return null;
			}

			try {
				buf.append(block, ptr, size);
			} catch (Exception ex) {
				// a damaged fragment is skipped
			}
		}

		// A frame with no payload bytes gets null data, not an empty array.
		return Frame.getInstance(frameType, frameStreamId, frameSeqNo, (buf.length() > 0) ? buf.getBytes() : null);
	}

	public void periodic() {
		expireCollectors();
	}

	void expireCollectors() {
		synchronized (this.collectors) {
			final long threshold = System.currentTimeMillis() - CoDec_byteblock_old.COLLECTOR_MAXAGE;
			Set<Map.Entry<Integer, Collector>> es = this.collectors.entrySet();
			for (Iterator<Map.Entry<Integer, Collector>> iter = es.iterator(); iter.hasNext();) {
				Map.Entry<Integer, Collector> e = iter.next();
				final Collector c = e.getValue();
				if (c.whenUpdated < threshold) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * Spells the low 56 bits in base 26, 'a' for 0 to 'z' for 25, most significant digit first;
	 * e.g. 27 gives 26 + 1, so "bb", and 0 gives an empty string.
	 */
	public static String convertNumericSidToTextualSid(long num) {
		final StringBuilder b = new StringBuilder(11);
		num &= 0x00ffffffffffffffL;

		// convert to base-26 [a-z]
		while (num > 0) {
			int x = (byte) (num % 26L);
			num /= 26L;
			if ((x < 0) || (x > 25))
				System.out.println("AIEEE! m out of bounds!");
			x += (byte) 'a';
			b.insert(0, (char) x);
		}
		return b.toString();
	}

	static class EncryptionData {
		byte[] encryption_secret;
		String sidString;
		long sidNumeric;
		/**
		 * Counts consecutive getFrame attempts that found no secret for a block needing one.
		 */
		int cannot_decrypt_counter;
	}

	class Dissector {
		final Frame f;
		/**
		 * Offset of the first payload byte not yet put into a block.
		 */
		volatile int payloadPtr;
		/**
		 * Number of segments already cut, so also the index of the next one; 0 means nothing has
		 * been sent.
		 */
		volatile byte segno;
		final int frame_id;

		Dissector(Frame f) {
			this.f = f;

			// 0 is never used as a frame id
			int frameId = CoDec_byteblock_old.this.frameId.incrementAndGet();
			// After the counter wraps, 0 is skipped so no frame gets ID 0.
			if (frameId == 0)
				frameId = CoDec_byteblock_old.this.frameId.incrementAndGet();
			this.frame_id = frameId;
		}
	}

	/**
	 * Gathers the blocks of one frame ID, indexed by segment number; whenUpdated drives eviction
	 * and expiry.
	 */
	class Collector implements Comparable<Collector> {
		final ArrayList<byte[]> blocks;
		volatile boolean complete;
		volatile long whenUpdated;
		final int frame_id;

		Collector(int frame_id) {
			this.frame_id = frame_id;
			this.blocks = new ArrayList<byte[]>();
			this.whenUpdated = System.currentTimeMillis();
		}

		synchronized void feedBlock(byte[] blk) {
			if (this.complete)
				return;
			final int current_segno = blk[0 + 8 + 4] & 0xff;
			final int num_segno = blk[0 + 8 + 4 + 1] & 0xff;
			// The list grows to the larger of the announced count and this segment's index plus
			// one, padding missing segments with null; e.g. segment 1 of 3 arriving first gives
			// [null, blk, null].
			while (this.blocks.size() < Math.max(num_segno, current_segno + 1))
				this.blocks.add(null);
			this.blocks.set(current_segno, blk);
			// Until the last segment arrives, the largest count seen is at most its index, leaving
			// that slot null, so the no-null test holds only once every segment is present; a lone
			// segment 0 with count 1 is a whole frame.
			this.complete = (((num_segno == 1) && (current_segno == 0)) || !this.blocks.contains(null));
			this.whenUpdated = System.currentTimeMillis();
		}

		@Override
		public int compareTo(Collector other) {
			// IDs below -2^30 sort after non-negative ones, as happens once the counter passes
			// Integer.MAX_VALUE into negative values; otherwise IDs are compared numerically.
			if ((this.frame_id >= 0) && (other.frame_id < (-1073741824)))
				return -1;
			if ((this.frame_id < (-1073741824)) && (other.frame_id >= 0))
				return 1;
			if (this.frame_id < other.frame_id)
				return -1;
			if (this.frame_id > other.frame_id)
				return 1;
			return 0;
		}
	}
}
