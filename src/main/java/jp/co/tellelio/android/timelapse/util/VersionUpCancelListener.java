/*
 * Dialog button listener that records a Google Analytics event when the user declines the version
 * update.
 */
package jp.co.tellelio.android.timelapse.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

public final class VersionUpCancelListener implements DialogInterface.OnClickListener {

	final Context context;

	public VersionUpCancelListener(final Context aContext) {
		
		context = aContext;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		
		// The stored context is cast to Activity, so this listener must be built with an Activity.
		Analytics.sendEvent((Activity)context, "showVersionUpDialog", "Click", "アップデートしない");
	}
	
}
