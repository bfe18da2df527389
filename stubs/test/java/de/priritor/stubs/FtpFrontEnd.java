// Part of the tunnel server stand-in: the ftp transport (EMSC_SC_ftp), frames in files stored and retrieved over FTP.
package de.priritor.stubs;

import de.priritor.ems.CoDec_bytestream;
import de.priritor.ems.Disguiser;
import de.priritor.ems.Frame;
import de.priritor.utils.Charsets;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Pattern;

/**
 * An FTP server for the sessions. The login name is the session id (char 0 upper case: encryption,
 * char 2: AES), any password. Data connections by PASV/EPSV or PORT/EPRT; STOR and RETR take any
 * file name: a stored file's CoDec_bytestream frames go through a fresh RX disguiser, reseeded by
 * each REKEY, to TunnelServer.handle(); a retrieved file carries the session's queued frames through
 * a fresh TX disguiser, reseeded after a REKEY that starts it once the session has the client's
 * secret. Also TYPE, NOOP, QUIT; other commands get 503.
 */
class FtpFrontEnd {
	final TunnelServer server;
	final ServerSocket listener;

	FtpFrontEnd(TunnelServer server, int port) throws IOException {
		this.server = server;
		listener = new ServerSocket(port, 50, InetAddress.getByName(server.cfg.getProperty("host")));
		TunnelServer.daemon(this::accept);
	}

	void accept() {
		while (!listener.isClosed()) {
			try {
				Socket s = listener.accept();
				TunnelServer.daemon(() -> control(s));
			} catch (IOException e) {
				// closed
			}
		}
	}

	static void reply(OutputStream out, String line) throws IOException {
		out.write((line + "\r\n").getBytes(Charsets.US_ASCII));
		out.flush();
	}

	/** One control connection; a failed data connection ends it. */
	void control(Socket socket) {
		TunnelServer.Session ss = null;
		String user = null;
		ServerSocket pasv = null;
		InetSocketAddress active = null;
		try (Socket s = socket) {
			// the 226 after a 150 goes out at once
			s.setTcpNoDelay(true);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			reply(out, "220 stand-in");
			while (true) {
				String[] c = TunnelServer.line(in).split(" ", 2);
				String cmd = c[0].toUpperCase(), arg = c.length > 1 ? c[1] : "";
				if (cmd.equals("USER")) {
					user = arg;
					reply(out, "331 password please");
				} else if (cmd.equals("PASS") && user != null) {
					ss = server.session(user);
					reply(out, "230 logged in");
				} else if (cmd.equals("TYPE") || cmd.equals("NOOP")) {
					reply(out, "200 ok");
				} else if (cmd.equals("PASV") || cmd.equals("EPSV")) {
					if (pasv != null)
						pasv.close();
					pasv = new ServerSocket(0, 1, s.getLocalAddress());
					pasv.setSoTimeout(10000);
					active = null;
					int p = pasv.getLocalPort();
					reply(out, cmd.equals("EPSV") ? "229 Entering Extended Passive Mode (|||" + p + "|)"
						: "227 Entering Passive Mode (" + s.getLocalAddress().getHostAddress().replace('.', ',') + "," + (p >> 8) + "," + (p & 255) + ")");
				} else if (cmd.equals("PORT") || cmd.equals("EPRT")) {
					// "h1,h2,h3,h4,p1,p2" or "|af|address|port|"
					String[] a = cmd.equals("PORT") ? arg.split(",") : arg.split(Pattern.quote(arg.substring(0, 1)));
					active = cmd.equals("PORT") ? new InetSocketAddress(a[0] + "." + a[1] + "." + a[2] + "." + a[3],
						Integer.parseInt(a[4]) * 256 + Integer.parseInt(a[5])) : new InetSocketAddress(a[2], Integer.parseInt(a[3]));
					if (pasv != null)
						pasv.close();
					pasv = null;
					reply(out, "200 ok");
				} else if ((cmd.equals("STOR") || cmd.equals("RETR")) && ss != null && (pasv != null || active != null)) {
					reply(out, "150 data connection for " + arg);
					try (Socket d = pasv != null ? pasv.accept() : new Socket(active.getAddress(), active.getPort())) {
						if (cmd.equals("STOR"))
							store(ss, d.getInputStream());
						else
							retrieve(ss, d.getOutputStream());
					}
					reply(out, "226 transfer complete");
				} else if (cmd.equals("QUIT")) {
					reply(out, "221 bye");
					return;
				} else {
					reply(out, "503 bad sequence of commands or not implemented");
				}
			}
		} catch (IOException | RuntimeException e) {
			// the client went away or sent something else
		} finally {
			try {
				if (pasv != null)
					pasv.close();
			} catch (IOException e) {
			}
		}
	}

	void store(TunnelServer.Session ss, InputStream in) throws IOException {
		CoDec_bytestream codec = new CoDec_bytestream();
		Disguiser rxd = ss.disguiser("uplink");
		codec.setRXDisguiser(rxd);
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			ss.decode(codec, rxd, buf, n);
	}

	void retrieve(TunnelServer.Session ss, OutputStream out) throws IOException {
		CoDec_bytestream codec = new CoDec_bytestream();
		Disguiser txd = ss.disguiser("downlink");
		codec.setTXDisguiser(txd);
		byte[] buf = new byte[65536];
		boolean rekey = txd != null && ss.secret != null;
		for (Frame f; (f = ss.down.poll()) != null; ) {
			try {
				if (rekey) {
					ss.rekey(codec, txd, buf, out);
					rekey = false;
				}
				out.write(buf, 0, codec.Server_encode(buf, f));
			} catch (IOException e) {
				ss.down.addFirst(f);
				throw e;
			}
		}
	}
}
