package com.ad.interstitial;

/**
 * アプリケーションにリスナ通知するためのプロキシ.
 *
 */
public final class ListenerHolder {
    /** アプリケーション側の実装クラス. */
    public AdEventListener listener;

    /**
     * リスナを通してonHiddenを通知.
     *
     */
    public final void notifyHidden() {
        // listener must be assigned before this is called; it is not checked for null.
        listener.onHidden();
    }
}
