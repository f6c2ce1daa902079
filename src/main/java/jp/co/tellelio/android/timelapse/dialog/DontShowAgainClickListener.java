/*
 * Handles the "don't show again" button of the information dialog: it stores a lasting opt-out
 * flag when an editor is given, closes the dialog and reports a DONT_SHOW click to analytics.
 */
package jp.co.tellelio.android.timelapse.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import jp.co.tellelio.android.timelapse.util.Analytics;

/**
 * 「今後表示しない」ボタン選択時の処理を実行するクラス
 */
public final class DontShowAgainClickListener implements DialogInterface.OnClickListener {
    final InformationDialog host;
    final SharedPreferences.Editor editor;

    public DontShowAgainClickListener(InformationDialog host, SharedPreferences.Editor editor) {
        this.host = host;
        this.editor = editor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A null editor skips only the save; the dialog still closes and the event is still sent,
        // which casts the static context to Activity, so that context must be one.
        if (editor != null) {
            // 「今後表示しない」を有効化する
            editor.putBoolean("dontshowagain", true);
            editor.apply();
        }
        // 評価ダイアログを閉じる
        dialog.dismiss();
        // 結果をアナリティクスに送る
        Analytics.sendEvent((Activity) InformationDialog.context, InformationDialog.eventCategory, "Click", "DONT_SHOW");
    }
}
