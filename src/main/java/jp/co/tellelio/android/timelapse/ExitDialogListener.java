/*
 * Dialog button handler that finishes the main activity for any button, since which is ignored.
 */
package jp.co.tellelio.android.timelapse;

import android.content.DialogInterface;

final class ExitDialogListener implements DialogInterface.OnClickListener {
	
	final MainActivity activity;
	
	ExitDialogListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}

}
