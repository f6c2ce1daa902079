/*
 * Second half of ThumbnailTask: it takes an already built bitmap, sets it on the parent task's
 * image view and plays the thumbnail-set animation on the activity's thumbnail view.
 */
package jp.co.tellelio.android.timelapse;

import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

final class ThumbnailPostTask implements Runnable {

    final ThumbnailTask parent;
    final Bitmap bitmap;

    ThumbnailPostTask(ThumbnailTask thumbnailTask, Bitmap bitmap) {
        parent = thumbnailTask;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        Animation anim = AnimationUtils.loadAnimation(parent.activity.context, R.anim.anim_main_thumbnail_set);
        // The bitmap is null when thumbnail creation failed; it is still set, which clears the
        // image.
        parent.imageView.setImageBitmap(bitmap);
        parent.activity.findViewById(R.id.thumbnail).startAnimation(anim);
    }
}
