/*
 * Resumes preview playback after a seek finishes, resyncing the timer, the playing flag and
 * elapsed seconds to the player's new position.
 */
package jp.co.tellelio.android.timelapse;

import android.media.MediaPlayer;

import jp.co.tellelio.android.timelapse.util.AppUtils;

final class PreviewSeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {

    final PreviewActivity activity;
    
    PreviewSeekCompleteListener(PreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		activity.progressTimer.elapsedMs = 0;
		activity.playbackFlag = 1;
		// Elapsed seconds come from the real position, which can differ from the requested seek
		// target.
		activity.elapsedSeconds = AppUtils.msToSeconds(activity.player.getCurrentPosition());
        activity.player.start();
	}

}
