/*
 * Handles the "later" button: when an editor is given, it sets the stored launch count to zero and
 * replaces the first-launch time with the current time, so both values start over from this tap.
 * It then closes the dialog and reports a REMIND click.
 */
package jp.co.tellelio.android.timelapse.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import jp.co.tellelio.android.timelapse.util.Analytics;

/**
 * 「後で」ボタン選択時の処理を実行するクラス
 */
public final class RemindClickListener implements DialogInterface.OnClickListener {
    final InformationDialog host;
    final SharedPreferences.Editor editor;

    public RemindClickListener(InformationDialog host, SharedPreferences.Editor editor) {
        this.host = host;
        this.editor = editor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (editor != null) {
            // 起動回数をゼロにする
            editor.putLong("launch_count", 0L);
            // 現在時刻を取る
            long remindDate = System.currentTimeMillis();
            // 初めて実行した時刻を変更する
            editor.putLong("date_firstlaunch", remindDate);
            // Both values are written by the same apply, so they are saved together.
            editor.apply();
        }
        // 評価ダイアログを閉じる
        dialog.dismiss();
        // 結果をアナリティクスに送る
        Analytics.sendEvent((Activity) InformationDialog.context, InformationDialog.eventCategory, "Click", "REMIND");
    }
}
