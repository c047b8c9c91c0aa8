package com.zalbefen.web;

import com.zalbefen.fragments.NewPost;
import com.zalbefen.models.Post;

// SKELETON: to be written (WordPress helper)
public class PostUploader {

	public interface UploadCallback {
		void onComplete(int failedCount, String response);
	}

	public PostUploader(NewPost fragment, Post post, UploadCallback callback) {
	}

	public void uploadBulkPost() {
	}
}
