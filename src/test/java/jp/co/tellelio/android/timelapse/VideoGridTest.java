/*
 * Drives the video grid screen and its import flow under Robolectric, using real MP4 files in the
 * app's save folder. Each test clears that folder and writes clips with chosen modification times.
 * It then opens the grid and taps cells or popup menu entries through the cell and menu helpers,
 * which lay the grid out first. Results are read from started intents, the grid's videoItems list
 * and the visibility of its empty-state layer. The import test also drives ImportActivity with a
 * stubbed media duration and measures the trimmed output with ffprobe.
 */
package jp.co.tellelio.android.timelapse;

import static jp.co.tellelio.android.timelapse.VerifyTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;

@RunWith(RobolectricTestRunner.class)
public class VideoGridTest {

    private Application app;
    private File saveDir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        saveDir = new File(SettingsActivity.getSaveFolder(app));
        saveDir.mkdirs();
        // Empties the save folder so every test starts from a grid whose only entry is the import
        // cell at position 0.
        for (File old : saveDir.listFiles()) old.delete();
    }

    private File video(String name, long modified) throws Exception {
        File file = mp4(new File(saveDir, name));
        // The grid's order is checked by modification time, so a failed setLastModified must fail
        // the test rather than leave the clips in the order they were written.
        assertTrue(file.setLastModified(modified));
        return file;
    }

    private static VideoGridActivity open() {
        // setup() takes the activity through create, start and resume, and window focus is
        // reported as gained; the shared idle helper then runs before the caller reads the grid.
        VideoGridActivity a = Robolectric.buildActivity(VideoGridActivity.class).setup().windowFocusChanged(true).get();
        idle();
        return a;
    }

    /** The view with id in the grid cell at position; the cell itself for id 0. */
    private static View cell(VideoGridActivity a, int position, int id) {
        RecyclerView grid = a.findViewById(R.id.my_recycler_view);
        // RecyclerView creates view holders only during layout, so the grid is measured and laid
        // out at a fixed 480 by 2000 first; a position that does not fit leaves
        // findViewHolderForAdapterPosition null, and the next line throws.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 2000);
        View item = grid.findViewHolderForAdapterPosition(position).itemView;
        return id == 0 ? item : item.findViewById(id);
    }

    private static void menu(VideoGridActivity a, int position, int itemId) {
        cell(a, position, R.id.item_menu).performClick();
        // Clicking the cell's menu view shows a PopupMenu; its listener is called directly with
        // the chosen item instead of tapping the menu on screen.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    @Test
    public void listsVideosNewestFirstAndATapOpensVerify() throws Exception {
        File old = video("EasyLapse_20240101_000000.mp4", 1_000_000_000_000L);
        File newest = video("EasyLapse_20240301_000000.mp4", 1_200_000_000_000L);
        video("EasyLapse_20240201_000000.mp4", 1_100_000_000_000L);
        VideoGridActivity a = open();
        // Three clips give four entries because position 0 is the import cell, so the newest clip
        // is at 1 and the oldest at 3.
        assertEquals(4, a.videoItems.size());
        assertEquals(newest.getPath(), a.videoItems.get(1).path);
        assertEquals(old.getPath(), a.videoItems.get(3).path);
        assertEquals(View.GONE, a.findViewById(R.id.unconnectedLayer).getVisibility());

        cell(a, 1, R.id.imageView).performClick();
        ShadowActivity.IntentForResult verify = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(VerifyActivity.class.getName(), verify.intent.getComponent().getClassName());
        // The tapped cell is position 1, so VerifyActivity must receive the newest clip's path.
        assertEquals(9000, verify.requestCode);
        assertEquals(202, verify.intent.getIntExtra("from", 0));
        assertEquals(newest.getPath(), verify.intent.getStringExtra("filename"));
    }

    @Test
    public void menuSharesExportsGifAndDeletesAfterConfirmation() throws Exception {
        File first = video("EasyLapse_20240101_000000.mp4", 1_000_000_000_000L);
        // Registers DeviceProvider under the media authority so the delete step's media removal
        // lands there and can be read back from DeviceProvider.deleted.
        Robolectric.setupContentProvider(DeviceProvider.class, "media");
        VideoGridActivity a = open();

        menu(a, 1, R.id.gird_item_menu_03);
        // Menu entry 03 shares the clip: the started intent's stream is the clip's own file URI.
        assertEquals(Uri.fromFile(first), stream(shadowOf(a).getNextStartedActivity()));

        menu(a, 1, R.id.gird_item_menu_04);
        // GIF export runs behind the progress layer, so the test waits until that layer is hidden
        // before it looks for the started activity.
        waitFor(() -> a.findViewById(R.id.progressBarLayer).getVisibility() == View.GONE);
        ShadowActivity.IntentForResult gif = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(9002, gif.requestCode);
        assertGif(stream(gif.intent));

        menu(a, 1, R.id.gird_item_menu_02);
        // Delete asks first, so the file survives until the confirm helper accepts the dialog.
        assertTrue(first.exists());
        confirm();
        assertFalse(first.exists());
        assertEquals(first.getPath(), DeviceProvider.deleted.get(0));
        // Only the import cell is left, and the empty-state layer shows again.
        assertEquals(1, a.videoItems.size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.unconnectedLayer).getVisibility());
    }

    @Test
    public void unpaidUsersGetThePurchaseDialogForImportAndPaidOnesAddMusic() throws Exception {
        video("EasyLapse_20240101_000000.mp4", 1_000_000_000_000L);
        VideoGridActivity a = open();
        // An unpaid user tapping the import cell gets a dialog with the purchase button, and no
        // picker is started.
        cell(a, 0, 0).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.button_purchase));
        assertNull(shadowOf(a).getNextStartedActivity());

        paid(app);
        // A fresh activity is opened after paid(app) so that it reads the paid state from the
        // start.
        VideoGridActivity p = open();
        menu(p, 1, R.id.gird_item_menu_01);
        Intent music = shadowOf(p).getNextStartedActivity();
        assertEquals(AddMusicActivity.class.getName(), music.getComponent().getClassName());
        assertEquals(p.videoItems.get(1).path, music.getStringExtra("filename"));
    }

    /** A document as the system picker gives it, from a documents provider of that authority. */
    private Uri document(String authority, String id) {
        ProviderInfo info = new ProviderInfo();
        // The provider must be known to the package manager and answer the documents provider
        // action, or DocumentsContract does not treat the built URI as a document URI.
        info.authority = info.name = authority;
        info.packageName = app.getPackageName();
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(info.packageName, authority),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        return DocumentsContract.buildDocumentUri(authority, id);
    }

    private static void pick(VideoGridActivity grid, Uri uri) {
        cell(grid, 0, 0).performClick();
        // The pick request started by the tap is answered with RESULT_OK and the given URI, as the
        // system picker would answer it.
        shadowOf(grid).receiveResult(shadowOf(grid).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(uri));
    }

    @Test
    public void pickedDocumentsWithNoPathAreLeftAndDriveOnesAreCopied() throws Exception {
        paid(app);
        VideoGridActivity grid = open();
        // An SD card file with no SD card files folder, and a download with a non-numeric id.
        pick(grid, document("com.android.externalstorage.documents", "1234-5678:DCIM/a.mp4"));
        pick(grid, document("com.android.providers.downloads.documents", "msf:12"));
        // Neither of the two documents resolves to a readable file, so neither one starts the
        // import step.
        assertNull(shadowOf(grid).getNextStartedActivityForResult());

        Uri drive = document("com.google.android.apps.docs.storage", "doc=1");
        boolean[] closed = {false};
        // The drive document has no file path; its 100 bytes come from this stream, whose close is
        // recorded so the test can check that the copy closes its input.
        shadowOf(app.getContentResolver()).registerInputStream(drive, new ByteArrayInputStream(new byte[100]) {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        pick(grid, drive);
        // Copying runs off the main thread, so the test polls until a request for result has been
        // started.
        waitFor(() -> shadowOf(grid).peekNextStartedActivityForResult() != null);
        // The import request's data is the path of the copy, which must hold all 100 bytes.
        assertEquals(100, new File(shadowOf(grid).getNextStartedActivityForResult().intent.getDataString()).length());
        assertTrue(closed[0]);
    }

    private static void drag(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // One horizontal drag at y 10: down at from, a move to to after 50 ms, and up at to after
        // 100 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 10, 0));
    }

    private static double seconds(File file) throws Exception {
        // Asks ffprobe, which must be installed where the tests run, for the container duration
        // printed as a bare number of seconds; if ffprobe prints nothing, readLine returns null
        // and the call throws.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                file.getPath()).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            return Double.parseDouble(r.readLine().trim());
        }
    }

    @Test
    public void paidImportTrimsThePickedVideoIntoANewFirstItem() throws Exception {
        paid(app);
        // The name holds a space and a '#', so the path has to come back intact through the file
        // URI handed to the grid.
        File picked = mp4(new File(app.getCacheDir(), "party #2.mp4"));
        VideoGridActivity grid = open();
        // The grid is empty before the import, so the empty-state layer is visible.
        assertEquals(View.VISIBLE, grid.findViewById(R.id.unconnectedLayer).getVisibility());

        cell(grid, 0, 0).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(grid).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(grid).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult importing = shadowOf(grid).getNextStartedActivityForResult();
        assertEquals(9005, importing.requestCode);

        ImportActivity a = Robolectric.buildActivity(ImportActivity.class, importing.intent).setup().get();
        // Every media source now reports a 4000 ms duration; the player is prepared with that
        // duration and handed to the video view's prepared listener, as starting playback would
        // do.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(picked.getPath());
        player.prepare();
        shadowOf(a.videoView).getOnPreparedListener().onPrepared(player);
        View timeline = a.findViewById(R.id.timeline);
        int width = timeline.getWidth();
        assertTrue(width > 0);
        // With 4000 ms across the timeline, moving the left handle from 0 to a quarter of the
        // width and the right handle from the full width to three quarters gives trim points near
        // 1000 and 3000 ms, within 50 ms.
        drag(timeline, 0, width / 4f);
        drag(timeline, width, width * 3 / 4f);
        assertEquals(1000, a.trimStart, 50);
        assertEquals(3000, a.trimEnd, 50);

        a.findViewById(R.id.button_import).performClick();
        confirm();
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Exactly one new clip named in the app's date-time pattern must appear in the save
        // folder.
        File[] made = saveDir.listFiles((dir, name) -> name.matches("EasyLapse_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(1, made.length);
        double length = seconds(made[0]);
        // The kept span is 2000 ms; the check accepts any length from 1.4 to 2.8 seconds rather
        // than an exact one.
        assertTrue("trimmed to " + length, length > 1.4 && length < 2.8);

        // Handing RESULT_OK back to the grid for the import request reloads it, and the new clip
        // becomes the first video after the import cell.
        shadowOf(grid).receiveResult(importing.intent, Activity.RESULT_OK, null);
        assertEquals(made[0].getPath(), grid.videoItems.get(1).path);
        assertEquals(View.GONE, grid.findViewById(R.id.unconnectedLayer).getVisibility());
    }
}
