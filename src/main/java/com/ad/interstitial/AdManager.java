/*
 * Public entry point that stores the listener holder in a static field, forwards ad loading to
 * InterstitialManager.show, and asks InterstitialManager whether an ad is showing.
 */
package com.ad.interstitial;

import android.app.Activity;

public final class AdManager {
    static final LogLevel logLevel = LogLevel.WARN;
    /**
     * Public and static, so one listener is shared by the whole process and a later setListener
     * replaces the earlier one.
     */
    public static ListenerHolder listener;
    
    /**
     * リスナーを設定します。
     *
     * @param listenerHolder リスナー
     */
    public static void setListener(ListenerHolder listenerHolder)
    {
        listener = listenerHolder;
    }
    
    /**
     * 広告を表示します。
     *
     * @param activity アクティビティ(必須)
     * @param adRequest リクエスト
     * @param movieEnabled true=動画広告も表示する、false=しない
     */
    public static void load(Activity activity, AdRequest adRequest,
            boolean movieEnabled)
    {
        InterstitialManager.show(activity, adRequest, movieEnabled);
    }
    /**
     * 現在、広告が表示されているかを確認します。trueで広告表示中
     *
     * @param activity アクティビティ(必須)
     * @return 広告が表示されていればtrue、activityがnullのときはfalseを返します
     */
    public static boolean canShow(Activity activity)
    {
        // A null activity is logged and reported as false instead of reaching InterstitialManager.
        boolean showing = false;
        if (activity == null) {
            CacheHelper.log(
                    "activityがnullのため、処理を中断しました。", LogLevel.ERROR);
            showing = false;
        } else {
            showing = InterstitialManager.isAdShowing(activity);
        }
        return showing;
    }
}
