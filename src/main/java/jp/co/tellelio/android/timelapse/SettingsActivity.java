/*
 * Hosts the settings screen and gives other screens static readers for the saved settings, taking
 * any Context. getSaveFolder uses the save location index to choose which folder preference to
 * read. The temp and cache folders come from the app's cache directories instead of preferences.
 */
package jp.co.tellelio.android.timelapse;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

import jp.co.tellelio.android.timelapse.config.Config;
import jp.co.tellelio.android.timelapse.settings.SettingsFragment;
import jp.co.tellelio.android.timelapse.util.Preferences;

/**
 * 設定画面。保存先などの設定値を読むstaticメソッドも持つ。
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on a fresh create. After a recreate the fragment manager restores the
        // existing SettingsFragment, and replacing it again would build a second instance.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    /**
     * 保存場所: 0 internal storage, 1 SD card (the list preference key_save_location).
     */
    public static int getSaveLocation(Context context) {
        // The list preference stores its value as a string, so it is parsed here. With nothing
        // saved, the default "0" selects internal storage.
        return Integer.parseInt(Preferences.getString(context, context.getString(R.string.key_save_location), "0"));
    }

    /**
     * The folder videos are saved in. Null for the SD card from Lollipop on, where saving goes
     * through the document tree (DocumentFileHelper).
     */
    public static String getSaveFolder(Context context) {
        if (getSaveLocation(context) == 0) {
            return Preferences.getString(context, context.getString(R.string.key_movie_folder_MEM), Config.defaultMovieFolder);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        // Before Lollipop the SD card folder is a plain path. With none saved, the result is an
        // empty string, not null.
        return Preferences.getString(context, context.getString(R.string.key_movie_folder_SD_files), "");
    }

    /**
     * Work folder for the videos being made before they are saved; created when missing.
     */
    public static String getTempFolder(Context context) {
        File folder = new File(context.getCacheDir(), "temp");
        // mkdirs returns false when the folder already exists, but its result is ignored, so the
        // path is returned in both cases.
        folder.mkdirs();
        return folder.getPath();
    }

    /**
     * The external cache folder, or null when external storage is not available.
     */
    public static String getCacheFolder(Context context) {
        File folder = context.getExternalCacheDir();
        return folder != null ? folder.getPath() : null;
    }
}
