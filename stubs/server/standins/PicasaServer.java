/*
 * Stand-in for Picasa Web Albums (https://picasaweb.google.com/data/...): an account's album feed
 * (user/default is the token's account) and photo upload into one of its albums or the default
 * one, in Atom XML. Albums and photos live in its memory; the bearer token names the account. An
 * uploaded photo is served back at the media:content URL of the upload's answer.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PicasaServer implements HttpHandler {

	private static final String FEED = "<feed xmlns=\"http://www.w3.org/2005/Atom\""
			+ " xmlns:gphoto=\"http://schemas.google.com/photos/2007\" xmlns:media=\"http://search.yahoo.com/mrss/\">";

	/** An uploaded photo: its album ("default" for the default album), type and bytes. */
	public static class Photo {
		public String account, albumId, type;
		public byte[] bytes;
	}

	/** Album titles by id, by account. */
	private final Map<String, Map<String, String>> albums = new HashMap<String, Map<String, String>>();
	private final List<Photo> photos = new ArrayList<Photo>();
	private int lastId = 5000;

	/** A fresh, empty stand-in answering for picasaweb.google.com from now on. */
	public static PicasaServer start() throws Exception {
		PicasaServer s = new PicasaServer();
		Hosts.serve("picasaweb.google.com", s);
		return s;
	}

	/** Gives account an album titled title; returns its new id. */
	public synchronized String addAlbum(String account, String title) {
		if (!albums.containsKey(account))
			albums.put(account, new LinkedHashMap<String, String>());
		String id = "" + ++lastId;
		albums.get(account).put(id, title);
		return id;
	}

	/** The photos uploaded so far, oldest first. */
	public synchronized List<Photo> photos() {
		return new ArrayList<Photo>(photos);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		// "", "data", "feed", "api", "user", user, ["albumid", album id]  or  "", "data", "media", n
		String[] path = ex.getRequestURI().getPath().split("/");
		String account = BloggerServer.account(ex);
		if (path.length == 4 && path[2].equals("media")) {
			Photo p = photos.get(Integer.parseInt(path[3]));
			ex.getResponseHeaders().set("Content-Type", p.type);
			send(ex, 200, p.bytes);
			return;
		}
		if (account == null || path.length < 6 || !path[4].equals("user")) {
			send(ex, 401, "Token invalid".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// Another user's albums all show, as none has an access level; the real feed lists only
		// public ones.
		String user = path[5].equals("default") ? account : path[5];
		Map<String, String> mine = albums.containsKey(user) ? albums.get(user) : new LinkedHashMap<String, String>();
		if (ex.getRequestMethod().equals("GET") && path.length == 6) {
			// Entries hold only id and title; the real feed has many more elements.
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(FEED);
			for (Map.Entry<String, String> a : mine.entrySet())
				sb.append("<entry><gphoto:id>").append(a.getKey()).append("</gphoto:id><title>")
						.append(escape(a.getValue())).append("</title></entry>");
			xml(ex, 200, sb.append("</feed>").toString());
		} else if (ex.getRequestMethod().equals("POST") && path.length == 8 && user.equals(account)
				&& (path[7].equals("default") || mine.containsKey(path[7]))) {
			Photo p = new Photo();
			p.account = account;
			p.albumId = path[7];
			p.type = ex.getRequestHeaders().getFirst("Content-Type");
			p.bytes = ex.getRequestBody().readAllBytes();
			photos.add(p);
			String url = "https://picasaweb.google.com/data/media/" + (photos.size() - 1);
			xml(ex, 201, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + FEED.replace("<feed", "<entry")
					+ "<gphoto:albumid>" + p.albumId + "</gphoto:albumid><media:group><media:content url=\"" + url
					+ "\" type=\"" + p.type + "\" medium=\"image\"/></media:group></entry>");
		} else {
			send(ex, 404, "No such album".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void xml(HttpExchange ex, int code, String xml) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/atom+xml; charset=UTF-8");
		send(ex, code, xml.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, byte[] b) throws IOException {
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
