/*
 * Binds a list of VideoItem to a RecyclerView with two cell layouts and passes taps and long
 * presses to listeners that the activity assigns to the public fields. onCreateViewHolder makes
 * the handlers once per holder, and they look up the holder's adapter position only when tapped.
 * onBindViewHolder decodes thumbnails lazily and caches them by position.
 */
package jp.co.tellelio.android.timelapse.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.co.tellelio.android.timelapse.R;
import jp.co.tellelio.android.timelapse.model.VideoItem;

/**
 * Adapter of the video grid. Cell 0 is the import tile, the other cells show a video's thumbnail
 * and its menu button. thumbnails is kept the same length as the item list.
 */
public class GridEventListeners extends RecyclerView.Adapter<GridEventListeners.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(View v, int position);
    }

    public interface ItemLongClickListener {
        void onItemLongPress(int position);
    }

    /**
     * Both listeners must be set before the first tap or long press, because the handlers call
     * them without a null check.
     */
    public ItemClickListener itemClickListener;
    public ItemLongClickListener longPressListener;
    public Bitmap[] thumbnails;
    private final Activity activity;
    private final ArrayList<VideoItem> items;

    public GridEventListeners(Activity activity, ArrayList<VideoItem> items) {
        this.activity = activity;
        this.items = items;
        // Every slot starts null, so each thumbnail is decoded on its first bind. Slot 0 stays
        // null because the import tile never takes a thumbnail.
        this.thumbnails = new Bitmap[items.size()];
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final View menu;

        ViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.imageView);
            menu = view.findViewById(R.id.item_menu);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type value chooses both the layout and the listener wiring in onCreateViewHolder, so
        // the two places must use the same numbering.
        return position == 0 ? 0 : 1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == 0 ? R.layout.grid_cell_import : R.layout.grid_cell_video;
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(activity).inflate(layout, parent, false));
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured here, because the holder
                // is reused for other items. It can be NO_POSITION (-1) while a layout change is
                // pending.
                itemClickListener.onItemClick(v, holder.getAdapterPosition());
            }
        };
        // The import tile reacts to a click anywhere on it. Video cells wire the image and the
        // menu button to the same listener and pass the tapped view v, so the receiver can tell
        // the two apart.
        if (viewType == 0) {
            holder.itemView.setOnClickListener(click);
        } else {
            holder.imageView.setOnClickListener(click);
            holder.menu.setOnClickListener(click);
            holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    longPressListener.onItemLongPress(holder.getAdapterPosition());
                    // Returning true consumes the long press, so the image's click does not fire
                    // as well.
                    return true;
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position == 0) {
            return;
        }
        // Loaded on first show; null slots added by the activity are filled here too.
        if (thumbnails[position] == null) {
            // createVideoThumbnail returns null when the file cannot be decoded. The slot then
            // stays null and decoding is tried again on the next bind.
            thumbnails[position] = ThumbnailUtils.createVideoThumbnail(items.get(position).path,
                    MediaStore.Video.Thumbnails.MINI_KIND);
        }
        holder.imageView.setImageBitmap(thumbnails[position]);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
