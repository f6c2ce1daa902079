package com.a.b.a;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;

public abstract class JsonRequest<T> extends Request<T> {

    /** レスポンス受信時のリスナ */
    private Response.Listener<T> listener;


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
    public JsonRequest(final String url, final Response.Listener<T> listener, final Response.ErrorListener errorListener) {
        // The method is GET, and requestBody is always null here, so getBody() and getPostBody() always
        // return null.
        super(Method.GET, url, errorListener);
        this.listener = listener;
        this.requestBody = null;
    }

    /**
     * リスナの解放
     */
    @Override
    protected final void onFinish() {
        super.onFinish();
        // The listener is cleared after super.onFinish(), so a later deliverResponse(T) call does nothing instead of
        // reaching a released listener.
        this.listener = null;
    }

    /**
     * レスポンスをリスナへ通知
     */
    @Override
    protected final void deliverResponse(T object) {
        if (this.listener != null) {
            this.listener.onResponse(object);
        }
    }

    /**
     * コンテンツタイプを返す
     */
    @Override
    public final String getPostBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }


    @Override
    abstract protected Response<T> parseNetworkResponse(final NetworkResponse response);

    @Override
    public final byte[] getPostBody() {
        // getPostBody() and getBody() return the same body, and both content types are the same.
        return getBody();
    }

    @Override
    public final String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }


    @Override
    public final byte[] getBody() {
        byte[] bytes = null;
        try {

            if (this.requestBody != null) {
                bytes = this.requestBody.getBytes("utf-8");
            }
        } catch (final UnsupportedEncodingException e) {
            // On failure only a log line is written and null is returned.
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", this.requestBody, "utf-8");
        }

        return bytes;
    }
}
