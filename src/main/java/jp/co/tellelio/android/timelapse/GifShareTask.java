/*
 * Background task that builds a GIF path in the save folder from the source file name, converts
 * the video there, then hides the progress layer and offers the GIF through a share chooser. It
 * writes the activity's folder field on the worker thread, and onPostExecute reads that field back
 * on the UI thread.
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

final class GifShareTask extends AsyncTask {

    final VerifyActivity activity;
    final String path;

    GifShareTask(VerifyActivity parent, String path) {
        this.activity = parent;
        this.path = path;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        File source = new File(path);
        // For a source named clip.mp4 the output is <save folder>/clip.mp4.gif; the original
        // extension is kept and .gif is added after it.
        this.activity.folder = SettingsActivity.getSaveFolder(this.activity.context) + "/" +
                source.getName() + ".gif";

        Videokit videokit = new Videokit();
        VideoKit kit = VideoKit.getInstance();
        String[] data = {"ffmpeg", "-y", "-i", this.path, "-r", "15", "-vf", "scale=320:-1,format=rgb8,format=rgb24",
                "-an", this.activity.folder};
        // The API level decides which helper runs the command: Videokit below 19 (KitKat),
        // VideoKit from 19 on.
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
