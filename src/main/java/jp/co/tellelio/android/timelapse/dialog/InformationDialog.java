/*
 * Counts app launches in the default shared preferences and shows a rate request dialog once both
 * the launch count and the days since the first recorded launch reach their thresholds.
 * appLaunched must run first, because it sets the static context that getRateVersion and show
 * read. The same preference editor is handed to the dialog's three button listeners.
 */
package jp.co.tellelio.android.timelapse.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import jp.co.tellelio.android.timelapse.R;
import jp.co.tellelio.android.timelapse.util.AppUtils;
import jp.co.tellelio.android.timelapse.util.Logger;

/**
 * 評価依頼ダイアログを表示するクラス
 */
public final class InformationDialog {

    /**
     * Set by appLaunched; getRateVersion and show read it, so calling them earlier leaves them
     * with no context to use.
     */
    public static Context context;
    public static String eventCategory = "showRateDialog";
    public static String packageName;

    // 表示までの日数と起動回数
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    /**
     * 評価の対象となるバージョン(アプリのバージョンコード)
     */
    public static int getRateVersion() {
        return AppUtils.getVersionCode(context);
    }

    /**
     * 起動時に呼び出し、起動回数を数えて条件を満たしていれば評価ダイアログを表示する
     */
    public static void appLaunched(final Context aContext) {
        context = aContext;
        packageName = aContext.getPackageName();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
        // 今後表示しない、またはこのバージョンを評価済み
        if (prefs.getBoolean("dontshowagain", false) || prefs.getInt("rate_version", 0) >= getRateVersion()) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Counted only when the check above passes; the first launch time is written once and kept
        // after that.
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);
        long firstLaunch = prefs.getLong("date_firstlaunch", 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", firstLaunch);
        }
        editor.apply();
        Logger.debug("launch_count=" + launchCount + " date_firstlaunch=" + firstLaunch);
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            new InformationDialog().show(editor);
        }
    }

    private void show(final SharedPreferences.Editor editor) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new RateClickListener(this, editor))
                .setNeutralButton(R.string.rate_later, new RemindClickListener(this, editor))
                .setNegativeButton(R.string.rate_never, new DontShowAgainClickListener(this, editor))
                .show();
    }
}
