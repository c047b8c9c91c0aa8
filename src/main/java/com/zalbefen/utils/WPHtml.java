package com.zalbefen.utils;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.zalbefen.models.Post;

// SKELETON: to be written (editors helper)
public class WPHtml {

	public static Spanned fromHtml(String source, Context ctx, Post post) {
		return Html.fromHtml(source);
	}
}
