/*
 * Public holder of the application's callbacks. notifyHidden forwards to listener.onHidden, and
 * onVideoClosed forwards to movieListener.onEndedGoodAdMovie.
 */
package com.ad.interstitial;

/**
 * アプリケーションにリスナ通知するためのプロキシ.
 *
 */
public final class ListenerHolder {
    /** アプリケーション側の実装クラス. */
    public AdEventListener listener;
    /** 動画広告の通知先(開始・終了). */
    public MovieAdListener movieListener;
    /** 広告取得失敗の通知先. */
    public MovieAdListener handler;

    /**
     * リスナを通してonHiddenを通知.
     *
     */
    public final void notifyHidden() {
        // The listener must be set before this is called, because it is called without a null
        // check.
        listener.onHidden();
    }

    /**
     * 動画広告が閉じられたことを通知.
     *
     */
    public final void onVideoClosed() {
        movieListener.onEndedGoodAdMovie();
    }
}
