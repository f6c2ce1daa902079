/*
 * Toggles import preview playback when a finger goes down. It hides the thumbnail, then either
 * shows the play button and stops progress updates while video is playing, or hides the play
 * button and starts playback.
 */
package jp.co.tellelio.android.timelapse;

import android.view.MotionEvent;
import android.view.View;

final class ImportPlayPauseListener
        implements View.OnTouchListener
{
    ImportPlayPauseListener(ImportActivity activity)
    {
        this.activity = activity;
    }

    final ImportActivity activity;

    @Override
    public final boolean onTouch(View view, MotionEvent event)
    {
        switch (event.getAction())
        {
            // Only ACTION_DOWN acts, so one tap toggles once and does not toggle again when the
            // finger lifts.
            case MotionEvent.ACTION_DOWN:
            {
                activity.thumbnail.setVisibility(View.GONE);

                if (activity.videoView.isPlaying())
                {
                    activity.playButton.setVisibility(View.VISIBLE);
                    ImportActivity.stopProgressUpdates(activity);
                }
                else
                {
                    activity.playButton.setVisibility(View.GONE);
                    ImportActivity.startPlayback(activity);
                }
                break;
            }
        }
        // Returns true for every event so the rest of the gesture keeps coming to this listener.
        return true;
    }
}
