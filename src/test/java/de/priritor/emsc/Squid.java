package de.priritor.emsc;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Debian's squid (/usr/sbin/squid) as a child process on a free port of 127.0.0.1, offering one
 * proxy authentication scheme ("basic", "digest" or "ntlm") for one user; config, password file,
 * logs and pid file in a temp dir. access.log names per request the user, the request, the
 * User-Agent and the X-Extra header the proxy received. ftpPort is its FTP relay ("USER user@host:port"),
 * open to all.
 */
class Squid implements AutoCloseable {
	static final String LIB = "/usr/lib/squid/";
	final Path dir;
	final int port, ftpPort;
	final Process process;

	Squid(String scheme, String user, String password) throws Exception {
		dir = Files.createTempDirectory("squid");
		// squid started as root works as its cache_effective_user (default "proxy"): let it write here
		Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				ServerSocket f = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
			ftpPort = f.getLocalPort();
		}
		final String users = dir + "/users", auth;
		if (scheme.equals("basic")) {
			Process p = new ProcessBuilder("openssl", "passwd", "-apr1", password).start();
			String hash = new String(p.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).trim();
			if (p.waitFor() != 0)
				throw new IOException("openssl passwd failed");
			write("users", user + ':' + hash + '\n');
			auth = "auth_param basic program " + LIB + "basic_ncsa_auth " + users + "\nauth_param basic realm stand-in\n";
		}
		else if (scheme.equals("digest")) {
			write("users", user + ':' + password + '\n');
			auth = "auth_param digest program " + LIB + "digest_file_auth " + users + "\nauth_param digest realm stand-in\n";
		}
		else
			auth = "auth_param ntlm program " + LIB + "ntlm_fake_auth\n"; // takes any user and password
		write("squid.conf", "http_port 127.0.0.1:" + port + "\n" + auth
				+ "ftp_port 127.0.0.1:" + ftpPort + "\nacl ftp proto FTP\nhttp_access allow ftp\n"
				+ "acl authed proxy_auth REQUIRED\nhttp_access allow authed\nhttp_access deny all\n"
				+ "cache deny all\ncache_mem 1 MB\npinger_enable off\nshutdown_lifetime 0 seconds\n"
				+ "visible_hostname stand-in\ncoredump_dir " + dir + "\npid_filename " + dir + "/squid.pid\n"
				+ "cache_log " + dir + "/cache.log\ncache_store_log none\n"
				+ "logformat seen %un %rm %ru \"%{User-Agent}>h\" \"%{X-Extra}>h\" %>Hs\n"
				+ "access_log stdio:" + dir + "/access.log seen\n");
		process = new ProcessBuilder("/usr/sbin/squid", "-N", "-f", dir + "/squid.conf")
				.redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		for (long end = System.nanoTime() + 60_000_000_000L; ; Thread.sleep(200)) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			}
			catch (IOException e) {
				if (!process.isAlive() || System.nanoTime() > end) {
					process.destroy();
					throw new IOException("squid did not start: " + read("out.txt") + read("cache.log"), e);
				}
			}
		}
	}

	void write(String name, String text) throws IOException {
		Files.write(dir.resolve(name), text.getBytes(StandardCharsets.US_ASCII));
	}

	String read(String name) throws IOException {
		final File f = dir.resolve(name).toFile();
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1) : "";
	}

	/** The access log so far (squid writes it unbuffered). */
	String accessLog() {
		try {
			return read("access.log");
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor();
		for (File f : dir.toFile().listFiles())
			f.delete();
		dir.toFile().delete();
	}
}
