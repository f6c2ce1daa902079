/*
 * When the cache clean reports completion, it posts FinishPreviewRunnable to the preview's
 * handler, so the refresh and finish run on the handler's thread.
 */
package jp.co.tellelio.android.timelapse;

import jp.co.tellelio.android.timelapse.util.AppUtils;

final class PreviewCacheCallback implements AppUtils.CacheCleanListener {

    final PreviewActivity activity;

    PreviewCacheCallback(PreviewActivity parent) {
        this.activity = parent;
    }

    @Override
    public void onComplete() {
        activity.handler.post(new FinishPreviewRunnable(this));
    }
}
