/*
 * Dialog button handler for the preview that ignores every click, letting the dialog close by
 * default.
 */
package jp.co.tellelio.android.timelapse;

import android.content.DialogInterface;

final class PreviewDialogListener implements DialogInterface.OnClickListener {
	
	final PreviewActivity activity;
	
	PreviewDialogListener(PreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// NOP
	}
	
}
