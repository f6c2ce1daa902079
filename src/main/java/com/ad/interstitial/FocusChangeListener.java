/*
 * Listener set on the ad fragment's view by FragmentShowTask that ends the ad as soon as that view
 * loses focus.
 */
package com.ad.interstitial;

import android.app.Activity;
import android.view.View;

/**
 * 広告表示時のフォーカス制御
 * フォーカスが外れると広告を閉じる。
 *
 */
final class FocusChangeListener implements
        View.OnFocusChangeListener {

    /**
     * 所属Task.
     */
    final FragmentShowTask parent;

    private final Activity activity;

    /**
     *
     * @param fragmentShowTask
     *            fragmentを表示
     * @param activity
     *            activity
     */
    FocusChangeListener(FragmentShowTask fragmentShowTask,
                        Activity activity) {
        this.parent = fragmentShowTask;
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View v,
                                    boolean hasFocus) {
        CacheHelper.log("FocusChangeを確認しました。",
                LogLevel.INFO);
        // Losing focus closes the ad through InterstitialAd.close and then calls
        // InterstitialManager.proceedAfterAd, in that order. Gaining focus only logs.
        if (!hasFocus) {
            CacheHelper
                    .log("focusが外れたため、広告表示を終了します。",
                            LogLevel.INFO);
            InterstitialAd.close(activity);
            InterstitialManager.proceedAfterAd(activity);
        }
    }

}
