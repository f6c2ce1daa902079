/*
 * Dialog button handler that ends the verify screen with result code 101 and an intent carrying
 * the constructor's position under "position", whichever button was pressed.
 */
package jp.co.tellelio.android.timelapse;

import android.content.DialogInterface;
import android.content.Intent;

final class ResultDialogClickListener implements DialogInterface.OnClickListener {

    final VerifyActivity activity;
    final int position;

    ResultDialogClickListener(VerifyActivity parent, int position) {
        this.activity = parent;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.putExtra("position", position);
        this.activity.setResult(101, intent);
        this.activity.finish();
    }
}
