/*
 * Ad callbacks for the verify screen's interstitial: a loaded ad is only logged, and dismissing
 * the ad is what takes the user off this screen.
 */
package jp.co.tellelio.android.timelapse;

import jp.co.tellelio.android.timelapse.util.Logger;

final class InterstitialAdListener extends com.google.android.gms.ads.AdListener {

    final VerifyActivity activity;

    InterstitialAdListener(VerifyActivity parent) {
        this.activity = parent;
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        Logger.debug("onAdLoaded AD_INTERSTITIAL_ADMOB_LOADED");
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        // After the superclass handling, the activity is finished.
        this.activity.finish();
    }
}
