/*
 * Callback contract that hands an activity and an untyped result back on completion.
 */
package com.ad.interstitial;

import android.app.Activity;

interface ActivityCallback {
	abstract void onComplete(Activity activity, Object result);
}
