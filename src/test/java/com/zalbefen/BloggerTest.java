/*
 * Tests the Blogger flow of the Blogs tab. Before each test BloggerServer and PicasaServer are
 * started, then the app, and choose() plays the account chooser's answer. The tests check that a
 * chosen account's blogs are stored and listed, and that blogs already added are left out of the
 * pick list. They also check that a cancelled choice, an account without blogs and a consent
 * request are handled, and that tapping a blog shows its details. Last, they check that publishing
 * uploads a picture to an album, replaces its placeholder and later updates the same Blogger post.
 */
package com.zalbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.AccountPicker;
import com.google.api.services.blogger.model.Post;
import com.zalbefen.custom.AddElement;
import com.zalbefen.database.DbHelper;
import com.zalbefen.fragments.BlogList;
import com.zalbefen.fragments.NewPost;
import com.zalbefen.models.Blog;
import com.zalbefen.web.AlbumList;
import com.zalbefen.web.BloggerHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standins.BloggerServer;
import standins.PicasaServer;

/** Blogger blogs added from the Blogs tab, shown, published to. */
public class BloggerTest extends AppTest {

	private static final String ANN = "ann@example.com";
	private BloggerServer blogger;
	private PicasaServer picasa;
	private MainActivity main;

	@Before
	public void standIns() throws Exception {
		blogger = BloggerServer.start();
		picasa = PicasaServer.start();
		main = start();
		// Waits for the blog list, so each test starts with BlogList.blogList loaded.
		until(() -> BlogList.blogList != null);
	}

	/** Blogger button: the chooser is started and answers with account, a device account (null: none). */
	private void choose(String account) {
		main.findViewById(R.id.btnAddBl).performClick();
		IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AccountPicker.ACTION_CHOOSE_ACCOUNT, chooser.intent.getAction());
		if (account == null) {
			shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
			return;
		}
		// The account is registered with the AccountManager under type com.google before the
		// result arrives, so the name the chooser returns is one the device has.
		shadowOf(AccountManager.get(main)).addAccount(new Account(account, "com.google"));
		shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
	}

	/**
	 * Finds the Blogs tab row whose name button shows name, or null while it isn't listed; rows
	 * without a name button are skipped.
	 */
	private Button row(String name) {
		LinearLayout rows = (LinearLayout) main.findViewById(R.id.vBlogs);
		for (int i = 0; i < rows.getChildCount(); i++) {
			Button b = (Button) rows.getChildAt(i).findViewById(R.id.btnName);
			if (b != null && b.getText().toString().equals(name))
				return b;
		}
		return null;
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String dialogText() {
		// Empty rather than null when no dialog exists yet, so until() conditions can compare it
		// with equals before any dialog shows.
		return dialog() == null ? "" : String.valueOf(shadowOf(dialog()).getMessage());
	}

	@Test
	public void addsTheChosenAccountsBlog() throws Exception {
		String id = blogger.addBlog(ANN, "Ann's notes", "http://ann.blogspot.com/").getId();
		choose(ANN);
		until(() -> row("Ann's notes") != null);
		Blog b = DbHelper.loadBlogs().get(0);
		assertTrue(b.isBlogger());
		// The stored blog takes its blog id and URL from the server, and takes the chosen account
		// as its user name.
		assertEquals(Arrays.asList(id, "http://ann.blogspot.com/", ANN), Arrays.asList(b.getBlogId(), b.getUrl(), b.getUsername()));
		assertEquals(b, BlogList.blogList.get(0));
		assertEquals(main.getString(R.string.msg_saved), ShadowToast.getTextOfLatestToast());
		// All of the account's blogs are added now.
		choose(ANN);
		// Nothing is left to add, so a message dialog shows and the list keeps its one blog.
		until(() -> dialogText().equals(main.getString(R.string.msg_no_blog_set)));
		assertEquals(1, BlogList.blogList.size());
	}

	@Test
	public void offersOnlyBlogsNotYetAddedInAPickList() throws Exception {
		blogger.addBlog(ANN, "One", "http://one.blogspot.com/");
		choose(ANN);
		until(() -> BlogList.blogList.size() == 1);
		blogger.addBlog(ANN, "Two", "http://two.blogspot.com/");
		blogger.addBlog(ANN, "Three", "http://three.blogspot.com/");
		choose(ANN);
		until(() -> dialog() != null && dialog().getListView() != null);
		// Two and Three are offered and One is left out; item 1 is Three, which is appended after
		// One.
		assertEquals(2, dialog().getListView().getCount());
		shadowOf(dialog()).clickOnItem(1);
		until(() -> row("Three") != null);
		assertEquals(2, DbHelper.loadBlogs().size());
		assertEquals("Three", BlogList.blogList.get(1).getBlogName());
	}

	@Test
	public void noAccountAndAFailingListAreReported() throws Exception {
		// A recreated activity (blogs already loaded) still has its Blogger button.
		main = start();
		// Cancelling the chooser shows a toast and adds nothing.
		choose(null);
		assertEquals(main.getString(R.string.err_no_blogger_acc), ShadowToast.getTextOfLatestToast());
		// An account with no Blogger profile: the stand-in answers 404.
		choose("bob@example.com");
		// The failed list load shows its error in a dialog and leaves the blog list empty.
		until(() -> dialogText().equals(main.getString(R.string.err_blogger_blog_list)));
		assertTrue(BlogList.blogList.isEmpty());
	}

	@Test
	public void consentIsAskedThenTheListComes() throws Exception {
		blogger.addBlog(ANN, "Ann's notes", "http://ann.blogspot.com/");
		// With askConsent set, the token request needs the user's consent first, so the app starts
		// the consent screen and waits for its result.
		GoogleAuthUtil.askConsent = true;
		choose(ANN);
		IntentForResult[] consent = new IntentForResult[1];
		// A one-element array holds the intent because a lambda can't assign a local variable.
		until(() -> (consent[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
		assertEquals(GoogleAuthUtil.ACTION_CONSENT, consent[0].intent.getAction());
		// Only the low 16 bits are compared, since the support library packs a fragment's index
		// into the upper bits of request codes started from a fragment.
		assertEquals(4, consent[0].requestCode & 0xffff);
		shadowOf(main).receiveResult(consent[0].intent, Activity.RESULT_OK, null);
		until(() -> row("Ann's notes") != null);
	}

	@Test
	public void tappingABloggerBlogShowsItsDetails() throws Exception {
		blogger.addBlog(ANN, "Ann's notes", "http://ann.blogspot.com/");
		choose(ANN);
		until(() -> row("Ann's notes") != null);
		row("Ann's notes").performClick();
		String text = dialogText();
		// The details dialog holds the name, the URL, the account and a Blogger note.
		for (String s : new String[] { "Ann's notes", "http://ann.blogspot.com/", ANN, main.getString(R.string.blogger_note) })
			assertTrue(text, text.contains(s));
	}

	@Test
	public void publishesWithPicturesToPicasaAndUpdatesTheSamePost() throws Exception {
		// The album title differs from the blog name only in case, and the upload below still
		// lands in this album.
		String album = picasa.addAlbum(ANN, "ann's NOTES");
		String blogId = blogger.addBlog(ANN, "Ann's notes", "http://ann.blogspot.com/").getId();
		choose(ANN);
		until(() -> BlogList.blogList.size() == 1);

		main.findViewById(R.id.tab2).performClick();
		until(() -> main.findViewById(R.id.txtTitle) != null);
		((EditText) main.findViewById(R.id.txtTitle)).setText("Cats");
		((EditText) main.findViewById(R.id.txtTags)).setText("pets,cats");
		main.findViewById(R.id.btnBlog).performClick();
		shadowOf(dialog()).clickOnItem(0);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until the blog picked in the dialog is on the post.
		until(() -> !NewPost.post.getBlogs().isEmpty());
		// The picture editor answers with a PNG file of the device.
		File png = new File(main.getFilesDir(), "cat.png");
		Bitmap bm = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		main.findViewById(R.id.btnElement).performClick();
		main.findViewById(R.id.btn4).performClick();
		IntentForResult editor = shadowOf(main).getNextStartedActivityForResult();
		// The editor isn't built. The element it shares through AddElement.element is filled in
		// directly, and then RESULT_OK is returned.
		AddElement.element.setContent(png.getPath());
		AddElement.element.setSubContent("Red cat");
		AddElement.element.setScale(ScaleType.FIT_CENTER);
		shadowOf(main).receiveResult(editor.intent, Activity.RESULT_OK, new Intent());

		// A picture that fails to upload fails the blog's publish; the post stays open.
		File moved = new File(main.getFilesDir(), "moved.png");
		// With the file moved away, the picture can't be read, so its upload fails.
		assertTrue(png.renameTo(moved));
		main.findViewById(R.id.btnPost).performClick();
		until(() -> dialogText().equals("Ann's notes: " + main.getString(R.string.connection_error) + "\n"));
		// No Blogger post is made when the picture upload fails.
		assertTrue(blogger.posts(blogId).isEmpty());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(moved.renameTo(png));
		// Clears the dialog record, so the next wait reads only dialogs shown after this point.
		ShadowAlertDialog.reset();

		// A device maps .png to image/png; the type sent names the bytes sent.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
		main.findViewById(R.id.btnPost).performClick();
		until(() -> dialogText().equals(main.getString(R.string.msg_post_success)));
		List<Post> posts = blogger.posts(blogId);
		assertEquals(1, posts.size());
		// The tags "pets,cats" become two labels.
		assertEquals(Arrays.asList("pets", "cats"), posts.get(0).getLabels());
		assertEquals(album, picasa.photos().get(0).albumId);
		byte[] photo = picasa.photos().get(0).bytes;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		Bitmap got = BitmapFactory.decodeByteArray(photo, 0, photo.length, opts);
		// The type PicasaServer recorded equals the MIME type BitmapFactory finds in the bytes.
		assertEquals(opts.outMimeType, picasa.photos().get(0).type);
		assertEquals("8x8", got.getWidth() + "x" + got.getHeight());
		// The centre pixel of the uploaded picture is still red.
		assertTrue(Color.red(got.getPixel(4, 4)) > 200 && Color.green(got.getPixel(4, 4)) < 50);
		String html = posts.get(0).getContent();
		// The placeholder around the file path is replaced by the photo URL PicasaServer gave.
		assertTrue(html, html.contains("src=\"https://picasaweb.google.com/data/media/0\""));
		assertFalse(html, html.contains(BloggerHelper.IMG_PLACEHOLDER));

		// Stored as published; opened again from the Archive and published with a new title.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// OK on the success dialog leads to the Archive, which now lists the published post.
		until(() -> main.findViewById(R.id.list) != null && ((ListView) main.findViewById(R.id.list)).getCount() == 1);
		ListView list = (ListView) main.findViewById(R.id.list);
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnInfo).performClick();
		until(() -> main.findViewById(R.id.txtTitle) != null);
		((EditText) main.findViewById(R.id.txtTitle)).setText("More cats");
		ShadowAlertDialog.reset();
		main.findViewById(R.id.btnPost).performClick();
		until(() -> dialogText().equals(main.getString(R.string.msg_post_success)));
		posts = blogger.posts(blogId);
		// There is still one Blogger post, so publishing again updated it. The photo count stays
		// at 1, so the picture isn't uploaded twice.
		assertEquals(1, posts.size());
		assertEquals("More cats", posts.get(0).getTitle());
		assertEquals(1, picasa.photos().size());
	}

	@Test
	public void albumListReadsTheAccountsAlbumFeed() throws Exception {
		picasa.addAlbum(ANN, "Trips");
		picasa.addAlbum(ANN, "Cats & dogs");
		// The token comes from GoogleAuthUtil.getToken for the Picasa scope; names come back in
		// the order the albums were added, with "&" kept.
		AlbumList al = new AlbumList(GoogleAuthUtil.getToken(main, ANN, "oauth2:https://picasaweb.google.com/data/"), ANN);
		assertTrue(al.fetchAlbumList());
		assertEquals(Arrays.asList("Trips", "Cats & dogs"), Arrays.asList(al.getAlbumNames()));
		// A token the server doesn't know makes fetchAlbumList return false.
		assertFalse(new AlbumList("expired", ANN).fetchAlbumList());
	}
}
