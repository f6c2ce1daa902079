/*
 * Parses a GET response body into a JSON object for Volley, relying on JsonRequest for the
 * listener, the body and the content type and adding only the parsing step.
 */
package com.a.b.a;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;

import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonObjectRequest extends JsonRequest<JSONObject> {

    /**
     * No method or body is passed on, because the parent constructor fixes the method to GET with
     * no body.
     */
    public JsonObjectRequest(final String url, final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    protected final Response<JSONObject> parseNetworkResponse(final NetworkResponse response) {
        Response<JSONObject> result;
        try {
            // A charset error and a JSON parse error both become an error result wrapped in ParseError, so
            // no exception reaches the caller.
            final String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // The charset comes from the response headers, or utf-8 when they give none, and the
            // cache headers of the same response become the cache entry of the success result.
            result = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }
}
