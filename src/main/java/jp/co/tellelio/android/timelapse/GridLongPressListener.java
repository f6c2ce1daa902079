/*
 * Long-press on a grid cell: for any position after the first, vibrates for 30 milliseconds and
 * opens the delete confirmation for that position. Position 0 is ignored.
 */
package jp.co.tellelio.android.timelapse;

import android.content.Context;
import android.os.Vibrator;

import jp.co.tellelio.android.timelapse.adapter.GridEventListeners;

final class GridLongPressListener
        implements GridEventListeners.ItemLongClickListener
{
    final VideoGridActivity activity;

    GridLongPressListener(VideoGridActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onItemLongPress(int position)
    {
        // The first item is not a video, so it can't be deleted.
        if (position > 0)
        {
            // The vibration gives touch feedback that the long-press was recognised before the
            // dialog appears.
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(30);
            VideoGridActivity.showDeleteDialog(activity, position);
        }
    }
}
