package com.zalbefen.web;

import com.zalbefen.models.Blog;
import com.zalbefen.models.IdName;
import com.zalbefen.models.Video;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlrpc.android.XMLRPCClient;

public class WebAccess {

	/**
	 * Searches YouTube for keywords through its JSON feed; null on failure. A video's URL is the
	 * watch URL without scheme, www.youtube.com/watch?v=ID, which formatBlogElements makes the
	 * embed URL.
	 */
	public static ArrayList<Video> searchYoutubeVideo(String keywords) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL("https://gdata.youtube.com/feeds/api/videos?alt=json&v=2&q="
					+ URLEncoder.encode(keywords, "UTF-8")).openConnection();
			// The \A delimiter makes next() return the whole stream as one token. An empty body
			// throws, which gives null.
			String json = new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A").next();
			// The feed has no entry member when nothing matches.
			JSONArray entries = new JSONObject(json).getJSONObject("feed").optJSONArray("entry");
			ArrayList<Video> list = new ArrayList<Video>();
			// A null entries yields an empty list, so "no match" stays distinct from a failure
			// (null).
			for (int i = 0; entries != null && i < entries.length(); i++) {
				JSONObject e = entries.getJSONObject(i);
				JSONObject media = e.getJSONObject("media$group");
				Video v = new Video();
				v.setTitle(e.getJSONObject("title").getString("$t"));
				v.setDesc(media.getJSONObject("media$description").getString("$t"));
				// The first listed thumbnail is used. An entry without one throws and fails the
				// whole search.
				v.setImage(media.getJSONArray("media$thumbnail").getJSONObject(0).getString("url"));
				v.setUrl("www.youtube.com/watch?v=" + media.getJSONObject("yt$videoid").getString("$t"));
				list.add(v);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Lists the videos of a Vimeo user through Vimeo's simple API; null on failure, an unknown
	 * user included. A video's URL is its player URL, which formatBlogElements embeds.
	 */
	public static ArrayList<Video> searchVimeoVideo(String userId) {
		try {
			// The user id is URL-encoded, so a slash in it can't add a path segment.
			HttpURLConnection con = (HttpURLConnection) new URL("https://vimeo.com/api/v2/"
					+ URLEncoder.encode(userId, "UTF-8") + "/videos.json").openConnection();
			JSONArray arr = new JSONArray(new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A").next());
			ArrayList<Video> list = new ArrayList<Video>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				Video v = new Video();
				v.setTitle(o.getString("title"));
				v.setDesc(o.getString("description"));
				v.setImage(o.getString("thumbnail_medium"));
				v.setUrl("https://player.vimeo.com/video/" + o.getLong("id"));
				list.add(v);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The blog's categories by wp.getCategories (id = categoryId, name = categoryName); null on
	 * failure.
	 */
	public static ArrayList<IdName> loadBlogCategories(Blog b) {
		try {
			XMLRPCClient client = new XMLRPCClient(b.getXmlrpcUrl(), b.getUsername(), b.getPassword());
			// The XML-RPC array arrives as Object[] of struct maps. Any other shape throws, giving
			// null.
			Object[] res = (Object[]) client.call("wp.getCategories",
					new Object[] { b.getBlogId(), b.getUsername(), b.getPassword() });
			ArrayList<IdName> list = new ArrayList<IdName>();
			for (Object o : res) {
				Map<?, ?> m = (Map<?, ?>) o;
				IdName c = new IdName();
				// Concatenation accepts a numeric or text id alike. A missing key becomes the text
				// "null" instead of failing.
				c.setId("" + m.get("categoryId"));
				c.setName("" + m.get("categoryName"));
				list.add(c);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
