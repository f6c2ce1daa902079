/*
 * Runs on the verify handler after the cache is cleaned: it hides open dialogs, then switches the
 * screen to share mode.
 */
package jp.co.tellelio.android.timelapse;

final class ShareAfterCacheRunnable implements Runnable {

    final VerifyCacheCallback owner;

    ShareAfterCacheRunnable(VerifyCacheCallback parent) {
        this.owner = parent;
    }

    @Override
    public void run() {
        owner.activity.hideDialogs();
        VerifyActivity.changeMode(owner.activity, VerifyActivity.ViewMode.SHARE);
    }
}
