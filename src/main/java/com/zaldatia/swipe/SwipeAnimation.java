/*
 * Loads an Android view animation from a resource id and replaces its duration with the one given.
 * When built with an AnimationStateListener, it forwards start and end events to that listener.
 * The end event carries the resource id, so one listener can tell several SwipeAnimations apart.
 */
package com.zaldatia.swipe;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class SwipeAnimation {
		private Animation animation;
		private AnimationStateListener animationStateListener;
		private int animId;

		/**
		 * This constructor attaches no animation listener, so no start or end events are
		 * forwarded.
		 */
		public SwipeAnimation(Context context, int animId, int duration) {
			animation = AnimationUtils.loadAnimation(context, animId);
			animation.setDuration(duration);
			this.animId = animId;
		}

		public SwipeAnimation(Context context, AnimationStateListener listener, int animId, int duration) {
			this(context, animId, duration);
			animationStateListener = listener;
			animation.setAnimationListener(new AnimationStates());
		}

		public Animation getAnimation() {
			return animation;
		}

		/**
		 * Inner class, so it reads the outer animationStateListener and animId. Repeat events are
		 * ignored.
		 */
		class AnimationStates implements Animation.AnimationListener {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (animationStateListener != null)
					animationStateListener.onAnimationEnd(animId);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				if (animationStateListener != null)
					animationStateListener.onAnimationStart();
			}
		}
}
