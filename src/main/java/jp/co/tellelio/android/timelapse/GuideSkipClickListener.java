/*
 * Skip button of the guide web view. It logs an analytics event unless the version name contains
 * demo. On first boot it clears the first_boot flag and opens the splash screen, and it always
 * closes the guide afterwards.
 */
package jp.co.tellelio.android.timelapse;

import android.content.Intent;
import android.view.View;

import jp.co.tellelio.android.timelapse.util.Analytics;
import jp.co.tellelio.android.timelapse.util.AppUtils;
import jp.co.tellelio.android.timelapse.util.Preferences;

final class GuideSkipClickListener implements View.OnClickListener
{
    final WebViewActivity activity;

    GuideSkipClickListener(WebViewActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
        if (!AppUtils.getVersionName(activity).contains("demo"))
        {
            Analytics.sendEvent(activity, WebViewActivity.logTag, "Click", "start_guide_skip");
        }
        // The default of true makes a missing preference count as first boot. Because the flag is
        // then written as false, later skips only close the guide.
        if (Preferences.getBoolean(activity, "first_boot", true))
        {
            Preferences.putBoolean(activity, "first_boot", false);
            Intent intent = new Intent();
            intent.setClass(activity, SplashActivity.class);
            activity.startActivity(intent);
        }
        // Runs on both paths, so the guide closes whether or not the splash screen was started.
        activity.finish();  // back
    }
}
