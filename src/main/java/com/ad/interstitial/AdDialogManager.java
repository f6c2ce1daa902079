/*
 * Loads a dialog ad's text from the server on a background task and, once it arrives, passes it to
 * a UI-thread runnable that builds the AlertDialog. One lazily created singleton holds the shared
 * state: the pending callback, the load status, the downloaded text and the current dialog.
 * showDialog first dismisses any dialog that is showing. It then registers a callback only if none
 * is pending and starts the load. onPostExecute calls that callback with whether text arrived,
 * then clears it so the next showDialog can start another load.
 */
package com.ad.interstitial;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;

/**
 * ダイアログ広告を管理するクラス。
 *
 */
final class AdDialogManager {
    /**
     * インスタンスの管理
     */
    private static AdDialogManager instance = null;
    /**
     * callbackの起動状況
     */
    private ThreadStatus state = ThreadStatus.UnKnown;
    /**
     * コールバック処理
     */
    private ActivityCallback callback = null;
    /**
     * ダイアログ広告文字列
     */
    String dialogData = null;
    /**
     * ダイアログオブジェクト
     */
    AlertDialog dialog = null;

    /**
     * インスタンスのゲッター。
     *
     */
    static AdDialogManager getInstance() {
        // Every static helper goes through this accessor, so all of them share the same callback,
        // text and dialog.
        if (instance == null) {
            instance = new AdDialogManager();
        }
        return instance;
    }

    /**
     * ダイアログの状態を返す。
     *
     * @return 表示中状態なら、true
     */
    static boolean isDialogShowing() {
        AdDialogManager manager = getInstance();
        return manager.dialog != null && manager.dialog.isShowing();
    }

    /**
     * ダイアログ広告用データの取得を開始し、取得後にダイアログを表示させる。
     *
     * @param activity 元となるアクティビティ
     */
    static void showDialog(Activity activity) {
        if (activity == null) {
            CacheHelper.log("activityがnullです。", LogLevel.ERROR);
        } else if (InterstitialManager.isAdShowing(activity)) {
            CacheHelper.log("広告を表示中のため、ダイアログ広告の処理を中断しました。", LogLevel.WARN);

        } else {
            AlertDialog dialog = getInstance().dialog;
            if (dialog != null && dialog.isShowing()) {
                // Exceptions from dismiss are swallowed so that a failing dismiss cannot stop the
                // new load from starting.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }

            // コールバックを登録できた場合のみデータ取得を開始する
            boolean isAsyncTask = true;
            // ダイアログ広告を起動可能か判定する
            DialogResultHandler callback = new AdDialogManager.DialogResultHandler();
            // A non-null callback means an earlier load has not yet reached onPostExecute. This
            // second request is then dropped rather than queued, and its new handler is discarded.
            if (getInstance().callback == null) {
                CacheHelper.logDebug("CallBackの登録:Success.");
                // 起動していない場合、コールバック処理を登録　
                getInstance().callback = callback;
            } else {
                // すでに起動している場合
                isAsyncTask = false;
                CacheHelper.logDebug("CallBackの登録:Failed.");
            }

            if (isAsyncTask) {
                // 新規スレッドでデータロード
                getInstance().new DialogLoadTask().execute(activity);
            }
        }
    }

    /**
     * ダイアログを閉じる。
     *
     */
    static void dismissDialog() {
        AlertDialog alert = getInstance().dialog;
        if (isDialogShowing()) {
            alert.dismiss();
        }
    }

    /**
     * コールバックを削除する。
     *
     */
    static void clearCallback() {
        if (getInstance().callback != null) {
            getInstance().callback = null;
            CacheHelper.log("CallBackの削除:Success.", LogLevel.DEBUG);
        }
    }

    /**
     * 別スレッドでダイアログ広告用データを取得し、
     * UIスレッドでコールバックを呼び出す。
     *
     */
    private final class DialogLoadTask extends AsyncTask<Activity, Void, Activity> {
        Boolean hasData = false;

        @Override
        protected final Activity doInBackground(Activity... activities) {
            return loadDialogData(activities);
        }

        @Override
        protected final void onPostExecute(Activity resultActivity) {
            // resultActivity is null when the load was skipped as a duplicate, and then no
            // callback runs. callback here is the manager's field, not a field of the task.
            if (resultActivity != null && callback != null) {
                callback.onComplete(resultActivity, hasData);
            }
            // The callback is cleared on every path, so a failed or skipped load still lets the
            // next showDialog register a new one.
            AdDialogManager.clearCallback();
        }

        private synchronized Activity loadDialogData(Activity... activities) {

            CacheHelper.log("ダイアログ広告用データ取得:Start.", LogLevel.DEBUG);
            Activity activity = null;
            try {
                // A status of StartThread means another load is in progress. Returning null here
                // makes onPostExecute skip the callback.
                if (state == ThreadStatus.StartThread) {
                    CacheHelper.log("多重起動防止のため、ダイアログ広告情報読み込み処理を中断します。", LogLevel.WARN);
                    return activity;
                }
                state = ThreadStatus.StartThread;
                activity = CacheHelper.asActivity(activities[0]);
                // リクエストURL作成
                String requestUrl = "";
                requestUrl += AdLoader.getServerUrl(activity);
                requestUrl += "/iav1/dialogue?os=android";
                requestUrl += AdLoader.buildQueryString(activity);

                // 画面表示用のデータを取得 ※サーバー同期処理(タイムアウトに注意)
                dialogData = CacheHelper.downloadText(requestUrl);
            } catch (Exception e) {
                // Any failure, including one while building the URL, clears the text, so
                // DialogShowRunnable cannot show text left from an earlier load.
                state = ThreadStatus.ErrorThread;
                dialogData = null;
                CacheHelper.logDebug("Exception:" + e);
            }

            // ErrorThread stays in place until the next load sets StartThread; otherwise the
            // status ends as EndThread.
            if (state != ThreadStatus.ErrorThread) {
                state = ThreadStatus.EndThread;
            }

            // hasData reflects only this load's download, so a null response leaves it false.
            if (dialogData != null) {
                hasData = true;
            }
            CacheHelper.log("ダイアログ広告用データ取得:End.", LogLevel.DEBUG);

            return activity;
        }
    }

    /**
     * {@link AdDialogManager} のコールバック処理。
     *
     */
    static final class DialogResultHandler implements ActivityCallback {
        @Override
        public final void onComplete(Activity activity, Object result) {
            // result is the task's hasData flag; anything that does not convert to true shows no
            // dialog.
            Boolean isExist = CacheHelper.asBoolean(result);
            // runOnUiThread runs the action immediately when it is already on the UI thread, which
            // is the case when it is called from onPostExecute.
            if (isExist != null && isExist) {
                // メインスレッドでアラート広告の処理を起動する。
                activity.runOnUiThread(new DialogShowRunnable(this, activity));
            }
        }
    }
}
