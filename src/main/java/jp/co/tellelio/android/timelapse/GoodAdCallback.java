package jp.co.tellelio.android.timelapse;

import jp.co.tellelio.android.timelapse.util.Logger;

/**
 * Callback for com.b.a.v whose three methods each only write one debug log line.
 */
final class GoodAdCallback
        implements com.b.a.v
{
    // GoodAdのコールバックリスナークラス
    GoodAdCallback(MainActivity mainactivity)
    {
        activity = mainactivity;
    }
    
    final MainActivity activity;

    @Override
    public final void a()
    {
        Logger.debug("GoodAd：onPlayGoodAdMovie");
    }

    @Override
    public final void b()
    {
        Logger.debug("GoodAd：onEndedGoodAdMovie");
    }

    @Override
    public final void c()
    {
        Logger.debug("GoodAd：onReturnNoAd");
    }
}
