/*
 * Shows a web page in a WebView, either the start guide or a URL passed in the intent. Intent
 * extras choose the URL source (create_mode) and the action bar style (invoker); onCreate then
 * shows one of three layers depending on the network and the URL. GuideWebViewClient hides the
 * progress layer when a page finishes, shows the unconnected layer if an error was received, and
 * intercepts the guide-end link to send an analytics event, open the splash screen on first boot
 * and close.
 */
package jp.co.tellelio.android.timelapse;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.tellelio.android.timelapse.util.Analytics;
import jp.co.tellelio.android.timelapse.util.AppUtils;
import jp.co.tellelio.android.timelapse.util.Logger;
import jp.co.tellelio.android.timelapse.util.Preferences;

public class WebViewActivity extends AppCompatActivity {

    static final String logTag = WebViewActivity.class.getSimpleName();
    /**
     * Set by onReceivedError and never cleared, so after one error every later finished page shows
     * the unconnected layer.
     */
    private boolean hasError = false;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url;
        Logger.debug();
        // create_mode 0, which is also the value when the extra is absent, loads the start guide
        // URL from resources.
        if (getIntent().getIntExtra("create_mode", 0) == 0) {
            url = getString(R.string.startguide_url);
            // Before KitKat the URL is rewritten by the replace below to point at a different
            // guide path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                url = url.replace("startguide", "startguide/legacy");
                Logger.debug("replace=" + url);
            }
        } else {
            // May be null when the intent carries no data; that case shows the preparing layer
            // below.
            url = getIntent().getDataString();
        }

        // アクションバーの設定
        if (getIntent().getIntExtra("invoker", 0) == 0) {
            // Reached for invoker 0, also the default: the title is replaced by a custom view
            // whose skip button gets GuideSkipClickListener.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setCustomView(R.layout.actionbar_startguide);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.getCustomView().findViewById(R.id.button_skip).setOnClickListener(new GuideSkipClickListener(this));
            }
        } else {
            // Any other invoker value gets an up arrow and a close title instead.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(getString(R.string.common_close));
            }
        }

        setContentView(R.layout.activity_webview);

        // Without a network only the unconnected layer is shown and the WebView is never
        // configured.
        if (AppUtils.isNetworkAvailable(this)) {
            if (url == null || url.isEmpty()) {
                findViewById(R.id.preparingLayer).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.progressBarLayer).setVisibility(View.VISIBLE);
                webView = (WebView) findViewById(R.id.webView);
                // Form data saving, JavaScript and the app cache are turned on before the first
                // load.
                webView.getSettings().setSaveFormData(true);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setAppCacheEnabled(true);
                webView.setWebViewClient(new GuideWebViewClient());
                webView.setWebChromeClient(new WebChromeClient());
                if (url != null && !url.isEmpty()) {
                    webView.loadUrl(url);
                }
            }
        } else {
            findViewById(R.id.unconnectedLayer).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            // 戻る
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendScreenView(this, logTag);
    }

    private final class GuideWebViewClient extends WebViewClient {

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.debug();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            Logger.debug();
            // The progress layer is hidden whether or not loading failed.
            findViewById(R.id.progressBarLayer).setVisibility(View.GONE);
            if (hasError) {
                findViewById(R.id.unconnectedLayer).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.debug();
            hasError = true;
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug("url= " + url);

            // All three substrings must appear for the link to count as the guide-end action; any
            // other URL returns false and the WebView loads it normally.
            if (url.contains("easylapse://") && url.contains("action=") && url.contains("press_start_guide_end")) {
                //DEMO版以外でスタートガイドを閲覧したことを記録するための解析イベント送信
                if (!AppUtils.getVersionName(WebViewActivity.this).contains("demo")) {
                    Analytics.sendEvent(WebViewActivity.this, logTag, "Click", "press_start_guide_end");
                }
                //アプリ初回起動時であればスプラッシュへ
                if (Preferences.getBoolean(WebViewActivity.this, "first_boot", true)) {
                    // first_boot reads as true when never stored, so only the first guide-end
                    // visit clears it and opens the splash screen; later visits just close.
                    Preferences.putBoolean(WebViewActivity.this, "first_boot", false);
                    Intent intent = new Intent();
                    intent.setClass(WebViewActivity.this, SplashActivity.class);
                    startActivity(intent);
                }
                // Returning true tells the WebView the link was handled, so the custom URL itself
                // is never loaded.
                finish();
                return true;
            }
            return false;
        }
    }
}
