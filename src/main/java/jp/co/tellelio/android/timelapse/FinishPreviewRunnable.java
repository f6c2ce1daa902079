/*
 * Posted once the preview cache is cleared: refreshes the preview screen, then finishes it with
 * RESULT_CANCELED so the caller gets a cancelled result.
 */
package jp.co.tellelio.android.timelapse;

import android.app.Activity;

final class FinishPreviewRunnable implements Runnable {

    final PreviewCacheCallback parent;

    FinishPreviewRunnable(PreviewCacheCallback parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        this.parent.activity.refresh();
        this.parent.activity.setResult(Activity.RESULT_CANCELED);
        this.parent.activity.finish();
    }
}
