package com.zalbefen.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.zalbefen.database.DbHelper;

/**
 * Values shared by every screen, set when the app starts; the start also opens the database and
 * clear() closes it.
 */
public class StaticData {

	public static SharedPreferences pref;
	public static float density;
	public static int width;
	/**
	 * The screen-size class of Configuration.screenLayout; above 3 is an x-large screen.
	 */
	public static int screenSize;
	static Context context;

	/**
	 * Must run before anything reads these fields; Utils.isOnline needs context.
	 */
	public static void init(Activity act) {
		// The application context, so the field does not hold on to the starting activity.
		context = act.getApplicationContext();
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		DisplayMetrics dm = act.getResources().getDisplayMetrics();
		density = dm.density;
		width = dm.widthPixels;
		// E.g. SCREENLAYOUT_SIZE_XLARGE is 4; an undefined size gives 0.
		screenSize = act.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		DbHelper.init(context);
	}

	public static void clear() {
		DbHelper.close();
	}
}
