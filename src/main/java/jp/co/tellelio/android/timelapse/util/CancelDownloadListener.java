/*
 * Button listener for the download progress dialog that cancels the DownloadTask it was built
 * with.
 */
package jp.co.tellelio.android.timelapse.util;

import android.content.DialogInterface;

final class CancelDownloadListener implements DialogInterface.OnClickListener  {


	final FileDownloader.DownloadTask task;

	CancelDownloadListener(final FileDownloader.DownloadTask aTask) {

		task = aTask;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int which) {

		// Passing true interrupts the worker thread. The copy loop also checks isCancelled before
		// each write, and once the task is cancelled, onCancelled runs instead of onPostExecute.
		task.cancel(true);
	}

}
