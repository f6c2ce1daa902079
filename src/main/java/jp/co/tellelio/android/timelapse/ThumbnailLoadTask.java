/*
 * Builds a full-screen-kind video thumbnail from the add-music activity's fileName and shows it in
 * that activity's thumbnail view.
 */
package jp.co.tellelio.android.timelapse;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.ImageView;

final class ThumbnailLoadTask implements Runnable {

    final AddMusicActivity activity;

    ThumbnailLoadTask(AddMusicActivity addMusicActivity) {
        activity = addMusicActivity;
    }

    @Override
    public final void run() {
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(activity.fileName, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
        // createVideoThumbnail returns null when the video cannot be decoded; in that case the
        // view keeps whatever image it already had.
        if (thumbnail != null) {
            ((ImageView) activity.findViewById(R.id.thumbnail)).setImageBitmap(thumbnail);
        }
    }
}
