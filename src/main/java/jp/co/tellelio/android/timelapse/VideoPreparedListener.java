/*
 * Starts the verify screen's video once its player is prepared, marking the activity as playing
 * through VerifyActivity.markPlaying.
 */
package jp.co.tellelio.android.timelapse;

import android.media.MediaPlayer;

final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

    final VerifyActivity activity;

    VideoPreparedListener(VerifyActivity parent) {
        this.activity = parent;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // markPlaying runs before the view starts playing.
        VerifyActivity.markPlaying(activity);
        activity.videoView.start();
    }
}
