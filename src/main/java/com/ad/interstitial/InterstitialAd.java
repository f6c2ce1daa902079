/*
 * Drives an interstitial ad from request to display. show checks that the fragment and its WebView
 * are ready, registers the callbacks, and starts a background task that downloads the ad page to a
 * local file unless a matching cache file already exists. When the task ends, the pending callback
 * learns whether the cache is usable, and displayAd loads the chosen file into the fragment's
 * WebView. The static state shared across calls is the load and show status flags, the no-ad flag
 * and a single pending callback that is cleared after each fetch. close blanks the WebView and
 * hides the fragment, so the next show finds it empty again.
 */
package com.ad.interstitial;

import android.app.Activity;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

final class InterstitialAd {

    /**
     * Status of the cache fetch; FetchCacheTask refuses to run while it is StartThread, and
     * cacheAd sets it to EndThread or ErrorThread.
     */
    static ThreadStatus loadState = ThreadStatus.UnKnown;

    /**
     * Guards displayAd against re-entry; it is StartThread only while a cache file is being looked
     * up and loaded.
     */
    static ThreadStatus showState = ThreadStatus.UnKnown;

    /**
     * DismissCallback reads and resets this flag, and deleteCache clears it; when it is true after
     * a failed display, a dialog ad may be shown.
     */
    static boolean noAd = false;

    // 広告キャッシュ取得完了時のコールバック
    private static ActivityCallback callback = null;

    /**
     * Synchronized on the class, so two calls cannot interleave their readiness checks and
     * callback registration. loading is only logged, isMovie and isFullscreen end up in the ad
     * URL, and isLastAd goes to the dismiss callback.
     */
    static synchronized void show(final Activity activity,
                     final boolean loading,
                     final boolean isMovie,
                     final boolean isFullscreen,
                     final boolean isLastAd) {
        boolean hasCache = false;

        if (activity == null) {
            CacheHelper.log("activityがnullです。", LogLevel.ERROR);
            return;
        }

        if (InterstitialManager.isAdShowing(activity)) {
            CacheHelper.log("広告を表示中なので処理を中断しました。", LogLevel.WARN);
            return;
        }

        // 広告表示用フラグメントを設置
        CacheFragment.addFragment(activity);

        CacheHelper.log("広告の準備と表示を開始します。(loading = " + loading + ")", LogLevel.INFO);

        // フラグメントとWebViewが表示可能な状態か確認
        boolean ready;
        if (activity == null) {
            CacheHelper.log("activityがnullです。", LogLevel.ERROR);
            ready = false;
        } else {
            // getOrCreate never returns null here. The fragment may still be unadded if
            // addFragment queued its add task, and in that case the ad is skipped.
            CacheFragment fragment = CacheFragment.getOrCreate();
            if (fragment == null) {
                CacheHelper.log("fragmentがnullです。", LogLevel.ERROR);
                ready = false;
            } else if (!fragment.isAdded()) {
                CacheHelper.log("fragment no added", LogLevel.ERROR);
                ready = false;
            } else if (fragment.getActivity() != null
                    && fragment.getActivity().hashCode() == activity.hashCode()) {
                // The fragment must belong to this same activity, compared by hash code, and its
                // WebView must be blank; a WebView that still holds a page counts as not ready.
                if (!isWebViewBlank(activity)) {
                    CacheHelper.log("webview error", LogLevel.ERROR);
                    ready = false;
                } else {
                    ready = true;
                }
            } else {
                CacheHelper.log("fragment different", LogLevel.ERROR);
                ready = false;
            }
        }

        if (ready) {
            CacheHelper.log("広告表示", LogLevel.INFO);
            if ("TRUE".equals(AdConfig.grayBackSetting)) {
                ProgressOverlay.show(activity);
            }
            // The close callback is replaced on every ready show. The dismiss callback is stored
            // only when none is pending, so an earlier pending callback keeps its own isLastAd.
            AdWebViewClient.setCallback(new CloseCallback());
            DismissCallback dismissCallback = new DismissCallback(isLastAd);
            if (callback == null) {
                CacheHelper.log("CallBackの登録:Success.", LogLevel.DEBUG);
                callback = dismissCallback;
            } else {
                CacheHelper.log("CallBackの登録:Failed.", LogLevel.DEBUG);
            }

            // adType decides which cache file counts: 1 checks interstitialCache.1.html, 2 checks
            // interstitialCache.2.html, and any other value leaves hasCache false, so a fresh
            // download runs.
            int adType = InterstitialManager.saveOrientation(activity, true);
            try {
                if (activity.getFileStreamPath("interstitialCache.1.html").exists()
                        && activity.getFileStreamPath("interstitialCache.1.html").length() > 0
                        && adType == 1) {
                    hasCache = true;
                }
                if (activity.getFileStreamPath("interstitialCache.2.html").exists()
                        && activity.getFileStreamPath("interstitialCache.2.html").length() > 0
                        && adType == 2) {
                    hasCache = true;
                }
            } catch (Exception e) {
                CacheHelper.log("キャッシュ確認時の例外です:" + e, LogLevel.ERROR);
            }

            // FetchCacheTask is an inner class and needs an outer instance; the four arguments
            // reach doInBackground as params[0] to params[3].
            new InterstitialAd().new FetchCacheTask()
                    .execute(activity, isMovie, isFullscreen, hasCache);
        } else {
            // When the fragment is not ready, the app flow continues without an ad.
            InterstitialManager.proceedAfterAd(activity);
        }
    }

    /**
     * Fetches or reuses the ad page off the UI thread, then reports the outcome to the pending
     * callback on the UI thread.
     */
    private final class FetchCacheTask extends AsyncTask<Object, Void, Activity> {

        // キャッシュ取得結果
        Boolean cacheUsed = false;

        @Override
        protected Activity doInBackground(Object... params) {
            CacheHelper.logDebug("広告キャッシュ取得処理:Start");

            // Returning null makes onPostExecute skip the callback, but it still clears it.
            if (loadState == ThreadStatus.StartThread) {
                CacheHelper.log("多重起動防止のため、処理を終了します。", LogLevel.WARN);
                return null;
            }

            Activity activity = CacheHelper.asActivity(params[0]);
            boolean isMovie = CacheHelper.asBoolean(params[1]);
            boolean isFullscreen = CacheHelper.asBoolean(params[2]);

            // hasCache true skips the network fetch and counts as a successful cache.
            if (CacheHelper.asBoolean(params[3]))
            {
                // 前回取得済みのキャッシュファイルを使う
                CacheHelper.log("過去のキャッシュがあるため使用", LogLevel.WARN);
                cacheUsed = true;
            } else {
                cacheUsed = cacheAd(activity, isMovie, isFullscreen);
            }

            return activity;
        }

        @Override
        protected void onPostExecute(Activity activity) {
            if (activity != null && callback != null) {
                callback.onComplete(activity, cacheUsed);
            }
            // The callback is dropped after every fetch, so the next show can register a new one.
            clearCallback();
        }
    }

    // 各種コールバック解除
    static void clearCallback() {
        if (callback != null) {
            CacheHelper.log("CallBackの削除:Success.", LogLevel.DEBUG);
            callback = null;
        }
    }

    /**
     * 広告のキャッシュを取得する
     *
     * @param context        広告表示コンテキスト
     * @return 広告キャッシュに成功した場合は true。失敗した場合は false
     */
    /* package */
    static boolean cacheAd(final Activity context,
                    final boolean isMovie,
                    final boolean isFullscreen) {

        // Starts true, so when the cacheFileEnabled preference is set the download is skipped and
        // the call still reports success.
        boolean saved = true;
        CacheHelper.log("広告キャッシュの取得:Start.", LogLevel.DEBUG);

        // loadCacheFile takes the same lock, so writing the cache and loading it into the WebView
        // do not overlap.
        synchronized (CacheHelper.lock) {
            String url;
            // adType 2 requests screen 1 and any other value requests screen 2; that screenId is
            // also appended again after the built URL.
            int adType = InterstitialManager.saveOrientation(context, true);
            // サーバーURL > 広告種別 > 広告設置場所
            if (adType == 2) {
                url = buildAdUrl(context, 1, isMovie, isFullscreen)
                        + "&screenId=1";
            } else {
                url = buildAdUrl(context, 2, isMovie, isFullscreen)
                        + "&screenId=2";
            }

            final String WORK_CACHE_FILE_NAME = "adTmpCache.html";

            // キャッシュを取得
            if (!CacheHelper.loadBoolean(context, "cacheFileEnabled")) {
                saved = CacheHelper.saveCache(url, WORK_CACHE_FILE_NAME, context);
            } else {
                CacheHelper.log(
                        "既にキャッシュ取得済みのため、取得を回避しました。(TMP_CACHE_FILE_NAME)",
                        LogLevel.INFO);
            }

            // On failure, the handler's onReturnNoAd() runs on the calling thread. From FetchCacheTask,
            // that is a background thread.
            if(saved) {
                CacheHelper.log("ADのキャッシュに成功しました。", LogLevel.INFO);
                CacheHelper.log("Cache取得元 URL: " + url, LogLevel.DEBUG);

                // Both EndThread and ErrorThread let the next FetchCacheTask run, because only
                // StartThread blocks it.
                loadState = ThreadStatus.EndThread;

            } else {

                // キャッシュ時にエラーが発生
                if (AdManager.listener != null) {
                    AdManager.listener.handler.onReturnNoAd();
                }
                CacheHelper.log("通信エラー、または空広告が返却されました。", LogLevel.DEBUG);
                CacheHelper.log("ADのキャッシュに失敗しました。", LogLevel.WARN);
                loadState = ThreadStatus.ErrorThread;
            }
        }

        CacheHelper.log("広告キャッシュの取得:End.", LogLevel.DEBUG);
        return saved;
    }

    // 広告が表示されていれば true を返す
    /* package */
    static boolean isAdShowing(Activity context) {

        // When no instance is registered, this falls back to a lookup by the activity's tag. An ad
        // counts as showing only if the fragment is added, visible and not stopped.
        CacheFragment fragment = CacheFragment.getInstance(false);
        if (fragment == null) {
            final String tag = CacheFragment.getFragmentTag(context);
            fragment = (CacheFragment)context
                    .getFragmentManager().findFragmentByTag(tag);
        }

        return fragment != null && fragment.isAdded()
                && fragment.isVisible() && !CacheFragment.isStopped();

    }

    /**
     *  広告取得用のURLを組み立てます。
     */
    private static String buildAdUrl(Activity context, final int screenId,
                            boolean isMovie, boolean isFullscreen) {
        // Built in order from the server URL, the fixed path with its flags, the shared query
        // string, and then the screen and display values; with a null activity only the first
        // three parts are included.
        String res = "";
        res += AdLoader.getServerUrl(context);

        res += "/iav1/fullscreen"
                + "?os=android"
                + "&movieDistributionFlag=" + isMovie
                + "&isDistributionFlag=" + isFullscreen;

        res += AdLoader.buildQueryString(context);

        if(context != null) {

            //画面種別追加
            res += "&screenId=" + screenId;

            WindowManager windowManager = context.getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);

            int widthPixel = dm.widthPixels;
            int heightPixel = dm.heightPixels;
            // scaledDensity includes the user's font scale, so that setting changes the density
            // value that is sent.
            float density  = dm.scaledDensity;

            res += "&density=" + density;
            CacheHelper.logDebug("density = " + density);
            CacheHelper.log("width = " + widthPixel, LogLevel.DEBUG);
            CacheHelper.log("height = " + heightPixel, LogLevel.DEBUG);
            res += "&width=" + widthPixel;

            // Height is reduced by the status bar and the title bar: 1920 px with a visible-frame
            // top of 72 and a content top of 0 gives height=1848. Width is sent unadjusted. If
            // this block throws, whatever height was reached is still sent.
            try {
                final Rect visibleRect = new Rect();

                // Getting decor view
                final Window window = context.getWindow();
                final View decorView = window.getDecorView();

                decorView.getWindowVisibleDisplayFrame(visibleRect);

                // Height of status bar
                int statusbarHeight = visibleRect.top;

                if (statusbarHeight > 0 ) {
                    heightPixel -= statusbarHeight;
                }

                // Getting window(content) object
                final View contentView     = window.findViewById(android.R.id.content);

                // Height of title bar
                int titleBarHeight = contentView.getTop();

                if (titleBarHeight > 0) {
                    heightPixel -= titleBarHeight;
                }
            } catch (Exception e) {
                CacheHelper.logDebug("Exception:" + e);
            }
            res += "&height=" + heightPixel;
        }

        return res;
    }

    /**
     * Returns false only when the fragment or its WebView is missing; a WebView that already holds
     * a page is left alone but still counts as shown.
     */
    private static boolean loadCacheFile(final Activity activity, final String filePath) {
        CacheHelper.logDebug("loadCache:Start.");

        boolean isShowed = true;

        synchronized (CacheHelper.lock) {
            CacheFragment fragment = CacheFragment.getInstance(false);
            if (fragment != null && fragment.webView != null) {
                if (isWebViewBlank(activity)) {
                    // The file URL loads the local cache page; close later loads about:blank so
                    // the WebView reads as blank again.
                    fragment.webView.loadUrl("file://" + filePath);
                    CacheHelper.log("file://" + filePath, LogLevel.DEBUG);
                } else {
                    CacheHelper.log("webViewへの多重読み込みです。", LogLevel.WARN);
                }
            } else {
                isShowed = false;
                CacheHelper.log("WebViewもしくはFragmentがnullです。", LogLevel.WARN);
            }
        }

        CacheHelper.logDebug("loadCache:End.");
        return isShowed;
    }

    /**
     * WebViewが空白であるか否かを判定します。
     *
     * @return trueは空白、falseは広告表示済みもしくは表示準備中とします。
     */
    private static boolean isWebViewBlank(Activity activity) {
        // Blank means both the fragment and its WebView exist and the WebView's original URL is
        // null or about:blank; every other case returns false, which show treats as not ready.
        boolean isBlank = false;

        // 防御的プログラミング
        if (activity == null) {
            CacheHelper.log("activityがnullです。", LogLevel.ERROR);
            return isBlank;
        }

        final CacheFragment fragment = CacheFragment.getInstance(false);

        // FragmentかWebViewがnullなら false
        if (fragment == null) {
            CacheHelper.log("Fragmentがnullです。", LogLevel.ERROR);
            isBlank = false;
        }

        else if (fragment.webView == null) {
            CacheHelper.log("WebViewがnullです。", LogLevel.ERROR);
            isBlank = false;
        } else if (fragment.webView.getOriginalUrl() == null) {
            isBlank = true;
        } else if ("about:blank".equals(fragment.webView.getOriginalUrl())) {
            isBlank = true;
        }

        return isBlank;
    }

    /**
     * Finds the fragment the same way isAdShowing does, hides its WebView, hides the fragment,
     * then loads about:blank so isWebViewBlank holds for the next show.
     */
    static void close(Activity activity) {
        if (activity == null) {
            CacheHelper.log("activityがnullです。", LogLevel.ERROR);

        } else {

            CacheFragment cacheFragment = CacheFragment.getInstance(false);

            if (cacheFragment == null) {
                // TAG より Fragment を取得
                final String FRAGMENT_TAG = CacheFragment.getFragmentTag(activity);
                cacheFragment = (CacheFragment)activity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            }

            if (cacheFragment == null) {
                // ロギングのみ実施
                CacheHelper.log("closeAd : 既に広告終了処理が行われていた為、処理を中断しました。", LogLevel.WARN);
            } else {

                if (cacheFragment.webView != null)
                {
                    // 広告閉じる直前に画面を非表示にする。
                    cacheFragment.webView.setVisibility(View.INVISIBLE);
                }

                InterstitialManager.applyOrientation(activity, false);
                CacheFragment.hideAd(activity);
                // With stopped cleared, the fragment's next onResume does not run close again.
                CacheFragment.stopped = false;
                if (cacheFragment != null && cacheFragment.webView != null)
                {
                    CacheHelper.log("BLANKの読み込み", LogLevel.DEBUG);
                    cacheFragment.webView.loadUrl("about:blank");
                }
            }
        }
    }

    /**
     * AD の cacheをクリアします
     */
    /* package */
    static void deleteCache(final Activity context) {
        // noAd is reset even when the activity is null. The temporary download is deleted if it
        // exists; only when it is absent does CacheCleaner.clearCache run.
        noAd = false;
        if (context == null) {
            CacheHelper.log("activityがnullです", LogLevel.ERROR);
            return;
        }

        if(context.getFileStreamPath("adTmpCache.html").exists()) {
            CacheHelper.log("削除 Cache File=" + context
                    .getFileStreamPath("adTmpCache.html").getAbsolutePath(), LogLevel.INFO);
            context.getFileStreamPath("adTmpCache.html").delete();
        } else {
            CacheCleaner.clearCache(context);
        }
    }

    /**
     * getOrCreate always supplies a fragment; a visible fragment means an ad is already on screen,
     * so nothing is loaded and false is returned.
     */
    static boolean displayAd(Activity activity) {

        boolean isShowed = false;
        CacheHelper.log("広告を表示:Start.", LogLevel.DEBUG);

        String filePath = null;
        CacheFragment fragment = CacheFragment.getOrCreate();

        // 表示中もしくは多重起動防止
        if (fragment == null || fragment.isVisible()) {
            CacheHelper.log("広告がない、もしくは表示中のため終了しました。", LogLevel.WARN);
        } else if (showState == ThreadStatus.StartThread) {
            CacheHelper.log("広告反映処理の多重起動を回避しました。", LogLevel.WARN);
        } else {
            // showState brackets the lookup and the load, so an overlapping call returns false
            // instead of loading twice.
            showState = ThreadStatus.StartThread;

            if (activity != null) {
                filePath = getCacheFilePath(activity);
            }
            if (filePath != null) {
                isShowed = loadCacheFile(activity, filePath);
            } else {
                CacheHelper.log("表示できる広告がありません。", LogLevel.WARN);
            }

            showState = ThreadStatus.EndThread;
            CacheHelper.log("広告を表示:End.", LogLevel.DEBUG);
        }

        return isShowed;
    }

    /**
     * Picks the screen-specific cache file that matches adType and falls back to adTmpCache.html
     * when none matches. For example, adType 2 with an empty interstitialCache.2.html yields the
     * temporary file if it exists, and null otherwise.
     */
    private static String getCacheFilePath(Activity activity) {

        CacheHelper.log("getCacheFilePath:Start.", LogLevel.DEBUG);
        String filePath = null;

        int adType = InterstitialManager.saveOrientation(activity, true);

        try {
            // 画面種別1のキャッシュファイル
            if (activity.getFileStreamPath("interstitialCache.1.html").exists()
                    && activity.getFileStreamPath("interstitialCache.1.html").length() > 0
                    && adType == 1) {
                filePath = activity.getFileStreamPath("interstitialCache.1.html").getPath();
            }

            // 画面種別2のキャッシュファイル
            if (activity.getFileStreamPath("interstitialCache.2.html").exists()
                    && activity.getFileStreamPath("interstitialCache.2.html").length() > 0
                    && adType == 2) {
                filePath = activity.getFileStreamPath("interstitialCache.2.html").getPath();
            }

            // 画面種別を保存
            CacheCleaner.cacheMode = adType;

            // 広告のキャッシュが存在しない場合は一時ファイルを表示
            if ((filePath == null || filePath.isEmpty())
                    && activity.getFileStreamPath("adTmpCache.html").exists()) {
                filePath = activity.getFileStreamPath("adTmpCache.html").getPath();
            }
        } catch (Exception e) {
            CacheHelper.log("キャッシュ読込み時の例外です:" + e, LogLevel.ERROR);
        }

        CacheHelper.logDebug("getCacheFilePath:End.");
        return filePath;
    }
}
