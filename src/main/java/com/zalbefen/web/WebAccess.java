package com.zalbefen.web;

import com.zalbefen.models.Blog;
import com.zalbefen.models.IdName;
import com.zalbefen.models.Video;

import java.util.ArrayList;

public class WebAccess {

	// SKELETON: to be written (video helper)
	public static ArrayList<Video> searchYoutubeVideo(String keywords) {
		return null;
	}

	// SKELETON: to be written (video helper)
	public static ArrayList<Video> searchVimeoVideo(String userId) {
		return null;
	}

	// SKELETON: to be written (WordPress helper)
	public static ArrayList<IdName> loadBlogCategories(Blog b) {
		return null;
	}
}
