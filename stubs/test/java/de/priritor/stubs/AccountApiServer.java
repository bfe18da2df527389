// Stand-in of the account API server (YFAPI.API_URL): fetch_countries and create_account over HTTPS.
package de.priritor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the POST fields cmd and data (a JSON object) as YFAPI sends them and answers an HTML page
 * whose body is the JSON reply: {"result":"OK",...} or {"result":"ERROR","resultDetails":...}.
 * Accounts are kept in a Properties table (user name in lower case = password), in memory and,
 * when a file is given, also in that file (read at start, rewritten on each new account).
 */
public class AccountApiServer {
	final Properties accounts = new Properties();
	final File file;
	final HttpsServer server;

	public AccountApiServer(int port, File file) throws Exception {
		this.file = file;
		if (file != null && file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				accounts.load(in);
			}
		}
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(StandInHosts.serverContext()));
		server.createContext(StandInHosts.codeUrl("de.priritor.yf_android.YFAPI").getPath(), this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		JSONObject reply;
		try {
			reply = answer(form.get("cmd"), new JSONObject(form.getOrDefault("data", "{}")));
		} catch (JSONException e) {
			reply = error("bad data: " + e.getMessage());
		}
		byte[] page = ("<html><body>" + reply + "</body></html>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(200, page.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(page);
		}
	}

	JSONObject answer(String cmd, JSONObject data) throws JSONException, IOException {
		if ("fetch_countries".equals(cmd)) {
			if (!data.has("language"))
				return error("language missing");
			Locale lang = new Locale(data.getString("language"));
			JSONArray codes = new JSONArray(), names = new JSONArray();
			for (String code : Locale.getISOCountries()) {
				codes.put(code);
				names.put(new Locale("", code).getDisplayCountry(lang));
			}
			return new JSONObject().put("result", "OK").put("codes", codes).put("names", names);
		}
		if (!"create_account".equals(cmd))
			return error("unknown command " + cmd);
		String user = data.optString("username"), pass = data.optString("password");
		if (!user.matches("[-_a-zA-Z0-9]{2,}"))
			return error("user name must have at least 2 characters of a-z, A-Z, 0-9, - and _");
		if (pass.length() < 6)
			return error("password must have at least 6 characters");
		if (!data.optString("email").matches("[^\\s@]+@[^\\s@]+"))
			return error("e-mail address is not valid");
		if (!data.optBoolean("no_verification"))
			return error("no verification mail can be sent; set no_verification");
		synchronized (accounts) {
			// names are told apart without case, as the tunnel server compares them
			if (accounts.containsKey(user.toLowerCase()))
				return error("user name " + user + " is already taken");
			accounts.setProperty(user.toLowerCase(), pass);
			if (file != null) {
				try (OutputStream out = new FileOutputStream(file)) {
					accounts.store(out, "accounts of the account API stand-in: user name = password");
				}
			}
		}
		return new JSONObject().put("result", "OK");
	}

	static JSONObject error(String details) {
		return new JSONObject(Map.of("result", "ERROR", "resultDetails", details));
	}

	/** Arguments: [port (443)] [accounts file]. */
	public static void main(String[] args) throws Exception {
		new AccountApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 443, args.length > 1 ? new File(args[1]) : null);
		System.out.println("account API stand-in running; JVM settings for its clients: -Djdk.net.hosts.file="
				+ new File(StandInHosts.DIR, "hosts") + " -Djavax.net.ssl.trustStore=" + new File(StandInHosts.DIR, "trust.p12")
				+ " -Djavax.net.ssl.trustStorePassword=" + StandInHosts.PASS);
	}
}
