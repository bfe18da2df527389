// Stand-in setup: points the hosts of the code's web URLs at this machine and makes the stand-ins' TLS material.
package de.priritor.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The host names are read at run time from the https URL constants in the class files of
 * YFAPI (account API) and UpdateActivity (update download). Files go to &lt;build dir&gt;/stand-in:
 * "hosts" (those names and localhost -> 127.0.0.1, for -Djdk.net.hosts.file), "server.p12"
 * (self-signed key naming the hosts) and "trust.p12" (its certificate, for
 * -Djavax.net.ssl.trustStore); both stores have the password PASS.
 */
public final class StandInHosts {
	public static final String PASS = "stand-in";
	public static final File DIR = new File(buildDir(), "stand-in");

	/** Writes the files (the key stores only once) and sets the JVM's settings to them. */
	public static synchronized void setUp() throws Exception {
		URI api = codeUrl("de.priritor.yf_android.YFAPI"), upd = codeUrl("de.priritor.yf_android.UpdateActivity");
		DIR.mkdirs();
		File ks = new File(DIR, "server.p12"), ts = new File(DIR, "trust.p12");
		// the lock keeps stand-ins started at the same time from making two keys
		try (FileChannel lock = FileChannel.open(new File(DIR, "lock").toPath(), StandardOpenOption.CREATE,
				StandardOpenOption.WRITE); FileLock l = lock.lock()) {
			Files.write(new File(DIR, "hosts").toPath(), ("127.0.0.1 " + api.getHost() + " " + upd.getHost()
					+ " localhost\n").getBytes(StandardCharsets.US_ASCII));
			if (!ts.exists())
				makeStores(api, upd, ks, ts);
		}
		System.setProperty("jdk.net.hosts.file", new File(DIR, "hosts").getPath());
		System.setProperty("javax.net.ssl.trustStore", ts.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASS);
	}

	static void makeStores(URI api, URI upd, File ks, File ts) throws Exception {
		ks.delete();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=stand-in", "-ext", "san=dns:" + api.getHost() + ",dns:" + upd.getHost()
				+ ",dns:localhost,ip:127.0.0.1", "-keystore", ks.getPath(), "-storetype", "PKCS12",
				"-storepass", PASS, "-keypass", PASS).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IllegalStateException("keytool failed");
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("stand-in", load(ks).getCertificate("stand-in"));
		try (FileOutputStream out = new FileOutputStream(ts)) {
			trust.store(out, PASS.toCharArray());
		}
	}

	/**
	 * The shortest https URL among the constants of the named class of the app (javac also stores
	 * constants made by joining it with other constants).
	 */
	public static URI codeUrl(String className) throws Exception {
		try (InputStream in = StandInHosts.class.getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class")) {
			Matcher m = Pattern.compile("https://[-.a-zA-Z0-9]+/[-./a-zA-Z0-9]*")
					.matcher(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
			String url = null;
			while (m.find())
				if (url == null || m.group().length() < url.length())
					url = m.group();
			return new URI(url);
		}
	}

	/** Server side TLS with the stand-ins' key. */
	public static SSLContext serverContext() throws Exception {
		setUp();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(new File(DIR, "server.p12")), PASS.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	static KeyStore load(File f) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(f)) {
			ks.load(in, PASS.toCharArray());
		}
		return ks;
	}

	/** The build folder: the parent of the test-classes folder this class was loaded from. */
	static File buildDir() {
		try {
			File f = new File(StandInHosts.class.getResource("StandInHosts.class").toURI());
			return f.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		setUp();
	}
}
