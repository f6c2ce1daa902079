/*
 * Handles clicks on the preview's music list. Any current player is released and the music reset
 * first. The first row clears the cache and restores the add-music label, the last row opens the
 * music picker, and any other row loads that item's music path. The preview is refreshed after
 * every choice.
 */
package jp.co.tellelio.android.timelapse;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import jp.co.tellelio.android.timelapse.model.MusicItem;
import jp.co.tellelio.android.timelapse.util.AppUtils;

final class MusicListClickListener implements AdapterView.OnItemClickListener {

    final PreviewActivity activity;

    MusicListClickListener(PreviewActivity parent) {
        this.activity = parent;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (activity.player != null) {
            activity.player.release();
            PreviewActivity.resetMusic(activity);
        }
        // In a one-row list, position 0 is also the last row; this branch wins, so the picker is
        // not opened.
        if (position == 0) {
            AppUtils.clearCache(activity.getCacheDir().toString(), null);
            ((Button)activity.findViewById(R.id.button_add_music)).setText(R.string.music_add);
        } else if (position == parent.getCount() - 1) {
            PreviewActivity.pickMusic(activity);
        } else {
            MusicItem item = (MusicItem)parent.getItemAtPosition(position);
            PreviewActivity.loadVideo(activity, item.musicPath);
        }
        activity.refresh();
    }
}
