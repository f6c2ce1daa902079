/*
 * Positive-button handler for the grid's delete confirmation. On click it deletes the video at the
 * position given when the dialog was built.
 */
package jp.co.tellelio.android.timelapse;

import android.content.DialogInterface;

final class GridDeleteDialogListener
        implements DialogInterface.OnClickListener
{
    GridDeleteDialogListener(VideoGridActivity activity, int position)
    {
        this.activity = activity;
        this.position = position;
    }
    
    final VideoGridActivity activity;
    /**
     * Captured at construction and used unchanged when the button is clicked.
     */
    final int position;

    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        activity.deleteVideo(position);
    }
}
