/*
 * Stand-in for a WordPress site, for the tests and for a try by hand: an HTTP server on localhost
 * serving the home page (and each blog's page) with the RSD EditURI link, the RSD document, the
 * uploaded files, and the XML-RPC endpoint /xmlrpc.php with the methods the app calls (Apache
 * XML-RPC reads and writes the messages). Users, blogs, categories, posts and files are kept in
 * memory; a wrong password is fault 403.
 * By hand: java standins.WordPressSite [port [user password]] (a free port and demo/demo when left
 * out) starts one with a blog "Demo blog" (categories News, Travel) for that user.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcErrorLogger;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

public class WordPressSite {

	/**
	 * system.listMethods answers with just these seven names, unlike WordPress, which lists the
	 * whole XML-RPC API it serves.
	 */
	private static final String[] METHODS = { "system.listMethods", "wp.getUsersBlogs", "wp.getCategories",
			"wp.uploadFile", "metaWeblog.newMediaObject", "metaWeblog.newPost", "metaWeblog.editPost" };

	/** A blog of the site: its owner, categories, and posts (post id -> the struct last sent). */
	public static class SiteBlog {
		public String id, name, url, owner;
		public final List<String> categories = new ArrayList<String>();
		public final Map<String, Map<?, ?>> posts = new LinkedHashMap<String, Map<?, ?>>();
	}

	/** The home page's URL, "http://localhost:PORT/". */
	public final String url;
	public final List<SiteBlog> blogs = new ArrayList<SiteBlog>();
	private final Map<String, String> users = new HashMap<String, String>();
	/** Uploaded files by their path: the struct sent (name, type, bits). */
	private final Map<String, Map<?, ?>> files = new HashMap<String, Map<?, ?>>();
	private final XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
	};
	private final HttpServer server;
	private int lastId;

	/** Starts the site on port (0: a free one). */
	public WordPressSite(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		url = "http://localhost:" + server.getAddress().getPort() + "/";
		rpc.setHandlerMapping(name -> request -> answer(name, request));
		rpc.setErrorLogger(new XmlRpcErrorLogger() {
			public void log(String message, Throwable t) {
				// A fault is the site's answer, not its error.
				if (!(t instanceof XmlRpcException))
					super.log(message, t);
			}
		});
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds a blog for user, who signs in with password from now on. */
	public synchronized SiteBlog addBlog(String user, String password, String name, String... categories) {
		users.put(user, password);
		SiteBlog b = new SiteBlog();
		b.id = "" + ++lastId;
		b.name = name;
		b.url = url + "blog" + b.id + "/";
		b.owner = user;
		b.categories.addAll(Arrays.asList(categories));
		blogs.add(b);
		return b;
	}

	private synchronized void handle(final HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.equals("/xmlrpc.php") && ex.getRequestMethod().equals("POST")) {
				XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
				config.setEncoding("UTF-8");
				rpc.execute(config, new ServerStreamConnection() {
					public InputStream newInputStream() {
						return ex.getRequestBody();
					}

					public OutputStream newOutputStream() throws IOException {
						ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
						ex.sendResponseHeaders(200, 0);
						return ex.getResponseBody();
					}

					public void close() {
					}
				});
			} else if (path.equals("/xmlrpc.php") && "rsd".equals(ex.getRequestURI().getQuery())) {
				String api = "<api name=\"%s\" blogID=\"\" preferred=\"%s\" apiLink=\"" + url + "xmlrpc.php\" />";
				send(ex, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
						+ "<rsd version=\"1.0\" xmlns=\"http://archipelago.phrasewise.com/rsd\"><service>"
						+ "<engineName>WordPress</engineName><homePageLink>" + url + "</homePageLink><apis>"
						+ String.format(api, "WordPress", "true") + String.format(api, "MetaWeblog", "false")
						+ "</apis></service></rsd>").getBytes("UTF-8"));
			} else if (files.containsKey(path)) {
				send(ex, (String) files.get(path).get("type"), (byte[]) files.get(path).get("bits"));
			} else if (path.equals("/") || blogAt(path) != null) {
				String title = path.equals("/") ? "WordPress" : blogAt(path).name;
				send(ex, "text/html", ("<!DOCTYPE html>\n<html><head><title>" + title + "</title>\n"
						+ "<link rel=\"EditURI\" type=\"application/rsd+xml\" title=\"RSD\" href=\"" + url
						+ "xmlrpc.php?rsd\" />\n</head><body><h1>" + title + "</h1></body></html>").getBytes("UTF-8"));
			} else
				ex.sendResponseHeaders(404, -1);
		} catch (XmlRpcException e) {
			throw new IOException(e);
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
	}

	private SiteBlog blogAt(String path) {
		for (SiteBlog b : blogs)
			if (b.url.equals(url + path.substring(1)))
				return b;
		return null;
	}

	/** The answer to one XML-RPC call, from the site's state. */
	private Object answer(String method, XmlRpcRequest r) throws XmlRpcException {
		if (method.equals("system.listMethods"))
			return METHODS;
		// wp.getUsersBlogs takes (username, password, ...), the others (id, username, password, ...)
		int at = method.equals("wp.getUsersBlogs") ? 0 : 1;
		String user = "" + r.getParameter(at);
		if (!("" + r.getParameter(at + 1)).equals(users.get(user)))
			throw new XmlRpcException(403, "Incorrect username or password.");
		if (method.equals("wp.getUsersBlogs")) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (SiteBlog b : blogs)
				if (b.owner.equals(user))
					list.add(struct("isAdmin", true, "url", b.url, "blogid", b.id, "blogName", b.name, "xmlrpc",
							url + "xmlrpc.php"));
			return list.toArray();
		} else if (method.equals("wp.getCategories")) {
			SiteBlog b = blog(r.getParameter(0), user);
			Object[] list = new Object[b.categories.size()];
			for (int i = 0; i < list.length; i++)
				list[i] = struct("categoryId", "" + (i + 1), "parentId", "0", "categoryName", b.categories.get(i));
			return list;
		} else if (method.equals("wp.uploadFile") || method.equals("metaWeblog.newMediaObject")) {
			blog(r.getParameter(0), user);
			Map<?, ?> data = (Map<?, ?>) r.getParameter(3);
			// An upload goes under a folder named by the next shared id, so each file gets its own
			// path even when names repeat. WordPress instead files uploads by year and month by
			// default.
			String path = "/wp-content/uploads/" + ++lastId + "/" + data.get("name");
			files.put(path, data);
			return struct("id", "" + lastId, "file", data.get("name"), "url", url + path.substring(1), "type",
					data.get("type"));
		} else if (method.equals("metaWeblog.newPost")) {
			SiteBlog b = blog(r.getParameter(0), user);
			String id = "" + ++lastId;
			b.posts.put(id, (Map<?, ?>) r.getParameter(3));
			return id;
		} else if (method.equals("metaWeblog.editPost")) {
			for (SiteBlog b : blogs)
				if (b.owner.equals(user) && b.posts.containsKey("" + r.getParameter(0))) {
					b.posts.put("" + r.getParameter(0), (Map<?, ?>) r.getParameter(3));
					return true;
				}
			throw new XmlRpcException(404, "Invalid post ID.");
		}
		throw new XmlRpcException(-32601, "server error. requested method " + method + " does not exist.");
	}

	private SiteBlog blog(Object id, String user) throws XmlRpcException {
		for (SiteBlog b : blogs)
			if (b.id.equals("" + id) && b.owner.equals(user))
				return b;
		throw new XmlRpcException(401, "Sorry, you are not allowed to access this blog.");
	}

	private static Map<String, Object> struct(Object... keysAndValues) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	public static void main(String[] args) throws Exception {
		WordPressSite site = new WordPressSite(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		String user = args.length > 2 ? args[1] : "demo";
		String password = args.length > 2 ? args[2] : "demo";
		site.addBlog(user, password, "Demo blog", "News", "Travel");
		System.out.println("WordPress stand-in at " + site.url + " (user " + user + ", password " + password + ")");
	}
}
