/*
 * Drives the start flow one activity at a time. On first boot the launcher entry forwards to the
 * start guide, and the guide's Skip button or end link clears first_boot and opens the splash. The
 * splash plays its video and queries billing products before starting the main screen. Activities
 * are opened with StartApp.open, and each started intent is taken from the application shadow's
 * queue, so tests read starts in the order the app made them. Time moves only when the main
 * looper's clock is advanced by hand.
 */
package jp.co.tellelio.android.timelapse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

import jp.co.tellelio.android.timelapse.inAppBilling.BillingProducts;
import jp.co.tellelio.android.timelapse.inAppBilling.util.BillingHelper;
import jp.co.tellelio.android.timelapse.util.Preferences;

/**
 * Native graphics give StartApp.save real pixels when the introduce page is saved as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Removes and returns the oldest activity start the app made, or null when none is left, so
     * each call sees the next start.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Runs every task posted up to the given number of seconds later, which is how the splash's
     * delayed start is reached without real waiting.
     */
    private void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void firstBootGoesThroughGuideAndSkipThenSplashPlaysToMain() throws Exception {
        // Bound before any activity opens, so the splash's product query finds a billing service.
        StartApp.bindBillingStandIn(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // On first boot the launcher activity finishes at once and leaves only the guide's start
        // behind.
        assertTrue(StartApp.open(launcher).isFinishing());

        Intent guideIntent = nextStarted();
        assertEquals(WebViewActivity.class.getName(), guideIntent.getComponent().getClassName());
        // The launcher asks for the guide with invoker 0, while the supporters page below is
        // opened with 1.
        assertEquals(0, guideIntent.getIntExtra("invoker", -1));
        WebViewActivity guide = (WebViewActivity) StartApp.open(guideIntent);
        WebView web = guide.findViewById(R.id.webView);
        assertEquals(app.getString(R.string.startguide_url), shadowOf(web).getLastLoadedUrl());
        // Skip lives in the action bar's custom view, not in the content layout.
        guide.getSupportActionBar().getCustomView().findViewById(R.id.button_skip).performClick();
        assertFalse(Preferences.getBoolean(app, "first_boot", true));
        assertTrue(guide.isFinishing());

        SplashActivity splash = (SplashActivity) StartApp.open(nextStarted());
        ShadowVideoView video = shadowOf(splash.videoView);
        // Robolectric never prepares media, so the test calls the prepared listener itself, and
        // that starts playback.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // With 1 s gone nothing has started, and with 4 s gone the main screen has started, so
        // once prepared the splash waits between 1 and 4 seconds.
        idleFor(1);
        assertNull("still on the splash", nextStarted());
        idleFor(3);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void productQueryReturnsTheStandInsProducts() throws Exception {
        // Marks first boot as done, so opening the splash directly is the normal path.
        Preferences.putBoolean(app, "first_boot", false);
        StartApp.bindBillingStandIn(app);
        SplashActivity splash = (SplashActivity) StartApp.open(new Intent(app, SplashActivity.class));
        // The comparison is ordered, so the product map must keep keys in the same order as
        // getAllSkus.
        assertArrayEquals(BillingProducts.getAllSkus(), splash.products.keySet().toArray());
        for (String[] details : splash.products.values()) {
            // The third field of every product's details must be filled in.
            assertFalse(details[2].isEmpty());
        }
    }

    @Test
    public void failedBillingSetupProceedsAtOnce() throws Exception {
        Preferences.putBoolean(app, "first_boot", false);
        // Binding the billing action now fails, so the splash must start the main screen with no
        // product answer and no looper time passing.
        shadowOf(app).declareActionUnbindable(BillingHelper.BIND_ACTION);
        SplashActivity splash = (SplashActivity) StartApp.open(new Intent(app, SplashActivity.class));
        assertTrue(splash.products.isEmpty());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void guideEndLinkIsHandledAndGoesToSplash() throws Exception {
        WebViewActivity guide = (WebViewActivity) StartApp.open(new Intent(app, WebViewActivity.class));
        WebView web = guide.findViewById(R.id.webView);
        // Returning true means the WebView does not load the custom-scheme link and the activity
        // handles it itself.
        assertTrue(shadowOf(web).getWebViewClient()
                .shouldOverrideUrlLoading(web, "easylapse://app?action=press_start_guide_end"));
        assertFalse(Preferences.getBoolean(app, "first_boot", true));
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void supportersPageWithoutUrlShowsPreparing() throws Exception {
        // Opens the supporters page with create_mode 1 and no URL extra.
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("create_mode", 1).putExtra("invoker", 1);
        WebViewActivity page = (WebViewActivity) StartApp.open(intent);
        assertEquals(View.VISIBLE, page.findViewById(R.id.preparingLayer).getVisibility());
        assertNull(shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void offlineGuideShowsOnlyTheUnconnectedLayer() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is how Robolectric reports being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        WebViewActivity guide = (WebViewActivity) StartApp.open(new Intent(app, WebViewActivity.class));
        assertEquals(View.VISIBLE, guide.findViewById(R.id.unconnectedLayer).getVisibility());
        assertEquals(View.GONE, guide.findViewById(R.id.progressBarLayer).getVisibility());
        assertNull(shadowOf((WebView) guide.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void introduceActivityShowsItsPage() throws Exception {
        // The test only checks that this URL is recorded as loaded and never waits for a response.
        String url = "http://127.0.0.1:9/welcome/";
        Intent intent = new Intent(app, IntroduceActivity.class).putExtra("link_url", url).putExtra("invoker", 1);
        IntroduceActivity page = (IntroduceActivity) StartApp.open(intent);
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.progressBarLayer).getVisibility());
        // Leaves a PNG named introduce in the screens folder, as the full run does for its
        // screens.
        StartApp.save(page, "introduce");
    }
}
