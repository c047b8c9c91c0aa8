/*
 * Drives the Archive tab, which lists stored posts, through the running activity. Posts are
 * written straight to DbHelper and the tab is opened; helpers then read titles and rows back from
 * the PostList adapter and answer its single-choice dialogs. The tests check listing order, status
 * labels, each sort and filter item, the two-tap remove and reopening a post in New Post, and that
 * a choice cancelled with back is dropped.
 */
package com.zalbefen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbefen.database.DbHelper;
import com.zalbefen.fragments.BlogList;
import com.zalbefen.fragments.NewPost;
import com.zalbefen.fragments.PostList;
import com.zalbefen.models.Element;
import com.zalbefen.models.Post;
import com.zalbefen.utils.Commons;

import org.junit.Test;

/** The Archive's list, filter, sorts, info and remove. */
public class ArchiveTest extends AppTest {

	private MainActivity main;

	private Fragment shown() {
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private View view(int id) {
		return shown().getView().findViewById(id);
	}

	/** The listed titles, comma-separated, or null before the list is loaded. */
	private String titles() {
		// Null until PostList is shown with its view, so until() keeps polling. A post with an
		// empty title adds an empty entry, as in the trailing comma of "d,C,b,".
		if (!(shown() instanceof PostList) || shown().getView() == null)
			return null;
		ListAdapter a = ((ListView) view(R.id.list)).getAdapter();
		String s = "";
		for (int i = 0; a != null && i < a.getCount(); i++)
			s += (i > 0 ? "," : "") + ((Post) a.getItem(i)).getTitle();
		return s;
	}

	private View row(int i) {
		ListView l = (ListView) view(R.id.list);
		return l.getAdapter().getView(i, null, l);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** Picks item i in the dialog that button btn opens, then Done. */
	private void choose(int btn, int i) {
		view(btn).performClick();
		shadowOf(ComposeTest.dialog()).clickOnItem(i);
		ComposeTest.click(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Blog indexes refer to BlogList.blogList, so ComposeTest.blogs() must run first; 0 and 1 are
	 * blogs A and B.
	 */
	private static void post(String title, boolean uploaded, long date, int... blogs) {
		Post p = new Post();
		p.setTitle(title);
		p.setTags("t");
		p.setUploaded(uploaded);
		p.setDate(date);
		for (int b : blogs)
			p.getBlogs().add(BlogList.blogList.get(b));
		Element e = new Element();
		e.setType(Element.TYPE_LIST);
		e.setContent("x");
		p.getElements().add(e);
		DbHelper.savePost(p);
	}

	@Test
	public void archiveListsFiltersSortsOpensAndRemoves() throws Exception {
		ComposeTest.blogs();
		main = start();
		post("d", false, 4000, 0, 1);
		post("b", false, 2000, 1);
		post("C", true, 3000, 0);
		post("", true, 1000, 0);
		main.findViewById(R.id.tab3).performClick();
		// The default order is newest first: dates 4000, 3000, 2000 and 1000 give d, C, b and the
		// untitled post.
		until(() -> "d,C,b,".equals(titles()));
		View row = row(3);
		assertEquals("Untitled " + Commons.millsToDateTime(1000) + " Published",
				text(row.findViewById(R.id.lblTitle)) + " " + text(row.findViewById(R.id.lblDate)) + " " + text(row.findViewById(R.id.lblStatus)));
		assertEquals("Draft", text(row(0).findViewById(R.id.lblStatus)));

		// Entry i is the order expected after picking sort item i. Entry 5 puts "", "C", "b", "d"
		// in character-code order, where uppercase comes before lowercase.
		String[] sorted = { "d,C,b,", ",b,C,d", "d,b,C,", "b,d,,C", "C,,d,b", ",C,b,d" };
		for (int i = 0; i < sorted.length; i++) {
			choose(R.id.btnSort, i);
			String s = sorted[i];
			until(() -> s.equals(titles()));
		}
		// Filter item 2 keeps only the drafts b and d, still in the last sort's order.
		choose(R.id.btnFilter, 2);
		until(() -> "b,d".equals(titles()));

		View remove = row(0).findViewById(R.id.btnRemove);
		// The first tap changes nothing; the second removes b, leaving three of the four stored
		// posts.
		remove.performClick();
		assertEquals("b,d", titles());
		remove.performClick();
		assertEquals("d", titles());
		assertEquals(3, DbHelper.loadPosts(0, null).size());

		row(0).findViewById(R.id.btnInfo).performClick();
		until(() -> shown() instanceof NewPost && shown().getView() != null);
		// The reopened post shows its title, its tags and blogs A and B joined by a comma.
		assertEquals("d t A,B", text(view(R.id.txtTitle)) + " " + text(view(R.id.txtTags)) + " "
				+ text(view(R.id.btnBlog)));
		assertEquals("x", NewPost.post.getElements().get(0).getContent());
	}

	@Test
	public void aChoiceLeftByBackIsNotKept() throws Exception {
		ComposeTest.blogs();
		main = start();
		main.findViewById(R.id.tab3).performClick();
		until(() -> titles() != null);
		for (int btn : new int[] { R.id.btnFilter, R.id.btnSort }) {
			view(btn).performClick();
			shadowOf(ComposeTest.dialog()).clickOnItem(1);
			// Item 1 is picked and the dialog cancelled; when the dialog is reopened, item 0 is
			// still checked.
			ComposeTest.dialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
			view(btn).performClick();
			assertEquals(0, ComposeTest.dialog().getListView().getCheckedItemPosition());
		}
	}
}
