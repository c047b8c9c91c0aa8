/*
 * Static helpers shared by the screens. They resolve a shared Uri to a path, show alert dialogs
 * from any thread, hide the keyboard, and decode images upright at a bounded size. They also check
 * connectivity and turn Serializable objects into bytes and back. Failures in media, file and
 * stream work are logged and returned as null rather than thrown. isOnline reads the context that
 * StaticData.init keeps, so it must run after that.
 */
package com.zalbefen.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Utils {

	/**
	 * The path of a shared file: a file Uri's own path, or the data column of a media Uri; null
	 * when neither gives one.
	 */
	public static String parseUriToFilename(Context ctx, Uri uri) {
		if (uri == null)
			return null;
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		String path = null;
		try {
			// A provider that refuses the query or lacks the data column throws; the catch logs it
			// and null is returned.
			Cursor c = ctx.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (c != null) {
				if (c.moveToFirst())
					path = c.getString(0);
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}

	public static void showDialog(Activity act, String msg) {
		showDialog(act, msg, null);
	}

	public static void showDialog(Activity act, String msg, DialogInterface.OnClickListener ok) {
		// The single button gets the platform's OK label; with a null listener, tapping it just
		// closes the dialog.
		showDialog(act, msg, act.getString(android.R.string.ok), null, ok, null);
	}

	public static void showDialog(Activity act, String msg, String yes, String no,
			DialogInterface.OnClickListener yesListener) {
		showDialog(act, msg, yes, no, yesListener, null);
	}

	/**
	 * Shown on the UI thread, so it may be called from any thread; a null no hides that button.
	 */
	public static void showDialog(final Activity act, final String msg, final String yes, final String no,
			final DialogInterface.OnClickListener yesListener, final DialogInterface.OnClickListener noListener) {
		// runOnUiThread runs the block at once when the caller is already on the UI thread, and
		// posts it otherwise.
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder b = new AlertDialog.Builder(act);
				b.setMessage(msg);
				b.setPositiveButton(yes, yesListener);
				if (no != null)
					b.setNegativeButton(no, noListener);
				b.create().show();
			}
		});
	}

	public static void hideKeyboard(Activity act) {
		View v = act.getCurrentFocus();
		// With nothing focused, the decor view still supplies a window token for the call.
		if (v == null)
			v = act.getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Decodes the image scaled down by powers of two while it stays at least width x height, and
	 * turns it upright by its EXIF orientation; null when it cannot be read.
	 */
	public static Bitmap getOrientationFixedImage(File file, int width, int height) {
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
			int sample = 1;
			// Example: a 4000x3000 photo asked for 400x400 steps 1, 2, 4 and stops at 4
			// (1000x750), because halving again gives 375 in height, under 400.
			while (opt.outWidth / (sample * 2) >= width && opt.outHeight / (sample * 2) >= height)
				sample *= 2;
			opt = new BitmapFactory.Options();
			opt.inSampleSize = sample;
			Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
			if (bm == null)
				return null;

			// A missing orientation tag counts as normal, so such images are not rotated.
			int orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int degrees = 0;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				degrees = 90;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				degrees = 180;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				degrees = 270;
			if (degrees != 0) {
				Matrix m = new Matrix();
				m.postRotate(degrees);
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
			}
			return bm;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) StaticData.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A network that is active but not yet connected counts as offline.
		return ni != null && ni.isConnected();
	}

	public static byte[] serialiseObj(Object obj) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(obj);
			out.close();
			// Closing flushes the object stream, so the array holds every written byte.
			return bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Object deSerialiseObj(byte[] data) {
		try {
			// Null, short or corrupt data, or a stored class whose serialVersionUID no longer
			// matches, ends in the catch and returns null.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			Object obj = in.readObject();
			in.close();
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void createNoMediaFile(File dir) {
		try {
			// An existing .nomedia file is left as it is, and a missing dir is only logged.
			new File(dir, ".nomedia").createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
