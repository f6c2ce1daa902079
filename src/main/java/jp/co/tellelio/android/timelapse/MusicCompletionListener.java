/*
 * When the watched player completes, rewinds the video to its start and sets the music seek bar to
 * the activity's frameCounter value.
 */
package jp.co.tellelio.android.timelapse;

import android.media.MediaPlayer;

final class MusicCompletionListener
        implements MediaPlayer.OnCompletionListener
{
    final AddMusicActivity activity;

    MusicCompletionListener(AddMusicActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer mp)
    {
        // 開始位置に移動する
        activity.videoView.seekTo(0);
        // Sets the bar to the same frameCounter value that the other completion listener seeks the
        // music to.
        activity.musicSeekBar.setProgress(activity.frameCounter);
    }
}
