/*
 * Receives a horizontal swipe's starting point from SwipeGestureDetector.
 */
package com.zaldatia.swipe;

public interface SwipeStateListener {
	public void onSwipeLeft(int x, int y);
	public void onSwipeRight(int x, int y);
}
