/*
 * Callback interface for a drag over a ListView: its start, positions and stop on an item view.
 */
package com.zalbefen.dragNdrop;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
	void onDrag(int x, int y, ListView listView);
	void onStartDrag(View itemView);
	void onStopDrag(View itemView);
}
