/*
 * Callback interface for removing one position or an array of them.
 */
package com.zalbefen.dragNdrop;

public interface RemoveListener {
	void onRemove(int which);
	void onRemove(int[] which);
}
