/*
 * Stand-in for the ad SDK (com.google.ads): no ad service is reached. Only the members that the
 * app calls are here.
 */
package com.google.ads;

public class AdSize {

	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	final int width;
	final int height;

	AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
