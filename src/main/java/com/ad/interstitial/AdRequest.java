package com.ad.interstitial;

/**
 * 広告表示の呼び出し元へ処理を戻すためのリクエスト.
 *
 */
public interface AdRequest {

    /**
     * 広告を表示できない端末・状態のため、広告なしで処理を続ける際に呼び出されます.
     */
    void excute();

    /**
     * 広告が閉じられた、または表示されなかった際に呼び出されます.
     */
    void onClose();
}
