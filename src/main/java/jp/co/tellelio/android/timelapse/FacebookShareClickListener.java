/*
 * Click handler on the verify screen that sends a Facebook-message click event under the
 * activity's tag before starting the activity's messenger share; activity.context must be an
 * Activity for the cast.
 */
package jp.co.tellelio.android.timelapse;

import android.app.Activity;
import android.view.View;

import jp.co.tellelio.android.timelapse.util.Analytics;

final class FacebookShareClickListener implements View.OnClickListener {

    final VerifyActivity activity;

    FacebookShareClickListener(VerifyActivity parent) {
        this.activity = parent;
    }

    @Override
    public void onClick(View v) {
        Analytics.sendEvent((Activity) activity.context,
                activity.tag, "Click", "clickFacebookMessage");
        VerifyActivity.shareToMessenger(activity);
    }
}
