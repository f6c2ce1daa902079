/*
 * Drives the interstitial ad library end to end under Robolectric, with a local HTTP server whose
 * ad folder supplies settings.txt and the ad page and receives the click and conversion logs. Each
 * test writes the server files it needs and calls load() so AdManager fetches settings and the ad.
 * It then plays the WebView engine's part by hand: finishing the page, answering a JavaScript
 * alert, following a link, pressing Back or dropping focus. Results are read from the request and
 * listener counters, from AdManager.canShow, from files in the app's storage and from the logs the
 * server wrote.
 */
package com.ad.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import server.LocalServer;

/** The interstitial library driven through AdManager with the local ad server answering. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private static final String LANDING = "https://landing.example/app?x=1";
    /**
     * A settings file that opens every gate: enabled, the isF ad type and each weekday flag.
     * Failing cases are made by replacing one line, as with enabled=false or isF=false.
     */
    private static final String OPEN = "success=true\nenabled=true\nisF=true\nmovieF=false\n"
            + "mondayF=true\ntuesdayF=true\nwednesdayF=true\nthursdayF=true\nfridayF=true\n"
            + "saturdayF=true\nsundayF=true\n";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private File adDir;
    private ActivityController<Activity> controller;
    private Activity activity;
    private final Locale locale = Locale.getDefault();
    /**
     * Counters bumped by the AdRequest and listener callbacks. JUnit makes a new instance per
     * test, so each test starts at 0.
     */
    private int excuted;
    private int closed;
    private int noAd;

    @Before
    public void setUp() throws Exception {
        // Runs under a Japanese default locale; the saved one is restored in tearDown so later
        // test classes see it unchanged.
        Locale.setDefault(Locale.JAPAN);
        // AsyncTasks run inline on the calling thread, so a load's background work has finished by
        // the time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Reports plenty of free space for the data directory; fullStorageContinuesAtOnce
        // overrides this with zero free blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        // AdConfig fields are static and survive between tests in one JVM, so they are cleared
        // before each load.
        AdConfig.settingsLoaded = false;
        AdConfig.enabled = false;
        AdConfig.adSpaceKey = null;
        AdConfig.impressionId = null;
        File data = tmp.newFolder("server");
        adDir = new File(data, "ad");
        adDir.mkdirs();
        // Port 0 lets the system pick a free port, which is read back to build the server URL
        // preference.
        server = LocalServer.start(0, data);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("goodad_server_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/ad").commit();
        ListenerHolder holder = new ListenerHolder();
        holder.handler = holder.movieListener = new MovieAdListener() {
            @Override public void onPlayGoodAdMovie() { }
            @Override public void onEndedGoodAdMovie() { }
            @Override public void onReturnNoAd() { noAd++; }
        };
        AdManager.setListener(holder);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop(0);
        Locale.setDefault(locale);
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(adDir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void load() {
        AdManager.load(activity, new AdRequest() {
            @Override public void excute() { excuted++; }
            @Override public void onClose() { closed++; }
        }, false);
        // Idling the main looper runs whatever the load posted to it, so callbacks and counters
        // are settled on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Loads the served ad into the WebView and lets the page finish, as the engine would. */
    private WebView showAd() throws Exception {
        write("settings.txt", OPEN);
        write("fullscreen.html", "<html><body><p>${sak} ${screenId}</p>"
                + "<a href=\"safety://click?" + Uri.encode("dcul=http://d.example/\tcid=c1\tck=k1\tccrid=r1"
                + "\tpid=p1\tax=0\tlul=" + Uri.encode(LANDING)) + "/\">go</a></body></html>\n");
        load();
        WebView webView = CacheFragment.getInstance(false).webView;
        ShadowWebView shadow = shadowOf(webView);
        File cache = activity.getFileStreamPath("adTmpCache.html");
        // The ad is loaded from adTmpCache.html in app storage with the placeholders filled in,
        // not from the server; the next assertion checks them as timelapse and 2.
        assertEquals("file://" + cache.getPath(), shadow.getLastLoadedUrl());
        assertTrue(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8)
                .contains("<p>timelapse 2</p>"));
        // Until the page finishes, canShow stays false; onPageFinished below plays the engine's
        // part.
        assertFalse(AdManager.canShow(activity));
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return webView;
    }

    @Test
    public void servedAdShowsAndBackClosesIt() throws Exception {
        WebView webView = showAd();
        assertTrue(AdManager.canShow(activity));
        assertTrue(webView.isShown());
        // Once shown, the temporary cache page is removed.
        assertFalse(activity.getFileStreamPath("adTmpCache.html").exists());
        // the page answers alert(getDfpUuid()): its impression id is kept for later requests
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "file://ad", "imp-42",
                new JsResult(result -> { }));
        assertEquals("imp-42", CacheHelper.loadString(activity, "dfpUuid"));

        View.OnFocusChangeListener focus = webView.getOnFocusChangeListener();
        // View keeps its key listener inside a private ListenerInfo with no public getter, so it
        // is fetched by reflection.
        View.OnKeyListener keys = ReflectionHelpers.getField(
                ReflectionHelpers.callInstanceMethod(View.class, webView, "getListenerInfo"), "mOnKeyListener");
        // The WebView engine hands Back to the view's key listener; the focused view, hidden, loses focus.
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        focus.onFocusChange(webView, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AdManager.canShow(activity));
        // Closing through Back calls onClose once and never excute.
        assertEquals(1, closed);
        assertEquals(0, excuted);
    }

    @Test
    public void clickOpensLandingPageAndReportsClick() throws Exception {
        WebView webView = showAd();
        View.OnFocusChangeListener focus = webView.getOnFocusChangeListener();
        String html = new String(Files.readAllBytes(new File(adDir, "fullscreen.html").toPath()),
                StandardCharsets.UTF_8);
        String href = html.substring(html.indexOf("safety://"), html.indexOf("\">go"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, href));
        focus.onFocusChange(webView, false);
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(LANDING, intent.getDataString());
        String clicks = new String(Files.readAllBytes(new File(adDir, "clicks.log").toPath()),
                StandardCharsets.UTF_8);
        // The server logged the click fields joined with & in their order, with lul still in its
        // encoded form.
        assertTrue(clicks, clicks.contains("&cid=c1&ck=k1&ccrid=r1&pid=p1&ax=0&lul=" + Uri.encode(LANDING)));
        assertTrue(clicks, clicks.contains("sak=timelapse"));
        assertFalse(AdManager.canShow(activity));
        assertEquals(1, closed);
    }

    @Test
    public void videoClickReportsAllFieldsAndConversionsAreMeasuredAgain() throws Exception {
        // an earlier measuring window has ended
        ConversionTracker.cvCheckEndTime = 0;
        ConversionTracker.checkInstalledApps(activity, true);
        InterstitialManager.loadSucceeded = true; // the settings fetch checks nothing: only the timer sends
        // cvurlscheme.txt lists this app's own package, which is installed in the test, so a
        // conversion can be found.
        write("cvurlscheme.txt", activity.getPackageName() + "\n");
        WebView webView = showAd();
        String html = new String(Files.readAllBytes(new File(adDir, "fullscreen.html").toPath()),
                StandardCharsets.UTF_8);
        String href = html.substring(html.indexOf("safety://"), html.indexOf("\">go"))
                .replace("safety://click?", "safety://clickVideo?");
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, href));
        assertEquals(LANDING, shadowOf(activity).getNextStartedActivity().getDataString());
        String clicks = new String(Files.readAllBytes(new File(adDir, "clicks.log").toPath()),
                StandardCharsets.UTF_8);
        // The video click also reports dcul, placed just before cid, which the plain click test
        // does not check.
        assertTrue(clicks, clicks.contains("&dcul=" + Uri.encode("http://d.example/") + "&cid=c1"));
        File cv = new File(adDir, "cv.log");
        // The conversion is sent from a timer off the main looper, so the test polls real time for
        // up to 50 × 100 ms = 5 s until the server writes cv.log.
        for (int i = 0; i < 50 && !cv.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue("conversion sent", cv.exists());
        // Reset again because the field is static and would carry this window into later tests.
        ConversionTracker.cvCheckEndTime = 0;
    }

    @Test
    public void videoUrlsCloseTheAdWithoutAListener() throws Exception {
        WebView webView = showAd();
        View.OnFocusChangeListener focus = webView.getOnFocusChangeListener();
        // With no listener set, the movie start and closeVideo URLs still close the ad: onClose is
        // called once and canShow is false.
        AdManager.setListener(null);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "safety://goodAdMovieStart");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "safety://closeVideo");
        focus.onFocusChange(webView, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AdManager.canShow(activity));
        assertEquals(1, closed);
    }

    @Test
    public void uuidStaysTheSameAfterAnImpressionIdIsStored() throws Exception {
        AdConfig.uuid = null;
        write("settings.txt", OPEN);
        load();
        String uuid = AdConfig.uuid;
        // Storing an impression id must leave the uuid alone; clearing the static field next makes
        // loadSettings read the stored value back.
        AdLoader.saveImpressionId(activity, "imp-42");
        AdConfig.uuid = null; // the next process start
        AdLoader.loadSettings(activity);
        assertEquals(uuid, AdConfig.uuid);
    }

    @Test
    public void noAdFromServerClosesWithoutShowing() throws Exception {
        // No fullscreen.html is written, so the server has no ad. The listener hears onReturnNoAd
        // once, the request closes once, and no CacheFragment is attached.
        write("settings.txt", OPEN);
        load();
        assertFalse(AdManager.canShow(activity));
        assertEquals(1, noAd);
        assertEquals(1, closed);
        assertFalse(CacheFragment.getInstance(false) != null && CacheFragment.getInstance(false).isAdded());
    }

    @Test
    public void closedGateClosesWithoutAskingForAnAd() throws Exception {
        write("settings.txt", OPEN.replace("enabled=true", "enabled=false"));
        write("fullscreen.html", "<html>ad</html>\n");
        load();
        assertFalse(AdManager.canShow(activity));
        assertEquals(1, closed);
        assertFalse(activity.getFileStreamPath("adTmpCache.html").exists());
        // The meta file exists even though the gate is closed, so the settings fetch ran while no
        // ad page was cached.
        assertTrue(activity.getFileStreamPath("interstitialCache.meta.dat").exists());
    }

    @Test
    public void noAdTypeAllowedClosesWithoutShowing() throws Exception {
        write("settings.txt", OPEN.replace("isF=true", "isF=false"));
        write("fullscreen.html", "<html>ad</html>\n");
        load();
        assertFalse(AdManager.canShow(activity));
        assertEquals(1, closed);
    }

    @Test
    public void fullStorageContinuesAtOnce() throws Exception {
        // 100 total blocks with 0 free and 0 available: the load stops before any request, calls
        // excute at once instead of onClose, and writes no meta file.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 0, 0);
        load();
        assertEquals(1, excuted);
        assertEquals(0, closed);
        assertFalse(activity.getFileStreamPath("interstitialCache.meta.dat").exists());
    }
}
