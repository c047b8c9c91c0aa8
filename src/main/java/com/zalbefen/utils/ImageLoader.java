package com.zalbefen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads images from the web off the UI thread, scales them to the size given at creation and keeps
 * them by URL. Used from the UI thread only; listeners are called there too.
 */
public class ImageLoader {

	public interface ImageLoadedListener {
		void imageLoaded(Bitmap imageBitmap);
	}

	private final int width;
	private final int height;
	private final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();
	/** The listeners waiting for each URL that is loading. */
	private final HashMap<String, ArrayList<ImageLoadedListener>> waiting = new HashMap<String, ArrayList<ImageLoadedListener>>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Returns the kept image of url, or null and loads it in the background; the listener then
	 * gets the image, or null if it could not be had, on the UI thread.
	 */
	public Bitmap loadImage(final String url, ImageLoadedListener listener) {
		Bitmap bm = images.get(url);
		// A hit returns at once and the listener is never called.
		if (bm != null)
			return bm;
		ArrayList<ImageLoadedListener> list = waiting.get(url);
		// A second request for a URL already loading joins the wait, so one download serves all.
		if (list != null) {
			list.add(listener);
			return null;
		}
		list = new ArrayList<ImageLoadedListener>();
		list.add(listener);
		waiting.put(url, list);
		new Thread(new Runnable() {
			public void run() {
				Bitmap bm = null;
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = con.getInputStream();
					Bitmap full = BitmapFactory.decodeStream(in);
					in.close();
					if (full != null)
						bm = Bitmap.createScaledBitmap(full, width, height, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap result = bm;
				// The maps are only touched on the UI thread, so they need no locking.
				handler.post(new Runnable() {
					public void run() {
						// A failure is not kept, so the next request tries again.
						if (result != null)
							images.put(url, result);
						// Removed before notifying, so a listener asking again gets the kept image
						// or starts a new load.
						for (ImageLoadedListener l : waiting.remove(url))
							l.imageLoaded(result);
					}
				});
			}
		}).start();
		return null;
	}
}
