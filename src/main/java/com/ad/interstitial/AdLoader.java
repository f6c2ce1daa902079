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
			CacheHelper.log((new StringBuilder("UUID = ")).append(AdConfig.uuid).toString(), LogLevel.DEBUG);
		}
		if (AdConfig.impressionId == null) {
			CacheHelper.log("impsIdを読み込みます。", LogLevel.INFO);
			if (activity != null) {
				String str1 = CacheHelper.loadString(activity, "dfpUuid");
				CacheHelper.log((new StringBuilder("保存されていたimpsId = ")).append(str1).toString(),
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
			CacheHelper.log((new StringBuilder("設定データの読み込みで異常処理です。：")).append(e).toString(),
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
			CacheHelper.log((new StringBuilder("androidAdvertisingId:")).append(AdConfig.advertisingId).toString(), LogLevel.DEBUG);
			AdConfig.limitAdTracking = info.isLimitAdTrackingEnabled();
			CacheHelper.log((new StringBuilder("isLimitAdTrackingEnabled:")).append(Boolean.toString(AdConfig.limitAdTracking)).toString(), LogLevel.DEBUG);
			if (!AdConfig.limitAdTracking) {
				AdConfig.advertisingId = CacheHelper.sha256Hex(info.getId());
			} else {
				CacheHelper.log("トラッキング制限のため、AdvertisingIdの取得を中断しました。", LogLevel.INFO);
			}
			success = true;
		} catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
			CacheHelper.log((new StringBuilder("GooglePlayServicesRepairableException:")).append(e).toString(), LogLevel.ERROR);
		} catch (IllegalStateException e) {
			CacheHelper.log((new StringBuilder("IllegalStateException:")).append(e).toString(), LogLevel.ERROR);
		} catch (IOException e) {
			CacheHelper.log((new StringBuilder("IOException:")).append(e).toString(), LogLevel.ERROR);
		} catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
			CacheHelper.log((new StringBuilder("GooglePlayServicesNotAvailableException:")).append(e).toString(), LogLevel.ERROR);
		} catch (Exception e) {
			CacheHelper.log((new StringBuilder("Exception:")).append(e).toString(), LogLevel.ERROR);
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
			s = (new StringBuilder(String.valueOf(s))).append("&sak=").append(AdConfig.adSpaceKey).toString();
			s = (new StringBuilder(String.valueOf(s))).append("&uuid=").append(AdConfig.uuid).toString();
			s = (new StringBuilder(String.valueOf(s))).append("&advid=").append(AdConfig.advertisingId).toString();
			s = (new StringBuilder(String.valueOf(s))).append("&dfpUuid=").append(AdConfig.impressionId).toString();
			s = (new StringBuilder(String.valueOf(s))).append("&mci=").append(AdConfig.mediaCategoryId).toString();
			s = (new StringBuilder(String.valueOf(s))).append("&mfi=").append(AdConfig.mediaFormatId).toString();
			s = (new StringBuilder(String.valueOf(s))).append("&sdkver=2.0").toString();
			String s1 = CacheHelper.getAppVersionName(activity);
			s = (new StringBuilder(String.valueOf(s))).append("&appver=").append(Uri.encode(s1)).toString();
			s = (new StringBuilder(String.valueOf(s))).append("&osver=").append(Uri.encode(Integer.toString(android.os.Build.VERSION.SDK_INT))).toString();
			CacheHelper.log((new StringBuilder("Build.DEVICE = ")).append(android.os.Build.DEVICE).toString(), LogLevel.DEBUG);
			s = (new StringBuilder(String.valueOf(s))).append("&device=").append(Uri.encode(android.os.Build.DEVICE)).toString();
			CacheHelper.log((new StringBuilder("Build.HARDWARE = ")).append(android.os.Build.HARDWARE).toString(), LogLevel.DEBUG);
			s = (new StringBuilder(String.valueOf(s))).append("&hardware=").append(Uri.encode(android.os.Build.HARDWARE)).toString();
			CacheHelper.log((new StringBuilder("Build.MODEL = ")).append(android.os.Build.MODEL).toString(), LogLevel.DEBUG);
			s = (new StringBuilder(String.valueOf(s))).append("&model=").append(Uri.encode(android.os.Build.MODEL)).toString();
			CacheHelper.log((new StringBuilder("Build.PRODUCT = ")).append(android.os.Build.PRODUCT).toString(), LogLevel.DEBUG);
			s = (new StringBuilder(String.valueOf(s))).append("&product=").append(Uri.encode(android.os.Build.PRODUCT)).toString();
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
		CacheHelper.log((new StringBuilder("キャッシュファイルの内容:")).append(s).toString(), LogLevel.DEBUG);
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
				s1 = (new StringBuilder(String.valueOf(s1))).append(AdLoader.getServerUrl(activity)).append("/iav1/settings?os=android").toString();
				s1 = (new StringBuilder(String.valueOf(s1))).append(AdLoader.buildQueryString(activity)).toString();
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
			CacheHelper.log((new StringBuilder("本日の広告表示回数:")).append(AdConfig.showCount).toString(),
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
