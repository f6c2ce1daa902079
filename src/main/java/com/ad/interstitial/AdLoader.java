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
	static synchronized boolean loadSettings(Activity activity) {
		CacheHelper.logDebug("メタファイル読み込み:Start.");

		boolean flag = true;
		if (AdConfig.adSpaceKey == null) {
			CacheHelper.log("設定ファイルを読み込みます。", LogLevel.INFO);
			flag = loadLocalSettings(activity);
			if (!flag) {
				return false;
			}
		}
		if (AdConfig.advertisingId == null) {
			CacheHelper.log("AdvertisingIdを読み込みます。", LogLevel.INFO);
			loadAdvertisingId(activity);
		}
		if (AdConfig.uuid == null) {
			CacheHelper.log("保存データを読み込みます。", LogLevel.INFO);
			String str = CacheHelper.loadString(activity, "uuid");
			if (str == null || str.length() <= 0) {
				str = CacheHelper.sha256Hex(UUID.randomUUID().toString());
				CacheHelper.saveString(activity, "uuid", str);
			}

			AdConfig.uuid = str;
			CacheHelper.log("UUID = " + AdConfig.uuid, LogLevel.DEBUG);
		}
		if (AdConfig.impressionId == null) {
			CacheHelper.log("impsIdを読み込みます。", LogLevel.INFO);
			if (activity != null) {
				String str1 = CacheHelper.loadString(activity, "dfpUuid");
				CacheHelper.log("保存されていたimpsId = " + str1,
						LogLevel.DEBUG);
				if (str1 != null && str1.length() > 0) {
					AdConfig.impressionId = str1;
				}
			}
		}
		AdConfig.showCount = loadShowCount(activity);
		if (!AdConfig.settingsLoaded || !AdConfig.enabled) {
			CacheHelper.log("中間サーバー設定を読み込みます。", LogLevel.INFO);
			flag = loadCachedSettings(activity, false);
		}
		if (flag) {
			CacheHelper.log("メタファイル読み込み:End.", LogLevel.DEBUG);
			AdConfig.settingsLoaded = true;
			return true;
		} else {
			return false;
		}

	}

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

	final class LoadSettingsTask extends AsyncTask<Activity, Void, Activity> {

		@Override
		protected final Activity doInBackground(Activity activity[]) {
			Activity activity1 = CacheHelper.asActivity(activity[0]);
			if (activity1 == null) {
				CacheHelper.log("activityがnullのため、中間サーバー設定読み込み処理を中断しました。", LogLevel.ERROR);
				activity1 = null;
			} else {
				AdLoader.loadCachedSettings(activity1, true);
			}
			return activity1;
		}

	}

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

	static String buildQueryString(Activity activity) {
		String s;
		if (activity == null) {
			CacheHelper.log("activityがnullです。", LogLevel.ERROR);
			s = null;
		} else {
			s = "";
			s = s + "&sak=" + AdConfig.adSpaceKey;
			s = s + "&uuid=" + AdConfig.uuid;
			s = s + "&advid=" + AdConfig.advertisingId;
			s = s + "&dfpUuid=" + AdConfig.impressionId;
			s = s + "&mci=" + AdConfig.mediaCategoryId;
			s = s + "&mfi=" + AdConfig.mediaFormatId;
			s = s + "&sdkver=2.0";
			String s1 = CacheHelper.getAppVersionName(activity);
			s = s + "&appver=" + Uri.encode(s1);
			s = s + "&osver=" + Uri.encode(Integer.toString(android.os.Build.VERSION.SDK_INT));
			CacheHelper.log("Build.DEVICE = " + android.os.Build.DEVICE, LogLevel.DEBUG);
			s = s + "&device=" + Uri.encode(android.os.Build.DEVICE);
			CacheHelper.log("Build.HARDWARE = " + android.os.Build.HARDWARE, LogLevel.DEBUG);
			s = s + "&hardware=" + Uri.encode(android.os.Build.HARDWARE);
			CacheHelper.log("Build.MODEL = " + android.os.Build.MODEL, LogLevel.DEBUG);
			s = s + "&model=" + Uri.encode(android.os.Build.MODEL);
			CacheHelper.log("Build.PRODUCT = " + android.os.Build.PRODUCT, LogLevel.DEBUG);
			s = s + "&product=" + Uri.encode(android.os.Build.PRODUCT);
		}
		return s;
	}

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
		boolean flag;
		CacheHelper.log("設定保存ファイルの読み込み:Start.", LogLevel.DEBUG);
		String s = CacheHelper.readFileText(activity, "interstitialCache.meta.dat");
		CacheHelper.log("キャッシュファイルの内容:" + s, LogLevel.DEBUG);
		s = s.replaceAll("\r\n", "\n");
		s = s.replaceAll("\n", "");
		settings = CacheHelper.parseQueryString(s, ",");
		AdConfig.parseConfig(settings);
		CacheHelper.log("設定保存ファイルの読み込み:End.", LogLevel.DEBUG);
		flag = true;
		if (!AdConfig.enabled && !forceLoadFlag) {
			flag = fetchSettings(activity);
		}
		if (!flag) {
			CacheHelper.log("中間サーバーから設定データの取得に失敗しました。", LogLevel.WARN);
		}
		return flag;
	}

	private static boolean fetchSettings(Activity activity) {

		boolean isSuccess;
		if (activity == null) {
			CacheHelper.log("activityがnullです。", LogLevel.ERROR);
			isSuccess = false;
		} else {
			int nowSeconds = CacheHelper.toUnixSeconds(new Date());
			String s1;
			String s2;
			if (activity == null) {
				CacheHelper.log("activityがnullです", LogLevel.ERROR);
				s2 = null;
			} else {
				s1 = "";
				s1 = s1 + AdLoader.getServerUrl(activity) + "/iav1/settings?os=android";
				s1 = s1 + AdLoader.buildQueryString(activity);
				s2 = s1;
			}
			boolean flag = CacheHelper.saveCache(s2, "interstitialCache.meta.dat", activity);
			if (flag) {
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

	private static int loadShowCount(Activity activity) {
		int i = 0;
		if (activity == null) {
			CacheHelper.log("activityがnullです", LogLevel.ERROR);
		} else {
			int j = CacheHelper.loadInt(activity, "showCount");
			String s1 = CacheHelper.loadString(activity, "showCountLastUpdatedDay");
			String tag = CacheHelper.buildTag();
			// 日付が変わっていれば表示回数をリセットする
			if (!tag.equals(s1)) {
				CacheHelper.log("日の表示回数をリセットしました。", LogLevel.INFO);
				CacheHelper.saveInt(activity, "showCount", 0);
				CacheHelper.saveString(activity, "showCountLastUpdatedDay", tag);
			} else {
				i = j;
			}
		}
		return i;
	}

	static String getServerUrl(Activity activity) {
		String s;
		if ("TEST".equals(AdConfig.environment)) {
			s = "https://www.mediation.example/test";
		} else if ("ER".equals(AdConfig.environment)) {
			s = "https://dev.mediation.example/ad-middle-server";
		} else if ("ER_TEST".equals(AdConfig.environment)) {
			s = "https://dev.mediation.example/ad-middle-server/test";
		} else if ("DEV".equals(AdConfig.environment)) {
			s = "http://192.168.11.136:8080/ad-middle-server";
		} else if ("DEV_TEST".equals(AdConfig.environment)) {
			s = "http://192.168.11.136:8080/ad-middle-server/test";
		} else {
			s = "https://www.mediation.example";
		}
		// 設定があればそのサーバーを使う(実行・テストでは127.0.0.1のローカルサーバー)
		return PreferenceManager.getDefaultSharedPreferences(activity).getString("goodad_server_url", s);
	}
}
