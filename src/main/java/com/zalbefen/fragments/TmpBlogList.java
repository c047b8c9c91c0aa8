/*
 * Shows the saved blogs as animated rows in a LinearLayout, with a row added every 400 ms from a
 * background thread through runOnUiThread. The static blogList is loaded from the database only
 * once; on that first load the account picker is also started. A row's name opens BlogSetting with
 * the blog's position, and its remove button deletes the blog on a second tap. When BlogSetting
 * returns OK the rows are rebuilt. A chosen account gets an OAuth token on a background thread and
 * fetches an album list, and a recoverable auth error opens the consent screen, whose OK result
 * retries.
 */
package com.zalbefen.fragments;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.services.blogger.Blogger;
import com.zalbefen.BlogSetting;
import com.zalbefen.R;
import com.zalbefen.custom.CustomActivity;
import com.zalbefen.custom.CustomFragment;
import com.zalbefen.database.DbHelper;
import com.zalbefen.models.Blog;
import com.zalbefen.utils.Const;
import com.zalbefen.utils.StaticData;
import com.zalbefen.web.AlbumList;

import java.util.ArrayList;

public class TmpBlogList extends CustomFragment{

	private LinearLayout.LayoutParams param;
	private LinearLayout vBlog;
	
	/**
	 * This list is static, so it is shared by all instances and outlives the view; null means it
	 * has not been loaded yet.
	 */
	public static ArrayList<Blog> blogList;
	/** The blogs that the latest setupBlogList adds rows for. */
	private ArrayList<Blog> rowBlogs;
	/**
	 * Set from the account picker's result and passed with the token to AlbumList.
	 */
	String accountName;
	/**
	 * Created in chooseAccount; onActivityResult and getBloggerBlogs use it, so the picker has to
	 * run first.
	 */
	private GoogleAccountCredential credential;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v =  inflater.inflate(R.layout.blog_list, null);
		setTouchNClick(v.findViewById(R.id.btnAdd)).startAnimation(AnimationUtils.loadAnimation(parent, R.anim.bottom_up));
		
		param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.setMargins(0, 0, 0, (int)(8 * StaticData.density));
		
		vBlog = (LinearLayout) v.findViewById(R.id.vBlogs);
		
		return v;
	}
	
	private void chooseAccount(){
		ArrayList<String> scope = new ArrayList<String>();
		scope.add("https://www.googleapis.com/auth/blogger");
		scope.add("https://picasaweb.google.com/data/");
		
		// The credential asks for the two listed OAuth scopes.
		credential = GoogleAccountCredential.usingOAuth2(parent, scope);
		Intent intent = credential.newChooseAccountIntent();
		// REQ_ACCOUNT_PICKER is handled in onActivityResult to read the chosen account name.
		startActivityForResult(intent, REQ_ACCOUNT_PICKER);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// An already loaded list only rebuilds the rows; the account picker starts only on the
		// loading path.
		if( blogList != null )
			setupBlogList();
		else{
			final ProgressDialog dia = ProgressDialog.show(parent, null, getString(R.string.alert_loading));
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					blogList = DbHelper.loadBlogs();
					parent.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
							dia.dismiss();
							// The picker is started before the rows are built, so it opens even
							// when the list is empty.
							chooseAccount();
							if( blogList.size() == 0 )
								Toast.makeText(parent, R.string.msg_no_blog, Toast.LENGTH_SHORT).show();
							setupBlogList();
						}
					});
				}
			}).start();
		}
	}
	
	private void setupBlogList(){
		
		parent.isCalledFromShare();
		
		// The old rows are removed before the new thread starts adding rows.
		vBlog.removeAllViews();
		
		
		// Rows come from a copy, so a blog removed meanwhile shifts none of the rest; a later
		// setup replaces the copy and this thread's rows are no longer added.
		final ArrayList<Blog> blogs = rowBlogs = new ArrayList<Blog>(blogList);
		// items are added one by one with a short delay so each animates in
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				for( int i = 0; i < blogs.size(); i++ ){
					try {
						// Each row waits first, so n blogs take about n × 400 ms, e.g. 3 blogs
						// take 1.2 s.
						Thread.sleep(400);
						
						if( TmpBlogList.this == null )
							continue;
						
						// A final copy of i, so the inner Runnable can use it.
						final int i_  = i;
						parent.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								try {
									if( blogs != rowBlogs )
										return;
									addBlogItem( blogs.get(i_) );
									
									// The banner goes after the second row, or after the only row
									// when there is one blog; with no blogs no banner is added.
									if( i_ == 1 || blogs.size() == 1 ){
										View v = getLayoutInflater(null).inflate(R.layout.ad_banner, null);
										vBlog.addView(v, param);
										addAdMob(v);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
				}
			}
		}).start();
		
	}
	
	
	private void addBlogItem( final Blog b ){
		
		
		final View child = getLayoutInflater(null).inflate(R.layout.btn_blog, null);
		Button btnName = (Button) child.findViewById(R.id.btnName);
		btnName.setText( b.getBlogName() );
		
		final ImageButton btnRemove = (ImageButton) child.findViewById(R.id.btnRemove);
		
		View.OnClickListener ocl = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if( v == btnRemove ){
					// A null tag means the button is not armed yet. The first tap arms it and
					// shows the big icon, and the second removes the row, the list entry and the
					// database record.
					if( v.getTag() == null ){
						btnRemove.setImageResource(R.drawable.ic_remove_big);
						btnRemove.setTag("tag");
					}
					else{
						vBlog.removeView( child );
						blogList.remove(b);
						DbHelper.deleteBlog(b);
					}
				}
				else{
					// Tapping the name disarms a pending delete before BlogSetting opens.
					if( btnRemove.getTag() != null ){
						btnRemove.setTag(null);
						btnRemove.setImageResource(R.drawable.ic_remove);
					}
					
					Intent i = new Intent(parent, BlogSetting.class);
					// BlogSetting gets the blog's position in blogList, not the Blog object
					// itself.
					i.putExtra(Const.EXTRA_DATA, blogList.indexOf(b));
					startActivityForResult(i, REQ_BLOG_SETTING);
					parent.overridePendingTransition(R.anim.pop_up, R.anim.pop_up);
				}
			}
		};
		
		btnName.setOnClickListener(ocl);
		btnName.setOnTouchListener(CustomActivity.TOUCH);
		btnRemove.setOnClickListener(ocl);
		
		child.startAnimation(AnimationUtils.loadAnimation(parent, R.anim.bottom_up));
		vBlog.addView( child, param );
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if( v.getId() == R.id.btnAdd ){
			Intent i = new Intent(parent, BlogSetting.class);
			// Unlike a row tap, no EXTRA_DATA is passed here.
			startActivityForResult(i, REQ_BLOG_SETTING);
			parent.overridePendingTransition(R.anim.pop_up, R.anim.pop_up);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.e("RESULT", requestCode + "_" + resultCode );
		
		// REQ_BLOG_SETTING comes back from BlogSetting; the list is rebuilt from the in-memory
		// blogList, not reloaded from the database.
		if( requestCode == REQ_BLOG_SETTING && resultCode == Activity.RESULT_OK )
			setupBlogList();
		else if( requestCode == REQ_ACCOUNT_PICKER && resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null ){
			// The account name comes from the AccountManager key in the result extras.
			accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
			
			if( accountName != null ){
				// The account is set on the credential before getBloggerBlogs calls getToken.
				credential.setSelectedAccountName(accountName);
				Log.e("ACC", accountName);
				
				getBloggerBlogs();
			}
		}
		else if( requestCode == REQ_AUTH ){
			// After the consent screen returns OK, the fetch is tried again.
			if( resultCode == Activity.RESULT_OK )
				getBloggerBlogs();
			else
				Log.e("EE", "eeeee");
		}
	}
	
	private void getBloggerBlogs(){
		new Blogger.Builder(AndroidHttp.newCompatibleTransport(), new JacksonFactory(), credential).setApplicationName("Fedora/1.3").build();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// getToken may block and may throw one of the recoverable auth exceptions
					// caught below, so it runs off the UI thread.
					String token = credential.getToken();
					AlbumList al = new AlbumList( token, accountName );
					// Album names are only logged; a false result is logged as well.
					if( al.fetchAlbumList() ){
						CharSequence[] albumNames = al.getAlbumNames();
						for(CharSequence s : albumNames)
							Log.e("AL", s.toString() );
						
					}
					else
						Log.e("EE", "YEE");
					
				} catch (UserRecoverableAuthIOException e) {
					// Both recoverable auth errors launch the consent screen and come back as
					// REQ_AUTH.
					startActivityForResult(e.getIntent(), REQ_AUTH);
				}  catch (UserRecoverableAuthException e) {
					startActivityForResult(e.getIntent(), REQ_AUTH);
				}  catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}).start();
	}
	
}
