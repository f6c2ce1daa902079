/*
 * Loops the preview: when the watched player finishes, any music player is moved to the activity's
 * frameCounter position and the video restarts from its beginning.
 */
package jp.co.tellelio.android.timelapse;

import android.media.MediaPlayer;

final class AddMusicCompletionListener
        implements MediaPlayer.OnCompletionListener
{
    final AddMusicActivity activity;

    AddMusicCompletionListener(AddMusicActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer mp)
    {
        // The music player can be null when no track is loaded, so the seek is skipped then.
        if (activity.musicPlayer != null)
        {
            activity.musicPlayer.seekTo(activity.frameCounter);
        }
        activity.videoView.seekTo(0);
        activity.videoView.start();
    }
}
