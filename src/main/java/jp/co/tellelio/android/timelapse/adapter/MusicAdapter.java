/*
 * Fills each row of a music list from a MusicItem, reusing the recycled row view when one is given
 * and decoding the cover file on every call.
 */
package jp.co.tellelio.android.timelapse.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.tellelio.android.timelapse.R;
import jp.co.tellelio.android.timelapse.model.MusicItem;

/**
 * 音楽リストの行（タイトル、サブタイトル、ジャケット画像）を表示するアダプタ
 */
public class MusicAdapter extends ArrayAdapter<MusicItem> {

    private final LayoutInflater inflater;

    public MusicAdapter(Context context, List<MusicItem> items) {
        // Resource id 0 is passed because getView inflates its own layout, so ArrayAdapter's
        // default view is never used.
        super(context, 0, items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_music, parent, false);
        // A recycled row still shows its previous item, so all three views are set on every call,
        // including a null bitmap that clears an old cover.
        MusicItem item = getItem(position);
        ((TextView) view.findViewById(R.id.music_title)).setText(item.title);
        ((TextView) view.findViewById(R.id.music_subtitle)).setText(item.subtitle);
        // Rows without a cover (none, from your device) show no image.
        ((ImageView) view.findViewById(R.id.music_cover)).setImageBitmap(
                item.imagePath != null ? BitmapFactory.decodeFile(item.imagePath) : null);
        return view;
    }
}
