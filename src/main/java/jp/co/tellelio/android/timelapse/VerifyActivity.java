/*
 * Plays one recorded clip, lets the user discard or keep it, and then hands the kept file to
 * sharing apps. onCreate reads the intent extras "position", "from" and "filename". It looks up
 * which of the four share packages has an activity for video/mp4 ACTION_SEND and stores those
 * activity names in activityNames. It then picks the starting mode and the file URI. setMode swaps
 * which button layer is visible and records the mode, which onKeyDown later reads. mUri is shared
 * state: onCreate sets it, onClickSave replaces it with the saved copy, and the share methods read
 * it. Ads are created only while isPurchased is false.
 */
package jp.co.tellelio.android.timelapse;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.messenger.ShareToMessengerParamsBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.List;

import jp.co.tellelio.android.timelapse.dialog.LicenseManager;
import jp.co.tellelio.android.timelapse.util.AppUtils;
import jp.co.tellelio.android.timelapse.util.Analytics;
import jp.co.tellelio.android.timelapse.util.DocumentFileHelper;
import jp.co.tellelio.android.timelapse.util.FadeAnimator;
import jp.co.tellelio.android.timelapse.util.FilePathResolver;
import jp.co.tellelio.android.timelapse.util.Logger;
import jp.co.tellelio.android.videokit.util.FileUtil;

/**
 * View the recorded video file and gateway of Passing to various SNS.
 */
public class VerifyActivity extends AppCompatActivity implements View.OnTouchListener {
    /**
     * Passed as the screen name to Analytics.sendScreenView and as the category of every
     * Analytics.sendEvent in this class.
     */
    public final String
            tag = VerifyActivity.class.getSimpleName();
    /**
     * The order here must match indexInstagram through indexGooglePlus (0 to 3), because those
     * constants index both this array and activityNames.
     */
    private static final String[]
            sharePackages = new String[]{
            "com.instagram.android",
            "com.facebook.katana",
            "com.google.android.youtube",
            "com.google.android.apps.plus"
    };
    Context context;
    private String
            mFileName;
    /**
     * Comes from the "position" extra and defaults to -1 when the caller sent none;
     * finishWithPosition hands a position back to the caller.
     */
    int position;
    VideoView
            videoView;
    /**
     * Starts as the temp or caller-given file and is replaced by the saved file or document URI in
     * onClickSave. The share methods and shareToMessenger always use the current value.
     */
    Uri mUri;
    /**
     * Holds the "from" extra, which defaults to 201. 200, 201 and 202 each set the file source and
     * starting mode in onCreate; setMode also checks for 201 when entering PREVIEW.
     */
    private int mFrom;
    String folder;
    Handler handler = new Handler();
    /**
     * Starts false, so the first tap on the video layer calls start; onTouch flips it on every
     * tap, and markPlaying forces it to true.
     */
    boolean playing = false;
    /**
     * Holds the video view's layout width and height as declared by the layout before any
     * resizing; onClickNormalScreen writes these values back unchanged.
     */
    private Point
            videoSize = new Point();
    private boolean
            fullScreen = false;
    LicenseManager
            purchaseStatus;
    private FrameLayout
            videoViewLayer;

    /**
     * VERIFY shows the keep/retry layer, SHARE shows the social layer, and PREVIEW hides both.
     */
    enum ViewMode {VERIFY, SHARE, PREVIEW};
    private ViewMode
            mode = ViewMode.VERIFY;

    /**
     * Created and loaded only in onCreate when isPurchased is false; otherwise it stays null.
     */
    private InterstitialAd
            interstitialAd;
    /**
     * Stays null until SHARE is first entered without a purchase; after that, being non-null stops
     * setMode from adding a second banner.
     */
    private AdView
            bannerAd;

    /**
     * Records which overlay showDialogLayer opened, so that onDialogOk can tell which button row
     * was pressed; hideDialogs resets it to NONE.
     */
    private int dialogType = DialogType.NONE;

    static final class DialogType {
        public static final int NONE = 1;
        public static final int PROGRESS = 2;
        public static final int CONFIRM_SAVE = 3;
    }

    /**
     * Returns result code 100 with the "position" extra; onClickRetry uses the same code 100 but
     * attaches no extra.
     */
    static void finishWithPosition(VerifyActivity activity, int position) {
        Intent intent = new Intent();
        intent.putExtra("position", position);
        activity.setResult(100, intent);
        activity.finish();
    }

    /**
     * Lets helper listener classes reach the private setMode.
     */
    static void changeMode(VerifyActivity activity, ViewMode newMode) {
        activity.setMode(newMode);
    }

    /**
     * Builds a Yes/No style dialog from string resources; only the OK button's listener receives
     * the position, so the No button carries no position.
     */
    static void confirmDelete(VerifyActivity activity, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);
        builder.setTitle(activity.getString(R.string.delete));
        builder.setMessage(activity.getString(R.string.delete_confirm));
        builder.setNegativeButton(activity.getString(R.string.common_no), new NoOpDialogClickListener(activity));
        builder.setPositiveButton(activity.getString(R.string.common_ok), new ResultDialogClickListener(activity, position));
        AlertDialog dialog = builder.create();
        builder.setCancelable(true);
        dialog.show();
    }

    /**
     * Always returns true after setting playing, so it can be used directly as a handler's boolean
     * result.
     */
    static boolean markPlaying(VerifyActivity activity) {
        activity.playing = true;
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags here keep the screen full-size and awake while the clip plays.
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Stored for the dialog builders and the SettingsActivity folder lookups used later.
        context = this;

        Intent intent = getIntent();

        position = intent.getIntExtra("position", -1);

        // Hide Action Bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Must be created before the first isPurchased call, because isPurchased reads every
        // status from this object.
        purchaseStatus = new LicenseManager(this);
        if (! isPurchased()) {
            // The interstitial is loaded now so that onKeyDown can show it later only if loading
            // has finished by then.
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id_verify));
            interstitialAd.setAdListener(new InterstitialAdListener(this));
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }

        // The content view has to be set before any findViewById call below, or those lookups find
        // nothing.
        setContentView(R.layout.activity_verify);
        // Matches only when "demo" appears after the first character of the version name.
        if (AppUtils.getVersionName(this).indexOf("demo") > 0) {
            findViewById(R.id.sample_image).setVisibility(View.VISIBLE);
        }
        // The extra share button, which leads to onClickShareOther, appears only for Lite status.
        if (purchaseStatus.isLite()) {
            findViewById(R.id.sns_other).setVisibility(View.VISIBLE);
        }
        // Taps on this layer reach onTouch, which toggles playback.
        videoViewLayer = (FrameLayout) findViewById(R.id.videoViewLayer);
        videoViewLayer.setOnTouchListener(this);

        sendButton = findViewById(R.id.messenger_send_button);
        // Below KitKat (API 19) the Messenger button is removed; from KitKat on it calls
        // shareToMessenger through its listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            sendButton.setVisibility(View.GONE);
        } else {
            sendButton.setOnClickListener(new FacebookShareClickListener(this));
        }

        PackageManager pm = getPackageManager();

        // Pickup Application
        int snsCount = sharePackages.length;
        // Only activities that accept ACTION_SEND of video/mp4 and match the default category are
        // returned, so an installed app without such an activity counts as missing.
        Intent targetShareIntent = new Intent(Intent.ACTION_SEND);
        targetShareIntent.setType("video/mp4");
        List<ResolveInfo> resInfos =
                pm.queryIntentActivities(targetShareIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // For each share package, the first matching activity's class name goes into
        // activityNames[i] and the search stops. If none matches, the slot stays null and the
        // button is disabled with its grey drawable. For example, with no YouTube share activity,
        // slot 2 stays null and sns_youtube gets sns_youtube_d.
        for (int i = 0; i < snsCount; i++) {
            for(ResolveInfo resInfo : resInfos) {
                ActivityInfo activity = resInfo.activityInfo;
                if(activity.packageName.equals(sharePackages[i])){
                    activityNames[i] = activity.name;
                    break;
                }
            }
            if (activityNames[i] == null) {
                switch (i) {
                    case indexInstagram:
                        findViewById(R.id.sns_instagram).setEnabled(false);
                        findViewById(R.id.sns_instagram).setBackgroundResource(R.drawable.sns_instagram_d);
                        break;
                    case indexFacebook:
                        findViewById(R.id.sns_facebook).setEnabled(false);
                        findViewById(R.id.sns_facebook).setBackgroundResource(R.drawable.sns_facebook_d);
                        break;
                    case indexYoutube:
                        findViewById(R.id.sns_youtube).setEnabled(false);
                        findViewById(R.id.sns_youtube).setBackgroundResource(R.drawable.sns_youtube_d);
                        break;
                    case indexGooglePlus:
                        findViewById(R.id.sns_googleplus).setEnabled(false);
                        findViewById(R.id.sns_googleplus).setBackgroundResource(R.drawable.sns_googleplus_d);
                        break;
                }
            } else {
                // Buttons with a resolved activity are enabled explicitly rather than left at the
                // layout's default state.
                switch (i) {
                    case indexInstagram:
                        findViewById(R.id.sns_instagram).setEnabled(true);
                        break;
                    case indexFacebook:
                        findViewById(R.id.sns_facebook).setEnabled(true);
                        break;
                    case indexYoutube:
                        findViewById(R.id.sns_youtube).setEnabled(true);
                        break;
                    case indexGooglePlus:
                        findViewById(R.id.sns_googleplus).setEnabled(true);
                        break;
                }
            }
        }

        // The fallback message appears when the Instagram, Facebook and YouTube buttons are all
        // disabled; the Google+ state is not part of this check.
        if (findViewById(R.id.sns_instagram).isEnabled() == false
        && findViewById(R.id.sns_facebook).isEnabled() == false
        && findViewById(R.id.sns_youtube).isEnabled() == false ) {
            TextView txt = (TextView) findViewById(R.id.share_message);
            txt.setText(getString(R.string.verify_no_application));
        }
        for (int i = 0; i < snsCount; i++) {
            Logger.debug("mActivityName[" + i + "]=" + activityNames[i]);
        }

        // Modeswitch
        mFrom = intent.getIntExtra("from", 201);
        // 200 is an absolute path in VERIFY, 201 is a name inside the temp folder in VERIFY, and
        // 202 is an absolute path in SHARE with the menu button shown. Only these three values set
        // mFileName and mUri.
        Logger.debug("mFrom" + "=" + mFrom);
        switch (mFrom) {
            case 200:
                setMode(ViewMode.VERIFY);
                mFileName = intent.getStringExtra("filename");
                mUri = Uri.fromFile(new File(mFileName));
                break;
            case 201:
                setMode(ViewMode.VERIFY);
                mFileName = intent.getStringExtra("filename");
                mUri = Uri.fromFile(new File(SettingsActivity.getTempFolder(this) + "/" + mFileName));
                break;
            case 202:
                setMode(ViewMode.SHARE);
                findViewById(R.id.button_menu).setVisibility(View.VISIBLE);
                mFileName = intent.getStringExtra("filename");
                mUri = Uri.fromFile(new File(mFileName));
                break;
        }
        // From here on mFileName is joined to the temp folder path by onClickRetry and
        // onClickSave, so it must hold just the name part.
        mFileName = FileUtil.getFileName(mFileName);

        videoView = (VideoView) findViewById(R.id.videoView);
        // Read before any resizing, so these are the layout's original values that normal-screen
        // mode restores.
        videoSize.x = videoView.getLayoutParams().width;
        videoSize.y = videoView.getLayoutParams().height;

        Logger.debug("mUri           = " + mUri);
        Logger.debug("mUri.getPath   = " + mUri.getPath());
        Logger.debug("mUri.toString  = " + mUri.toString());
        Logger.debug("mFileName      = " + mFileName);
        videoView.setVideoURI(mUri);
        // Playback ending and the prepared state are handled by listener objects that receive this
        // activity.
        videoView.setOnCompletionListener(new VideoLoopListener(this));
        videoView.setOnPreparedListener(new VideoPreparedListener(this));
        // The social button layer gets its own touch listener, so touches on it are handled apart
        // from the video layer's play/pause toggle.
        findViewById(R.id.socialButtonLayer).setOnTouchListener(new VerifyTouchConsumer(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any progress or confirmation overlay that was still visible when the activity
        // left the foreground.
        hideDialogs();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every returning request, including share requests 3 to 6, puts the screen back in SHARE
        // mode whatever the result code or data.
        setMode(ViewMode.SHARE);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The video view is resized from its current size, not the clip's. A portrait video fills
        // the display height and any other video fills the width, and the result is then clamped
        // to the display. For example, on a 1080x1920 phone with a 1280x720 view: ratio is
        // 1080/1280 = 0.84375, giving 1080x607.5, which is stored as 1080x607.
        super.onConfigurationChanged(newConfig);
        boolean isPortrait = false;
        final int videoWidth = videoView.getWidth();
        final int videoHeight = videoView.getHeight();

        boolean isPortraitVideoSize = false;
        boolean isEqual = false;
        if (videoWidth == videoHeight) {
            // Square
            isEqual = true;
        } else if (videoWidth < videoHeight) {
            // Portrait
            isPortraitVideoSize = true;
        } else {
            // Landscape
        }

        Point displaySize = new Point();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        disp.getSize(displaySize);

        // Calculate preview sizes to be displayed
        int previewWidth = displaySize.x;
        int previewHeight = displaySize.y;

        // Rotation 0 or 180 counts as portrait and 90 or 270 as landscape.
        if (disp.getRotation() == Surface.ROTATION_0 || disp.getRotation() == Surface.ROTATION_180) {
            isPortrait = true;
        } else if (disp.getRotation() == Surface.ROTATION_90 || disp.getRotation() == Surface.ROTATION_270) {
            isPortrait = false;
        }

        boolean isLandscape = !isPortrait;

        // for Tablet Landscape
        if (AppUtils.isTablet(this)) {
            if (isPortrait) {
                isLandscape = true;
            } else {
                isLandscape = false;
            }
        }
        // Both preview dimensions equal the display size; the later clamping compares against
        // these.
        int cameraPreviewWidth = displaySize.x;
        int cameraPreviewHeight = displaySize.y;
        Logger.info("isPortrait=" + !isLandscape + " DisplaySize=" + displaySize.x + "x" + displaySize.y
                + " isPortraitOfVideo=" + isPortraitVideoSize);

        float ratio = 1.0f;
        float scaledWidth, scaledHeight;
        // In this first pass only the video's shape picks the ratio: a taller-than-wide view
        // scales to the display height, and anything else scales to the display width.
        if (isLandscape && isPortraitVideoSize) {
            ratio = (float) cameraPreviewHeight / (float) videoHeight;
        } else if (isLandscape && !isPortraitVideoSize) {
            ratio = (float) cameraPreviewWidth / (float) videoWidth;
        } else if (!isLandscape && isPortraitVideoSize) {
            ratio = (float) cameraPreviewHeight / (float) videoHeight;
        } else if (!isLandscape && !isPortraitVideoSize) {
            ratio = (float) cameraPreviewWidth / (float) videoWidth;
        }
        scaledWidth = (float) videoWidth * ratio;
        scaledHeight = (float) videoHeight * ratio;

        // 1:1
        if (isEqual) {
            // A square view is fitted to the display height in landscape and to the display width
            // otherwise, with the matching side set exactly to the display value.
            if (isLandscape) {
                ratio = (float) cameraPreviewHeight / (float) videoHeight;
                scaledWidth = (float) videoWidth * ratio;
                scaledHeight = cameraPreviewHeight;
            } else {
                ratio = (float) cameraPreviewWidth / (float) videoWidth;
                scaledWidth = cameraPreviewWidth;
                scaledHeight = (float) videoHeight * ratio;
            }
        }

        // fullscreen layout size
        if (!isLandscape) {
            // In portrait, a result as wide as or wider than the display is pinned to the display
            // width and the height is recomputed from that ratio; in landscape, the same is done
            // for height.
            if (scaledWidth >= cameraPreviewWidth) {
                scaledWidth = cameraPreviewWidth;
                ratio = (float) cameraPreviewWidth / (float) videoWidth;
                scaledHeight = (float) videoHeight * ratio;
            }
        } else {
            if (scaledHeight >= cameraPreviewHeight) {
                scaledHeight = cameraPreviewHeight;
                ratio = (float) cameraPreviewHeight / (float) videoHeight;
                scaledWidth = (float) videoWidth * ratio;
            }
        }
        Logger.info("ratio=" + ratio + " isSquare=" + isEqual);
        Logger.info("previewWidth=" + previewWidth + " scaledWidth=" + scaledWidth);
        Logger.info("previewHeight=" + previewHeight + " scaledHeight=" + scaledHeight);

        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        // The float sizes are truncated to whole pixels when stored in the layout params.
        params.width = (int) scaledWidth;
        params.height = (int) scaledHeight;
        videoView.setLayoutParams(params);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Each touch flips between pause and start; returning false leaves the event unconsumed.
        if (playing) {
            playing = false;
            videoView.pause();
        } else {
            playing = true;
            videoView.start();
        }
        return false;
    }

    private View sendButton;
    /**
     * Passed to FileUtil.registFileToContentProvider after a save.
     */
    private MediaScannerConnection.OnScanCompletedListener scanListener = new MediaScanListener(this);
    /**
     * These are compile-time constants, which lets them serve as switch case labels in onCreate;
     * they must stay aligned with sharePackages.
     */
    private final int indexInstagram = 0;
    private final int indexFacebook = 1;
    private final int indexYoutube = 2;
    private final int indexGooglePlus = 3;
    /**
     * One slot per share package; a slot is null when no matching share activity was found.
     */
    private String[] activityNames = new String[sharePackages.length];

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In VERIFY, back discards the temp clip through onClickRetry. In other modes, result 101
        // is set: a purchased user's activity finishes here, while an unpurchased user sees the
        // interstitial only if it has loaded. The event is still passed to super in every case.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mode == ViewMode.VERIFY) {
                onClickRetry(null);
            } else {
                setResult(101);
                if (! isPurchased()) {
                    if (! isPurchased() && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                } else {
                    finish();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A screen view is sent on every start, not only the first.
        Analytics.sendScreenView(this, tag);
    }

    /**
     * Only layer visibility changes here; the mode field is written last, after the views are
     * updated.
     */
    private void setMode(ViewMode newMode) {
        if (newMode.equals(ViewMode.VERIFY)) {
            findViewById(R.id.socialButtonLayer).setVisibility(View.INVISIBLE);
            findViewById(R.id.verifyButtonLayer).setVisibility(View.VISIBLE);
        } else if (newMode.equals(ViewMode.SHARE)) {
            findViewById(R.id.verifyButtonLayer).setVisibility(View.GONE);
            findViewById(R.id.socialButtonLayer).setVisibility(View.VISIBLE);
            // One banner view is created and added the first time SHARE is entered without a
            // purchase.
            if (!isPurchased() && bannerAd == null) {
                RelativeLayout
                        rLayout = (RelativeLayout) findViewById(R.id.adsBanner);
                rLayout.setVisibility(View.VISIBLE);

                bannerAd = new AdView(this);
                bannerAd.setAdUnitId(getString(R.string.banner_ad_unit_id_verify_lower));
                bannerAd.setAdSize(AdSize.BANNER);
                rLayout.addView(bannerAd);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();

                bannerAd.loadAd(adRequest);
            }
        } else if (newMode.equals(ViewMode.PREVIEW)) {
            // The close button appears in PREVIEW only when the clip came from the temp folder
            // (from 201).
            if (mFrom == 201) {
                findViewById(R.id.closeButtonLayer).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.verifyButtonLayer).setVisibility(View.INVISIBLE);
            findViewById(R.id.socialButtonLayer).setVisibility(View.INVISIBLE);
        }

        mode = newMode;
    }

    /**
     * Any one of these five conditions counts as purchased, so Lite status also suppresses ads.
     */
    final boolean isPurchased() {
        return purchaseStatus.isLite()
                || purchaseStatus.isPro()
                || purchaseStatus.isLicensed()
                || purchaseStatus.hasTemporaryLicense()
                || purchaseStatus.countPurchases() > 0;
    }

    public void onClickMenu(View view) {
        // Inflates grid_item_menu into a popup anchored on the tapped view; item choices go to a
        // listener object that receives this activity.
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.grid_item_menu, popup.getMenu());
        popup.show();

        PopupMenu.OnMenuItemClickListener listener = new VideoMenuItemClickListener(this);
        popup.setOnMenuItemClickListener(listener);
    }

    public void onClickFullScreen(View view) {
        Logger.debug();
        // The view is resized first, then the orientation is forced to landscape. In portrait the
        // display sides are swapped, so a 1080x1920 screen gives a 1920x1080 view that fits the
        // landscape screen after the switch.
        fullScreen = true;

        findViewById(R.id.button_normal_screen).setVisibility(View.VISIBLE);
        findViewById(R.id.button_full_screen).setVisibility(View.INVISIBLE);

        final VideoView videoView = (VideoView) findViewById(R.id.videoView);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        Configuration configuration = getResources().getConfiguration();
        if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.debug("ORIENTATION_LANDSCAPE " + size.x + " x " + size.y);
            videoView.getLayoutParams().width = size.x;
            videoView.getLayoutParams().height = size.y;
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Logger.debug("ORIENTATION_PORTRAIT " + size.x + " x " + size.y);
            videoView.getLayoutParams().width = size.y;
            videoView.getLayoutParams().height = size.x;
        }
        videoView.requestLayout();
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // From KitKat on, sticky immersive flags hide the status and navigation bars while the
        // layout stays stable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.videoView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    public void onClickNormalScreen(View view) {
        Logger.debug();
        // Restores the layout's original size and lets the user's orientation setting apply again.
        fullScreen = false;
        findViewById(R.id.button_normal_screen).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_full_screen).setVisibility(View.VISIBLE);

        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        videoView.getLayoutParams().width = videoSize.x;
        videoView.getLayoutParams().height = videoSize.y;
        videoView.requestLayout();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.videoView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
    }

    public void onClickTakeMore(View view) {
        // Behaves exactly like pressing back.
        onBackPressed();
    }

    public void onClickSnsCancel(View view) {
        // Hides both button layers and may show the close button, depending on mFrom.
        setMode(ViewMode.PREVIEW);

        Analytics.sendEvent(this, tag, "Click", "clickSnsCancel");
    }

    public void onClickRetry(View view) {
        // The temp copy is deleted and result 100 is set. The analytics event after finish still
        // runs, because finish does not end this method.
        String fileName = SettingsActivity.getTempFolder(context);
        File file = new File(fileName + "/" + mFileName);
        AppUtils.deleteFile(file.getPath());
        setResult(100);
        finish();

        Analytics.sendEvent(this, tag, "Click", "clickCancel");
    }

    /**
     * The temp clip is copied into a timestamped file, named from the year, month and day, then an
     * underscore, then the 24-hour hour, minute and second. The file goes to the save folder, or
     * to the document tree when no save folder path is set. mUri is pointed at the copy, the temp
     * file is deleted, the copy is registered with the media provider, and the confirmation
     * overlay is shown. Any IOException hides the overlays and shows a toast.
     */
    public void onClickSave(View view) {

        DocumentFile documentFile = null;
        // The progress overlay is shown before the copy starts and is replaced by the confirmation
        // on success.
        showDialogLayer(DialogType.PROGRESS);
        FileInputStream fis;
        OutputStream out = null;
        File outFile = null;
        try {
            String tempPath = SettingsActivity.getTempFolder(context);
            File mediaFile;

            mediaFile = new File(tempPath + "/" + mFileName);
            fis = new FileInputStream(mediaFile);

            long currentTime = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String dateTimeString = sdf.format(currentTime);

            String fileName = "EasyLapse_" + dateTimeString + ".mp4";
            String savePath = SettingsActivity.getSaveFolder(context);

            // A null save folder path sends the copy through DocumentFile. mUri is then a document
            // URI rather than a file URI, which the share methods receive as is.
            if (savePath != null) {
                outFile = new File(savePath + "/" + fileName);
                out = new FileOutputStream(outFile);
                mUri = Uri.fromFile(outFile);
            } else {
                DocumentFile documentFolder = DocumentFileHelper.getDocumentFolder(context);
                documentFile = documentFolder.createFile("video/mp4", fileName);
                out = DocumentFileHelper.openOutputStream(context, documentFile.getUri());
                mUri = documentFile.getUri();
            }
            // The temp file is deleted only after the copy returns, so a failed copy leaves the
            // temp file in place.
            AppUtils.copyStream(fis, out);
            AppUtils.deleteFile(mediaFile.getPath());

            if (savePath != null) {
                // For the document branch, the path part of the document URI is registered instead
                // of a file path.
                FileUtil.registFileToContentProvider(this, outFile.getPath(), "video/mp4", scanListener);
            } else {
                if (documentFile != null) {
                    FileUtil.registFileToContentProvider(this, documentFile.getUri().getPath(), "video/mp4", scanListener);
                    Logger.info("documentFile uri =" + documentFile.getUri());
                    Logger.info("documentFile name=" + documentFile.getName());
                }
            }
            showDialogLayer(DialogType.CONFIRM_SAVE);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            hideDialogs();
            Toast.makeText(this, R.string.save_failed, Toast.LENGTH_LONG).show();
        }
        // The click event is sent whether the save succeeded or failed.
        Analytics.sendEvent(this, tag, "Click", "clickSave");
    }


    private void showDialogLayer(int dialogType) {
        // Hiding first ensures only one overlay is visible at a time; the type is recorded before
        // any views change.
        hideDialogs();
        this.dialogType = dialogType;

        LinearLayout dialogLayerParts = null;
        switch (dialogType) {
            case DialogType.PROGRESS:
                findViewById(R.id.progressBarLayer).setVisibility(View.VISIBLE);
                break;

            case DialogType.CONFIRM_SAVE:
                // The message joins the saved notice and the delete notice with a newline.
                dialogLayerParts = (LinearLayout) findViewById(R.id.dialogLayerParts);
                String title = getString(R.string.common_confirmation);
                String message = getString(R.string.confirmation_saved);
                message += "\n";
                message += getString(R.string.confirmation_picture_delete);

                TextView dialogTitle = (TextView) dialogLayerParts.findViewById(R.id.dialogTitle);
                TextView dialogMessage = (TextView) dialogLayerParts.findViewById(R.id.dialogMessage);

                dialogTitle.setText(title);
                dialogMessage.setText(message);

                break;
        }
        // Only CONFIRM_SAVE sets dialogLayerParts, so only that type fades in the parent dialog
        // layer (alpha 0 to 1 over 200 ms) and gets a touch listener; PROGRESS shows just the
        // progress layer.
        if (dialogLayerParts != null) {
            FrameLayout dialogLayer = (FrameLayout) dialogLayerParts.getParent();
            dialogLayer.setVisibility(View.VISIBLE);
            dialogLayer.setOnTouchListener(new VerifyTouchListener(this));
            FadeAnimator.fadeAlpha(dialogLayer, 0.0F, 1.0F, 200L);
        }
    }

    final void hideDialogs() {
        // Both overlay layers are set to GONE and the type goes back to NONE, whatever was shown
        // before.
        this.dialogType = DialogType.NONE;
        View[] views = {
                findViewById(R.id.dialogLayer),
                findViewById(R.id.progressBarLayer)
        };
        for (View v : views) {
            v.setVisibility(View.GONE);
        }
    }

    public void onDialogOk(View view) {
        // The type is captured first because hideDialogs resets it to NONE.
        int currentDialogType = dialogType;
        hideDialogs();

        switch (currentDialogType) {
            case DialogType.CONFIRM_SAVE:
                // Shows the confirmation again, then clears the cache folder if SettingsActivity
                // returns one; other dialog types just close.
                showDialogLayer(DialogType.CONFIRM_SAVE);

                String cacheFolderPath = SettingsActivity.getCacheFolder(context);
                if (cacheFolderPath != null) {
                    AppUtils.clearCache(cacheFolderPath, new VerifyCacheCallback(this));
                }
                break;
        }
    }

    public void onDialogCancel(View view) {
        // Closes every overlay without any further action.
        hideDialogs();
    }


    /*
    / SNS Share
     */
    public void onClickShareFacebook(View view) {
        // Targets the exact Facebook activity found in onCreate, with request code 3; the button
        // is disabled whenever that activity name is null.
        String fileName = mUri.toString();

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(sharePackages[indexFacebook], activityNames[indexFacebook]))
                .setAction(Intent.ACTION_SEND)
                .setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse(fileName));
        startActivityForResult(intent, 3);
        Analytics.sendEvent(this, tag, "Click", "shareFacebook");
    }

    public void onClickShareInstagram(View view) {
        // Sends the clip plus a hashtag made from the app name as text, with request code 4.
        String fileName = mUri.toString();

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(sharePackages[indexInstagram], activityNames[indexInstagram]))
                .setAction(Intent.ACTION_SEND)
                .setType("video/mp4")
                .putExtra(Intent.EXTRA_TEXT, "#"+getString(R.string.app_name))
                .putExtra(Intent.EXTRA_STREAM, Uri.parse(fileName));
        startActivityForResult(intent, 4);
        Analytics.sendEvent(this, tag, "Click", "shareInstagram");
    }

    public void onClickShareYoutube(View view) {
        // The stream extra is parsed again from mUri's string form, and request code 5 brings the
        // screen back to SHARE through onActivityResult.
        String fileName = mUri.toString();
        AppUtils.toShareUri(this, Uri.parse(fileName));

        Logger.debug("fileName＝" + fileName + " uri=" + mUri);
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(sharePackages[indexYoutube], activityNames[indexYoutube]));
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(fileName));
        startActivityForResult(intent, 5);
        Analytics.sendEvent(this, tag, "Click", "shareYoutube");
    }

    public void onClickShareOther(View view) {
        // The file path resolved from mUri goes to GifShareTask, and the progress layer is shown
        // while the task runs.
        String fileName = FilePathResolver.getPath(this, mUri);

        findViewById(R.id.progressBarLayer).setVisibility(View.VISIBLE);

        GifShareTask task = new GifShareTask(this, fileName);
        task.execute();
        Analytics.sendEvent(this, tag, "Click", "shareOther");
    }

    public void onClickShareGooglePlus(View view) {
        String fileName = mUri.toString();
        Uri uri = AppUtils.toShareUri(this, Uri.parse(fileName));
        Logger.debug("shareGooglePlus fileName＝" + fileName + " uri=" + mUri);
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(sharePackages[indexGooglePlus], activityNames[indexGooglePlus]));
        intent.setType("video/*");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
        );
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivityForResult(intent, 6);
        Analytics.sendEvent(this, tag, "Click", "shareGooglePlus");
    }

    // Sends the video to Messenger, or opens the store page when Messenger is missing or too old
    static void shareToMessenger(VerifyActivity activity) {
        Logger.debug("shareMessengerButtonClicked mUri=" + activity.mUri);
        // The Messenger parameters use whatever mUri holds when the button is pressed: the saved
        // copy after onClickSave, otherwise the file from onCreate.
        ShareToMessengerParamsBuilder builder = ShareToMessengerParams.newBuilder(activity.mUri, "video/mp4");
        builder.setMetaData("{ \"video\" : \"EasyLapse\" }");
        ShareToMessengerParams params = builder.build();
        // The store page opens when Messenger is missing; the SDK sends the video, or opens the store page when
        // Messenger is too old.
        if (!MessengerUtils.hasMessengerInstalled(activity)) {
            MessengerUtils.openMessengerInPlayStore(activity);
        } else {
            MessengerUtils.shareToMessenger(activity, 1, params);
        }
    }
}
