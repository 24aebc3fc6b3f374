/*
 * Callbacks that SwipeAnimation fires when its animation starts and ends.
 */
package com.zaldatia.swipe;

public interface AnimationStateListener {
		public void onAnimationStart();
		public void onAnimationEnd(int animId);
}
