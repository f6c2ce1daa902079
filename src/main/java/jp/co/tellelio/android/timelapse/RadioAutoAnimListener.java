/*
 * Animator listener for the auto-mode radio: the radio is disabled while the animation runs, then
 * re-enabled as the record button and the auto layer are hidden.
 */
package jp.co.tellelio.android.timelapse;

import android.animation.Animator;
import android.view.View;

final class RadioAutoAnimListener implements Animator.AnimatorListener {

    final MainActivity activity;

    RadioAutoAnimListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        // A disabled view ignores clicks, so repeated taps on the radio cannot start another
        // animation midway.
        activity.findViewById(R.id.radio_auto).setEnabled(false);
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        activity.findViewById(R.id.radio_auto).setEnabled(true);
        activity.findViewById(R.id.button_rec).setVisibility(View.GONE);
        activity.findViewById(R.id.autoLayer).setVisibility(View.GONE);
    }

    /**
     * Nothing is needed here, because Animator still calls onAnimationEnd after a cancel, which
     * re-enables the radio.
     */
    @Override
    public final void onAnimationCancel(Animator animator) {
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
    }
}
