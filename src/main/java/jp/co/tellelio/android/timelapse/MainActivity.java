package jp.co.tellelio.android.timelapse;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ad.interstitial.AdEventListener;
import com.ad.interstitial.AdManager;
import com.ad.interstitial.ListenerHolder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.tellelio.android.timelapse.api.UserUpdater;
import jp.co.tellelio.android.timelapse.camera.CameraPreview;
import jp.co.tellelio.android.timelapse.dialog.BuyClickListener;
import jp.co.tellelio.android.timelapse.dialog.DialogUtils;
import jp.co.tellelio.android.timelapse.dialog.FinishClickListener;
import jp.co.tellelio.android.timelapse.dialog.InformationDialog;
import jp.co.tellelio.android.timelapse.dialog.LicenseManager;
import jp.co.tellelio.android.timelapse.dialog.PromptParams;
import jp.co.tellelio.android.timelapse.model.VideoItem;
import jp.co.tellelio.android.timelapse.util.Analytics;
import jp.co.tellelio.android.timelapse.util.AppUtils;
import jp.co.tellelio.android.timelapse.util.CameraUtils;
import jp.co.tellelio.android.timelapse.util.FadeAnimator;
import jp.co.tellelio.android.timelapse.util.FileDownloader;
import jp.co.tellelio.android.timelapse.util.FilePathResolver;
import jp.co.tellelio.android.timelapse.util.Logger;
import jp.co.tellelio.android.timelapse.util.Preferences;
import jp.co.tellelio.android.timelapse.util.RotationHelper;
import jp.co.tellelio.android.timelapse.util.VersionUpCancelListener;
import jp.co.tellelio.android.timelapse.util.VersionUpOkListener;

/**
 * 撮影画面。カメラのプレビューを表示し、一定間隔でフレームを保存する。
 */
public class MainActivity extends AppCompatActivity
        implements CameraPreview.StateListener, SeekBar.OnSeekBarChangeListener {

    static final String tag = MainActivity.class.getSimpleName();

    /** 撮影間隔(ms) */
    private static final int[] intervals = {1000, 2000, 3000, 5000, 10000, 30000, 60000};
    /** 解像度(短辺)と、SettingsFragmentが読むフラグ */
    private static final int[] resolutions = {1080, 720, 480, 320};
    private static final String[] resolutionKeys = {"resolution_1080P", "resolution_720P", "resolution_480P", "resolution_320P"};
    /** PRO版の案内を出すまでの起動回数 */
    private static final int proPromptLaunches = 5;
    private static final String proPromptKey = "main";

    private final int requestPickVideo = 9004;
    private final int requestImport = 9005;
    private final int requestPreview = 9006;

    Context context;
    final Handler handler = new Handler(Looper.getMainLooper());
    UiHandler uiHandler;
    Camera camera;
    ListView fxList;
    ListView wbList;
    int fxIndex = 0;
    int wbIndex = 0;
    boolean backPressed = false;
    FirebaseRemoteConfig remoteConfig;
    UserUpdater userUpdater;
    LicenseManager licenseManager;

    private CameraPreview preview;
    private InterstitialAd interstitialAd;
    private AlertDialog exitDialog;
    private boolean recording = false;
    private boolean manualMode = false;
    private int intervalIndex;
    private Timer onTimer;
    private Timer offTimer;
    private OrientationEventListener orientationListener;
    private RotationHelper.Orientation orientation = RotationHelper.Orientation.LANDSCAPE;
    SoundPool soundPool;
    private int shutterSoundId;
    private boolean shutterSound;

    /**
     * UIスレッドのハンドラ。撮影開始時に進捗レイヤーをフェードインさせる。
     */
    static final class UiHandler extends Handler {
        final MainActivity activity;

        UiHandler(MainActivity activity) {
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            View dummy = activity.findViewById(R.id.dummyProgressLayer);
            dummy.setVisibility(View.VISIBLE);
            FadeAnimator.fadeAlpha(dummy, 0f, 1f, 300, new ProgressLayerAnimListener(this));
        }
    }

    /**
     * オンタイマー: 遅延後に撮影を開始する。
     */
    static final class OnTimerTask extends TimerTask {
        final MainActivity activity;

        OnTimerTask(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.handler.post(new RecButtonDelayRunnable(this));
        }
    }

    /**
     * オフタイマー: 撮影を自動で停止する。
     */
    static final class OffTimerTask extends TimerTask {
        final MainActivity activity;

        OffTimerTask(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.handler.post(new RecButtonRunnable(this));
        }
    }

    /**
     * 端末の向きに合わせてボタンを回転させる。
     */
    private final class RotationListener extends OrientationEventListener {
        RotationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int degrees) {
            if (degrees == ORIENTATION_UNKNOWN) {
                return;
            }
            RotationHelper.Orientation newOrientation = RotationHelper.resolveOrientation(degrees, orientation,
                    AppUtils.getDisplayRotation(context));
            if (newOrientation != orientation) {
                orientation = newOrientation;
                preview.setOrientation(orientation);
                RotationHelper.rotateViews(orientation, new View[]{findViewById(R.id.button_rec),
                        findViewById(R.id.button_takenPic), findViewById(R.id.thumbnail)});
            }
        }
    }

    static void applyColorEffect(Camera camera, String effect) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setColorEffect(effect);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Logger.error("setColorEffect " + effect, e);
        }
    }

    static void applyWhiteBalance(Camera camera, String whiteBalance) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setWhiteBalance(whiteBalance);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Logger.error("setWhiteBalance " + whiteBalance, e);
        }
    }

    /**
     * サーバーの設定を読み終えた後(成否によらず)の起動処理。
     */
    static void onConfigParsed(MainActivity activity) {
        Logger.debug();
        activity.userUpdater.registerToken(FirebaseInstanceId.getInstance().getToken(), new GcmErrorCallback(activity));
        if (activity.isFinishing()) {
            return;
        }
        if (!activity.showVersionUpDialog()) {
            InformationDialog.appLaunched(activity);
        }
        activity.loadAds();
    }

    static void setProgressLayerActive(MainActivity activity, boolean active) {
        View progressLayer = activity.findViewById(R.id.progressLayer);
        progressLayer.setVisibility(active ? View.VISIBLE : View.GONE);
        progressLayer.setOnTouchListener(active ? new TouchBlocker(activity) : null);
        activity.findViewById(R.id.menuLayer).setVisibility(active ? View.INVISIBLE : View.VISIBLE);
    }

    static void cancelRecButtonDelay(MainActivity activity) {
        if (activity.onTimer != null) {
            activity.onTimer.cancel();
            activity.onTimer = null;
        }
        activity.findViewById(R.id.onTimerText).setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;
        setContentView(R.layout.activity_main);
        licenseManager = new LicenseManager(this);
        uiHandler = new UiHandler(this);
        soundPool = new SoundPool(1, 3, 0);
        shutterSoundId = soundPool.load(this, R.raw.decision8, 1);

        intervalIndex = Math.min(Preferences.getInt(this, "interval_index", 3), intervals.length - 1);
        // The state listener is set before the surface exists.
        preview = new CameraPreview(this, intervals[intervalIndex]);
        preview.setOnStateListener(this);
        ((FrameLayout) findViewById(R.id.cameraPreviewLayer)).addView(preview);
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera != null && CameraUtils.isAutoFocusSupported(context)) {
                    camera.autoFocus(null);
                }
            }
        });

        fxList = (ListView) findViewById(R.id.fxList);
        fxList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.entries_color_effect)));
        fxList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        fxList.setOnItemClickListener(new AudioItemClickListener(this));
        wbList = (ListView) findViewById(R.id.wbList);
        wbList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.entries_white_balance)));
        wbList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        wbList.setOnItemClickListener(new SoundItemClickListener(this));

        SeekBar intervalSeekBar = (SeekBar) findViewById(R.id.intervalSeekBar);
        intervalSeekBar.setMax(intervals.length - 1);
        intervalSeekBar.setProgress(intervalIndex);
        intervalSeekBar.setOnSeekBarChangeListener(this);
        showInterval();
        SeekBar zoomSeekBar = (SeekBar) findViewById(R.id.zoomSeekBar);
        zoomSeekBar.setMax(100);
        zoomSeekBar.setOnSeekBarChangeListener(this);

        orientationListener = new RotationListener(this);

        // 前回の撮影で残ったフレームを片付ける
        String cacheFolder = SettingsActivity.getCacheFolder(this);
        if (cacheFolder != null) {
            AppUtils.clearCache(cacheFolder, new EmptyRefreshCallback(this));
        }

        // 起動時のサービス: PRO版案内の起動回数、リモート設定、サーバー設定、ユーザー登録
        if (!isPurchased()) {
            Preferences.putInt(this, "proversion_launch_count_" + proPromptKey,
                    Preferences.getInt(this, "proversion_launch_count_" + proPromptKey, 0) + 1);
        }
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.fetch(3600).addOnCompleteListener(new RemoteConfigHandler(this));
        userUpdater = new UserUpdater(this);
        userUpdater.fetchConfig(new ConfigResponseHandler(this));
        userUpdater.registerUser(new GcmErrorHandler(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only a start with FLAG_ACTIVITY_SINGLE_TOP comes here (the push notification's CLEAR_TOP
        // makes a new screen): the token is sent again.
        userUpdater.registerToken(FirebaseInstanceId.getInstance().getToken(), new TokenResendErrorCallback(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendScreenView(this, tag);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open(0);
        } catch (RuntimeException e) {
            Logger.error("Camera.open", e);
            camera = null;
        }
        if (camera != null) {
            CameraUtils.setCameraDisplayOrientation(this, 0, camera);
            preview.setResolution(selectResolution(camera));
            preview.setCamera(camera, 0);
            applyColorEffect(camera, AppUtils.getColorEffect((String) fxList.getAdapter().getItem(fxIndex)));
            applyWhiteBalance(camera, AppUtils.getWhiteBalance((String) wbList.getAdapter().getItem(wbIndex)));
            preview.startPreview();
        }
        licenseManager = new LicenseManager(this);
        orientationListener.enable();
        showThumbnail();
        shutterSound = Preferences.getBoolean(this, getString(R.string.key_shutter_sound), false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        orientationListener.disable();
        cancelRecButtonDelay(this);
        if (recording) {
            stopTimers();
            preview.running = false;
            recording = false;
            setProgressLayerActive(this, false);
            ((Button) findViewById(R.id.button_rec)).setText(R.string.main_rec);
        }
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            preview.setCamera(null, 0);
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("requestCode=" + requestCode + " resultCode=" + resultCode);
        if (requestCode == requestPreview) {
            // The recording has been made into a video (or dropped): its frames in the cache
            // folder go.
            String cacheFolder = SettingsActivity.getCacheFolder(this);
            if (cacheFolder != null) {
                findViewById(R.id.waitLayer).setVisibility(View.VISIBLE);
                AppUtils.clearCache(cacheFolder, new RefreshCallback(this));
            }
        } else if (requestCode == requestPickVideo && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            String path = FilePathResolver.getPath(this, uri);
            Logger.info("path=" + path);
            if ("GoogleDrive".equalsIgnoreCase(path)) {
                new FileDownloader(this, uri, "mp4", new ImportFileHandler(this)).start();
            } else if (path != null) {
                startActivityForResult(new Intent(getApplication(), ImportActivity.class).setData(Uri.parse(path)),
                        requestImport);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimers();
        cancelRecButtonDelay(this);
    }

    @Override
    public void onBackPressed() {
        // 未購入: 読み込み済みのインタースティシャル広告を出し、閉じた後で終了する(MainAdListener)
        if (!isPurchased() && interstitialAd != null && interstitialAd.isLoaded()) {
            backPressed = true;
            interstitialAd.show();
        } else if (!isPurchased()
                && Preferences.getInt(this, "proversion_launch_count_" + proPromptKey, 0) >= proPromptLaunches) {
            showProPrompt();
        } else {
            exitDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.main_exit_title)
                    .setMessage(R.string.main_exit_message)
                    .setPositiveButton(R.string.common_ok, new ExitDialogListener(this))
                    .setNegativeButton(R.string.common_cancel, null)
                    .show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // key_volume_key: 0 shutter, 1 zoom, 2 volume
            int mode = Integer.parseInt(Preferences.getString(this, getString(R.string.key_volume_key), "0"));
            if (mode == 0) {
                if (manualMode) {
                    onClickTakePicture(null);
                } else {
                    onClickRecButton(findViewById(R.id.button_rec));
                }
                return true;
            } else if (mode == 1) {
                int step = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1;
                preview.setZoomIdx(Math.max(0, Math.min(preview.getZoomMax(), preview.getZoomIdx() + step)));
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 録画ボタン: 開始/停止。タイマーからはnullで呼ばれる。
     */
    public void onClickRecButton(View view) {
        if (recording) {
            stopRecording();
        } else if (onTimer != null) {
            // The on-timer's own call starts; a tap while it counts down cancels it.
            if (view == null) {
                startRecording();
            } else {
                cancelRecButtonDelay(this);
            }
        } else if (view != null && Preferences.getBoolean(this, getString(R.string.key_use_ontimer), false)) {
            String delay = Preferences.getString(this, getString(R.string.key_capture_setting_ontimer), "00:00:05");
            onTimer = new Timer();
            onTimer.schedule(new OnTimerTask(this), parseTime(delay, "00:00:05"));
            TextView text = (TextView) findViewById(R.id.onTimerText);
            text.setText(getString(R.string.main_ontimer_format, delay));
            text.setVisibility(View.VISIBLE);
        } else {
            startRecording();
        }
    }

    /**
     * 手動モード: 1タップで1フレーム。
     */
    public void onClickTakePicture(View view) {
        if (!recording) {
            // The first frame after the start is saved at once.
            startRecording();
        } else {
            preview.setInterval(0);
        }
    }

    public void onClickRadioAuto(View view) {
        if (!manualMode) {
            return;
        }
        manualMode = false;
        preview.setInterval(intervals[intervalIndex]);
        findViewById(R.id.autoLayer).setVisibility(View.VISIBLE);
        findViewById(R.id.button_rec).setVisibility(View.VISIBLE);
        FadeAnimator.fadeAlpha(findViewById(R.id.autoLayer), 0f, 1f, 300);
        FadeAnimator.fadeAlpha(findViewById(R.id.manualLayer), 1f, 0f, 300, new RadioManualAnimListener(this));
    }

    public void onClickRadioManual(View view) {
        if (manualMode) {
            return;
        }
        manualMode = true;
        if (recording) {
            preview.setInterval(Integer.MAX_VALUE);
        }
        findViewById(R.id.manualLayer).setVisibility(View.VISIBLE);
        findViewById(R.id.button_takenPic).setVisibility(View.VISIBLE);
        FadeAnimator.fadeAlpha(findViewById(R.id.manualLayer), 0f, 1f, 300);
        FadeAnimator.fadeAlpha(findViewById(R.id.autoLayer), 1f, 0f, 300, new RadioAutoAnimListener(this));
    }

    public void onClickInterval(View view) {
        View layer = findViewById(R.id.interval_layout);
        if (layer.getVisibility() != View.VISIBLE) {
            layer.setVisibility(View.VISIBLE);
            FadeAnimator.fadeAlpha(layer, 0f, 1f, 300, new IntervalLayerListener(this, View.VISIBLE));
        } else {
            FadeAnimator.fadeAlpha(layer, 1f, 0f, 300, new IntervalLayerListener(this, View.GONE));
        }
    }

    public void onClickFunction(View view) {
        View layer = findViewById(R.id.functionSelectLayer);
        if (layer.getVisibility() != View.VISIBLE) {
            layer.setVisibility(View.VISIBLE);
        } else {
            Animation hide = new AlphaAnimation(1f, 0f);
            hide.setDuration(300);
            hide.setAnimationListener(new FunctionLayerHideListener(this));
            layer.startAnimation(hide);
        }
    }

    public void onClickSettings(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void onClickThumbnail(View view) {
        startActivity(new Intent(this, VideoGridActivity.class));
    }

    public void onClickImport(View view) {
        if (!isPurchased()) {
            DialogUtils.showPurchaseInfoDialog(this, R.string.main_import);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/mp4");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, requestPickVideo);
    }

    /**
     * 表示中のダイアログ(待機表示・パネル)を閉じる。
     */
    void hideAllDialogs() {
        findViewById(R.id.waitLayer).setVisibility(View.GONE);
        findViewById(R.id.interval_layout).setVisibility(View.GONE);
        findViewById(R.id.functionSelectLayer).setVisibility(View.GONE);
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.intervalSeekBar) {
            intervalIndex = progress;
            Preferences.putInt(this, "interval_index", progress);
            if (!manualMode) {
                preview.setInterval(intervals[intervalIndex]);
            }
            showInterval();
        } else {
            preview.setZoom(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onFrameCountChanged(int currentFrame) {
        if (manualMode) {
            preview.setInterval(Integer.MAX_VALUE);
        }
        ((TextView) findViewById(R.id.frameCountText)).setText(getString(R.string.main_frames_format, currentFrame));
        if (shutterSound && currentFrame > 0) {
            AppUtils.playSound(this, soundPool, shutterSoundId);
        }
    }

    @Override
    public void onElapsedChanged(long elapsed) {
        long seconds = elapsed / 1000;
        ((TextView) findViewById(R.id.elapsedText)).setText(String.format(Locale.US, "%02d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60));
    }

    @Override
    public void onSurfaceStateChanged(boolean isStarted) {
        Logger.debug("surface started=" + isStarted);
    }

    final boolean isPurchased() {
        return licenseManager.isLite()
                || licenseManager.isPro()
                || licenseManager.isLicensed()
                || licenseManager.hasTemporaryLicense()
                || licenseManager.countPurchases() > 0;
    }

    private void startRecording() {
        recording = true;
        onFrameCountChanged(0);
        onElapsedChanged(0);
        preview.setInterval(manualMode ? Integer.MAX_VALUE : intervals[intervalIndex]);
        preview.startRecording();
        ((Button) findViewById(R.id.button_rec)).setText(R.string.main_stop);
        uiHandler.sendEmptyMessage(0);
        // The off-timer is a paid feature.
        if (Preferences.getBoolean(this, getString(R.string.key_use_offtimer), false) && isPurchased()) {
            offTimer = new Timer();
            offTimer.schedule(new OffTimerTask(this),
                    parseTime(Preferences.getString(this, getString(R.string.key_capture_setting_offtimer), "00:05:00"), "00:05:00"));
        }
    }

    private void stopRecording() {
        preview.running = false;
        recording = false;
        stopTimers();
        setProgressLayerActive(this, false);
        ((Button) findViewById(R.id.button_rec)).setText(R.string.main_rec);
        // The frames go on to PreviewActivity, which reads them from the cache folder.
        String folder = SettingsActivity.getCacheFolder(this);
        if (folder != null && AppUtils.countFiles(folder) > 0) {
            startActivityForResult(new Intent(this, PreviewActivity.class), requestPreview);
        }
    }

    private void stopTimers() {
        if (offTimer != null) {
            offTimer.cancel();
            offTimer = null;
        }
    }

    /**
     * "HH:mm:ss" in milliseconds; a value that does not parse counts as the setting's default.
     */
    private static long parseTime(String text, String defaultText) {
        long seconds = 0;
        try {
            for (String part : text.trim().split(":")) {
                seconds = seconds * 60 + Long.parseLong(part.trim());
            }
        } catch (NumberFormatException e) {
            return parseTime(defaultText, defaultText);
        }
        return seconds * 1000;
    }

    private void showInterval() {
        ((TextView) findViewById(R.id.intervalText)).setText(
                getString(R.string.main_interval_format, intervals[intervalIndex] / 1000.0));
    }

    /**
     * Sets the resolution flags SettingsFragment lists (a flag for each resolution the camera's
     * preview sizes reach) and returns the one chosen in key_capture_setting_resolution2, an index
     * into the set flags.
     */
    private int selectResolution(Camera c) {
        List<Camera.Size> sizes = c.getParameters().getSupportedPreviewSizes();
        List<Integer> supported = new ArrayList<Integer>();
        for (int i = 0; i < resolutions.length; i++) {
            boolean reached = false;
            for (Camera.Size size : sizes) {
                reached |= Math.min(size.width, size.height) >= resolutions[i];
            }
            Preferences.putBoolean(this, resolutionKeys[i], reached);
            if (reached) {
                supported.add(resolutions[i]);
            }
        }
        if (supported.isEmpty()) {
            return resolutions[resolutions.length - 1];
        }
        int label = Integer.parseInt(Preferences.getString(this, getString(R.string.key_capture_setting_resolution2), "0"));
        return supported.get(Math.min(label, supported.size() - 1));
    }

    private void showThumbnail() {
        ArrayList<VideoItem> items = AppUtils.loadVideoItems(this, SettingsActivity.getSaveFolder(this));
        if (items.size() > 0) {
            new Thread(new ThumbnailTask(this, items.get(0).path, (ImageView) findViewById(R.id.thumbnail))).start();
        }
    }

    private boolean showVersionUpDialog() {
        int latest = Preferences.getInt(this, "app_version_code", 0);
        if (latest <= AppUtils.getVersionCode(this)) {
            return false;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.version_up_title)
                .setMessage(R.string.version_up_message)
                .setPositiveButton(R.string.version_up_ok, new VersionUpOkListener(this))
                .setNegativeButton(R.string.version_up_cancel, new VersionUpCancelListener(this))
                .show();
        return true;
    }

    private void showProPrompt() {
        PromptParams prompt = new PromptParams(this, proPromptKey);
        prompt.title = getString(R.string.main_pro_title);
        prompt.message = getString(R.string.main_pro_message);
        new AlertDialog.Builder(this)
                .setTitle(prompt.title)
                .setMessage(prompt.message)
                .setPositiveButton(R.string.main_pro_buy, new BuyClickListener(prompt))
                .setNegativeButton(R.string.main_pro_finish, new FinishClickListener(prompt))
                .show();
    }

    /**
     * Ads for an unpaid user, on the networks the server config names ("goodad", "admob"): the
     * GoodAd launch ad at most every launch_ad_interval seconds, and the AdMob interstitial shown
     * when leaving with Back.
     */
    final void loadAds() {
        if (isPurchased()) {
            return;
        }
        String region = Locale.JAPAN.equals(Locale.getDefault()) ? "local_japan" : "local_default";
        if ("goodad".equals(Preferences.getString(this, "use_ad_network_" + region, ""))) {
            long now = System.currentTimeMillis();
            long last = PreferenceManager.getDefaultSharedPreferences(this).getLong("launch_ad_time", 0);
            if (now - last >= Preferences.getInt(this, "launch_ad_interval", 60) * 1000L) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("launch_ad_time", now).apply();
                final AdShownListener shownListener = new AdShownListener(this);
                ListenerHolder holder = new ListenerHolder();
                holder.movieListener = new GoodAdCallback(this);
                holder.handler = holder.movieListener;
                holder.listener = new AdEventListener() {
                    @Override
                    public void onShown() {
                        shownListener.onShown();
                    }

                    @Override
                    public void onHidden() {
                    }

                    @Override
                    public void onDismissed() {
                    }
                };
                AdManager.setListener(holder);
                AdManager.load(this, null, true);
            }
        }
        if ("admob".equals(Preferences.getString(this, "use_ad_network_interstitial_" + region, ""))) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id_main));
            interstitialAd.setAdListener(new MainAdListener(this));
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }
}
