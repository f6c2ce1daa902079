package jp.co.tellelio.android.timelapse;

import jp.co.tellelio.android.timelapse.util.Logger;

/**
 * Callback that only writes a debug log line when a() is called.
 */
final class AdShownListener implements com.b.a.ai {

    final MainActivity activity;


    AdShownListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void a() {
        Logger.debug("ad-check GoodAdを表示した");
    }
}
