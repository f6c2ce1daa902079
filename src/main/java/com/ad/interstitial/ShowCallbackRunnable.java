package com.ad.interstitial;

import android.app.Activity;

final class ShowCallbackRunnable
        implements Runnable
{
    private final Activity activity;

    ShowCallbackRunnable(Activity paramActivity)
    {
        this.activity = paramActivity;
    }

    @Override
    public final void run()
    {
        // Runs whichever caller show() stored most recently.
        InterstitialManager.activeCallback.excute();
    }
}
