/*
 * Stand-in for the Blogger API v3 (https://blogger.googleapis.com/v3/...): blogs.listByUser("self"),
 * posts.insert and posts.update, in JSON (request bodies may come gzipped). Blogs and posts live in
 * its memory. The bearer token names the account (see the GoogleAuthUtil stand-in); an account
 * that was never given a blog has no Blogger profile and is answered 404.
 */
package standins;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.services.blogger.model.Blog;
import com.google.api.services.blogger.model.BlogList;
import com.google.api.services.blogger.model.Post;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class BloggerServer implements HttpHandler {

	private static final JsonFactory JSON = new JacksonFactory();
	/** Blogs by account. */
	private final Map<String, List<Blog>> blogs = new HashMap<String, List<Blog>>();
	/** Posts by blog id. */
	private final Map<String, List<Post>> posts = new HashMap<String, List<Post>>();
	private int lastId = 1000;

	/** A fresh, empty stand-in answering for blogger.googleapis.com from now on. */
	public static BloggerServer start() throws Exception {
		BloggerServer s = new BloggerServer();
		Hosts.serve("blogger.googleapis.com", s);
		return s;
	}

	/** The account named by the request's "Bearer token-<account>", or null. */
	static String account(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		return auth != null && auth.startsWith("Bearer token-") ? auth.substring(13) : null;
	}

	/** Gives account a blog; returns it (its id is new). */
	public synchronized Blog addBlog(String account, String name, String url) {
		Blog b = new Blog().setId("" + ++lastId).setName(name).setUrl(url);
		if (!blogs.containsKey(account))
			blogs.put(account, new ArrayList<Blog>());
		blogs.get(account).add(b);
		posts.put(b.getId(), new ArrayList<Post>());
		return b;
	}

	/** The posts of a blog as they stand. */
	public synchronized List<Post> posts(String blogId) {
		return new ArrayList<Post>(posts.get(blogId));
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		List<Blog> mine = blogs.get(account(ex));
		// "", "v3", "users"|"blogs", id, ["posts", [post id]]
		String[] path = ex.getRequestURI().getPath().split("/");
		String method = ex.getRequestMethod();
		// A missing or malformed token also gets 404 here; the real API answers 401.
		if (mine == null) {
			send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"User does not have a Blogger profile\"}}");
		} else if (method.equals("GET") && path.length == 5 && path[2].equals("users") && path[3].equals("self")
				&& path[4].equals("blogs")) {
			send(ex, 200, JSON.toString(new BlogList().setItems(mine)));
		} else if (path.length >= 5 && path[2].equals("blogs") && find(mine, path[3]) && path[4].equals("posts")) {
			List<Post> list = posts.get(path[3]);
			Post p = JSON.fromInputStream(body(ex), StandardCharsets.UTF_8, Post.class);
			p.setBlog(new Post.Blog().setId(path[3]));
			if (method.equals("POST") && path.length == 5) {
				// Echoes the body plus ids; the real API also fills in url and published.
				list.add(p.setId("" + ++lastId));
				send(ex, 200, JSON.toString(p));
			} else if (method.equals("PUT") && path.length == 6 && indexOf(list, path[5]) >= 0) {
				list.set(indexOf(list, path[5]), p.setId(path[5]));
				send(ex, 200, JSON.toString(p));
			} else {
				send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
			}
		} else {
			send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
		}
	}

	private static boolean find(List<Blog> blogs, String id) {
		for (Blog b : blogs)
			if (b.getId().equals(id))
				return true;
		return false;
	}

	private static int indexOf(List<Post> posts, String id) {
		for (int i = 0; i < posts.size(); i++)
			if (posts.get(i).getId().equals(id))
				return i;
		return -1;
	}

	private static InputStream body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		return "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in;
	}

	private static void send(HttpExchange ex, int code, String json) throws IOException {
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
