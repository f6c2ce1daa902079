/*
 * A dialog button handler that does nothing itself: the activity it is given is neither stored nor
 * used, and the dialog's own dismissal is all that happens.
 */
package jp.co.tellelio.android.timelapse;

import android.content.DialogInterface;

/**
 * OK on the network error dialog: the dialog closes and nothing else happens.
 */
final class NetworkErrorOkListener implements DialogInterface.OnClickListener {

    NetworkErrorOkListener(AddMusicActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
