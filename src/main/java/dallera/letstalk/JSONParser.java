/*
 * Opens an HTTP connection to the URL, reads the whole response body into memory in 4096-byte
 * chunks, decodes it as UTF-8 and parses it as one JSON object, disconnecting even when reading or
 * parsing throws.
 */
package dallera.letstalk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/** Fetches a URL with HTTP GET and parses the body as a JSON object. */
public class JSONParser {

	public JSONObject getDataFromUrl(String url) throws IOException, JSONException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				body.write(buf, 0, n);
			}
			return new JSONObject(body.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}
}
