/*
 * Import preview seek bar. While the video is paused, each progress change seeks it and refreshes
 * the playback display. A drag start hides the thumbnail, and a release calls stopProgressUpdates.
 */
package jp.co.tellelio.android.timelapse;

import android.view.View;
import android.widget.SeekBar;

final class ImportSeekBarListener
        implements SeekBar.OnSeekBarChangeListener
{
    final ImportActivity activity;

    ImportSeekBarListener(ImportActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int p, boolean fromUser)
    {
        // Seeks only while paused, whatever fromUser says, so progress changes during playback do
        // not move the video.
        if (!activity.videoView.isPlaying())
        {
            activity.videoView.seekTo(p);
            activity.updatePlayback();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar)
    {
        activity.thumbnail.setVisibility(View.GONE);
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar)
    {
        ImportActivity.stopProgressUpdates(activity);
    }
}
