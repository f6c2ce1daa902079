package jp.co.tellelio.android.timelapse;

import android.widget.SeekBar;

import jp.co.tellelio.android.timelapse.util.AppUtils;

/**
 * Drives the add-music seek bar: it posts label updates while the user drags, pauses the player
 * during the drag, and seeks on release.
 */
final class MusicSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	
	final AddMusicActivity activity;
	
	
	MusicSeekBarListener(AddMusicActivity activity) {
		this.activity = activity;
	}
	
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // The label update is posted to progressHandler instead of running inline.
            activity.progressHandler.post(new ProgressLabelRunnable(this, progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pausing is skipped when no player exists, so dragging still works before music is
        // loaded.
        if (activity.musicPlayer != null)
            activity.musicPlayer.pause();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The released position is stored even without a player and used as milliseconds for
        // seekTo.
        activity.frameCounter = seekBar.getProgress();

        if (activity.musicPlayer != null)
        {
            activity.musicPlayer.seekTo(activity.frameCounter);
            // startTime keeps the player's actual position in seconds after the seek.
            activity.startTime = AppUtils.msToSeconds(activity.musicPlayer.getCurrentPosition());
        }
    }
    
}
