/*
 * Stand-in video service: answers for gdata.youtube.com (YouTube's v2 JSON search feed), vimeo.com
 * (Vimeo's simple API, a user's videos as JSON) and the thumbnail hosts i.ytimg.com and
 * i.vimeocdn.com, from a catalogue of videos kept in memory. Each thumbnail is a small JPEG of one
 * colour, made from the video's id.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoService {

	/** A video of the catalogue; user is null for a YouTube video. */
	private static class Clip {
		String user, id, title, desc;
	}

	private static final List<Clip> CATALOGUE = new CopyOnWriteArrayList<Clip>();

	/** Empties the catalogue and answers for the video hosts. */
	public static void start() throws Exception {
		CATALOGUE.clear();
		Hosts.serve("gdata.youtube.com", VideoService::search);
		Hosts.serve("vimeo.com", VideoService::userVideos);
		Hosts.serve("i.ytimg.com", VideoService::thumbnail);
		Hosts.serve("i.vimeocdn.com", VideoService::thumbnail);
	}

	/** Adds a video: a Vimeo one of user, or a YouTube one when user is null. */
	public static void add(String user, String id, String title, String desc) {
		Clip c = new Clip();
		c.user = user;
		c.id = id;
		c.title = title;
		c.desc = desc;
		CATALOGUE.add(c);
	}

	/** /feeds/api/videos?q=..&alt=json: the YouTube videos whose title or description holds every keyword. */
	private static void search(HttpExchange ex) throws IOException {
		String q = null;
		String query = ex.getRequestURI().getRawQuery();
		for (String p : query == null ? new String[0] : query.split("&"))
			if (p.startsWith("q="))
				q = URLDecoder.decode(p.substring(2), "UTF-8");
		if (!ex.getRequestURI().getPath().equals("/feeds/api/videos") || q == null) {
			ex.sendResponseHeaders(400, -1);
			return;
		}
		try {
			JSONArray entries = new JSONArray();
			// Every match is returned; the real feed pages them, 25 by default.
			for (Clip c : CATALOGUE) {
				String text = (c.title + " " + c.desc).toLowerCase(Locale.ROOT);
				boolean all = c.user == null;
				for (String word : q.toLowerCase(Locale.ROOT).split("\\s+"))
					all &= text.contains(word);
				if (!all)
					continue;
				JSONObject thumb = new JSONObject().put("url", "https://i.ytimg.com/vi/" + c.id + "/default.jpg")
						.put("width", 120).put("height", 90).put("yt$name", "default");
				JSONObject media = new JSONObject()
						.put("media$description", new JSONObject().put("$t", c.desc).put("type", "plain"))
						.put("media$thumbnail", new JSONArray().put(thumb))
						.put("yt$videoid", new JSONObject().put("$t", c.id));
				entries.put(new JSONObject().put("title", new JSONObject().put("$t", c.title))
						.put("media$group", media));
			}
			JSONObject feed = new JSONObject().put("openSearch$totalResults", new JSONObject().put("$t", entries.length()));
			// As the real feed, no entry member at all when nothing matches.
			if (entries.length() > 0)
				feed.put("entry", entries);
			send(ex, "application/json", new JSONObject().put("version", "1.0").put("feed", feed).toString().getBytes("UTF-8"));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** /api/v2/USER/videos.json: the user's Vimeo videos; an unknown user is a 404. */
	private static void userVideos(HttpExchange ex) throws IOException {
		Matcher m = Pattern.compile("/api/v2/([^/]+)/videos\\.json").matcher(ex.getRequestURI().getPath());
		try {
			JSONArray list = new JSONArray();
			// All at once; Vimeo's simple API gives 20 per page.
			for (Clip c : CATALOGUE)
				if (m.matches() && m.group(1).equals(c.user))
					list.put(new JSONObject().put("id", Long.parseLong(c.id)).put("title", c.title)
							.put("description", c.desc).put("url", "https://vimeo.com/" + c.id)
							.put("thumbnail_medium", "https://i.vimeocdn.com/video/" + c.id + "_200x150.jpg"));
			// Also for a known user with no videos; Vimeo answers an empty array.
			if (list.length() == 0) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			send(ex, "application/json", list.toString().getBytes("UTF-8"));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** /vi/ID/default.jpg (YouTube) or /video/ID_200x150.jpg (Vimeo): a JPEG in the video's colour. */
	private static void thumbnail(HttpExchange ex) throws IOException {
		Matcher m = Pattern.compile("/vi/([^/]+)/default\\.jpg|/video/(\\d+)_200x150\\.jpg").matcher(ex.getRequestURI().getPath());
		String id = !m.matches() ? null : m.group(1) != null ? m.group(1) : m.group(2);
		boolean vimeo = ex.getRequestHeaders().getFirst("Host").startsWith("i.vimeocdn.com");
		for (Clip c : CATALOGUE) {
			if (c.id.equals(id) && (c.user != null) == vimeo) {
				BufferedImage img = new BufferedImage(vimeo ? 200 : 120, vimeo ? 150 : 90, BufferedImage.TYPE_INT_RGB);
				for (int x = 0; x < img.getWidth(); x++)
					for (int y = 0; y < img.getHeight(); y++)
						img.setRGB(x, y, id.hashCode());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(img, "jpg", out);
				send(ex, "image/jpeg", out.toByteArray());
				return;
			}
		}
		ex.sendResponseHeaders(404, -1);
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
	}
}
