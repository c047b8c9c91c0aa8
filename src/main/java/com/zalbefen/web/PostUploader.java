package com.zalbefen.web;

import com.zalbefen.R;
import com.zalbefen.fragments.NewPost;
import com.zalbefen.models.Blog;
import com.zalbefen.models.Element;
import com.zalbefen.models.IdName;
import com.zalbefen.models.Post;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlrpc.android.XMLRPCClient;

/**
 * Publishes a post to each of its blogs off the UI thread: Blogger blogs through BloggerHelper,
 * WordPress blogs by XML-RPC. A blog that has the post's id already gets that post edited.
 */
public class PostUploader {

	/**
	 * Called on the UI thread once every blog is done; response has one line per failed blog and
	 * is empty when all succeeded.
	 */
	public interface UploadCallback {
		void onComplete(int failedCount, String response);
	}

	private NewPost fragment;
	private Post post;
	private UploadCallback callback;
	/**
	 * failed and response are written only by the upload thread, and read by the callback only
	 * after every blog is done.
	 */
	private int failed;
	private StringBuilder response = new StringBuilder();

	public PostUploader(NewPost fragment, Post post, UploadCallback callback) {
		this.fragment = fragment;
		this.post = post;
		this.callback = callback;
	}

	public void uploadBulkPost() {
		new Thread(new Runnable() {
			public void run() {
				// Formatted once for all blogs. Each WordPress upload replaces placeholders in its
				// own copy, since replace returns a new string.
				String html = BloggerHelper.formatBlogElements(post);
				for (Blog b : post.getBlogs()) {
					if (b.isBlogger()) {
						// An array so the anonymous callback can set it. It is read right after
						// uploadPost returns, so only a result given before then counts.
						final boolean[] ok = { false };
						new BloggerHelper(fragment, b.getUsername()).uploadPost(post, b, new BloggerHelper.BloggerCallback() {
							public void onAuth(boolean granted) {
							}

							public void onAccountSelected(String account) {
							}

							public void onComplete(boolean done) {
								ok[0] = done;
							}
						}, html);
						// Not done also when the upload waits for the user to grant access.
						if (!ok[0])
							fail(b, fragment.getString(R.string.connection_error));
					} else {
						try {
							uploadToWordPress(b, html);
						} catch (Exception e) {
							e.printStackTrace();
							fail(b, e.getMessage());
						}
					}
				}
				// Posted once, after every blog has been tried, so the count and the text passed
				// on are final.
				fragment.parent.runOnUiThread(new Runnable() {
					public void run() {
						callback.onComplete(failed, response.toString());
					}
				});
			}
		}).start();
	}

	private void fail(Blog b, String message) {
		failed++;
		response.append(b.getBlogName() + ": " + message + "\n");
	}

	/**
	 * Uploads the pictures to the blog, puts their URLs in place of their placeholders, then
	 * publishes the post, or edits it when the blog has it already.
	 */
	private void uploadToWordPress(Blog b, String html) throws Exception {
		XMLRPCClient client = new XMLRPCClient(b.getXmlrpcUrl(), b.getUsername(), b.getPassword());
		for (Element ele : post.getElements()) {
			if (ele.getType() == Element.TYPE_PICTURE) {
				String file = ele.getContent();
				String type = URLConnection.guessContentTypeFromName(file);
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("name", new File(file).getName());
				// guessContentTypeFromName gives null for an unknown extension; image/jpeg is then
				// sent.
				data.put("type", type == null ? "image/jpeg" : type);
				data.put("bits", Files.readAllBytes(new File(file).toPath()));
				Map<?, ?> res = (Map<?, ?>) client.call("wp.uploadFile",
						new Object[] { b.getBlogId(), b.getUsername(), b.getPassword(), data });
				// The placeholder wraps the local path on both sides. Every occurrence, both the
				// link href and the img src, gets the uploaded URL.
				html = html.replace(BloggerHelper.IMG_PLACEHOLDER + file + BloggerHelper.IMG_PLACEHOLDER, "" + res.get("url"));
			}
		}

		ArrayList<String> categories = new ArrayList<String>();
		for (IdName c : b.getCategories())
			if (c.isSelected())
				categories.add(c.getName());
		Map<String, Object> content = new HashMap<String, Object>();
		content.put("title", post.getTitle());
		content.put("description", html);
		content.put("mt_keywords", post.getTags());
		// Categories go by name, and only the selected ones are sent.
		content.put("categories", categories.toArray());

		// With no id, the post was never published to this blog: it is created and the returned id
		// kept. Otherwise the same post is edited.
		String id = post.getPostId(b);
		if (id == null)
			id = "" + client.call("metaWeblog.newPost", new Object[] { b.getBlogId(), b.getUsername(), b.getPassword(), content, true });
		else
			client.call("metaWeblog.editPost", new Object[] { id, b.getUsername(), b.getPassword(), content, true });
		// Reached only when no call threw. A failing blog leaves its stored post id as it was.
		post.setUploaded(true);
		post.setPostId(b, id);
	}
}
