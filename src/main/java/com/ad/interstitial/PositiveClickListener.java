/*
 * Handles the dialog's positive button. When a link is present, it opens the ad link through
 * ClickRedirect and passes the manager's dialog text so the click log carries its fields. The
 * dialog is closed first only when InterstitialManager reports no result activity, and a null link
 * makes the tap do nothing.
 */
package com.ad.interstitial;

import android.app.Activity;
import android.view.View;

/**
 * Dialogの肯定ボタン押下で実行されるクラス。
 *
 */
final class PositiveClickListener implements View.OnClickListener {
    final DialogShowRunnable dialogRunnable;
    private final String linkUrl;
    private final Activity activity;

    PositiveClickListener(DialogShowRunnable dialogRunnable, String linkUrl, Activity activity) {
        this.dialogRunnable = dialogRunnable;
        this.linkUrl = linkUrl;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        CacheHelper.log("肯定が採択", LogLevel.DEBUG);
        if (linkUrl != null) {
            if (!InterstitialManager.hasResultActivity(activity)) {
                // ダイアログを閉じる
                AdDialogManager.dismissDialog();
            }
            // リダイレクトさせる
            ClickRedirect.openLink(activity, AdDialogManager.getInstance().dialogData, linkUrl);
        }
    }
}
