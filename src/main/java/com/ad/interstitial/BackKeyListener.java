package com.ad.interstitial;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

/**
 * 広告表示時のbackキー押下制御
 * backキー押下で広告を閉じる
 *
 */
final class BackKeyListener implements View.OnKeyListener {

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
    BackKeyListener(FragmentShowTask fragmentShowTask,
                    Activity activity) {
        this.parent = fragmentShowTask;
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View v, int keyCode,
                               KeyEvent event) {
        CacheHelper.log("ボタンが押下されました。:"
                + keyCode, LogLevel.INFO);
        boolean result = false;
        // Only BACK closes the ad, on its down event, and returns true to consume the key. Every
        // other key returns false, so normal key handling continues.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CacheHelper.log("BACKボタンが押下されました。",
                    LogLevel.INFO);
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                InterstitialAd.close(activity);
            }
            result = true;
        }
        return result;
    }
}
