package com.zalbefen.custom;

import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base screen of the app: it is the click listener of the views it registers, and gives them the
 * same press feedback as the fragments' views.
 */
public class CustomActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Dims a view while it is pressed; it returns false so the click still reaches the view.
	 */
	public static final View.OnTouchListener TOUCH = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				v.setAlpha(0.6f);
			else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				v.setAlpha(1f);
			return false;
		}
	};

	/**
	 * An id missing from the current layout gives null and throws here, so call it after
	 * setContentView. The view is returned for keeping.
	 */
	public View setTouchNClick(int id) {
		View v = findViewById(id);
		v.setOnClickListener(this);
		v.setOnTouchListener(TOUCH);
		return v;
	}

	/**
	 * Empty, so subclasses may call super.onClick with no effect.
	 */
	@Override
	public void onClick(View v) {
	}
}
