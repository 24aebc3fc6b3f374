package com.zaldatia.ui.codec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * List whose rows are reordered by dragging: a long press picks a row up, it follows the finger
 * (the list scrolls near its top and bottom edges) and is put down where the finger is lifted.
 * A row dragged sideways by more than half the list's width is removed instead.
 */
public class DragAndDropListView extends ListView {

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private DragListener mDragListener;

	private final GestureDetector mGestureDetector;
	private boolean mDragging = false;
	private boolean mListTouchCancelled;
	private int mStartPosition;
	private View mDragItem;
	private Bitmap mDragBitmap;
	private int mDownX;
	/** Where the finger is inside the dragged row, so the row does not jump under it. */
	private int mDragOffsetY;
	private int mDragY;

	public DragAndDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				startDrag((int) e.getX(), (int) e.getY());
			}
		});
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		mRemoveListener = listener;
	}

	public void setDragListener(DragListener listener) {
		mDragListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			// A long press calls startDrag later, from the detector's own timer.
			mGestureDetector.onTouchEvent(ev);
			return super.onTouchEvent(ev);
		}
		if (!mListTouchCancelled) {
			// A row has been picked up: the list drops its own press and scroll of this touch.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			mListTouchCancelled = true;
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mDragY = y;
			if (mDragListener != null) {
				mDragListener.onDrag(x, y, this);
			}
			scrollNearEdges(y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			stopDrag();
			if (Math.abs(x - mDownX) > getWidth() / 2) {
				if (mRemoveListener != null) {
					mRemoveListener.onRemove(mStartPosition);
				}
			} else if (mDropListener != null) {
				mDropListener.onDrop(mStartPosition, positionAt(y));
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		default:
			break;
		}
		return true;
	}

	private void startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION) {
			return;
		}
		mStartPosition = position;
		mDragItem = getChildAt(position - getFirstVisiblePosition());
		mDownX = x;
		mDragY = y;
		mDragOffsetY = y - mDragItem.getTop();
		// A picture of the row follows the finger; the listener may hide the row itself.
		mDragBitmap = Bitmap.createBitmap(mDragItem.getWidth(), mDragItem.getHeight(), Bitmap.Config.ARGB_8888);
		mDragItem.draw(new Canvas(mDragBitmap));
		mDragging = true;
		mListTouchCancelled = false;
		if (mDragListener != null) {
			mDragListener.onStartDrag(mDragItem);
		}
		invalidate();
	}

	private void stopDrag() {
		mDragging = false;
		if (mDragListener != null) {
			mDragListener.onStopDrag(mDragItem);
		}
		mDragItem = null;
		mDragBitmap.recycle();
		mDragBitmap = null;
		invalidate();
	}

	/** The row under y; above the first row the first, below the last row the last. */
	private int positionAt(int y) {
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			if (y < getChildAt(i).getBottom()) {
				return first + i;
			}
		}
		return Math.max(first, getLastVisiblePosition());
	}

	private void scrollNearEdges(int y) {
		int edge = getHeight() / 4;
		if (y < edge) {
			smoothScrollBy(-edge / 4, 0);
		} else if (y > getHeight() - edge) {
			smoothScrollBy(edge / 4, 0);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragging) {
			canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffsetY, null);
		}
	}
}
