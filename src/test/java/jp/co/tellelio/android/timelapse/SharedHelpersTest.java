/*
 * Checks, in Robolectric, the helpers that several screens share. It covers how the save location
 * and folder come from preferences, which files the video grid lists and in what order, when the
 * cache cleaner calls its listener, and how invitation codes and purchase flags set the grid's
 * licence type. Files go in a per-test TemporaryFolder, and settings are written straight into the
 * default SharedPreferences the app reads.
 */
package jp.co.tellelio.android.timelapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.tellelio.android.timelapse.config.Config;
import jp.co.tellelio.android.timelapse.dialog.LicenseManager;
import jp.co.tellelio.android.timelapse.model.VideoItem;
import jp.co.tellelio.android.timelapse.util.AppUtils;

/**
 * The rules the screens rest on: where videos are saved, the order they are listed in, the cache
 * cleaner's callback and the licence test that gates paid features.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Creates an empty file with a fixed modification time; it fails on a name that already
     * exists, so each name is used once.
     */
    private File file(File folder, String name, long lastModified) throws IOException {
        File f = new File(folder, name);
        assertTrue(f.createNewFile());
        assertTrue(f.setLastModified(lastModified));
        return f;
    }

    @Test
    public void onlyTheSaveFoldersVideosAreListedNewestFirst() throws IOException {
        // Nothing set: internal storage, the default movie folder.
        assertEquals(0, SettingsActivity.getSaveLocation(app));
        assertEquals(Config.defaultMovieFolder, SettingsActivity.getSaveFolder(app));

        File folder = tmp.newFolder("movies");
        // Only the folder path preference is set; the save location stays at its default 0,
        // internal storage.
        prefs.edit().putString(app.getString(R.string.key_movie_folder_MEM), folder.getPath()).commit();
        file(folder, "EasyLapse_20200101_000000.mp4", 1000000000000L);
        file(folder, "EasyLapse_20210101_000000.mp4", 1600000000000L);
        file(folder, "EasyLapse_20201231_000000.mp4", 1500000000000L);
        // The jpg and .mp4.gif files have the newest times but must not appear, so the filter goes
        // by full extension, not by age.
        file(folder, "EL000001.jpg", 1700000000000L);
        file(folder, "clip.mp4.gif", 1700000000000L);

        // The video list screen loads the save folder when it starts.
        List<VideoItem> items = grid().videoItems;

        List<String> names = new ArrayList<>();
        for (VideoItem item : items) {
            names.add(item.displayName);
        }
        // Index 0 is the grid's import tile.
        assertEquals(List.of("", "EasyLapse_20210101_000000.mp4", "EasyLapse_20201231_000000.mp4",
                "EasyLapse_20200101_000000.mp4"), names);
        // Items carry absolute paths, so the grid can open them without the folder.
        assertEquals(new File(folder, "EasyLapse_20210101_000000.mp4").getAbsolutePath(), items.get(1).path);
    }

    private VideoGridActivity grid() {
        // Only onCreate runs, so the items must already be loaded there.
        return Robolectric.buildActivity(VideoGridActivity.class, new Intent(app, VideoGridActivity.class)).create().get();
    }

    @Test
    public void sdCardSavesThroughTheDocumentTree() {
        prefs.edit().putString(app.getString(R.string.key_save_location), "1")
                .putString(app.getString(R.string.key_movie_folder_SD_files), "/storage/1234-5678/EasyLapse").commit();

        assertEquals(1, SettingsActivity.getSaveLocation(app));
        // From Lollipop on a file path on the SD card is not writable: no folder, the tree is used.
        assertNull(SettingsActivity.getSaveFolder(app));
    }

    @Test
    public void cacheCleanerEmptiesTheFolderThenCallsBack() throws IOException {
        File cache = tmp.newFolder("cache");
        File a = file(cache, "mix_music.mp3", 1000L);
        File b = file(cache, "mix_music.m4a", 1000L);
        // A subfolder must survive: the cleaner only removes files.
        File kept = new File(cache, "volley");
        assertTrue(kept.mkdir());
        final List<Boolean> seen = new ArrayList<>();

        AppUtils.clearCache(cache.getPath(), new AppUtils.CacheCleanListener() {
            @Override
            public void onComplete() {
                // Called once the files are gone.
                seen.add(a.exists() || b.exists());
            }
        });

        // The callback has already run when clearCache returns, with both files gone.
        assertEquals(List.of(false), seen);
        assertTrue(kept.isDirectory());

        // A missing folder still reports completion; no listener is fine too.
        AppUtils.clearCache(new File(cache, "missing").getPath(), new AppUtils.CacheCleanListener() {
            @Override
            public void onComplete() {
                seen.add(true);
            }
        });
        // A null listener must not throw, and it adds nothing to seen, which is why the list ends
        // with only two entries.
        AppUtils.clearCache(cache.getPath(), null);
        assertEquals(List.of(false, true), seen);
    }

    private void invitation(String code, Date expiry) {
        // The shape ConfigResponseHandler stores from the server config.
        prefs.edit().putInt("invitation_code_size", 1)
                .putString("invitation_code_0", code)
                .putString("invitation_expire_0", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(expiry))
                .commit();
    }

    /** The grid's licence test is the one VerifyActivity and SettingsFragment write (isPro, isLite, ...). */
    @Test
    public void paidFeaturesNeedAValidCodeOrAPurchase() {
        VideoGridActivity unpaid = grid();
        assertEquals(LicenseManager.LicenseType.FREE, unpaid.recordingState.licenseType);
        assertFalse(VideoGridActivity.hasLicense(unpaid));
        // Starting the grid without a licence writes the free status text into the upgrade
        // preference.
        assertEquals(app.getString(R.string.pro_version_status_free), prefs.getString(app.getString(R.string.key_upgrade), null));

        long day = 24L * 60 * 60 * 1000;
        // Expiry is one day ahead, far enough that the code is still valid when checked.
        invitation("INV-TEST", new Date(System.currentTimeMillis() + day));
        // The code entered in settings is kept: the next start of the list has the licence.
        assertEquals(LicenseManager.LicenseType.TRIAL, new LicenseManager(app).validateCode("INV-TEST"));
        VideoGridActivity trial = grid();
        assertEquals(LicenseManager.LicenseType.TRIAL, trial.recordingState.licenseType);
        assertTrue(VideoGridActivity.hasLicense(trial));

        // A purchase of the non-consumable SKU, as the purchase screen records it, gives PRO.
        prefs.edit().putBoolean("pro_version", true).commit();
        VideoGridActivity pro = grid();
        assertEquals(LicenseManager.LicenseType.PRO, pro.recordingState.licenseType);
        assertTrue(VideoGridActivity.hasLicense(pro));
    }
}
