/*
 * Runnable posted by RefreshCallback that hides all of the main activity's dialogs, reaching the
 * activity through the callback's field.
 */
package jp.co.tellelio.android.timelapse;

final class RefreshRunnable implements Runnable {

    final RefreshCallback callback;

    RefreshRunnable(RefreshCallback refreshCallback) {
        callback = refreshCallback;
    }

    @Override
    public final void run() {
        callback.activity.hideAllDialogs();
    }
}
