package jp.co.tellelio.android.timelapse;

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

/**
 * Shows the introduction page given in the extra "link_url" (the server config's welcome_site).
 */
public class IntroduceActivity extends AppCompatActivity {

    static final String logTag = IntroduceActivity.class.getSimpleName();
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug();
        String url = getIntent().getStringExtra("link_url");

        // アクションバーの設定(invoker 1: アプリ設定から)
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (getIntent().getIntExtra("invoker", 0) == 0) {
                actionBar.setDisplayShowTitleEnabled(false);
            } else {
                actionBar.setTitle(getString(R.string.common_close));
            }
        }

        setContentView(R.layout.activity_webview);

        if (AppUtils.isNetworkAvailable(this)) {
            if (url == null || url.isEmpty()) {
                findViewById(R.id.preparingLayer).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.progressBarLayer).setVisibility(View.VISIBLE);
                webView = (WebView) findViewById(R.id.webView);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new IntroduceWebViewClient());
                webView.setWebChromeClient(new WebChromeClient());
                webView.loadUrl(url);
            }
        } else {
            findViewById(R.id.unconnectedLayer).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendScreenView(this, logTag);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private final class IntroduceWebViewClient extends WebViewClient {

        @Override
        public final void onPageFinished(WebView view, String url) {
            findViewById(R.id.progressBarLayer).setVisibility(View.GONE);
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.debug();
            findViewById(R.id.unconnectedLayer).setVisibility(View.VISIBLE);
        }
    }
}
