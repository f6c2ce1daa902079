package jp.co.tellelio.android.timelapse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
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
        for (File old : saveDir.listFiles()) {
            old.delete();
        }
        clip = mp4(new File(SettingsActivity.getTempFolder(app), "EL_rec.mp4"));
    }

    static File mp4(File file) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-t", "4", "-g", "5", "-pix_fmt", "yuv420p", "-c:v", "mpeg4", file.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return file;
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Uri stream(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        return intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    static void assertGif(Uri uri) throws Exception {
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(uri.getPath())) {
            assertEquals(4, in.read(head));
        }
        assertEquals("GIF8", new String(head, "US-ASCII"));
    }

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
        String[] names = {clip.getName(), clip.getPath(), saved.getPath()};
        int[] froms = {201, 200, 202};
        File[] files = {clip, clip, saved};
        for (int i = 0; i < 3; i++) {
            VerifyActivity a = open(froms[i], names[i]);
            ShadowVideoView video = shadowOf(a.videoView);
            assertEquals(Uri.fromFile(files[i]).toString(), video.getVideoURIString());
            video.getOnPreparedListener().onPrepared(null);
            assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
            assertTrue(a.playing);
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
        assertEquals(100, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void saveConfirmsThenEachShareSendsTheSavedFile() throws Exception {
        String[] packages = {"com.facebook.katana", "com.instagram.android", "com.google.android.youtube",
                "com.google.android.apps.plus"};
        for (String pkg : packages) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".Share";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_SEND).setType("video/mp4"), info);
        }
        File cached = new File(SettingsActivity.getCacheFolder(app), "EL000001.jpg");
        Files.write(cached.toPath(), new byte[] {1});
        byte[] recorded = Files.readAllBytes(clip.toPath());
        VerifyActivity a = open(201, clip.getName());

        a.findViewById(R.id.button_save).performClick();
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
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, shown(a, R.id.dialogLayer));
        assertEquals(View.VISIBLE, shown(a, R.id.socialButtonLayer));
        assertFalse(cached.exists());
        // Unpaid: one banner, however often SHARE is entered again.
        a.onActivityResult(3, 0, null);
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.adsBanner)).getChildCount());

        Uri savedUri = Uri.fromFile(saved[0]);
        int[] buttons = {R.id.sns_facebook, R.id.sns_instagram, R.id.sns_youtube, R.id.sns_googleplus};
        ShadowActivity shadow = shadowOf(a);
        for (int i = 0; i < buttons.length; i++) {
            assertTrue(a.findViewById(buttons[i]).isEnabled());
            a.findViewById(buttons[i]).performClick();
            Intent sent = shadow.getNextStartedActivityForResult().intent;
            assertEquals(packages[i], sent.getComponent().getPackageName());
            assertEquals(savedUri, stream(sent));
        }

        a.findViewById(R.id.sns_other).performClick();
        waitFor(() -> a.findViewById(R.id.progressBarLayer).getVisibility() == View.GONE);
        ShadowActivity.IntentForResult gif = shadow.getNextStartedActivityForResult();
        assertEquals(2, gif.requestCode);
        assertEquals(new File(saveDir, saved[0].getName() + ".gif").getPath(), stream(gif.intent).getPath());
        assertGif(stream(gif.intent));
    }

    private MenuItem menu(VerifyActivity a, int itemId) {
        a.findViewById(R.id.button_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        return item;
    }

    @Test
    public void menuItemsGiveTheResultsTheVideoListReads() throws Exception {
        File saved = mp4(new File(saveDir, "EasyLapse_20240101_000000.mp4"));
        VerifyActivity a = open(202, saved.getPath());

        // Unpaid: add music opens the purchase dialog instead of returning.
        menu(a, R.id.gird_item_menu_01);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.button_purchase));
        assertFalse(a.isFinishing());

        menu(a, R.id.gird_item_menu_03);
        assertEquals(Uri.fromFile(saved), stream(shadowOf(a).getNextStartedActivity()));

        menu(a, R.id.gird_item_menu_04);
        waitFor(() -> a.findViewById(R.id.progressBarLayer).getVisibility() == View.GONE);
        assertGif(stream(shadowOf(a).getNextStartedActivityForResult().intent));

        menu(a, R.id.gird_item_menu_02);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(101, shadowOf(a).getResultCode());
        assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("position", -1));

        // Paid: add music returns 100 with the position.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pro_version", true).commit();
        VerifyActivity paid = open(202, saved.getPath());
        menu(paid, R.id.gird_item_menu_01);
        assertEquals(100, shadowOf(paid).getResultCode());
        assertEquals(2, shadowOf(paid).getResultIntent().getIntExtra("position", -1));
    }

    /** An installed Messenger's protocol versions. */
    public static final class MessengerVersions extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor versions = new MatrixCursor(new String[] {"version"});
            versions.addRow(new Object[] {20150314});
            return versions;
        }
    }

    @Test
    public void messengerGetsTheVideoOrTheStorePage() throws Exception {
        File saved = mp4(new File(saveDir, "EasyLapse_20240101_000000.mp4"));
        VerifyActivity a = open(202, saved.getPath());
        a.findViewById(R.id.messenger_send_button).performClick();
        assertEquals("market://details?id=com.facebook.orca", shadowOf(a).getNextStartedActivity().getDataString());

        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.facebook.orca";
        shadowOf(app.getPackageManager()).installPackage(messenger);
        Robolectric.setupContentProvider(MessengerVersions.class, "com.facebook.orca.provider.MessengerPlatformProvider");
        a.findViewById(R.id.messenger_send_button).performClick();
        Intent sent = shadowOf(a).getNextStartedActivity(); System.out.println("DBG " + sent + " " + a.getContentResolver().query(Uri.parse("content://com.facebook.orca.provider.MessengerPlatformProvider/versions"), null, null, null, null) + " " + com.facebook.messenger.MessengerUtils.hasMessengerInstalled(a));
        assertEquals("com.facebook.orca", sent.getPackage());
        assertEquals(Uri.fromFile(saved), stream(sent));
        assertEquals(a.getString(R.string.facebook_app_id), sent.getStringExtra("com.facebook.orca.extra.APPLICATION_ID"));
    }
}
