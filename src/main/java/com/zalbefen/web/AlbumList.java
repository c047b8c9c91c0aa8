package com.zalbefen.web;

// SKELETON: to be written (Blogger helper)
public class AlbumList {

	public AlbumList(String token, String account) {
	}

	public boolean fetchAlbumList() {
		return false;
	}

	public CharSequence[] getAlbumNames() {
		return null;
	}
}
