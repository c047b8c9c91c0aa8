package com.zalbefen.web;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the album titles of an account's Picasa album feed with a bearer token. fetchAlbumList
 * runs on the calling thread.
 */
public class AlbumList {
	private static final String FEED_URL = "https://picasaweb.google.com/data/feed/api/user/";
	private String token;
	private String account;
	private ArrayList<String> names = new ArrayList<String>();

	public AlbumList(String token, String account) {
		this.token = token;
		this.account = account;
	}

	/**
	 * Returns false when the feed can't be read or parsed; the error is logged and the names are
	 * left empty.
	 */
	public boolean fetchAlbumList() {
		// Cleared first so that a failed fetch never leaves names from an earlier call.
		names.clear();
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(FEED_URL + account).openConnection();
			con.setRequestProperty("Authorization", "Bearer " + token);
			// GData-Version 2 selects the feed format that the parsing below reads.
			con.setRequestProperty("GData-Version", "2");
			// Any non-200 answer gives false with the names empty; a token the server rejects is
			// one such answer.
			if(con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(con.getInputStream());
			// getElementsByTagName walks the whole document in order, so the names keep the feed's
			// order.
			NodeList entries = doc.getElementsByTagName("entry");
			for(int i = 0; i < entries.getLength(); i++) {
				Element entry = (Element) entries.item(i);
				// Only the first title under each entry is taken. An entry without one throws, and
				// the whole fetch then gives false.
				names.add(entry.getElementsByTagName("title").item(0).getTextContent());
			}
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			names.clear();
			return false;
		}
	}

	public CharSequence[] getAlbumNames() {
		return names.toArray(new CharSequence[names.size()]);
	}
}
