package de.priritor.ems;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class CoDecHTMLTest {
	static final String SID = "abcdefghij";
	static final byte[] SECRET = new byte[32];

	static Disguiser disguiser(boolean aes, String seed) {
		return aes ? new DisguiserAES(seed) : new DisguiserRandom(seed);
	}

	static byte[] encode(CoDec_HTML c, boolean asClient, Frame... frames) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[25000];
		for (Frame f : frames)
			out.write(buf, 0, asClient ? c.Client_encode(buf, f) : c.Server_encode(buf, f));
		return out.toByteArray();
	}

	/** Feeds wire in chunks as the transports do: decode(chunk), then decode(null) until null. */
	static List<Frame> decode(CoDec_HTML c, boolean asClient, byte[] wire, int chunk) {
		List<Frame> got = new ArrayList<Frame>();
		for (int i = 0; i < wire.length; i += chunk) {
			byte[] b = Arrays.copyOfRange(wire, i, Math.min(wire.length, i + chunk));
			for (Frame f = asClient ? c.Client_decode(b, b.length) : c.Server_decode(b, b.length); f != null;
					f = asClient ? c.Client_decode(null) : c.Server_decode(null))
				got.add(f);
		}
		assertNull(c.Client_decode(new byte[10], -1));
		return got;
	}

	static byte[] data(Frame f) {
		return f.getDataLength() <= 0 ? new byte[0] : Arrays.copyOf(f.getDataBuffer(), f.getDataLength());
	}

	static void assertFrames(Frame[] want, List<Frame> got) {
		assertEquals(want.length, got.size());
		for (int i = 0; i < want.length; i++) {
			assertEquals(want[i].getType(), got.get(i).getType());
			assertEquals(want[i].getStreamId(), got.get(i).getStreamId());
			assertEquals(want[i].getSeqNo(), got.get(i).getSeqNo());
			assertArrayEquals(data(want[i]), data(got.get(i)));
		}
	}

	@Test
	public void framesCrossBothWaysWithEachDisguiserAndSplitReads() {
		byte[] packet = new byte[1400];
		new Random(1).nextBytes(packet);
		Frame[] frames = { Frame.getInstance(Frame.FRAME_KEEPALIVE), Frame.getInstance(Frame.FRAME_MESSAGE, "version\0" + "1.0"),
				Frame.getInstance(Frame.FRAME_VPN_DATA, packet), Frame.getInstance(Frame.FRAME_BIND_LISTENING, 5, 7, new byte[] { 1, 2, 3 }) };
		for (boolean aes : new boolean[] { false, true }) {
			// client -> server (uplink)
			CoDec_HTML client = new CoDec_HTML();
			client.setTXDisguiser(disguiser(aes, SID + "uplink"));
			byte[] wire = encode(client, true, frames);
			String text = new String(wire, ISO_8859_1);
			assertTrue(text.startsWith(client.getSep() + "\r\n"));
			assertTrue(client.getSep().matches("--[A-Za-z0-9]{16,24}"));
			for (byte b : wire)
				assertTrue(b == '\r' || b == '\n' || (b >= 33 && b <= 126));
			CoDec_HTML server = new CoDec_HTML();
			server.setRXDisguiser(disguiser(aes, SID + "uplink"));
			assertFrames(frames, decode(server, false, wire, 7));

			// server -> client (downlink), then a new body with its own separator after clearRX
			CoDec_HTML down = new CoDec_HTML();
			down.setSep("--Session");
			down.setTXDisguiser(disguiser(aes, SID + "downlink"));
			byte[] body = encode(down, false, frames);
			client.setRXDisguiser(disguiser(aes, SID + "downlink"));
			client.clearRX();
			assertFrames(frames, decode(client, true, (new String(body, ISO_8859_1)
					+ "--Session--\r\n").getBytes(ISO_8859_1), 1000));
			CoDec_HTML down2 = new CoDec_HTML();
			down2.setTXDisguiser(disguiser(aes, SID + "downlink"));
			client.setRXDisguiser(disguiser(aes, SID + "downlink"));
			client.clearRX();
			assertFrames(frames, decode(client, true, encode(down2, false, frames), 3));
		}
	}

	@Test
	public void rekeyReseedsBetweenTwoDecodesOfOneRead() {
		byte[] rekey = new byte[16];
		new Random(2).nextBytes(rekey);
		Frame[] after = { Frame.getInstance(Frame.FRAME_MESSAGE, "note\0AUTH_OK"), Frame.getInstance(Frame.FRAME_VPN_DATA, new byte[] { 0x45, 0, 0, 20 }) };
		for (boolean aes : new boolean[] { false, true }) {
			CoDec_HTML server = new CoDec_HTML();
			Disguiser txd = disguiser(aes, SID + "downlink");
			server.setTXDisguiser(txd);
			byte[] first = encode(server, false, Frame.getInstance(Frame.FRAME_REKEY, rekey));
			txd.seed(SID, SECRET, rekey, 16);
			byte[] rest = encode(server, false, after);
			byte[] wire = Arrays.copyOf(first, first.length + rest.length);
			System.arraycopy(rest, 0, wire, first.length, rest.length);

			CoDec_HTML client = new CoDec_HTML();
			Disguiser rxd = disguiser(aes, SID + "downlink");
			client.setRXDisguiser(rxd);
			client.clearRX();
			Frame f = client.Client_decode(wire, wire.length);
			assertEquals(18, f.getType());
			rxd.seed(SID, SECRET, f.getDataBuffer(), f.getDataLength());
			List<Frame> got = new ArrayList<Frame>();
			while ((f = client.Client_decode(null)) != null)
				got.add(f);
			assertFrames(after, got);
		}
	}
}
