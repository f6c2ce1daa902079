/*
 * Confirm button for an import. Each click starts a new ImportActivity.EncodeTask with the encode
 * parameters captured when the dialog was built.
 */
package jp.co.tellelio.android.timelapse;

import android.content.DialogInterface;

import jp.co.tellelio.android.timelapse.model.EncodeParams;

final class ImportConfirmDialogListener
        implements DialogInterface.OnClickListener
{
    final ImportActivity activity;
    final EncodeParams item;

    ImportConfirmDialogListener(ImportActivity activity, EncodeParams item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        // A fresh task is needed for each click because an AsyncTask instance can be executed only
        // once.
        activity.new EncodeTask().execute(item);
    }
}
