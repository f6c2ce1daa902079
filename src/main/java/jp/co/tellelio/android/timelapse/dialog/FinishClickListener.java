/*
 * Handles the dialog's finish button: it sets the per-key display counter of the purchase prompt
 * back to zero, and finishes the hosting activity only when the prompt's finish flag is set.
 */
package jp.co.tellelio.android.timelapse.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import jp.co.tellelio.android.timelapse.util.Preferences;

/**
 * 「終了する」ボタン選択時の処理を実行するクラス
 */
public final class FinishClickListener implements DialogInterface.OnClickListener {
    final PromptParams prompt;

    public FinishClickListener(PromptParams prompt) {
        this.prompt = prompt;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // 購入周知ダイアログの表示回数をリセットする
        Preferences.putInt(prompt.context, "proversion_launch_count_" + prompt.key, 0);
        // 終了フラグがある場合のみ終了する
        if (prompt.finishOnClose) {
            ((Activity) prompt.context).finish();
        }
    }
}
