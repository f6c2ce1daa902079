package jp.co.tellelio.android.timelapse;

import android.view.MotionEvent;
import android.view.View;

final class DialogTouchListener implements View.OnTouchListener {

    DialogTouchListener(AddMusicActivity activity) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch, so nothing behind the dialog layer gets it.
        return true;
    }
}
