/*
 * At launch this either hands off to WebViewActivity and finishes, or starts billing setup, binds
 * the billing service and loops the splash video. launchTask, posted on the shared handler, opens
 * MainActivity after SPLASH_TIME. proceed can move it forward and onDestroy cancels it. products
 * collects the sku details that arrive through addProduct while the splash is shown. onDestroy
 * also unbinds and disposes whatever onCreate set up.
 */
package jp.co.tellelio.android.timelapse;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.VideoView;

import com.a.a.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.tellelio.android.timelapse.inAppBilling.util.BillingHelper;
import jp.co.tellelio.android.timelapse.util.Analytics;
import jp.co.tellelio.android.timelapse.util.Logger;
import jp.co.tellelio.android.timelapse.util.Preferences;

/**
 * Launcher: on first boot opens the start guide; otherwise plays the splash video while the
 * billing service is set up and its products are queried, then goes on to MainActivity.
 */
public class SplashActivity extends AppCompatActivity {

    static final String logTag = SplashActivity.class.getSimpleName();
    /**
     * Milliseconds before launchTask runs by itself, so 3000 gives a three-second splash.
     */
    private static final long SPLASH_TIME = 3000;

    a helper;
    final Handler handler = new Handler();
    VideoView videoView;
    final Runnable launchTask = new LaunchTask();
    /** sku -> {title, description, price} from the billing service. */
    final Map<String, String[]> products = new LinkedHashMap<>();
    private BillingHelper billingHelper;
    private BillingServiceConnection serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug();

        // 初回起動時はスタートガイドを表示する(Skipまたは最終ページでスプラッシュに戻る)
        if (Preferences.getBoolean(this, "first_boot", true)) {
            // The default true means a missing first_boot flag counts as a first boot.
            Intent intent = new Intent();
            intent.setClass(this, WebViewActivity.class);
            intent.putExtra("create_mode", 0);
            intent.putExtra("invoker", 0);
            startActivity(intent);
            // finish and return end onCreate before the layout and billing setup. onDestroy then
            // finds serviceConnection and billingHelper still null and skips both.
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);

        // アプリ内課金の準備
        billingHelper = new BillingHelper(this);
        billingHelper.startSetup(new BillingSetupListener(this));
        serviceConnection = new BillingServiceConnection(this);
        Intent serviceIntent = new Intent(BillingHelper.BIND_ACTION);
        serviceIntent.setPackage(BillingHelper.BIND_PACKAGE);
        // bindService returns false when it cannot bind. The connection is then dropped so
        // onDestroy does not unbind something that was never bound.
        if (!bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
        }

        // スプラッシュ動画の再生
        videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setOnPreparedListener(new PlaybackPreparedListener(this));
        videoView.setOnCompletionListener(new LoopCompletionListener(this));
        videoView.setOnErrorListener(new PlaybackErrorListener(this));
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash));

        // The timer starts whatever the state of the video or billing, so MainActivity opens after
        // three seconds even if neither has finished.
        handler.postDelayed(launchTask, SPLASH_TIME);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendScreenView(this, logTag);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending launchTask stops it from starting MainActivity after this activity
        // is gone.
        handler.removeCallbacks(launchTask);
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    /** Billing setup failed: no products will come, so the splash goes on at once. */
    static void proceed(SplashActivity activity) {
        // Removing before posting leaves at most one pending launchTask, so the delayed post and
        // this one cannot both start MainActivity.
        activity.handler.removeCallbacks(activity.launchTask);
        activity.handler.post(activity.launchTask);
    }

    static void addProduct(SplashActivity activity, String sku, String title, String desc, String price) {
        Logger.debug("sku=" + sku + " price=" + price);
        // A repeated sku overwrites its earlier details, and the LinkedHashMap keeps the position
        // of the first insertion.
        activity.products.put(sku, new String[]{title, desc, price});
    }

    private final class LaunchTask implements Runnable {
        @Override
        public void run() {
            Intent intent = new Intent();
            intent.setClass(SplashActivity.this, MainActivity.class);
            startActivity(intent);
            // finish takes the splash off the back stack, so Back from MainActivity does not
            // return here.
            finish();
        }
    }
}
