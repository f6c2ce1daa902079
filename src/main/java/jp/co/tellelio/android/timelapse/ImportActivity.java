package jp.co.tellelio.android.timelapse;

import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import java.text.SimpleDateFormat;

import jp.co.tellelio.android.timelapse.model.EncodeParams;
import jp.co.tellelio.android.timelapse.util.AppUtils;
import jp.co.tellelio.android.timelapse.util.FileDownloader;
import jp.co.tellelio.android.timelapse.util.FilePathResolver;
import jp.co.tellelio.android.timelapse.util.Logger;
import jp.co.tellelio.android.timelapse.widget.TimelineSeekBar;
import jp.co.tellelio.android.videokit.VideoKit;

/**
 * Imports a video: plays the file given as the intent's data, lets the user set a trim range and
 * cuts that range into a new mp4 in the save folder. Answers RESULT_OK once the file is written.
 */
public class ImportActivity extends AppCompatActivity {

    ImageView thumbnail;
    VideoView videoView;
    View playButton;
    SeekBar seekBar;
    TimelineSeekBar timeline;
    int trimStart = 0;
    int trimEnd = 0;
    Handler handler = new Handler();
    Runnable updateTask = new ProgressUpdateRunnable(this);
    private String inputPath;

    static void stopProgressUpdates(ImportActivity activity) {
        activity.handler.removeCallbacks(activity.updateTask);
        activity.videoView.pause();
    }

    /**
     * Playback always runs inside the trim range.
     */
    static void startPlayback(ImportActivity activity) {
        int p = activity.videoView.getCurrentPosition();
        if (p < activity.trimStart || p >= activity.trimEnd) {
            activity.videoView.seekTo(activity.trimStart);
        }
        startProgressUpdates(activity);
    }

    static void startProgressUpdates(ImportActivity activity) {
        activity.playButton.setVisibility(View.GONE);
        activity.videoView.start();
        activity.handler.removeCallbacks(activity.updateTask);
        activity.handler.post(activity.updateTask);
    }

    static void onSeekFinished(ImportActivity activity) {
        activity.thumbnail.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.verify_import_title));
        }
        thumbnail = (ImageView) findViewById(R.id.thumbnail);
        videoView = (VideoView) findViewById(R.id.videoView);
        playButton = findViewById(R.id.playButton);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        timeline = (TimelineSeekBar) findViewById(R.id.timeline);

        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(new ImportSeekBarListener(this));
        timeline.setCallback(new ImportSeekCallback(this));
        videoView.setOnPreparedListener(new ImportPreparedListener(this));
        findViewById(R.id.videoLayer).setOnTouchListener(new ImportPlayPauseListener(this));
        findViewById(R.id.progressBarLayer).setOnTouchListener(new ImportTouchConsumer(this));

        // The callers pass a plain file path; a Google Drive document is fetched first.
        Uri uri = getIntent().getData();
        if ("GoogleDrive".equalsIgnoreCase(FilePathResolver.getPath(this, uri))) {
            new FileDownloader(this, uri, "mp4", new ImportFileSelectListener(this)).start();
        } else {
            loadVideo(uri.toString());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopProgressUpdates(this);
        playButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    final void loadVideo(String path) {
        Logger.debug("path=" + path);
        inputPath = path;
        thumbnail.setImageBitmap(ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND));
        thumbnail.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        videoView.setVideoPath(path);
    }

    /**
     * Shows the current position on both bars; while playing, the end of the range loops back to
     * its start.
     *
     * @return the current position in ms
     */
    final int updatePlayback() {
        int p = videoView.getCurrentPosition();
        if (videoView.isPlaying() && p >= trimEnd) {
            videoView.seekTo(trimStart);
            p = trimStart;
        }
        seekBar.setProgress(p);
        timeline.setPosition(p);
        return p;
    }

    public void onClickImport(View view) {
        stopProgressUpdates(this);
        playButton.setVisibility(View.VISIBLE);
        String fileName = "EasyLapse_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(System.currentTimeMillis()) + ".mp4";
        EncodeParams params = new EncodeParams(inputPath, SettingsActivity.getSaveFolder(this) + "/" + fileName,
                trimStart, trimEnd);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.verify_import_title))
                .setMessage(getString(R.string.import_confirm))
                .setPositiveButton(getString(R.string.common_ok), new ImportConfirmDialogListener(this, params))
                .setNegativeButton(getString(R.string.common_cancel), new ImportNoOpDialogListener(this))
                .show();
    }

    /**
     * Cuts [trimStart, trimEnd] of the input into the output mp4 with ffmpeg, copying the streams.
     */
    final class EncodeTask extends AsyncTask<EncodeParams, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progressBarLayer).setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(EncodeParams... params) {
            EncodeParams p = params[0];
            String[] cmd = {
                    "ffmpeg", "-y",
                    "-ss", String.valueOf(AppUtils.msToSeconds(p.trimStart)),
                    "-i", p.inputPath,
                    "-t", String.valueOf(AppUtils.msToSeconds(p.trimEnd - p.trimStart)),
                    "-vcodec", "copy",
                    "-acodec", "copy",
                    p.outputPath
            };
            return VideoKit.getInstance().run(cmd) == 0;
        }

        @Override
        protected void onPostExecute(Boolean written) {
            findViewById(R.id.progressBarLayer).setVisibility(View.GONE);
            if (written) {
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(ImportActivity.this, R.string.import_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
}
