/*
 * Runs a three-tab screen where each tab keeps its own static list of fragments as a back stack,
 * and the last entry of the current tab's list is the one shown in the container view. Switching
 * tabs detaches the top fragment of the tab being left and attaches the top of the tab being
 * entered, creating a start fragment when that list is empty. A file received through a send
 * intent is remembered and handed to the second tab's fragment the next time that tab is built.
 * Back pops the current tab's list, and when one fragment or none remains it finishes the activity
 * and clears the shared static data.
 */
package com.zalbefen;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.zalbefen.custom.CustomActivity;
import com.zalbefen.custom.CustomFragment;
import com.zalbefen.fragments.BlogList;
import com.zalbefen.fragments.NewPost;
import com.zalbefen.fragments.PostList;
import com.zalbefen.utils.Const;
import com.zalbefen.utils.StaticData;
import com.zalbefen.utils.Utils;

import java.util.ArrayList;

public class MainActivity extends CustomActivity {

	/**
	 * The stacks are static, so they outlive any single activity instance; onCreate clears them so
	 * a new instance does not show fragments left over from an earlier one.
	 */
	private static final ArrayList<Fragment> STACK_TAB1 = new ArrayList<Fragment>();
	private static final ArrayList<Fragment> STACK_TAB2 = new ArrayList<Fragment>();
	private static final ArrayList<Fragment> STACK_TAB3 = new ArrayList<Fragment>();
	private String sharedFile;
	public View currentTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		StaticData.init(this);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		findViewById(R.id.tab1).setOnClickListener(this);
		findViewById(R.id.tab2).setOnClickListener(this);
		findViewById(R.id.tab3).setOnClickListener(this);

		STACK_TAB1.clear();
		STACK_TAB2.clear();
		STACK_TAB3.clear();

		// The shared file is only stored here, while the first tab is what opens; it reaches a
		// fragment once the second tab is selected, for example through isCalledFromShare.
		checkIsCalledFromShare(getIntent());

		setCurrentTab(R.id.tab1);

		showNewFeatureAlert();
	}

	private void showNewFeatureAlert() {
		boolean show = StaticData.pref.getBoolean(Const.SHOW_NEW_FEATURE_ALERT, true);
		if (show) {
			final Dialog d = new Dialog(this, R.style.Theme_CustomDialog);
			d.setContentView(R.layout.new_feature_alert);
			d.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox c = (CheckBox) d.findViewById(R.id.chk);
					if (c.isChecked()) {
						StaticData.pref.edit().putBoolean(Const.SHOW_NEW_FEATURE_ALERT, false).commit();
					}
					d.dismiss();
				}
			});
			d.show();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		checkIsCalledFromShare(intent);
	}

	/**
	 * Only a SEND action carrying EXTRA_STREAM is used; when the name cannot be resolved to a
	 * non-null value, any file stored earlier is kept.
	 */
	private void checkIsCalledFromShare(Intent intent) {
		Bundle extras = intent.getExtras();
		String action = intent.getAction();

		if (Intent.ACTION_SEND.equals(action) && extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {

			Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
			String filename = Utils.parseUriToFilename(this, uri);

			if (filename != null) {
				sharedFile = filename;
			}
		}
	}

	/**
	 * Goes through onClick rather than setCurrentTab, so the no-blog check still applies to a
	 * share.
	 */
	public void isCalledFromShare() {
		if (sharedFile != null) {
			onClick(findViewById(R.id.tab2));
		}
	}

	/**
	 * The old tab's top fragment is detached before switching, and the chosen tab's button is
	 * disabled so it cannot be pressed again while it is current.
	 */
	public void setCurrentTab(int id) {
		if (currentTab != null) {
			removeFragment(currentTab.getId());
			currentTab.setEnabled(true);
		}
		currentTab = findViewById(id);
		currentTab.setEnabled(false);

		if (id == R.id.tab1) {
			checkTabStatus(STACK_TAB1, new BlogList());
		} else if (id == R.id.tab2) {
			CustomFragment f = new NewPost();
			Bundle b = null;
			if (sharedFile != null) {
				b = new Bundle();
				b.putString(Const.EXTRA_DATA, sharedFile);
			}
			f.setArg(b);
			// A shared file replaces the stacked screen, so the fragment that holds it is shown.
			if (b != null)
				STACK_TAB2.clear();
			// Reset after use, so one shared file reaches one NewPost only.
			sharedFile = null;
			checkTabStatus(STACK_TAB2, f);
		} else if (id == R.id.tab3) {
			checkTabStatus(STACK_TAB3, new PostList());
		}
	}

	/**
	 * newF only becomes the root of an empty stack; otherwise it is discarded and the existing top
	 * is shown again, e.g. a stack [BlogList, X] shows X.
	 */
	private void checkTabStatus(ArrayList<Fragment> list, Fragment newF) {
		if (list.size() == 0) {
			list.add(newF);
		}

		Fragment current = list.get(list.size() - 1);
		getSupportFragmentManager().beginTransaction().replace(R.id.container, current).commit();
	}

	/**
	 * Returns null when the id matches no tab or its stack is empty; the list itself is not
	 * changed, so callers decide whether to pop it.
	 */
	private ArrayList<Fragment> removeFragment(int id) {
		ArrayList<Fragment> list = null;
		if (id == R.id.tab1 && STACK_TAB1.size() > 0) {
			list = STACK_TAB1;
		} else if (id == R.id.tab2 && STACK_TAB2.size() > 0) {
			list = STACK_TAB2;
		} else if (id == R.id.tab3 && STACK_TAB3.size() > 0) {
			list = STACK_TAB3;
		}
		if (list != null) {
			Fragment f = list.get(list.size() - 1);
			getSupportFragmentManager().beginTransaction().remove(f).commit();
		}
		return list;
	}

	/**
	 * Pushes f onto a tab's stack and hides the previous top; for an unknown id or an empty stack
	 * nothing happens and null is returned.
	 */
	public ArrayList<Fragment> addFragment(int id, Fragment f) {
		ArrayList<Fragment> list = null;
		if (id == R.id.tab1 && STACK_TAB1.size() > 0) {
			list = STACK_TAB1;
		} else if (id == R.id.tab2 && STACK_TAB2.size() > 0) {
			list = STACK_TAB2;
		} else if (id == R.id.tab3 && STACK_TAB3.size() > 0) {
			list = STACK_TAB3;
		}
		if (list != null) {
			Fragment last = list.get(list.size() - 1);
			getSupportFragmentManager().beginTransaction().remove(last).commit();
			list.add(f);
			getSupportFragmentManager().beginTransaction().add(R.id.container, f).commit();
		}
		return list;
	}

	@Override
	public void onClick(View v) {
		// The second tab needs at least one entry in BlogList.blogList; otherwise an error dialog
		// is shown and the tab stays the same.
		if (v.getId() == R.id.tab2 && BlogList.blogList.size() == 0) {
			Utils.showDialog(this, getString(R.string.err_no_blog));
			return;
		}
		setCurrentTab(v.getId());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// On the second tab, back with one fragment or none would close the activity, so the
			// user confirms first; other tabs close without asking.
			if (currentTab.getId() == R.id.tab2 && STACK_TAB2.size() <= 1) {
				Utils.showDialog(this, getString(R.string.confirm_exit), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onBack();
					}
				});
			} else {
				onBack();
			}

		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	public void onBack() {
		// Example: a stack [A, B, C] detaches C, drops it and attaches B, leaving [A, B]; with a
		// single entry the activity finishes instead.
		ArrayList<Fragment> list = removeFragment(currentTab.getId());
		if (list != null && list.size() > 1) {
			list.remove(list.size() - 1);
			Fragment f = list.get(list.size() - 1);
			getSupportFragmentManager().beginTransaction().add(R.id.container, f).commit();
		} else {
			finish();
			StaticData.clear();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing only when finishing keeps StaticData when the activity is destroyed but not
		// finishing.
		if (isFinishing()) {
			StaticData.clear();
		}
	}

}
