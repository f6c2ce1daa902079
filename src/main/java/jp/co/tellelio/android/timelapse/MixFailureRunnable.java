/*
 * Shows the music_cut_failed message as a long toast over the given AddMusicActivity each time run
 * is called, and does nothing else.
 */
package jp.co.tellelio.android.timelapse;

import android.widget.Toast;

/**
 * Tells the user that cutting the chosen range of the music failed.
 */
final class MixFailureRunnable implements Runnable {

    final AddMusicActivity activity;

    MixFailureRunnable(AddMusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity, R.string.music_cut_failed, Toast.LENGTH_LONG).show();
    }
}
