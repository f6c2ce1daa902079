/*
 * Dialog button handler for the verify screen whose onClick does nothing, for buttons that need no
 * action beyond the click.
 */
package jp.co.tellelio.android.timelapse;

import android.content.DialogInterface;

final class NoOpDialogClickListener implements DialogInterface.OnClickListener {

    final VerifyActivity activity;

    NoOpDialogClickListener(VerifyActivity parent) {
        this.activity = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
