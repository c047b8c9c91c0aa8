/*
 * Stand-in for the ad SDK (com.google.ads): a plain banner placeholder that shows where the ad
 * goes. It loads nothing from any ad service.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		// Always 50 dp; SDK smart banners vary.
		setHeight((int) (size.height * activity.getResources().getDisplayMetrics().density));
	}

	public void loadAd(AdRequest request) {
		setText(request.testDevices.isEmpty() ? "Ad" : "Test ad");
	}
}
