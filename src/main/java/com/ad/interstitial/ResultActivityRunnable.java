/*
 * Opens the Activity whose class name proceedAfterAd read from storage, then clears that stored
 * name. On the UI thread it resolves the name with Class.forName and starts that class from the
 * given activity. An unknown class is only logged. The stored name is cleared either way, so a
 * later ad does not reopen it.
 */
package com.ad.interstitial;

import android.app.Activity;
import android.content.Intent;

final class ResultActivityRunnable
        implements Runnable
{
    private final Activity activity;
    private final String className;

    ResultActivityRunnable(Activity activity, String className)
    {
        this.activity = activity;
        this.className = className;
    }

    @Override
    public final void run()
    {
        if (this.activity != null) {
            Class<?> classToLoad = null;
            try {
                classToLoad = Class.forName(this.className);
            } catch (ClassNotFoundException e) {
                CacheHelper.logDebug("Exception:" + e);
            }
            if (classToLoad != null) {
                Intent intent = new Intent(this.activity, classToLoad);
                this.activity.startActivity(intent);
            }
        }
        CacheHelper.saveString(this.activity, "resultActivityClassKey", "");
    }
}
