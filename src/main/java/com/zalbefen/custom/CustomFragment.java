/*
 * A base fragment that subclasses extend: it defines request codes, stores an argument bundle,
 * sets parent to the hosting MainActivity and offers ad and click helpers. onCreateView returns
 * null, so subclasses are expected to call it for parent and return their own view. addAdMob
 * remembers the view it filled so that onConfigurationChanged can rebuild the banner at the new
 * screen width.
 */
package com.zalbefen.custom;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.zalbefen.MainActivity;
import com.zalbefen.R;
import com.zalbefen.utils.ImageLoader;

public class CustomFragment extends Fragment implements View.OnClickListener {

	public static final int REQ_BLOG_SETTING = 1;
	public static final int REQ_ELEMENT = 2;
	public static final int REQ_ACCOUNT_PICKER = 3;
	public static final int REQ_AUTH = 4;


	/**
	 * Set only in onCreateView, so it is null until the view is created and the host must be a
	 * MainActivity or the cast fails.
	 */
	public MainActivity parent;

	private Bundle arg;

	public void setArg(Bundle arg) {
		this.arg = arg;
	}

	public Bundle getArg() {
		return arg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parent = (MainActivity) getActivity();
		return null;
	}

	protected ImageLoader loader;

	@Override
	public void onClick(View v) {
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (ad != null) {
			addAdMob(ad);
		}
	}

	/**
	 * Root view last given to addAdMob; null means no ad was added and a configuration change does
	 * nothing.
	 */
	private View ad;

	public void addAdMob(View v) {
		ad = v;
		// Each call builds a new banner, so after rotation the old one is removed below rather
		// than reused.
		final AdView adView = new AdView(getActivity(), AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.adView);
		layout.removeAllViews();
		// The banner takes the full current display width in pixels, which changes on rotation and
		// is why the ad is rebuilt then.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				getResources().getDisplayMetrics().widthPixels,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.addView(adView, params);

		AdRequest adRequest = new AdRequest();
		// Requests from the emulator are marked as test traffic.
		adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
		adView.loadAd(adRequest);
	}

	/**
	 * Returns the same view so the call can be chained with a cast at the call site.
	 */
	public View setTouchNClick(View v) {
		v.setOnClickListener(this);
		v.setOnTouchListener(CustomActivity.TOUCH);
		return v;
	}

}
