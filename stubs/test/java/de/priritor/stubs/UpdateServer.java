// Stand-in of the update download server (UpdateActivity.PREFIX_URL): serves the files of a folder over HTTPS.
package de.priritor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * GET &lt;prefix path&gt;NAME answers the file NAME of the folder (e.g. latest-android, the APK and
 * its .md5), 404 when there is no such file.
 */
public class UpdateServer {
	final File folder;
	final String prefix;
	final HttpsServer server;

	public UpdateServer(int port, File folder) throws Exception {
		this.folder = folder;
		prefix = StandInHosts.codeUrl("de.priritor.yf_android.UpdateActivity").getPath();
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(StandInHosts.serverContext()));
		server.createContext(prefix, this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(prefix.length());
		File f = new File(folder, name);
		if (name.contains("/") || !f.isFile()) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(200, f.length());
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(f.toPath(), out);
		}
	}

	/** Arguments: port folder. */
	public static void main(String[] args) throws Exception {
		new UpdateServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("update stand-in running; JVM settings for its clients: -Djdk.net.hosts.file="
				+ new File(StandInHosts.DIR, "hosts") + " -Djavax.net.ssl.trustStore=" + new File(StandInHosts.DIR, "trust.p12")
				+ " -Djavax.net.ssl.trustStorePassword=" + StandInHosts.PASS);
	}
}
