/*
 * Handles the dialog's negative button: it closes only the dialog, releases the orientation lock
 * taken when the dialog was shown, and lets the host flow continue through proceedAfterAd.
 */
package com.ad.interstitial;

import android.app.Activity;
import android.view.View;

/**
 * Dialogの否定ボタン押下で実行されるクラス。
 *
 */
final class NegativeClickListener implements View.OnClickListener {
    final DialogShowRunnable dialogRunnable;
    private final Activity activity;

    NegativeClickListener(DialogShowRunnable dialogRunnable, Activity activity) {
        this.dialogRunnable = dialogRunnable;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        CacheHelper.log("否定が採択", LogLevel.DEBUG);
        // ダイアログだけを消す
        AdDialogManager.dismissDialog();
        InterstitialManager.applyOrientation(activity, false);
        InterstitialManager.proceedAfterAd(activity);
    }
}
