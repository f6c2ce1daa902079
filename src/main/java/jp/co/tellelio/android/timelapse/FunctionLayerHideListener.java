/*
 * Animation listener that removes the function selection layer once its animation ends; start and
 * repeat events are ignored.
 */
package jp.co.tellelio.android.timelapse;

import android.view.View;
import android.view.animation.Animation;

final class FunctionLayerHideListener implements Animation.AnimationListener {

    final MainActivity activity;

    FunctionLayerHideListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // GONE rather than INVISIBLE, so after the hide animation the layer takes no space and
        // receives no touches.
        activity.findViewById(R.id.functionSelectLayer).setVisibility(View.GONE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
