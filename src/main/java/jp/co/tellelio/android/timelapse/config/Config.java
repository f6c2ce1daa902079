/*
 * Gathers fixed values the app shares: folder paths built from the primary external storage
 * directory, two frame-rate numbers returned by methods, and a scan of mounted storage volumes for
 * choosing a save location.
 */
package jp.co.tellelio.android.timelapse.config;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.tellelio.android.timelapse.util.AppUtils;

/**
 * <p>アプリ共通の設定値</p>
 */
public final class Config {

    /** アプリのフォルダ（撮影前に作成される） */
    public static final String baseDirectory = Environment.getExternalStorageDirectory().getPath() + "/EasyLapse";

    /** 内部ストレージの既定の保存先（key_movie_folder_MEMの既定値） */
    public static final String defaultMovieFolder = baseDirectory;

    /** 撮影中の経過表示に使うフレームレート */
    public static int getFramesPerSecond() {
        return 30;
    }

    /**
     * Divisor of PreviewActivity's frames / (frameRate / 2) count of half seconds: 2 makes it
     * seconds of video.
     */
    public static int getFrameDelay() {
        return 2;
    }

    /**
     * Internal storage first, then each mounted removable volume under /storage (the KitKat and
     * later SD card), then the first SECONDARY_STORAGE folder (earlier versions).
     */
    public static List<String> getStoragePaths() {
        List<String> paths = new ArrayList<>();
        // The primary external storage always comes first, so index 0 is internal storage.
        paths.add(Environment.getExternalStorageDirectory().getPath());
        // listFiles returns null when /storage is missing or unreadable. The list then holds only
        // the primary path and the legacy path, if any.
        File[] volumes = new File("/storage").listFiles();
        if (volumes != null) {
            for (File volume : volumes) {
                String name = volume.getName();
                // emulated and self are skipped, and the contains check stops a volume from being
                // added twice when it matches the primary path.
                if (volume.isDirectory() && volume.canRead() && !name.equals("emulated") && !name.equals("self")
                        && !paths.contains(volume.getPath())) {
                    paths.add(volume.getPath());
                }
            }
        }
        String legacy = AppUtils.getLegacyExternalSdPath();
        if (legacy != null && !paths.contains(legacy)) {
            paths.add(legacy);
        }
        return paths;
    }
}
