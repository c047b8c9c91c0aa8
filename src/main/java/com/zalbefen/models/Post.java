package com.zalbefen.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A post with its elements and the blogs it goes to; the id each blog gave it is kept by the
 * blog's row id, so publishing again updates the same remote post.
 */
public class Post implements Serializable {

	/**
	 * Fixed so stored posts still deserialise after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;
	private long id;
	private String title;
	private String tags;
	private long date;
	private boolean uploaded;
	private ArrayList<Element> elements = new ArrayList<Element>();
	/**
	 * No setter; callers change this list in place.
	 */
	private ArrayList<Blog> blogs = new ArrayList<Blog>();
	/**
	 * Keyed by Blog.getId(), the row id; getPostId gives null for a blog with no stored id.
	 */
	private HashMap<Long, String> postIds = new HashMap<Long, String>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	public ArrayList<Element> getElements() {
		return elements;
	}

	public void setElements(ArrayList<Element> elements) {
		this.elements = elements;
	}

	public ArrayList<Blog> getBlogs() {
		return blogs;
	}

	public String getPostId(Blog b) {
		return postIds.get(b.getId());
	}

	public void setPostId(Blog b, String postId) {
		postIds.put(b.getId(), postId);
	}
}
