/*
 * Dismisses the dialog that reported the press, whatever button id arrives in which. Nothing else
 * runs.
 */
package jp.co.tellelio.android.timelapse.dialog;

import android.content.DialogInterface;

/**
 * 近日公開ダイアログの「閉じる」ボタン選択時の処理を実行するクラス
 */
final class ComingSoonCloseClickListener implements DialogInterface.OnClickListener {

    /**
     * Only closes the dialog.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
