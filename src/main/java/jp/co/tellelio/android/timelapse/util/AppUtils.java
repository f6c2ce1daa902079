/*
 * Static helpers used across the app: unit conversion, network and store checks, mapping of
 * display state and camera settings, video listing and storage paths, disk space, cache clearing,
 * stream copying, media store lookups and sound playback. No method keeps state between calls;
 * each reads what it needs from the Context or path it is given.
 */
package jp.co.tellelio.android.timelapse.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.tellelio.android.timelapse.model.VideoItem;

/**
 * <p>ユーティリティクラス</p>
 */
public final class AppUtils {

    /**
     * clearCacheの完了通知
     */
    public interface CacheCleanListener {
        void onComplete();
    }

    public static double msToSeconds(int ms) {
        // Divides by 1000.0 so fractions survive: 1500 gives 1.5 rather than 1.
        return ms / 1000.0;
    }

    /**
     * The purchase screen talks to the billing service, which needs the network.
     */
    public static boolean canOpenBilling(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * True when some installed app handles this package's market:// link.
     */
    public static boolean canOpenStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as unavailable, as does a network that is not
        // connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isTablet(Context context) {
        // Masks out the size class and accepts large and extra large screens.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * True when the device's natural orientation is landscape (rotation 0 or 180 shows a landscape
     * screen), which is when RotationHelper.resolveOrientation uses its alternate bands.
     */
    public static boolean getDisplayRotation(Context context) {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int orientation = context.getResources().getConfiguration().orientation;
        // Examples: rotation 0 with a landscape configuration gives true == true, so true;
        // rotation 90 with portrait gives false == false, also true; rotation 0 with portrait
        // gives false.
        boolean upright = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
        return upright == (orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * The list label ("Sepia", "mono"...) as a Camera.Parameters colour effect; "none" when the
     * label names none.
     */
    public static String getColorEffect(String label) {
        return toCameraValue(label, new String[] {
                Camera.Parameters.EFFECT_NONE, Camera.Parameters.EFFECT_MONO, Camera.Parameters.EFFECT_NEGATIVE,
                Camera.Parameters.EFFECT_SOLARIZE, Camera.Parameters.EFFECT_SEPIA, Camera.Parameters.EFFECT_POSTERIZE,
                Camera.Parameters.EFFECT_WHITEBOARD, Camera.Parameters.EFFECT_BLACKBOARD, Camera.Parameters.EFFECT_AQUA });
    }

    /**
     * The list label ("Cloudy daylight"...) as a Camera.Parameters white balance; "auto" when the
     * label names none.
     */
    public static String getWhiteBalance(String label) {
        return toCameraValue(label, new String[] {
                Camera.Parameters.WHITE_BALANCE_AUTO, Camera.Parameters.WHITE_BALANCE_INCANDESCENT,
                Camera.Parameters.WHITE_BALANCE_FLUORESCENT, Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT,
                Camera.Parameters.WHITE_BALANCE_DAYLIGHT, Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT,
                Camera.Parameters.WHITE_BALANCE_TWILIGHT, Camera.Parameters.WHITE_BALANCE_SHADE });
    }

    private static String toCameraValue(String label, String[] values) {
        // Normalises the label to the camera's value form: "Cloudy daylight" becomes
        // "cloudy-daylight" and "Sepia" becomes "sepia".
        String key = label.trim().toLowerCase().replace(' ', '-').replace('_', '-');
        for (String value : values) {
            if (value.equals(key)) {
                return value;
            }
        }
        // The first array entry is the fallback, so each caller must list its default value first.
        return values[0];
    }

    /**
     * The folder's mp4 files, newest first. A null folder means the SD card's document tree
     * (SettingsActivity.getSaveFolder); there displayName is the document's name.
     */
    public static ArrayList<VideoItem> loadVideoItems(Context context, String folder) {
        ArrayList<VideoItem> items = new ArrayList<>();
        // A folder path is read straight from the file system; a null folder goes through the
        // document tree instead.
        if (folder != null) {
            for (File file : listFiles(folder)) {
                // The extension check is case sensitive, so only names ending in lower case "mp4"
                // are listed.
                if (getExtension(file.getName()).equals("mp4")) {
                    items.add(new VideoItem(file.getAbsolutePath(), file.lastModified()));
                }
            }
        } else {
            for (DocumentFile file : DocumentFileHelper.getDocumentFiles(context)) {
                if (getExtension(file.getName()).equals("mp4")) {
                    // The path comes from resolving the document Uri; the shown name is set
                    // afterwards, replacing the one the constructor took from that path.
                    VideoItem item = new VideoItem(FilePathResolver.getPath(context, file.getUri()), file.lastModified());
                    item.displayName = file.getName();
                    items.add(item);
                }
            }
        }
        // Sorted after both branches, so either source comes back newest first.
        Collections.sort(items, new VideoItem.VideoItemComparator());
        return items;
    }

    /**
     * An empty array when the folder is missing.
     */
    public static File[] listFiles(String folder) {
        File[] files = new File(folder).listFiles();
        // File.listFiles gives null for a missing or unreadable folder; this method never returns
        // null, which countFiles and clearCache rely on.
        return files != null ? files : new File[0];
    }

    /**
     * "a/clip.mp4" gives "mp4"; "" without a dot.
     */
    public static String getExtension(String path) {
        int index = path.lastIndexOf('.');
        // Takes everything after the last dot: "clip.final.mp4" gives "mp4".
        return index < 0 ? "" : path.substring(index + 1);
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * Drops the media store's row for a deleted video.
     */
    public static void updateMediaStore(Context context, String path) {
        // Matches rows whose DATA column equals the path exactly; a path that is not listed
        // deletes nothing.
        context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + "=?", new String[] { path });
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    /**
     * Both version getters read the app's own PackageInfo; InformationDialog compares
     * getVersionCode with the stored rate_version.
     */
    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Root of a removable SD card (KitKat and later), or null without one.
     */
    public static String getExternalSdPath(Context context) {
        File[] dirs = context.getExternalFilesDirs(null);
        // Index 0 is the primary storage; a second, non-null entry is the app folder on the
        // removable card.
        if (dirs == null || dirs.length < 2 || dirs[1] == null) {
            return null;
        }
        String path = dirs[1].getPath();
        int index = path.indexOf("/Android/");
        // Cuts the app folder off: "/storage/XXXX-XXXX/Android/data/pkg/files" gives
        // "/storage/XXXX-XXXX", and a path without "/Android/" is kept whole.
        return index < 0 ? path : path.substring(0, index);
    }

    /**
     * Before KitKat the SD card is the first existing folder of SECONDARY_STORAGE, or null.
     */
    public static String getLegacyExternalSdPath() {
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null) {
            // The variable is a colon-separated list; empty pieces and paths that are not existing
            // folders are skipped, so ":/mnt/sd" gives "/mnt/sd" when that folder exists.
            for (String path : secondary.split(":")) {
                if (!path.isEmpty() && new File(path).isDirectory()) {
                    return path;
                }
            }
        }
        return null;
    }

    /**
     * Usable space in GB, one decimal.
     */
    public static double getFreeSpaceGb(String path) {
        return toGb(new File(path).getUsableSpace());
    }

    public static double getTotalSpaceGb(String path) {
        return toGb(new File(path).getTotalSpace());
    }

    private static double toGb(long bytes) {
        // Rounds down to tenths of a 1024^3-byte unit: 1,610,612,736 bytes gives floor(15.0) / 10
        // = 1.5, and 2,136,746,229 bytes (about 1.99) gives 1.9.
        return Math.floor(bytes * 10.0 / (1024L * 1024L * 1024L)) / 10.0;
    }

    /**
     * Deletes the files directly inside folder (sub folders stay), then calls listener, if any,
     * on the caller's thread.
     */
    public static void clearCache(String folder, CacheCleanListener listener) {
        // A missing folder yields an empty array, so the listener is still called; failed deletes
        // are ignored.
        for (File file : listFiles(folder)) {
            if (file.isFile()) {
                file.delete();
            }
        }
        if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * Copies in to out and closes both.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            // Reads up to 8192 bytes at a time until read returns -1, writing only the n bytes
            // actually read.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            // The finally block closes both streams even when copying throws, so callers must not
            // reuse them afterwards.
            in.close();
            out.close();
        }
    }

    /**
     * The media store's content Uri for a file Uri, so a receiver can be granted read access;
     * the Uri itself when the store does not list the file.
     */
    public static Uri toShareUri(Context context, Uri uri) {
        // Looks up the row whose DATA column equals the Uri's path, asking only for its _ID.
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media._ID }, MediaStore.Video.Media.DATA + "=?",
                new String[] { uri.getPath() }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The first row's id is appended to the video content Uri; the finally block
                    // still closes the cursor on this return.
                    return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        // A null cursor or no matching row leaves the Uri as given.
        return uri;
    }

    /**
     * Plays a loaded sound at the media volume.
     */
    public static void playSound(Context context, SoundPool soundPool, int soundId) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Current over maximum media volume: 5 of 15 plays at about 0.33 on both channels.
        float volume = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Priority 0, no loop (0) and normal rate 1.0.
        soundPool.play(soundId, volume, volume, 0, 0, 1.0f);
    }

    public static boolean createDirectory(String path) {
        // mkdirs also creates missing parents, and returns false when the folder already exists.
        return new File(path).mkdirs();
    }

    /**
     * 0 for a missing folder.
     */
    public static int countFiles(String folder) {
        // Counts every entry, folders included, not only files.
        return listFiles(folder).length;
    }

    /**
     * Largest area first.
     */
    public static void sortSizes(List<Camera.Size> sizes) {
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size a, Camera.Size b) {
                // Reversed areas put the largest first: 1920x1080 (2,073,600) comes before
                // 1280x720 (921,600).
                return Integer.compare(b.width * b.height, a.width * a.height);
            }
        });
    }
}
