/*
 * Click handler for the purchase button inside the info dialog: it asks AppUtils whether billing
 * may open and, only if so, starts the billing activity from the stored context.
 */
package jp.co.tellelio.android.timelapse.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import jp.co.tellelio.android.timelapse.inAppBilling.BillingActivity;
import jp.co.tellelio.android.timelapse.util.AppUtils;

/**
 * 購入ボタン選択時に各種アプリ内アイテム購入画面を表示する処理を行うクラス
 */
final class PurchaseClickListener implements View.OnClickListener {
    final Context context;

    PurchaseClickListener(Context context) {this.context = context;}

    @Override
    public final void onClick(final View v) {
        // 購入画面を開けるかの確認
        if(! AppUtils.canOpenBilling(context)) {
            // 処理を中断
            return;
        }

        // 購入画面を開く
        Intent intent = new Intent();
        intent.setClass(context, BillingActivity.class);
        // Nothing here closes the info dialog.
        context.startActivity(intent);
    }
}
