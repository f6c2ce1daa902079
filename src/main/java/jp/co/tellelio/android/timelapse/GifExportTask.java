/*
 * Background task that converts a video to a GIF at the path held in the activity's folder field,
 * then hides the progress layer and opens a share chooser for that GIF. The caller must set folder
 * before execute, since both the ffmpeg arguments and the share read it. Below API 19 (KitKat) a
 * new Videokit runs the command; from 19 on, the VideoKit singleton runs it.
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

final class GifExportTask extends AsyncTask {

    final VerifyActivity activity;
    final String path;

    GifExportTask(VerifyActivity parent, String path) {
        this.activity = parent;
        this.path = path;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        Videokit videokit = null;
        VideoKit kit = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            videokit = new Videokit();
        } else {
            kit = VideoKit.getInstance();
        }
        // ffmpeg overwrites any existing output (-y), samples 15 frames per second, scales to 320
        // px wide keeping the aspect ratio, reduces colours through rgb8 before rgb24, and drops
        // audio (-an).
        String[] data = {"ffmpeg", "-y", "-i", this.path, "-r", "15", "-vf", "scale=320:-1,format=rgb8,format=rgb24",
                "-an", this.activity.folder};
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            videokit.ffmpeg(data);
        } else {
            kit.run(data);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object aVoid) {
        super.onPostExecute((Void)aVoid);
        activity.findViewById(R.id.progressBarLayer).setVisibility(View.GONE);
        File file = new File(activity.folder);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, "#" + activity.getString(R.string.app_name));
        Uri uri = Uri.fromFile(file);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("image/gif");
        // Request code 2 sends the chooser's return to the activity's onActivityResult.
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.intent_title_share)), 2);
    }
}
