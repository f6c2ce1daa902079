/*
 * Download callback that opens ImportActivity on the fetched file and waits for its result in the
 * main activity.
 */
package jp.co.tellelio.android.timelapse;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import jp.co.tellelio.android.timelapse.util.FileDownloader;

final class ImportFileHandler implements FileDownloader.DownloadListener {
	
	final MainActivity activity;
	
	ImportFileHandler(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFileDownloaded(File file) {
        Intent intent = new Intent(activity.getApplication(), ImportActivity.class);
        // The file's path string becomes the intent data Uri for ImportActivity.
        intent.setData(Uri.parse(file.getPath()));
        // Request code 9005 lets the activity's result handler tell this import apart.
        activity.startActivityForResult(intent, 9005);
	}

}
