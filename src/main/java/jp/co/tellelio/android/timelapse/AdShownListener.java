package jp.co.tellelio.android.timelapse;

import jp.co.tellelio.android.timelapse.util.Logger;

/**
 * Callback that only writes a debug log line when the ad is shown.
 */
final class AdShownListener implements com.ad.interstitial.ShowListener {

    final MainActivity activity;


    AdShownListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void onShown() {
        Logger.debug("ad-check GoodAdを表示した");
    }
}
