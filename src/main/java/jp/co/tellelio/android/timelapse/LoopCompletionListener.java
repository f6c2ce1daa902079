/*
 * Makes the splash video loop: each time playback completes, the view jumps back to the start and
 * plays again.
 */
package jp.co.tellelio.android.timelapse;

import android.media.MediaPlayer;

final class LoopCompletionListener implements MediaPlayer.OnCompletionListener {

    final SplashActivity activity;

    LoopCompletionListener(SplashActivity parent) {
        this.activity = parent;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        activity.videoView.seekTo(0);
        activity.videoView.start();
    }
}
