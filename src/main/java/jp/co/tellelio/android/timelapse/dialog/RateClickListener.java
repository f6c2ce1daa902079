/*
 * Handles the "rate now" button: it tries to open the app's store page, records which version was
 * rated, closes the dialog and reports a RATE click. The package name, event category and context
 * all come from static fields of InformationDialog.
 */
package jp.co.tellelio.android.timelapse.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import jp.co.tellelio.android.timelapse.util.Analytics;

/**
 * 「今すぐ評価する」ボタン選択時の処理を実行するクラス
 */
public final class RateClickListener implements DialogInterface.OnClickListener {
    final InformationDialog host;
    final SharedPreferences.Editor editor;

    public RateClickListener(InformationDialog host, SharedPreferences.Editor editor) {
        this.host = host;
        this.editor = editor;
    }

    /**
     * The store page is opened first. When nothing handles market: URIs, nothing opens and the
     * rest still runs.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Google Playのアプリページを開く
        try {
            InformationDialog.context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + InformationDialog.packageName)));
        } catch (ActivityNotFoundException e) {
            // ストアアプリが無い場合は何もしない
        }
        // With a null editor the rated version is not saved, but the dialog still closes and the
        // event is still sent.
        if (editor != null) {
            // 評価したバージョンを保存する
            editor.putInt("rate_version", InformationDialog.getRateVersion());
            // The static context is later cast to Activity for analytics, so it must be one.
            editor.apply();
        }
        // 評価ダイアログを閉じる
        dialog.dismiss();
        // 結果をアナリティクスに送る
        Analytics.sendEvent((Activity) InformationDialog.context, InformationDialog.eventCategory, "Click", "RATE");
    }
}
