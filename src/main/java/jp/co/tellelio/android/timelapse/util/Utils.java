package jp.co.tellelio.android.timelapse.util;

/**
 * <p>ユーティリティクラス</p>
 */
public final class Utils {
}
