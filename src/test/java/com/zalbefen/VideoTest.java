/*
 * Robolectric tests of the video element editor, AddElementVideo, reached from New Post, plus the
 * WebAccess parsing and BloggerHelper embed HTML behind it. Before each test, catalogue fills
 * VideoService with two videos that have no owner and two owned by "anna". openEditor drives
 * MainActivity to the editor and keeps both main and the started intent. The tests need that
 * intent to hand the editor's result back. The helpers row, thumb and text read laid-out list
 * rows, so tests can poll until a background search or thumbnail load shows up.
 */
package com.zalbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbefen.custom.AddElement;
import com.zalbefen.fragments.BlogList;
import com.zalbefen.models.Blog;
import com.zalbefen.models.Element;
import com.zalbefen.models.Post;
import com.zalbefen.models.Video;
import com.zalbefen.utils.StaticData;
import com.zalbefen.web.BloggerHelper;
import com.zalbefen.web.WebAccess;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standins.VideoService;

public class VideoTest extends AppTest {

	private MainActivity main;
	/**
	 * The exact intent MainActivity started for a result; receiveResult must get this same intent
	 * so the result is matched to its request.
	 */
	private Intent started;

	@Before
	public void catalogue() throws Exception {
		// Runs before each test; the YouTube searches below find the ownerless videos, and a Vimeo
		// search for "anna" lists 1001 then 1002 in that order.
		VideoService.start();
		VideoService.add(null, "kit1", "Kitten plays", "A kitten and a ball");
		VideoService.add(null, "dog1", "Dog runs", "A dog in the park");
		// The raw "<br />" is kept on purpose; parsingAndEmbeds checks that getDesc returns it
		// unchanged.
		VideoService.add("anna", "1001", "Sea at dawn", "Waves<br />and light");
		VideoService.add("anna", "1002", "Hills", "Green hills");
	}

	/** Starts the app with a blog, opens New Post and its video editor. */
	private AddElementVideo openEditor() throws Exception {
		Blog b = new Blog();
		b.setBlogName("Mine");
		// The list is set before start so that the app begins with exactly one blog.
		BlogList.blogList = new ArrayList<Blog>();
		BlogList.blogList.add(b);
		main = start();
		// The Blogs tab has shown the blog before New Post is opened.
		until(() -> ((ViewGroup) main.findViewById(R.id.vBlogs)).getChildCount() > 1);
		main.findViewById(R.id.tab2).performClick();
		until(() -> main.findViewById(R.id.btnElement) != null);
		main.findViewById(R.id.btnElement).performClick();
		main.findViewById(R.id.btn2).performClick();
		// Robolectric only records the start, and this call consumes the record, so the editor is
		// built by hand from the same intent; setup runs create, start and resume.
		started = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(AddElementVideo.class, started).setup().get();
	}

	private static void search(Activity ed, String key) {
		EditText txt = ed.findViewById(R.id.txt);
		txt.setText(key);
		// Firing IME_ACTION_SEARCH takes the same path as the keyboard's search key; setting the
		// text alone starts nothing.
		txt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The list's row at pos once laid out. */
	private static View row(ListView list, int pos) {
		// Robolectric does no layout by itself, so without this getChildAt would find no row.
		shadowOf(list).populateItems();
		return list.getChildAt(pos);
	}

	private static Bitmap thumb(View row, int id) {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable();
		// A null bitmap lets until keep polling while the thumbnail is still loading.
		return d == null ? null : d.getBitmap();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void youtubeSearchPickAndSave() throws Exception {
		AddElementVideo ed = openEditor();
		// The disabled YouTube button marks YouTube as the current source when the editor opens.
		assertFalse(ed.findViewById(R.id.btnYoutube).isEnabled());
		search(ed, "kitten");
		ListView list = ed.findViewById(R.id.list);
		// The adapter is only set once the search finishes in the background.
		until(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Kitten plays", text(row(list, 0), R.id.title));
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.check).getVisibility());
		until(() -> thumb(row(list, 0), R.id.img) != null);
		// Thumbnails are scaled to 80 dp; at a density of 1.5, for example, (int) (80 * 1.5) gives
		// 120 px.
		assertEquals((int) (80 * StaticData.density), thumb(row(list, 0), R.id.img).getWidth());

		// The click marks the row as chosen, and its check mark turns visible.
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.check).getVisibility());
		ed.findViewById(R.id.btnClose).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());
		// The data is null because the choice reaches New Post through AddElement.element, not
		// through extras.
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);

		ListView post = main.findViewById(R.id.dList);
		// Two header rows come before the elements.
		until(() -> thumb(row(post, 2), R.id.thumb) != null);
		assertEquals("Kitten plays", text(row(post, 2), R.id.title));
		assertEquals("A kitten and a ball", text(row(post, 2), R.id.desc));
		assertEquals((int) (80 * StaticData.density), thumb(row(post, 2), R.id.thumb).getHeight());
	}

	@Test
	public void vimeoUserListAndReopen() throws Exception {
		AddElementVideo ed = openEditor();
		// Switching to Vimeo disables that button and changes the hint, so the text is then read
		// as a Vimeo user id.
		ed.findViewById(R.id.btnVimeo).performClick();
		assertFalse(ed.findViewById(R.id.btnVimeo).isEnabled());
		assertEquals(ed.getString(R.string.vimeo_id), ((EditText) ed.findViewById(R.id.txt)).getHint().toString());
		search(ed, "anna");
		ListView list = ed.findViewById(R.id.list);
		until(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		// Position 1 is video 1002, which gives the player URL checked below.
		list.performItemClick(row(list, 1), 1, 1);
		ed.findViewById(R.id.btnClose).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());
		// The sub-content "vimeo" tells BloggerHelper to build a Vimeo player embed; YouTube
		// elements leave it null.
		assertEquals("vimeo", AddElement.element.getSubContent());
		assertEquals("https://player.vimeo.com/video/1002", AddElement.element.getVideo().getUrl());
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);

		// A tap on the element in New Post reopens it, searching again.
		ListView post = main.findViewById(R.id.dList);
		// Down and up events at one point inside the row go through ListView's own touch handling,
		// as a real tap would.
		int y = row(post, 2).getTop() + 5;
		post.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		post.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
		Intent reopen = shadowOf(main).getNextStartedActivityForResult().intent;
		AddElementVideo again = Robolectric.buildActivity(AddElementVideo.class, reopen).setup().get();
		// The reopened editor restores its source and runs the search again, then marks the row of
		// the saved video (1002).
		assertFalse(again.findViewById(R.id.btnVimeo).isEnabled());
		ListView list2 = again.findViewById(R.id.list);
		until(() -> list2.getAdapter() != null);
		assertEquals(View.GONE, row(list2, 0).findViewById(R.id.check).getVisibility());
		assertEquals(View.VISIBLE, row(list2, 1).findViewById(R.id.check).getVisibility());
	}

	@Test
	public void noResultAndEmptyField() throws Exception {
		AddElementVideo ed = openEditor();
		String noResult = ed.getString(R.string.msg_no_result);
		search(ed, "zebra");
		// The toast text is polled because the search and its toast come from the background.
		until(() -> noResult.equals(ShadowToast.getTextOfLatestToast()));
		ed.findViewById(R.id.btnVimeo).performClick();
		// Resetting first keeps the earlier "zebra" toast from satisfying the next wait.
		ShadowToast.reset();
		search(ed, "nobody");
		until(() -> noResult.equals(ShadowToast.getTextOfLatestToast()));

		ShadowToast.reset();
		// An empty key starts no search; the sleep and the looper idle give any work a chance to
		// post before the test checks that no toast and no adapter appeared.
		search(ed, "");
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(((ListView) ed.findViewById(R.id.list)).getAdapter());
	}

	@Test
	public void parsingAndEmbeds() throws Exception {
		// Matching ignores case, and every word must appear in a single video's title or
		// description; "kitten park" splits its words across two videos and so finds nothing.
		Video yt = WebAccess.searchYoutubeVideo("Kitten BALL").get(0);
		assertEquals("Kitten plays", yt.getTitle());
		assertEquals("A kitten and a ball", yt.getDesc());
		assertEquals("https://i.ytimg.com/vi/kit1/default.jpg", yt.getImage());
		// The YouTube URL is built from the id kit1 and carries no scheme.
		assertEquals("www.youtube.com/watch?v=kit1", yt.getUrl());
		assertTrue(WebAccess.searchYoutubeVideo("kitten park").isEmpty());

		ArrayList<Video> vimeo = WebAccess.searchVimeoVideo("anna");
		assertEquals(2, vimeo.size());
		Video v = vimeo.get(0);
		assertEquals("Sea at dawn", v.getTitle());
		assertEquals("Waves<br />and light", v.getDesc());
		assertEquals("https://i.vimeocdn.com/video/1001_200x150.jpg", v.getImage());
		// An unknown Vimeo user gives null, whereas a YouTube search with no hits gives an empty
		// list.
		assertNull(WebAccess.searchVimeoVideo("nobody"));

		Post p = new Post();
		p.setElements(new ArrayList<Element>());
		for (Video each : new Video[] { yt, v }) {
			Element e = new Element();
			e.setType(Element.TYPE_VIDEO_LINK);
			e.setVideo(each);
			e.setSubContent(each == v ? "vimeo" : null);
			p.getElements().add(e);
		}
		String html = BloggerHelper.formatBlogElements(p);
		// YouTube gets a 420×315 iframe with a protocol-relative embed URL; the Vimeo src has
		// query parameters, with "&" escaped as "&amp;".
		assertTrue(html, html.contains("<iframe width=\"420\" height=\"315\" src=\"//www.youtube.com/embed/kit1\""));
		assertTrue(html, html.contains("<iframe src=\"https://player.vimeo.com/video/1001?title=0&amp;"));
	}
}
