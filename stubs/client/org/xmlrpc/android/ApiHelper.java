/*
 * Stand-in for the android-xmlrpc library (org.xmlrpc.android): fetches a blog's pages over HTTP
 * and reads the XML-RPC endpoint out of its RSD document.
 */
package org.xmlrpc.android;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

public class ApiHelper {

	/**
	 * The apiLink of the RSD document's "WordPress" api, else of its first api; null when the
	 * document can't be read or names none.
	 */
	public static String getXMLRPCUrl(String rsdUrl) {
		InputStream in = getResponseStream(rsdUrl);
		if (in == null)
			return null;
		String first = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e == XmlPullParser.START_TAG && parser.getName().equals("api")) {
					String link = parser.getAttributeValue(null, "apiLink");
					if ("WordPress".equals(parser.getAttributeValue(null, "name")))
						return link;
					if (first == null)
						first = link;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		return first;
	}

	/** The page's text, or null when it can't be had. */
	public static String getResponse(String url) {
		InputStream in = getResponseStream(url);
		if (in == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The page's body, or null on an error status or a failed connection. */
	public static InputStream getResponseStream(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			return conn.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
