/*
 * Sends one named command with JSON arguments to a fixed HTTP endpoint and hands the parsed JSON
 * reply to a callback. sendCommand form-encodes the command name and the argument JSON as the
 * fields cmd and data and posts them with the shared client. Its response handler reads the whole
 * body, cuts out the text between the body tags and parses that as a JSON object. Failures at the
 * network, HTML or JSON stage all end in receiveBadReply, and a null receiver is allowed
 * throughout.
 */
package de.priritor.yf_android;

import de.priritor.ByteBuffer;
import de.priritor.utils.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class YFAPI {
	
	public interface ReplyReceiver {
		void receiveReply(JSONObject reply);
		void receiveBadReply();
	}

	static final String API_URL = "https://www.api-host.example/api.php";
	
	boolean DEBUG = false;

	final HttpParams httpParams = new BasicHttpParams();
	final HttpClient httpClient = new DefaultHttpClient(httpParams);
	/**
	 * One request object serves all calls; each sendCommand replaces its entity before executing
	 * it.
	 */
	final HttpPost httpPost = new HttpPost(API_URL);

	public void sendCommand(String commandName, JSONObject arguments, final ReplyReceiver receiver) {
		String data = arguments.toString();
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();

		nvps.add(new BasicNameValuePair("cmd", commandName));
		nvps.add(new BasicNameValuePair("data", data));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e1) {
		}

		try {
			if (DEBUG)
				System.out.println("sending request");
			
			// execute with a ResponseHandler blocks until the handler has run, so the receiver is
			// called on the caller's thread before sendCommand returns.
			httpClient.execute(httpPost, new ResponseHandler<Object>() {
				@Override
				public Object handleResponse(HttpResponse response) throws IOException {
					
					if (DEBUG)
						System.out.println("received reply");
					
					InputStream instr = response.getEntity().getContent();
					int n;
					ByteBuffer buf = new ByteBuffer(256);
					byte[] b = new byte[1024];
					for (;;) {
						n = instr.read(b);
						if (DEBUG)
							System.out.println("read " + n + " bytes");
						// InputStream.read returns -1 at end of stream, which ends the loop.
						if (n <= 0)
							break;
						buf.append(b, 0, n);
					}
					instr.close();

					// Both .* parts are greedy with DOTALL, so the capture runs from the last
					// <body> to the last </body> after it; for <html><body>{"ok":1}</body></html>
					// group 1 is {"ok":1}.
					Pattern bodyPattern = Pattern.compile(".*<body>(.*)</body>.*", Pattern.DOTALL);
					String page = new String(buf.getBytes(), Charsets.UTF_8);
					Matcher bodyMatcher = bodyPattern.matcher(page);
					if (!bodyMatcher.matches()) {
						if (DEBUG)
							System.out.println("body not found: " + page);
						if (receiver != null)
							receiver.receiveBadReply();
						return null;
					}
					String jsonStr = bodyMatcher.group(1);

					if (DEBUG)
						System.out.println("reply: " + jsonStr);

					try {
						JSONObject jsonObj = new JSONObject(jsonStr);
						if (receiver != null)
							receiver.receiveReply(jsonObj);
					} catch (JSONException e2) {
						if (receiver != null)
							receiver.receiveBadReply();
					}

					return null;
				}
			});
		} catch (IOException e3) {
			if (receiver != null)
				receiver.receiveBadReply();
		}
	}

}
