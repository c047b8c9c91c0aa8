/*
 * Tests New Post's element editors, which run as separate activities. footer() taps an element
 * button, editor() builds the activity from the intent main recorded, and close() passes the
 * editor's result code back to main by receiveResult. Elements are read from the adapter wrapped
 * inside the list's HeaderViewListAdapter. Other tests also use blogs(), dialog(), click(), png()
 * and assertPreview(). The tests cover blog choice, each editor's HTML output, editing in place,
 * drag and drop, removal, saving a draft and sharing a picture.
 */
package com.zalbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbefen.database.DbHelper;
import com.zalbefen.dragNdrop.DropListener;
import com.zalbefen.fragments.BlogList;
import com.zalbefen.fragments.NewPost;
import com.zalbefen.models.Blog;
import com.zalbefen.models.Element;
import com.zalbefen.models.Post;
import com.zalbefen.utils.ImageSelector;
import com.zalbefen.web.BloggerHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Composing a post on New Post with the element editors, and sharing a picture into it. */
public class ComposeTest extends AppTest {

	MainActivity main;
	private Intent started;

	/** Blogs A (id 1) and B (id 2) in the blog list. */
	static void blogs() {
		// Tests that need a blog to open New Post or to share call this before start().
		BlogList.blogList = new ArrayList<Blog>();
		for (int i = 1; i <= 2; i++) {
			Blog b = new Blog();
			b.setId(i);
			b.setBlogName(i == 1 ? "A" : "B");
			BlogList.blogList.add(b);
		}
	}

	private NewPost openNewPost() throws Exception {
		blogs();
		main = start();
		main.findViewById(R.id.tab2).performClick();
		until(() -> newPost() != null);
		return newPost();
	}

	NewPost newPost() {
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.container);
		// Null until NewPost is shown and has its view, so until() can poll on it.
		return f instanceof NewPost && f.getView() != null ? (NewPost) f : null;
	}

	private ListView list() {
		return (ListView) newPost().getView().findViewById(R.id.dList);
	}

	private BaseAdapter adapter() {
		// Unwrapping drops the list's extra rows, so positions here count from the first element.
		return (BaseAdapter) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
	}

	private String contents() {
		String s = "";
		for (int i = 0; i < adapter().getCount(); i++)
			s += ((Element) adapter().getItem(i)).getContent() + "|";
		return s;
	}

	/** Taps element button btn of the footer and builds the editor it starts. */
	private Activity footer(int btn) throws Exception {
		newPost().getView().findViewById(R.id.btnElement).performClick();
		ListAdapter a = list().getAdapter();
		// After btnElement, the last row of the outer adapter holds the element buttons, so btn is
		// looked for there.
		a.getView(a.getCount() - 1, null, list()).findViewById(btn).performClick();
		return editor();
	}

	@SuppressWarnings("unchecked")
	private Activity editor() throws Exception {
		// Kept in started for close(), which needs the request intent to hand the result back.
		started = shadowOf(main).getNextStartedActivityForResult().intent;
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
		// Built with the same intent, so the editor sees the extras main sent.
		return Robolectric.buildActivity(c, started).setup().get();
	}

	private static void type(Activity ed, int id, String text) {
		((EditText) ed.findViewById(id)).setText(text);
	}

	/** Adds an element by the editor of footer button btn, its txt set to text. */
	private void add(int btn, String text) throws Exception {
		Activity ed = footer(btn);
		type(ed, R.id.txt, text);
		close(ed, null);
	}

	/** Closes the editor by its close button (save) or the back key and answer yes or no. */
	private void close(Activity ed, Boolean yes) {
		if (yes == null) {
			ed.findViewById(R.id.btnClose).performClick();
		} else {
			// The back key asks whether to keep the changes: yes keeps them and no drops them, as
			// the quote and list cases below show.
			ed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			click(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
		}
		assertTrue(ed.isFinishing());
		// The editor's own result code is passed on, so both a save and a discard reach NewPost.
		shadowOf(main).receiveResult(started, shadowOf(ed).getResultCode(), null);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks a button of the latest dialog; its listener runs from the main looper. */
	static void click(int which) {
		dialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static File png(File f) throws Exception {
		f.getParentFile().mkdirs();
		// An 8x6 black RGB picture, the size assertPreview() expects.
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	/** The editor's preview shows the photo that png() writes. */
	static void assertPreview(Activity ed) {
		Bitmap bm = ((BitmapDrawable) ((ImageButton) ed.findViewById(R.id.img)).getDrawable()).getBitmap();
		assertEquals("8x6", bm.getWidth() + "x" + bm.getHeight());
	}

	private void touch(int action, int position) {
		// Advancing the looper 50 ms before each event lets handlers posted by the previous touch
		// run first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// getChildAt counts from the first visible row, so the list position is made relative to
		// it.
		View row = list().getChildAt(position - list().getFirstVisiblePosition());
		long t = SystemClock.uptimeMillis();
		list().dispatchTouchEvent(MotionEvent.obtain(t, t, action, row.getWidth() / 2, (row.getTop() + row.getBottom()) / 2, 0));
	}

	@Test
	public void blogsPickedInDialog() throws Exception {
		View v = openNewPost().getView();
		v.findViewById(R.id.btnCategory).performClick();
		assertEquals(main.getString(R.string.msg_sel_blog), message());
		TextView btnBlog = (TextView) v.findViewById(R.id.btnBlog);
		// Negative comes first, so a blog picked and then cancelled isn't kept; after that, item 1
		// with OK sets B alone.
		for (int which : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			btnBlog.performClick();
			shadowOf(dialog()).clickOnItem(1);
			click(which);
		}
		assertEquals(Arrays.asList(BlogList.blogList.get(1)), NewPost.post.getBlogs());
		assertEquals("B", btnBlog.getText().toString());
	}

	@Test
	public void eachEditorAddsItsElement() throws Exception {
		openNewPost();
		Activity ed = footer(R.id.btn1);
		// Text with < and a blank line, aligned right; the HTML below escapes < and puts each
		// paragraph in its own right-aligned p.
		type(ed, R.id.txt, "a<b\n\nc");
		ed.findViewById(R.id.btnRight).performClick();
		close(ed, null);
		// The video editor is only checked for its type; it is never closed, so it adds no
		// element.
		assertTrue(footer(R.id.btn2) instanceof AddElementVideo);
		ed = footer(R.id.btn3);
		ed.findViewById(R.id.btnClose).performClick();
		// An empty tweet is refused with a message, and the editor stays open.
		assertEquals(ed.getString(R.string.msg_invalid_tweet), message());
		assertFalse(ed.isFinishing());
		type(ed, R.id.txt, "hi");
		close(ed, null);
		ed = footer(R.id.btn4);
		// The picture is written at ImageSelector.file before the pick; after dialog item 1 and a
		// RESULT_OK with no data, the preview shows that 8x6 picture.
		png(ImageSelector.file);
		ed.findViewById(R.id.img).performClick();
		shadowOf(dialog()).clickOnItem(1);
		shadowOf(ed).receiveResult(shadowOf(ed).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertPreview(ed);
		type(ed, R.id.txt, "cat");
		ed.findViewById(R.id.btnFit).performClick();
		close(ed, null);
		add(R.id.btn5, "x.org");
		ed = footer(R.id.btn6);
		type(ed, R.id.txt, "q");
		close(ed, true);
		add(R.id.btn7, "x\ny");
		ed = footer(R.id.btn7);
		type(ed, R.id.txt, "z");
		// Back and then no drops "z", so the list element holds only x and y.
		close(ed, false);

		Post p = new Post();
		for (int i = 0; i < adapter().getCount(); i++)
			p.getElements().add((Element) adapter().getItem(i));
		// Element 2 is the picture, after the text and the tweet; its content is a file path that
		// exists.
		String img = p.getElements().get(2).getContent();
		assertTrue(new File(img).exists());
		// The picture's path stands between two placeholders in both href and src, and publishing
		// replaces them.
		String ph = BloggerHelper.IMG_PLACEHOLDER + img + BloggerHelper.IMG_PLACEHOLDER;
		assertEquals("<p style=\"text-align:right\">a&lt;b</p><p style=\"text-align:right\">c</p><p>hi</p>"
				+ "<p><a href=\"" + ph + "\"><img title=\"cat\" class=\"alignnone size-full\" alt=\"image\" src=\"" + ph
				+ "\" width=\"100%\" /></a></p><p><a href=\"http://x.org\">x.org</a></p><p><i>\"q\"</i></p>"
				+ "<p><ul><li>x</li><li>y</li></ul></p>", BloggerHelper.formatBlogElements(p));
		View row = adapter().getView(0, null, list());
		assertEquals("a<b\n\nc", ((TextView) row.findViewById(R.id.txt)).getText().toString().trim());
		row = adapter().getView(2, null, list());
		assertEquals("cat", ((TextView) row.findViewById(R.id.imgName)).getText().toString());
	}

	@Test
	public void editReplacesInPlaceCancelLeaves() throws Exception {
		openNewPost();
		add(R.id.btn6, "q1");
		add(R.id.btn7, "l1");
		for (boolean yes : new boolean[] { true, false }) {
			// List position 2 is the quote, the first element, and tapping it opens its editor.
			// Pass one saves q2 with yes; pass two sees q2 and drops q3 with no.
			touch(MotionEvent.ACTION_DOWN, 2);
			touch(MotionEvent.ACTION_UP, 2);
			Activity ed = editor();
			assertEquals("q" + (yes ? 1 : 2), ((EditText) ed.findViewById(R.id.txt)).getText().toString());
			type(ed, R.id.txt, yes ? "q2" : "q3");
			close(ed, yes);
		}
		assertEquals("q2|l1|", contents());
	}

	@Test
	public void dragDropAndRemove() throws Exception {
		openNewPost();
		for (String s : new String[] { "a", "b", "c" })
			add(R.id.btn7, s);
		touch(MotionEvent.ACTION_DOWN, 2);
		touch(MotionEvent.ACTION_MOVE, 4);
		touch(MotionEvent.ACTION_UP, 4);
		// A downward move lands one place earlier, as the dragged row leaves its place first.
		assertEquals("b|a|c|", contents());
		// onDrop is called directly with list positions, which count two rows before the elements.
		DropListener d = (DropListener) adapter();
		d.onDrop(1, 3);
		d.onDrop(5, 2);
		// Drops from position 1, before the elements, or from 5, past them, change nothing.
		assertEquals("b|a|c|", contents());
		d.onDrop(4, 0);
		// From position 4 (c) to 0, above the first element, c moves to the front.
		assertEquals("c|b|a|", contents());
		d.onDrop(2, 99);
		assertEquals("b|c|a|", contents());
		adapter().getView(0, null, list()).findViewById(R.id.close).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		// The first row's close button asks first, and OK removes b.
		assertEquals("c|a|", contents());
	}

	@Test
	public void saveStoresDraftAndShowsArchive() throws Exception {
		View v = openNewPost().getView();
		((EditText) v.findViewById(R.id.txtTitle)).setText("T");
		((EditText) v.findViewById(R.id.txtTags)).setText("x,y");
		add(R.id.btn7, "i");
		v.findViewById(R.id.btnSave).performClick();
		assertEquals(R.id.tab3, main.currentTab.getId());
		Post p = DbHelper.loadPosts(0, null).get(0);
		assertEquals("T x,y i false", p.getTitle() + " " + p.getTags() + " " + p.getElements().get(0).getContent() + " " + p.isUploaded());
	}

	private void share() throws Exception {
		File f = png(new File(RuntimeEnvironment.getApplication().getCacheDir(), "s.png"));
		// The app is started as a share of a PNG file, the way an ACTION_SEND from another app
		// reaches it.
		main = start(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sharedImageOpensPictureEditor() throws Exception {
		// A blog is needed here, or the share is refused as in shareRefusedWithoutBlog.
		blogs();
		share();
		Activity ed = editor();
		assertTrue(ed instanceof AddElementPic);
		assertPreview(ed);
		close(ed, null);
		// Saving the editor adds a picture element whose content ends with the shared file's name.
		assertTrue(contents().endsWith("s.png|"));
	}

	@Test
	public void shareIntoTheRunningAppAfterNewPostWasShown() throws Exception {
		openNewPost();
		main.findViewById(R.id.tab1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		File f = png(new File(main.getCacheDir(), "s.png"));
		// The share arrives as a new intent while the Blogs tab is showing; the picture editor is
		// found started once New Post is shown again.
		main.onNewIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)));
		main.findViewById(R.id.tab2).performClick();
		until(() -> newPost() != null);
		assertTrue(editor() instanceof AddElementPic);
	}

	@Test
	public void shareRefusedWithoutBlog() throws Exception {
		BlogList.blogList = new ArrayList<Blog>();
		share();
		// With no blog, an error dialog shows and the Blogs tab stays current.
		assertEquals(main.getString(R.string.err_no_blog), message());
		assertEquals(R.id.tab1, main.currentTab.getId());
	}
}
