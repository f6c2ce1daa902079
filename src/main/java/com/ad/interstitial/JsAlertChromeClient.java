/*
 * Saves each JavaScript alert message from the ad page as the activity's impression id instead of
 * showing a dialog.
 */
package com.ad.interstitial;

import android.app.Activity;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class JsAlertChromeClient extends WebChromeClient {

    private final Activity activity;

    JsAlertChromeClient(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message,
                             JsResult result) {
        AdLoader.saveImpressionId(activity, message);
        // Confirming and returning true marks the alert as handled, so no dialog appears.
        result.confirm();
        return true;
    }
}
