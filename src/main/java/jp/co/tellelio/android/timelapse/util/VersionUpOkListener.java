/*
 * Dialog button listener for accepting a version update. It opens the store page for this app's
 * package, sends an Analytics event, and finishes the Activity it was built with.
 */
package jp.co.tellelio.android.timelapse.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class VersionUpOkListener implements DialogInterface.OnClickListener {

	final Context context;

	public VersionUpOkListener(final Context aContext) {
		
		context = aContext;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		
		try {
			// The market URI is built from this app's own package name. If no app can handle it,
			// the exception is ignored and the steps below still run.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
		} catch (ActivityNotFoundException e) {
			// ストアアプリが無い場合は何もしない
		}
		// The event is sent and the Activity finished whether or not the store opened; the context
		// must be an Activity for both casts.
		Analytics.sendEvent((Activity)context, "showVersionUpDialog", "Click", "アップデートする");
		((Activity)context).finish();
	}
	
}
