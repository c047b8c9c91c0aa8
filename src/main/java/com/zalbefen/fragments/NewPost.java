/*
 * Builds a blog post as an ordered list of content elements plus title, tags, target blogs and
 * categories, and either stores it as a draft or uploads it. The static post outlives the
 * fragment: onCreateView starts a new one when it is null or restores the form from it otherwise,
 * and save copies the form back on pause and before any upload. Each element is edited in its own
 * activity; the element travels through AddElement.element, and onActivityResult replaces the
 * edited original or appends a new one. The list has two header views before the element rows, so
 * every position from the list is shifted by 2 before it indexes elements.
 */
package com.zalbefen.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbefen.AddElementLink;
import com.zalbefen.AddElementList;
import com.zalbefen.AddElementPic;
import com.zalbefen.AddElementQuote;
import com.zalbefen.AddElementText;
import com.zalbefen.AddElementTweet;
import com.zalbefen.AddElementVideo;
import com.zalbefen.R;
import com.zalbefen.custom.AddElement;
import com.zalbefen.custom.CustomFragment;
import com.zalbefen.database.DbHelper;
import com.zalbefen.dragNdrop.DragListener;
import com.zalbefen.dragNdrop.DragNDropListView;
import com.zalbefen.dragNdrop.DropListener;
import com.zalbefen.models.Blog;
import com.zalbefen.models.Element;
import com.zalbefen.models.IdName;
import com.zalbefen.models.Post;
import com.zalbefen.utils.Const;
import com.zalbefen.utils.ImageLoader;
import com.zalbefen.utils.StaticData;
import com.zalbefen.utils.Utils;
import com.zalbefen.utils.WPHtml;
import com.zalbefen.web.PostUploader;
import com.zalbefen.web.WebAccess;

import java.io.File;
import java.util.ArrayList;

public class NewPost extends CustomFragment {

	private DragNDropListView list;
	/**
	 * Rows shown by ElementAdapter; in edit mode this is the list returned by post.getElements(),
	 * and for a new post it is attached to post in save.
	 */
	private ArrayList<Element> elements;
	private LinearLayout footer;
	private Button btnCat;
	private Button btnBlog;
	private EditText txtTitle;
	private EditText txtTags;
	private ArrayAdapter<String> emptyAdapter;
	private ElementAdapter adapter;
	/**
	 * Original element opened for editing, or null while a new element is added; onActivityResult
	 * looks up its index so the edited result takes the same slot.
	 */
	private Element copy;
	/**
	 * Static so an unfinished post survives the fragment being rebuilt; null means the next view
	 * starts an empty post.
	 */
	public static Post post;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.new_post, null);
		// Video thumbnails are requested at 80dp square, scaled by the screen density.
		loader = new ImageLoader((int) (80 * StaticData.density), (int) (80 * StaticData.density));

		list = (DragNDropListView) v.findViewById(R.id.dList);
		list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		list.setStackFromBottom(false);

		// The footer holds the element-type buttons and stays hidden until btnElement toggles it;
		// each child gets the click handling that onClick dispatches on btn1 to btn7.
		footer = (LinearLayout) getLayoutInflater(null).inflate( R.layout.new_post_footer, null);
		footer.setVisibility(View.GONE);
		list.addFooterView(footer);
		for (int i = 0; i < footer.getChildCount(); i++)
			setTouchNClick(footer.getChildAt(i));

		// Header order matters: the form header is list position 0 and the ad banner position 1,
		// so the first element row is position 2.
		View h = getLayoutInflater(null).inflate(R.layout.new_post_header, null);
		list.addHeaderView(h);
		View ad = getLayoutInflater(null).inflate(R.layout.ad_banner, null);
		list.addHeaderView(ad);
		addAdMob(ad);

		btnBlog = (Button) setTouchNClick(h.findViewById(R.id.btnBlog));
		btnCat = (Button) setTouchNClick(h.findViewById(R.id.btnCategory));
		txtTitle = (EditText) h.findViewById(R.id.txtTitle);
		txtTags = (EditText) h.findViewById(R.id.txtTags);
		
		// A one-row placeholder adapter is attached while the headers are set up and is replaced
		// by ElementAdapter further down.
		emptyAdapter = new ArrayAdapter<String>(parent, R.layout.empty_item,new String[] { "" });
		list.setAdapter(emptyAdapter);

		doAnimation(ad);
		v.findViewById(R.id.btnSave).setOnClickListener(this);
		v.findViewById(R.id.btnElement).setOnClickListener(this);
		v.findViewById(R.id.btnPost).setOnClickListener(this);

		if (post == null) {
			post = new Post();
			elements = new ArrayList<Element>();
		} else {
			StringBuffer sBlog =new StringBuffer();
			StringBuffer  sCat =new StringBuffer();
			elements = post.getElements();
			txtTitle.setText(post.getTitle());
			txtTags.setText(post.getTags());
			// Blogs no longer in BlogList.blogList are dropped from the post; the loop walks a
			// copy so removing from post.getBlogs() does not disturb the iteration.
			if(post.getBlogs().size() > 0){
				//check if blogs in back end are still available
				ArrayList<Blog> temp = new ArrayList<Blog>(post.getBlogs());
				for(Blog b:temp){
					if(BlogList.blogList.contains(b)){
						//for category
						for(IdName c:b.getCategories()){
							if(c.isSelected())
							sCat.append(","+c.getName());
						}
						sBlog.append(","+b.getBlogName());
					}else
						post.getBlogs().remove(b);
				}
				// Each name is appended with a leading comma, which substring(1) strips:
				// ",News,Tech" becomes "News,Tech". With no names the buttons keep the text from
				// the layout.
				if(sCat.length() > 0)
					btnCat.setText(sCat.substring(1));
				
				if(sBlog.length() > 0)
					btnBlog.setText(sBlog.substring(1));
				
			}
		}

		adapter = new ElementAdapter();
		list.setAdapter(adapter);
		list.setDragListener(adapter);
		list.setDropListener(adapter);

		return v;

	}

	@Override
	public void onPause() {
		super.onPause();
		// Writes the form into the static post so a later onCreateView can restore it.
		save();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		checkSharedImage();
	}

	private void checkSharedImage() {
		Bundle b = getArg();
		if (b != null && b.containsKey(Const.EXTRA_DATA)) {
			String img = b.getString(Const.EXTRA_DATA);
			Log.e("SHARED", img);
			// Shared content is passed in as a picture element's content and the picture editor is
			// opened.
			addElement(Element.TYPE_PICTURE, img);
		}
		// The arguments are cleared so the same shared image is not added again the next time the
		// activity is created.
		setArg(null);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// With fewer than two elements on a screen larger than large in portrait, rows stay
		// stacked from the top.
		if(elements.size() < 2 && StaticData.screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE &&  getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			list.setStackFromBottom(false);
		}
	}

	/**
	 * Binds elements to rows and takes the list's drag, drop and tap callbacks. Those callbacks
	 * report list positions that include the two headers.
	 */
	private class ElementAdapter extends BaseAdapter implements DragListener, DropListener {

		@Override
		public int getCount() {
			return elements.size();
		}

		@Override
		public Element getItem(int position) {
			return elements.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is only the position, so ids change whenever rows are reordered or removed.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater(null).inflate( R.layout.element, null);
			}
			// A recycled view may still carry the drag colour and INVISIBLE state set in
			// onStartDrag, so both are reset on every bind.
			convertView.setBackgroundColor(getResources().getColor(R.color.post_blocks));
			convertView.setVisibility(View.VISIBLE);
			Element ele = getItem(position);

			if (ele.getType() == Element.TYPE_VIDEO_LINK) {
				convertView.findViewById(R.id.vVideo).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.vOth).setVisibility(View.GONE);

				TextView lbl = (TextView) convertView.findViewById(R.id.title);
				lbl.setText(ele.getVideo().getTitle());

				TextView desc = (TextView) convertView.findViewById(R.id.desc);
				desc.setText(ele.getVideo().getDesc());

				ImageView img = (ImageView) convertView.findViewById(R.id.thumb);
				// The loader may return no bitmap yet; once the image arrives the callback rebinds
				// all rows so this one can show it.
				Bitmap bm = loader.loadImage(ele.getVideo().getImage(),
						new ImageLoader.ImageLoadedListener() {
							public void imageLoaded(Bitmap imageBitmap) {
								if (imageBitmap != null)
									notifyDataSetChanged();
							}
						});
				img.setImageBitmap(bm);

			} else {
				convertView.findViewById(R.id.vVideo).setVisibility(View.GONE);
				convertView.findViewById(R.id.vOth).setVisibility(View.VISIBLE);

				ImageView img = (ImageView) convertView.findViewById(R.id.img);
				// Cleared first so a recycled row does not keep the previous row's picture.
				img.setImageBitmap(null);
				TextView lbl = (TextView) convertView.findViewById(R.id.txt);
				
				if (ele.getType() == Element.TYPE_PICTURE) {
					lbl.setVisibility(View.GONE);
					convertView.findViewById(R.id.vImg).setVisibility(View.VISIBLE);
					// For a picture the content is a file path. The image is decoded on each bind,
					// bounded by screen width and 80dp height, and the sub-content is shown as its
					// name.
					Bitmap bm = Utils.getOrientationFixedImage(new File(ele.getContent()), StaticData.width, (int) (80 * StaticData.density) );
					img.setImageBitmap(bm);
					img.setScaleType(ele.getScale());
					TextView name = (TextView) convertView.findViewById(R.id.imgName);
					name.setText(ele.getSubContent());
				} else {
					lbl.setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.vImg).setVisibility(View.GONE);
					lbl.setGravity(ele.getGravity());
					if (ele.getType() == Element.TYPE_TEXT) {
						lbl.setText(WPHtml.fromHtml(ele.getContent(), NewPost.this.parent,
								null));
					} else if (ele.getType() == Element.TYPE_QUOTE) {
						// Content "Hi\nthere" with sub-content "Author" renders as <i>"Hi
						// there"<br/>&nbsp;&nbsp;-Author</i>; with empty sub-content the
						// attribution line is omitted.
						String str = "<i>\"" + ele.getContent() + "\"";
						str = str.replaceAll("\n", " ");
						if (ele.getSubContent().length() > 0)
							str += "<br/>&nbsp;&nbsp;-"
									+ ele.getSubContent();
						lbl.setText(Html.fromHtml(str + "</i>"));
					} else if (ele.getType() == Element.TYPE_LIST) {
						StringBuffer sb = new StringBuffer();
						// Each line gets its own bullet: "a\nb" becomes
						// "&nbsp;&nbsp;•a<br/>&nbsp;&nbsp;•b".
						sb.append("&nbsp;&nbsp;\u2022");
						sb.append(ele.getContent().replaceAll("\n",
								"<br/>&nbsp;&nbsp;\u2022"));
						lbl.setText(Html.fromHtml(sb.toString()));
					} else {
						// Remaining types, such as tweets and links, render their content as HTML.
						lbl.setText(Html.fromHtml(ele.getContent()));
					}
				}
			}

			TextView lbl = (TextView) convertView.findViewById(R.id.lbl);
			lbl.setText(ele.getName(getActivity()));

			// Removal uses the position captured when the row was bound and runs only after the
			// user confirms in the dialog.
			convertView.findViewById(R.id.close).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							Utils.showDialog(getActivity(),
									getString(R.string.alert_remove),
									getString(R.string.yes),
									getString(R.string.no),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											elements.remove(position);
											notifyDataSetChanged();
										}
									});
						}
					});

			return convertView;
		}

		/**
		 * from and to are list positions. Drops are ignored when there are no elements, when the
		 * source is a header (0 or 1), or when it lies past the last element, as the footer does.
		 */
		public void onDrop(int from, int to) {
			Log.e("FROM", from + "," + to);
			if (getCount() == 0)
				return;
			if (from <= 1)
				return;
			if (from - 2 >= getCount())
				return;
			// The target is clamped into 0..count-1.
			int i = to - 2;
			if (i < 0)
				i = 0;
			else if (i >= getCount())
				i = getCount() - 1;

			int index = from - 2;
			// Removing the source first shifts later items up by one. With [A,B,C,D], dragging B
			// (from 3) onto D (to 5) gives i=3, then 2, and the result is [A,C,B,D].
			if (i > 0 && index < i) {
				i = i - 1;
			}

			Element moved = getItem(index);
			elements.remove(moved);
			elements.add(i, moved);
			notifyDataSetChanged();
		}

		public void onStartDrag(View itemView) {
			itemView.setBackgroundColor(getResources().getColor(R.color.tabs_sel));
			// The dragged row is tinted and hidden until onStopDrag restores it.
			itemView.setVisibility(View.INVISIBLE);
		}

		/**
		 * Row under the pointer that is currently dimmed, or null when the pointer is over a
		 * header or off the list.
		 */
		private View current;

		public void onDrag(int x, int y, ListView listView) {
			int pos = listView.pointToPosition(x, y);
			// Scrolls when the pointer reaches the last or first visible row so the drag can move
			// past the visible area.
			if (pos >= list.getLastVisiblePosition())
				list.smoothScrollToPosition(pos + 1);
			else if (pos == list.getFirstVisiblePosition())
				list.smoothScrollToPosition(pos - 1);

			// pointToPosition gives -1 off any row, and 0 or 1 over the headers; all of these
			// clear the highlight.
			if (pos < 2) {
				if (current != null) {
					setDrawable(current, 255);
				}
				current = null;
			} else {
				// getChildAt counts only visible children, so the adapter position is made
				// relative to the first visible one.
				pos -= listView.getFirstVisiblePosition();
				Log.e("POS", pos + "");
				View v = listView.getChildAt(pos);
				if (v != null) {
					if (current != v) {
						if (current != null) {
							setDrawable(current, 255);
						}
						current = v;
						setDrawable(current, 50);
					}
				}
			}

		}

		private void setDrawable(View v, int alpha) {
			Drawable d = v.getBackground();
			if (d != null) {
				// mutate gives this view its own drawable state, so the alpha change does not
				// spread to other views sharing the same background.
				d.mutate();
				d.setAlpha(alpha);
				v.setBackgroundDrawable(d);
			}
		}

		public void onStopDrag(View itemView) {
			if (itemView != null) {
				itemView.setBackgroundColor(getResources().getColor(R.color.post_blocks));
				itemView.setVisibility(View.VISIBLE);
			}
			Log.e("STOP", "UES");
			// Resets the last dimmed row, which onDrop does not do.
			if (current != null)
				setDrawable(current, 255);
		}

		public void onClick(int pos) {
			int i = pos - 2;
			if (i >= 0 && i < getCount()) {
				Log.e("TOUC", i + "");
				// The editor gets a clone, so cancelling leaves the original untouched, while copy
				// keeps the original so a saved result replaces it in place.
				AddElement.element = getItem(i).clone();
				copy = getItem(i);
				startElementActivity(copy.getType());
			}
		}

	}

	/**
	 * Save and Post both go through uploadPost; only Save passes draft as true.
	 */
	public void onClick(View v) {
		super.onClick(v);
		if (v == btnBlog)
			showBlogList();
		else if (v == btnCat)
			showCategoryList();
		else if (v.getId() == R.id.btnPost || v.getId() == R.id.btnSave)
			uploadPost(v.getId() == R.id.btnSave);
		else if (v.getId() == R.id.btnElement)
			setFooter((Button) v);
		else if (v.getId() == R.id.btn1)
			addElement(Element.TYPE_TEXT, null);
		else if (v.getId() == R.id.btn2)
			addElement(Element.TYPE_VIDEO_LINK, null);
		else if (v.getId() == R.id.btn3)
			addElement(Element.TYPE_TWEET, null);
		else if (v.getId() == R.id.btn4)
			addElement(Element.TYPE_PICTURE, null);
		else if (v.getId() == R.id.btn5)
			addElement(Element.TYPE_LINK, null);
		else if (v.getId() == R.id.btn6)
			addElement(Element.TYPE_QUOTE, null);
		else if (v.getId() == R.id.btn7)
			addElement(Element.TYPE_LIST, null);
		
	}

	/**
	 * Toggles the element-type footer and restyles the tab button. Closing returns the list to top
	 * stacking. Opening stacks from the bottom so the footer is in view, except with fewer than
	 * two elements on a screen larger than large in portrait.
	 */
	private void setFooter(Button ele) {
		if (footer.getVisibility() == View.VISIBLE) {
			list.setStackFromBottom(false);
			footer.setVisibility(View.GONE);
			ele.setBackgroundResource(R.drawable.new_post_tab);
			ele.setTextColor(getResources().getColor(R.color.text1));
			Animation anim = AnimationUtils.loadAnimation(parent,R.anim.bottom_up);
			list.startAnimation(anim);
		} else {
			if(elements.size() < 2 && StaticData.screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE &&  getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				;
			else
				list.setStackFromBottom(true);
			footer.setVisibility(View.VISIBLE);
			ele.setBackgroundColor(getResources().getColor(R.color.new_post_yellow));
			ele.setTextColor(Color.BLACK);
			Animation anim = AnimationUtils.loadAnimation(parent,R.anim.bottom_up);
			footer.startAnimation(anim);
		}
	}

	/**
	 * Runs on a background thread that posts one slide-in animation per view to the UI thread, 400
	 * ms apart; the fifth view starts about 1.6 s after the first.
	 */
	private void doAnimation(final View ad) {
		final View[] arr = { btnBlog, txtTitle, txtTags, btnCat, ad };
		new Thread(new Runnable() {
			public void run() {
				for (int x = 0; x < arr.length; x++) {
					final View v = arr[x];
					try {
						parent.runOnUiThread(new Runnable() {
							public void run() {
								v.startAnimation(AnimationUtils
										.loadAnimation(parent,
												R.anim.bottom_up));
							}
						});
						Thread.sleep(400);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	private void showBlogList() {
		AlertDialog.Builder b = new AlertDialog.Builder(parent);
		b.setTitle(R.string.select_blog);

		String[] items = new String[BlogList.blogList.size()];
		final boolean[] selected = new boolean[BlogList.blogList.size()];

		for (int i = 0; i < items.length; i++) {
			Blog bl = BlogList.blogList.get(i);
			// Labels are tagged " (B)" or " (W)" by isBlogger, and blogs already on the post start
			// checked.
			items[i] = bl.getBlogName() + (bl.isBlogger() ? " (B)" : " (W)");
			if (post.getBlogs().contains(bl))
				selected[i] = true;
		}

		// Checks are collected in this copy; the post changes only when Done is pressed.
		final ArrayList<Blog> temp = new ArrayList<Blog>(post.getBlogs());
		b.setMultiChoiceItems(items, selected,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						selected[which] = isChecked;
						Blog bl = BlogList.blogList.get(which);
						if (isChecked)
							temp.add(bl);
						else
							temp.remove(bl);

					}
				});

		android.content.DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Only Done applies the choice, and Cancel just dismisses. removeAll leaves the
				// blogs being deselected, whose category choices are cleared. With A,B chosen and
				// A,C picked, B loses its selections and the post ends with A,C.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					//clear category also , category belong to old blogs
					post.getBlogs().removeAll(temp);
					for(Blog b:post.getBlogs())
						b.clearCategorySelection();
					post.getBlogs().clear();
					
					post.getBlogs().addAll(temp);
					StringBuffer sBlog =new StringBuffer();
					StringBuffer  sCat =new StringBuffer();
					for(Blog b:post.getBlogs()){
						for(IdName c:b.getCategories()){
							if(c.isSelected())
							sCat.append(","+c.getName());
						}
						sBlog.append(","+b.getBlogName());
					}
					// Both buttons are rebuilt from the new blog set and fall back to their
					// default labels when empty.
					if(sCat.length() > 0){
						btnCat.setText(sCat.substring(1));
					}else
						btnCat.setText(R.string.category);
					
					if(sBlog.length() > 0){
						btnBlog.setText(sBlog.substring(1));
					}else
						btnBlog.setText(R.string.select_blog);
				}
			}
		};

		b.setPositiveButton(R.string.done, ocl);
		b.setNegativeButton(R.string.cancel, ocl);
		b.create().show();

	}

	private void showCategoryList() {
		// Categories need at least one chosen blog; otherwise only a message is shown.
		if(post.getBlogs().size() == 0)
			Utils.showDialog(parent,getString(R.string.msg_sel_blog));
		else{
			final ProgressDialog dia = ProgressDialog.show(parent,null, getString(R.string.alert_loading));
			new Thread(new Runnable(){

				public void run() {
					final ArrayList<IdName> catList = new ArrayList<IdName>();
					// Runs off the UI thread because WebAccess may be called. Categories load only
					// for non-Blogger blogs that have none yet and are kept on the blog; Blogger
					// blogs add none.
					for(Blog b:post.getBlogs()){
						if(!b.isBlogger()){
							if(b.getCategories().size() == 0){
								ArrayList<IdName> al = WebAccess.loadBlogCategories(b);
								if(al != null)
									b.getCategories().addAll(al);
							}
							catList.addAll(b.getCategories());
						}
					}
					// The dialog must be built on the UI thread, so the result is handed back
					// through runOnUiThread.
					parent.runOnUiThread(new Runnable(){
						public void run() {
							dia.dismiss();
							showCategoryListNext(catList);
						}
					});
					
				}}).start();
		}
	}

	private void showCategoryListNext(final ArrayList<IdName> catList) {
		if(catList == null || catList.size() == 0)
			Utils.showDialog(parent,getString(R.string.msg_no_cat));
		else{
			// Holds the checks while the dialog is open; they are written back only on Done.
			final boolean[] sel = new boolean[catList.size()];
		
			AlertDialog.Builder b = new AlertDialog.Builder(parent);
			b.setTitle(R.string.sel_category);
	
			final String[] items = new String[catList.size()];
	
			for (int i = 0; i < items.length; i++) {
				items[i] = catList.get(i).getName();
				sel[i] = catList.get(i).isSelected();
			}
	
			b.setMultiChoiceItems(items, sel,
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog, int which,boolean isChecked) {
							sel[which] = isChecked;
						}
					});
	
			android.content.DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < items.length; i++) {
						// catList holds the blogs' own IdName objects, so setSelected here changes
						// the selections stored on each blog.
						catList.get(i).setSelected(sel[i]);
						if (sel[i])
							sb.append(items[i] + ",");
					}
					// Drops the trailing comma: "News,Tech," becomes "News,Tech".
					if (sb.length() > 0 && sb.lastIndexOf(",") == sb.length() - 1) {
						sb.deleteCharAt(sb.length() - 1);
					}
					if(sb.length() > 0)
					btnCat.setText(sb);
					else
						btnCat.setText(R.string.category);
				}
			};
	
			b.setPositiveButton(R.string.done, ocl);
			// Cancel has no listener, so the category objects keep their previous selections.
			b.setNegativeButton(R.string.cancel, null);
			b.create().show();
		}
	}

	private void save() {
		if (post != null) {
			post.setElements(elements);
			post.setTitle(txtTitle.getText().toString());
			post.setTags(txtTags.getText().toString());
			// The post date is reset to the current time on every save.
			post.setDate(System.currentTimeMillis());
		}
	}

	private void uploadPost(boolean draft) {
		save();
		// A draft is stored locally, the view switches tab and post is cleared so the next visit
		// starts empty.
		if (draft) {
			DbHelper.savePost(post);
			parent.setCurrentTab(R.id.tab3);
			post = null;
		} else {
			// Checks run in order (connection, blog chosen, non-empty title), and only the first
			// failure is shown.
			if (!Utils.isOnline())
				Utils.showDialog(parent, getString(R.string.err_internet));
			else if (post.getBlogs().size() == 0)
				Utils.showDialog(parent, getString(R.string.msg_sel_blog));
			else if (post.getTitle().length() == 0)
				Utils.showDialog(parent, getString(R.string.err_title));
			else {
				final PostUploader task = new PostUploader(this, post,new PostUploader.UploadCallback() {
					public void onComplete(final int failedCount, String response) {
						// An empty or null response shows the default success message.
						Utils.showDialog(parent,(response==null || response.length()==0)?getString(R.string.msg_post_success):response, new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
								// The post is stored and cleared only if at least one blog
								// accepted it: with 3 blogs and failedCount 3 it stays for another
								// try.
								if(post.getBlogs().size()-failedCount > 0){
									DbHelper.savePost(post);
									parent.setCurrentTab(R.id.tab3);
									post = null;
								}
							}
						});
					}
				});
				task.uploadBulkPost();
			}
		}

	}

	private void addElement(int type, String content) {
		// Element buttons sit in the footer, so an open footer is closed before the editor opens;
		// a shared image arrives with it closed.
		if (footer.getVisibility() == View.VISIBLE)
			setFooter((Button) getView().findViewById(R.id.btnElement));
		// A fresh element with copy set to null makes onActivityResult append it rather than
		// replace.
		Element ele = new Element();
		ele.setType(type);
		if (content != null)
			ele.setContent(content);
		AddElement.element = ele;
		copy = null;
		startElementActivity(type);
	}
	
	private void startElementActivity(int type) {
		Intent i = null;
		// Each element type maps to its own editor activity; an unknown type opens nothing.
		if (type == Element.TYPE_TEXT)
			i = new Intent(parent, AddElementText.class);
		else if (type == Element.TYPE_TWEET)
			i = new Intent(parent, AddElementTweet.class);
		else if (type == Element.TYPE_LINK)
			i = new Intent(parent, AddElementLink.class);
		else if (type == Element.TYPE_PICTURE)
			i = new Intent(parent, AddElementPic.class);
		else if (type == Element.TYPE_VIDEO_LINK)
			i = new Intent(parent, AddElementVideo.class);
		else if (type == Element.TYPE_QUOTE)
			i = new Intent(parent, AddElementQuote.class);
		else if (type == Element.TYPE_LIST)
			i = new Intent(parent, AddElementList.class);

		if (i != null) {
			// REQ_ELEMENT is the code that onActivityResult checks to take back AddElement.element.
			startActivityForResult(i, REQ_ELEMENT);
			parent.overridePendingTransition(R.anim.pop_up, R.anim.pop_up);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_ELEMENT) {
			if (resultCode == Activity.RESULT_OK) {
				// indexOf relies on Element equality. A found original is swapped in place, and
				// otherwise the result goes at the end.
				int i = elements.indexOf(copy);
				if (i != -1) {
					elements.remove(copy);
					elements.add(i, AddElement.element);
				} else
					elements.add(AddElement.element);
			}
			// The refresh and animation also run when the editor was cancelled.
			adapter.notifyDataSetChanged();
			Animation anim = AnimationUtils.loadAnimation(parent,
					R.anim.bottom_up);
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {

				}

				public void onAnimationEnd(Animation animation) {
					// Scrolls to the element's row by adding the header count to its index in
					// elements.
					list.smoothScrollToPosition(list.getHeaderViewsCount()
							+ elements.indexOf(AddElement.element));
				}

			});
			list.startAnimation(anim);
		}
	}

}
