/*
 * Runs after the overlay's timeout. If the progress dialog is still showing, it becomes
 * cancelable, and it is hidden only when grayBackSetting is exactly TRUE.
 */
package com.ad.interstitial;

import android.app.Activity;

final class DismissTimer
        implements Runnable
{

    @Override
    public final void run()
    {
        if(ProgressOverlay.progressDialog != null && ProgressOverlay.progressDialog.isShowing()){
            Activity activity = CacheHelper.asActivity(ProgressOverlay.progressDialog.getContext());
            ProgressOverlay.progressDialog.setCancelable(true);
            if("TRUE".equals(AdConfig.grayBackSetting)){
                ProgressOverlay.hide(activity);
            }
        }
    }
}
