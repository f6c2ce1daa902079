/*
 * Once a chosen video has been copied to a local file, hands that file's path to
 * ImportActivity.loadVideo.
 */
package jp.co.tellelio.android.timelapse;

import java.io.File;

import jp.co.tellelio.android.timelapse.util.FileDownloader;

final class ImportFileSelectListener
        implements FileDownloader.DownloadListener
{
    final ImportActivity activity;

    ImportFileSelectListener(ImportActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onFileDownloaded(File file)
    {
        activity.loadVideo(file.getPath());
    }
}
