/*
 * When the cache clean completes, it posts ShareAfterCacheRunnable to the verify screen's handler,
 * so the switch to share mode runs on that handler's thread.
 */
package jp.co.tellelio.android.timelapse;

import jp.co.tellelio.android.timelapse.util.AppUtils;

final class VerifyCacheCallback implements AppUtils.CacheCleanListener {

    final VerifyActivity activity;

    VerifyCacheCallback(VerifyActivity parent) {
        this.activity = parent;
    }

    @Override
    public void onComplete() {
        activity.handler.post(new ShareAfterCacheRunnable(this));
    }
}
