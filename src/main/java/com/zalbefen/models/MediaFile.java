/*
 * Plain holder of a picture's file path, title, horizontal alignment and width. None of these
 * values is checked when it is set.
 */
package com.zalbefen.models;

/**
 * A picture of a post as it is written into the post's HTML.
 */
public class MediaFile {

	/**
	 * Not checked against the file system; the path is returned exactly as it was stored.
	 */
	private String filePath;
	private String title;
	/**
	 * An int with no set range; any value is kept unchanged.
	 */
	private int horizontalAlignment;
	private int width;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public void setHorizontalAlignment(int horizontalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}
}
