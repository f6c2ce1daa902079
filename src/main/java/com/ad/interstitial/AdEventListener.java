package com.ad.interstitial;

import java.util.EventListener;

/**
 * 広告イベントを受け取るためのリスナ.
 *
 */
public interface AdEventListener extends EventListener {

    /**
     * 広告表示時に呼び出されます.
     */
    void onShown();

    /**
     * 広告が非表示になった際に呼び出されます.
     */
    void onHidden();

    /**
     * 広告へのアクションが終了した際に呼び出されます.
     */
    void onDismissed();
}
