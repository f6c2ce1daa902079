/*
 * Dismisses the dialog that reported the press and ignores which. No result is passed back to the
 * code that opened it.
 */
package jp.co.tellelio.android.timelapse.dialog;

import android.content.DialogInterface;

/**
 * 共通ダイアログの否定ボタン選択時の処理を実行するクラス
 */
final class CommonNegativeClickListener implements DialogInterface.OnClickListener {

    /**
     * Only closes the dialog.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
