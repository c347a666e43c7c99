/*
 * Posts a form-encoded UTF-8 body to a URL on AsyncTask's background thread and returns the
 * response body, which BaseAsyncTask passes to its listener. Any I/O failure, including an
 * unsupported charset name, is logged and yields null.
 */
package me.sface.doh.pilatessandiego;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/* params: the server's address, then the form body to post to it */
public class TokenAsyncTask extends BaseAsyncTask {

	@Override
	protected String doInBackground(String... params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream os = conn.getOutputStream()) {
				os.write(params[1].getBytes("UTF-8"));
			}
			StringBuilder output = new StringBuilder();
			// HttpURLConnection's getInputStream throws IOException for an error status such as
			// 404, so such replies also end as null. readLine drops line breaks, so a reply of
			// several lines comes back joined into one.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
				String line;
				while ((line = reader.readLine()) != null) output.append(line);
			}
			return output.toString();
		} catch (IOException e) {
			Log.e("YGYG", "token post failed: " + e.getMessage());
			return null;
		}
	}
}
