/*
 * Decides whether to show an interstitial ad and, whether or not one shows, moves the app on
 * afterwards. show() stops early on old platforms and low storage. When the ApplicationInfo hash
 * has changed, it bumps the launch count. It then registers a single pending ShowCallback and
 * starts ConfigLoadTask, whose background settings load hands its result to that callback on the
 * UI thread. ShowCallback applies locale, config, launch-count, frequency, daily-count,
 * time-window and weekday checks, then shows a movie or fullscreen ad, a dialog ad, or calls
 * proceedAfterAd. Static fields carry the pending callback, the caller's AdRequest and the load
 * state between these steps.
 */
package com.ad.interstitial;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.Locale;

final class InterstitialManager
{
    /**
     * True when either the movie/fullscreen ad or the dialog ad is up, checked in that order;
     * ShowCallback uses it so a second ad is never stacked on one already showing.
     */
    static boolean isAdShowing(Activity activity){
        boolean showing = false;
        if (InterstitialAd.isAdShowing(activity)) {
            showing = true;
            CacheHelper.log("動画・フルスクリーン広告を表示中です。", LogLevel.INFO);
        } else if (AdDialogManager.isDialogShowing()) {
            showing = true;
            CacheHelper.log("Dialog広告を表示中です。", LogLevel.INFO);
        }
        return showing;
    }

    /**
     * An empty stored class name means there is no destination; show() resets it to "" on every
     * call, so this is true only after other code stores a name.
     */
    static boolean hasResultActivity(Activity activity)
    {
        boolean hasResult = false;
        String className = CacheHelper.loadString(activity, "resultActivityClassKey");
        if (className.length() > 0) {hasResult = true;}
        return hasResult;
    }

    /**
     * Holds at most one callback between show() and ConfigLoadTask.onPostExecute; while it is set,
     * further show() calls register nothing and start no load.
     */
    private static ActivityCallback pendingCallback = null;
    /**
     * The caller's AdRequest; the early-exit runnables call its excute() when show() gives up
     * before attempting an ad.
     */
    static AdRequest activeCallback = null;

    /**
     * Lets the next show() register again; called after each load finishes and on a first launch
     * after an ApplicationInfo hash change.
     */
    private static void clearPendingCallback(){
        if (pendingCallback != null) {
            pendingCallback = null;
            CacheHelper.log("CallBackの削除:Success.",LogLevel.DEBUG);
        }
    }

    static void show(Activity activity, AdRequest adRequest, boolean movieEnabled){
        CacheHelper.log("showInterstitialWithSimpleCallBack()",LogLevel.DEBUG);
        InterstitialAd.noAd = false;
        activeCallback = null;
        activeCallback = adRequest;
        // Clears any destination left from an earlier call, so proceedAfterAd runs the close task
        // unless a class name is stored again before then.
        CacheHelper.saveString(activity, "resultActivityClassKey", "");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            CacheHelper.log("AndroidSDKのバージョンが対応外のため広告表示を終了しました。",LogLevel.INFO);
            // Below Honeycomb no ad is attempted, but the caller's request still runs on the UI
            // thread.
            if (activeCallback != null && activity != null) activity.runOnUiThread(new ShowCallbackRunnable(activity));
            return;
        }

        // Integer division to whole megabytes, e.g. 4,500,000 free bytes gives 4, which is under
        // the 5 MB floor, so show() stops here.
        long freeMegabytes = CacheHelper.availableDiskBytes() / 1048576L;
        if (freeMegabytes < 5L) {
            CacheHelper.log("内部メモリーの総容量:" + freeMegabytes + "MByte。 容量不足のため広告表示を終了しました。",LogLevel.WARN);
            if (activeCallback != null && activity != null) {
                activity.runOnUiThread(new LowMemoryRunnable(activity));
            }
            return;
        }

        // Request settings: limits on, loading shown, movie per the argument, fullscreen allowed,
        // dialog off; ShowCallback still ANDs each ad type with the matching server flag.
        ShowCallback callback = new ShowCallback();
        callback.limitsDisabled = false;
        callback.loading = true;
        callback.movieEnabled = movieEnabled;
        callback.fullscreenEnabled = true;
        callback.dialogEnabled = false;

        ApplicationInfo applicationInfo = activity.getApplicationInfo();
        // The ApplicationInfo hash is compared with the last stored one; when they differ, the
        // launch count goes up once and any leftover callbacks are dropped.
        int currentAppVersion = applicationInfo.hashCode();
        int previousAppVersion = CacheHelper.loadInt(activity, "firstExecKey");
        if (currentAppVersion != previousAppVersion) {
            CacheHelper.log("アプリの初期起動処理",LogLevel.DEBUG);
            clearPendingCallback();
            AdDialogManager.clearCallback();
            InterstitialAd.clearCallback();

            // The incremented count also feeds AdConfig.placeholderCount, which the launch-count
            // limit in ShowCallback compares with minExecCount.
            int execCount = CacheHelper.loadInt(activity, "execCount") + 1;
            AdConfig.placeholderCount = execCount;
            CacheHelper.log("アプリの起動回数：" + String.valueOf(execCount),LogLevel.INFO);

            CacheHelper.saveInt(activity, "execCount", execCount);
            CacheHelper.saveInt(activity, "firstExecKey", currentAppVersion);

            // Stored so that applyOrientation(activity, false) can later restore the app's own
            // requested orientation.
            int currentRotationMode = activity.getRequestedOrientation();
            CacheHelper.saveInt(activity, "activityRequestedOrientationKey", currentRotationMode);
        }

        boolean registered = true;
        if (pendingCallback == null) {
            CacheHelper.log("CallBackの登録:Success.",LogLevel.DEBUG);
            pendingCallback = callback;
        } else {
            CacheHelper.log("CallBackの登録:Failed.",LogLevel.DEBUG);
            registered = false;
        }

        if (registered) {
            // ConfigLoadTask is an inner class, so an outer instance is created just to build it;
            // the task loads settings off the UI thread and then calls pendingCallback.
            new InterstitialManager().new ConfigLoadTask().execute(activity);
        }
    }

    /**
     * Runs after an ad closes or is skipped. It removes the ad fragment, whose onDetach runs it
     * again; with no fragment it restores orientation, then either opens the stored Activity or
     * runs the close task.
     */
    static void proceedAfterAd(Activity activity){
        CacheHelper.log("遷移先Activityがあれば遷移",LogLevel.DEBUG);
        if (activity == null) {
            CacheHelper.log("activityがnullの為中断しました。",LogLevel.ERROR);
            return;
        }

        CacheFragment fragment = CacheFragment.getInstance(false);
        if (fragment != null && fragment.isAdded()) {
            CacheFragment.removeAd(activity);
            return;
        }

        // Restores the requested orientation saved when the lock was applied or on first launch,
        // before moving on.
        applyOrientation(activity,false);
        String className = CacheHelper.loadString(activity, "resultActivityClassKey");
        if (className.length() > 0){
            CacheHelper.log("activityの遷移を実行します。", LogLevel.INFO);
            ResultActivityRunnable runnable = new ResultActivityRunnable(activity,className);
            activity.runOnUiThread(runnable);
        } else {
            CacheHelper.log("callBackを実行します。", LogLevel.INFO);
            ActivityCloseTask closeTask = new ActivityCloseTask(activity);
            activity.runOnUiThread(closeTask);
        }
    }

    /**
     * Stores and returns a Configuration orientation constant, not an ActivityInfo screen
     * orientation; for dialogs, AdConfig.rotation "LANDSCAPE" or "PORTRAIT" overrides the current
     * value. With a null activity it stores nothing and returns 0.
     */
    static int saveOrientation(Activity activity, boolean isDialog)
    {
        int orientation = 0;
        if (activity == null) {
            CacheHelper.log("Activityがnullです", LogLevel.ERROR);
        } else {
            orientation = activity.getResources().getConfiguration().orientation;
            if (isDialog){
                if ("LANDSCAPE".equals(AdConfig.rotation)) {
                    orientation = Configuration.ORIENTATION_LANDSCAPE;
                } else if ("PORTRAIT".equals(AdConfig.rotation)) {
                    orientation = Configuration.ORIENTATION_PORTRAIT;
                }
            }
            CacheHelper.saveInt(activity, "activityOrientation", orientation);
            CacheHelper.logDebug("activityOrientation = " + orientation);
        }
        return orientation;
    }

    /**
     * With lock true, pins the activity to its current orientation, including the reversed
     * variants; with lock false, restores the value saved under "activityRequestedOrientationKey".
     */
    static void applyOrientation(Activity activity, boolean lock)
    {
        if (activity == null) {
            CacheHelper.log("activityがnullです。", LogLevel.ERROR);
            return;
        }
        if (lock) {
            int orientation = saveOrientation(activity, false);
            WindowManager windowManager = activity.getWindowManager();

            int rotation = windowManager.getDefaultDisplay().getRotation();
            boolean isReverse = false;
            // Display rotation of 180 or 270 degrees counts as reversed, e.g. a landscape
            // configuration at ROTATION_270 becomes SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD && (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270)) {
                isReverse = true;
            }

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (isReverse) {
                   orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (isReverse) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else {
                   orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            }

            // Saved before the lock is set, so the later unlock returns to the app's own request
            // rather than to the locked value.
            int requestedOrientation = activity.getRequestedOrientation();
            CacheHelper.saveInt(activity, "activityRequestedOrientationKey", requestedOrientation);
            activity.setRequestedOrientation(orientation);
        } else {
            int initialRequestedOrientation = CacheHelper.loadInt(activity, "activityRequestedOrientationKey");
            activity.setRequestedOrientation(initialRequestedOrientation);
        }
    }

    /**
     * Receives the settings-load result and chooses which ad, if any, to show; its flags hold this
     * request's limits and allowed ad types.
     */
    static final class ShowCallback
            implements ActivityCallback {
        boolean limitsDisabled = false;
        boolean movieEnabled        = false;
        boolean fullscreenEnabled   = false;
        boolean dialogEnabled       = false;
        boolean loading             = false;
        ShowCallback(){
        }
        @Override
        public final void onComplete(Activity activity, Object result)
        {
            // A null or false result means settings did not load, so the ad is skipped and
            // proceedAfterAd runs.
            Boolean loaded = CacheHelper.asBoolean(result);
            String localeString = Locale.getDefault().toString();

            if (activity == null) {
                CacheHelper.log("activityがnullのため中断しました。D", LogLevel.ERROR);
            }
            else if (loaded != null && loaded){
                // Only the ja_JP and ja default locales get ads; any other locale goes straight to
                // proceedAfterAd without reloading settings.
                if ("ja_JP".equals(localeString) == false && "ja".equals(localeString) == false) {
                    InterstitialManager.proceedAfterAd(activity);
                } else if (AdConfig.settingsLoaded != true || AdConfig.enabled == true) {
                    CacheHelper.log("配信有効判定",LogLevel.DEBUG);

                    CacheHelper.log("available = " + Boolean.toString(AdConfig.settingsLoaded), LogLevel.INFO);
                    CacheHelper.log("enabled = " + Boolean.toString(AdConfig.enabled), LogLevel.INFO);
                    CacheHelper.log("loading = " + this.loading, LogLevel.INFO);
                    boolean isEnabled = AdConfig.settingsLoaded && AdConfig.enabled;

                    // 共通処理：一時停止Version
                    CacheHelper.log("一時停止Ver.判定開始",LogLevel.DEBUG);
                    if (AdConfig.pauseAppVersion != null && CacheHelper.getAppVersionName(activity).equals(AdConfig.pauseAppVersion)) {
                        CacheHelper.log("一時停止Ver.のため表示を中断しました。",LogLevel.INFO);
                        isEnabled = false;
                    }

                    // limitsDisabled skips every launch-count, frequency, daily-count, time and
                    // weekday check; a failing check only clears isEnabled, so all checks still
                    // run and log.
                    if (!this.limitsDisabled) {
                        CacheHelper.log("起動回数判定開始",LogLevel.DEBUG);
                        // A count of 0 skips this check; e.g. minExecCount 3 with placeholderCount
                        // 2 blocks the ad.
                        if (AdConfig.placeholderCount != 0 && AdConfig.placeholderCount < AdConfig.minExecCount) {
                            isEnabled = false;
                            CacheHelper.log("起動回数判定制限のため表示を中断しました。",LogLevel.INFO);
                        }

                        CacheHelper.log("フリクエンシー判定開始",LogLevel.DEBUG);
                        // Passes about one time in frequency: a random integer in 0..9999 must
                        // divide evenly by it, e.g. with frequency 3, 4212 passes and 4213 blocks.
                        if (AdConfig.frequency != 0 && Math.floor(Math.random() * 10000.0D) % AdConfig.frequency != 0.0) {
                            isEnabled = false;
                            CacheHelper.log("フリクエンシー制限のため表示を中断しました。",LogLevel.INFO);
                        }

                        CacheHelper.log("表示回数判定開始",LogLevel.DEBUG);
                        // A maxCount of 0 means there is no daily cap.
                        if (AdConfig.maxCount != 0 && AdConfig.showCount >= AdConfig.maxCount) {
                            isEnabled = false;
                            CacheHelper.log("一日の表示回数制限のため表示を中断しました。",LogLevel.INFO);
                        }

                        CacheHelper.log("時間判定開始",LogLevel.DEBUG);
                        Calendar calendar = Calendar.getInstance();
                        String hourMinuteText = "";
                        // Builds HHMM as an int, e.g. 9:05 becomes "0905" and then 905, so it
                        // compares directly with the configured window bounds.
                        int timePart = calendar.get(Calendar.HOUR_OF_DAY);
                        if (timePart < 10) hourMinuteText = hourMinuteText + "0";
                        hourMinuteText = hourMinuteText + timePart;

                        timePart = calendar.get(Calendar.MINUTE);
                        if (timePart < 10) hourMinuteText = hourMinuteText + "0";
                        hourMinuteText = hourMinuteText + timePart;

                        int hourMinute = Integer.parseInt(hourMinuteText);
                        // 一つ目の時間帯は設定が無効なら制限なしとみなす
                        boolean allowedByWindow1 = true;
                        // A valid first window blocks any time outside start..end inclusive, e.g.
                        // 900–1800 blocks 2005. Bounds outside 0..2359, or an end of 0, leave this
                        // window allowing all times.
                        if (AdConfig.quietStart1 >= 0 && AdConfig.quietStart1 <= 2359 && AdConfig.quietEnd1 > 0 && AdConfig.quietEnd1 <= 2359 && (AdConfig.quietStart1 > hourMinute || hourMinute > AdConfig.quietEnd1)){
                            allowedByWindow1 = false;
                        }
                        // The second window can only add permission: it is true only for times
                        // inside its range and false when unset, so the ad is blocked only when
                        // both windows deny.
                        boolean allowedByWindow2 = false;
                        if (AdConfig.quietStart2 >= 0 && AdConfig.quietStart2 <= 2359 && AdConfig.quietEnd2 > 0 && AdConfig.quietEnd2 <= 2359 && (AdConfig.quietStart2 <= hourMinute && hourMinute <= AdConfig.quietEnd2)){
                            allowedByWindow2 = true;
                        }
                        if (!allowedByWindow1 && !allowedByWindow2){
                            isEnabled = false;
                            CacheHelper.log("表示時間帯制限のため表示を中断しました。",LogLevel.INFO);
                        }

                        CacheHelper.log("曜日判定開始",LogLevel.DEBUG);
                        // A weekday flag set to false blocks ads on that day.
                        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                            case Calendar.SUNDAY:
                                if (AdConfig.sundayFlag == false) {
                                    CacheHelper.log("sundayF:false",LogLevel.DEBUG);
                                    isEnabled = false;
                                    CacheHelper.log("曜日制限のため表示を中断しました。(Sunday)", LogLevel.INFO);
                                }
                                break;
                            case Calendar.MONDAY:
                                if (AdConfig.mondayFlag == false) {
                                    CacheHelper.log("mondayF:false",LogLevel.DEBUG);

                                    isEnabled = false;
                                    CacheHelper.log("曜日制限のため表示を中断しました。(Monday)", LogLevel.INFO);
                                }
                                break;
                            case Calendar.TUESDAY:
                                if (AdConfig.tuesdayFlag == false) {
                                    CacheHelper.log("tuesdayF:false",LogLevel.DEBUG);

                                    isEnabled = false;
                                    CacheHelper.log("曜日制限のため表示を中断しました。(TuesDay)", LogLevel.INFO);
                                }
                                break;
                            case Calendar.WEDNESDAY:
                                if (AdConfig.wednesdayFlag == false) {
                                    CacheHelper.log("wednesdayF:false",LogLevel.DEBUG);

                                    isEnabled = false;
                                    CacheHelper.log("曜日制限のため表示を中断しました。(Wednesday)", LogLevel.INFO);
                                }
                                break;
                            case Calendar.THURSDAY:
                                if (AdConfig.thursdayFlag == false) {
                                    CacheHelper.log("thursdayF:false",LogLevel.DEBUG);
                                    isEnabled = false;
                                    CacheHelper.log("曜日制限のため表示を中断しました。(Thursday)", LogLevel.INFO);
                                }
                                break;
                            case Calendar.FRIDAY:
                                if (AdConfig.fridayFlag == false) {
                                    CacheHelper.log("fridayF:false",LogLevel.DEBUG);
                                    isEnabled = false;
                                    CacheHelper.log("曜日制限のため表示を中断しました。(Friday)", LogLevel.INFO);
                                }
                                break;
                            case Calendar.SATURDAY:
                                if (AdConfig.saturdayFlag == false) {
                                    CacheHelper.log( "saturdayF:false",LogLevel.DEBUG);
                                    isEnabled = false;
                                    CacheHelper.log( "曜日制限のため表示を中断しました。(Saturday)", LogLevel.INFO);
                                }
                                break;
                        }
                    }

                    if (isEnabled) {
                        // isAdShowingの判定
                        boolean adShowing = isAdShowing(activity);
                        if (adShowing) {
                            CacheHelper.log( "広告を表示中のため、処理を中断しました。",LogLevel.INFO);
                        } else {
                            boolean movieEnabled        = false;
                            boolean fullscreenEnabled   = false;
                            // Each ad type needs both the request's flag and the server's flag;
                            // movie and fullscreen take priority over the dialog.
                            if (this.movieEnabled && AdConfig.movieEnabled) {
                                movieEnabled = true;
                            }
                            if (this.fullscreenEnabled && AdConfig.instreamEnabled) {
                                fullscreenEnabled = true;
                            }

                            if (movieEnabled || fullscreenEnabled) {
                                CacheHelper.log( "動画・フルスクリーン広告を採用しました. SDK ver.20160823[ movie = " + movieEnabled + ", fullscreen = " + fullscreenEnabled + ". ]",LogLevel.WARN);
                                InterstitialAd.show(activity, this.loading, movieEnabled, fullscreenEnabled, this.dialogEnabled);
                            } else {
                                if (this.dialogEnabled && AdConfig.alertEnabled) {
                                    CacheHelper.log("ダイアログ広告を採用しました. SDK ver.20160823",LogLevel.INFO);
                                    AdDialogManager.showDialog(activity);
                                } else {
                                    CacheHelper.log("広告が採択されませんでした。",LogLevel.INFO);
                                    InterstitialManager.proceedAfterAd(activity);
                                }
                            }
                        }
                    } else {
                        // Any failed check skips the ad and moves on at once.
                        InterstitialManager.proceedAfterAd(activity);
                    }

                    if (activity == null) {
                        CacheHelper.log("activityがnullです。",LogLevel.ERROR);
                    } else {
                        // Settings reload after every decision in this branch, so the next request
                        // sees fresh values.
                        AdLoader loader = new AdLoader();
                        loader.new LoadSettingsTask().execute(activity);
                        CacheHelper.log("設定データをリロードします。",LogLevel.INFO);
                    }
                } else {
                    CacheHelper.log("設定データが有効ではない、もしくは表示が有効ではないため表示を中断しました。", LogLevel.WARN);
                    InterstitialManager.proceedAfterAd(activity);
                }
            } else {
                InterstitialManager.proceedAfterAd(activity);
            }
        }
    }

    /**
     * Guards against two concurrent settings loads; it is StartThread while a load runs and
     * EndThread afterwards.
     */
    private static ThreadStatus loadState = ThreadStatus.UnKnown;

    static  boolean loadSucceeded = false;

    /**
     * Loads settings in the background, then on the UI thread hands the load result to
     * pendingCallback and clears it.
     */
    private final class ConfigLoadTask
            extends AsyncTask<Activity, Void, Activity> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs those two steps in
         * that order.
         */
        Boolean loaded = false;

        private Activity loadSettings(Activity... activities){
            Activity activity = null;
            CacheHelper.log("メタデータ読み込み関連処理:Start.",LogLevel.DEBUG);
            activity = CacheHelper.asActivity(activities[0]);

            // The do/while(false) only provides a block to break out of; it runs once.
            do {
                //多重起動
                if (InterstitialManager.loadState != ThreadStatus.StartThread) {
                    InterstitialManager.loadState = ThreadStatus.StartThread;

                    Boolean succeeded = false;
                    try
                    {
                        succeeded = AdLoader.loadSettings(activity);
                    }catch (VerifyError e){
                    }

                    if (succeeded){
                        this.loaded = true;
                    }else{
                        CacheHelper.log("設定データの読み込みに失敗しました。",LogLevel.WARN);
                        this.loaded = false;
                    }

                    if (loadState != ThreadStatus.ErrorThread) {
                        loadState = ThreadStatus.EndThread;
                    }
                    CacheHelper.log("メタデータ読み込み関連処理:End.",LogLevel.DEBUG);
                    break;
                } else {
                    CacheHelper.log("多重起動防止のため、設定ファイル読み込み処理を中断しました。",LogLevel.WARN);
                    activity = null;
                }
            } while (false);

            return activity;
        }

        @Override
        protected final Activity doInBackground(Activity[] activities)
        {
            return loadSettings(activities);
        }

        @Override
        protected final void onPostExecute(Activity result)
        {
            // result is null when a concurrent load was refused; the callback is still cleared
            // below so show() can register again.
            if (result != null && pendingCallback != null) {
                pendingCallback.onComplete(result, this.loaded);
            }
            clearPendingCallback();
        }
    }
}
