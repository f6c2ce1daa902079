/*
 * Tracks app-install conversions. It fetches from the server the package names to measure,
 * compares them with the apps installed on the device, and reports each measured package that is
 * installed and not yet reported. Two maps in AdConfig hold the state, each mirrored in a stored
 * string list: extraParams holds packages already reported (cvListKey) and extraCache holds
 * pending ones (nonCvListKey). loadConversionList fills both maps. scheduleCheck then polls on a
 * shared Timer for 30 minutes, and checkUpdateTime runs one check per 24 hours. Each check starts
 * a ConversionSendTask per pending installed package, and that task moves the package to the
 * reported map when the reply is non-empty.
 */
package com.ad.interstitial;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

/**
 * CV関連を操作するクラス。
 *
 */
final class ConversionTracker {
    /**
     * CV計測用のタイマタスクを走らせるためのタイマ
     */
    private static volatile Timer scheduler = new Timer();
    /**
     * CV計測終了時間
     */
    static int cvCheckEndTime = 0;

    /**
     * CV計測用リストを取得し、既にCV済みのパッケージ名と未CVのパッケージ名を保存する。
     *
     * @param activity 元となるアクティビティ
     * @return 常にtrue
     */
    static boolean loadConversionList(Activity activity) {
        // The label lets a failure to read installed apps jump past the saving steps straight to
        // the fallback loads below.
        updateLists:
        if (activity == null) {
            CacheHelper.log("activityがnullです。", LogLevel.ERROR);

        } else {

            // 現在時刻
            long currentTime = CacheHelper.toUnixSeconds(new Date());

            // リクエストURL作成
            String requestUrl = "";
            requestUrl += AdLoader.getServerUrl(activity);
            requestUrl += "/iav1/cvurlscheme?os=android";
            requestUrl += AdLoader.buildQueryString(activity);

            // サーバーに送信し、結果を取得する(同期）
            String serverResponse = CacheHelper.downloadText(requestUrl);
            // Any other reply, including null, leaves both maps as they are and saves nothing.
            if (serverResponse != null && serverResponse.startsWith("success")) {
                // cvリストをmapに保存
                HashMap<String, Object> map = CacheHelper.csvToObjectMap(serverResponse);
                // The pending map is rebuilt from scratch on each successful fetch, so packages
                // that were pending before but are no longer listed drop out.
                AdConfig.extraCache.clear();

                // CV済みのリストを呼び出す
                AdConfig.extraParams = CacheHelper.listToObjectMap(CacheHelper.loadStringList(activity, "cvListKey"));
                // パッケージマネージャーからAndroid端末にインストールされたパッケージを取得
                PackageManager pm = activity.getPackageManager();
                ArrayList<ApplicationInfo> applicationList = new ArrayList<ApplicationInfo>();
                try {
                    // The cast sits inside the try, so a list of another type also ends up in the
                    // catch. By that point the pending map has already been emptied.
                    applicationList = (ArrayList<ApplicationInfo>) pm.getInstalledApplications(0);
                } catch (Exception e) {
                    CacheHelper.log("インストール済パッケージ情報の取得に失敗.スキップします.", LogLevel.ERROR);
                    break updateLists;
                }
                // Example: the server lists a and b; a is installed and not yet reported, and b is
                // not installed. Only a becomes pending. System apps are not filtered at this
                // step.
                for (ApplicationInfo applicationInfo : applicationList) {
                    String pkgName = applicationInfo.packageName;
                    if (map.get(pkgName) != null) {
                        if (AdConfig.extraParams.get(pkgName) == null) {
                            // 計測対象に存在し、CV済みリストに存在しないパッケージ
                            CacheHelper.log("未CVPackage:" + pkgName, LogLevel.DEBUG);
                            AdConfig.extraCache.put(pkgName, new Object());
                        }
                    }
                }

                // CVしたpackageNameの保存
                saveConversionLists(activity);

                // 計測リスト更新時間を保存
                CacheHelper.saveInt(activity, "cvHashmapLastUpdatedTime", (int) currentTime);

            } else {
                CacheHelper.log("CVリストの取得文字列が異常です。", LogLevel.ERROR);
            }
        }
        // 未読み込みのリストを保存済みの内容から読み込む
        if (AdConfig.extraParams == null) {
            AdConfig.extraParams = CacheHelper.listToObjectMap(CacheHelper.loadStringList(activity, "cvListKey"));
        }
        if (AdConfig.extraCache == null) {
            AdConfig.extraCache = CacheHelper.listToObjectMap(CacheHelper.loadStringList(activity, "nonCvListKey"));
        }
        // The result is true on every path, including a null activity.
        return true;
    }

    /**
     * CVマップとnonCVマップを永続情報文字列配列に配置し、リストに保存を行う。
     *
     * @param activity 元となるアクティビティ
     */
    private static void saveConversionLists(Activity activity) {
        CacheHelper.log("SharedPreferencesの更新", LogLevel.DEBUG);
        // Each map is stored as its key set only; the values are placeholder objects and are not
        // kept.
        if (AdConfig.extraParams != null) {
            CacheHelper.saveStringList(activity, "cvListKey", CacheHelper.setToList(AdConfig.extraParams.keySet()));
        }
        if (AdConfig.extraCache != null) {
            CacheHelper.saveStringList(activity, "nonCvListKey", CacheHelper.setToList(AdConfig.extraCache.keySet()));
        }
    }

    /**
     * インストール済パッケージ一覧を取得し、計測対象パッケージがあるか計測を行う。
     *
     * @param activity 元となるアクティビティ
     * @param isScheduled 定期的に実行される処理の場合は、true
     */
    static synchronized void checkInstalledApps(Activity activity, boolean isScheduled) {
        // Synchronized on the class, so the timer thread and the daily check task never scan at
        // the same time.
        CacheHelper.log("CV計測:Start.", LogLevel.DEBUG);
        if (activity == null) {
            CacheHelper.log("activityがnullです。", LogLevel.ERROR);

        } else {

            // Timer runs stop once the 30-minute window set by scheduleCheck has passed; cancel()
            // ends every task of the shared Timer, and a new Timer takes the next window's tasks.
            if (isScheduled) {
                CacheHelper.log("CVチェック：" + cvCheckEndTime + " <= " + CacheHelper.toUnixSeconds(new Date()), LogLevel.DEBUG);
                // CV測定の終了時刻を判断
                if (cvCheckEndTime <= CacheHelper.toUnixSeconds(new Date())) {
                    // 既に終了時刻を回っているので終了
                    scheduler.cancel();
                    scheduler = new Timer();
                    CacheHelper.log("CVチェック終了時刻を過ぎているので終了", LogLevel.DEBUG);
                    CacheHelper.log(cvCheckEndTime + "", LogLevel.DEBUG);
                    return;
                }
            }

            // パッケージマネージャーからAndroid端末にインストールされたパッケージを取得
            PackageManager pm = activity.getPackageManager();

            ArrayList<ApplicationInfo> applicationList = new ArrayList<ApplicationInfo>();
            try {
                // As in loadConversionList, the cast sits inside the try, so any failure ends this
                // check with no sends.
                applicationList = (ArrayList<ApplicationInfo>) pm.getInstalledApplications(0);
            } catch (Exception e) {
                CacheHelper.logDebug("インストール済みパッケージ情報取得に失敗したため終了");
                return;
            }
            // 未CVパッケージをコンバージョン実行

            for (ApplicationInfo applicationInfo : applicationList) {

                // Bitwise test: any package whose flags include FLAG_SYSTEM is skipped, whatever
                // other bits are set.
                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
                    // プリインストールアプリではない場合
                    String pkgName = applicationInfo.packageName;
                    // A package stays pending until a send succeeds. While a send is failing or
                    // still in flight, every 10-second tick starts another request for the same
                    // package.
                    if (AdConfig.extraCache.get(pkgName) != null) {
                        CacheHelper.log("CV送信:" + pkgName, LogLevel.DEBUG);
                        // CVに必要な情報をサーバーに送信する(別スレッドで)
                        new ConversionTracker().new ConversionSendTask().execute(activity, pkgName);
                    }
                }
            }
            CacheHelper.log("CV計測:End.", LogLevel.DEBUG);
        }

    }

    /**
     * コンバージョン送信用のURLを作成する。
     *
     * @param activity 元となるアクティビティ
     * @param pkgName パッケージ名
     * @return リクエストURL
     */
    static String buildCvUrl(Activity activity, String pkgName) {
        // コンバージョン送信
        // リクエストURL作成
        String requestCvUrl = "";
        // The package name is appended without encoding; Android package names contain only
        // letters, digits, underscores and dots.
        requestCvUrl += AdLoader.getServerUrl(activity);
        requestCvUrl += "/iav1/cv?os=android";
        requestCvUrl += AdLoader.buildQueryString(activity);
        requestCvUrl += "&cvs=" + pkgName;

        return requestCvUrl;
    }

    /**
     * Schedulerを使ってタイマーを開始する。<br>
     * 10秒ごとに計測を行い、終了時刻を超えると処理を止める。
     *
     * @param activity 元となるアクティビティ
     */
    static void scheduleCheck(Activity activity) {
        if (activity == null) {
            CacheHelper.log("activityがnullです。", LogLevel.ERROR);

        } else {
            // Schedulerを使ってタイマーを開始する
            if (scheduler != null) {
                // Each call adds another task to the same timer and moves the shared end time to
                // now plus 1800 seconds, so every running task stops at that one later time.
                // Example: calls at T and T+600 both end at T+2400, with two tasks ticking until
                // then.
                ConversionTimerTask task = new ConversionTimerTask(activity);
                cvCheckEndTime = CacheHelper.toUnixSeconds(new Date()) + (30 * 60);
                try {
                    // Runs at once and then every 10,000 ms, up to about 180 checks in the window.
                    scheduler.scheduleAtFixedRate(task, 0, 10 * 1000);
                } catch (Exception e) {
                    // Scheduling on a cancelled Timer throws IllegalStateException. That exception
                    // lands here and leaves no new task running.
                    CacheHelper.log("Timer例外を観測しました。", LogLevel.ERROR);
                }
            }
        }
    }

    /**
     * １日１回、CV計測をチェックする。
     *
     * @param activity 元となるアクティビティ
     */
    static synchronized void checkUpdateTime(Activity activity) {
        // Runs the check only when at least 86,400 seconds have passed since the stored time.
        // Example: with a stored value of 1,000,000, a current time of 1,086,400 runs it and
        // 1,086,399 does not. isScheduled is false, so the 30-minute window is ignored. The new
        // time is saved right after the sends are started, whether or not they succeed.
        if (activity == null) {
            CacheHelper.log("activityがnullのため処理を中断しました。", LogLevel.ERROR);

        } else {

            // 定数秒数
            final long interval = (60 * 60 * 24);
            // 最終更新時刻
            int lastUpdatedTime = CacheHelper.loadInt(activity, "cvCheckUpdatedTimeThenBack");
            // 現在時刻
            int currentTime = CacheHelper.toUnixSeconds(new Date());
            // 差分が24時間以上経っていたら実行
            if (lastUpdatedTime + interval <= currentTime) {
                // CV測定
                ConversionTracker.checkInstalledApps(activity, false);
                // 測定データを永続化
                CacheHelper.saveInt(activity, "cvCheckUpdatedTimeThenBack", currentTime);
            }
        }
    }

    /**
     * 別スレッドでCV計測の日次チェックを行う。
     *
     * @param activity 元となるアクティビティ
     */
    static void startUpdateCheck(Activity activity) {
        // Moves the daily check off the calling thread, because it reads stored values and scans
        // the installed packages.
        if (activity == null) {
            CacheHelper.log("activityがnullのため処理を中断しました。", LogLevel.ERROR);

        } else {
            // チェック用の別スレッドを起動
            new ConversionTracker().new UpdateCheckTask().execute(activity);
        }
    }

    /**
     * 別スレッドでCV計測の日次チェックを行う。
     *
     */
    private final class UpdateCheckTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected final Object doInBackground(Object... params) {
            // 引数をアクティビティと設定する
            Activity activity = CacheHelper.asActivity(params[0]);
            // If the argument does not convert to an activity, the check is skipped.
            if (activity == null) {
                CacheHelper.log("activityがnullのため処理を中断しました", LogLevel.ERROR);
                activity = null;
            } else {
                checkUpdateTime(activity);
            }
            return activity;
        }
    }

    /**
     * 別スレッドでCV送信を行う。
     *
     */
    private final class ConversionSendTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected final Object doInBackground(Object... params) {
            CacheHelper.logDebug("CV送信:Start.");
            // 引数をアクティビティと設定する
            Activity activity = CacheHelper.asActivity(params[0]);
            String pkgName = CacheHelper.asString(params[1]);
            if (activity == null || pkgName == null) {
                activity = null;

            } else {
                // buildCvUrl runs here on the background thread, together with the download.
                String htmlSource = CacheHelper.downloadText(buildCvUrl(activity, pkgName));
                // 送信結果が空でない場合はサーバー側で受諾されている
                CacheHelper.log("Conversion送信", LogLevel.DEBUG);
                // Any non-empty reply counts as accepted; a null or empty reply leaves the package
                // pending for the next check.
                if (htmlSource != null && htmlSource.length() != 0) {
                    // pkgNameがコンバージョン済みなので未CVリストから除外する
                    AdConfig.extraParams.put(pkgName, new Object());
                    AdConfig.extraCache.remove(pkgName);
                    saveConversionLists(activity);
                    CacheHelper.log("CV送信:End.", LogLevel.DEBUG);
                } else {
                    CacheHelper.logDebug("Conversion送信に失敗");
                }
            }
            return activity;
        }
    }
}
