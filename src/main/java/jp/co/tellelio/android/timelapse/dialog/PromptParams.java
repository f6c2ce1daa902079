/*
 * Plain holder for one purchase prompt's settings, shared by reference with the button listeners
 * that read its context, key and finish flag.
 */
package jp.co.tellelio.android.timelapse.dialog;

import android.content.Context;

/**
 * 購入案内ダイアログのパラメータを保持するクラス
 */
public class PromptParams {

    private final String tag = PromptParams.class.getSimpleName();
    public Context context;

    // 表示回数を保存するキーの接尾辞
    public String key;

    public boolean finishOnClose = true;          // true=閉じる時にActivityを終了する

    // ダイアログのリスナーのモード
    public int mode = 2;

    // ダイアログの見出し、本文
    public String title = "";
    public String message = "";
    private Object extra = null;

    /**
     * Only context and key are set here; title and message start empty and the finish flag starts
     * true.
     */
    public PromptParams(Context context, String key) {
        this.context = context;
        this.key = key;
    }
}
