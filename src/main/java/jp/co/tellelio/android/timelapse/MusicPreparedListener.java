/*
 * Starts music playback in the preview once the player is prepared. It resets the timer, elapsed
 * seconds and time label to zero and relabels the music button as a change action.
 */
package jp.co.tellelio.android.timelapse;

import android.media.MediaPlayer;
import android.widget.Button;

final class MusicPreparedListener implements MediaPlayer.OnPreparedListener {

    final PreviewActivity activity;
    
    MusicPreparedListener(PreviewActivity activity) {
		this.activity = activity;
	}

    @Override
    public void onPrepared(MediaPlayer mp) {
        activity.progressTimer.elapsedMs = 0;
        // 再生中フラッグ設定
        activity.playbackFlag = 1;
        // The bar's range is the duration in milliseconds, so its progress is a playback position
        // in milliseconds.
        activity.seekBar.setMax(activity.player.getDuration());
        activity.seekBar.setProgress(0);
        activity.player.start();
        activity.elapsedSeconds = 0;
        activity.timeLabel.setText(activity.timeFormat.format(0));
        Button changeButton = (Button) activity.findViewById(R.id.button_add_music);
        changeButton.setText(R.string.music_change);
    }
    
}
