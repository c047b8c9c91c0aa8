/*
 * Adds or edits a blog account by finding its XML-RPC endpoint and asking it for the user's blogs.
 * Saving starts a worker thread with its own Looper. saveSettings runs there: it checks the input,
 * finds the endpoint through an RSD link in the page or by probing the URL and its /xmlrpc.php,
 * then runs wp.getUsersBlogs on an XMLRPCMethod thread whose Handler posts the outcome back to the
 * saving thread. The callback picks the matching blog or offers a choice, and saveBlog puts it at
 * the head of BlogList.blogList, stores it through DbHelper and closes. The progress dialog pd is
 * shared between these threads.
 */
package com.zalbefen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.Toast;

import com.zalbefen.custom.CustomActivity;
import com.zalbefen.database.DbHelper;
import com.zalbefen.fragments.BlogList;
import com.zalbefen.models.Blog;
import com.zalbefen.utils.Const;
import com.zalbefen.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.HttpHostConnectException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlrpc.android.ApiHelper;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

public class BlogSetting extends CustomActivity {

	private EditText txtURL, txtUser, txtPass, txtName;
	private String xmlrpcURL = null;
	private XMLRPCClient client;
	private Blog blog;
	private ProgressDialog pd;
	private String blogURL;
	/** The last save's looper, quit when another save starts and when the screen is destroyed. */
	private volatile Looper saveLooper;
	private static final String URL_WORDPRESS = "https://wordpress.com";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_setting);

		// An index of -1 (no extra) means a new blog and prefills URL_WORDPRESS; otherwise the
		// fields are loaded from that entry of the shared list.
		int pos = getIntent().getIntExtra(Const.EXTRA_DATA, -1);
		if (pos >= 0)
			blog = BlogList.blogList.get(pos);
		else
			blog = null;

		((TransitionDrawable) findViewById(R.id.vMain).getBackground()).startTransition(1000);

		txtURL = (EditText) findViewById(R.id.txtUrl);
		txtUser = (EditText) findViewById(R.id.txtUser);
		txtPass = (EditText) findViewById(R.id.txtPassword);
		txtName = (EditText) findViewById(R.id.txtName);
		if (blog == null)
			txtURL.setText(URL_WORDPRESS);
		else {
			txtURL.setText(blog.getUrl());
			txtName.setText(blog.getBlogName());
			txtPass.setText(blog.getPassword());
			txtUser.setText(blog.getUsername());
		}
		
		setTouchNClick(R.id.btnClose);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Quitting the looper ends Looper.loop on the last save thread so that thread can exit.
		if (saveLooper != null)
			saveLooper.quit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showSaveAlert(true);
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			showSaveAlert(true);
			return true;
		} else
			return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId() == R.id.btnClose) 
			showSaveAlert(false);
	}

	private void showSaveAlert(boolean showAlert) {
		Utils.hideKeyboard(this);
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					pd = ProgressDialog.show(BlogSetting.this, null,
							getString(R.string.alert_saving));
					Thread action = new Thread() {
						public void run() {
							// The thread needs a Looper because XMLRPCMethod creates its Handler
							// during saveSettings on this thread, and Handler's default
							// constructor throws without one; Looper.loop then runs the posted
							// result callbacks here. A previous save's looper is quit so only the
							// latest save thread keeps looping.
							Looper.prepare();
							if (saveLooper != null)
								saveLooper.quit();
							saveLooper = Looper.myLooper();
							saveSettings();
							// loop blocks until the looper is quit, which happens at the next save
							// or in onDestroy, even when saveSettings returned early.
							Looper.loop();
						}
					};
					action.start();
				} else
					finish();
			}
		};
		if (showAlert)
			Utils.showDialog(this, getString(R.string.alert_save_settings), getString(R.string.yes), getString(R.string.no), ocl,
					ocl);
		else
			ocl.onClick(null, DialogInterface.BUTTON_POSITIVE);
	}

	private void saveSettings() {
		if (!Utils.isOnline()) {
			pd.dismiss();
			Utils.showDialog(this, getString(R.string.err_internet));
			return;
		}
		blogURL = txtURL.getText().toString().trim();
		// The duplicate check is skipped when editing and the URL is unchanged, compared ignoring
		// case.
		if (!(blog != null && blogURL.equalsIgnoreCase(blog.getUrl()))
				&& DbHelper.alreadyAdded(blogURL)) {
			pd.dismiss();
			Utils.showDialog(this, getString(R.string.blog_already_added)
					+ " " + blogURL);
			return;
		}

		
		final String username = txtUser.getText().toString().trim();
		String password = txtPass.getText().toString().trim();

		if (blogURL.equals("") || username.equals("") || password.equals("")) {
			pd.dismiss();
			Utils.showDialog(this, getString(R.string.url_username_password_required));
			return;
		}

		if (!blogURL.toLowerCase().startsWith("http://")
				&& !blogURL.toLowerCase().startsWith("https://")) {
			blogURL = "http://" + blogURL;
		}
		if (!URLUtil.isValidUrl(blogURL)) {
			pd.dismiss();
			Utils.showDialog(this, getString(R.string.invalid_url_message));
		} else {
			// Discovery first runs a regex over the page HTML and uses the pull parser only when
			// that finds nothing.
			String rsdUrl = getRSDMetaTagHrefRegEx(blogURL);
			if (rsdUrl == null)
				rsdUrl = getRSDMetaTagHref(blogURL);

			if (rsdUrl != null) {
				// When ApiHelper reads no endpoint from the RSD document, the RSD address itself
				// is used minus its ?rsd query, e.g. one ending in xmlrpc.php?rsd becomes one
				// ending in xmlrpc.php.
				xmlrpcURL = ApiHelper.getXMLRPCUrl(rsdUrl);
				if (xmlrpcURL == null) {
					xmlrpcURL = rsdUrl.replace("?rsd", "");
				}
			} else { // No RSD Tag, try the given URL and then the default /xmlrpc.php location
				try {
					client = new XMLRPCClient(blogURL, username, password);
					try {
						// test if it is a xmlrpc endpoint
						client.call("system.listMethods");
						xmlrpcURL = blogURL;

					} catch (XMLRPCException e) {
						// The second guess drops one trailing slash before appending /xmlrpc.php,
						// so a path with or without a final slash ends up with a single slash
						// before xmlrpc.php.
						String guessURL = blogURL;
						if (guessURL.substring(guessURL.length() - 1,
								guessURL.length()).equals("/"))
							guessURL = guessURL.substring(0,
									guessURL.length() - 1);
						guessURL += "/xmlrpc.php";
						client = new XMLRPCClient(guessURL, username, password);
						try {
							// test if it is a xmlrpc endpoint
							client.call("system.listMethods");
							xmlrpcURL = guessURL;
						} catch (XMLRPCException ee) {
						}
					}

				} catch (Exception e) {
				}
			}
			// With no endpoint found by either route, the user is told that no site was found.
			if (xmlrpcURL == null) {
				pd.dismiss();
				Utils.showDialog(this, getString(R.string.no_site_error));
			} else {
				client = new XMLRPCClient(xmlrpcURL, username, password);
				Log.e("XML", xmlrpcURL);
				// The method object is constructed here on the save thread, so its Handler
				// delivers callFinished back to this thread's Looper.
				XMLRPCMethod method = new XMLRPCMethod("wp.getUsersBlogs",
						new XMLRPCMethodCallback() {
							public void callFinished(Object[] result) {
								
								ArrayList<Blog> al = new ArrayList<Blog>();
								Blog bMatch = null;
								Map<Object, Object> contentHash = new HashMap<Object, Object>();
								// Each result entry is read as a map with url, blogName, xmlrpc
								// and blogid keys. A URL already stored is skipped unless this
								// screen edits a blog and the typed text equals it; then that blog
								// is updated and chosen. A new blog whose URL equals the typed
								// text ends the scan as the match, and other new blogs become
								// candidates.
								for (int ctr = 0; ctr < result.length; ctr++) {
									contentHash = (Map) result[ctr];
									Log.e("RES", contentHash.toString());
									String url = contentHash.get("url").toString();
									String name = contentHash.get("blogName").toString();
									// Blog names are HTML-decoded before use.
									name = Html.fromHtml(name).toString();
									String xmlrpc =  contentHash.get("xmlrpc").toString();
									String id = contentHash.get("blogid").toString();
									if(DbHelper.alreadyAdded(url)){
										if(blog != null && txtURL.getText().toString().equalsIgnoreCase(url)){
											blog.setUrl(url);
											blog.setXmlrpcUrl(xmlrpc);
											blog.setBlogId(id);
											blog.setBlogName(name);
											bMatch = blog;
											break;
										}
									} else {
										Blog b = new Blog();
										b.setUrl(url);
										b.setXmlrpcUrl(xmlrpc);
										b.setBlogId(id);
										b.setBlogName(name);
										if(txtURL.getText().toString().equalsIgnoreCase(url)){
											bMatch = b;
											break;
										} else
											al.add(b);
									}
								}
								pd.dismiss();
								Blog b = null;
								// A match wins; otherwise a single candidate is taken, none shows
								// a message, and several open a picker listing their names.
								if (bMatch != null)
									b = bMatch;
								else if (al.size() == 1)
									b = al.get(0);
								else if (al.size() == 0)
									Utils.showDialog(
											BlogSetting.this,
											getString(R.string.msg_no_blog_set));
								else {
									String[] items = new String[al.size()];
									for (int i = 0; i < al.size(); i++)
										items[i] = al.get(i).getBlogName();
									AlertDialog.Builder bd = new AlertDialog.Builder(
											BlogSetting.this);
									bd.setTitle(R.string.select_blog);
									bd.setItems(
											items,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													Blog b = al.get(which);
													// Copying the edited blog's id onto the pick keeps
													// it tied to the record being edited.
													if (blog != null)
														b.setId(blog.getId());

													saveBlog(b);
												}
											});
									bd.setPositiveButton(R.string.cancel, null);
									bd.create().show();
								}
								if(b != null){
									if(blog != null)
										b.setId(blog.getId());
									saveBlog(b);
								}
							}
						});
				Object[] params = { username, password };
				method.call(params);
			}

		}
	}
	
	private void saveBlog(Blog b) {
		String username = txtUser.getText().toString().trim();
		String password = txtPass.getText().toString().trim();

		b.setUsername(username);
		b.setPassword(password);

		// A non-empty name field overrides the name returned by the server.
		if (txtName.length() > 0)
			b.setBlogName(txtName.getText().toString());
		// Removing before inserting at index 0 means an entry equal to b is moved to the front
		// rather than listed twice.
		BlogList.blogList.remove(b);
		BlogList.blogList.add(0, b);
		DbHelper.saveBlog(b);
		
		Toast.makeText(this, R.string.msg_saved, Toast.LENGTH_SHORT).show();

		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Matches a link tag whose rel, type, title and href appear in that order with the EditURI,
	 * RSD type and RSD title values, ignoring case; DOTALL lets the lazy match cross line breaks,
	 * and group 1 captures the href.
	 */
	private static final Pattern rsdLink = Pattern.compile(
			"<link\\s*?rel=\"EditURI\"\\s*?type=\"application/rsd\\+xml\""
					+ "\\s*?title=\"RSD\"\\s*?href=\"(.*?)\"", Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);

	private String getRSDMetaTagHrefRegEx(String urlString) {
		/* attempt to fetch RSD tag with RegEx */
		String html = ApiHelper.getResponse(urlString);
		if (html != null) {
			Matcher matcher = rsdLink.matcher(html);
			if (matcher.find()) {
				return matcher.group(1);
			}
		}
		return null;
	}

	private String getRSDMetaTagHref(String urlString) {
		/* attempt to fetch RSD tag using XMLPullParser */
		String href = null;
		InputStream in = ApiHelper.getResponseStream(urlString);
		if (in != null) {
			XmlPullParser parser = Xml.newPullParser();
			try {
				// auto-detect the encoding from the stream
				parser.setInput(in, null);
				int eventType = parser.getEventType();
				boolean done = false;
				String name;
				// href is reset on every event, so it keeps a value only when a link tag with rel
				// EditURI and type application/rsd+xml sets done; attribute names and these values
				// are compared case-sensitively, unlike the regex.
				while (eventType != XmlPullParser.END_DOCUMENT && !done) {
					name = "";
					String rel = "";
					String type = "";
					href = "";
					switch (eventType) {
					case XmlPullParser.START_TAG:
						name = parser.getName();
						if (name.equalsIgnoreCase("link")) {
							for (int i = 0; i < parser.getAttributeCount(); i++) {
								String attrName = parser.getAttributeName(i);
								String attrValue = parser.getAttributeValue(i);
								if (attrName.equals("rel")) {
									rel = attrValue;
								} else if (attrName.equals("type")) {
									type = attrValue;
								} else if (attrName.equals("href")) {
									href = attrValue;
								}
							}
							if (rel.equals("EditURI")
									&& type.equals("application/rsd+xml"))
								done = true;
						}
						break;
					}
					if (!done) {
						eventType = parser.next();
					}
				}
				// Reaching the end of the document without a match returns null, as does any parse
				// error.
				if (!done)
					href = null;
			} catch (Exception e) {
				e.printStackTrace();
				href = null;
			}
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		return href;
	}

	/**
	 * Runs one XML-RPC call on its own thread and posts the result or error through a Handler
	 * bound to the thread that constructed it; call can be used once only, since a Thread starts
	 * only once.
	 */
	class XMLRPCMethod extends Thread {
		private String method;
		private Object[] params;
		private Handler handler;
		private XMLRPCMethodCallback callBack;

		public XMLRPCMethod(String method, XMLRPCMethodCallback callBack) {
			this.method = method;
			this.callBack = callBack;
			handler = new Handler();
		}

		public void call() {
			call(null);
		}

		public void call(Object[] params) {
			this.params = params;
			start();
		}

		@Override
		public void run() {
			try {
				// The response is cast to Object[], the form callFinished expects.
				final Object[] result = (Object[]) client
						.call(method, params);
				handler.post(new Runnable() {
					public void run() {
						callBack.callFinished(result);
					}
				});
			} catch (final XMLRPCFault e) {
				// Faults containing code 403 show the invalid-login message; others containing 404
				// show the connection error, and any other fault shows its own message.
				handler.post(new Runnable() {
					public void run() {
						pd.dismiss();
						String message = e.getMessage();
						if (message.contains("code 403")) {
							Thread shake = new Thread() {
								public void run() {
									Utils.showDialog(BlogSetting.this, getString(R.string.invalid_login));
								}
							};
							// shake is only a Runnable here: runOnUiThread runs it on the UI
							// thread and never starts it as a thread.
							runOnUiThread(shake);
						} else {
							if (message.contains("404"))
								message = getString(R.string.connection_error);
							Utils.showDialog(BlogSetting.this, message);
						}
					}
				});
			} catch (final XMLRPCException e) {
				handler.post(new Runnable() {
					public void run() {
						pd.dismiss();
						Throwable cause = e.getCause();
						String message;
						e.printStackTrace();
						message = e.getMessage();
						// A refused host connection always shows the connection error; other
						// failures show their own message, with 404 mapped as for faults.
						if(!(cause instanceof HttpHostConnectException)){
							if (message.contains("404"))
								message = getString(R.string.connection_error);
							Utils.showDialog(BlogSetting.this, message);
						} else
							Utils.showDialog(BlogSetting.this, getString(R.string.connection_error));
						e.printStackTrace();
					}
				});
			}
		}
	}

	/**
	 * Receives the array returned by a successful XMLRPCMethod call, on the Handler's thread.
	 */
	interface XMLRPCMethodCallback {
		public void callFinished(Object[] result);
	}
}
