/*
 * Loads SDK settings into AdConfig in stages: first the bundled properties asset, then identifiers
 * and counters from stored preferences, then server settings kept in a local cache file.
 * loadSettings drives the sequence. loadCachedSettings reads the cache file, and fetchSettings
 * refreshes it from a URL built by getServerUrl and buildQueryString. Both load entry points are
 * static synchronized, so they share the class lock and only one load runs at a time.
 */
package com.ad.interstitial;

import android.app.Activity;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

final class AdLoader {
	/**
	 * Each step runs only while its AdConfig field is still unset, so repeat calls skip work
	 * already done. A failed asset read returns false at once and leaves settingsLoaded false, so
	 * the next call retries from the start. The server step repeats on each call until settings
	 * are loaded and enabled is true.
	 */
	static synchronized boolean loadSettings(Activity activity) {
		CacheHelper.logDebug("メタファイル読み込み:Start.");

		boolean loaded = true;
		if (AdConfig.adSpaceKey == null) {
			CacheHelper.log("設定ファイルを読み込みます。", LogLevel.INFO);
			loaded = loadLocalSettings(activity);
			if (!loaded) {
				return false;
			}
		}
		if (AdConfig.advertisingId == null) {
			CacheHelper.log("AdvertisingIdを読み込みます。", LogLevel.INFO);
			loadAdvertisingId(activity);
		}
		if (AdConfig.uuid == null) {
			CacheHelper.log("保存データを読み込みます。", LogLevel.INFO);
			String uuid = CacheHelper.loadString(activity, "uuid");
			// A missing or empty stored id is replaced by the SHA-256 hex of a random UUID and
			// persisted, so the same id survives restarts.
			if (uuid == null || uuid.length() <= 0) {
				uuid = CacheHelper.sha256Hex(UUID.randomUUID().toString());
				CacheHelper.saveString(activity, "uuid", uuid);
			}

			AdConfig.uuid = uuid;
			CacheHelper.log("UUID = " + AdConfig.uuid, LogLevel.DEBUG);
		}
		if (AdConfig.impressionId == null) {
			CacheHelper.log("impsIdを読み込みます。", LogLevel.INFO);
			if (activity != null) {
				String savedImpressionId = CacheHelper.loadString(activity, "dfpUuid");
				CacheHelper.log("保存されていたimpsId = " + savedImpressionId,
						LogLevel.DEBUG);
				// An empty saved value is ignored, leaving impressionId null, so the query sends
				// the text null.
				if (savedImpressionId != null && savedImpressionId.length() > 0) {
					AdConfig.impressionId = savedImpressionId;
				}
			}
		}
		AdConfig.showCount = loadShowCount(activity);
		if (!AdConfig.settingsLoaded || !AdConfig.enabled) {
			CacheHelper.log("中間サーバー設定を読み込みます。", LogLevel.INFO);
			loaded = loadCachedSettings(activity, false);
		}
		if (loaded) {
			CacheHelper.log("メタファイル読み込み:End.", LogLevel.DEBUG);
			AdConfig.settingsLoaded = true;
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Reads the asset line by line into a key/value map and applies it only after the whole file
	 * has been read. Splitting on every = keeps only the text between the first and second =, so
	 * a=b=c stores a as b. Lines without = are skipped.
	 */
	private static boolean loadLocalSettings(Activity activity) {
		boolean success;
		HashMap<String, String> map = new HashMap<String, String>();
		AssetManager assetManager = activity.getResources().getAssets();
		BufferedReader bufferedreader = null;
		try {
			try {
				InputStream inputstream = assetManager.open("goodADSDK.properties");
				bufferedreader = new BufferedReader(new InputStreamReader(inputstream));
				for(String line; (line = bufferedreader.readLine()) != null;) {
					String[] ary = line.split("=");
					if (ary.length > 1) {
						map.put(ary[0], ary[1]);
					}
					CacheHelper.logDebug(line);
				}
			} finally {
				if(bufferedreader != null){
					bufferedreader.close();
				}
			}

			success = true;
		} catch (Exception e) {
			CacheHelper.log("設定データの読み込みで異常処理です。：" + e,
					LogLevel.ERROR);
			success = false;
		}
		// 読み込みに成功したときだけ設定を反映する
		if (success) {
			AdConfig.parseConfig(map);
		}
		return success;
	}

	/**
	 * Runs loadCachedSettings with a forced refresh on a background thread. It returns the
	 * activity, or null when the argument did not resolve to one.
	 */
	final class LoadSettingsTask extends AsyncTask<Activity, Void, Activity> {

		@Override
		protected final Activity doInBackground(Activity[] activities) {
			Activity activity = CacheHelper.asActivity(activities[0]);
			if (activity == null) {
				CacheHelper.log("activityがnullのため、中間サーバー設定読み込み処理を中断しました。", LogLevel.ERROR);
				activity = null;
			} else {
				AdLoader.loadCachedSettings(activity, true);
			}
			return activity;
		}

	}

	/**
	 * Stores the limit-tracking flag and, only when tracking is allowed, the SHA-256 hex of the
	 * id; with tracking limited, advertisingId stays null. Any failure is logged and returns
	 * false, which loadSettings ignores, so the next call tries again.
	 */
	private static boolean loadAdvertisingId(Activity activity) {
		boolean success = false;
		try {
			com.google.android.gms.ads.identifier.AdvertisingIdClient.Info info = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(activity.getBaseContext());
			CacheHelper.log("androidAdvertisingId:" + AdConfig.advertisingId, LogLevel.DEBUG);
			AdConfig.limitAdTracking = info.isLimitAdTrackingEnabled();
			CacheHelper.log("isLimitAdTrackingEnabled:" + Boolean.toString(AdConfig.limitAdTracking), LogLevel.DEBUG);
			if (!AdConfig.limitAdTracking) {
				AdConfig.advertisingId = CacheHelper.sha256Hex(info.getId());
			} else {
				CacheHelper.log("トラッキング制限のため、AdvertisingIdの取得を中断しました。", LogLevel.INFO);
			}
			success = true;
		} catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
			CacheHelper.log("GooglePlayServicesRepairableException:" + e, LogLevel.ERROR);
		} catch (IllegalStateException e) {
			CacheHelper.log("IllegalStateException:" + e, LogLevel.ERROR);
		} catch (IOException e) {
			CacheHelper.log("IOException:" + e, LogLevel.ERROR);
		} catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
			CacheHelper.log("GooglePlayServicesNotAvailableException:" + e, LogLevel.ERROR);
		} catch (Exception e) {
			CacheHelper.log("Exception:" + e, LogLevel.ERROR);
		}
		return success;
	}

	/**
	 * Every parameter starts with &, so the result follows a URL that already has a query, as in
	 * fetchSettings. Stored values are appended unencoded, and a null field appears as the text
	 * null; only the app version and build fields pass through Uri.encode. Returns null for a null
	 * activity.
	 */
	static String buildQueryString(Activity activity) {
		String query;
		if (activity == null) {
			CacheHelper.log("activityがnullです。", LogLevel.ERROR);
			query = null;
		} else {
			query = "";
			query = query + "&sak=" + AdConfig.adSpaceKey;
			query = query + "&uuid=" + AdConfig.uuid;
			query = query + "&advid=" + AdConfig.advertisingId;
			query = query + "&dfpUuid=" + AdConfig.impressionId;
			query = query + "&mci=" + AdConfig.mediaCategoryId;
			query = query + "&mfi=" + AdConfig.mediaFormatId;
			query = query + "&sdkver=2.0";
			String appVersion = CacheHelper.getAppVersionName(activity);
			query = query + "&appver=" + Uri.encode(appVersion);
			query = query + "&osver=" + Uri.encode(Integer.toString(android.os.Build.VERSION.SDK_INT));
			CacheHelper.log("Build.DEVICE = " + android.os.Build.DEVICE, LogLevel.DEBUG);
			query = query + "&device=" + Uri.encode(android.os.Build.DEVICE);
			CacheHelper.log("Build.HARDWARE = " + android.os.Build.HARDWARE, LogLevel.DEBUG);
			query = query + "&hardware=" + Uri.encode(android.os.Build.HARDWARE);
			CacheHelper.log("Build.MODEL = " + android.os.Build.MODEL, LogLevel.DEBUG);
			query = query + "&model=" + Uri.encode(android.os.Build.MODEL);
			CacheHelper.log("Build.PRODUCT = " + android.os.Build.PRODUCT, LogLevel.DEBUG);
			query = query + "&product=" + Uri.encode(android.os.Build.PRODUCT);
		}
		return query;
	}

	/**
	 * Fetches from the server first when the cache file is missing or forceLoadFlag is set, then
	 * always parses the cache file: line breaks are removed and entries are split on commas before
	 * parseConfig. On a non-forced call where the parsed settings leave enabled false, it fetches
	 * again and returns that fetch's result. Otherwise it returns true.
	 */
	static synchronized boolean loadCachedSettings(Activity activity, boolean forceLoadFlag) {
		File file = activity.getFileStreamPath("interstitialCache.meta.dat");
		if (file != null && !file.exists()) {
			CacheHelper.log("中間サーバーから設定データを読み込みます。", LogLevel.INFO);
			fetchSettings(activity);
		} else if (forceLoadFlag) {
			CacheHelper.log("中間サーバーから設定データを読み直します。", LogLevel.INFO);
			fetchSettings(activity);
		}
		HashMap<String, String> settings = new HashMap<String, String>();
		boolean loaded;
		CacheHelper.log("設定保存ファイルの読み込み:Start.", LogLevel.DEBUG);
		String cacheText = CacheHelper.readFileText(activity, "interstitialCache.meta.dat");
		CacheHelper.log("キャッシュファイルの内容:" + cacheText, LogLevel.DEBUG);
		cacheText = cacheText.replaceAll("\r\n", "\n");
		cacheText = cacheText.replaceAll("\n", "");
		settings = CacheHelper.parseQueryString(cacheText, ",");
		AdConfig.parseConfig(settings);
		CacheHelper.log("設定保存ファイルの読み込み:End.", LogLevel.DEBUG);
		loaded = true;
		if (!AdConfig.enabled && !forceLoadFlag) {
			loaded = fetchSettings(activity);
		}
		if (!loaded) {
			CacheHelper.log("中間サーバーから設定データの取得に失敗しました。", LogLevel.WARN);
		}
		return loaded;
	}

	/**
	 * Downloads the settings into the cache file through CacheHelper.saveCache. On success it
	 * stores the time taken before the request and reloads the conversion list. While
	 * InterstitialManager.loadSucceeded is false, it also runs the installed-app check and then
	 * sets the flag, so later fetches skip the check.
	 */
	private static boolean fetchSettings(Activity activity) {

		boolean isSuccess;
		if (activity == null) {
			CacheHelper.log("activityがnullです。", LogLevel.ERROR);
			isSuccess = false;
		} else {
			int nowSeconds = CacheHelper.toUnixSeconds(new Date());
			String settingsUrl;
			if (activity == null) {
				CacheHelper.log("activityがnullです", LogLevel.ERROR);
				settingsUrl = null;
			} else {
				settingsUrl = "";
				settingsUrl = settingsUrl + AdLoader.getServerUrl(activity) + "/iav1/settings?os=android";
				settingsUrl = settingsUrl + AdLoader.buildQueryString(activity);
			}
			boolean saved = CacheHelper.saveCache(settingsUrl, "interstitialCache.meta.dat", activity);
			if (saved) {
				CacheHelper.log("中間サーバーから設定データの取得に成功しました。", LogLevel.INFO);
				CacheHelper.saveInt(activity, "settingLastUpdatedTime", nowSeconds);
				CacheHelper.log("設定データの保存:Success.", LogLevel.DEBUG);
				CacheHelper.log("cvpを読み込みます。", LogLevel.INFO);
				ConversionTracker.loadConversionList(activity);
				if (!InterstitialManager.loadSucceeded) {
					CacheHelper.log("cvpのチェックを実行します。", LogLevel.INFO);
					ConversionTracker.checkInstalledApps(activity, false);
					InterstitialManager.loadSucceeded = true;
				}
				isSuccess = true;
			} else {
				CacheHelper.log("設定データの保存に失敗しました。", LogLevel.ERROR);
				isSuccess = false;
			}
		}
		return isSuccess;
	}

	static void saveImpressionId(Activity activity, String impId) {
		if (activity == null) {
			CacheHelper.log("activityがnullです", LogLevel.ERROR);
		} else if (impId == null || impId.length() == 0) {
			CacheHelper.log("広告サーバーIDが取得できませんでした。", LogLevel.DEBUG);
		} else {
			AdConfig.impressionId = impId;
			CacheHelper.saveString(activity, "dfpUuid", AdConfig.impressionId);
		}
	}

	/**
	 * Goes through loadShowCount first, so a changed tag resets the count to 0 before adding. For
	 * example, a stored 3 with the same tag becomes 4, and with a new tag it becomes 1.
	 */
	static void incrementShowCount(Activity activity) {
		if (activity == null) {
			CacheHelper.log("activityがnullです", LogLevel.ERROR);
		} else {
			AdConfig.showCount = loadShowCount(activity);
			AdConfig.showCount++;
			CacheHelper.log("本日の広告表示回数:" + AdConfig.showCount,
					LogLevel.INFO);
			CacheHelper.saveInt(activity, "showCount", AdConfig.showCount);
		}
	}

	/**
	 * Returns the stored count only while the stored tag equals CacheHelper.buildTag(). Otherwise
	 * it writes 0 and the new tag and returns 0. A null activity also gives 0 without touching
	 * storage.
	 */
	private static int loadShowCount(Activity activity) {
		int count = 0;
		if (activity == null) {
			CacheHelper.log("activityがnullです", LogLevel.ERROR);
		} else {
			int savedCount = CacheHelper.loadInt(activity, "showCount");
			String lastUpdatedDay = CacheHelper.loadString(activity, "showCountLastUpdatedDay");
			String tag = CacheHelper.buildTag();
			// 日付が変わっていれば表示回数をリセットする
			if (!tag.equals(lastUpdatedDay)) {
				CacheHelper.log("日の表示回数をリセットしました。", LogLevel.INFO);
				CacheHelper.saveInt(activity, "showCount", 0);
				CacheHelper.saveString(activity, "showCountLastUpdatedDay", tag);
			} else {
				count = savedCount;
			}
		}
		return count;
	}

	/**
	 * Picks a default server from AdConfig.environment, and any unknown value falls back to the
	 * last default. A server URL stored in the default shared preferences always takes precedence.
	 */
	static String getServerUrl(Activity activity) {
		String defaultUrl;
		if ("TEST".equals(AdConfig.environment)) {
			defaultUrl = "https://www.mediation.example/test";
		} else if ("ER".equals(AdConfig.environment)) {
			defaultUrl = "https://dev.mediation.example/ad-middle-server";
		} else if ("ER_TEST".equals(AdConfig.environment)) {
			defaultUrl = "https://dev.mediation.example/ad-middle-server/test";
		} else if ("DEV".equals(AdConfig.environment)) {
			defaultUrl = "http://192.168.11.136:8080/ad-middle-server";
		} else if ("DEV_TEST".equals(AdConfig.environment)) {
			defaultUrl = "http://192.168.11.136:8080/ad-middle-server/test";
		} else {
			defaultUrl = "https://www.mediation.example";
		}
		// 設定があればそのサーバーを使う(実行・テストでは127.0.0.1のローカルサーバー)
		return PreferenceManager.getDefaultSharedPreferences(activity).getString("goodad_server_url", defaultUrl);
	}
}
