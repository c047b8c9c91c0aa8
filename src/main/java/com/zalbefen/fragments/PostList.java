/*
 * Shows the stored posts in a list that can be filtered by one blog and sorted, using two choice
 * dialogs. loadPosts reads posts on a background thread using selFilter and selSort, then swaps
 * postList and installs a new PostAdapter on the UI thread. The dialogs change selFilter or
 * selSort as soon as an item is tapped, and put back the earlier value if the dialog is cancelled
 * or Cancel is pressed. Each row either opens its post in the editor tab or deletes it on a second
 * tap of its remove button.
 */
package com.zalbefen.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbefen.R;
import com.zalbefen.custom.CustomActivity;
import com.zalbefen.custom.CustomFragment;
import com.zalbefen.database.DbHelper;
import com.zalbefen.models.Blog;
import com.zalbefen.models.Post;
import com.zalbefen.utils.Commons;
import com.zalbefen.utils.StaticData;

import java.util.ArrayList;

public class PostList extends CustomFragment{

	private ListView list;
	private ArrayList<Post> postList;
	
	/**
	 * filterArray is built on the first open of the filter dialog and then reused; onCreateView
	 * resets it to null, so a new view builds it again.
	 */
	private String[] filterArray, sortArray;
	/**
	 * selFilter 0 means no blog, and any other value is a position in BlogList.blogList plus one;
	 * selSort indexes sortArray and goes to DbHelper.loadPosts unchanged.
	 */
	private int selFilter, selSort;
	private Button btnFilter, btnSort;
	private LinearLayout vTop;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v =  inflater.inflate(R.layout.post_list, null);
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The 8 dp bottom margin is turned into pixels, e.g. density 2.0 gives 16 px.
		param.setMargins(0, 0, 0, (int)(8 * StaticData.density));
		vTop = (LinearLayout) v.findViewById(R.id.vTop);
		final View ad = getLayoutInflater(null).inflate(R.layout.ad_banner, null);
		vTop.addView(ad, param);
		addAdMob(ad);
		
		// Both choices restart at their first entry, which matches the button labels set just
		// below.
		selFilter = selSort = 0;
		filterArray = null;
		sortArray = getResources().getStringArray(R.array.arr_sort_by);
		
		btnFilter = (Button) v.findViewById(R.id.btnFilter);
		btnSort = (Button) v.findViewById(R.id.btnSort);
		
		btnFilter.setText(getString(R.string.fliter_by) + " " + getString(R.string.none));
		btnSort.setText(getString(R.string.sort_by) + " " + sortArray[0]);
		
		
		// Clicks on these two buttons reach onClick below, which tells them apart by reference.
		setTouchNClick(btnFilter).startAnimation(AnimationUtils.loadAnimation(parent, R.anim.bottom_up));
		setTouchNClick(btnSort).startAnimation(AnimationUtils.loadAnimation(parent, R.anim.bottom_up));
		
		list = (ListView) v.findViewById(R.id.list);
		
		// The first load uses the defaults: sort option 0 and no blog.
		loadPosts();
		
		return v;
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if( v == btnFilter )
			showFilterList();
		else if( v== btnSort )
			showSortByList();
	}
	
	private void loadPosts(){
		// The dialog is shown before the thread starts and is dismissed on the UI thread once the
		// load is done.
		final ProgressDialog dia = ProgressDialog.show(parent, null, getString(R.string.alert_loading));
		new Thread(new Runnable() {
			@Override
			public void run() {
				Blog b = null;
				// Example: selFilter 2 picks BlogList.blogList.get(1), while 0 leaves b null.
				if( selFilter > 0 )
					b = BlogList.blogList.get(selFilter - 1);
				// Runs off the UI thread; postList is replaced on the UI thread, where the adapter
				// reads it.
				final ArrayList<Post> posts = DbHelper.loadPosts( selSort, b );
				
				parent.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						postList = posts;
						dia.dismiss();
						Log.e("SIZE", String.valueOf(postList.size()));
						
						if( postList.size() == 0 )
							Toast.makeText(parent, R.string.msg_no_archive, Toast.LENGTH_SHORT).show();
						
						// A new adapter is set because postList now refers to a different list
						// object.
						list.setAdapter( new PostAdapter() );
						list.startAnimation(AnimationUtils.loadAnimation(parent, R.anim.bottom_up));
						
					}
				});
			}
		}).start();
	}

	private void showFilterList(){
		AlertDialog.Builder b = new AlertDialog.Builder(parent);
		b.setTitle(R.string.fliter_by);
		
		if( filterArray == null ){
			filterArray = new String[ BlogList.blogList.size() + 1 ];
			filterArray[0] = getString(R.string.none);
			for( int i = 1; i < filterArray.length; i++ ){
				Blog bl = BlogList.blogList.get(i - 1);
				// Each label is the blog name with " (B)" or " (W)" added, depending on isBlogger;
				// index 0 stays the "none" entry.
				filterArray[i] = bl.getBlogName() + (bl.isBlogger() ? " (B)" : " (W)");
			}
		}
		
		// The choice from before the dialog opened, kept so Cancel or a cancel can put it back.
		final int sel = selFilter;
		b.setSingleChoiceItems(filterArray, selFilter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selFilter = which;
			}
		});
		
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				if( which == DialogInterface.BUTTON_POSITIVE ){
					// selFilter already holds the tapped item, so Done only updates the label and
					// reloads.
					btnFilter.setText(getString(R.string.fliter_by) + " " + filterArray[selFilter]);
					loadPosts();
				}
				else{
					selFilter = sel;
				}
			}
			
		};
		
		b.setPositiveButton(R.string.done, ocl);
		b.setNegativeButton(R.string.cancel, ocl);
		// Back or a touch outside cancels the dialog, which restores the earlier choice too.
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				selFilter = sel;
			}
		});
		b.create().show();
	}
	
	private void showSortByList(){
		AlertDialog.Builder b = new AlertDialog.Builder(parent);
		b.setTitle(R.string.sort_by);
		
		// Same snapshot as in the filter dialog: it is restored on Cancel or cancel, and Done
		// reloads with the new selSort.
		final int sel = selSort;
		b.setSingleChoiceItems(sortArray, selSort, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selSort = which;
			}
		});
		
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				if( which == DialogInterface.BUTTON_POSITIVE ){
					btnSort.setText(getString(R.string.sort_by) + " " + sortArray[selSort]);
					loadPosts();
				}
				else{
					selSort = sel;
				}
			}
			
		};
		
		b.setPositiveButton(R.string.done, ocl);
		b.setNegativeButton(R.string.cancel, ocl);
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				selSort = sel;
			}
		});
		b.create().show();
	}
	
	/**
	 * Reads the postList field on each call, so it always shows whatever list the latest load
	 * stored; item ids are just positions.
	 */
	private class PostAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return postList.size();
		}

		@Override
		public Post getItem(int position) {
			return postList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Rows are recycled, so every view below is reset for the current post.
			if( convertView == null )
				convertView = getLayoutInflater(null).inflate(R.layout.post_item, null);
			
			final Post p = getItem(position);
			
			
			View info = convertView.findViewById(R.id.btnInfo);
			final ImageView close = (ImageView) convertView.findViewById(R.id.btnRemove);
			// A recycled row may still be armed from another post, so the tag and icon go back to
			// the unarmed state.
			close.setTag(null);
			close.setImageResource(R.drawable.ic_remove);
			
			TextView title = (TextView) convertView.findViewById(R.id.lblTitle);
			TextView date = (TextView) convertView.findViewById(R.id.lblDate);
			TextView status = (TextView) convertView.findViewById(R.id.lblStatus);
			
			if( p.isUploaded() )
				status.setText(R.string.published);
			else
				status.setText(R.string.draft);
			
			if( p.getTitle() == null || p.getTitle().length() == 0 )
				title.setText(R.string.untitled);
			else
				title.setText(p.getTitle());
			
			date.setText( Commons.millsToDateTime( p.getDate() ) );
			
			View.OnClickListener ocl = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if( v == info ){
						// The post is handed over through the static NewPost.post before the tab
						// switch, so the editor can find it.
						NewPost.post = p;
						PostList.this.parent.setCurrentTab(R.id.tab2);
					}
					else{
						// first tap arms the delete button, second tap deletes
						if( close.getTag() == null ){
							close.setTag("delete");
							close.setImageResource(R.drawable.ic_remove_big);
						}
						else{
							// The post is removed from the shown list and from the database, then
							// the list is redrawn.
							postList.remove(p);
							DbHelper.deletePost(p);
							PostAdapter.this.notifyDataSetChanged();
						}
					}
					
				}
			};
			
			close.setOnTouchListener(CustomActivity.TOUCH);
			close.setOnClickListener(ocl);
			info.setOnTouchListener(CustomActivity.TOUCH);
			info.setOnClickListener(ocl);
			
			return convertView;
		}
		
	}
	
}
