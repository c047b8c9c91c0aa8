package com.zalbefen.dragNdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose item rows (not headers or footers) are lifted by a long press or by moving past the
 * touch slop, dragged, and dropped on another row; a plain tap is a click. Positions given to the
 * listeners are list positions, headers counted.
 */
public class DragNDropListView extends ListView {

	private DragListener dragListener;
	private DropListener dropListener;
	private final int touchSlop;
	private int fromPosition = INVALID_POSITION;
	private int downX, downY;
	/** The lifted row; null while nothing is dragged. */
	private View dragView;

	/**
	 * Posted on an item-row press; fires after the long-press timeout unless the finger lifts or
	 * moves past the slop first.
	 */
	private final Runnable lift = new Runnable() {
		public void run() {
			startDrag();
		}
	};

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDragListener(DragListener l) {
		dragListener = l;
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A press taken by a child view (the row's close button) is no drag's start; a press that
		// reaches onTouchEvent sets it again there.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			fromPosition = INVALID_POSITION;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Below the last row this is INVALID_POSITION, which isItemRow rejects as negative.
			fromPosition = pointToPosition(x, y);
			downX = x;
			downY = y;
			if (isItemRow(fromPosition))
				postDelayed(lift, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			// Distance is |dx| + |dy|: with a slop of 8, moving 5 right and 4 down starts a drag.
			if (dragView == null && isItemRow(fromPosition)
					&& Math.abs(y - downY) + Math.abs(x - downX) > touchSlop)
				startDrag();
			if (dragView != null) {
				// Both listeners are called without null checks, so set them before the list can
				// be dragged.
				dragListener.onDrag(x, y, this);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(lift);
			if (dragView != null) {
				dragListener.onStopDrag(dragView);
				dragView = null;
				if (ev.getAction() == MotionEvent.ACTION_UP)
					dropListener.onDrop(fromPosition, pointToPosition(x, y));
				return true;
			}
			// A tap with no drag is a click, on headers and footers too.
			if (ev.getAction() == MotionEvent.ACTION_UP && fromPosition != INVALID_POSITION)
				dropListener.onClick(fromPosition);
			break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isItemRow(int position) {
		// E.g. 1 header, 10 items and 1 footer give a count of 12 and item rows 1 to 10.
		return position >= getHeaderViewsCount()
				&& position < getCount() - getFooterViewsCount();
	}

	private void startDrag() {
		removeCallbacks(lift);
		// Child index is the list position less the first visible one: position 12 with 10 first
		// is child 2.
		dragView = getChildAt(fromPosition - getFirstVisiblePosition());
		dragListener.onStartDrag(dragView);
	}
}
