package com.zalbefen.utils;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.zalbefen.models.Post;

/**
 * Shows a post's HTML as styled text.
 */
public class WPHtml {

	/**
	 * Plain Html.fromHtml; ctx and post are not needed for it (NewPost passes a null post).
	 */
	public static Spanned fromHtml(String source, Context ctx, Post post) {
		// With no ImageGetter passed, img tags render as a generic placeholder, not the picture.
		return Html.fromHtml(source);
	}
}
