/*
 * Touch listener for the preview screen that returns true for every event, so touches on its view
 * are consumed and go no further.
 */
package jp.co.tellelio.android.timelapse;

import android.view.MotionEvent;
import android.view.View;

final class PreviewTouchConsumer implements View.OnTouchListener {

    final PreviewActivity activity;

    PreviewTouchConsumer(PreviewActivity parent) {
        this.activity = parent;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
