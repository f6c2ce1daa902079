/*
 * Drives the timelapse app's main flows under Robolectric against a local HTTP server that answers
 * the app's API and remote config calls. It covers launcher start-up, the config and registration
 * calls, frames recorded from a shadow camera, the on and off timers, camera effects, the exit,
 * interstitial, version-up, rate and pro prompts, and push notifications. Tests write config.json
 * with config(), open MainActivity, then read preferences, dialogs, started intents and the
 * server's users.txt and tokens.txt. Config arrives asynchronously, so tests wait on the
 * welcome_site preference it stores and clear that preference before reopening.
 */
package jp.co.tellelio.android.timelapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.co.tellelio.android.timelapse.dialog.LicenseManager;
import jp.co.tellelio.android.timelapse.fcm.AppFirebaseMessagingService;
import jp.co.tellelio.android.timelapse.inAppBilling.BillingActivity;
import jp.co.tellelio.android.timelapse.util.Preferences;
import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jp.co.tellelio.android.timelapse.camera") // frames timed on the looper's clock
public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File data;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        data = tmp.newFolder("server");
        server = LocalServer.start(0, data);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("api_base_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api").apply();
        System.setProperty("remote_config_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/remote_config");
        // Marks the first boot as done before any activity opens.
        Preferences.putBoolean(app, "first_boot", false);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Registers one back-facing camera at id 0, rotated 90 degrees, for the activity to open.
        ShadowCamera.addCameraInfo(0, info);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The server's config in the shape ConfigResponseHandler reads. */
    private void config(int versionCode, String launchNetwork, String interstitialNetwork) throws Exception {
        // The invitation expires in 2099 and stays valid, while the serial expired in 2000. The
        // verify networks are always admob. version_code is what the version-up check compares:
        // 203 gives no prompt and 204 the dialog. The sale flag string 1,0 is read back as two
        // flags, the first true.
        String json = "{\"invitation\":[{\"code\":\"INVITE-1\",\"expire\":\"2099/12/31 23:59\"}],"
                + "\"serial\":[{\"code\":\"SERIAL-1\",\"expire\":\"2000/01/01 00:00\"}],"
                + "\"use_ad_network\":" + networks(launchNetwork) + ","
                + "\"use_ad_network_verify\":" + networks("admob") + ","
                + "\"use_ad_network_interstitial\":" + networks(interstitialNetwork) + ","
                + "\"use_ad_network_interstitial_verify\":" + networks("admob") + ","
                + "\"app_version\":{\"version_code\":" + versionCode + ",\"version_code2\":1,\"version_code_pro\":3,"
                + "\"version_code_lite\":4,\"update\":\"2024/05/01\"},"
                + "\"welcome_site\":{\"url\":\"http://127.0.0.1:9/welcome/\"},"
                + "\"sale\":{\"flag\":\"1,0\"},"
                + "\"supporters\":{\"url\":\"http://127.0.0.1:9/supporters/\"}}";
        Files.write(new File(data, "config.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private static String networks(String name) {
        // The same network name for both the default and the Japan locale key.
        return "{\"local_default\":\"" + name + "\",\"local_japan\":\"" + name + "\"}";
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // A 10 s deadline on the monotonic nanoTime clock. Each round idles the main looper before
        // checking, then sleeps 20 ms so background threads can progress.
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    private MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class))
                .setup().get();
        // Runs whatever setup posted to the main looper before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private MainActivity openMainWithConfig() throws Exception {
        MainActivity main = openMain();
        // welcome_site is stored from a fetched config, so its presence shows the config has been
        // handled.
        waitFor("config", () -> Preferences.getString(app, "welcome_site", null) != null);
        return main;
    }

    private String read(String name) {
        try {
            File file = new File(data, name);
            // An absent file reads as empty, so waitFor can poll before the server has written
            // anything.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown and then dismissed counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startReachesMainScreenWithPreviewAndStoresServerConfig() throws Exception {
        config(203, "none", "none");
        Files.write(new File(data, "remote_config.json").toPath(), "{\"launch_ad_interval\":\"300\"}".getBytes(StandardCharsets.UTF_8));
        StartApp.bindBillingStandIn(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = (SplashActivity) StartApp.open(launcher);
        // Sends the splash's video view a prepared event by hand; five simulated seconds then let
        // the splash move on to MainActivity.
        shadowOf(splash.videoView).getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = (MainActivity) StartApp.open(next);

        ShadowCamera camera = shadowOf(main.camera);
        assertTrue(camera.isPreviewing());
        // A 640-wide preview size is chosen, and the matching 480P resolution flag is stored true
        // with 720P false.
        assertEquals(640, main.camera.getParameters().getPreviewSize().width);
        assertTrue(Preferences.getBoolean(app, "resolution_480P", false));
        assertFalse(Preferences.getBoolean(app, "resolution_720P", true));

        waitFor("config", () -> Preferences.getString(app, "supporters_site", null) != null);
        assertEquals("INVITE-1", Preferences.getString(app, "invitation_code_0", null));
        // Expired codes are stored too: serial_expire_0 keeps the 2000 date.
        assertEquals("2000/01/01 00:00", Preferences.getString(app, "serial_expire_0", null));
        assertEquals(203, Preferences.getInt(app, "app_version_code", 0));
        assertEquals(2, Preferences.getInt(app, "sale_flag_count", 0));
        assertTrue(Preferences.getBoolean(app, "sale_flag_0", false));
        assertEquals("none", Preferences.getString(app, "use_ad_network_interstitial_local_default", null));
        // The remote config gives the interval as the string 300; it is stored as the int 300.
        waitFor("remote config", () -> Preferences.getInt(app, "launch_ad_interval", 0) == 300);
        // start-up went on: the user and the push token were registered
        waitFor("registrations", () -> !read("users.txt").isEmpty() && !read("tokens.txt").isEmpty());
        String userId = Preferences.getString(app, "user_id", null);
        // Each line the server writes starts with the user id; in users.txt a tab and 203 follow.
        assertTrue(read("users.txt").startsWith(userId + "\t203"));
        assertTrue(read("tokens.txt").startsWith(userId + "\t"));
        assertNull("no prompt", latestDialog());
    }

    @Test
    public void failedConfigFetchStillGoesOn() throws Exception {
        openMain();
        waitFor("token registration", () -> !read("tokens.txt").isEmpty());
        // No config.json exists, so the fetch fails; registration still runs and app_version_code
        // stays at its default of 0.
        assertEquals(0, Preferences.getInt(app, "app_version_code", 0));
    }

    @Test
    public void registrationErrorAnswersErrorCodeAndMessage() throws Exception {
        MainActivity main = openMain();
        String[] body = new String[1];
        // A null token reaches the server, which answers with a JSON body holding error_code E002
        // and the message token is missing.
        main.userUpdater.registerToken(null, result -> body[0] = result);
        waitFor("error", () -> body[0] != null);
        JSONObject error = new JSONObject(body[0]);
        assertEquals("E002", error.getString("error_code"));
        assertEquals("token is missing", error.getString("message"));
    }

    @Test
    public void recordSavesJpegFramesAndSecondTapOpensPreview() throws Exception {
        Preferences.putBoolean(app, app.getString(R.string.key_shutter_sound), true);
        MainActivity main = openMain();
        ((SeekBar) main.findViewById(R.id.intervalSeekBar)).setProgress(0); // 1 s
        // A blank 640x480 frame at 12 bits per pixel: 640 × 480 × 3 / 2 = 460800 bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        shadowOf(main.camera).invokePreviewCallback(frame); // previewing: not saved
        main.findViewById(R.id.button_rec).performClick();
        assertEquals(app.getString(R.string.main_stop), text(main, R.id.button_rec));
        for (int i = 0; i < 30; i++) {
            shadowOf(main.camera).invokePreviewCallback(frame);
            // within the interval: skipped
            shadowOf(main.camera).invokePreviewCallback(frame);
            // In each round the first frame is saved and the second falls inside the 1 s interval
            // and is skipped; 1001 ms on the looper clock then puts the next frame past the
            // interval.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressLayer).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.dummyProgressLayer).getVisibility());
        // 30 rounds give 30 saved frames and 30 shutter sounds.
        assertEquals(app.getString(R.string.main_frames_format, 30), text(main, R.id.frameCountText));
        assertEquals("a shutter sound per frame", 30, shadowOf(main.soundPool).getResourcePlaybacks(R.raw.decision8).size());
        assertEquals("fps frames make a second", "00:00:01", text(main, R.id.elapsedText));
        File folder = new File(SettingsActivity.getCacheFolder(app));
        // Frames are named EL plus a six-digit index from 000000, so the thirtieth is
        // EL000029.jpg; it starts with the JPEG marker bytes FF D8.
        assertEquals(30, folder.list((dir, name) -> name.matches("EL\\d{6}\\.jpg")).length);
        try (FileInputStream in = new FileInputStream(new File(folder, "EL000029.jpg"))) {
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }

        // The second tap stops recording and opens PreviewActivity, and the progress layer hides.
        main.findViewById(R.id.button_rec).performClick();
        assertEquals(PreviewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.main_rec), text(main, R.id.button_rec));
        assertEquals(View.GONE, main.findViewById(R.id.progressLayer).getVisibility());
    }

    @Test
    public void onTimerStartsRecordingAfterItsDelay() throws Exception {
        Preferences.putBoolean(app, app.getString(R.string.key_use_ontimer), true);
        Preferences.putString(app, app.getString(R.string.key_capture_setting_ontimer), "2 s");
        MainActivity main = openMain();
        main.findViewById(R.id.button_rec).performClick(); // counts down the default; a tap cancels
        assertEquals(View.VISIBLE, main.findViewById(R.id.onTimerText).getVisibility());
        main.findViewById(R.id.button_rec).performClick();
        // The same setting in hh:mm:ss form gives a 1 s countdown, during which the button still
        // reads main_rec.
        Preferences.putString(app, app.getString(R.string.key_capture_setting_ontimer), "00:00:01");
        main.findViewById(R.id.button_rec).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.onTimerText).getVisibility());
        assertEquals(app.getString(R.string.main_rec), text(main, R.id.button_rec));
        // When the countdown ends, recording starts by itself and the countdown text hides.
        waitFor("on-timer", () -> text(main, R.id.button_rec).equals(app.getString(R.string.main_stop)));
        assertEquals(View.GONE, main.findViewById(R.id.onTimerText).getVisibility());
    }

    @Test
    public void offTimerStopsRecordingForAPaidUserOnly() throws Exception {
        config(203, "none", "none");
        Preferences.putBoolean(app, app.getString(R.string.key_use_offtimer), true);
        Preferences.putString(app, app.getString(R.string.key_capture_setting_offtimer), "00:00:01");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitFor("config", () -> Preferences.getString(app, "welcome_site", null) != null);
        main.findViewById(R.id.button_rec).performClick();
        // Real time, not the looper clock, is slept past the 1 s off-timer; an unpaid user keeps
        // recording.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no off-timer unpaid", app.getString(R.string.main_stop), text(main, R.id.button_rec));
        main.findViewById(R.id.button_rec).performClick();

        // an invitation code from the server's config, entered in Settings; the main screen comes back
        assertEquals(LicenseManager.LicenseType.TRIAL, new LicenseManager(app).validateCode("INVITE-1"));
        // Cycles the lifecycle as a return to the main screen would, then feeds one preview frame
        // before and one after the tap.
        controller.pause().stop().restart().resume();
        shadowOf(main.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        main.findViewById(R.id.button_rec).performClick();
        shadowOf(main.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        waitFor("off-timer", () -> text(main, R.id.button_rec).equals(app.getString(R.string.main_rec)));
        Intent started;
        // Other activities may have been started along the way, so started intents are drained
        // until PreviewActivity shows up or none are left.
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (started != null && !started.getComponent().getClassName().equals(PreviewActivity.class.getName()));
        assertTrue(started != null);
    }

    @Test
    public void pickingColourEffectAndWhiteBalanceSetsThemOnTheCamera() {
        MainActivity main = openMain();
        main.findViewById(R.id.button_function).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.functionSelectLayer).getVisibility());
        // List positions 4 and 5 set sepia and cloudy daylight on the camera parameters, and the
        // chosen indexes are kept in fxIndex and wbIndex.
        main.fxList.performItemClick(null, 4, 4);
        main.wbList.performItemClick(null, 5, 5);
        assertEquals(Camera.Parameters.EFFECT_SEPIA, main.camera.getParameters().getColorEffect());
        assertEquals(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT, main.camera.getParameters().getWhiteBalance());
        assertEquals(4, main.fxIndex);
        assertEquals(5, main.wbIndex);
    }

    @Test
    public void backShowsExitDialogWhoseOkFinishes() throws Exception {
        config(203, "none", "none");
        MainActivity main = openMainWithConfig();
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) latestDialog();
        // With no interstitial network, Back only shows the exit dialog; the activity keeps
        // running until OK.
        assertEquals(app.getString(R.string.main_exit_message), message(dialog));
        assertFalse(main.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void unpaidUserLeavingWithBackSeesTheInterstitialThenFinishes() throws Exception {
        config(203, "none", "admob");
        MainActivity main = openMainWithConfig();
        // With admob as the interstitial network the exit dialog is skipped: backPressed is set
        // and the activity finishes.
        main.onBackPressed();
        assertTrue(main.backPressed);
        assertNull("no exit dialog", latestDialog());
        assertTrue(main.isFinishing());
    }

    @Test
    public void goodAdLaunchAdIsShownAtMostEveryLaunchAdInterval() throws Exception {
        config(203, "goodad", "none");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("goodad_server_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/ad").apply();
        openMainWithConfig();
        // The first open shows the goodad launch ad and stores its time; a second open inside the
        // launch_ad_interval leaves that time unchanged.
        long first = PreferenceManager.getDefaultSharedPreferences(app).getLong("launch_ad_time", 0);
        assertTrue(first > 0);
        // Cleared so the next openMainWithConfig waits for a fresh config fetch instead of
        // returning at once.
        Preferences.putString(app, "welcome_site", null);
        openMainWithConfig();
        assertEquals(first, PreferenceManager.getDefaultSharedPreferences(app).getLong("launch_ad_time", 0));
    }

    @Test
    public void versionUpDialogShowsOnlyForANewerVersion() throws Exception {
        config(204, "none", "none");
        openMainWithConfig();
        // The version dialog appears only after the config arrives, so the test waits for it.
        waitFor("dialog", () -> latestDialog() != null);
        assertEquals(app.getString(R.string.version_up_message), message(latestDialog()));
        shadowOf(app).checkActivities(true); // nothing handles market: links
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Starting the store link fails with no handler, yet the dialog is gone after the click.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(latestDialog());
    }

    @Test
    public void rateDialogShowsOnTheSeventhLaunchAfterThreeDays() throws Exception {
        config(203, "none", "none");
        // Five launches already counted, and a first launch 4 days ago (4 × 24 × 3600 × 1000 ms),
        // past the three-day mark.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("launch_count", 5)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).apply();
        openMainWithConfig();
        // This open is the sixth launch, still short of seven, so no prompt.
        assertNull("sixth launch", latestDialog());
        Preferences.putString(app, "welcome_site", null);
        openMainWithConfig();
        Dialog rate = latestDialog();
        assertEquals(app.getString(R.string.rate_message), message(rate));
        ((AlertDialog) rate).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button sets dontshowagain, so the third open shows nothing.
        assertTrue(Preferences.getBoolean(app, "dontshowagain", false));
        // Clears the remembered latest dialog so the next check sees only dialogs from the new
        // open.
        ShadowDialog.reset();
        Preferences.putString(app, "welcome_site", null);
        openMainWithConfig();
        assertNull("not again", latestDialog());
    }

    @Test
    public void rateWithNoStoreAppStillSavesTheRatingAndCloses() throws Exception {
        config(203, "none", "none");
        // Six launches counted, so this open is the seventh and shows the rate dialog at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("launch_count", 6)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).apply();
        openMainWithConfig();
        Dialog rate = latestDialog();
        shadowOf(app).checkActivities(true); // nothing handles market: links
        ((AlertDialog) rate).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rate.isShowing());
        // The rating is recorded in rate_version even though no store app could open.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getInt("rate_version", 0) > 0);
    }

    @Test
    public void pushMessagePostsNotificationThatOpensMain() {
        AppFirebaseMessagingService service = Robolectric.setupService(AppFirebaseMessagingService.class);
        Bundle message = new Bundle();
        message.putString("from", "sender");
        message.putString("title", "New guide");
        message.putString("body", "See what is new");
        // A data message with title and body in its bundle; the service posts notification id 0,
        // whose tap opens MainActivity.
        service.onMessageReceived(new RemoteMessage(message));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("New guide", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("See what is new", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void backAfterFiveUnpaidLaunchesOffersProThenFinishResetsTheCount() throws Exception {
        config(203, "none", "none");
        // Four unpaid launches counted; this open raises it to 5, the point at which Back offers
        // the pro version.
        Preferences.putInt(app, "proversion_launch_count_main", 4);
        MainActivity main = openMainWithConfig();
        assertEquals(5, Preferences.getInt(app, "proversion_launch_count_main", 0));
        // Back is sent as raw key events through dispatchKeyEvent rather than onBackPressed.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog prompt = (AlertDialog) latestDialog();
        assertEquals(app.getString(R.string.main_pro_message), message(prompt));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BillingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Choosing pro opens BillingActivity and keeps the main screen open.
        assertFalse(main.isFinishing());

        main.onBackPressed();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining on the exit dialog finishes the activity and resets the count to 0.
        assertEquals(0, Preferences.getInt(app, "proversion_launch_count_main", -1));
        assertTrue(main.isFinishing());

        // The next launch counts from 1 again: Back asks only whether to exit.
        Preferences.putString(app, "welcome_site", null);
        openMainWithConfig().onBackPressed();
        assertEquals(app.getString(R.string.main_exit_message), message(latestDialog()));
    }
}
