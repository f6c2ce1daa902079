/*
 * Lets the user pick background music for a recorded video and writes a new MP4 with that music.
 * On creation, StripAudioTask writes an audio-free copy of the source video; when the video sits
 * in a document tree it is first copied into the temp folder. A dialog layer then offers the
 * bundled tracks, downloading and unzipping them first when any is absent, or a track from the
 * device. A picked track plays through musicPlayer beside the muted preview, and startTime marks
 * in seconds where its slice begins. Confirming runs EncodeTask, which cuts a video-length slice,
 * converts it to m4a and muxes it with ffmpeg while ProgressHandler animates the arc on the main
 * thread and finally opens VerifyActivity. The busy flag and dialogState are shared by the tasks,
 * the key handler and the dialog methods, and together decide what Back does.
 */
package jp.co.tellelio.android.timelapse;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.github.lzyzsd.circleprogress.ArcProgress;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.tellelio.android.timelapse.adapter.MusicAdapter;
import jp.co.tellelio.android.timelapse.audio.AudioMixer;
import jp.co.tellelio.android.timelapse.model.MusicItem;
import jp.co.tellelio.android.timelapse.util.Analytics;
import jp.co.tellelio.android.timelapse.util.AppUtils;
import jp.co.tellelio.android.timelapse.util.DocumentFileHelper;
import jp.co.tellelio.android.timelapse.util.FadeAnimator;
import jp.co.tellelio.android.timelapse.util.FileDownloader;
import jp.co.tellelio.android.timelapse.util.FilePathResolver;
import jp.co.tellelio.android.timelapse.util.Logger;
import jp.co.tellelio.android.timelapse.videokit.Videokit;
import jp.co.tellelio.android.videokit.VideoKit;

public class AddMusicActivity extends AppCompatActivity {
    /**
     * Integer constants naming which overlay is showing; dialogState always holds one of them, and
     * NONE means no overlay, which is what onKeyDown tests.
     */
    static final class DialogState {
        public static final int NONE = 1;
        public static final int DOWNLOAD = 2;
        public static final int MUSIC_LIST = 3;
        public static final int PROCESSING = 4;

        protected DialogState() {
            super();
        }

        private static final int[] ALL_STATES = {
                NONE, DOWNLOAD, MUSIC_LIST, PROCESSING
        };

        /**
         * Returns a clone so callers cannot change the shared ALL_STATES array.
         */
        public static int[] values() {
            return ALL_STATES.clone();
        }
    }

	public static final String TAG = AddMusicActivity.class.getSimpleName();

    int frameCounter;
    private String muteVideoPath;
    String fileName;
    MediaPlayer musicPlayer;
    TextView musicPosition;
    SeekBar musicSeekBar;
    /**
     * Loaded track used by prepareMixedAudio to turn seconds into frame indexes and to export a
     * frame range.
     */
    AudioMixer frameCutter;
    /**
     * Offset into the music in seconds; prepareMixedAudio adds the video length in seconds to it,
     * so both must stay in the same unit.
     */
    double startTime;

    private ArcProgress encodeProgress;
    /**
     * Request codes for startActivityForResult; onActivityResult routes on them, so the three
     * values must stay distinct.
     */
    private final int verifyRequestCode;
    private final int legacyPickRequestCode;
    private final int pickRequestCode;
    private final String muteVideoName = "mute_video.mp4";

    VideoView videoView;
    /**
     * Base name of the cached mix: prepareMixedAudio writes mix_music.mp3, and EncodeTask adds
     * .mp3 and .m4a to this name to find the same file and its converted copy.
     */
    private final String mixMusicName = "mix_music";
    /**
     * Track length in milliseconds from MediaPlayer.getDuration; EncodeTask turns it into seconds
     * to size progressStep.
     */
    private double musicLengthMs;
    boolean hasMusic;
    Context context;

    private int soundId;
    private SoundPool soundPool;

    private String outputPath;
    /**
     * Period in milliseconds between the simulated progress ticks sent by ProgressHandler.
     */
    private final int progressIntervalMs;
    /**
     * Percent added per tick, set by EncodeTask; progressValue sums it as a double so steps below
     * one percent still add up before the cast to int.
     */
    private double progressStep;
    private double progressValue;
    /**
     * True while StripAudioTask or EncodeTask runs; onKeyDown then ignores Back, so the screen
     * cannot be left during an ffmpeg run.
     */
    private boolean busy;
    private int dialogState;
    ProgressHandler progressHandler;
    final SimpleDateFormat timeFormat;
    private Handler mainHandler;

    public AddMusicActivity() {
        verifyRequestCode = 3;
        legacyPickRequestCode = 5;
        pickRequestCode = 4;
        frameCounter = 0;
        startTime = 0.0D;
        musicLengthMs = 0.0D;
        hasMusic = false;
        progressIntervalMs = 180;
        progressValue = 0.0D;
        busy = false;
        dialogState = DialogState.NONE;
        timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        // Both handlers are created while the activity is constructed on the main thread, so
        // messages and posts sent from the worker threads run on the UI thread.
        progressHandler = new ProgressHandler();
        mainHandler = new Handler();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps the screen awake and hides the status bar for the whole session, including the
        // long ffmpeg runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        context = this;
        // Any mute video left from an earlier session is removed before StripAudioTask writes a
        // new one.
        muteVideoPath = SettingsActivity.getTempFolder(this) + "/" + muteVideoName;
        AppUtils.deleteFile(muteVideoPath);
        // With UTC, format(0) shows 00:00:00.000; in a local zone the epoch would show the zone
        // offset instead.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.hide();
        }
        setContentView(R.layout.activity_add_music);
        musicPosition = (TextView) findViewById(R.id.musicPosition);
        musicPosition.setText(timeFormat.format(0));
        // StripAudioTask reads fileName, so it must hold the final source path before that task
        // starts at the end of onCreate.
        fileName = getIntent().getStringExtra("filename");
        Logger.debug("mFileName=" + fileName);

        // On Lollipop and later with save location 1, the video is looked up by displayName
        // through DocumentFileHelper and copied into the temp folder, and fileName becomes the
        // path of that copy so ffmpeg can open it. If the copy throws IOException, fileName keeps
        // the display name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SettingsActivity.getSaveLocation(this) == 1) {
            try {
                fileName = getIntent().getStringExtra("displayName");
                Logger.debug("displayName=" + fileName);
                DocumentFile documentFile = DocumentFileHelper.getSubDocumentFile(context, fileName);
                InputStream inputStream = DocumentFileHelper.openInputStream(context, documentFile.getUri());
                String folderPath = SettingsActivity.getTempFolder(this);
                File file = new File(folderPath + "/" + fileName);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                AppUtils.copyStream(inputStream, fileOutputStream);
                fileName = file.getPath();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Posted rather than run inline, so ThumbnailLoadTask runs on the main thread after
        // onCreate has returned.
        mainHandler.post(new ThumbnailLoadTask(this));
        encodeProgress = (ArcProgress) findViewById(R.id.arcProgress);
        encodeProgress.setMax(100);
        encodeProgress.setUnfinishedStrokeColor(getResources().getColor(R.color.colorAccent));
        encodeProgress.setTextColor(getResources().getColor(R.color.colorAccent));
        encodeProgress.setBottomText(getString(R.string.encode_processing));
        musicSeekBar = (SeekBar) findViewById(R.id.musicSeekBar);
        videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setOnCompletionListener(new AddMusicCompletionListener(this));
        videoView.setOnPreparedListener(new PreviewPreparedListener(this));
        // One stream on STREAM_MUSIC; the sound loaded here is played by ProgressHandler when
        // encoding finishes.
        soundPool = new SoundPool(1, 3, 0);
        soundId = soundPool.load(this, R.raw.decision8, 1);

        // The rest of the flow starts from this task: its onPostExecute loads the preview and
        // opens the music choice.
        new StripAudioTask(this).execute();
    }

    protected void onResume() {
        super.onResume();
        // Resets the position readout to zero each time the screen returns to the foreground.
        musicPosition.setText(timeFormat.format(0));
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Three outcomes: VerifyActivity returning 101 or 0 ends this screen with RESULT_OK (-1);
     * VerifyActivity returning 100 does nothing and leaves this screen open; a picker result with
     * RESULT_OK and non-null data is turned into a music path.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String selectFileName;
        Logger.debug("requestCode=" + requestCode + " resultCode=" + resultCode);

        if ((requestCode == verifyRequestCode) && ((resultCode == 101) || (resultCode == 0))) {
            setResult(-1);
            finish();
        } else if ((requestCode != verifyRequestCode) || (resultCode != 100)) {
            // Both picker codes are handled alike; only the Intent built in openMusicPicker
            // differs between them.
            if (((requestCode == legacyPickRequestCode) || (requestCode == pickRequestCode)) && (resultCode == -1) && (data != null)) {
                Uri uri = data.getData();
                Logger.info("uri=" + uri);

                String path = FilePathResolver.getPath(this, data.getData());
                Logger.info("path=" + path);

                // A null path ends here without playing anything or showing a message.
                if (path != null) {
                    // The literal GoogleDrive result is not a file path, so the content is fetched
                    // by FileDownloader with an mp3 extension and handed to
                    // MusicFileSelectListener instead of going to onMusicPicked.
                    if ("GoogleDrive".equalsIgnoreCase(path)) {
                        (new FileDownloader(this, uri, "mp3", new MusicFileSelectListener(this, data))).start();
                    } else {
                        data.getFlags();
                        selectFileName = path;

                        onMusicPicked(selectFileName);
                    }
                }
            }
        }
    }

    protected void onStart() {
        super.onStart();
        Analytics.sendScreenView(this, TAG);
    }

    /**
     * Pauses the player if it is playing, then releases it and the SoundPool; nulling musicPlayer
     * keeps the null checks in setPlaybackEnabled meaningful.
     */
    protected void onDestroy() {
        Logger.debug();
        super.onDestroy();
        if (musicPlayer != null) {
            if (musicPlayer.isPlaying()) {
                musicPlayer.pause();
            }
            musicPlayer.release();
            musicPlayer = null;
        }
        soundPool.release();
    }

    /**
     * Back is ignored while busy, closes an open overlay, and otherwise cancels like the cancel
     * button; in that last case super.onKeyDown still runs after finish().
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (busy) {
                return false;
            } else if (dialogState != DialogState.NONE) {
                hideDialogs();
                return false;
            } else {
                onClickCancel(null);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts or pauses the music and the preview video together, and only once a track is
     * prepared, so the video stays paused until music is chosen. It then enables or disables the
     * seek bar and the three buttons.
     */
    private void setPlaybackEnabled(boolean enabled) {
        if (enabled) {
            if (musicPlayer != null) {
                musicPlayer.start();
                videoView.start();
            }
        } else if (musicPlayer != null) {
            musicPlayer.pause();
            videoView.pause();
        }

        findViewById(R.id.musicSeekBar).setEnabled(enabled);
        findViewById(R.id.button_add_music).setEnabled(enabled);
        findViewById(R.id.button_music_cancel).setEnabled(enabled);
        findViewById(R.id.button_music_decide).setEnabled(enabled);

        // 全ボタンを1回のループで有効・無効する
        for (View v : new View[] {
                findViewById(R.id.musicSeekBar),
                findViewById(R.id.button_add_music),
                findViewById(R.id.button_music_cancel),
                findViewById(R.id.button_music_decide)
        }) v.setEnabled(enabled);
    }

    /**
     * Empties the temp folder, which holds the mute video and any copied source, and returns
     * RESULT_CANCELED.
     */
    public void onClickCancel(View view) {
        AppUtils.clearCache(SettingsActivity.getTempFolder(this), null);
        setResult(0);
        finish();
    }

    /**
     * Counts bundled tracks already in internal storage; the break makes each stored file match at
     * most one name. For example, with three names and only two of the .mp3 files present, count
     * is 2, so the download prompt is shown instead of the list.
     */
    public void onClickAddMusic(View view) {
        String[] list = fileList();
        int count = 0;

        for (String file : list) {
            for (String target : PreviewActivity.musicFileNames) {
                Logger.debug("file=" + file + " target=" + target);
                if (file.equals(target + ".mp3")) {
                    count++;
                    break;
                }
            }
        }

        if (count == PreviewActivity.musicFileNames.length) {
            showDialogLayer(DialogState.MUSIC_LIST);
        } else {
            showDialogLayer(DialogState.DOWNLOAD);
        }
    }

    /**
     * EncodeTask starts only once a track is prepared; without one the button does nothing.
     */
    public void onClickAddMusicOk(View view) {
        if (hasMusic) {
            new EncodeTask(this).execute();
        }
    }

    /**
     * hideDialogs runs first to clear any other overlay, but it also resets dialogState and
     * restarts playback, so setPlaybackEnabled(false) must follow it and dialogState is set only
     * afterwards.
     */
    private void showDialogLayer(int state) {
        LinearLayout layout = null;

        hideDialogs();
        setPlaybackEnabled(false);
        this.dialogState = state;

        switch (state) {
            case DialogState.DOWNLOAD:
                layout = (LinearLayout) findViewById(R.id.dialogLayerParts);
                ((TextView) layout.findViewById(R.id.dialogTitle)).setText(getString(R.string.music_download_title));
                ((TextView) layout.findViewById(R.id.dialogMessage)).setText(R.string.music_download_message);
                break;

            case DialogState.MUSIC_LIST:
                // The list has a fixed order: position 0 is the no-music entry, positions 1 to n
                // are the bundled tracks in musicFileNames order, and the last position is the
                // device entry. musicTitles and musicArtists are read at the same index as
                // musicFileNames.
                layout = (LinearLayout) findViewById(R.id.dialogMusicLayerParts);
                ListView listView = (ListView) findViewById(R.id.music_itemList);
                List<MusicItem> list = new ArrayList<MusicItem>();
                MusicItem noneItem = new MusicItem();
                noneItem.title = getString(R.string.music_none);
                noneItem.subtitle = getString(R.string.music_release);
                list.add(noneItem);

                for (int i = 0; i < PreviewActivity.musicFileNames.length; i++) {
                    MusicItem item = new MusicItem();
                    item.title = PreviewActivity.musicTitles[i];
                    item.subtitle = PreviewActivity.musicArtists[i];
                    // These paths point at the files UnzipTask extracts into getFilesDir, which
                    // are named after musicFileNames.
                    item.musicPath = getFilesDir() + "/" + PreviewActivity.musicFileNames[i] + ".mp3";
                    item.imagePath = getFilesDir() + "/" + PreviewActivity.musicFileNames[i] + ".jpg";
                    list.add(item);
                }

                MusicItem deviceItem = new MusicItem();
                deviceItem.title = getString(R.string.music_your_device);
                deviceItem.subtitle = getString(R.string.music_your_favorite);
                list.add(deviceItem);

                for (MusicItem item : list) {
                    Logger.debug(item.title);
                    Logger.debug(item.subtitle);
                    Logger.debug(item.musicPath);
                    Logger.debug(item.imagePath);
                }

                listView.setAdapter(new MusicAdapter(this, list));
                listView.setOnItemClickListener(new MusicListItemClickListener(this));
                break;

            // PROCESSING only shows the progress bar layer; layout stays null, so no fade or touch
            // listener is applied.
            case DialogState.PROCESSING:
                findViewById(R.id.progressBarLayer).setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }

        // The overlay is the parent of the parts layout; it gets a touch listener and fades in
        // over 200 ms.
        if (layout != null) {
            FrameLayout frameLayout = (FrameLayout) layout.getParent();
            frameLayout.setVisibility(View.VISIBLE);
            frameLayout.setOnTouchListener(new DialogTouchListener(this));
            FadeAnimator.fadeAlpha(frameLayout, 0.0f, 1.0f, 200L);
        }
    }

    /**
     * Resets dialogState to NONE, resumes playback when a track exists, and hides all three
     * overlay layers at once.
     */
    final void hideDialogs() {
        dialogState = DialogState.NONE;
        setPlaybackEnabled(true);
        for (View v : new View[]{
                findViewById(R.id.dialogLayer),
                findViewById(R.id.dialogMusicLayer),
                findViewById(R.id.progressBarLayer)
        }) v.setVisibility(View.GONE);
    }

    /**
     * dialogState is read before hideDialogs resets it to NONE. Only the download prompt has an OK
     * action, and it starts DownloadTask only when the network is available.
     */
    public void onDialogOk(View view) {
        int state = dialogState;
        hideDialogs();

        switch (state) {
            case DialogState.DOWNLOAD:
                if (AppUtils.isNetworkAvailable(this)) {
                    new DownloadTask(this).execute();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setTitle(R.string.infomation)
                            .setMessage(R.string.caution_error_network_fail)
                            .setPositiveButton(R.string.common_ok, new NetworkErrorOkListener(this));
                    builder.show();
                }
                break;

            default:
                break;
        }
    }

    public void onDialogCancel(View view) {
        hideDialogs();
    }

    /**
     * Loads the track and then reveals the seek area, so the seek controls appear only after a
     * pick.
     */
    void onMusicPicked(String path) {
        Logger.debug("path=" + path);
        prepareMusic(path);
        findViewById(R.id.bgmSeekArea).setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the current track: a player that is playing is released first, then a new
     * MediaPlayer is prepared synchronously so getDuration is valid at once. Because the seek bar
     * maximum is that duration in milliseconds, seek bar progress is in milliseconds too.
     * CheapSoundFileLoader is started even when preparing threw.
     */
    final void prepareMusic(String filePath) {
        hideDialogs();
        hasMusic = true;

        File musicFile = new File(filePath);

        try {
            if (musicPlayer != null && musicPlayer.isPlaying()) {
                musicPlayer.release();
                musicPlayer = null;
            }

            musicPlayer = new MediaPlayer();
            musicPlayer.setDataSource(filePath);
            musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            musicPlayer.prepare();
            musicPlayer.setOnPreparedListener(new AddMusicPreparedListener(this));
            musicPlayer.setOnCompletionListener(new MusicCompletionListener(this));
            musicPlayer.setOnSeekCompleteListener(new PlayerSeekListener(this));
            Logger.debug("player.duration=" + musicPlayer.getDuration());
            musicLengthMs = musicPlayer.getDuration();
            musicSeekBar.setMax(musicPlayer.getDuration());
            musicSeekBar.setOnSeekBarChangeListener(new MusicSeekBarListener(this));

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        (new CheapSoundFileLoader(this, musicFile)).start();
    }

    /**
     * Cuts the part of the track that lines up with the video into cacheDir/mix_music.mp3, the
     * same file EncodeTask later names soundPath; frameCutter must already hold the loaded track.
     * Example: startTime 12.0 and a 30000 ms video give endSec 42.0, and if the track ends sooner,
     * endFrame is clamped to frameCount. Returns false after posting MixFailureRunnable to the
     * main thread.
     */
    private boolean prepareMixedAudio() {
        // ファイルの準備
        File audioFile = new File(getCacheDir(), "mix_music.mp3");

        // 位置を計算
        int startFrame = frameCutter.getFrameForTime(startTime);
        double endSec = startTime + (videoView.getDuration() / 1000.0);
        int endFrame = frameCutter.getFrameForTime(endSec);
        int frameCount = frameCutter.getFrameCount();
        if (endFrame > frameCount) {
            endFrame = frameCount;
        }
        Logger.debug("startFrame=" + startFrame + " endFrame" + endFrame + " duration=" + (videoView.getDuration() / 1000) + "sec.");

        // ミックス
        try {
            frameCutter.exportAudioRange(audioFile, startFrame, (endFrame - startFrame));
        } catch (Exception e) {
            e.printStackTrace();
            mainHandler.post(new MixFailureRunnable(this));
            return false;
        }

        // ファイルサイズ確認
        if (audioFile.length() <= 512) {
            audioFile.delete();
            mainHandler.post(new MixFailureRunnable(this));
            return false;
        }

        return true;
    }

    // 端末内の音楽ファイルを選択する
    final void openMusicPicker() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.GET_CONTENT");
        intent.setType("audio/*");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            startActivityForResult(intent, legacyPickRequestCode);
        } else {
            intent.addCategory("android.intent.category.OPENABLE");
            startActivityForResult(intent, pickRequestCode);
        }
    }

    /**
     * Downloads the music pack to internal storage as music.zip behind a cancelable horizontal
     * ProgressDialog, then hands off to UnzipTask. download returns 0 on success and -1 on any
     * exception.
     */
    private final class DownloadTask extends AsyncTask implements DialogInterface.OnCancelListener {
        final String url;
        ProgressDialog dialog;
        Context context;

        protected final Object doInBackground(Object[] params) {
            return download();
        }

        /**
         * A non-zero result shows the same network error alert that onDialogOk uses; zero moves on
         * to extraction.
         */
        protected final void onPostExecute(Object result) {
            dialog.dismiss();
            if (((Integer) result).intValue() != 0) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.infomation)
                        .setMessage(R.string.caution_error_network_fail)
                        .setPositiveButton(R.string.common_ok, new NetworkErrorOkListener(AddMusicActivity.this))
                        .show();
                return;
            }
            new UnzipTask(context).execute();
        }

        protected final void onProgressUpdate(Object[] values) {
            Integer[] value = (Integer[]) values;
            dialog.setProgress(value[0]);
        }

        protected final void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setTitle(AddMusicActivity.this.getString(R.string.music_download_title));
            dialog.setProgressStyle(1);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(this);
            dialog.show();
        }

        private Integer download() {
            try {
                URL urlObj = new URL(url);
                URLConnection connection = urlObj.openConnection();
                connection.connect();
                int contentLength = connection.getContentLength();
                BufferedInputStream inputStream = new BufferedInputStream(urlObj.openStream());
                FileOutputStream outputStream = openFileOutput("music.zip", 0);
                byte[] buffer = new byte[1024];
                long bytesSent = 0L;

                int count;
                // Stops at end of stream or when the dialog is cancelled; a cancelled AsyncTask
                // gets onCancelled instead of onPostExecute, so UnzipTask never starts.
                while ((count = inputStream.read(buffer)) >= 0 && !isCancelled()) {
                    bytesSent += (long) count;
                    outputStream.write(buffer, 0, count);
                    // Percent of Content-Length received so far; for example, 512000 of 2048000
                    // bytes publishes 25.
                    publishProgress(new Integer[]{(int) (100L * bytesSent / contentLength)});
                }

                outputStream.close();
                inputStream.close();
            } catch (Exception e) {
                return -1;
            }

            return 0;
        }

        protected final void onCancelled() {
            super.onCancelled();
            dialog.dismiss();
        }

        public final void onCancel(DialogInterface dialog) {
            cancel(true);
        }

        DownloadTask(Context context) {
            // The pack URL comes from the music_pack_url preference and falls back to the string
            // resource of the same name.
            url = PreferenceManager.getDefaultSharedPreferences(context).getString("music_pack_url", context.getString(R.string.music_pack_url));
            this.context = context;
        }
    }

    /**
     * Extracts music.zip into internal storage, then deletes the zip and shows the music list
     * whatever unzip returned.
     */
    private final class UnzipTask extends AsyncTask implements DialogInterface.OnCancelListener {
        ProgressDialog dialog;
        Context context;

        protected final Object doInBackground(Object[] params) {
            return unzip();
        }

        protected final void onPostExecute(Object result) {
            dialog.dismiss();
            AddMusicActivity.this.deleteFile("music.zip");
            showDialogLayer(DialogState.MUSIC_LIST);
        }

        protected final void onProgressUpdate(Object[] values) {
            Integer[] value = (Integer[]) values;
            dialog.setProgress(value[0]);
        }

        protected final void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(1);
            dialog.setTitle(R.string.music_unzip_title);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(this);
            dialog.show();
        }

        private Integer unzip() {
            try {
                FileInputStream inputStream = openFileInput("music.zip");
                long fileSize = (long) inputStream.available();
                ZipInputStream in = new ZipInputStream(new BufferedInputStream(inputStream));
                long fileIndex = 0L;
                byte[] buffer = new byte[1024];

                ZipEntry zipEntry;
                while ((zipEntry = in.getNextEntry()) != null && !isCancelled()) {
                    String name = zipEntry.getName();
                    fileIndex += zipEntry.getSize();
                    // Progress is the running sum of entry sizes against the zip size that
                    // available() reported when the file was opened.
                    publishProgress(new Integer[]{(int) (100L * fileIndex / fileSize)});

                    if (zipEntry.isDirectory()) {
                        new File(name).mkdirs();
                    } else {
                        // Drops everything up to the first slash so files land flat in
                        // getFilesDir, where onClickAddMusic looks: pack/song.mp3 becomes
                        // song.mp3. A name without a slash stays whole, because indexOf returns -1
                        // and substring(0) keeps the full name.
                        name = name.substring(name.indexOf("/") + 1);
                        FileOutputStream outputStream = openFileOutput(name, 0);

                        int count;
                        // Within the current entry, ZipInputStream.read returns -1 at that entry's
                        // end, not at the end of the archive.
                        while ((count = in.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, count);
                        }

                        outputStream.close();
                        in.closeEntry();
                    }
                }

                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }

            return 0;
        }

        protected final void onCancelled() {
            super.onCancelled();
            dialog.dismiss();
        }

        public final void onCancel(DialogInterface dialog) {
            cancel(true);
        }

        UnzipTask(Context context) {
            this.context = context;
        }
    }

    private final class EncodeTask extends AsyncTask {
        Context context;

        /**
         * The output is named EasyLapse_ followed by yyyyMMdd_HHmmss of the current time, and is
         * written to the temp folder.
         */
        protected final Object doInBackground(Object[] params) {
            long timestamp = System.currentTimeMillis();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String formattedDate = dateFormat.format(timestamp);
            String mp4FileName= "EasyLapse_" + formattedDate + ".mp4";
            String fullPath = SettingsActivity.getTempFolder(context) + "/" + mp4FileName;
            Logger.debug("encoding start");
            // Message 0 starts the simulated progress before the real work begins; the handler is
            // bound to the main looper, so sending it from this worker thread is allowed.
            progressHandler.sendEmptyMessage(0);
            if (!prepareMixedAudio()) {
                return -1;
            }

            // ステップ閾値を計算
            double musicSeconds = musicLengthMs / 1000.0;

            // Example: for a 231000 ms track, musicSeconds is 231 and expectedEncodeSec is 150.28,
            // so progressStep is 0.18 / 150.28 × 100 × 0.95, about 0.114 percent per 180 ms tick.
            // A longer track gives a smaller step.
            double expectedEncodeSec = (musicSeconds / 231.0) * 150.28;
            progressStep = ((progressIntervalMs / 1000.0) / expectedEncodeSec) * 100.0 * 0.95;

            String soundPath = getCacheDir() + "/" + mixMusicName + ".mp3";
            String m4aPath = getCacheDir() + "/" + mixMusicName + ".m4a";
            // hasMusic is always true here, because onClickAddMusicOk starts this task only when
            // it is set. An m4a already in the cache skips the conversion.
            if (hasMusic && !AppUtils.fileExists(m4aPath)) {
                Logger.debug("MUSIC作成開始\n" + soundPath + "\n" + m4aPath + "\n");
                // Below KitKat the command goes to Videokit as one string with arguments separated
                // by newlines. From KitKat on, it goes to VideoKit as an array. Both convert the
                // mp3 slice to m4a with -strict experimental.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    String command = "ffmpeg\n";
                    command = command + "-i\n" + soundPath + "\n";
                    command = command + "-strict\n" + "experimental" + "\n";
                    command = command + m4aPath;
                    (new Videokit()).run(command);
                } else {
                    String[] command = {"ffmpeg", "-i", soundPath, "-strict", "experimental", m4aPath};
                    VideoKit.getInstance().run(command);
                }

                Logger.debug("MUSIC作成完了");
            }

            if (hasMusic) {
                Logger.debug("動画+MUSIC 結合開始 " + muteVideoPath);
                // Both branches mux the muted video and the m4a into fullPath, copying both
                // streams, so nothing is re-encoded here.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    String[] command = {
                            "ffmpeg",
                            "-i", muteVideoPath,
                            "-i", m4aPath,
                            "-vcodec", "copy",
                            "-acodec", "copy",
                            fullPath
                    };

                    Videokit videokit = new Videokit();
                    videokit.ffmpeg(command);
                } else {
                    String[] command = {
                            "ffmpeg",
                            "-i", muteVideoPath,
                            "-i", m4aPath,
                            "-vcodec", "copy",
                            "-acodec", "copy",
                            fullPath
                    };

                    VideoKit.getInstance().run(command);
                }
                Logger.debug("動画+MUSIC 結合完了");
            }

            // 音楽一時ファイルを削除
            AppUtils.deleteFile(soundPath);
            AppUtils.deleteFile(m4aPath);

            Logger.debug("encoding end");
            // ProgressHandler reads outputPath in case 3, when it opens VerifyActivity.
            outputPath = fullPath;
            return 0;
        }

        /**
         * On failure, removing message 1 ends the tick chain, the overlay is hidden and playback
         * resumes. On success, message 2 starts the finishing count that ends by opening
         * VerifyActivity. busy is cleared either way.
         */
        protected final void onPostExecute(Object result) {
            if (((Integer) result).intValue() != 0) {
                // ミックス失敗: 確認画面へは進まない
                progressHandler.removeMessages(1);
                findViewById(R.id.processingLayer).setVisibility(View.GONE);
                setPlaybackEnabled(true);
            } else {
                progressHandler.sendEmptyMessage(2);
            }
            busy = false;
        }

        /**
         * Runs on the main thread before doInBackground: sets busy so Back is ignored, resets the
         * arc to zero, shows the processing overlay and pauses playback.
         */
        protected final void onPreExecute() {
            busy = true;
            progressValue = 0.0D;
            encodeProgress.setProgress(0);
            encodeProgress.setBottomText(getString(R.string.encode_processing));
            findViewById(R.id.processingLayer).setVisibility(View.VISIBLE);
            setPlaybackEnabled(false);
        }

        EncodeTask(Context context) {
            this.context = context;
        }
    }

    /**
     * Drives the arc by message code: 0 and 1 advance it by progressStep every progressIntervalMs
     * up to 97, 2 runs the finishing count, and 3 tears down and opens VerifyActivity.
     */
    final class ProgressHandler extends Handler {
        public final void dispatchMessage(Message message) {
            // A posted Runnable carries a callback and maps to -1, which falls to default, so
            // super.dispatchMessage still runs it; every message passes through here because
            // dispatchMessage is overridden rather than handleMessage.
            switch (message.getCallback() != null ? -1 : message.what) {
                case 0:
                case 1:
                    // Ticks stop rescheduling once progressValue reaches 97, and the arc waits
                    // there until message 2 arrives.
                    if (progressValue < 97.0D) {
                        progressValue += progressStep;
                        encodeProgress.setProgress((int)progressValue);
                        sendEmptyMessageDelayed(1, progressIntervalMs);
                    }
                    break;

                // Example: if encoding ends at 60, the arc counts 61 to 97 at 5 ms a step, then
                // 98, 99 and 100 at 300 ms each, and message 3 follows 500 ms after 100 is seen.
                // removeMessages(1) first keeps a pending tick from moving the arc meanwhile.
                case 2:
                    removeMessages(1);
                    int i = AddMusicActivity.this.encodeProgress.getProgress();

                    if (i < 97) {
                        encodeProgress.setProgress(i + 1);
                        sendEmptyMessageDelayed(2, 5L);
                    } else if (i < 100) {
                        encodeProgress.setProgress(i + 1);
                        sendEmptyMessageDelayed(2, 300L);
                    } else {
                        encodeProgress.setProgress(100);
                        sendEmptyMessageDelayed(3, 500L);
                    }

                    break;

                // setPlaybackEnabled(true) has just restarted the music, so the player is paused
                // and released before VerifyActivity opens. VerifyActivity's result comes back to
                // onActivityResult under verifyRequestCode.
                case 3:
                    removeMessages(2);
                    findViewById(R.id.processingLayer).setVisibility(View.GONE);
                    setPlaybackEnabled(true);
                    AppUtils.playSound(context, soundPool, soundId);

                    if (musicPlayer != null) {
                        if (musicPlayer.isPlaying()) {
                            musicPlayer.pause();
                        }
                        musicPlayer.release();
                        musicPlayer = null;
                    }

                    startActivityForResult(
                            (new Intent())
                                .putExtra("filename", outputPath)
                                .putExtra("from", 200)
                                .setClass(AddMusicActivity.this, VerifyActivity.class)
                            , verifyRequestCode);

                    break;

                default:
                    super.dispatchMessage(message);
                    break;
            }
        }

        private ProgressHandler() {
            super();
        }
    }

    /**
     * Writes a copy of the source video to muteVideoPath with the video stream copied and the
     * audio dropped by -an; -y lets ffmpeg overwrite an existing file. Both branches pass the same
     * arguments and differ only in the library they call.
     */
    private final class StripAudioTask extends AsyncTask {
        Context context;

        protected final Object doInBackground(Object[] params) {
            Logger.debug("audio 削除 開始");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                String[] command = {
                        "ffmpeg",
                        "-y",
                        "-i", fileName,
                        "-vcodec", "copy",
                        "-an",
                        muteVideoPath
                };
                Videokit videokit = new Videokit();
                videokit.ffmpeg(command);
            } else {
                String[] command = {
                        "ffmpeg",
                        "-y",
                        "-i", fileName,
                        "-vcodec", "copy",
                        "-an",
                        muteVideoPath
                };
                VideoKit.getInstance().run(command);
            }
            Logger.debug("audio 削除 終了");
            return 0;
        }

        /**
         * Back on the main thread: clears busy and the processing overlay, loads the mute video
         * into the preview, and opens the music choice as if Add music had been tapped.
         */
        protected final void onPostExecute(Object result) {
            busy = false;
            hideDialogs();
            videoView.setVideoPath(muteVideoPath);

            // 動画の音声抜きが終わったら、音楽を選択するダイアログを表示
            onClickAddMusic(null);
        }

        /**
         * busy is set before the overlay appears, and onKeyDown checks busy before dialogState, so
         * Back cannot close the PROCESSING overlay while ffmpeg runs.
         */
        protected final void onPreExecute() {
            busy = true;
            showDialogLayer(DialogState.PROCESSING);
        }

        StripAudioTask(Context context) {
            this.context = context;
        }
    }
}
