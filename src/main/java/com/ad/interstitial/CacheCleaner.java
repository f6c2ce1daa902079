/*
 * Deletes one of two cached HTML files from the activity's private file storage and resets the
 * stored flag that goes with it. The file is chosen by the shared static cacheMode: mode 2 (ICON)
 * selects interstitialCache.2.html and any other value, including the default 0, selects
 * interstitialCache.1.html. Each successful call ends by setting cacheMode back to 0, so the next
 * clear falls back to the mode-1 file unless the mode is set again first.
 */
package com.ad.interstitial;

import android.app.Activity;

/**
 * HTMLキャッシュの削除を行うクラス
 *
 */
final class CacheCleaner {

    /** キャッシュモード 1 */
    private static final int PREVIEW = 1;

    /** キャッシュモード 2 */
    private static final int ICON = 2;

    /**
     * キャッシュモード.
     */
    static int cacheMode = 0;

    /**
     * キャッシュファイルを削除する。
     *
     * @param activity
     *            Activity
     */
    static void clearCache(Activity activity) {
        // A null activity logs an error and returns before cacheMode is reset, so the current mode
        // stays set for a later call.
        if (activity == null) {
            CacheHelper.log(
                    "activityがnullです", LogLevel.ERROR);
            return;
        }
        // Example: with cacheMode 2 the name is "interstitialCache" + "." + 2 + ".html", giving
        // interstitialCache.2.html.
        if (cacheMode == ICON) {
            if (activity.getFileStreamPath(
                    "interstitialCache"
                            + "." + ICON + ".html")
                    .exists()) {
                CacheHelper
                        .log("削除 Cache File="
                                        + activity.getFileStreamPath(
                                        "interstitialCache"
                                                + "."
                                                + ICON + ".html")
                                        .getAbsolutePath(),
                                LogLevel.INFO);
                activity.getFileStreamPath(
                        "interstitialCache"
                                + "." + ICON + ".html")
                        .delete();
                // The flag cacheFileEnabledL is reset only when the file existed; if the file is
                // missing, no flag is touched.
                CacheHelper.resetBoolean(activity,
                        "cacheFileEnabledL");
            }
        } else {
            if (activity.getFileStreamPath(
                    "interstitialCache"
                            + "."
                            + PREVIEW + ".html")
                    .exists()) {
                CacheHelper
                        .log("削除 Cache File="
                                        + activity.getFileStreamPath(
                                        "interstitialCache"
                                                + "."
                                                + PREVIEW + ".html")
                                        .getAbsolutePath(),
                                LogLevel.INFO);
                activity.getFileStreamPath(
                        "interstitialCache"
                                + "."
                                + PREVIEW + ".html").delete();
                CacheHelper
                        .resetBoolean(
                                activity,
                                "cacheFileEnabledP");
            }
        }
        // The mode is reset whether or not a file was found, so a single call consumes the mode.
        cacheMode = 0;
    }

}
