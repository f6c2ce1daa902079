package com.a.b.a;

import com.a.b.l;
import com.a.b.p;
import com.a.b.s;
import com.a.b.y;

import java.io.UnsupportedEncodingException;

public abstract class JsonRequest<T> extends p<T> {

    /** レスポンス受信時のリスナ */
    private s.b<T> listener;


    /**
     * リクエスト本文
     * 　使用時は正しくエンコードする
     */
    private final String requestBody;

    /** 受信時変換用コンテンツタイプ */
    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");


    /**
     * コンストラクタ
     */
    public JsonRequest(final String url, final s.b<T> listener, final s.a errorListener) {
        // Method code 0 goes to p, and requestBody is always null here, so i() and f() always
        // return null.
        super(0, url, errorListener);
        this.listener = listener;
        this.requestBody = null;
    }

    /**
     * リスナの解放
     */
    @Override
    protected final void a() {
        super.a();
        // The listener is cleared after super.a(), so a later a(T) call does nothing instead of
        // reaching a released listener.
        this.listener = null;
    }

    /**
     * レスポンスをリスナへ通知
     */
    @Override
    protected final void a(T object) {
        if (this.listener != null) {
            this.listener.a(object);
        }
    }

    /**
     * コンテンツタイプを返す
     */
    @Override
    public final String e() {
        return PROTOCOL_CONTENT_TYPE;
    }


    @Override
    abstract protected s<T> a(final l response);

    @Override
    public final byte[] f() {
        // f() and i() return the same body, and e() and h() return the same content type.
        return i();
    }

    @Override
    public final String h() {
        return PROTOCOL_CONTENT_TYPE;
    }


    @Override
    public final byte[] i() {
        byte[] bytes = null;
        try {

            if (this.requestBody != null) {
                bytes = this.requestBody.getBytes("utf-8");
            }
        } catch (final UnsupportedEncodingException e) {
            // On failure only a log line is written and null is returned.
            y.d("Unsupported Encoding while trying to get the bytes of %s using %s", this.requestBody, "utf-8");
        }

        return bytes;
    }
}
