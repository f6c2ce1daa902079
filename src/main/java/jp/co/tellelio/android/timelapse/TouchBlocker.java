/*
 * Touch listener that consumes every touch event by returning true, so the view's own touch
 * handling never runs.
 */
package jp.co.tellelio.android.timelapse;

import android.view.MotionEvent;
import android.view.View;

final class TouchBlocker implements View.OnTouchListener {

    final MainActivity activity;

    TouchBlocker(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
