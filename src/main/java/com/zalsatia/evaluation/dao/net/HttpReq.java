/*
 * Sends a POST with a form body and returns the response stream, or null for any status other than
 * 200; the caller reads and closes that stream, as BaseProtocol.parserJson does.
 */
package com.zalsatia.evaluation.dao.net;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A form-encoded (UTF-8) POST; a null value is sent as an empty field.
 */
public class HttpReq {

	public static InputStream sendPOSTRequest(String path,
			Map<String, String> params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// The '&' goes before every pair except the first, so two params give a=1&b=2.
			if (body.length() > 0) {
				body.append('&');
			}
			String value = entry.getValue() == null ? "" : entry.getValue();
			// Keys are appended as given; only the values are URL-encoded.
			body.append(entry.getKey()).append('=')
					.append(URLEncoder.encode(value, "UTF-8"));
		}
		byte[] data = body.toString().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(path)
				.openConnection();
		// Only the connection wait is limited to 10 seconds; no read timeout is set here.
		conn.setConnectTimeout(10000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(data);
		out.close();
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			return conn.getInputStream();
		}
		return null;
	}
}
