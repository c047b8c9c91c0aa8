/*
 * Callback interface taking a drop as from and to positions, and a click at one position.
 */
package com.zalbefen.dragNdrop;

public interface DropListener {
	void onDrop(int from, int to);

	void onClick(int position);
}
