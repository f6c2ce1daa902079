/*
 * Runnable that puts the cache fragment on screen and arms it as the interstitial. It applies the
 * orientation, adds and shows the fragment, brings its root view to the front and gives it focus.
 * It then attaches BackKeyListener and FocusChangeListener, so BACK or focus loss closes the ad.
 * Finally it increments the show count, calls start() in the ad page, and deletes the cache.
 */
package com.ad.interstitial;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;

/**
 * フラグメントを表示するタスク。
 */
final class FragmentShowTask implements Runnable {

    private final CacheFragment fragment;
    private final Activity activity;

    /**
     * フラグメントを表示するクラス
     *
     * @param cacheFragment
     *            CacheFragment
     * @param activity
     *            Activity
     */
    FragmentShowTask(CacheFragment cacheFragment, Activity activity) {
        this.fragment = cacheFragment;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // An unattached fragment or missing fragment manager ends the task before anything is
        // shown or counted.
        if (fragment.getActivity() == null) {
            return;
        }
        FragmentManager
                fmManager = activity.getFragmentManager();
        if (fmManager == null) {
            return;
        }
        InterstitialManager.applyOrientation(activity, true);
        CacheFragment.addFragment(activity);
        final FragmentTransaction transaction =
                fmManager.beginTransaction();
        CacheHelper.log("Fragment表示", LogLevel.FRAGMENT);
        transaction.show(fragment);
        // A failed commit sets CacheFragment.stopped but does not end the method; the view setup,
        // show count and start() call below still run.
        try {
            transaction.commit();
            fmManager.executePendingTransactions();
        } catch (Exception e) {
            CacheFragment.stopped = true;
            CacheHelper.log("Fragment処理中(show)に問題発生.Fragment処理回避.Exception#getMessage="
                            + e.getMessage(),
                    LogLevel.WARN);
        }

        // Focus is requested before the focus listener is attached, so only a later loss of focus
        // closes the ad.
        final View view = fragment.getView();
        final View rootView = view
                .getRootView();
        if (rootView != null) {
            rootView.bringToFront();
        }
        // フォーカスをフラグメントに
        view.requestFocus();
        // backボタン押下時の挙動を変更
        view.setOnKeyListener(new BackKeyListener(this, activity));
        // フォーカスが外れた時の挙動を変更
        view.setOnFocusChangeListener(new FocusChangeListener(this,
                activity));
        AdLoader.incrementShowCount(activity);
        // 広告側のstart()を呼び出す
        AdWebViewClient.executeJavascript(activity,
                "start();");

        InterstitialAd.deleteCache(activity);
        CacheHelper.log("キャッシュを削除", LogLevel.DEBUG);
    }
}
