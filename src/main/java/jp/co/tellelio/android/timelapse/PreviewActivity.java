/*
 * Drives the preview of the recorded JPEG frames and the making of the video. onCreate lists and
 * sorts the EL frame files, sets up the speed and quality bars, and adds a PreviewSurface, which
 * then steps through the frames on the main Handler using progressTimer.elapsedMs and
 * frameRateConfig.fps. Music picked through the list overlay or the system picker is loaded into a
 * MediaPlayer and an AudioMixer, and the music seek bar's position in milliseconds is its start
 * point both on every preview loop and in the video. EncodeTask builds an ffmpeg command from the
 * frames, the optional cut music and qualityCode, runs it through VideoKit and passes the file
 * name to VerifyActivity, whose result decides whether this activity finishes. The busy flag holds
 * off back, resume and a second encode while encoding runs.
 */
package jp.co.tellelio.android.timelapse;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import jp.co.tellelio.android.timelapse.adapter.MusicAdapter;
import jp.co.tellelio.android.timelapse.audio.AudioMixer;
import jp.co.tellelio.android.timelapse.model.MusicItem;
import jp.co.tellelio.android.timelapse.util.Analytics;
import jp.co.tellelio.android.timelapse.util.AppUtils;
import jp.co.tellelio.android.timelapse.util.FadeAnimator;
import jp.co.tellelio.android.timelapse.util.FileDownloader;
import jp.co.tellelio.android.timelapse.util.FilePathResolver;
import jp.co.tellelio.android.timelapse.util.FrameRateConfig;
import jp.co.tellelio.android.timelapse.util.Logger;
import jp.co.tellelio.android.timelapse.util.PlaybackState;
import jp.co.tellelio.android.timelapse.util.Preferences;
import jp.co.tellelio.android.timelapse.util.RotationHelper;
import jp.co.tellelio.android.videokit.VideoKit;

/**
 * Plays the recorded frames, lets the speed, quality and music be chosen, and makes the video.
 */
public class PreviewActivity extends AppCompatActivity {
    /**
     * Which overlay is up; any value other than NONE makes the back key close the overlay through
     * refresh instead of cancelling.
     */
    static final class DialogState {
        public static final int NONE = 1;
        public static final int CUSTOM_FPS = 2;
        public static final int MUSIC_LIST = 3;
    }

    /**
     * Sent as the screen name to Analytics in onStart.
     */
    public static final String TAG = PreviewActivity.class.getSimpleName();

    /** Tracks of the music pack: each unpacks as name.mp3 and name.jpg into the files folder. */
    public static final String[] musicFileNames = {"morning_walk", "city_lights", "slow_clouds"};
    /**
     * musicTitles and musicArtists are parallel to musicFileNames by index: the music list loop
     * reads all three with one index up to musicFileNames.length, so the arrays must stay the same
     * length and in the same order.
     */
    public static final String[] musicTitles = {"Morning Walk", "City Lights", "Slow Clouds"};
    public static final String[] musicArtists = {"Studio One", "Studio One", "Studio Two"};

    /**
     * Request codes that onActivityResult uses to tell the VerifyActivity result (3) from the
     * audio picker result (4).
     */
    private final int verifyRequestCode = 3;
    private final int pickRequestCode = 4;

    /**
     * Sorted so that array order is frame-number order; the array is empty when there is no cache
     * folder, and then the preview draws nothing and encoding is refused.
     */
    File[] frames;
    /**
     * The rate PreviewSurface last applied; each tick compares it with frameRateConfig.fps to
     * notice a change of speed.
     */
    int frameRate;
    FrameRateConfig frameRateConfig;
    Chronometer timer;
    double elapsedSeconds;
    String fpsValue;
    EditText fpsEditor;
    Context context;
    MediaPlayer player;
    /**
     * elapsedMs is the preview's position; the shown frame is elapsedMs * frameRate / 1000.
     */
    PlaybackState progressTimer = new PlaybackState();
    /**
     * Only the value 1 counts as "music on", in onResume and at each preview loop; resetMusic sets
     * it to 0.
     */
    int playbackFlag;
    SeekBar seekBar;
    TextView timeLabel;
    final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
    /**
     * Created on the thread that builds the activity, so everything posted to it, including every
     * PreviewSurface tick, runs on the UI thread.
     */
    final Handler handler = new Handler();
    boolean orientationEnabled;
    RotationHelper.Orientation orientation = RotationHelper.Orientation.PORTRAIT;
    int speed = 60;
    int qualityLevel;
    int qualityCode;
    TextView qualityLabel;
    AudioMixer audioMixer;
    File audioFile;

    private int dialogState = DialogState.NONE;
    /**
     * True from EncodeTask.onPreExecute until onPostExecute.
     */
    private boolean busy;
    private String framesFolder;
    private PreviewSurface surface;
    private PreviewOrientationListener orientationListener;
    private ArcProgress encodeProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on so the preview and a long encode are not cut off by the screen
        // timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(R.layout.activity_preview);
        // Formatting in UTC makes a millisecond count read as a plain duration, e.g. 0 shows 00:00
        // whatever the device's time zone.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The frames are the EL%06d.jpg files of the recording, in the cache folder that Cancel
        // and VerifyActivity's save clear.
        framesFolder = SettingsActivity.getCacheFolder(this);
        frames = loadFrames(framesFolder);
        Logger.debug("frames=" + frames.length);

        // frameRate starts equal to the config's fps, so the first tick of the preview does not
        // post a FrameBaseUpdater.
        frameRateConfig = new FrameRateConfig(15);
        frameRate = frameRateConfig.fps;

        timer = (Chronometer) findViewById(R.id.timer);
        timeLabel = (TextView) findViewById(R.id.musicPosition);
        timeLabel.setText(timeFormat.format(0));
        seekBar = (SeekBar) findViewById(R.id.musicSeekBar);
        seekBar.setOnSeekBarChangeListener(new PreviewSeekBarListener(this));

        SeekBar speedBar = (SeekBar) findViewById(R.id.speedSeekBar);
        speedBar.setProgress(speed);
        speedBar.setOnSeekBarChangeListener(new PreviewSpeedListener(this, speedBar));

        SeekBar qualityBar = (SeekBar) findViewById(R.id.qualitySeekBar);
        // key_video_quality "0" very high, "1" high, "2" normal start one step of the bar apart
        qualityLevel = 80 - 20 * Integer.parseInt(Preferences.getString(this, getString(R.string.key_video_quality), "1"));
        // Worked values: preference "1" gives level 80 - 20 = 60 and code 60 / 10 + 2 = 8; "0"
        // gives 80 and 10; "2" gives 40 and 6. The code becomes the bitrate in megabits, e.g.
        // "-b:v 8M".
        qualityCode = qualityLevel / 10 + 2;
        qualityBar.setProgress(qualityLevel);
        qualityBar.setOnSeekBarChangeListener(new QualitySeekBarListener(this, qualityBar));
        qualityLabel = (TextView) findViewById(R.id.qualityLabel);
        applyQuality(this, qualityLabel);

        fpsEditor = (EditText) findViewById(R.id.fpsEditor);
        fpsEditor.setOnEditorActionListener(new FpsEditorActionListener(this));

        encodeProgress = (ArcProgress) findViewById(R.id.arcProgress);
        encodeProgress.setMax(100);
        encodeProgress.setBottomText(getString(R.string.encode_processing));
        findViewById(R.id.processingLayer).setOnTouchListener(new PreviewTouchListener(this));

        // The surface is only added here; it starts animating in onResume, and only while no
        // encode is running.
        surface = new PreviewSurface(this);
        ((FrameLayout) findViewById(R.id.previewLayout)).addView(surface);
        orientationListener = new PreviewOrientationListener(this, this);
    }

    /**
     * Keeps only names of the form EL plus six digits plus .jpg; because the numbers are
     * zero-padded, sorting by path gives numeric order (EL000009 before EL000010). A null folder
     * yields an empty array.
     */
    private static File[] loadFrames(String folder) {
        List<File> list = new ArrayList<File>();
        for (File f : folder == null ? new File[0] : AppUtils.listFiles(folder)) {
            if (f.getName().matches("EL\\d{6}\\.jpg")) {
                list.add(f);
            }
        }
        File[] result = list.toArray(new File[0]);
        Arrays.sort(result);
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendScreenView(this, TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        orientationEnabled = true;
        orientationListener.enable();
        // While an encode runs, the preview and music stay stopped; after it ends, onPostExecute
        // or the next onResume restarts them.
        if (!busy) {
            surface.start();
            if (player != null && playbackFlag == 1) {
                player.start();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        orientationEnabled = false;
        orientationListener.disable();
        surface.stop();
        // playbackFlag is left as it is, so onResume starts the music again.
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (busy) {
                return false;
            } else if (dialogState != DialogState.NONE) {
                refresh();
                return false;
            }
            onClickCancel(null);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("requestCode=" + requestCode + " resultCode=" + resultCode);
        if (requestCode == verifyRequestCode) {
            // 100 is "retry": the frames stay and the preview goes on.
            if (resultCode != 100) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == pickRequestCode && resultCode == RESULT_OK && data != null) {
            String path = FilePathResolver.getPath(this, data.getData());
            Logger.info("path=" + path);
            // The resolver marks files it cannot map to a path with "GoogleDrive"; those are
            // downloaded first and VideoFileCallback takes over. A null path is ignored.
            if ("GoogleDrive".equalsIgnoreCase(path)) {
                new FileDownloader(this, data.getData(), "mp3", new VideoFileCallback(this, data)).start();
            } else if (path != null) {
                loadVideo(this, path);
                // loadVideo sets player before preparing ends, so refresh already sees a player
                // here and shows the music seek area.
                refresh();
            }
        }
    }

    /**
     * Closes the dialogs and shows the music area when a track is loaded.
     */
    void refresh() {
        // All three overlays are hidden, including the processing layer, so setDialogState, which
        // calls this first, leaves only its chosen layer visible.
        dialogState = DialogState.NONE;
        for (View v : new View[]{
                findViewById(R.id.fpsDialogLayer),
                findViewById(R.id.dialogMusicLayer),
                findViewById(R.id.processingLayer)
        }) v.setVisibility(View.GONE);
        findViewById(R.id.bgmSeekArea).setVisibility(player != null ? View.VISIBLE : View.GONE);
    }

    static void setDialogState(PreviewActivity activity, int state) {
        activity.refresh();
        activity.dialogState = state;
        View layer = null;
        switch (state) {
            case DialogState.CUSTOM_FPS:
                // The custom rate dialog starts from the stored "fpsAny" value, 25 when none is
                // stored.
                activity.fpsValue = String.valueOf(Preferences.getInt(activity.context, "fpsAny", 25));
                activity.fpsEditor.setText(activity.fpsValue);
                layer = activity.findViewById(R.id.fpsDialogLayer);
                break;
            case DialogState.MUSIC_LIST:
                List<MusicItem> list = new ArrayList<MusicItem>();
                // The list always starts with a "none" entry and ends with a "your device" entry,
                // neither with a musicPath; the tracks in between depend on which files exist, so
                // a list position does not map to a musicFileNames index.
                MusicItem none = new MusicItem();
                none.title = activity.getString(R.string.music_none);
                none.subtitle = activity.getString(R.string.music_release);
                list.add(none);
                for (int i = 0; i < musicFileNames.length; i++) {
                    String path = activity.getFilesDir() + "/" + musicFileNames[i] + ".mp3";
                    // Only the tracks of a music pack that has been downloaded are listed.
                    if (AppUtils.fileExists(path)) {
                        MusicItem item = new MusicItem();
                        item.title = musicTitles[i];
                        item.subtitle = musicArtists[i];
                        item.musicPath = path;
                        item.imagePath = activity.getFilesDir() + "/" + musicFileNames[i] + ".jpg";
                        list.add(item);
                    }
                }
                MusicItem device = new MusicItem();
                device.title = activity.getString(R.string.music_your_device);
                device.subtitle = activity.getString(R.string.music_your_favorite);
                list.add(device);
                ListView listView = (ListView) activity.findViewById(R.id.music_itemList);
                listView.setAdapter(new MusicAdapter(activity, list));
                listView.setOnItemClickListener(new MusicListClickListener(activity));
                layer = activity.findViewById(R.id.dialogMusicLayer);
                break;
            default:
                break;
        }
        // NONE and unknown states only close the overlays; a layer is shown and faded in over 200
        // ms only for the two dialog states.
        if (layer != null) {
            layer.setVisibility(View.VISIBLE);
            layer.setOnTouchListener(new PreviewTouchConsumer(activity));
            FadeAnimator.fadeAlpha(layer, 0.0f, 1.0f, 200L);
        }
    }

    static void applyQuality(PreviewActivity activity, TextView label) {
        label.setText(activity.getString(R.string.preview_quality, activity.qualityCode));
    }

    /**
     * Only drops the references and resets the seek bar; the caller releases the player first, as
     * onClickCancel does.
     */
    static void resetMusic(PreviewActivity activity) {
        activity.player = null;
        activity.audioMixer = null;
        activity.audioFile = null;
        activity.playbackFlag = 0;
        activity.seekBar.setProgress(0);
    }

    /**
     * The picked file comes back in onActivityResult under pickRequestCode.
     */
    static void pickMusic(PreviewActivity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, activity.pickRequestCode);
    }

    /**
     * Loads the music at path: the player starts when it is prepared, and AudioMixer indexes the
     * file on a worker thread.
     */
    static void loadVideo(PreviewActivity activity, String path) {
        Logger.debug("path=" + path);
        activity.audioFile = new File(path);
        try {
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(path);
            // The listeners are set before prepareAsync so that no callback is missed; player is
            // assigned before preparing finishes, so other code may see a player that is not yet
            // prepared.
            mp.setOnPreparedListener(new MusicPreparedListener(activity));
            mp.setOnSeekCompleteListener(new PreviewSeekCompleteListener(activity));
            mp.setOnCompletionListener(new PreviewCompletionListener(activity));
            activity.player = mp;
            mp.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The loader starts even when setting up the player threw, with audioFile already set to
        // the new path.
        new SoundFileLoader(activity).start();
    }

    public void onClickAddMusic(View view) {
        setDialogState(this, DialogState.MUSIC_LIST);
    }

    public void onClickFpsOk(View view) {
        // The typed value goes through the editor's action, which clamps it, stores it and makes
        // it the current frame rate.
        fpsEditor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        refresh();
    }

    public void onDialogCancel(View view) {
        refresh();
    }

    public void onClickCancel(View view) {
        // The player is released before resetMusic drops the reference to it, and the surface
        // stops so that no frame is decoded from a folder that is being cleared.
        if (player != null) {
            player.release();
            resetMusic(this);
        }
        surface.stop();
        if (framesFolder != null) {
            AppUtils.clearCache(framesFolder, new PreviewCacheCallback(this));
        } else {
            // Without a cache folder the same completion callback runs at once, so both paths end
            // the same way.
            new PreviewCacheCallback(this).onComplete();
        }
    }

    public void onClickEncode(View view) {
        // The frames check also protects doInBackground, which reads frames[0].
        if (frames.length > 0 && !busy) {
            new EncodeTask().execute();
        }
    }

    /**
     * Not static, so doInBackground reads the activity's fields, such as frames, audioMixer and
     * seekBar, from the worker thread.
     */
    private final class EncodeTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            busy = true;
            surface.stop();
            if (player != null && player.isPlaying()) {
                player.pause();
            }
            encodeProgress.setProgress(0);
            findViewById(R.id.processingLayer).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // The rate is read once, so the input frame rate and the music length use the same
            // value.
            int fps = frameRateConfig.fps;
            // The name is built to the second; with "-y", a second encode within the same second
            // overwrites the first file.
            String name = "TimeLapse_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(System.currentTimeMillis()) + ".mp4";
            String outPath = SettingsActivity.getTempFolder(context) + "/" + name;
            // -start_number takes the six digits of the first frame, e.g. EL000120.jpg gives
            // "000120", so ffmpeg reads the EL%06d.jpg sequence from there.
            List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-y",
                    "-framerate", String.valueOf(fps),
                    "-start_number", frames[0].getName().substring(2, 8),
                    "-i", framesFolder + "/EL%06d.jpg"));

            // The music is cut to the video's length from the point chosen on the seek bar.
            File mixFile = new File(getCacheDir(), "mix_music.mp3");
            if (audioMixer != null) {
                // The start comes from the seek bar's milliseconds; the length is the video's
                // length in seconds, e.g. 300 frames at 15 fps is 20 s, and both are turned into
                // audio frame numbers by getFrameForTime.
                int startFrame = audioMixer.getFrameForTime(AppUtils.msToSeconds(seekBar.getProgress()));
                int numFrames = audioMixer.getFrameForTime((double) frames.length / fps);
                try {
                    audioMixer.exportAudioRange(mixFile, startFrame, numFrames);
                    // The music input is added only when the export succeeded; on an IOException
                    // the video is made without music.
                    cmd.addAll(Arrays.asList("-i", mixFile.getPath(), "-c:a", "aac"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // 10 is the only step reported from the worker; the arc then stays there until
            // onPostExecute sets 100.
            publishProgress(10);
            cmd.addAll(Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p",
                    "-b:v", qualityCode + "M", outPath));
            Logger.debug("encoding start " + cmd);
            int rc = VideoKit.getInstance().run(cmd.toArray(new String[0]));
            // The temporary music file is deleted whether ffmpeg succeeded or not.
            AppUtils.deleteFile(mixFile.getPath());
            Logger.debug("encoding end rc=" + rc);
            // A null name tells onPostExecute that the encode failed.
            return rc == 0 ? name : null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            encodeProgress.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String name) {
            busy = false;
            encodeProgress.setProgress(100);
            // refresh hides the processing layer now that busy is false.
            refresh();
            if (name == null) {
                new AlertDialog.Builder(PreviewActivity.this)
                        .setMessage(R.string.preview_encode_failed)
                        .setPositiveButton(R.string.common_ok, new PreviewDialogListener(PreviewActivity.this))
                        .show();
                // After a failure the preview restarts here; the music is not restarted here,
                // since onPreExecute paused it.
                surface.start();
                return;
            }
            // On success the surface stays stopped; it starts again in onResume if VerifyActivity
            // returns with 100.
            startActivityForResult(new Intent(PreviewActivity.this, VerifyActivity.class)
                    .putExtra("from", 201)
                    .putExtra("filename", name), verifyRequestCode);
        }
    }

    /**
     * Shows the frames one after another at the current frame rate; the music, when there is
     * one, starts again from its chosen point with each loop.
     */
    static final class PreviewSurface extends View implements Runnable {
        final PreviewActivity activity;
        private boolean running;
        int shownFrame = -1;
        private Bitmap bitmap;
        private final Rect dst = new Rect();

        PreviewSurface(PreviewActivity activity) {
            super(activity);
            this.activity = activity;
        }

        void start() {
            // The guard stops a second start from beginning a second chain that would double the
            // speed.
            if (!running) {
                running = true;
                activity.handler.post(new ElapsedBaseUpdater(this));
                activity.handler.post(this);
            }
        }

        void stop() {
            running = false;
            activity.handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            if (!running || activity.frames.length == 0) {
                return;
            }
            // A change of speed is picked up on the next tick, and a FrameBaseUpdater is posted
            // for it.
            if (activity.frameRate != activity.frameRateConfig.fps) {
                activity.frameRate = activity.frameRateConfig.fps;
                activity.handler.post(new FrameBaseUpdater(this));
            }
            // E.g. elapsedMs 2000 at 15 fps gives frame 30.
            int index = (int) (activity.progressTimer.elapsedMs * activity.frameRate / 1000);
            // Past the last frame the preview loops to frame 0, and playing music seeks back to
            // the seek bar's millisecond position, so the music and the video restart together.
            if (index >= activity.frames.length) {
                index = 0;
                activity.progressTimer.elapsedMs = 0;
                if (activity.player != null && activity.playbackFlag == 1) {
                    activity.player.seekTo(activity.seekBar.getProgress());
                }
            }
            // A file is decoded only when the frame index changes, so ticks that stay on the same
            // frame read nothing.
            if (index != shownFrame) {
                shownFrame = index;
                bitmap = BitmapFactory.decodeFile(activity.frames[index].getPath());
                invalidate();
            }
            // frameRate must be positive. The delay is whole milliseconds, e.g. 1000 / 15 = 66,
            // and elapsedMs grows by that same amount, so the frame index stays consistent with
            // the ticks.
            int delay = 1000 / activity.frameRate;
            activity.progressTimer.elapsedMs += delay;
            activity.handler.postDelayed(this, delay);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap != null) {
                // Fits the whole bitmap inside the view and centres it: a 1920x1080 frame in a
                // 1080x1920 view gives scale 0.5625, size 1080x607 and a rectangle from (0, 656)
                // to (1080, 1263).
                float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
                int w = (int) (bitmap.getWidth() * scale), h = (int) (bitmap.getHeight() * scale);
                dst.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
                canvas.drawBitmap(bitmap, null, dst, null);
            }
        }
    }
}
