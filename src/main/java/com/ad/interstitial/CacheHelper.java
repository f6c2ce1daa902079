/*
 * Collects the static helpers behind the interstitial ad code: HTTP GET downloads through one
 * connection routine, a file cache in the app's private storage, typed reads and writes on one
 * SharedPreferences store, small conversions, and level-filtered logging. saveCache and
 * downloadText both call openHttpConnection, which hands back a connected connection only for
 * status 200 and null otherwise, so callers branch on null instead of catching errors. saveCache
 * writes an HTML body that readFileText later reads back under the same file name. Most helpers
 * catch their own exceptions and return a default such as false, "", an empty collection or 0. All
 * logging goes through log, which filters by AdManager.logLevel.
 */
package com.ad.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;

 /*package */final class CacheHelper{
	static final Object lock = new Object();
	/**
	 * Path of the device data partition, read once when the class loads; availableDiskBytes
	 * measures free space there.
	 */
	static final String dataDirectory = Environment.getDataDirectory().getPath();

	/**
	 * Thrown only inside openHttpConnection, so a non-200 status takes the same
	 * disconnect-and-return-null path as an I/O failure.
	 */
	@SuppressWarnings("serial")
	static final class HttpStatusException extends Exception{}


	//////////////////////////////////////////////////////////////////
	// ログ系スタティックメソッド
	//////////////////////////////////////////////////////////////////

	//デバッグログを出力します。
	static void logDebug(final String logMessage){
		log(logMessage, LogLevel.DEBUG);
	}

	/**
	 * Splits queryString on delimiters, which String.split treats as a regular expression, then
	 * splits each piece at its first "=" only. Pieces without "=" are dropped, and a repeated key
	 * keeps its last value. Example: "a=1&b=x=y&c" with "&" gives {a=1, b=x=y}. A null query logs
	 * an error and returns an empty map.
	 */
	static HashMap<String, String> parseQueryString(final String queryString, final String delimiters){
		HashMap<String, String> parameters = new HashMap<String, String>();
		log ("HashMap作成:Start.", LogLevel.DEBUG);

		String[] splitQueryPart = null;
		String[] splitParameterPart = null;
		final String parameterDelimiters = "=";
		int i = 0;

		if(queryString != null){
			log("baseとなるQuery文字列 :" +  queryString, LogLevel.DEBUG);
			splitQueryPart = queryString.split(delimiters);
			for (i = 0 ; i < splitQueryPart.length ; i++){
				// The limit of 2 keeps any further "=" inside the value, so "b=x=y" yields key "b"
				// and value "x=y".
				splitParameterPart = splitQueryPart[i].split(parameterDelimiters, 2);

				if(splitParameterPart.length > 1){
					parameters.put(splitParameterPart[0], splitParameterPart[1]);
				}
			}
			log ("HashMap作成:End.", LogLevel.DEBUG);
		}else{
			log ("引数が異常です。", LogLevel.ERROR);
		}
		return parameters;
	}


	//Objectをキャストする
	static Activity asActivity(Object obj){
		// A failed cast is swallowed, so any non-Activity object gives null instead of an
		// exception, and a null obj also gives null.
		Activity result = null;
		try{
			result = (Activity) obj;
		}catch(Throwable t){}
		return result;
	}

	static String asString(Object obj){
		// Same pattern as asActivity: a non-String object yields null.
		String result = null;
		try{
			result = (String) obj;
		}catch(Throwable t){}
		return result;
	}


	//////////////////////////////////////////////////////////////////
	// ネットワーク関連プライベートスタティックメソッド
	//////////////////////////////////////////////////////////////////


	//引数のURLに接続する共通処理
	private static HttpURLConnection openHttpConnection(final String url){
		// The request follows redirects, sends a fixed Accept-Language and the device name as
		// User-Agent, and uses AdConfig.timeoutInterval for both connect and read timeouts. On any
		// failure the connection is disconnected here. A non-null result is already connected, and
		// the caller must disconnect it.
		int httpStatusCode = 0;
		HttpURLConnection conn = null;
		try{
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");
			log("Build.DEVICE = " +Build.DEVICE, LogLevel.DEBUG);
			conn.setRequestProperty("User-Agent", Build.DEVICE);
			conn.setConnectTimeout(AdConfig.timeoutInterval);
			conn.setReadTimeout(AdConfig.timeoutInterval);
			conn.setRequestMethod("GET");
			conn.connect();
			// getResponseCode sends the request and waits for the final response after redirects,
			// so the 200 check applies to the redirect target.
			httpStatusCode = conn.getResponseCode();
			log("HttpStatusCode = " +httpStatusCode, LogLevel.DEBUG);

			if(httpStatusCode != HttpURLConnection.HTTP_OK){
				throw new HttpStatusException();
			}

			return conn;
		}catch(HttpStatusException e){
			log("HTTPStatusが200以外の為(" +httpStatusCode+")、例外：" +e,LogLevel.ERROR);
			if(conn != null){
				conn.disconnect();
			}
			return null;
		}catch(MalformedURLException e){
			log("getHttpURLConnection URLの例外:" +e, LogLevel.ERROR);
			if(conn != null){
				conn.disconnect();
			}
			return null;
		}catch(IOException e){
			log("Exception:" +e, LogLevel.ERROR);
			if(conn != null){
				conn.disconnect();
			}
			return null;
		}catch(Exception e){
			log("getHttpURLConnection 想定外の例外:" +e, LogLevel.ERROR);
			if(conn != null){
				conn.disconnect();
			}
			return null;
		}
	}


	//////////////////////////////////////////////////////////////////
	// ネットワーク関連スタティックメソッド
	//////////////////////////////////////////////////////////////////



	//URLから取得したHTMLをキャッシュファイルへ保存します
	static synchronized boolean saveCache(final String writeUrl, final String targetFileName, final Activity activity){
		// Downloads writeUrl and writes its non-empty lines, each ending in "\n", to the private
		// file targetFileName. Returns true only when the body was read to its end with no
		// exception and no line began with the no-ad marker. On that marker InterstitialAd.noAd is
		// set, reading stops, and the lines read before it are still written. Being static
		// synchronized, it locks the class, so it never overlaps downloadText or another
		// saveCache.
		String line;
		// 0 means success and any other value means failure. Starting at 1 makes every early exit
		// count as failure until the read loop begins.
		int loadingFlag = 1;
		HttpURLConnection conn = null;
		BufferedReader in = null;
		BufferedWriter out = null;
		StringBuilder htmlBuf = new StringBuilder();

		log("Save Cache : Start", LogLevel.DEBUG);
		log("取得先:" + writeUrl, LogLevel.DEBUG);

		try{
			conn = openHttpConnection(writeUrl);
			// openFileOutput with MODE_PRIVATE replaces the existing file, so from here on the old
			// cache content is gone even if the download later fails.
			if( conn != null ){
				//ファイルアウトプットストリームを取得
				out = new BufferedWriter(
						new OutputStreamWriter(activity.openFileOutput(targetFileName, Context.MODE_PRIVATE))
						);
				in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				//最後まで読み切れた場合のみ成功とする
				loadingFlag = 0;
				while( null != (line = in.readLine()) ){
					if( line.length() > 0 ){
						// The marker is checked per line, so it is only recognised at the start of
						// a line, for example on the body's first line.
						if(line.startsWith("<!-- NO_AD -->")){
							log("空広告と判断しました。" , LogLevel.INFO);
							InterstitialAd.noAd = true;
							loadingFlag = 1;
							break;
						}
						// Blank lines were skipped above, so the cached text never holds an empty
						// line.
						htmlBuf.append(line).append("\n");
					}
				}
				in.close();
				conn.disconnect();

				//キャッシュへ書き込み
				out.write(htmlBuf.toString());
				out.flush();
				out.close();
				htmlBuf.setLength(0);
				log("キャッシュへ書き出し完了", LogLevel.DEBUG);
			}else{
				log("通信エラーによる異常終了です。", LogLevel.ERROR);
				loadingFlag = 1;
			}
		}catch (FileNotFoundException e) {
			try{
				log("キャッシュへ書き出しでファイル未検出の例外：" +e , LogLevel.ERROR);
			}finally{
				loadingFlag = 1;
			}
		}catch(IOException e){
			try{
				log("キャッシュへ書き出しで例外：" +e , LogLevel.ERROR);
			}finally{
				loadingFlag = 1;
			}
		}catch(Exception e){
			try{
				log("キャッシュへ書き出しで想定外の例外：" +e , LogLevel.ERROR);
			}finally{
				loadingFlag = 1;
			}
		}finally{
			//キャッシュ書き込み用OutputStreamを閉じる。
			if(out != null){
				// The normal path has already closed these streams; closing them again here has no
				// effect and only matters when an exception skipped the normal path.
				try {
					out.close();
				} catch (Throwable t) {
					log("out キャッシュファイルの異常終了です。" + t , LogLevel.ERROR);
					// A failing close also turns a finished download into a false result.
					loadingFlag = 1;
				}
			}

			//アクセス用接続の終了処理
			if( conn != null ){
				conn.disconnect();
			}

			//読み込み用入力ストリームを閉じる。
			if(in != null){
				try {
					in.close();
				} catch (Throwable t) {
					log("in キャッシュファイルの異常終了です。", LogLevel.ERROR);
					loadingFlag = 1;
				}
			}
		}
		log("Save Cache : End", LogLevel.DEBUG);

		if (loadingFlag == 0){
			return true;
		}else{
			return false;
		}
	}


	//キャッシュによって保存したファイルを読み込みます
	static String readFileText(final Activity activity, final String targetFileName){
		// Reads the whole file into a buffer sized by available() and decodes it with the platform
		// default charset. A missing file or any error returns "". The catch in finally also
		// absorbs the failure when in is still null because openFileInput threw.
		FileInputStream in = null;
		String returnText = "";
		byte[] byteArray = null;
		try{
			in = activity.openFileInput(targetFileName);
			byteArray = new byte[in.available()];
			in.read(byteArray);
			returnText = new String(byteArray);
		}catch (FileNotFoundException e){
			log("ファイルが見つかりません。:" +e, LogLevel.ERROR);
			returnText = "";
		}catch (IOException e){
			log("ファイルを開けません。:" +e, LogLevel.ERROR);
			returnText = "";
		}catch(Exception e){
			log("異常処理です。:" +e, LogLevel.ERROR);
			returnText = "";
		}finally{
			try {
				in.close();
			} catch (Exception e) {
				log("Exception:" +e, LogLevel.ERROR);
			}
		}
		return returnText;
	}


	//指定したURLで実行したレスポンスを文字列として受け取ります。
	static synchronized String downloadText(final String url){
		// Joins non-empty response lines with no separator, so line breaks are lost: a body of
		// "a\n\nb" returns "ab". Returns "" when the connection fails. It shares the class lock
		// with saveCache.
		BufferedReader in = null;
		HttpURLConnection conn = null;
		String result = "";

		log("GetQueryString:Start.",  LogLevel.DEBUG);
		log("取得先:" + url, LogLevel.DEBUG);

		try{
			conn = openHttpConnection(url);
			if( conn != null ){
				final StringBuilder sb = new StringBuilder();

				String line = "";
				in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				while( null != (line = in.readLine()) ){
					if( line.length() > 0 ){
						sb.append(line);
					}
				}
				in.close();
				result = sb.toString();
				conn.disconnect();
				log("結果の取得完了", LogLevel.DEBUG);
			}else{
				log("通信エラーによる異常終了です。", LogLevel.ERROR);
				in = null;
				result = "";
			}
		}catch(Exception e){
			log("Exception:" +e, LogLevel.ERROR);
		}finally{
			if(conn != null){
				conn.disconnect();
			}
			if(in != null){
				try {
					in.close();
				} catch (Throwable t) {
					log("異常終了しました。", LogLevel.ERROR);
				}
			}
		}
		log("取得した文字列 = " +result, LogLevel.DEBUG);
		return result;
	}



	//////////////////////////////////////////////////////////////////
	// Preference関連
	//////////////////////////////////////////////////////////////////



	//文字列リストをJSONとしてSharedPreferenceに保存する。
	static boolean saveStringList(final Activity activity, final String prefKey,final ArrayList<String> stringArrayList) {
		// Stores the list as a JSON array string under prefKey in the "goodAD" preferences, opened
		// in MODE_MULTI_PROCESS, and commits synchronously. Returns true once the commit call
		// completes without an exception. A null activity or list logs an error and returns false.
		boolean saved = false;
		if(activity == null){
			CacheHelper.log("activityがnullです。", LogLevel.ERROR);
		}else if(stringArrayList == null){
			CacheHelper.log("arrayListがnullです。", LogLevel.ERROR);
		}
		else{
			try{
				final JSONArray jsArray = new JSONArray(stringArrayList);
				activity.getSharedPreferences("goodAD", Context.MODE_MULTI_PROCESS)
				.edit()
				.putString(prefKey, jsArray.toString())
				.commit();
				saved = true;
			}catch(Exception e){
				CacheHelper.log("Exception:" +e, LogLevel.DEBUG);
			}
		}
		return saved;
	}


	//指定された設定ストアを取得
	static ArrayList<String> loadStringList(final Activity activity, final String prefKey) {
		// Reverses saveStringList. A missing key reads as "" and yields an empty list. Example:
		// '["a","b"]' gives [a, b]. On malformed JSON the error is logged, and any entries added
		// before it stay in the list.
		ArrayList<String> stringList = new ArrayList<String>();
		if(activity == null){
			log("Activityがnullです。", LogLevel.ERROR);
		}else{
			try{
				final String jsonString = activity.getSharedPreferences("goodAD", Context.MODE_MULTI_PROCESS)
						.getString(prefKey, "");
				if(jsonString.length() != 0){
					final JSONArray jsArray = new JSONArray(jsonString);
					for(int i = 0; i < jsArray.length(); i++){
						stringList.add(jsArray.getString(i));
					}
				}
			}catch(Exception e){
				log("Exception:" +e, LogLevel.ERROR);
			}
		}
		return stringList;
	}

	static HashMap<String, Object> listToObjectMap(final ArrayList<String> stringList){
		// Builds a set-like map: each string becomes a key with a fresh placeholder value, so
		// duplicates collapse into one key.
		final HashMap<String, Object> result = new HashMap<String, Object>();
		if(stringList != null){
			for(String key : stringList){
				result.put(key, new Object());
			}
		}
		return result;
	}

	static ArrayList<String> setToList(final Set<String> hashSet){
		final ArrayList<String> result = new ArrayList<String>();
		if(hashSet != null){
			result.addAll(hashSet);
		}
		return result;
	}

	static HashMap<String, Object> csvToObjectMap(final String csvString){
		// Splits only on ","; empty pieces between commas become keys, so "a,,b" gives keys "a",
		// "" and "b", while split drops trailing empty pieces. A null string gives an empty map.
		final HashMap<String, Object> result = new HashMap<String, Object>();
		String[] csvSplit = null;
		if(csvString != null){
			csvSplit = csvString.split(",");
			for(String key :csvSplit){
				result.put(key, new Object());
			}
		}
		return result;
	}

	static int toUnixSeconds(final Date date){
		// Integer division truncates milliseconds, so 1500000000999 ms gives 1500000000. The int
		// cast keeps only the low 32 bits, so seconds past 2147483647 wrap to negative.
		return (int)(date.getTime()/1000L);
	}

	static Boolean asBoolean(final Object obj){
		// A non-Boolean object leaves the default false, but a null obj casts successfully, so
		// null is returned.
		Boolean result = false;
		try{
			result = (Boolean) obj;
		}catch(Throwable t){}
		return result;
	}





	static boolean loadBoolean(final Activity activity, final String key){
		// Returns false when activity is null or the key is absent.
		boolean result = false;
		if(activity == null){
			CacheHelper.log("activityがnullです。", LogLevel.ERROR);
		}else{
			result = activity.getSharedPreferences("goodAD", Context.MODE_MULTI_PROCESS)
					.getBoolean(key, false);
		}
		return result;
	}

	static void resetBoolean(final Activity activity, final String prefKey) {
		// Writes an explicit false rather than removing the key; loadBoolean reads false in either
		// case.
		if(activity == null){
			CacheHelper.log("activityがnullです。", LogLevel.ERROR);
		}else{
			activity.getSharedPreferences("goodAD", Context.MODE_MULTI_PROCESS)
				.edit()
				.putBoolean(prefKey, false)
				.commit();
		}
	}

	static String loadString(final Activity activity, final String key){
		// Returns "" when activity is null or the key is absent.
		String result = "";
		if(activity == null){
			CacheHelper.log("activityがnullです。", LogLevel.ERROR);
		}else{
			result = activity.getSharedPreferences("goodAD", Context.MODE_MULTI_PROCESS)
					.getString(key, "");
		}
		return result;
	}


	static void saveString(final Activity activity, final String prefKey, final String targetString) {
		// Does nothing beyond logging when activity or targetString is null, so no null value is
		// ever stored.
		if(activity == null){
			CacheHelper.log("activityがnullです。", LogLevel.ERROR);
		}else{
			if(targetString == null){
				CacheHelper.log("stringがnullです。", LogLevel.ERROR);
			}else{
				activity.getSharedPreferences("goodAD", Context.MODE_MULTI_PROCESS)
					.edit()
					.putString(prefKey, targetString)
					.commit();
			}
		}
	}


	static int loadInt(final Activity activity, final String key){
		// Returns 0 when activity is null or the key is absent.
		int result = 0;
		if(activity == null){
			CacheHelper.log("activityがnullです。", LogLevel.ERROR);
		}else{
			result = activity.getSharedPreferences("goodAD", Context.MODE_MULTI_PROCESS)
					.getInt(key, 0);
		}
		return result;
	}


	static void saveInt(final Activity activity, final String prefKey ,final int targetInt) {
		// Writes synchronously with commit under prefKey in the same "goodAD" store.
		if(activity == null){
			CacheHelper.log("activityがnullです。", LogLevel.ERROR);
		}else{
			activity.getSharedPreferences("goodAD", Context.MODE_MULTI_PROCESS)
				.edit()
				.putInt(prefKey,targetInt)
				.commit();
		}
	}



	//////////////////////////////////////////////////////////////////
	// その他
	//////////////////////////////////////////////////////////////////


	static String buildTag(){
		// Concatenates fixed parts into "1-2-5".
		String tag = "";
		tag = tag + "1" + "-";
		tag = tag + "2" + "-";
		tag = tag + "5";
		return tag;
	}

	//SHA-256のハッシュ値を16進文字列で返す
	static String sha256Hex(final String base){
		// Hashes the bytes of base in the platform default charset. Each digest byte is masked
		// with 0xff to avoid sign extension and padded to two hex digits, giving 64 lowercase
		// characters. Example: byte -1 becomes "ff" and byte 10 becomes "0a".
		MessageDigest messageDigest = null;
		StringBuffer buf = new StringBuffer();
		String hexStr = "";

		try{
			messageDigest = MessageDigest.getInstance("SHA-256");
		}catch(NoSuchAlgorithmException ex ){
			System.out.println("指定された暗号化アルゴリズムがありません");
		}

		messageDigest.update(base.getBytes());
		byte[] digest = messageDigest.digest();


		for (int i = 0; i < digest.length; i++) {
			hexStr = Integer.toHexString(0xff & digest[i]);
			if(hexStr.length() == 1){
				buf.append('0').append(hexStr);
			}else{
				buf.append(hexStr);
			}
		}
		return buf.toString();
	}


	static Activity getActivity(final View view){
		// Yields null when view is null or its context is not itself an Activity.
		return view == null ? null : asActivity(view.getContext());
	}


	//AndroidManifest.xmlから取得したversionNameを取得します。
	public static String getAppVersionName(final Context context) {
		// Reads versionName from this app's own package info; a NameNotFoundException is logged
		// and leaves the empty string.
		final PackageManager packageManager = context.getPackageManager();
		String versionName = new String();
		try {
			final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			log("バージョン情報関連の例外:" +e, LogLevel.ERROR);
		}
		return versionName;
	}

	//ストレージ容量
	public static long availableDiskBytes() {
		// Free bytes equal block size times available blocks, for example 4096 × 1000 = 4096000.
		// The long getters are used from JELLY_BEAN_MR2 on and the int getters before that. The
		// result is -1 only when dataDirectory is null.
		long length = -1;
		if ( dataDirectory != null ) {
			final StatFs statFs = new StatFs(dataDirectory);
			final long blockSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
					statFs.getBlockSizeLong() : statFs.getBlockSize();
					final long availableBlocks = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
							statFs.getAvailableBlocksLong() : statFs.getAvailableBlocks();
							length = blockSize * availableBlocks;
		}
		return length;
	}

	//ログ制御用メソッド
	static void log(final String logMessage, final LogLevel level){
		// LogLevelによって使い分けます。
		switch(level){
		case WARN:
			if(AdManager.logLevel.priority <= LogLevel.WARN.priority){
				Log.w("goodAd", logMessage, null);
			}
			break;
		case ERROR:
			if(AdManager.logLevel.priority <= LogLevel.ERROR.priority){
				Log.e("goodAd", logMessage, null);
			}
			break;
		case INFO:
			if(AdManager.logLevel.priority <= LogLevel.INFO.priority){
				Log.v("goodAd", logMessage, null);
			}
			break;
		case DEBUG:
			if(AdManager.logLevel.priority <= LogLevel.DEBUG.priority){
				Log.d("goodAd", logMessage, null);
			}
			break;
		case FRAGMENT:
			if(AdManager.logLevel.priority <= LogLevel.FRAGMENT.priority){
				Log.d("goodAd", logMessage, null);
			}
			break;
		default:
			break;
		}
	}

}
