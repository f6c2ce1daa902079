/*
 * Once the preview video is prepared, hides the thumbnail overlay, starts video playback and
 * resets the music seek bar to zero.
 */
package jp.co.tellelio.android.timelapse;

import android.media.MediaPlayer;
import android.view.View;

final class PreviewPreparedListener
        implements MediaPlayer.OnPreparedListener
{
    final AddMusicActivity activity;

    PreviewPreparedListener(AddMusicActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onPrepared(MediaPlayer mp)
    {
        // 表示を切り替える
        activity.findViewById(R.id.thumbnail).setVisibility(View.GONE);
    
        // video再生を開始する
        activity.videoView.start();
    
        // Reset after playback starts so the bar reads from the beginning of the video.
        activity.musicSeekBar.setProgress(0);
    }
}
