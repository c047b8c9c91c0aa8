/*
 * Serializable holder of a video's title, description, image and URL, each a string that is set
 * and read as is.
 */
package com.zalbefen.models;

import java.io.Serializable;

public class Video implements Serializable {

	/**
	 * Fixed explicitly, so saved Video bytes are matched against this number and not one computed
	 * from the class's shape.
	 */
	private static final long serialVersionUID = 1L;
	private String title;
	private String desc;
	private String image;
	private String url;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
