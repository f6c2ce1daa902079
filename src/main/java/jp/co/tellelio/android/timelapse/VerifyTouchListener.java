/*
 * Returns true for each touch event on its view, so the verify screen's view consumes them and
 * they are not passed on.
 */
package jp.co.tellelio.android.timelapse;

import android.view.MotionEvent;
import android.view.View;

final class VerifyTouchListener implements View.OnTouchListener {

    final VerifyActivity activity;

    VerifyTouchListener(VerifyActivity parent) {
        this.activity = parent;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
