/*
 * Runnable that removes the fragment returned by CacheFragment.getOrCreate from the activity, then
 * executes the transaction at once. If that fragment is not added, the task logs a warning and
 * skips the removal. Any exception is caught and sets CacheFragment.stopped.
 */
package com.ad.interstitial;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

/**
 * フラグメントを削除するタスク
 *
 */
final class FragmentRemoveTask implements Runnable {

    /**
     * 上位Activity.
     */
    private final Activity activity;

    /**
     * フラグメントを削除するクラス
     *
     * @param activity
     *            Activity
     */
    FragmentRemoveTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        CacheHelper.log("FMCommonAdFragmentの削除:Start.",
                LogLevel.DEBUG);
        try {
            FragmentManager fm = activity
                    .getFragmentManager();
            final CacheFragment fragment = CacheFragment.getOrCreate();

            // When the fragment is not added, the method returns here, so the end log below is not
            // written.
            if (!fragment.isAdded()) {
                // 広告表示枠がaddされていない状態検知
                CacheHelper
                        .log("広告表示枠がadd"
                                + "されていないため、対象のremoveを中断し"
                                + "ました。",
                                LogLevel.WARN);
                return;
            }
            FragmentTransaction fragmentTransaction = fm
                    .beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
            // Forces the removal to finish before run returns.
            fm.executePendingTransactions();
        } catch (Exception e) {
            // Failures such as a null FragmentManager are caught here; the stopped flag is set and
            // the end log is still written.
            CacheFragment.stopped = true;
            CacheHelper
                    .log("Fragment処理中に問題発生(removeFragment)"
                                    + ".Fragment処理回避.Exception#getMessage="
                                    + e.getMessage(), LogLevel.WARN);
        }
        CacheHelper.log("FMCommonAdFragmentの削除:End.",
                LogLevel.DEBUG);
    }
}
