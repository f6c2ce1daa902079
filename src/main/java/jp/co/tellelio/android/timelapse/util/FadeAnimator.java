/*
 * Fades a view's alpha from a given start value to a given end value over a set duration,
 * optionally reporting the animation's events to a listener.
 */
package jp.co.tellelio.android.timelapse.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

public final class FadeAnimator {

	public static void fadeAlpha(final View targetView, final float beforeAlpha, final float afterAlpha, final long duration) {
		
		fadeAlpha(targetView, beforeAlpha, afterAlpha, duration, null);
		
	}

	public static void fadeAlpha(final View targetView, final float beforeAlpha, final float afterAlpha, final long duration, final Animator.AnimatorListener listener) {

		// The animation sets alpha to beforeAlpha as soon as it starts, whatever alpha the view
		// had before.
		ObjectAnimator animator = ObjectAnimator.ofFloat(targetView, "alpha", new float[] { beforeAlpha, afterAlpha });
		animator.setStartDelay(0);
		animator.setDuration(duration);
		
		// The listener is optional; the overload without one passes null.
		if (listener != null) {
			animator.addListener(listener);
		}
		
		animator.start();
	}
}
