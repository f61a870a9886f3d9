/*
 * Sends one hand-built multipart POST and parses the reply as a JSON object. Text parts come first
 * in the map's iteration order, then the single file part with its bytes, then the closing
 * boundary. The output stream is closed before the response is read, which completes the request.
 */
package com.zalsatia.evaluation.utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * A multipart/form-data POST: every parameter as a text part and one file part.
 */
public class SocketHttpRequester {
	private static final String BOUNDARY = "---------7d4a6d158c9";

	public static JSONObject post(String path, Map<String, String> params,
			FormFile file) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path)
				.openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + BOUNDARY);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// A null value is left out of the body entirely rather than sent as an empty part.
			if (entry.getValue() == null) {
				continue;
			}
			// Keys and values go in unescaped as UTF-8. Each part is a boundary line, a header, a
			// blank line, the value and a CRLF.
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
					+ entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
		}
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
				+ file.getParameterName() + "\"; filename=\""
				+ file.getFile().getName() + "\"\r\nContent-Type: "
				+ file.getContentType() + "\r\n\r\n")
				.getBytes(StandardCharsets.UTF_8));
		// The whole file is read into memory at once.
		out.write(Files.readAllBytes(file.getFile().toPath()));
		// The CRLF before the closing delimiter ends the file content, and the trailing -- marks
		// the last part.
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		out.close();
		// An error status makes HttpURLConnection.getInputStream throw, so the caller gets an
		// IOException instead of a JSON object. A reply that is not JSON throws JSONException.
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies the response in 4 KB reads until the end of the stream.
		for (int n; (n = in.read(buffer)) != -1;) {
			body.write(buffer, 0, n);
		}
		in.close();
		return new JSONObject(body.toString("UTF-8"));
	}
}
