/*
 * Setup callback for the splash screen's billing helper: a failed setup lets the splash screen
 * proceed at once, while a successful result leaves the activity where it is.
 */
package jp.co.tellelio.android.timelapse;

import jp.co.tellelio.android.timelapse.inAppBilling.util.BillingHelper;
import jp.co.tellelio.android.timelapse.inAppBilling.util.BillingResult;

final class BillingSetupListener implements BillingHelper.OnSetupFinishedListener {

    final SplashActivity activity;

    BillingSetupListener(SplashActivity parent) {
        this.activity = parent;
    }

    @Override
    public void onSetupFinished(BillingResult result) {
        if (!result.isSuccess()) {
            SplashActivity.proceed(activity);
        }
    }
}
