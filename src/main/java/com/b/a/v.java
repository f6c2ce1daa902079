package com.b.a;

/**
 * GoodAdの動画広告コールバック（アプリ側のGoodAdCallbackが実装）.
 * com.ad.interstitial.ListenerHolder の movieListener / handler として通知を受けます.
 *
 */
public interface v {

    /**
     * 動画広告の再生開始時に呼び出されます.
     */
    void a();

    /**
     * 動画広告が閉じられた際に呼び出されます.
     */
    void b();

    /**
     * 広告が返却されなかった（通信エラー・空広告）際に呼び出されます.
     */
    void c();
}
