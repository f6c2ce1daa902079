package com.ad.interstitial;

/**
 * GoodAdの動画広告コールバック（アプリ側のGoodAdCallbackが実装）.
 * com.ad.interstitial.ListenerHolder の movieListener / handler として通知を受けます.
 *
 */
public interface MovieAdListener {

    /**
     * 動画広告の再生開始時に呼び出されます.
     */
    void onPlayGoodAdMovie();

    /**
     * 動画広告が閉じられた際に呼び出されます.
     */
    void onEndedGoodAdMovie();

    /**
     * 広告が返却されなかった（通信エラー・空広告）際に呼び出されます.
     */
    void onReturnNoAd();
}
