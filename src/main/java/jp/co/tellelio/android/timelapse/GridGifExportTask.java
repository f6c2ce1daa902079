/*
 * Turns one grid video into an animated GIF off the UI thread and then offers it for sharing.
 * doInBackground stores the output path in the activity's pendingPath and runs ffmpeg.
 * onPostExecute, back on the UI thread, reads pendingPath, hides the progress layer and opens a
 * share chooser under request code 9002. The caller shows the progress layer before execute.
 */
package jp.co.tellelio.android.timelapse;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import java.io.File;

import jp.co.tellelio.android.timelapse.videokit.Videokit;
import jp.co.tellelio.android.videokit.VideoKit;

final class GridGifExportTask
        extends AsyncTask
{
    final VideoGridActivity activity;
    final String path;

    GridGifExportTask(VideoGridActivity activity, String path)
    {
        this.activity = activity;
        this.path = path;
    }

    @Override
    protected final
    Object doInBackground(Object[] doNotUse)
    {
        File sourceFile = new File(path);
        // Appends .gif to the full source name, so clip.mp4 becomes <save folder>/clip.mp4.gif.
        // The path is kept on the activity because onPostExecute reads it.
        activity.pendingPath = SettingsActivity.getSaveFolder(activity.context) + "/" + sourceFile.getName() + ".gif";

        // -y overwrites an existing file and -r 15 sets 15 frames per second. The filter scales to
        // 320 pixels wide (-1 keeps the aspect ratio) and reduces colours to rgb8 before rgb24.
        // -an drops the audio.
        String[] cmd = {
                "ffmpeg",
                "-y",
                "-i", path, // インプット
                "-r", "15", // 設定するフレームレート
                "-vf", "scale=320:-1,format=rgb8,format=rgb24", // filter
                "-an", // 音声を使わない
                activity.pendingPath, // 生成されるGIFのパス
        };

        // Below KitKat the older Videokit binding runs the command, and on later versions the
        // VideoKit singleton runs it. Both take the same argument array.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            new Videokit().ffmpeg(cmd);
        }
        else
        {
            VideoKit.getInstance().run(cmd);
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        super.onPostExecute((Void) result);
        // Hidden only after ffmpeg has returned, so the layer covers the grid for the whole
        // export.
        activity.findViewById(R.id.progressBarLayer).setVisibility(View.GONE);
        File pendingFile = new File(activity.pendingPath);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, "#" + activity.getString(R.string.app_name));
        // Uri.fromFile gives a file: URI that points at the generated GIF.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pendingFile));
        intent.setType("image/gif");
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.intent_title_share)),
                                        9002);
    }
}
