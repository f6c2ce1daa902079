/*
 * Adds the shared ad fragment, hidden, to the activity's content view on the UI thread, and
 * records in CacheFragment.stopped whether the add succeeded.
 */
package com.ad.interstitial;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

final class FragmentAddTask implements Runnable {

    private final FragmentManager manager;
    private final Activity activity;
    private final String tag;

    FragmentAddTask(final FragmentManager manager,
                           final Activity activity,
                           final String tag) {
        this.manager = manager;
        this.activity = activity;
        this.tag = tag;
    }

    @Override
    public void run() {
        CacheHelper.log("FMCommonAdFragmentのcontentへの追加:Start.", LogLevel.DEBUG);

        try {
            /* 広告表示用 Fragment を非表示で追加 */
            FragmentTransaction transaction = manager.beginTransaction();
            CacheFragment fragmentObject = CacheFragment.getOrCreate();
            // Adding an already attached fragment would throw, so that case skips the add; hide is
            // still applied either way.
            if (!fragmentObject.isAdded()) {
                transaction.add(android.R.id.content, fragmentObject, tag);
            }
            transaction.hide(fragmentObject);
            transaction.commit();

            CacheFragment.stopped = false;


            // Runs the commit at once, so isAdded is already true for code that checks it after
            // this task.
            manager.executePendingTransactions();

        } catch (final Exception e) {
            // Any failure leaves stopped true, so isAdShowing reports that no ad is showing.
            CacheFragment.stopped = true;
            CacheHelper.log("Fragment処理中(addFragment)に問題発生.Fragment処理回避.Exception#getMessage="
                    + e.getMessage(), LogLevel.WARN);
        }

        CacheHelper.log("FMCommonAdFragmentの追加:End.", LogLevel.DEBUG);
    }
}
