/*
 * Shows a modal spinner dialog held in a static field and hides it again, locking or restoring
 * orientation through InterstitialManager. DismissTimer reads the same field after
 * AdConfig.timeoutInterval milliseconds.
 */
package com.ad.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

final class ProgressOverlay {
    static Dialog progressDialog = null;

    static void show(Activity activity) {
        CacheHelper.log("プログレスバー表示をします。", LogLevel.INFO);
        progressDialog = new Dialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Clears the dim flag, so the activity behind the transparent dialog stays undimmed.
        progressDialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ProgressBar progressbar = new ProgressBar(activity);
        progressDialog.setContentView(progressbar);
        progressDialog.show();
        // The Handler binds to the calling thread's looper, so show must run on a thread that has
        // one, normally the UI thread.
        new Handler().postDelayed(new DismissTimer(), AdConfig.timeoutInterval);
        if (activity != null) {
            InterstitialManager.applyOrientation(activity, true);
        }
      }

    /**
     * Requires show to have run first, since progressDialog is used without a null check.
     */
    static void hide(Activity activity) {
        CacheHelper.log("プログレスバーを非表示にします。", LogLevel.INFO);
        progressDialog.dismiss();
        if (activity != null) {
            InterstitialManager.applyOrientation(activity, false);
        }
        progressDialog.setOnDismissListener(new EmptyDismissListener());
    }

}
