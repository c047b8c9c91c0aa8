/*
 * Robolectric tests of WordPress blogs. They cover adding a blog in BlogSetting by picking one of
 * the user's blogs, editing it, BlogSetting's error alerts, and choosing categories in New Post.
 * They also cover publishing a post with an image, publishing it again with one failing blog, and
 * publishing to WordPress and Blogger together. Before each test a fresh WordPressSite is created
 * and MainActivity is started; after each test the site is stopped. The stored helper puts a blog
 * straight into DbHelper and BlogList.blogList, the way BlogSetting would, so tests can skip the
 * setting screen. The alert and ok helpers wait for a dialog by its text and then confirm it,
 * running the main looper.
 */
package com.zalbefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalbefen.database.DbHelper;
import com.zalbefen.fragments.BlogList;
import com.zalbefen.fragments.NewPost;
import com.zalbefen.models.Blog;
import com.zalbefen.models.Element;
import com.zalbefen.models.IdName;
import com.zalbefen.models.Post;
import com.zalbefen.web.BloggerHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standins.BloggerServer;
import standins.WordPressSite;

/** WordPress blogs: add, edit, categories and publishing. */
public class WordPressTest extends AppTest {

	private WordPressSite site;
	private MainActivity main;
	/**
	 * Kept so that blogSettingErrors can take BlogSetting through pause, stop and destroy.
	 */
	private ActivityController<BlogSetting> setting;

	@Before
	public void startSite() throws Exception {
		site = new WordPressSite(0);
		main = start();
		// The wait ensures the app has loaded its blog list before any test adds to it.
		until(() -> BlogList.blogList != null);
	}

	@After
	public void stopSite() {
		site.stop();
	}

	/** Fills BlogSetting's fields and taps Done. */
	private static void save(BlogSetting bs, String url, String user, String password, String name) {
		((TextView) bs.findViewById(R.id.txtUrl)).setText(url);
		((TextView) bs.findViewById(R.id.txtUser)).setText(user);
		((TextView) bs.findViewById(R.id.txtPassword)).setText(password);
		((TextView) bs.findViewById(R.id.txtName)).setText(name);
		// Tapping Done runs BlogSetting's checks and its network work; these end either in an
		// alert or with the screen finishing.
		bs.findViewById(R.id.btnClose).performClick();
	}

	/** The BlogSetting that the Blogs tab's add button (or a blog's name) started. */
	private BlogSetting opened() {
		// This consumes the recorded start, so a test that later needs the intent for
		// receiveResult peeks at it first.
		setting = Robolectric.buildActivity(BlogSetting.class, shadowOf(main).getNextStartedActivityForResult().intent);
		return setting.setup().get();
	}

	/** The live threads that run BlogSetting's code. */
	private static Set<Thread> settingThreads() {
		// A prefix match on the class name also catches BlogSetting's nested and anonymous
		// classes, such as BlogSetting$1.
		Set<Thread> set = new HashSet<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement e : t.getValue())
				if (e.getClassName().startsWith(BlogSetting.class.getName()))
					set.add(t.getKey());
		return set;
	}

	/** The row of the blog named name on the Blogs tab, or null. */
	private Button row(String name) {
		ViewGroup list = (ViewGroup) main.findViewById(R.id.vBlogs);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Children with no btnName view are skipped.
			Button b = (Button) list.getChildAt(i).findViewById(R.id.btnName);
			if (b != null && b.getText().toString().equals(name))
				return b;
		}
		return null;
	}

	/** Waits for an alert whose message or title is text. */
	private static AlertDialog alert(String text) throws Exception {
		// The "" + turns a message or title that is a CharSequence, or null, into a String, so
		// that equals compares the text itself.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& (text.equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
						|| text.equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the dialog's positive button; its listener runs on the main looper. */
	private static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's listener is posted to the main looper; idling runs it before the test goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A site's blog kept by the app, as BlogSetting keeps it. */
	private Blog stored(WordPressSite.SiteBlog sb, String password) {
		Blog b = new Blog();
		b.setBlogId(sb.id);
		b.setBlogName(sb.name);
		b.setUrl(sb.url);
		// This is the same XML-RPC URL that addBlogPickedFromTheUsersBlogs shows BlogSetting
		// storing.
		b.setXmlrpcUrl(site.url + "xmlrpc.php");
		b.setUsername(sb.owner);
		b.setPassword(password);
		DbHelper.saveBlog(b);
		BlogList.blogList.add(b);
		return b;
	}

	@Test
	public void addBlogPickedFromTheUsersBlogs() throws Exception {
		// Since bob has two blogs, BlogSetting asks which one to add; item 1 is "Second".
		site.addBlog("bob", "pw", "First");
		WordPressSite.SiteBlog second = site.addBlog("bob", "pw", "Second");
		main.findViewById(R.id.btnAdd).performClick();
		// Peeking leaves the record in place for opened(), and i is kept for receiveResult later.
		Intent i = shadowOf(main).peekNextStartedActivityForResult().intent;
		BlogSetting bs = opened();
		// The name is left empty, so the blog takes its name from the site.
		save(bs, site.url, "bob", "pw", "");
		AlertDialog pick = alert(main.getString(R.string.select_blog));
		shadowOf(pick).clickOnItem(1);
		until(bs::isFinishing);

		Blog b = BlogList.blogList.get(0);
		assertEquals("Second", b.getBlogName());
		assertEquals(second.url, b.getUrl());
		assertEquals(second.id, b.getBlogId());
		assertEquals(site.url + "xmlrpc.php", b.getXmlrpcUrl());
		assertEquals(1, DbHelper.loadBlogs().size());
		assertEquals("bob", DbHelper.loadBlogs().get(0).getUsername());
		// Only once the result is delivered does the Blogs tab show the new row.
		shadowOf(main).receiveResult(i, Activity.RESULT_OK, null);
		until(() -> row("Second") != null);
	}

	@Test
	public void editBlogUpdatesItsRow() throws Exception {
		site.addBlog("ann", "pw", "Ann's blog");
		main.findViewById(R.id.btnAdd).performClick();
		Intent i = shadowOf(main).peekNextStartedActivityForResult().intent;
		BlogSetting bs = opened();
		save(bs, site.url, "ann", "pw", "");
		until(bs::isFinishing);
		shadowOf(main).receiveResult(i, Activity.RESULT_OK, null);
		until(() -> row("Ann's blog") != null);
		// The id is kept to show that editing updates the same record instead of adding a second
		// one.
		long id = BlogList.blogList.get(0).getId();

		row("Ann's blog").performClick();
		bs = opened();
		assertEquals("ann", ((TextView) bs.findViewById(R.id.txtUser)).getText().toString());
		String url = ((TextView) bs.findViewById(R.id.txtUrl)).getText().toString();
		// A name typed here overrides the site's name for the blog.
		save(bs, url, "ann", "pw", "Renamed");
		until(bs::isFinishing);
		assertEquals(1, BlogList.blogList.size());
		assertEquals(id, BlogList.blogList.get(0).getId());
		assertEquals(1, DbHelper.loadBlogs().size());
		assertEquals("Renamed", DbHelper.loadBlogs().get(0).getBlogName());
	}

	@Test
	public void blogSettingErrors() throws Exception {
		// Threads that ran BlogSetting code before this test are taken as the baseline.
		Set<Thread> before = settingThreads();
		Blog added = stored(site.addBlog("ann", "pw", "Ann's blog"), "pw");
		main.findViewById(R.id.btnAdd).performClick();
		BlogSetting bs = opened();
		// Each failed save shows an alert and leaves the screen open, so the same BlogSetting is
		// reused for every case. An empty password fails before any network call.
		save(bs, site.url, "ann", "", "");
		alert(main.getString(R.string.url_username_password_required));
		save(bs, added.getUrl(), "ann", "pw", "");
		// The duplicate alert adds a space and the blog's URL after the message.
		alert(main.getString(R.string.blog_already_added) + " " + added.getUrl());
		// A path with no site behind it gives no_site_error; a wrong password gives invalid_login.
		save(bs, site.url + "nothing/", "ann", "pw", "");
		alert(main.getString(R.string.no_site_error));
		save(bs, site.url, "ann", "wrong", "");
		alert(main.getString(R.string.invalid_login));
		// All of ann's blogs are added already.
		save(bs, site.url, "ann", "pw", "");
		alert(main.getString(R.string.msg_no_blog_set));
		// With no active network, the save stops at the connectivity check.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		save(bs, site.url, "ann", "pw", "");
		alert(main.getString(R.string.err_internet));
		assertFalse(bs.isFinishing());
		assertEquals(1, DbHelper.loadBlogs().size());
		// No save leaves its thread once the screen is gone.
		setting.pause().stop().destroy();
		// Once the screen is destroyed, every thread still running BlogSetting code must be one
		// that existed before.
		until(() -> before.containsAll(settingThreads()));
	}

	@Test
	public void categoriesOfPickedBlogs() throws Exception {
		// "Empty" has no categories; "Cats" has News and Travel.
		stored(site.addBlog("ann", "pw", "Empty"), "pw");
		Blog cats = stored(site.addBlog("ann", "pw", "Cats", "News", "Travel"), "pw");
		main.findViewById(R.id.tab2).performClick();
		until(() -> main.findViewById(R.id.btnCategory) != null);
		Button btnCat = (Button) main.findViewById(R.id.btnCategory);
		btnCat.performClick();
		// Asking for a category before any blog is chosen gives msg_sel_blog.
		alert(main.getString(R.string.msg_sel_blog));

		// The first pass chooses item 0, "Empty", and gets msg_no_cat; the second chooses item 1,
		// "Cats", which opens the category dialog.
		for (int blog = 0; blog < 2; blog++) {
			main.findViewById(R.id.btnBlog).performClick();
			AlertDialog d = alert(main.getString(R.string.select_blog));
			shadowOf(d).clickOnItem(blog);
			ok(d);
			btnCat.performClick();
			if (blog == 0)
				alert(main.getString(R.string.msg_no_cat));
		}
		AlertDialog d = alert(main.getString(R.string.sel_category));
		shadowOf(d).clickOnItem(1);
		ok(d);
		assertEquals("Travel", btnCat.getText().toString());
		assertEquals(2, cats.getCategories().size());
		// Travel is the site's second category, with id "2"; only the chosen entry is marked
		// selected.
		assertEquals("2", cats.getCategories().get(1).getId());
		assertTrue(cats.getCategories().get(1).isSelected());
		assertFalse(cats.getCategories().get(0).isSelected());
	}

	@Test
	public void publishThenEditWithAFailedBlog() throws Exception {
		File png = File.createTempFile("pic", ".png");
		// A 2×2 PNG on disk is the image element; its content is the file path.
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		WordPressSite.SiteBlog sb = site.addBlog("ann", "pw", "Cats", "News", "Travel");
		Blog b = stored(sb, "pw");
		// This category is set by name only, with no id; the post sends it as ["Travel"].
		IdName travel = new IdName();
		travel.setName("Travel");
		travel.setSelected(true);
		b.getCategories().add(travel);
		Post p = new Post();
		p.setTitle("Hello");
		p.setTags("a,b");
		Element pic = new Element();
		pic.setType(3);
		pic.setContent(png.getPath());
		p.getElements().add(pic);
		p.getBlogs().add(b);
		// The New Post tab shows the post held in this static field.
		NewPost.post = p;

		main.findViewById(R.id.tab2).performClick();
		until(() -> main.findViewById(R.id.btnPost) != null);
		main.findViewById(R.id.btnPost).performClick();
		ok(alert(main.getString(R.string.msg_post_success)));
		// A successful publish moves to tab3 and clears NewPost.post.
		assertEquals(R.id.tab3, main.currentTab.getId());
		assertNull(NewPost.post);
		assertEquals(1, sb.posts.size());
		String postId = sb.posts.keySet().iterator().next();
		Map<?, ?> sent = sb.posts.get(postId);
		assertEquals("Hello", sent.get("title"));
		assertEquals("a,b", sent.get("mt_keywords"));
		assertArrayEquals(new Object[] { "Travel" }, (Object[]) sent.get("categories"));
		String html = (String) sent.get("description");
		assertFalse(html.contains(BloggerHelper.IMG_PLACEHOLDER));
		Matcher img = Pattern.compile("src=\"([^\"]+)\"").matcher(html);
		assertTrue(img.find());
		// The placeholder is replaced by the uploaded image's URL; downloading that URL returns
		// the file's exact bytes.
		assertArrayEquals(Files.readAllBytes(png.toPath()), new URL(img.group(1)).openStream().readAllBytes());
		Post saved = DbHelper.loadPosts(0, null).get(0);
		assertTrue(saved.isUploaded());
		// The saved post keeps the site's post id for each blog, and a second publish uses it.
		assertEquals(postId, saved.getPostId(b));

		// Published again, from the Archive's copy, also to a blog whose password is wrong.
		Blog bad = stored(site.addBlog("bob", "pw", "Dogs"), "wrong");
		saved.setTitle("Hello again");
		saved.getBlogs().add(bad);
		NewPost.post = saved;
		main.findViewById(R.id.tab2).performClick();
		until(() -> main.findViewById(R.id.btnPost) != null);
		main.findViewById(R.id.btnPost).performClick();
		// A failing blog's error is prefixed with its name and followed by a newline.
		ok(alert("Dogs: Incorrect username or password. [code 403]\n"));
		// The post is still one: the existing one was edited by its stored id, while the failing
		// blog gets no id.
		assertEquals(1, sb.posts.size());
		assertEquals("Hello again", sb.posts.get(postId).get("title"));
		saved = DbHelper.loadPosts(0, null).get(0);
		assertEquals(postId, saved.getPostId(b));
		assertNull(saved.getPostId(bad));
	}
	@Test
	public void publishErrorsThenBothKindsOfBlog() throws Exception {
		WordPressSite.SiteBlog sb = site.addBlog("ann", "pw", "Cats");
		Blog wp = stored(sb, "pw");
		BloggerServer server = BloggerServer.start();
		Blog bl = new Blog();
		bl.setBlogger(true);
		bl.setBlogName("Notes");
		bl.setBlogId(server.addBlog("ann@example.com", "Notes", "http://notes.blogspot.com/").getId());
		bl.setUsername("ann@example.com");
		// The device account lets the Blogger blog's user be found in AccountManager on this
		// device.
		shadowOf(android.accounts.AccountManager.get(main)).addAccount(new android.accounts.Account("ann@example.com", "com.google"));
		DbHelper.saveBlog(bl);
		BlogList.blogList.add(bl);
		main.findViewById(R.id.tab2).performClick();
		until(() -> main.findViewById(R.id.btnPost) != null);
		main.findViewById(R.id.btnPost).performClick();
		// With no blog chosen, publishing stops with msg_sel_blog.
		ok(alert(main.getString(R.string.msg_sel_blog)));
		NewPost.post.getBlogs().add(wp);
		NewPost.post.getBlogs().add(bl);
		main.findViewById(R.id.btnPost).performClick();
		// With an empty title it stops with err_title.
		ok(alert(main.getString(R.string.err_title)));
		((TextView) main.findViewById(R.id.txtTitle)).setText("Both");
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The online network info is kept so it can be restored after the offline check.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		main.findViewById(R.id.btnPost).performClick();
		ok(alert(main.getString(R.string.err_internet)));
		// Offline, nothing is sent to the site.
		assertEquals(0, sb.posts.size());

		shadowOf(cm).setActiveNetworkInfo(online);
		main.findViewById(R.id.btnPost).performClick();
		ok(alert(main.getString(R.string.msg_post_success)));
		assertEquals("Both", sb.posts.values().iterator().next().get("title"));
		// A single publish reaches both the WordPress site and the Blogger server.
		assertEquals("Both", server.posts(bl.getBlogId()).get(0).getTitle());
		assertEquals(R.id.tab3, main.currentTab.getId());
	}
}
