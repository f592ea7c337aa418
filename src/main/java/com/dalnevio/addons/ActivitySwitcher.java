/*
 * Flips a view around its vertical axis in a 300 ms rotation. animationIn turns it from -90
 * degrees, edge on, to face the viewer. animationOut turns it from flat to 90 degrees and only
 * then calls the listener, so the caller can start the next screen once the old one is edge on.
 * Both go through rotate, which sets the pivot and the start angle before animating.
 */
package com.dalnevio.addons;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.WindowManager;

/**
 * Turns a screen in and out around its vertical axis. The screen that follows is started only
 * when the out animation has ended.
 */
public class ActivitySwitcher {

	private final static int DURATION = 300;
	private final static float ANGLE = 90f;

	public interface AnimationFinishedListener {
		/**
		 * Called when the animation is finished.
		 */
		void onAnimationFinished();
	}

	public static void animationIn(View container, WindowManager windowManager) {
		rotate(container, windowManager, -ANGLE, 0, null);
	}

	public static void animationOut(View container, WindowManager windowManager, AnimationFinishedListener listener) {
		rotate(container, windowManager, 0, ANGLE, listener);
	}

	/**
	 * The pivot is the middle of the display, so the screen turns about its centre.
	 */
	private static void rotate(View container, WindowManager windowManager, float from, float to, final AnimationFinishedListener listener) {
		container.setPivotX(windowManager.getDefaultDisplay().getWidth() / 2f);
		container.setRotationY(from);
		container.animate().rotationY(to).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// animationIn passes a null listener, so the end of its animation does nothing.
				if (listener != null)
					listener.onAnimationFinished();
			}
		});
	}
}
