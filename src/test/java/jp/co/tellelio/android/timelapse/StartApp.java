/*
 * Holds the full end-to-end run and also the helpers the other tests reuse: open, save,
 * videoPrepared, pointAtServer and bindBillingStandIn. The run keeps its own stack of activity
 * controllers, so a screen below pauses, stops, restarts and receives its result as on a device,
 * while open builds a single activity and leaves it resumed. Time moves only when the main looper
 * is idled. Work on other threads, such as remote config and encoding, is awaited by polling with
 * real sleeps and idling between polls. The camera, the billing binding and the server URLs are
 * all set before the launcher is opened.
 */
package jp.co.tellelio.android.timelapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.a.a.a.LocalBillingService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.co.tellelio.android.timelapse.inAppBilling.util.BillingHelper;
import jp.co.tellelio.android.timelapse.settings.SettingsFragment;
import jp.co.tellelio.android.timelapse.util.Preferences;
import server.LocalServer;

/**
 * Starts the app in Robolectric from its launcher activity with the local server and the billing
 * stand-in, follows the start flow (first boot: start guide and Skip; splash; billing query) to the
 * main screen, then the main jobs as a user does them: records a time-lapse from camera frames, makes
 * the video in the preview (ffmpeg), saves it in the verify screen, goes back to the main screen and
 * opens Settings and its video list. It saves a PNG of each screen reached under the build folder's
 * screens/ (target/screens/; or -Dscreens.dir).
 * Run: main() (the pom's exec "start"); not a test of the suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "jp.co.tellelio.android.timelapse.camera", // frames timed on the looper's clock
        shadows = StartApp.DeviceYuvImage.class)
public class StartApp {

    /**
     * Runs through JUnitCore so the Robolectric runner builds the Android environment; every
     * failure's trace goes to stderr, and the exit code is 0 only when all tests passed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The server writes registrations into its folder: it serves a copy of the sample data.
        Path data = Files.createTempDirectory("server");
        // The server.data system property overrides the sample folder that is copied.
        Path sample = Paths.get(System.getProperty("server.data", "src/test/resources/server"));
        try (Stream<Path> files = Files.walk(sample)) {
            // Files.walk lists a directory before its contents, so each folder exists before its
            // files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(sample.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Port 0 lets the system choose a free port, which is read back from the server's address.
        HttpServer server = LocalServer.start(0, data.toFile());
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Done before the launcher opens, so the app's first requests already go to the local
            // server.
            pointAtServer(app, "http://127.0.0.1:" + server.getAddress().getPort());
            bindBillingStandIn(app);
            addCamera();

            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity splash = open(launcher);
            Intent next = shadowOf(app).getNextStartedActivity();
            // A launcher activity that does not finish is the splash itself, which means this is
            // not a first boot.
            if (!splash.isFinishing()) {
                next = playSplash((SplashActivity) splash);
            } else {
                // 初回起動: スタートガイド → Skip → スプラッシュ
                Activity guide = open(next);
                save(guide, "1_startguide");
                ((WebViewActivity) guide).getSupportActionBar().getCustomView()
                        .findViewById(R.id.button_skip).performClick();
                splash = open(shadowOf(app).getNextStartedActivity());
                next = playSplash((SplashActivity) splash);
            }
            // Null means the splash started nothing within the 5 s that playSplash allows.
            assertTrue("the splash went on", next != null);
            MainActivity main = (MainActivity) show(next);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            save(main, "3_main");
            System.out.println("reached " + main.getClass().getSimpleName());
            // Polls for up to 10 s of real time until remote config stores a non-zero
            // launch_ad_interval; the loop also ends on timeout, and the printed 0 then shows the
            // value never arrived.
            for (long end = System.currentTimeMillis() + 10_000; Preferences.getInt(app, "launch_ad_interval", 0) == 0
                    && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("remote config: launch_ad_interval=" + Preferences.getInt(app, "launch_ad_interval", 0));

            // 撮影: 録画ボタン、カメラのフレーム、停止 → プレビュー
            main.findViewById(R.id.button_rec).performClick();
            // Each of the 20 frames is fed and then followed by 5 s of looper time, so the
            // recorder's interval timer fires once per frame.
            byte[][] frames = frames(main.camera, 20);
            for (byte[] frame : frames) {
                shadowOf(main.camera).invokePreviewCallback(frame);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the default interval
            }
            save(main, "4_recording");
            System.out.println("step record: " + frames.length + " frames fed, "
                    + ((TextView) main.findViewById(R.id.frameCountText)).getText());
            // The second tap stops recording, and the next start must be the preview.
            main.findViewById(R.id.button_rec).performClick();
            PreviewActivity preview = (PreviewActivity) show(started(PreviewActivity.class));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            save(preview, "5_preview");
            System.out.println("step preview: " + preview.frames.length + " frames");

            // 動画作成 → 確認画面
            ((ViewGroup) preview.findViewById(R.id.encordingArea)).getChildAt(0).performClick();
            // Encoding runs off the main thread, so up to 120 s of real time are allowed.
            Intent made = waitForStart(VerifyActivity.class, 120);
            // The filename extra is relative to the temp folder.
            File mp4 = new File(SettingsActivity.getTempFolder(app), made.getStringExtra("filename"));
            System.out.println("step encode: " + mp4 + " (" + mp4.length() + " bytes)");
            VerifyActivity verify = (VerifyActivity) show(made);
            videoPrepared(verify.videoView);
            save(verify, "6_verify");

            // 保存、確認のOK → 共有
            verify.findViewById(R.id.button_save).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the confirmation fades in
            save(verify, "7_saved");
            verify.findViewById(R.id.dialogOk).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            save(verify, "8_share");
            System.out.println("step save: " + Arrays.toString(new File(SettingsActivity.getSaveFolder(app)).list()));

            // 戻る: 確認画面 → プレビュー → メイン
            verify.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            back();
            back();
            // The top of the stack should now be the main activity.
            System.out.println("step back: " + shown.peek().get().getClass().getSimpleName());

            // 設定 → 動画一覧
            main.findViewById(R.id.button_settings).performClick();
            SettingsActivity settings = (SettingsActivity) show(started(SettingsActivity.class));
            save(settings, "9_settings");
            // The settings fragment is hosted in the window's content view.
            tap((SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content),
                    R.string.key_video_list);
            VideoGridActivity grid = (VideoGridActivity) show(started(VideoGridActivity.class));
            save(grid, "10_videolist");
            // The first grid item is skipped and only the names of the video files are printed.
            System.out.println("step video list: " + grid.videoItems.subList(1, grid.videoItems.size()).stream()
                    .map(item -> new File(item.path).getName()).collect(Collectors.toList()));
        } finally {
            server.stop(0);
        }
    }

    /** The activities shown, the top first. */
    private final Deque<ActivityController<? extends Activity>> shown = new ArrayDeque<>();

    /** Opens the intent's activity over the one on top, which pauses and stops as on a device. */
    private Activity show(Intent intent) throws ClassNotFoundException {
        // The screen below is paused and stopped, and back() later restarts it.
        if (!shown.isEmpty()) {
            shown.peek().pause().stop();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, and the window is then given
        // focus as a device would.
        shown.push(Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("opened " + type.getSimpleName());
        return shown.peek().get();
    }

    /** The top activity has finished: it goes, and its result is given to the one beneath, which comes back. */
    private void back() {
        // Destroys the top activity; the assertion demands that the activity called finish itself
        // and was not only removed by the run.
        Activity done = shown.pop().pause().stop().destroy().get();
        assertTrue(done.getClass().getSimpleName() + " finished", done.isFinishing());
        // The original intent lets the shadow find the request code the beneath activity used when
        // it started this one.
        ActivityController<? extends Activity> beneath = shown.peek().restart();
        shadowOf(beneath.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                shadowOf(done).getResultIntent());
        // The result is delivered before resume, the same order as on a device.
        beneath.resume().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("closed " + done.getClass().getSimpleName() + " with result " + shadowOf(done).getResultCode());
    }

    /** The next activity the app started, which must be of the given class. */
    private static Intent started(Class<? extends Activity> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A null intent fails as a class-name mismatch instead of a NullPointerException.
        assertEquals(type.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** Waits (the app works on other threads) until the app starts an activity, which must be of the given class. */
    private static Intent waitForStart(Class<? extends Activity> type, int seconds) throws InterruptedException {
        // Deadline is seconds × 1000 ms of real time, with a 50 ms sleep and a looper idle on each
        // pass.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            // peek does not consume the start, so started() can still take it and check its class.
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
                return started(type);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + seconds + " s");
    }

    /** Taps the fragment's list entry of the preference with the given key. */
    private static void tap(SettingsFragment settings, int key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        Preference preference = settings.findPreference(settings.getString(key));
        // Matches adapter items by identity to the Preference object, then clicks with the same
        // value as both position and id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("not listed: " + preference.getKey());
    }

    /** The host's part: the camera's preview frames (NV21 at its preview size), made by ffmpeg's test source. */
    static byte[][] frames(android.hardware.Camera camera, int count) throws Exception {
        // The frame size comes from the camera's preview size, so the fed bytes match what the app
        // expects.
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        // rate=1 makes each frame one second of the test pattern apart; ffmpeg writes raw NV21
        // frames back to back on stdout.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=size=" + size.width + "x" + size.height + ":rate=1", "-frames:v", String.valueOf(count),
                "-pix_fmt", "nv21", "-f", "rawvideo", "-").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        byte[] all;
        try (InputStream in = ffmpeg.getInputStream()) {
            // All output is read before waitFor, so a full pipe cannot block ffmpeg.
            all = in.readAllBytes();
        }
        assertEquals("ffmpeg", 0, ffmpeg.waitFor());
        // NV21 has one luma byte per pixel plus half as many chroma bytes; for example 640x480
        // gives 307200 + 153600 = 460800 bytes per frame.
        int length = size.width * size.height * 3 / 2;
        byte[][] frames = new byte[count][];
        for (int i = 0; i < count; i++) {
            frames[i] = Arrays.copyOfRange(all, i * length, (i + 1) * length);
        }
        return frames;
    }

    /** The host's part: the device's NV21 to JPEG encoder, which Robolectric's native graphics lack. */
    @Implements(YuvImage.class)
    public static final class DeviceYuvImage {
        /**
         * Robolectric fills this with the YuvImage being shadowed, whose data, size and format are
         * read below.
         */
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            assertEquals("NV21", ImageFormat.NV21, image.getYuvFormat());
            byte[] yuv = image.getYuvData();
            int width = image.getWidth();
            int frame = width * image.getHeight();
            int[] colors = new int[rect.width() * rect.height()];
            for (int y = rect.top; y < rect.bottom; y++) {
                for (int x = rect.left; x < rect.right; x++) {
                    // The interleaved V and U plane starts after the full Y plane, with one chroma
                    // row for every two luma rows and one V,U pair for every two columns; at width
                    // 4 and height 2, pixel (3,1) gives uv = 8 + 0 + 2 = 10, so V is byte 10 and U
                    // is byte 11.
                    int uv = frame + (y / 2) * width + (x & ~1);
                    float luma = yuv[y * width + x] & 0xFF, v = (yuv[uv] & 0xFF) - 128, u = (yuv[uv + 1] & 0xFF) - 128;
                    // The YUV-to-RGB coefficients shift U and V by 128 first, and each channel is
                    // clamped.
                    colors[(y - rect.top) * rect.width() + x - rect.left] = Color.rgb(clamp(luma + 1.402f * v),
                            clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u));
                }
            }
            // Only the pixels of the requested rect are converted and compressed.
            return Bitmap.createBitmap(colors, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        private static int clamp(float value) {
            // Rounds first, then bounds the result to 0..255, so -3.4 becomes 0 and 300 becomes
            // 255.
            return Math.max(0, Math.min(255, Math.round(value)));
        }
    }

    /** The host's part: the video view's media is prepared. */
    static void videoPrepared(VideoView video) {
        // The listener is called with no player, because Robolectric plays nothing.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the splash (the host prepares the video), lets the billing query answer and waits. */
    private static Intent playSplash(SplashActivity splash) throws Exception {
        videoPrepared(splash.videoView);
        System.out.println("products: " + splash.products.keySet());
        save(splash, "2_splash");
        // Five seconds covers the splash's wait, which SplashTest places between 1 and 4 s after
        // preparation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return shadowOf(splash.getApplication()).getNextStartedActivity();
    }

    /** The app's base URL settings (and the remote-config stand-in's property), pointed at the local server. */
    static void pointAtServer(Application app, String base) {
        // Remote config reads its URL from this system property, not from preferences.
        System.setProperty("remote_config_url", base + "/remote_config");
        // apply writes in memory at once, so the app sees these URLs even before the disk write
        // ends.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("api_base_url", base + "/api")
                .putString("music_pack_url", base + "/music/music.zip")
                .putString("goodad_server_url", base + "/ad")
                .apply();
    }

    /** The host's part: the device's back camera (Robolectric's camera). */
    static void addCamera() {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        info.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers it as camera id 0, facing back, with a 90-degree orientation.
        info.orientation = 90;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, info);
    }

    /** The host's part: binding of the billing action to the billing stand-in. */
    public static LocalBillingService bindBillingStandIn(Application app) {
        LocalBillingService service = new LocalBillingService();
        // Only an intent with this exact action and package is routed to the LocalBillingService
        // instance, not to a real service.
        Intent intent = new Intent(BillingHelper.BIND_ACTION).setPackage(BillingHelper.BIND_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(BillingHelper.BIND_PACKAGE, "InAppBillingService"), service);
        return service;
    }

    /**
     * No stack is kept: the activity is left resumed, and any activity opened before it is not
     * paused.
     */
    static Activity open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("opened " + type.getSimpleName());
        return activity;
    }

    /** Draws the window's decor view on a bitmap and saves it as a PNG. */
    static void save(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // An activity that was never laid out has zero size, so it is measured and laid out at
        // 480x800 before drawing.
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        if (decor.getWidth() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The build folder is where Robolectric's resource APK lies (target/ by default).
        Properties config = new Properties();
        // Robolectric's test config names the resource APK, whose parent folder is taken as the
        // build folder.
        try (InputStream in = StartApp.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        File build = new File(config.getProperty("android_resource_apk")).getParentFile();
        // The screens.dir system property overrides the default screens folder.
        File dir = new File(System.getProperty("screens.dir", new File(build, "screens").getPath()));
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + new File(dir, name + ".png"));
    }
}
