/*
 * Keeps one ad fragment per process in a static field and hosts the full-screen WebView that ad
 * pages load into. The static helpers find or create the fragment under a per-activity tag and
 * post add, show, hide and remove tasks to the UI thread. The lifecycle callbacks keep the static
 * instance and the stopped flag in step: creating the view and onResume register the instance,
 * onDestroyView clears it, and onStop marks the fragment stopped. Resuming after a stop closes the
 * ad, and detaching hands control back to the app flow.
 */
package com.ad.interstitial;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * 動画広告表示用のフラグメント用Webviewを保持しています。
 *
 */
public final class CacheFragment extends Fragment {
	/** Fragment が停止状態か */
	static boolean stopped = true;
	/**
	 * Shared handle to the current fragment; getInstance(false) reads it without creating one, and
	 * onDestroyView sets it back to null.
	 */
	private static CacheFragment instance = null;
	static String lastTag = null;

	/** Fragment が停止状態なら true */
	public static boolean isStopped() {
		return stopped;
	}

	/**
	 * The ad WebView, set in onCreateView; it stays null until the fragment's view exists, so
	 * callers check it before use.
	 */
	WebView webView = null;

	/**
	 * With isNew true it creates the instance if none exists and otherwise reuses the current one;
	 * with isNew false it never creates and returns the current instance or null.
	 */
	static CacheFragment getInstance(boolean isNew) {

		if (isNew || instance != null) {
			if(instance == null) {
				instance = new CacheFragment();
				CacheHelper.log("FMCommonAdFragmentの生成", LogLevel.FRAGMENT);
			} else {
				CacheHelper.log("FMCommonAdFragment、Fragmentを使いまわす", LogLevel.FRAGMENT);
			}
		} else {
			instance = null;
		}
		return instance;
	}

	static CacheFragment getOrCreate() {
		return getInstance(true);
	}

	/* 多重起動防止用固有タグの取得 */
	static String getFragmentTag(final Activity context) {
        // A null activity yields an empty tag.
        String fragmentTag = "";

        if (context == null) {
            CacheHelper.log("activityがnullです。", LogLevel.ERROR);
        } else {
            // The activity's hash code is part of the tag, so each activity instance gets its own
            // tag, and a second add on the same activity finds the fragment already there.
            fragmentTag = "goodAdFMCommonAdFragment" + context.hashCode();
        }

        return fragmentTag;
	}

	/**
	 * 広告表示用フラグメントオブジェクトをコンテントビューに設置
	 *
	 * @param context
	 *            広告表示コンテキスト
	 */
	static void addFragment(final Activity context) {

		if (context == null) {

			CacheHelper.log("activityがnullです。", LogLevel.ERROR);

		} else {

            final String FRAGMENT_TAG = getFragmentTag(context);

            final FragmentManager manager = context.getFragmentManager();
            final CacheFragment fragment = (CacheFragment) manager
                    .findFragmentByTag(FRAGMENT_TAG);

			CacheHelper.log("addFragmentの実行:" + (fragment == null), LogLevel.FRAGMENT);

            // An existing fragment under this tag becomes the shared instance and its WebView is
            // made visible again. Otherwise the add runs as a UI-thread task, which runs at once
            // when already on the UI thread and is queued otherwise.
            if (fragment != null) {
				instance = fragment;
				CacheHelper.log("fragment.isAdded = " + fragment.isAdded() , LogLevel.FRAGMENT);
                if(fragment.webView != null) {
                    fragment.webView.setVisibility(View.VISIBLE);
                }
			} else {
                context.runOnUiThread(new FragmentAddTask(manager, context, FRAGMENT_TAG));
			}
		}

	}

	@Override
	public void onAttach(Activity activity) {
		CacheHelper.log("onAttach", LogLevel.FRAGMENT);
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		CacheHelper.log("onCreate", LogLevel.FRAGMENT);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		CacheHelper.log("onActivityCreated", LogLevel.FRAGMENT);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		CacheHelper.log("onStart", LogLevel.FRAGMENT);
		super.onStart();
	}

	@Override
	public void onResume() {
        super.onResume();
		// Re-registers this fragment when the static handle was cleared, so later static lookups
		// find it again.
		if (instance == null) {
			CacheHelper.log("Fragmentの付け直しを行いました。", LogLevel.FRAGMENT);
			instance = this;
		}
		CacheHelper.log("onResume", LogLevel.FRAGMENT);
        // stopped is true after onStop, so coming back from the background closes the ad and runs
        // the conversion checks.
        if (stopped) {
            CacheHelper.log("広告がバックグラウンドに回っていたため、広告を閉じます。", LogLevel.INFO);
            InterstitialAd.close(this.getActivity());

			ConversionTracker.startUpdateCheck(this.getActivity());
			ConversionTracker.checkUpdateTime(this.getActivity());
        }
    }

	@Override
	public void onPause() {
		CacheHelper.log("onPause", LogLevel.FRAGMENT);
		super.onPause();
	}

	@Override
	public void onStop() {
		CacheHelper.log("onStop", LogLevel.FRAGMENT);
		super.onStop();
		// After this, isStopped reports true, which makes isAdShowing false and triggers the close
		// in the next onResume.
		stopped = true;
	}

	@Override
	public void onDestroyView() {
		CacheHelper.log("onDestroyView", LogLevel.FRAGMENT);
		super.onDestroyView();
		// getInstance(false) returns null from here until a new view is created or onResume
		// registers a fragment again.
		instance = null;
	}

	@Override
	public void onDestroy() {
		CacheHelper.log("onDestroy", LogLevel.FRAGMENT);
        super.onDestroy();
    }

	@Override
	public void onDetach() {
        CacheHelper.log("onDetach", LogLevel.FRAGMENT);
        super.onDetach();
        // Every detach hands control on to the app flow after the ad, whether or not an ad was
        // shown.
        InterstitialManager.proceedAfterAd(this.getActivity());
    }

	/** Viewの生成 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
		CacheHelper.log("onCreateView", LogLevel.FRAGMENT);
		Activity context = getActivity();

		// Creating the view registers this fragment as the static instance.
		instance = this;

        final WebView wv = new WebView(context);
        wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // setMediaPlaybackRequiresUserGesture exists from API 17, the level above JELLY_BEAN;
        // turning it off lets ad video start without a tap.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			// 明示的になし
			wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setJavaScriptEnabled(true);
        // No-cache mode together with clearCache keeps the WebView from serving stale content; ad
        // pages come from local files that InterstitialAd writes.
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        wv.clearCache(true);
        wv.setVerticalScrollbarOverlay(true);
        wv.setFocusable(true);
        wv.setFocusableInTouchMode(true);
        wv.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);

        // padding 設定
        wv.setPadding(0, 0, 0, 0);

        // JavaScript alerts from the ad page go to JsAlertChromeClient, and AdWebViewClient
        // receives the close callback set in InterstitialAd.show.
        wv.setWebChromeClient(new JsAlertChromeClient(context));
        wv.setWebViewClient(new AdWebViewClient());

        webView = wv;
        webView.bringToFront();

		return webView;
	}

    /**
     * 広告表示
     * @param activity
     */
	static void showAd(Activity activity) {
        if(activity == null) {
            CacheHelper.log("activityがnullです。", LogLevel.ERROR);
        } else {
            //フラグメントマネージャーを取得
            CacheFragment fragment = CacheFragment.getInstance(true);
            activity.runOnUiThread(new FragmentShowTask(fragment, activity));
        }
	}

    /**
     * 広告非表示
     *
     * @param context アクティビティ
     */
	static void hideAd(final Activity context) {
		 CacheHelper.log("広告の非表示：Start.", LogLevel.DEBUG);

        if (context == null) {
            CacheHelper.log("activityがnullです。", LogLevel.ERROR);
        } else {
            // getInstance(false) never creates a fragment, so the hide task may receive null.
            final CacheFragment fragment = getInstance(false);
			InterstitialManager.applyOrientation(context, false);

            //FragmentTransactionを使用して処理を行う
            context.runOnUiThread(new FragmentHideTask(fragment, context));
        }
	}

    /**
     * Like show and hide, removal is posted to the activity's UI thread.
     */
    static void removeAd(Activity activity) {
        if(activity == null) {
            CacheHelper.log("activityがnullです。", LogLevel.ERROR);
        } else {
            //FragmentTransactionを使用して処理を行う
            activity.runOnUiThread(new FragmentRemoveTask(activity));
        }
    }
}
