/*
 * Sends a click log to the ad server in the background, then opens the ad's link with an
 * ACTION_VIEW intent and starts the conversion check window. openLink builds the click URL from
 * three parts: the shared query string, fields parsed from the dialog text, and the link itself.
 * It hands that URL to ClickSendTask, schedules conversion checks and starts the activity without
 * waiting for the log request to finish.
 */
package com.ad.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * リンク先に遷移させるクラス
 *
 */
final class ClickRedirect {
    /**
     * リンク先へのリダイレクトを行う。遷移前にクリック時ログの送信を行う。
     *
     * @param activity 元となるアクティビティ
     * @param dialogData ダイアログページで使用している文字列
     * @param linkUrl リンク先のURL
     */
    static void openLink(Activity activity, String dialogData, String linkUrl) {

        if (activity == null) {
            CacheHelper.log("activityがnullです。", LogLevel.ERROR);

        } else if (dialogData == null) {
            CacheHelper.log("パラメータ文字列がnullです。", LogLevel.ERROR);

        } else if (linkUrl == null) {
            CacheHelper.log("linkUrlがnullです。", LogLevel.ERROR);

        } else {
            if (activity == null || dialogData == null) {
                CacheHelper.log("引数の値がnullです。", LogLevel.ERROR);

            }else {
                // サーバーに渡すクエリ文字列のパース
                // dialogData holds tab-separated fields; the click request copies dcul, cid, ck,
                // ccrid, pid and ax from it.
                HashMap<String, String> map = CacheHelper.parseQueryString(dialogData, "\t");

                // リクエストURL作成
                String requestUrl = "";
                requestUrl += AdLoader.getServerUrl(activity);
                requestUrl += "/iav1/click?os=android";
                requestUrl += AdLoader.buildQueryString(activity);
                // Only dcul and lul go through Uri.encode; the other fields are appended as they
                // were received. Because of string concatenation, a missing key appears as the
                // text null.
                requestUrl += "&dcul=" + Uri.encode(map.get("dcul"));
                requestUrl += "&cid=" + map.get("cid");
                requestUrl += "&ck=" + map.get("ck");
                requestUrl += "&ccrid=" + map.get("ccrid");
                requestUrl += "&pid=" + map.get("pid");
                requestUrl += "&ax=" + map.get("ax");
                requestUrl += "&lul=" + Uri.encode(linkUrl);

                // クリック時ログサーバーに送信(UIスレッドで実施しないようにAsyncTaskで処理)
                new ClickRedirect().new ClickSendTask().execute(activity, requestUrl);
            }
            // CV測定
            ConversionTracker.scheduleCheck(activity);

            // リダイレクト
            Uri uri = Uri.parse(linkUrl);
            CacheHelper.log("遷移先URL = " + uri.toString(), LogLevel.DEBUG);
            // ACTION_VIEW lets the system choose the app that handles the URI's scheme. This runs
            // on the calling thread, right after the background send has been started.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));

        }
    }

    /**
     * 別スレッドでクリック時ログをサーバーに送信する。
     *
     */
    private final class ClickSendTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected final Object doInBackground(Object... params) {
            CacheHelper.log("クリックを送信:Start.", LogLevel.DEBUG);
            // 引数をアクティビティと設定する
            Activity activity = CacheHelper.asActivity(params[0]);
            String requestUrl = CacheHelper.asString(params[1]);
            // If either argument fails to convert, the request is skipped and null is returned.
            if (requestUrl == null || activity == null) {
                CacheHelper.log("引数の値がnullです。", LogLevel.ERROR);
                activity = null;

            } else {
                // クリック時ログを送信
                CacheHelper.downloadText(requestUrl);
                CacheHelper.log("クリックを送信:End.", LogLevel.DEBUG);
            }
            return activity;
        }
    }
}
