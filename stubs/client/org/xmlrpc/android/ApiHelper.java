package org.xmlrpc.android;

import java.io.InputStream;

// SKELETON: to be written (WordPress helper)
public class ApiHelper {
	public static String getXMLRPCUrl(String rsdUrl) {
		return null;
	}

	public static String getResponse(String url) {
		return null;
	}

	public static InputStream getResponseStream(String url) {
		return null;
	}
}
