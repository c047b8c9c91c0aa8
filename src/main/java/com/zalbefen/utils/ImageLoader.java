package com.zalbefen.utils;

import android.graphics.Bitmap;

// SKELETON: to be written (video helper)
public class ImageLoader {

	public interface ImageLoadedListener {
		void imageLoaded(Bitmap imageBitmap);
	}

	public ImageLoader(int width, int height) {
	}

	public Bitmap loadImage(String url, ImageLoadedListener listener) {
		return null;
	}
}
