package jp.co.tellelio.android.timelapse;

import android.media.MediaPlayer;

final class ImportPreparedListener
        implements MediaPlayer.OnPreparedListener
{
    ImportPreparedListener(ImportActivity activity)
    {
        this.activity = activity;
    }

    final ImportActivity activity;

    @Override
    public final void onPrepared(MediaPlayer mediaplayer)
    {
        // The duration is only available after the video has been loaded,
        // so we can initialize the seek bar here.
        int duration = mediaplayer.getDuration();
        // The initial trim range ends at the full duration, and the seek bar spans the video in
        // milliseconds.
        activity.trimEnd = duration;
        activity.seekBar.setMax(duration);
        activity.seekBar.setEnabled(true);
        activity.seekBar.setProgress(0);
        activity.timeline.setDuration(duration);
    }
}
