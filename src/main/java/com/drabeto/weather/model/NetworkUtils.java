/*
 * Fetches a URL with an HTTP GET and returns the body as text, or null on any failure.
 * performGetRequest asks for gzip, picks a Content-Type from the weather provider stored in Prefs,
 * and reads the body only when the status is 200. Every exception is logged and swallowed, and the
 * finally block closes the reader, the stream and the connection whatever the outcome.
 */
package com.drabeto.weather.model;

import android.os.Build;
import android.util.Log;

import com.drabeto.weather.controller.Prefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * To perform network related operations.
 */
public final class NetworkUtils {

	public static String performGetRequest(final String url) {
		StringBuilder sb = null;
		URL address;
		HttpURLConnection conn = null;
		InputStream is = null;
		BufferedReader br = null;

		try {
			// On API levels below 8, turns off HTTP keep-alive for the whole process, not just
			// this request.
			if (Integer.parseInt(Build.VERSION.SDK) < 8) {
				System.setProperty("http.keepAlive", "false");
			}

			address = new URL(url);
			conn = (HttpURLConnection) address.openConnection();
			// A read stalled for 3 s fails, while connecting may take up to 13 s.
			conn.setReadTimeout(3000);
			conn.setAllowUserInteraction(false);
			conn.setInstanceFollowRedirects(true);
			conn.setConnectTimeout(13000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setDefaultUseCaches(true);

			// set the content type
			if (Prefs.getInstance().getWeatherProvider().equals("MyWeather2.com")) {
				conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			} else if (Prefs.getInstance().getWeatherProvider().equals("Foreca")) {
				conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			}

			// Any other status is logged and the method falls through to return null.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				try {
					final String ce = conn.getContentEncoding();

					is = conn.getInputStream();

					// The body is unzipped only when the server declares a gzip content encoding;
					// otherwise the raw stream is read.
					if (ce != null && ce.indexOf("gzip") != -1) {
						is = new GZIPInputStream(is);
					}

					br = new BufferedReader(new InputStreamReader(is), 8192);
					sb = new StringBuilder();
					String line;

					// Each line gets a trailing "\n", so "\r\n" separators become "\n" and the
					// result always ends with a newline.
					while ((line = br.readLine()) != null) {
						sb.append(line + "\n");
					}

					return sb.toString();
				} catch (final Exception e) {
					Log.e("performGetRequest", "Exception " + e.toString(), e);
				}
			} else {
				Log.e("ResponseCode", String.valueOf(conn.getResponseCode()));
			}
		} catch (final MalformedURLException me) {
			Log.e("performGetRequest", "MalformedURLException " + me.toString(), me);
		} catch (final IOException ie) {
			Log.e("performGetRequest", "IOException " + ie.toString(), ie);
		} catch (final Exception e) {
			Log.e("performGetRequest", "Exception " + e.toString(), e);
		} finally {
			// Closing the reader also closes the stream it wraps, and an error while closing is
			// ignored so it cannot replace the result.
			try {
				if (br != null) {
					br.close();
				}
				if (is != null) {
					is.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (final Exception e) {
				// ignore
			}
		}
		return null;
	}

}
