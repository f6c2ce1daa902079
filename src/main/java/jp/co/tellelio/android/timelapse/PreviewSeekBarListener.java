/*
 * Preview seek bar handler: dragging pauses playback, labels update as the thumb moves, and
 * release seeks the player. Playback resumes in the seek-complete listener.
 */
package jp.co.tellelio.android.timelapse;

import android.widget.SeekBar;

final class PreviewSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	
	final PreviewActivity activity;
	
	PreviewSeekBarListener(PreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Posting to timeLabel runs the text update on the view's own thread queue.
            activity.timeLabel.post(new SeekLabelUpdater(this, progress));
        }

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
        // The flag is cleared even without a player, so playback is marked stopped during the
        // drag.
        activity.playbackFlag = 0;
        if (activity.player != null)
            activity.player.pause();

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
        if (activity.player != null)
            activity.player.seekTo(seekBar.getProgress());

	}

}
