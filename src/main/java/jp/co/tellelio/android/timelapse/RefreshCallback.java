/*
 * When a cache clean completes, posts a RefreshRunnable to the activity's handler, so hiding the
 * dialogs runs on that handler's thread rather than the caller's.
 */
package jp.co.tellelio.android.timelapse;

import jp.co.tellelio.android.timelapse.util.AppUtils;

final class RefreshCallback implements AppUtils.CacheCleanListener {

    final MainActivity activity;


    RefreshCallback(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void onComplete() {
        activity.handler.post(new RefreshRunnable(this));
    }
}
