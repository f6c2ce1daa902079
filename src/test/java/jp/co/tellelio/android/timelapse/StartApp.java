package jp.co.tellelio.android.timelapse;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Properties;
import java.util.stream.Stream;

import jp.co.tellelio.android.timelapse.inAppBilling.util.BillingHelper;
import server.LocalServer;

/**
 * Starts the app in Robolectric from its launcher activity with the local server and the billing
 * stand-in, follows the start flow (first boot: start guide and Skip; splash; billing query) to the
 * main screen and saves a PNG of each screen reached under the build folder's screens/
 * (target/screens/; or -Dscreens.dir).
 * Run: main() (the pom's exec "start"); not a test of the suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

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
        Path sample = Paths.get(System.getProperty("server.data", "src/test/resources/server"));
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(sample.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        HttpServer server = LocalServer.start(0, data.toFile());
        try {
            Application app = RuntimeEnvironment.getApplication();
            pointAtServer(app, "http://127.0.0.1:" + server.getAddress().getPort());
            bindBillingStandIn(app);
            addCamera();

            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity splash = open(launcher);
            Intent next = shadowOf(app).getNextStartedActivity();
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
            assertTrue("the splash went on", next != null);
            Activity main = open(next);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            save(main, "3_main");
            System.out.println("reached " + main.getClass().getSimpleName());
        } finally {
            server.stop(0);
        }
    }

    /** Plays the splash (the host prepares the video), lets the billing query answer and waits. */
    private static Intent playSplash(SplashActivity splash) throws Exception {
        VideoView video = splash.videoView;
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("products: " + splash.products.keySet());
        save(splash, "2_splash");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return shadowOf(splash.getApplication()).getNextStartedActivity();
    }

    /** The app's base URL settings, pointed at the local server. */
    static void pointAtServer(Application app, String base) {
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
        info.orientation = 90;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, info);
    }

    /** The host's part: binding of the billing action to the billing stand-in. */
    public static LocalBillingService bindBillingStandIn(Application app) {
        LocalBillingService service = new LocalBillingService();
        Intent intent = new Intent(BillingHelper.BIND_ACTION).setPackage(BillingHelper.BIND_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(BillingHelper.BIND_PACKAGE, "InAppBillingService"), service);
        return service;
    }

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
        try (InputStream in = StartApp.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        File build = new File(config.getProperty("android_resource_apk")).getParentFile();
        File dir = new File(System.getProperty("screens.dir", new File(build, "screens").getPath()));
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + new File(dir, name + ".png"));
    }
}
