/*
 * Connects a fragment to the Blogger API so the user can pick an account, add one of their blogs
 * and publish posts to it. showBlogPicker installs a callback and opens the account chooser. The
 * fragment forwards the chooser's result to onActivityResult, which leads to getBlogs on a worker
 * thread, then to showBlogList and saveBlog on the UI thread. For posting, formatBlogElements
 * turns a post's elements into HTML whose image paths are wrapped in markers. uploadPost replaces
 * those markers with URLs of images uploaded through PicasaHelper, then inserts or updates the
 * post. The callback field and the credential's selected account are shared across these flows.
 */
package com.zalbefen.web;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.services.blogger.Blogger;
import com.google.api.services.blogger.model.BlogList;
import com.zalbefen.R;
import com.zalbefen.custom.CustomFragment;
import com.zalbefen.database.DbHelper;
import com.zalbefen.models.Blog;
import com.zalbefen.models.Element;
import com.zalbefen.models.MediaFile;
import com.zalbefen.models.Post;
import com.zalbefen.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BloggerHelper {
	/**
	 * Wraps a local image path on both sides in the generated HTML so uploadPost can find it and
	 * swap in the hosted URL; "/a.jpg" becomes the marker, then "/a.jpg", then the marker again.
	 */
	public static final String IMG_PLACEHOLDER = "<img_place_holder>";
	
	private static final String SELF = "self";
	private Blogger blogger;
	private CustomFragment fragment;
	private GoogleAccountCredential credential;
	/**
	 * Only one flow is tracked at a time: showBlogPicker and uploadPost each replace this, and
	 * onActivityResult reports to whichever was set last.
	 */
	private BloggerCallback callback;

	public interface BloggerCallback {
		void onAuth(boolean ok);
		void onAccountSelected(String account);
		void onComplete(boolean ok);
	}

	public BloggerHelper(CustomFragment fragment, String account) {
		this.fragment = fragment;
		ArrayList<String> scope = new ArrayList<String>();
		scope.add("https://www.googleapis.com/auth/blogger");
		scope.add("https://picasaweb.google.com/data/");
		// Both scopes are requested so that one token serves the Blogger client and also the image
		// requests that uploadPost makes with getToken.
		credential = GoogleAccountCredential.usingOAuth2(fragment.parent, scope);
		credential.setSelectedAccountName(account);
		blogger = new Blogger.Builder(AndroidHttp.newCompatibleTransport(), new JacksonFactory(), credential)
			.setApplicationName("Fedora/1.3").build();
	}

	public void selectAccount() {
		// The fragment must pass the chooser's result on to onActivityResult, which is where the
		// picked name is stored.
		fragment.startActivityForResult(credential.newChooseAccountIntent(), CustomFragment.REQ_ACCOUNT_PICKER);
	}

	/**
	 * REQ_ACCOUNT_PICKER is the account chooser and REQ_AUTH the auth-recovery screen; results are
	 * dropped when no callback is set.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(callback != null) {
			if(requestCode == CustomFragment.REQ_ACCOUNT_PICKER) {
				if(resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
					String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
					// A null name leaves the earlier account in place, but the callback is still
					// told null.
					if(accountName != null)
						credential.setSelectedAccountName(accountName);
					callback.onAccountSelected(accountName);
				} else {
					callback.onAccountSelected(null);
				}
			} else if(requestCode == CustomFragment.REQ_AUTH) {
				callback.onAuth(resultCode == Activity.RESULT_OK);
			}
		}
	}

	public void showBlogPicker() {
		// Set up the callback
		callback = new BloggerCallback() {
			@Override
			public void onAuth(boolean ok) {
				if(ok) {
					getBlogs();
				} else {
					Toast.makeText(fragment.parent, R.string.err_blogger_auth, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onAccountSelected(String account) {
				if(account != null) {
					getBlogs();
				} else {
					Toast.makeText(fragment.parent, R.string.err_no_blogger_acc, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onComplete(boolean ok) {	}
		};

		selectAccount();
	}

	private void getBlogs() {
		final ProgressDialog dialog = ProgressDialog.show(fragment.parent, null, fragment.getString(R.string.alert_loading));
		// Listing blogs is a blocking network call, so it runs on a new thread; dismissing the
		// dialog and every UI step are posted back with runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The field mask limits the response to each blog's id, name and url, which
					// are the only fields read below.
					Blogger.Blogs.ListByUser request = blogger.blogs().listByUser(SELF);
					request.setFields("items(id,name,url)");
					final BlogList blogList = request.execute();
					fragment.parent.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							ArrayList<Blog> bList = new ArrayList<Blog>();
							if(blogList != null) {
								List<com.google.api.services.blogger.model.Blog> blogs = blogList.getItems();
								if(blogs != null && blogs.size() > 0) {
									for(com.google.api.services.blogger.model.Blog entry : blogs) {
										// Blogs whose URL is already stored are skipped, so when
										// every blog is stored the list ends up empty and the
										// no-blog message is shown instead of a picker.
										if(DbHelper.alreadyAdded(entry.getUrl())) continue;
										Blog blog = new Blog();
										blog.setBlogger(true);
										blog.setBlogId(entry.getId());
										blog.setBlogName(entry.getName());
										blog.setUrl(entry.getUrl());
										blog.setUsername(credential.getSelectedAccountName());
										bList.add(blog);
									}
								}
							}
							if(bList.size() == 0) {
								Utils.showDialog(fragment.parent, fragment.getString(R.string.msg_no_blog_set));
							} else {
								showBlogList(bList);
							}
						}
					});
				} catch(final UserRecoverableAuthIOException e) {
					fragment.parent.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							// The user grants access on this screen; its result comes back as
							// REQ_AUTH, and onAuth retries getBlogs.
							fragment.startActivityForResult(e.getIntent(), CustomFragment.REQ_AUTH);
						}
					});
				} catch (final Exception e) {
					fragment.parent.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							Utils.showDialog(fragment.parent, fragment.getString(R.string.err_blogger_blog_list));
						}
					});
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void showBlogList(final ArrayList<Blog> blogs) {
		// Exactly one new blog is saved without asking. Otherwise the names are listed in the same
		// order as blogs, so which indexes straight into the list. An empty list never gets here,
		// because getBlogs checks for it first.
		if(blogs.size() != 1) {
			String[] names = new String[blogs.size()];
			for(int i = 0; i < blogs.size(); i++)
				names[i] = blogs.get(i).getBlogName();

			AlertDialog.Builder builder = new AlertDialog.Builder(fragment.parent);
			builder.setTitle(R.string.select_blog);
			builder.setItems(names, new DialogInterface.OnClickListener() {		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Blog blog = blogs.get(which);
					saveBlog(blog);
				}
			});
			// This button only closes the dialog, so it acts as cancel and nothing is saved.
			builder.setPositiveButton(R.string.cancel, null);
			builder.create().show();
		} else {
			saveBlog(blogs.get(0));
		}
	}

	private void saveBlog(Blog blog) {
		// The blog goes both into the database and into the static list held by the BlogList
		// fragment, keeping the two in step.
		Toast.makeText(fragment.parent, R.string.msg_saved, Toast.LENGTH_SHORT).show();
		DbHelper.saveBlog(blog);
		com.zalbefen.fragments.BlogList.blogList.add(blog);
		// Tells the fragment a blog was added, as if BlogSetting had returned OK, so it can refresh.
		fragment.onActivityResult(CustomFragment.REQ_BLOG_SETTING, Activity.RESULT_OK, null);
	}

	/**
	 * Blocks on network calls on the calling thread; only the auth screen is posted to the UI
	 * thread. data is the HTML from formatBlogElements.
	 */
	public void uploadPost(Post post, Blog b, BloggerCallback callback, String data) {
		this.callback = callback;

		try {
			if (data.contains(IMG_PLACEHOLDER)) {
				// Upload images to picasa
				String auth = credential.getToken();
				String album = PicasaHelper.getPicasaAlbumId(b.getBlogName(), auth);
				// A picture element's content is the same path that formatBlogElements wrapped in
				// markers, so one replace swaps both its href and its src for the uploaded URL. A
				// null album, meaning no album is named after the blog, makes PicasaHelper use the
				// default album.
				for (Element ele : post.getElements()) {
					if (ele.getType() == Element.TYPE_PICTURE) {
						String file = ele.getContent();
						// A failed upload fails the post, so no broken image link is published.
						String imgUrl = PicasaHelper.uploadImage(album, file, auth);
						if (imgUrl == null)
							throw new IOException("Image upload failed: " + file);
						data = data.replace(IMG_PLACEHOLDER + file + IMG_PLACEHOLDER, imgUrl);
					}
				}
			}

			com.google.api.services.blogger.model.Post bloggerPost = new com.google.api.services.blogger.model.Post();
			bloggerPost.setTitle(post.getTitle());
			bloggerPost.setContent(data);
			// Tags are split on commas without trimming: "a,b" gives the labels a and b, while "a,
			// b" gives "a" and " b". An empty tag string sets no labels.
			if(post.getTags().length() > 0)
				bloggerPost.setLabels(Arrays.asList(post.getTags().split(",")));
			
			// The post id stored for this blog picks the request: with no id a new post is
			// inserted, otherwise the existing post is updated under the same id.
			boolean isUploaded = post.getPostId(b) != null;
			Log.e("ID", "=" + post.getPostId(b) + "=" + b.isBlogger() + "_" + b.getBlogId());

			com.google.api.services.blogger.model.Post p;
			if(!isUploaded) {
				Blogger.Posts.Insert request = blogger.posts().insert(b.getBlogId(), bloggerPost);
				// The field mask makes the reply carry only the id, which is all that is read.
				request.setFields("id");
				p = request.execute();
			} else {
				bloggerPost.setId("" + post.getPostId(b));
				Blogger.Posts.Update request = blogger.posts().update(b.getBlogId(), "" + post.getPostId(b), bloggerPost);
				request.setFields("id");
				p = request.execute();
			}
			// The returned id is stored for this blog, so a later call updates the post instead of
			// inserting a copy.
			if(p != null && p.getId() != null) {
				post.setUploaded(true);
				post.setPostId(b, p.getId());
			}
			callback.onComplete(p != null && p.getId() != null);
		} catch(final UserRecoverableAuthIOException e) {
			fragment.parent.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fragment.startActivityForResult(e.getIntent(), CustomFragment.REQ_AUTH);
				}
			});
		} catch(final UserRecoverableAuthException e) {
			fragment.parent.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fragment.startActivityForResult(e.getIntent(), CustomFragment.REQ_AUTH);
				}
			});
		} catch (Exception e) {
			// Any other failure, including a failed image upload, reports false.
			callback.onComplete(false);
			e.printStackTrace();
		}
	}

	private static String getImageHtml(MediaFile mf) {
		// Get Alignment
		String alignment = "";
		// Codes 0 to 3 give none, left, center and right. Any other code leaves the class empty,
		// which produces class=" size-full". For example, code 2 gives class="aligncenter
		// size-full".
		switch(mf.getHorizontalAlignment()) {
		case 0:
			alignment = "alignnone";
			break;
		case 1:
			alignment = "alignleft";
			break;
		case 2:
			alignment = "aligncenter";
			break;
		case 3:
			alignment = "alignright";
			break;
		}
		String alignmentCSS = "class=\"" + alignment +" size-full\" ";

		// The same marked path serves as link target and image source, so a single replace in
		// uploadPost fixes both. A width of 100 adds width="100%", and any other width adds
		// nothing.
		String path = IMG_PLACEHOLDER + mf.getFilePath() + IMG_PLACEHOLDER;
		String content = "<a href=\"" + path + "\"><img title=\"" + mf.getTitle() + "\" " + alignmentCSS + "alt=\"image\" src=\"" + path + "\""
				+ (mf.getWidth() == 100 ? " width=\"100%\"" : "")+ " /></a>";
		return content;
	}

	/**
	 * A tweet is added as raw HTML; elements of any type without a TYPE_ constant are left out.
	 */
	public static String formatBlogElements(Post post) {
		StringBuilder sb = new StringBuilder();
		for(Element ele : post.getElements()) {
			if(ele.getType() == Element.TYPE_PICTURE) {
				MediaFile mf = new MediaFile();
				mf.setFilePath(ele.getContent());
				mf.setTitle(ele.getSubContent());
				// FIT_START, FIT_CENTER and FIT_END map to left, center and right. FIT_XY gives
				// full width with the default alignment, and any other scale keeps MediaFile's
				// defaults.
				if(ele.getScale() == ImageView.ScaleType.FIT_START) {
					mf.setHorizontalAlignment(1);
				} else if (ele.getScale() == ImageView.ScaleType.FIT_CENTER) {
					mf.setHorizontalAlignment(2);
				} else if (ele.getScale() == ImageView.ScaleType.FIT_END) {
					mf.setHorizontalAlignment(3);
				} else if (ele.getScale() == ImageView.ScaleType.FIT_XY) {
					mf.setWidth(100);
				}

				sb.append("<p>");
				sb.append(getImageHtml(mf));
				sb.append("</p>");
			} else if(ele.getType() == Element.TYPE_TEXT) {
				String alignName = "left";
				// Gravity is compared by equality, so only exact RIGHT or CENTER_HORIZONTAL change
				// the default left. Each opening p tag in the content gets the style, and content
				// with no p tag gets no alignment. For example, "<p>Hi</p>" with RIGHT becomes a
				// paragraph styled text-align:right.
				if(ele.getGravity() == Gravity.RIGHT)
					alignName = "right";
				else if(ele.getGravity() == Gravity.CENTER_HORIZONTAL)
					alignName = "center";
				String align = "<p style=\"text-align:" +  alignName + "\">";
				String replaced = ele.getContent().replaceAll("<p>", align);
				sb.append(replaced);
			} else if(ele.getType() == Element.TYPE_LINK) {
				String title = ele.getContent();
				String link = ele.getSubContent();
				if(title == null || title.length() == 0)
					title = link;
				if(!link.startsWith("http"))
					link = "http://" + link;
				sb.append("<p>" + "<a href=\"" +  link + "\">" + title + "</a></p>");
			} else if(ele.getType() == Element.TYPE_VIDEO_LINK) {
				sb.append("<p>");
				// Youtube
				if(ele.getSubContent() == null) {
					sb.append("<iframe width=\"420\" height=\"315\" src=\"" +  ele.getVideo().getUrl().replace("www.youtube.com/watch?v=", "//www.youtube.com/embed/")
							+ "\" frameborder=\"0\" allowfullscreen></iframe>");
				} else {
					// Vimeo
					sb.append("<iframe src=\"" + ele.getVideo().getUrl() 
							+ "?title=0&amp;byline=0&amp;portrait=0&amp;badge=0&amp;color=ffffff\" width=\"500\" height=\"281\" frameborder=\"0\" webkitAllowFullScreen mozallowfullscreen allowFullScreen></iframe>");
				}
				sb.append("</p>");
			} else if(ele.getType() == Element.TYPE_TWEET) {
				sb.append("<p>");
				sb.append(ele.getContent());
				sb.append("</p>");
			} else if(ele.getType() == Element.TYPE_QUOTE) {
				// Newlines are replaced after the author is appended, so line breaks in either
				// part become br tags. For example, content "a\nb" with author "Ann" gives a and b
				// on two lines, then a line break and "-Ann", all in italics.
				String str = "<i>\"" +  ele.getContent() + "\"";
				if(ele.getSubContent().length() > 0)
					str += "<br/>&nbsp;&nbsp;-" + ele.getSubContent();
				str += "</i>";
				
				str = str.replaceAll("\n", "<br/>");
				sb.append("<p>");
				sb.append(str);
				sb.append("</p>");
			} else if(ele.getType() == Element.TYPE_LIST) {
				sb.append("<p>");
				sb.append("<ul><li>");
				// Each newline starts a new item: "a\nb" gives two items, a and b, and empty
				// content gives one empty item.
				sb.append(ele.getContent().replaceAll("\n", "</li><li>"));
				sb.append("</li></ul>");
				sb.append("</p>");
			}
		}

		return sb.toString();
	}
}
