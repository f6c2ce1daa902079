/*
 * Passes the ad library's movie events (play, end and no ad available) only to the debug log. No
 * app state changes on any of them.
 */
package jp.co.tellelio.android.timelapse;

import jp.co.tellelio.android.timelapse.util.Logger;

/**
 * Callback for MovieAdListener whose three methods each only write one debug log line.
 */
final class GoodAdCallback
        implements com.ad.interstitial.MovieAdListener
{
    // GoodAdのコールバックリスナークラス
    GoodAdCallback(MainActivity mainActivity)
    {
        activity = mainActivity;
    }
    
    /**
     * The activity is kept for the lifetime of this callback.
     */
    final MainActivity activity;

    @Override
    public final void onPlayGoodAdMovie()
    {
        Logger.debug("GoodAd：onPlayGoodAdMovie");
    }

    @Override
    public final void onEndedGoodAdMovie()
    {
        Logger.debug("GoodAd：onEndedGoodAdMovie");
    }

    @Override
    public final void onReturnNoAd()
    {
        Logger.debug("GoodAd：onReturnNoAd");
    }
}
