/*
 * Runs the caller's AdRequest on the UI thread when show() stops on an old SDK; run() only calls
 * activeCallback.excute().
 */
package com.ad.interstitial;

import android.app.Activity;

final class ShowCallbackRunnable
        implements Runnable
{
    private final Activity activity;

    ShowCallbackRunnable(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        InterstitialManager.activeCallback.excute();
    }
}
