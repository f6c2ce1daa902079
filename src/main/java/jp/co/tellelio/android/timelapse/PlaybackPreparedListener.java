/*
 * Starts the splash video once its player reports that it is prepared.
 */
package jp.co.tellelio.android.timelapse;

import android.media.MediaPlayer;

final class PlaybackPreparedListener implements MediaPlayer.OnPreparedListener {

    final SplashActivity activity;

    PlaybackPreparedListener(SplashActivity parent) {
        this.activity = parent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        activity.videoView.start();
    }
}
