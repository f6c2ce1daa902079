/*
 * Builds and shows the dialog ad on the UI thread from the text the manager downloaded. When there
 * is nothing to show, it hands control back through InterstitialManager.proceedAfterAd. The text
 * is split on tabs into a map that supplies the title, body, button labels, link and impression
 * id. The created dialog is stored in the manager so that isDialogShowing and dismissDialog can
 * reach it, and its buttons get the positive and negative listeners.
 */
package com.ad.interstitial;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.HashMap;

/**
 * ダイアログ広告を生成・表示するRunnableクラス。
 *
 */
final class DialogShowRunnable implements Runnable {
    final AdDialogManager.DialogResultHandler callbackHandler;
    private final Activity activity;

    DialogShowRunnable(AdDialogManager.DialogResultHandler callback, Activity activity) {
        this.callbackHandler = callback;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // ロードデータの確認
        if (AdDialogManager.getInstance().dialogData == null) {
            CacheHelper.log("結果の取得が異常です。", LogLevel.ERROR);
            InterstitialManager.proceedAfterAd(activity);

        } else if (InterstitialManager.isAdShowing(activity)) {
            CacheHelper.log("広告を表示中のため、ダイアログ広告の処理を中断しました。", LogLevel.WARN);

        } else {
            HashMap<String, String> map = CacheHelper.parseQueryString(AdDialogManager.getInstance().dialogData, "\t");
            // Only the exact value false stops here; a missing success field goes on to build the
            // dialog.
            if ("false".equals(map.get("success"))) {
                CacheHelper.log("表示できるダイアログ広告が無いため、ダイアログ表示の処理を中断しました。", LogLevel.INFO);
                InterstitialManager.proceedAfterAd(activity);

            } else {
                // ダイアログ広告の生成
                CacheHelper.log("Dialog広告の生成:Start.", LogLevel.DEBUG);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // タップ時にアラートが消えないようにする
                builder.setCancelable(false);
                // タイトルを設定
                builder.setTitle(map.get("title"));
                // 本文の適用
                String body = map.get("body");

                // dfpUuidを渡す
                AdLoader.saveImpressionId(activity, map.get("dfpUuid"));

                // The impression id above is saved even when the body is missing and no dialog is
                // shown.
                if (body != null) {

                    // split takes a regex; ¥n matches the two characters ¥ then n. Each piece gets
                    // the line separator appended, so A¥nB becomes A, newline, B, newline.
                    String[] bodyArray = body.split("¥n");
                    body = "";
                    for (String line : bodyArray) {
                        body += line + System.getProperty("line.separator");
                    }
                    // しばらく回転向きを固定する
                    InterstitialManager.applyOrientation(activity, true);

                    final String link = map.get("lul");
                    builder.setMessage(body);

                    // Null listeners here only create the buttons; the real handlers are attached
                    // after show.
                    builder.setPositiveButton(map.get("okBtn"), null); // ＯＫable
                    builder.setNegativeButton(map.get("cancelBtn"), null); // NGable

                    // ボタン制御
                    AdDialogManager.getInstance().dialog = builder.create();
                    final AlertDialog dialog = AdDialogManager.getInstance().dialog;
                    // getButton returns the buttons only after show. Replacing their View
                    // listeners means a tap no longer dismisses the dialog by itself, so each
                    // listener decides that.
                    dialog.show();
                    // 表示回数をカウントアップ
                    AdLoader.incrementShowCount(activity);

                    // クリックの分岐
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new PositiveClickListener(this, link, activity));
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new NegativeClickListener(this, activity));
                    CacheHelper.log("Dialog広告の生成:End.", LogLevel.DEBUG);

                } else {
                    // 準備失敗の場合の処理
                    CacheHelper.log("サーバーから受け取った文字列が異常です。", LogLevel.WARN);
                    InterstitialManager.proceedAfterAd(activity);
                }
            }
        }
    }
}
