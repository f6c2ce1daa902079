package com.a.b.a;

import com.a.b.l;
import com.a.b.n;
import com.a.b.s;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonObjectRequest extends JsonRequest<JSONObject> {

    private JsonObjectRequest(final String url, final s.b<JSONObject> listener, final s.a errorListener) {
        super(url, listener, errorListener);
    }

    /**
     * The byte argument is ignored; it only gives this public constructor a signature distinct
     * from the private one.
     */
    public JsonObjectRequest(final String url, final s.b<JSONObject> listener, final s.a errorListener, final byte ignored) {
        this(url, listener, errorListener);
    }

    @Override
    protected final s<JSONObject> a(final l response) {
        s<JSONObject> result;
        try {
            // A charset error and a JSON parse error both become an error result wrapped in n, so
            // no exception reaches the caller.
            final String jsonString = new String(response.b, f.a(response.c, "utf-8"));
            result = s.a(new JSONObject(jsonString), f.a(response));
        } catch (UnsupportedEncodingException e) {
            result = s.a(new n(e));
        } catch (JSONException e) {
            result = s.a(new n(e));
        }
        return result;
    }
}
