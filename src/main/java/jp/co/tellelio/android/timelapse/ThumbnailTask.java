/*
 * Builds a micro-kind thumbnail of a video, then posts the result to the main activity's handler
 * as a ThumbnailPostTask, which applies it to the given image view.
 */
package jp.co.tellelio.android.timelapse;

import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.ImageView;

final class ThumbnailTask implements Runnable {

    final MainActivity activity;
    final String videoPath;
    final ImageView imageView;

    ThumbnailTask(MainActivity mainActivity, String videoPath, ImageView imageView) {
        activity = mainActivity;
        this.videoPath = videoPath;
        this.imageView = imageView;
    }

    @Override
    public final void run() {
        // Decoding runs on whichever thread runs this task; only the view update goes through the
        // handler.
        activity.handler.post(new ThumbnailPostTask(this, ThumbnailUtils.createVideoThumbnail(videoPath,
                MediaStore.Images.Thumbnails.MICRO_KIND)));
    }
}
