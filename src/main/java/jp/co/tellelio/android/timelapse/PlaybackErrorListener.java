/*
 * On a splash video playback error, it drops any pending launch task, posts it again 100 ms later,
 * and returns true to mark the error handled.
 */
package jp.co.tellelio.android.timelapse;

import android.media.MediaPlayer;

final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {

    final SplashActivity activity;

    PlaybackErrorListener(SplashActivity parent) {
        this.activity = parent;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        activity.handler.removeCallbacks(activity.launchTask);
        activity.handler.postDelayed(activity.launchTask, 100);
        return true;
    }
}
