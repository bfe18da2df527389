// Part of the tunnel server stand-in: the get transport (EMSC_SC_get), frames as CoDec_byteblock blocks.
package de.priritor.stubs;

import de.priritor.ems.CoDec_byteblock;
import de.priritor.ems.Frame;
import de.priritor.utils.Charsets;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

/**
 * "GET <path>?<tag>=<id>&g=<block>.<block>...": the URL-safe Base64 blocks go through the session's
 * server-side block codec to TunnelServer.handle() (BlockFrontEnd); the reply body carries the
 * session's queued frames as blocks, one Base64 line each. A GET without blocks waits up to
 * POST_HOLD ms for a frame, one such GET per session.
 */
class GetFrontEnd extends BlockFrontEnd {
	GetFrontEnd(TunnelServer server) {
		super(server);
	}

	void serve(OutputStream out, TunnelServer.Session ss, String blocks) throws IOException, InterruptedException {
		CoDec_byteblock codec = feed(ss, Arrays.stream(blocks.split("\\.")).filter(b -> !b.isEmpty())
			.map(Base64.getUrlDecoder()::decode).toArray(byte[][]::new));
		boolean hold = blocks.isEmpty() && ss.polling.compareAndSet(false, true);
		try {
			for (Frame f = ss.down.poll(hold ? TunnelServer.POST_HOLD : 0, TimeUnit.MILLISECONDS); f != null; f = ss.down.poll())
				codec.feedFrame(f);
		} finally {
			if (hold)
				ss.polling.set(false);
		}
		StringBuilder body = new StringBuilder();
		for (byte[] b; (b = codec.getBlock(8192)) != null; )
			body.append(Base64.getUrlEncoder().withoutPadding().encodeToString(b)).append('\n');
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
			+ "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n" + body).getBytes(Charsets.US_ASCII));
		out.flush();
	}
}
