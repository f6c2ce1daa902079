/*
 * Touch listener for a preview view that swallows every touch event.
 */
package jp.co.tellelio.android.timelapse;

import android.view.MotionEvent;
import android.view.View;

final class PreviewTouchListener implements View.OnTouchListener {
	
	final PreviewActivity activity;
	
	PreviewTouchListener(PreviewActivity activity) {
		this.activity = activity;
	}
	
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the event, so no other handler or child view sees it.
        return true;
    }

}
