package com.ad.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.widget.ProgressBar;

final class ProgressOverlay {
    static Dialog progressDialog = null;

    static void show(Activity activity) {
        CacheHelper.log("プログレスバー表示をします。", LogLevel.INFO);
        progressDialog = new Dialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.requestWindowFeature(1);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        progressDialog.getWindow().setFlags(0, 2);
        ProgressBar progressbar = new ProgressBar(activity);
        progressDialog.setContentView(progressbar);
        progressDialog.show();
        long delayMills = AdConfig.timeoutInterval;
        (new Handler()).postDelayed(new DismissTimer(), delayMills);
        if (activity != null) {
            InterstitialManager.applyOrientation(activity, true);
        }
      }

    static void hide(Activity activity) {
        CacheHelper.log("プログレスバーを非表示にします。", LogLevel.INFO);
        progressDialog.dismiss();
        if (activity != null) {
            InterstitialManager.applyOrientation(activity, false);
        }
        progressDialog.setOnDismissListener(new EmptyDismissListener());
    }

}
