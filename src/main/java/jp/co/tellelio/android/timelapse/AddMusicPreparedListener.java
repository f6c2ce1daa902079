/*
 * Runs when the music player has finished preparing. It shows the music seek area, sizes the seek
 * bar to the track length, and resets the start position. It then starts the music and the video
 * together, shows a zero position and relabels the add-music button as change.
 */
package jp.co.tellelio.android.timelapse;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;

final class AddMusicPreparedListener
        implements MediaPlayer.OnPreparedListener
{
    final AddMusicActivity activity;

    AddMusicPreparedListener(AddMusicActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onPrepared(MediaPlayer mp)
    {
        // Musicダイアログの初期化
        // 表示・非表示の切替
        activity.findViewById(R.id.bgmSeekArea).setVisibility(View.VISIBLE);
    
        // getDuration gives the track length in milliseconds only once the player is prepared,
        // which is why the bar is sized in this callback.
        activity.musicSeekBar.setMax(activity.musicPlayer.getDuration());
        activity.musicSeekBar.setProgress(0);
    
        // 再生位置
        activity.startTime = 0;
    
        // 再生開始
        activity.musicPlayer.start();
        activity.videoView.start();
    
        // 再生位置を表示する
        activity.musicPosition.setText(activity.timeFormat.format(0));

        // The same button is set back to music_add when the music is cleared from the list.
        Button button = (Button) activity.findViewById(R.id.button_add_music);
        button.setText(R.string.music_change);
    }
}
