/*
 * Classifies a fling as a horizontal left or right swipe and reports the start point to a
 * SwipeStateListener. Example: a start x of 300, an end x of 150, a vertical drift of 20 and
 * velocityX of -400 give 150 > 100, 20 <= 50 and 400 > 50, so the fling counts as a left swipe.
 */
package com.zaldatia.swipe;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
		/**
		 * These are in pixels, and velocity is in pixels per second, as GestureDetector reports
		 * it.
		 */
		private static final int SWIPE_MIN_DISTANCE = 100;
		private static final int SWIPE_THRESHOLD_VELOCITY = 50;
		private static final int SWIPE_MAX_OFF_PATH = 50;
		private SwipeStateListener swipeStateListener;

		public SwipeGestureDetector(SwipeStateListener swipeStateListener) {
			this.swipeStateListener = swipeStateListener;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			// With a missing event the fling is not classified and false is returned.
			if (e1 != null && e2 != null ) {
				// A vertical drift over 50 rejects the gesture, even when the horizontal distance
				// qualifies.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					result = false;
				} else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (swipeStateListener != null )
						swipeStateListener.onSwipeLeft((int) e1.getX(), (int) e1.getY());
					// Returning true marks the fling as consumed, even when no listener is set.
					result = true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (swipeStateListener != null )
						swipeStateListener.onSwipeRight((int) e1.getX(), (int) e1.getY());
					result = true;
				}
			}
			return result;
		}
}
