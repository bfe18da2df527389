package de.priritor.ems;

import de.priritor.Base94;
import de.priritor.utils.Charsets;

import java.security.SecureRandom;
import java.util.ArrayDeque;

/**
 * Frames as 7-bit ASCII multipart text, the same for client and server. Each part is the
 * separator line and one line of Base94 text holding one frame in the legacy CoDec_bytestream
 * format, TX disguiser applied: sep CRLF base94 CRLF. The decoder takes the first line it gets
 * (after construction or clearRX) as the separator, skips lines equal to it or to it plus "--",
 * and feeds at most one queued part per call to the inner decoder, so the RX disguiser is applied
 * when a frame is handed out, after a reseed caused by the frame before it.
 */
public class CoDec_HTML implements CoDec {
	static final String SEP_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	static final SecureRandom random = new SecureRandom();

	final Base94 base94 = new Base94();
	final StringBuilder text = new StringBuilder();
	final ArrayDeque<String> parts = new ArrayDeque<String>();
	CoDec_bytestream inner = new CoDec_bytestream();
	String sep;
	String rxSep;

	public CoDec_HTML() {
		this(false);
	}

	/** chunked changes nothing: parts are never sent as chunked HTTP bodies. */
	public CoDec_HTML(boolean chunked) {
		setRandomSep();
	}

	public synchronized void setRandomSep() {
		StringBuilder sb = new StringBuilder("--");
		for (int i = 16 + random.nextInt(9); i > 0; i--)
			sb.append(SEP_CHARS.charAt(random.nextInt(SEP_CHARS.length())));
		sep = sb.toString();
	}

	/** The separator used by the encoder, with its leading "--". */
	public synchronized String getSep() {
		return sep;
	}

	public synchronized void setSep(String sep) {
		this.sep = sep;
	}

	@Override
	public synchronized void setTXDisguiser(Disguiser d) {
		inner.setTXDisguiser(d);
	}

	@Override
	public synchronized Disguiser getTXDisguiser() {
		return inner.getTXDisguiser();
	}

	@Override
	public synchronized void setRXDisguiser(Disguiser d) {
		inner.setRXDisguiser(d);
	}

	@Override
	public synchronized Disguiser getRXDisguiser() {
		return inner.getRXDisguiser();
	}

	/** Drops buffered text, queued parts, the learned separator and the inner decoder's state. */
	@Override
	public synchronized void clearRX() {
		text.setLength(0);
		parts.clear();
		rxSep = null;
		inner = new CoDec_bytestream(inner.getRXDisguiser(), inner.getTXDisguiser());
	}

	/** Parts stand alone, so there is nothing to clear. */
	@Override
	public void clearTX() {
	}

	@Override
	public boolean badState() {
		return inner.badState();
	}

	/** Writes one part into buf from index 0 and returns its length. */
	@Override
	public synchronized int Server_encode(byte[] buf, Frame frame) {
		byte[] b = new byte[Math.max(frame.getDataLength(), 0) + 13];
		int n = inner.Server_encode(b, frame);
		byte[] part = (sep + "\r\n" + base94.encode(b, 0, n) + "\r\n").getBytes(Charsets.US_ASCII);
		System.arraycopy(part, 0, buf, 0, part.length);
		return part.length;
	}

	/** Takes len new bytes (none if len <= 0) and returns the next frame, or null. */
	@Override
	public synchronized Frame Server_decode(byte[] buf, int len) {
		if (buf != null && len > 0) {
			text.append(new String(buf, 0, len, Charsets.ISO_8859_1));
			for (int nl; (nl = text.indexOf("\n")) >= 0; ) {
				String line = text.substring(0, nl).trim();
				text.delete(0, nl + 1);
				if (line.isEmpty())
					continue;
				if (rxSep == null)
					rxSep = line;
				else if (!line.equals(rxSep) && !line.equals(rxSep + "--"))
					parts.add(line);
			}
		}
		String part = parts.poll();
		if (part == null)
			return null;
		byte[] b = base94.decode(part);
		return inner.Client_decode(b, b.length);
	}

	@Override
	public Frame Server_decode(byte[] buf) {
		return Server_decode(buf, buf == null ? 0 : buf.length);
	}

	@Override
	public int Client_encode(byte[] buf, Frame frame) {
		return Server_encode(buf, frame);
	}

	@Override
	public Frame Client_decode(byte[] buf, int len) {
		return Server_decode(buf, len);
	}

	@Override
	public Frame Client_decode(byte[] buf) {
		return Server_decode(buf);
	}
}
