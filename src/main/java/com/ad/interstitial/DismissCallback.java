/*
 * Runs when the background cache fetch ends. A successful fetch is displayed; if nothing could be
 * displayed, it hides the loading overlay and then either shows a dialog ad or moves the app on.
 */
package com.ad.interstitial;

import android.app.Activity;

final class DismissCallback implements ActivityCallback {

    private final boolean downloadAdEnabled;

    /**
     * isLastAd decides whether a dialog ad may stand in for a missing interstitial.
     */
    DismissCallback(boolean isLastAd) {
        this.downloadAdEnabled = isLastAd;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onComplete(Activity activity, Object result) {
        Boolean isSuccess = CacheHelper.asBoolean(result);

        boolean displayed = false;
        // 広告がキャッシュできた場合
        if (isSuccess != null && isSuccess){
            displayed = InterstitialAd.displayAd(activity);
        }
        if (!displayed) {
            // キャッシュを表示できなかった場合
            if ("TRUE".equals(AdConfig.grayBackSetting)) {
                // ローディングダイアログを消す
                ProgressOverlay.hide(activity);
            }
            // noAd is reset inside this branch, so each no-ad result is acted on only once.
            if (InterstitialAd.noAd) {
                // NO_AD だったとき
                InterstitialAd.noAd = false;
                CacheHelper.log("NO_AD です！", LogLevel.INFO);
                // ダイアログを出す
                if (downloadAdEnabled && AdConfig.alertEnabled) {
                    CacheHelper.log("ダイアログ広告を読み込みます。", LogLevel.INFO);
                    AdDialogManager.showDialog(activity);
                } else {
                    InterstitialManager.proceedAfterAd(activity);
                }
            } else {
                // NO_AD じゃないとき
                InterstitialManager.proceedAfterAd(activity);
            }
        }
    }
}
