/*
 * Dialog button handler with an empty body. Clicking it only closes the dialog and leaves the
 * import screen's state as it was.
 */
package jp.co.tellelio.android.timelapse;

import android.content.DialogInterface;

final class ImportNoOpDialogListener
        implements DialogInterface.OnClickListener
{
    final ImportActivity activity;

    ImportNoOpDialogListener(ImportActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        // No body
    }
}
