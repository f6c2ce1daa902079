/*
 * Runs the caller's AdRequest on the UI thread when show() stops for low storage; run() only calls
 * activeCallback.excute().
 */
package com.ad.interstitial;

import android.app.Activity;

final class LowMemoryRunnable
        implements Runnable
{
    private final Activity activity;

    LowMemoryRunnable(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        InterstitialManager.activeCallback.excute();
    }
}
