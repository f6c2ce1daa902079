/*
 * Runnable that hides the cache fragment through the activity's FragmentManager and detaches the
 * key and focus listeners that FragmentShowTask put on its view. The fragment is hidden, not
 * removed, so its state is kept. Any exception is caught and sets CacheFragment.stopped.
 */
package com.ad.interstitial;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;

/**
 * フラグメントを非表示にするクラス
 * 非表示にしたフラグメントはそのままの状態をキープする（removeではないので）
 *
 */
final class FragmentHideTask implements Runnable {

    private final CacheFragment fragment;
    private final Activity activity;

    /**
     * フラグメントを非表示にするクラス
     *
     * @param cacheFragment
     *            FMCommonAdFragment
     * @param activity
     *            Activity
     */
    FragmentHideTask(CacheFragment cacheFragment,
                     Activity activity) {
        this.fragment = cacheFragment;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Nothing happens if the fragment is null or is not attached to an activity.
        if (fragment != null
                && fragment.getActivity() != null) {
            FragmentManager
                    fmManager = activity.getFragmentManager();
            if (fmManager == null) {
                return;
            }
            try {
                FragmentTransaction transaction = fmManager
                        .beginTransaction();
                CacheHelper.log("Fragment非表示", LogLevel.FRAGMENT);
                transaction.hide(fragment);
                transaction.commit();

                // Clearing the listeners means a hidden view no longer closes the ad on BACK or on
                // focus loss.
                View view = fragment.getView();
                // リスナ除去
                view.setOnKeyListener(null);
                view.setOnFocusChangeListener(null);
                // Runs the committed hide at once instead of waiting for the main thread to
                // process it.
                fmManager.executePendingTransactions();
            } catch (Exception e) {
                // Any exception, including one from a null view returned by getView, lands here
                // and sets the shared stopped flag instead of propagating.
                CacheFragment.stopped = true;
                CacheHelper.log("Fragment処理中(hide)に問題発生.Fragment処理回避.Exception#getMessage="
                                + e.getMessage(),
                        LogLevel.WARN);
            }

        }
    }
}
