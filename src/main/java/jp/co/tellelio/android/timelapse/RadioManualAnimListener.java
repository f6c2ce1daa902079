/*
 * Animator listener for the manual-mode radio: the radio is disabled while the animation runs,
 * then re-enabled as the taken-picture button and the manual layer are hidden.
 */
package jp.co.tellelio.android.timelapse;

import android.animation.Animator;
import android.view.View;

final class RadioManualAnimListener implements Animator.AnimatorListener {

    final MainActivity activity;

    RadioManualAnimListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        // A disabled view ignores clicks, so repeated taps on the radio cannot start another
        // animation midway.
        activity.findViewById(R.id.radio_manual).setEnabled(false);
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        activity.findViewById(R.id.radio_manual).setEnabled(true);
        activity.findViewById(R.id.button_takenPic).setVisibility(View.GONE);
        activity.findViewById(R.id.manualLayer).setVisibility(View.GONE);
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
