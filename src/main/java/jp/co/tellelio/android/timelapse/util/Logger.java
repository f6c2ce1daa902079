/*
 * Wraps android.util.Log with a shared tag and an on/off switch. Each message is prefixed with the
 * class, method and line of the code that called a public logging method. The public methods pass
 * their level, message and throwable to log. log writes only while enabled is true, and it finds
 * the caller with a fixed stack depth, so every public method must call log directly.
 */
package jp.co.tellelio.android.timelapse.util;

import android.util.Log;

/**
 * <p>ログを表示するユーティリティクラス</p>
 *
 */
public class Logger {

	/** ログタグ - ログ出力のコンテキストを判断するための文字列 */
	private static String tag = Logger.class.getSimpleName();
	
	/** ロガーの有効 */
	private static boolean enabled = false;
	
	/**
	 * <p>TAGを変更します。<br />TAGを変更すると、ロガーの出力が無効にされます。</p>
	 * 
	 * @param aTag TAG
	 */
	public static void setTag(final String aTag) {

		// Changing the tag also switches output off.
		tag = aTag;
		enabled = false;
		
	}
	
	/**
	 * <p>ログ出力（デバッグ - 呼出元のメソッドを自動出力）</p>
	 */
	public static void debug() {
		
		// A null message makes log print only the caller prefix, which is enough to trace which
		// method was entered.
		log(Log.DEBUG, null, null);
		
	}

	/**
	 * <p>ログ出力（デバッグ）</p>
	 * 
	 * @param aMsg 表示したいメッセージ
	 */
	public static void debug(final String aMsg) {
		
		log(Log.DEBUG, aMsg, null);
		
	}
	
	/**
	 * <p>ログ出力（インフォメーション - 呼出元のメソッドを自動出力）</p>
	 */
	public static void info() {
		
		log(Log.INFO, null, null);
		
	}

	/**
	 * <p>ログ出力（インフォメーション）</p>
	 * 
	 * @param aMsg 表示したいメッセージ
	 */
	public static void info(final String aMsg) {
		
		log(Log.INFO, aMsg, null);
		
	}
	
	/**
	 * <p>ログ出力（エラー）</p>
	 * 
	 * @param aMsg 表示したいメッセージ
	 */
	public static void error(final String aMsg) {
		
		log(Log.ERROR, aMsg, null);
		
	}

	/**
	 * <p>ログ出力（エラー）</p>
	 * 
	 * @param aMsg 表示したいメッセージ
	 * @param aThrowable スタックトレース情報出力用のThrowableインスタンス
	 */
	public static void error(final String    aMsg,
	                         final Throwable aThrowable) {
		
		log(Log.ERROR, aMsg, aThrowable);
		
	}
	
	/**
	 * <p>ログ出力を行います。<br/>
	 * 
	 * @param aLevel ログレベル
	 * @param aMsg 出力するメッセージ
	 * @param aThrowable 例外オブジェクト（無い場合はnull）
	 */
	private static void log(final int       aLevel,
	                        final String    aMsg,
	                        final Throwable aThrowable) {
		
		// While disabled, nothing is built, so the stack trace is not walked either.
		if (enabled) {

			String fullMsg = null;
			
			if (aMsg == null) {
				fullMsg = getCallerPrefix();
			} else {
				fullMsg = getCallerPrefix() + aMsg;
			}
				
			// Only the INFO, ERROR and DEBUG levels are written; any other level is dropped
			// silently.
			switch (aLevel) {
			
			case Log.INFO:
				if (aThrowable == null) {
					Log.i(tag, fullMsg);
				} else {
					Log.i(tag, fullMsg, aThrowable);
				}
				break;
			case Log.ERROR:
				if (aThrowable == null) {
					Log.e(tag, fullMsg);
				} else {
					Log.e(tag, fullMsg, aThrowable);
				}
				break;
			case Log.DEBUG:
				if (aThrowable == null) {
					Log.d(tag, fullMsg);
				} else {
					Log.d(tag, fullMsg, aThrowable);
				}
				break;
			default:
				break;
			}
			
		}

	}
	
	/**
	 * <p>ログ出力時のプレフィックス文字列を生成します。<br/>
	 * 現在のスレッドのスタックトレース情報から、ログ出力元の情報をプレフィックスとして表示するようにします。</p>
	 * 
	 * @return プレフィックス文字列
	 */
	private static String getCallerPrefix() {
		
		final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		
		// Index 5 counts down from the stack-walking frames through getCallerPrefix, log and the
		// public debug/info/error method, to the code that called it. Adding another wrapper
		// between a caller and log would shift this index.
		final StackTraceElement tx = trace[5];
		
		String className = tx.getClassName();
		// Keeps the text after the last dot: "jp.co.x.MainActivity" becomes "MainActivity", and
		// nested classes keep "Outer$Inner".
		className = className.substring(className.lastIndexOf(".") + 1);
		final String methodName = tx.getMethodName();
		final int lineNumber = tx.getLineNumber();
		
		StringBuilder sb = new StringBuilder();
		// Example prefix: "MainActivity#onCreate:42>> ".
		sb.append(className).append("#").append(methodName).append(":").append(lineNumber);
		sb.append(">> ");
		
		return sb.toString();
	}
	
	
}
