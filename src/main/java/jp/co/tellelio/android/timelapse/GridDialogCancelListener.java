/*
 * Dialog button handler with an empty body. Clicking it only closes the dialog and leaves the grid
 * as it was.
 */
package jp.co.tellelio.android.timelapse;

import android.content.DialogInterface;

final class GridDialogCancelListener
        implements DialogInterface.OnClickListener
{
    GridDialogCancelListener(VideoGridActivity activity)
    {
        this.activity = activity;
    }
    
    final VideoGridActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        // Do nothing.
    }
}
