/*
 * Every tap first releases and drops any current music player, so each branch starts with no
 * player. Every tap ends by hiding the dialogs. Clearing also hides the seek area, restarts the
 * video and relabels the button as add. A listed track is prepared and then reported through
 * onMusicPicked.
 */
package jp.co.tellelio.android.timelapse;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import jp.co.tellelio.android.timelapse.model.MusicItem;
import jp.co.tellelio.android.timelapse.util.AppUtils;

/**
 * Music list taps: row 0 clears music, the last row opens the device music picker, other rows pick
 * a listed track.
 */
final class MusicListItemClickListener
        implements AdapterView.OnItemClickListener
{
    final AddMusicActivity activity;

    MusicListItemClickListener(AddMusicActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    {
        // 再生を止めリソースを解放する
        // 再生準備が完了する前はインスタンスが無い場合もあるので、nullチェック
        if (activity.musicPlayer != null)
        {
            activity.musicPlayer.release();
            activity.musicPlayer = null;
        }
    
        // Row 0 is clear and the last row is the device picker, so listed tracks sit only between
        // them.
        if (pos == 0)
        {
            // クリア
            activity.hasMusic = false;
            // 表示・非表示の切替
            activity.findViewById(R.id.bgmSeekArea).setVisibility(View.GONE);
    
            activity.videoView.start();
            AppUtils.clearCache(activity.getCacheDir().toString(), null);
            
            Button button = (Button) activity.findViewById(R.id.button_add_music);
            button.setText(R.string.music_add);
        }
        else if (pos == parent.getCount() - 1)
        {
            // 端末内の音楽を追加する
            activity.openMusicPicker();
        }
        else
        {
            // Rows between the first and last hold MusicItem entries, so the cast applies only in
            // this branch.
            MusicItem musicInfo = (MusicItem) parent.getItemAtPosition(pos);
            activity.prepareMusic(musicInfo.musicPath);
            activity.onMusicPicked(musicInfo.musicPath);
        }
    
        // Runs after all three branches, so the list closes even when the picker is opened.
        activity.hideDialogs();
    }
}
