/*
 * Receives the cache-clean completion callback and does nothing with it, unlike RefreshCallback,
 * which closes the activity's dialogs.
 */
package jp.co.tellelio.android.timelapse;

import jp.co.tellelio.android.timelapse.util.AppUtils;

final class EmptyRefreshCallback implements AppUtils.CacheCleanListener {

    final MainActivity activity;


    EmptyRefreshCallback(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void onComplete() {
    }
}
