/*
 * Shows the saved blogs as a column of rows under an ad banner, each row with a name button and a
 * remove button. The static blogList is loaded from DbHelper on a background thread the first
 * time, behind a progress dialog. Later fragments reuse the loaded list. setupBlogList rebuilds
 * the column and adds rows one at a time from the UI thread. A removal updates the view, the list
 * and the database together. onCreateView must run before onActivityCreated, since setupBlogList
 * uses the vBlog and param it sets. Results from BlogSetting rebuild the list, and all other
 * results go to the BloggerHelper.
 */
package com.zalbefen.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalbefen.BlogSetting;
import com.zalbefen.R;
import com.zalbefen.custom.CustomActivity;
import com.zalbefen.custom.CustomFragment;
import com.zalbefen.database.DbHelper;
import com.zalbefen.models.Blog;
import com.zalbefen.utils.Const;
import com.zalbefen.utils.StaticData;
import com.zalbefen.web.BloggerHelper;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class BlogList extends CustomFragment {

	/**
	 * Static, so it outlives this fragment; null means not yet loaded from the database, and
	 * BlogSetting is handed positions in this list.
	 */
	public static ArrayList<Blog> blogList;

	private BloggerHelper bHelper;

	/** The blogs that the latest setupBlogList adds rows for. */
	private ArrayList<Blog> rowBlogs;

	/**
	 * Shared by the banner and every row: full width, wrapped height, and an 8 density-unit bottom
	 * gap, so 16 px at density 2.
	 */
	private LinearLayout.LayoutParams param;
	private LinearLayout vBlog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.blog_list, null);

		setTouchNClick(v.findViewById(R.id.btnAdd)).startAnimation(
				AnimationUtils.loadAnimation(parent, R.anim.bottom_up));
		setTouchNClick(v.findViewById(R.id.btnAddBl)).startAnimation(
				AnimationUtils.loadAnimation(parent, R.anim.bottom_up));

		param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		param.setMargins(0, 0, 0, (int) (8 * StaticData.density));

		vBlog = (LinearLayout) v.findViewById(R.id.vBlogs);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A list already loaded by an earlier fragment is shown at once, without touching the
		// database.
		if (blogList != null) {
			setupBlogList();
		} else {
			final ProgressDialog dia = ProgressDialog.show(parent, null,
					getString(R.string.alert_loading));
			new Thread(new Runnable() {

				@Override
				public void run() {
					BlogList.blogList = DbHelper.loadBlogs();
					parent.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							dia.dismiss();
							// An empty list still goes on to setupBlogList, so the ad banner is
							// shown under the toast.
							if (blogList.size() == 0) {
								Toast.makeText(parent, R.string.msg_no_blog,
										Toast.LENGTH_SHORT).show();
							}
							setupBlogList();
						}
					});

				}
			}).start();
		}
		// Created after the load thread starts; onActivityResult checks it for null in case a
		// result arrives before this point.
		bHelper = new BloggerHelper(this, null);
	}

	private void setupBlogList() {
		parent.isCalledFromShare();
		// Clearing first keeps repeated setups from stacking duplicate rows; the banner is then
		// always the first child.
		vBlog.removeAllViews();
		View ad = getLayoutInflater(null).inflate(R.layout.ad_banner, null);
		vBlog.addView(ad, param);
		addAdMob(ad);
		// Rows come from a copy, so a blog removed meanwhile shifts none of the rest; a later
		// setup replaces the copy and this thread's rows are no longer added.
		final ArrayList<Blog> blogs = rowBlogs = new ArrayList<Blog>(blogList);
		// Adds the blog items one by one with a short delay between them
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The sleep comes before each add, so with three blogs the rows appear at about
				// 400, 800 and 1200 ms.
				for (int x = 0; x < blogs.size(); x++) {
					final int i = x;
					try {
						Thread.sleep(400);
						if (BlogList.this != null) {
							parent.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									try {
										if (blogs == rowBlogs)
											addBlogItem(blogs.get(i));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

	private void addBlogItem(final Blog b) {
		final View child = getLayoutInflater(null).inflate(R.layout.btn_blog, null);
		final Button btnName = (Button) child.findViewById(R.id.btnName);
		btnName.setText(b.getBlogName());
		if (b.isBlogger()) {
			btnName.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_blogger_s, 0, 0, 0);
		} else {
			btnName.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_wordpress_s, 0, 0, 0);
		}
		final ImageButton btnRemove = (ImageButton) child
				.findViewById(R.id.btnRemove);
		final View.OnClickListener ocl = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same listener serves both buttons, so the clicked view decides between
				// removal and opening the blog.
				if (v == btnRemove) {
					// First tap marks the item for removal, second tap removes it
					if (v.getTag() == null) {
						btnRemove.setImageResource(R.drawable.ic_remove_big);
						btnRemove.setTag("tag");
					} else {
						// The second tap drops the row, the entry in the shared list and the
						// database record, in that order.
						vBlog.removeView(child);
						blogList.remove(b);
						DbHelper.deleteBlog(b);
					}
				} else {
					// Tapping the name cancels a pending removal mark and restores the normal icon
					// before acting.
					if (btnRemove.getTag() != null) {
						btnRemove.setTag(null);
						btnRemove.setImageResource(R.drawable.ic_remove);
					}
					// Blogger blogs only get an HTML info dialog with name, address and account;
					// other blogs open BlogSetting for editing.
					if (b.isBlogger()) {
						StringBuffer sb = new StringBuffer();
						sb.append("<b>" + getString(R.string.blog)
								+ "</b><br/>");
						sb.append(b.getBlogName() + "<br/>");
						sb.append("<b>" + getString(R.string.url1)
								+ "</b><br/>");
						sb.append(b.getUrl() + "<br/>");
						sb.append("<b>" + getString(R.string.account)
								+ "</b><br/>");
						sb.append(b.getUsername() + "<br/><br/>");
						sb.append(getString(R.string.blogger_note));

						AlertDialog.Builder ab = new AlertDialog.Builder(parent);
						ab.setMessage(Html.fromHtml(sb.toString()));
						ab.setPositiveButton(android.R.string.ok, null);
						ab.create().show();
					} else {
						Intent i = new Intent(BlogList.this.parent,
								BlogSetting.class);
						// BlogSetting receives the blog's position in the shared blogList, not the
						// Blog itself.
						i.putExtra(Const.EXTRA_DATA, BlogList.blogList.indexOf(b));
						BlogList.this.startActivityForResult(i, REQ_BLOG_SETTING);
						parent.overridePendingTransition(R.anim.pop_up,
								R.anim.pop_up);
					}
				}
			}
		};
		btnName.setOnClickListener(ocl);
		btnName.setOnTouchListener(CustomActivity.TOUCH);
		btnRemove.setOnClickListener(ocl);
		child.startAnimation(AnimationUtils.loadAnimation(parent, R.anim.bottom_up));
		vBlog.addView(child, param);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// btnAdd opens BlogSetting with no EXTRA_DATA, for a new blog; btnAddBl goes through
		// BloggerHelper's picker instead.
		if (v.getId() == R.id.btnAdd) {
			Intent i = new Intent(BlogList.this.parent, BlogSetting.class);
			BlogList.this.startActivityForResult(i, REQ_BLOG_SETTING);
			parent.overridePendingTransition(R.anim.pop_up, R.anim.pop_up);
		} else if (v.getId() == R.id.btnAddBl) {
			bHelper.showBlogPicker();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is logged at error level under the tag RESULT, whatever its code.
		Log.e("RESULT", requestCode + "_" + resultCode);
		// REQ_BLOG_SETTING is BlogSetting returning; the list is rebuilt from blogList as it
		// stands, and every other result goes to bHelper.
		if (requestCode == REQ_BLOG_SETTING && resultCode == Activity.RESULT_OK) {
			setupBlogList();
		} else if (bHelper != null) {
			bHelper.onActivityResult(requestCode, resultCode, data);
		}
	}
}
