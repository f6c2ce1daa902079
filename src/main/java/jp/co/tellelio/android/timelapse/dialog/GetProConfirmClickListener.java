/*
 * Dismisses the dialog that reported the press, whatever which holds. The constructor takes a
 * Context, but the click itself only closes the dialog.
 */
package jp.co.tellelio.android.timelapse.dialog;

import android.content.Context;
import android.content.DialogInterface;

/**
 * PROバージョン案内ダイアログの「確認」ボタン選択時の処理を実行するクラス
 */
final class GetProConfirmClickListener implements DialogInterface.OnClickListener {
    GetProConfirmClickListener(Context context) {
    }

    /**
     * Only closes the dialog.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
