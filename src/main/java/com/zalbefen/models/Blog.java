/*
 * Holds one blog account's connection details, its kind and its category list. A blog's identity
 * rests only on its database row id, never on the remote blog id or URL.
 */
package com.zalbefen.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A WordPress or Blogger blog. Two blogs are equal when they are the same database row, so a blog
 * kept inside a stored post finds its entry in the blog list.
 */
public class Blog implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Database row id. equals and hashCode read only this field, so two blogs not yet stored that
	 * both hold 0 count as equal.
	 */
	private long id;
	private String blogId;
	private String blogName;
	private String url;
	private String xmlrpcUrl;
	private String username;
	private String password;
	private boolean blogger;
	/**
	 * No setter replaces this list, and getCategories hands out this same object, so callers fill
	 * it and mark selections in place.
	 */
	private ArrayList<IdName> categories = new ArrayList<IdName>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getBlogId() {
		return blogId;
	}

	public void setBlogId(String blogId) {
		this.blogId = blogId;
	}

	public String getBlogName() {
		return blogName;
	}

	public void setBlogName(String blogName) {
		this.blogName = blogName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getXmlrpcUrl() {
		return xmlrpcUrl;
	}

	public void setXmlrpcUrl(String xmlrpcUrl) {
		this.xmlrpcUrl = xmlrpcUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isBlogger() {
		return blogger;
	}

	public void setBlogger(boolean blogger) {
		this.blogger = blogger;
	}

	public ArrayList<IdName> getCategories() {
		return categories;
	}

	/**
	 * Unmarks every category but keeps the list and its entries.
	 */
	public void clearCategorySelection() {
		for (IdName c : categories)
			c.setSelected(false);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Blog && ((Blog) o).id == id;
	}

	@Override
	public int hashCode() {
		// The cast keeps the low 32 bits. Ids that differ only above them share a hash, and equals
		// still tells them apart.
		return (int) id;
	}
}
