/*
 * Callback handed to AdWebViewClient; a result that converts to true shows the ad fragment, and
 * false or null does nothing.
 */
package com.ad.interstitial;

import android.app.Activity;

final class CloseCallback implements ActivityCallback {

    @Override
    public void onComplete(Activity activity, Object result) {
        Boolean isSuccess = CacheHelper.asBoolean(result);
        if (isSuccess != null && isSuccess) {
            CacheFragment.showAd(activity);
        }
    }
}
