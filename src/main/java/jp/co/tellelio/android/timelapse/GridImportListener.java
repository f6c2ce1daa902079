/*
 * Once a picked file has been copied to a local file, opens ImportActivity with that file's path
 * as the intent data. The result comes back under request code 9005.
 */
package jp.co.tellelio.android.timelapse;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import jp.co.tellelio.android.timelapse.util.FileDownloader;

final class GridImportListener
        implements FileDownloader.DownloadListener
{
    final VideoGridActivity activity;

    GridImportListener(VideoGridActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onFileDownloaded(File file)
    {
        Intent intent = new Intent(activity.getApplication(), ImportActivity.class);
        // The path is parsed as it is, so the data URI carries a plain file path.
        intent.setData(Uri.parse(file.getPath()));
        activity.startActivityForResult(intent, 9005);
    }
}
