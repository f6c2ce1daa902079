/*
 * Tests the screen that plays a made video and lets it be retried, saved, shared, or handled from
 * the video list. Each test builds the activity directly with a from code, a filename and position
 * 2, against a fresh 4 s ffmpeg clip in the temp folder, after the save folder has been emptied.
 * Helpers idle the main looper, poll for background work with real sleeps, take the attached file
 * out of a send or chooser intent, and check a GIF by its header. A ContentProvider subclass
 * answers version queries and records media inserts and deletes in static lists that outlive a
 * single test.
 */
package jp.co.tellelio.android.timelapse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VerifyTest {

    private Application app;
    private File saveDir;
    private File clip;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        saveDir = new File(SettingsActivity.getSaveFolder(app));
        saveDir.mkdirs();
        // The save folder is fixed once per JVM, so files of earlier tests are still there.
        for (File old : saveDir.listFiles()) old.delete();
        // Saved as EL_rec.mp4 in the temp folder, which the tests open by short name with from
        // code 201.
        clip = mp4(new File(SettingsActivity.getTempFolder(app), "EL_rec.mp4"));
    }

    /** A 4 s clip, a key frame each 0.5 s. */
    static File mp4(File file) throws Exception {
        // At 10 fps, -g 5 puts a key frame every 5 frames, and -t 4 gives 40 frames.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-t", "4", "-g", "5", "-pix_fmt", "yuv420p", "-c:v", "mpeg4", file.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return file;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // Fails with "timed out" after 60 s of real time, checking the deadline before each idle.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    static Uri stream(Intent intent) {
        // A chooser wraps the real send intent, which carries the stream extra.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    static void assertGif(Uri uri) throws Exception {
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(uri.getPath())) {
            // The read must return all 4 header bytes.
            assertEquals(4, in.read(head));
        }
        assertEquals("GIF8", new String(head, "US-ASCII"));
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void paid(Context app) {
        // commit writes synchronously, so an activity opened next already reads pro_version as
        // true.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pro_version", true).commit();
    }

    /** Stands in for the device's providers: Messenger's protocol versions; media store inserts and deletes are noted. */
    public static final class DeviceProvider extends ContentProvider {
        /**
         * Static and never cleared here, so entries build up across tests in the same JVM.
         */
        static final List<String> deleted = new ArrayList<>();
        /**
         * Also static; the test that checks it clears it before use.
         */
        static final List<Uri> inserted = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { inserted.add(u); return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        /**
         * Records only the first selection argument, so a delete without arguments would throw.
         */
        @Override public int delete(Uri u, String s, String[] a) { deleted.add(a[0]); return 1; }

        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Every query returns the same one-row version cursor, whatever the URI or projection.
            MatrixCursor versions = new MatrixCursor(new String[] {"version"});
            versions.addRow(new Object[] {20150314});
            return versions;
        }
    }

    /**
     * Position 2 is what the result intents must carry back.
     */
    private VerifyActivity open(int from, String filename) {
        Intent intent = new Intent(app, VerifyActivity.class).putExtra("from", from).putExtra("filename", filename)
                .putExtra("position", 2);
        return Robolectric.buildActivity(VerifyActivity.class, intent).setup().get();
    }

    private static int shown(VerifyActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void eachCallerOpensItsVideoAndItPlays() throws Exception {
        File saved = mp4(new File(saveDir, "EasyLapse_20240101_000000.mp4"));
        // The recording is opened by short name (201) and by full path (200), and a saved video by
        // path (202); the first two must both resolve to the clip.
        String[] names = {clip.getName(), clip.getPath(), saved.getPath()};
        int[] froms = {201, 200, 202};
        for (int i = 0; i < 3; i++) {
            VerifyActivity a = open(froms[i], names[i]);
            ShadowVideoView video = shadowOf(a.videoView);
            assertEquals(Uri.fromFile(i < 2 ? clip : saved).toString(), video.getVideoURIString());
            video.getOnPreparedListener().onPrepared(null);
            assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
            assertTrue(a.playing);
            // Only from code 202 hides the verify buttons and shows the share layer and the menu
            // button.
            boolean share = froms[i] == 202;
            assertEquals(share ? View.GONE : View.VISIBLE, shown(a, R.id.verifyButtonLayer));
            assertEquals(share ? View.VISIBLE : View.INVISIBLE, shown(a, R.id.socialButtonLayer));
            assertEquals(share ? View.VISIBLE : View.GONE, shown(a, R.id.button_menu));
        }
    }

    @Test
    public void retryDeletesTheRecordingAndReturns100() {
        VerifyActivity a = open(201, clip.getName());
        a.findViewById(R.id.button_retry).performClick();
        assertFalse(clip.exists());
        // Retry removes the recording and finishes with result code 100.
        assertEquals(100, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void saveConfirmsThenEachShareSendsTheSavedFile() throws Exception {
        String[] packages = {"com.facebook.katana", "com.instagram.android", "com.google.android.youtube",
                "com.google.android.apps.plus"};
        // Each package gets a resolvable video/mp4 send activity, so its share button is enabled.
        for (String pkg : packages) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".Share";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_SEND).setType("video/mp4"), info);
        }
        // A cached JPEG that must be gone once the save is confirmed.
        File cached = new File(SettingsActivity.getCacheFolder(app), "EL000001.jpg");
        Files.write(cached.toPath(), new byte[] {1});
        byte[] recorded = Files.readAllBytes(clip.toPath());
        VerifyActivity a = open(201, clip.getName());

        a.findViewById(R.id.button_save).performClick();
        // Save moves the recording: one timestamp-named copy with the same bytes, while the temp
        // clip is gone and the copy is sent to the media scanner.
        File[] saved = saveDir.listFiles((dir, name) -> name.matches("EasyLapse_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(1, saved.length);
        assertArrayEquals(recorded, Files.readAllBytes(saved[0].toPath()));
        assertFalse(clip.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        assertEquals(View.GONE, shown(a, R.id.progressBarLayer));
        assertEquals(View.VISIBLE, shown(a, R.id.dialogLayer));
        String message = ((TextView) a.findViewById(R.id.dialogMessage)).getText().toString();
        assertTrue(message.startsWith(a.getString(R.string.confirmation_saved)));

        a.findViewById(R.id.dialogOk).performClick();
        idle();
        assertEquals(View.GONE, shown(a, R.id.dialogLayer));
        assertEquals(View.VISIBLE, shown(a, R.id.socialButtonLayer));
        assertFalse(cached.exists());
        // Unpaid: one banner, however often SHARE is entered again.
        a.onActivityResult(3, 0, null);
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.adsBanner)).getChildCount());

        int[] buttons = {R.id.sns_facebook, R.id.sns_instagram, R.id.sns_youtube, R.id.sns_googleplus};
        ShadowActivity shadow = shadowOf(a);
        for (int i = 0; i < buttons.length; i++) {
            assertTrue(a.findViewById(buttons[i]).isEnabled());
            a.findViewById(buttons[i]).performClick();
            // Shares start for result in button order, each aimed at its package and carrying the
            // saved file.
            Intent sent = shadow.getNextStartedActivityForResult().intent;
            assertEquals(packages[i], sent.getComponent().getPackageName());
            assertEquals(Uri.fromFile(saved[0]), stream(sent));
        }

        a.findViewById(R.id.sns_other).performClick();
        // The other-share path makes a GIF in the background, so the test waits until the progress
        // layer hides.
        waitFor(() -> a.findViewById(R.id.progressBarLayer).getVisibility() == View.GONE);
        ShadowActivity.IntentForResult gif = shadow.getNextStartedActivityForResult();
        assertEquals(2, gif.requestCode);
        // The GIF is written beside the video, named after it with .gif added, and started with
        // request code 2.
        assertEquals(new File(saveDir, saved[0].getName() + ".gif").getPath(), stream(gif.intent).getPath());
        assertGif(stream(gif.intent));
    }

    @Test
    public void aSaveWhoseRecordingIsGoneHidesTheProgressAndSaysSo() {
        VerifyActivity a = open(201, clip.getName());
        // The clip is deleted after the activity opened, so the save finds no recording.
        assertTrue(clip.delete());
        a.findViewById(R.id.button_save).performClick();
        assertEquals(View.GONE, shown(a, R.id.progressBarLayer));
        assertEquals(a.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScannedVideoGoesIntoTheVideoCollectionAndAnUnreadableOneIsSkipped() {
        // Registers the provider for the media authority, so MediaStore inserts reach the inserted
        // list.
        Robolectric.setupContentProvider(DeviceProvider.class, "media");
        DeviceProvider.inserted.clear();
        VerifyActivity a = open(201, clip.getName());
        new MediaScanListener(a).onScanCompleted(clip.getPath(), Uri.parse("content://media/external/video/media/7"));
        // A scanned readable video is inserted once into the external video collection.
        assertEquals(Arrays.asList(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI), DeviceProvider.inserted);

        File bad = new File(saveDir, "broken.mp4");
        // Makes MediaMetadataRetriever throw for this path, so the second scan must insert
        // nothing.
        ShadowMediaMetadataRetriever.addException(org.robolectric.shadows.util.DataSource.toDataSource(bad.getPath()),
                new IllegalArgumentException());
        new MediaScanListener(a).onScanCompleted(bad.getPath(), null);
        assertEquals(1, DeviceProvider.inserted.size());
    }

    @Test
    public void messengerGetsTheVideoOrTheStorePage() throws Exception {
        File saved = mp4(new File(saveDir, "EasyLapse_20240101_000000.mp4"));
        VerifyActivity a = open(202, saved.getPath());
        a.findViewById(R.id.messenger_send_button).performClick();
        // Without the com.facebook.orca package installed, the button opens its store page.
        assertEquals("market://details?id=com.facebook.orca", shadowOf(a).getNextStartedActivity().getDataString());

        // The process start creates the manifest's FacebookSdk init provider; its calls to Facebook's servers
        // (app settings) are dropped here.
        com.facebook.FacebookSdk.setExecutor(task -> { });
        // Acquiring the client creates the SDK's init provider, as the start of the process would.
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".FacebookInitProvider").close();
        // A debug build on an emulator, where the SDK takes Messenger's signature on trust.
        ShadowBuild.setBrand("generic");
        // A debuggable app with a generic brand is the case in which the SDK skips the signature
        // check of the installed package.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.facebook.orca";
        shadowOf(app.getPackageManager()).installPackage(messenger);
        // The registered provider answers the SDK's protocol version query with the one-row
        // cursor.
        Robolectric.setupContentProvider(DeviceProvider.class, "com.facebook.orca.provider.MessengerPlatformProvider");
        a.findViewById(R.id.messenger_send_button).performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals("com.facebook.orca", sent.getPackage());
        assertEquals(Uri.fromFile(saved), stream(sent));
        // The sent intent targets the installed package, attaches the saved file, and carries the
        // app id string.
        assertEquals(a.getString(R.string.facebook_app_id), sent.getStringExtra("com.facebook.orca.extra.APPLICATION_ID"));
    }

    private static void menu(VerifyActivity a, int itemId) {
        // Opens the popup, then calls its item listener directly with the chosen menu item.
        a.findViewById(R.id.button_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    @Test
    public void menuItemsGiveTheResultsTheVideoListReads() throws Exception {
        File saved = mp4(new File(saveDir, "EasyLapse_20240101_000000.mp4"));
        VerifyActivity a = open(202, saved.getPath());

        // Unpaid: add music opens the purchase dialog instead of returning.
        menu(a, R.id.gird_item_menu_01);
        // Unpaid, item 01 shows a dialog with a purchase button and keeps the activity open.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.button_purchase));
        assertFalse(a.isFinishing());

        menu(a, R.id.gird_item_menu_03);
        assertEquals(Uri.fromFile(saved), stream(shadowOf(a).getNextStartedActivity()));

        // Item 04 makes a GIF off the main thread, so the test waits for the progress layer to
        // hide.
        menu(a, R.id.gird_item_menu_04);
        waitFor(() -> a.findViewById(R.id.progressBarLayer).getVisibility() == View.GONE);
        assertGif(stream(shadowOf(a).getNextStartedActivityForResult().intent));

        menu(a, R.id.gird_item_menu_02);
        // Item 02 asks first, and after confirmation it returns 101 with position 2.
        confirm();
        assertEquals(101, shadowOf(a).getResultCode());
        assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("position", -1));

        paid(app);
        VerifyActivity p = open(202, saved.getPath());
        menu(p, R.id.gird_item_menu_01);
        // Paid, item 01 returns 100 with position 2 instead of opening the dialog.
        assertEquals(100, shadowOf(p).getResultCode());
        assertEquals(2, shadowOf(p).getResultIntent().getIntExtra("position", -1));
    }

    @Test
    public void unpaidBackShowsTheLoadedInterstitialWhoseCloseFinishes() throws Exception {
        File saved = mp4(new File(saveDir, "EasyLapse_20240101_000000.mp4"));
        VerifyActivity a = open(202, saved.getPath());
        com.google.android.gms.ads.InterstitialAd ad =
                org.robolectric.util.ReflectionHelpers.getField(a, "interstitialAd");
        assertTrue("loaded at start", ad.isLoaded());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Showing the interstitial leaves it no longer loaded, which is how the test sees that
        // back showed it.
        assertFalse("shown", ad.isLoaded());
        // After the ad, back ends with result code 101 and the activity finishing.
        assertEquals(101, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }
}
