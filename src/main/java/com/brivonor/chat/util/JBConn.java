/*
 * Sends form-encoded POST requests and parses the reply as JSON. Every URL first goes through
 * serverUrl, so the "chat.server" system property can redirect all requests to another host.
 * readBody is shared with JBfunction.multipost.
 */
package com.brivonor.chat.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * Form POSTs to the chat server.
 */
public class JBConn {

	/**
	 * Points the URL at the server named by the system property "chat.server"
	 * (its scheme://host[:port] replaces the URL's); unset, the URL stays as written.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty("chat.server");
		if (server == null || server.equals("")) {
			return url;
		}
		// Only the leading scheme and authority are matched, so the path and query stay.
		// quoteReplacement keeps any $ or \ in the property literal.
		return url.replaceFirst("^[a-zA-Z]+://[^/]+", Matcher.quoteReplacement(server));
	}

	/** Reads the whole reply body as UTF-8. */
	static String readBody(HttpURLConnection conn) throws java.io.IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			// Every line, the last one included, gets a "\n", so the result ends with a newline
			// even when the reply did not.
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}

	/**
	 * POSTs the params UTF-8 form-encoded; returns the JSON reply, or null on any failure.
	 */
	public static JSONObject httpRequest(String url, HashMap<String, String> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Example: {a=1, b=x y} encodes to "a=1&b=x+y", with HashMap order deciding the
				// field order. A null key or value fails the encode, and the method then returns
				// null.
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			byte[] data = body.toString().getBytes("UTF-8");

			conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The fixed length comes from the encoded bytes rather than the characters, so it
			// matches multibyte text and lets the body stream without buffering.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();

			// A body that is not a JSON object throws here and also ends as null, the same as a
			// network error.
			return new JSONObject(readBody(conn));
		} catch (Exception e) {
			JBlog.e("httpRequest " + url + " : " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
