/*
 * Download callback for the preview screen that passes the downloaded file's path to
 * PreviewActivity.loadVideo; the file must be non-null, since getPath is called on it directly.
 */
package jp.co.tellelio.android.timelapse;

import android.content.Intent;

import java.io.File;

import jp.co.tellelio.android.timelapse.util.FileDownloader;

final class VideoFileCallback implements FileDownloader.DownloadListener {

    final PreviewActivity activity;
    final Intent intent;

    VideoFileCallback(PreviewActivity parent, Intent intent) {
        this.activity = parent;
        this.intent = intent;
    }

    @Override
    public void onFileDownloaded(File file) {
        String path = file.getPath();
        intent.getFlags();
        PreviewActivity.loadVideo(activity, path);
    }
}
