package jp.co.tellelio.android.timelapse;

import android.view.View;

import jp.co.tellelio.android.timelapse.widget.TimelineSeekBar;

/**
 * Trim timeline callbacks: dragging stops updates, range changes store trimStart and trimEnd and
 * move the preview.
 */
final class ImportSeekCallback
        implements TimelineSeekBar.TimelineSeekCallback
{
    final ImportActivity activity;

    ImportSeekCallback(ImportActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onDragStart()
    { 
        activity.thumbnail.setVisibility(View.GONE);
        // Pause video playback while the user is dragging the range.
        ImportActivity.stopProgressUpdates(activity);
    }

    @Override
    public final void onDragEnd()
    {
        // Once dragging is done, go back to the start of the range and resume.
        activity.videoView.seekTo(activity.trimStart);
        ImportActivity.startProgressUpdates(activity);
    }

    @Override
    public final void onSeekTo(int to)
    {
        activity.videoView.seekTo(to);
        // Seek is done before updatePlayback so the display reads the new position.
        ImportActivity.onSeekFinished(activity);
        activity.updatePlayback();
    }

    @Override
    public final void onRangeChanged(int to, int start, int end)
    {
        activity.videoView.seekTo(to);
        // to is only the preview position; start and end become the trim range as given.
        activity.trimStart = start;
        activity.trimEnd = end;
        activity.updatePlayback();
    }
}
