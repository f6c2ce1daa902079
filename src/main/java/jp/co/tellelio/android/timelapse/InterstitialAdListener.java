package jp.co.tellelio.android.timelapse;

import jp.co.tellelio.android.timelapse.util.Logger;

final class InterstitialAdListener extends com.google.android.gms.ads.a_2 {

    final VerifyActivity activity;

    InterstitialAdListener(VerifyActivity parent) {
        this.activity = parent;
    }

    @Override
    public void a() {
        // Calls the superclass first, then logs.
        super.a();
        Logger.debug("onAdLoaded AD_INTERSTITIAL_ADMOB_LOADED");
    }

    @Override
    public void c() {
        super.c();
        // After the superclass handling of c(), the activity is finished.
        this.activity.finish();
    }
}
