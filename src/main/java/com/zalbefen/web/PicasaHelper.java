/*
 * Uploads images to Picasa Web Albums and finds album ids, using an OAuth2 bearer token and
 * parsing the XML feeds that come back. getPicasaAlbumId reads the user's album feed and returns
 * the id of the album whose title matches a name. uploadImage re-encodes a local image, posts it
 * to that album or to the default album, and pulls the hosted URL out of the reply. A static cache
 * keyed by local path and one shared HTTP client serve all calls. Failures are logged and give
 * null rather than throwing.
 */
package com.zalbefen.web;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.zalbefen.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PicasaHelper {
	/**
	 * Album feed of the signed-in user; appending IMG_URL and an album id gives that album's
	 * upload URL.
	 */
	private static final String BASE_URL = "https://picasaweb.google.com/data/feed/api/user/default";
	private static final String IMG_URL = "/albumid/";
	private static final String DEFAULT_IMG_URL = "https://picasaweb.google.com/data/feed/api/user/default/albumid/default";
	private static final HttpClient CLIENT = createHttpClient();
	/**
	 * Maps a local image path to its hosted URL for the life of the process. Only successful
	 * uploads are stored, so a failed image is tried again next time.
	 */
	public static final HashMap<String, String> CACHE = new HashMap<String, String>();

	public static String getPicasaAlbumId(String albumName, String accessToken) {
		String albumId = null;
		try {
			HttpGet get = new HttpGet(BASE_URL);
			get.setHeader("Authorization", "Bearer " + accessToken);
			get.setHeader("GData-Version", "2");

			HttpResponse resp = CLIENT.execute(get);
			if(resp != null) {
				// The body is read whatever the status code; an error body has no matching entry,
				// so the result is null.
				String response = EntityUtils.toString(resp.getEntity());
				albumId = findAlbumByName(response, albumName);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return albumId;
	}

	public static String uploadImage(String id, String image, String accessToken) {
		String url = null;
		// The cache is checked before any network work and ignores the album id, so a path
		// uploaded once is never uploaded again, even for another album.
		if(CACHE.containsKey(image))
			return CACHE.get(image);
		try {
			String postUrl = null;
			if(id == null)
				postUrl = DEFAULT_IMG_URL; 
			else
				postUrl = BASE_URL + IMG_URL + id;
			HttpPost post = new HttpPost(postUrl);
			post.setHeader("Authorization", "Bearer " + accessToken);
			post.setHeader("GData-Version", "2");

			String ctType = "image/jpeg";
			// The extension comes from the path; a PNG is sent as PNG and any other image as JPEG,
			// so the type always names the bytes that getImageBytes gives.
			String ext = MimeTypeMap.getFileExtensionFromUrl(image);
			// For example, "a.png" is sent as PNG, "a.gif" maps to image/gif and is sent as JPEG,
			// and an extension with no known type gives null, which also falls back to JPEG.
			if (ext != null) {
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				ctType =  mime.getMimeTypeFromExtension(ext);
				if(!"image/png".equals(ctType))
					ctType = "image/jpeg";
			}

			Log.e("CTT", "=" + ctType);
			Log.e("IMG_PATH", image + "__" + postUrl +"_" + id);
			ByteArrayEntity entity = new ByteArrayEntity(getImageBytes(image, ctType));
			entity.setContentType(ctType);
			post.setEntity(entity);
			HttpResponse resp = CLIENT.execute(post);

			if(resp != null) {
				String response = EntityUtils.toString(resp.getEntity());
				Log.e("IMG_RES", response);
				url = findImageUrl(response);
				if(url != null) CACHE.put(image, url);
				Log.e("IMG_LINK", "=" + url);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return url;
	}

	private static byte[] getImageBytes(String image, String ctType) {
		File file = new File(image);
		ByteArrayOutputStream fos = new ByteArrayOutputStream();

		// Scales the image to fit 500x500 with orientation fixed, then sends it as PNG for
		// image/png and otherwise as JPEG at quality 100.
		Bitmap bm = Utils.getOrientationFixedImage(file, 500, 500);
		// PNG is lossless, so the quality value only affects JPEG output.
		bm.compress("image/png".equals(ctType) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, fos);
		byte[] bytes = fos.toByteArray();
		try {
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	private static String findImageUrl(String xml) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			Document doc = db.parse(is); 
			// The default factory is not namespace-aware, so elements are matched by their
			// prefixed names exactly as written in the feed.
			NodeList nodes = doc.getElementsByTagName("media:group");

			// Only the first media group is used
			for (int i = 0; i < nodes.getLength(); i++) {
				// The loop returns on its first pass; a reply with no media group gives null.
				Element element = (Element) nodes.item(i);
				NodeList name = element.getElementsByTagName("media:content");
				Element line = (Element) name.item(0);
				return line.getAttribute("url");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String findAlbumByName(String xml, String name) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			Document doc = db.parse(is); 
			NodeList nodes = doc.getElementsByTagName("entry");

			// The first entry whose title equals the name, ignoring case, wins: a blog "My Blog"
			// matches an album "my blog". Any parse error or missing child ends the search with
			// null, and uploadImage then falls back to the default album.
			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);
				NodeList id = element.getElementsByTagName("gphoto:id");
				Element line = (Element) id.item(0);
				String value = getCharacterDataFromElement(line);

				NodeList title = element.getElementsByTagName("title");
				line = (Element) title.item(0);
				String albumName = getCharacterDataFromElement(line);
				if(name.equalsIgnoreCase(albumName))
					return value;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String getCharacterDataFromElement(Element e) {
		// Only the first child's text is read; an element with no children, or whose first child
		// is not text, gives "".
		Node child = e.getFirstChild();
		if(child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return "";
	}

	// Thread-safe client shared by all requests
	private static DefaultHttpClient createHttpClient() {
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", 
				PlainSocketFactory.getSocketFactory(), 80));
		supportedSchemes.register(new Scheme("https", 
				SSLSocketFactory.getSocketFactory(), 443));

		HttpParams httpParams = new BasicHttpParams();
		// Allows up to 30 connections in total and per host. Expect-continue is off, so a POST
		// sends its body at once without waiting for a 100 Continue reply.
		httpParams.setParameter("http.conn-manager.max-total", 30);
		httpParams.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
		httpParams.setParameter("http.protocol.expect-continue", false);

		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		// The thread-safe manager lets calls from several threads share the single static CLIENT.
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, supportedSchemes);
		return new DefaultHttpClient(ccm, httpParams);
	}
}
