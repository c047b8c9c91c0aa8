package com.zalbefen.dragNdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

// SKELETON: to be written (editors helper)
public class DragNDropListView extends ListView {

	private DragListener dragListener;
	private DropListener dropListener;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragListener(DragListener l) {
		dragListener = l;
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}
}
