/*
 * Calls start on the MediaPlayer whose seek has just completed; the activity argument is ignored.
 */
package jp.co.tellelio.android.timelapse;

import android.media.MediaPlayer;

/**
 * Resumes the music once a seek has finished.
 */
final class PlayerSeekListener implements MediaPlayer.OnSeekCompleteListener {

    PlayerSeekListener(AddMusicActivity activity) {
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        mp.start();
    }
}
