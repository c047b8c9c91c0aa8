/*
 * Tests start-up and app-wide behaviour through MainActivity. The tests cover the Blogs tab and
 * the new-features dialog on start, and the two-tap blog remove, also while rows are still being
 * added. They also cover the back key on each screen, opening a version-3 database file and the ad
 * banner on every tab. startWithBlog() saves blogs through DbHelper and starts the app again, so
 * the blogs are loaded from the database.
 */
package com.zalbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.ads.AdView;
import com.zalbefen.database.DbHelper;
import com.zalbefen.fragments.BlogList;
import com.zalbefen.fragments.PostList;
import com.zalbefen.fragments.TmpBlogList;
import com.zalbefen.models.Blog;
import com.zalbefen.models.Post;
import com.zalbefen.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Start, remove a blog, back key, database upgrade and the ad banner. */
public class StartTest extends AppTest {

	@Test
	public void startShowsBlogsTabAndNewFeatures() throws Exception {
		MainActivity main = start();
		until(() -> BlogList.blogList != null);
		assertEquals(R.id.tab1, main.currentTab.getId());
		// The current tab's button is disabled.
		assertFalse(main.currentTab.isEnabled());
		assertEquals("Blogs", ((TextView) main.findViewById(R.id.tab1)).getText().toString());
		assertNotNull(main.findViewById(R.id.btnAdd));
		assertNotNull(main.findViewById(R.id.btnAddBl));

		Dialog d = ShadowDialog.getShownDialogs().get(0);
		assertTrue(d.isShowing());
		((CheckBox) d.findViewById(R.id.chk)).setChecked(true);
		d.findViewById(R.id.btn).performClick();
		assertFalse(d.isShowing());

		ShadowDialog.reset();
		start();
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertNull(shown.findViewById(R.id.chk));
	}

	/** Starts the app with the blogs named stored. */
	static MainActivity startWithBlog(String... names) throws Exception {
		start();
		for (String name : names) {
			Blog b = new Blog();
			b.setBlogName(name);
			b.setUrl("http://" + name);
			DbHelper.saveBlog(b);
		}
		// Cleared so the second start loads the blogs just saved.
		BlogList.blogList = null;
		MainActivity main = start();
		until(() -> main.findViewById(R.id.btnName) != null);
		return main;
	}

	@Test
	public void removeBlogTakesTwoTaps() throws Exception {
		MainActivity main = startWithBlog("mine");
		main.findViewById(R.id.btnRemove).performClick();
		// The first tap leaves the blog in place; the second removes it from the list, the rows
		// and the database.
		assertEquals(1, BlogList.blogList.size());
		main.findViewById(R.id.btnRemove).performClick();
		assertNull(main.findViewById(R.id.btnName));
		assertEquals(0, BlogList.blogList.size());
		assertEquals(0, DbHelper.loadBlogs().size());
	}

	/** The rows on the Blogs tab that show a blog. */
	private static int rows(MainActivity main) {
		ViewGroup list = (ViewGroup) main.findViewById(R.id.vBlogs);
		int n = 0;
		for (int i = 0; i < list.getChildCount(); i++)
			n += list.getChildAt(i).findViewById(R.id.btnName) == null ? 0 : 1;
		return n;
	}

	/** A blog removed while the rows still come in, in BlogList and its earlier TmpBlogList. */
	@Test
	public void removeWhileRowsComeInSkipsNoOtherBlog() throws Exception {
		MainActivity main = startWithBlog("A", "B", "C");
		for (int pass = 0; pass < 2; pass++) {
			if (pass == 1) {
				// On the second pass the same check runs on TmpBlogList, whose static list is
				// filled from the database before it replaces the shown fragment.
				TmpBlogList.blogList = DbHelper.loadBlogs();
				main.getSupportFragmentManager().beginTransaction().replace(R.id.container, new TmpBlogList()).commit();
			}
			ArrayList<Blog> list = pass == 0 ? BlogList.blogList : TmpBlogList.blogList;
			int before = list.size();
			// The remove is tapped as soon as the first row exists, while other rows may still be
			// coming.
			until(() -> rows(main) > 0);
			main.findViewById(R.id.btnRemove).performClick();
			main.findViewById(R.id.btnRemove).performClick();
			assertEquals(before - 1, list.size());
			// Exactly one blog goes, and the rows settle at the list's size, so no other blog is
			// skipped or shown twice.
			until(() -> rows(main) == list.size());
		}
	}

	private static void back(MainActivity main) {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The idle runs what the key press posted to the main looper.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void backKey() throws Exception {
		MainActivity main = start();
		until(() -> BlogList.blogList != null);
		main.findViewById(R.id.tab2).performClick();
		// With no blog, New Post is refused with a dialog, and Blogs stays current.
		assertEquals(main.getString(R.string.err_no_blog), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(R.id.tab1, main.currentTab.getId());

		main = startWithBlog("mine");
		main.addFragment(R.id.tab1, new PostList());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(main.findViewById(R.id.btnSort));
		// Back pops the added PostList and shows the Blogs view again.
		back(main);
		assertNull(main.findViewById(R.id.btnSort));
		assertNotNull(main.findViewById(R.id.btnAdd));

		main.findViewById(R.id.tab2).performClick();
		back(main);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// From New Post, back asks before exiting; only OK finishes the activity.
		assertEquals(main.getString(R.string.confirm_exit), shadowOf(ask).getMessage());
		assertFalse(main.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void upgradeKeepsVersion3Rows() throws Exception {
		File f = RuntimeEnvironment.getApplication().getDatabasePath("PostIt.db");
		f.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(f, null);
		// The tables as a version-3 database had them; setVersion(3) below makes start() find an
		// older version to upgrade.
		old.execSQL("create table blogs(_id integer primary key autoincrement, blogId text, url text, name text, xmlrpc text, username text, password text)");
		old.execSQL("create table posts(_id integer primary key autoincrement, uploaded text, postObj text)");
		old.execSQL("insert into blogs(blogId, url, name) values('1', 'http://old', 'Old')");
		Post p = new Post();
		p.setTitle("Kept");
		// The post row holds the Post serialised by Utils.serialiseObj, with uploaded '0'.
		old.execSQL("insert into posts(uploaded, postObj) values('0', ?)", new Object[] { Utils.serialiseObj(p) });
		old.setVersion(3);
		old.close();

		start();
		Blog b = DbHelper.loadBlogs().get(0);
		assertEquals("Old", b.getBlogName());
		// An old blog row is read back as a non-Blogger blog.
		assertFalse(b.isBlogger());
		assertEquals("Kept", DbHelper.loadPosts(0, null).get(0).getTitle());
		DbHelper.savePost(new Post());
		// A post saved after the upgrade is stored next to the kept one.
		assertEquals(2, DbHelper.loadPosts(1, null).size());
	}

	@Test
	public void everyListShowsTheAdStandIn() throws Exception {
		MainActivity main = startWithBlog("mine");
		for (int tab : new int[] { R.id.tab2, R.id.tab3, R.id.tab1 }) {
			assertTrue(((ViewGroup) main.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);
			main.findViewById(tab).performClick();
			// Each tab is opened and the looper run for 100 ms, and the banner is checked before
			// and after every switch.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
		assertTrue(((ViewGroup) main.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);
	}
}
