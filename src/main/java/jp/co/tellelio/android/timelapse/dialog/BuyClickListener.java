/*
 * Button handler for a dialog that opens the in-app billing screen, using the context kept in the
 * shared prompt settings.
 */
package jp.co.tellelio.android.timelapse.dialog;

import android.content.DialogInterface;
import android.content.Intent;

import jp.co.tellelio.android.timelapse.inAppBilling.BillingActivity;

/**
 * ダイアログから課金の購入画面を表示するクラス
 */

public final class BuyClickListener implements DialogInterface.OnClickListener {
    /**
     * Only the context of these shared prompt settings is used here.
     */
    final PromptParams prompt;

    public BuyClickListener(PromptParams prompt) {
        this.prompt = prompt;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // 課金の購入画面に遷移
        Intent intent = new Intent().setClass(prompt.context, BillingActivity.class);
        prompt.context.startActivity(intent);
    }
}
