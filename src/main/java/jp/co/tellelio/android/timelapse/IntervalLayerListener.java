/*
 * Animator listener that sets the interval layout's visibility to a value fixed at construction
 * once the animation ends.
 */
package jp.co.tellelio.android.timelapse;

import android.animation.Animator;

final class IntervalLayerListener implements Animator.AnimatorListener {

    final MainActivity activity;
    /**
     * A View visibility constant applied at animation end, so the same class can finish either a
     * showing or a hiding animation.
     */
    final int visibility;

    IntervalLayerListener(MainActivity mainActivity, int i) {
        activity = mainActivity;
        visibility = i;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        activity.findViewById(R.id.interval_layout).setVisibility(visibility);
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
    }
}
