/*
 * Timer task that reruns the installed-app conversion check with isScheduled true, so the shared
 * end time can stop it.
 */
package com.ad.interstitial;

import android.app.Activity;

import java.util.TimerTask;

/**
 * タイマ定期実行するためのクラス。
 *
 */
final class ConversionTimerTask extends TimerTask {
    private final Activity activity;

    ConversionTimerTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ConversionTracker.checkInstalledApps(activity, true);
    }
}
