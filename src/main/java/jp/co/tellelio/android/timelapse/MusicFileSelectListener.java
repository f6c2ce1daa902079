/*
 * After a music file picked on the device has been copied to a local file, passes that file's path
 * to AddMusicActivity.onMusicPicked. That is the same call a listed track makes.
 */
package jp.co.tellelio.android.timelapse;

import android.content.Intent;

import java.io.File;

import jp.co.tellelio.android.timelapse.util.FileDownloader;

final class MusicFileSelectListener
        implements FileDownloader.DownloadListener
{
    MusicFileSelectListener(AddMusicActivity activity, Intent intent)
    {
        this.activity = activity;
        this.intent = intent;
    }
    
    final AddMusicActivity activity;
    final Intent intent;

    @Override
    public final void onFileDownloaded(File result)
    {
        AddMusicActivity are = activity;
        String path = result.getPath();
        intent.getFlags();
        are.onMusicPicked(path);
    }
}
