package jp.co.tellelio.android.timelapse;

import android.media.MediaPlayer;

final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

    final VerifyActivity activity;

    VideoPreparedListener(VerifyActivity parent) {
        this.activity = parent;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // startPlayback runs before the view starts playing.
        VerifyActivity.startPlayback(activity);
        activity.videoView.start();
    }
}
