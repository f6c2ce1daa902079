/*
 * Builds Volley requests against a base URL read fresh on each call and adds them to one queue
 * owned by the instance. registerUser and registerToken identify the install through userId, so
 * every request sends the same id. fetchConfig always reaches its callback. The two POSTs call
 * back only on error, and a success runs nothing.
 */
package jp.co.tellelio.android.timelapse.api;

import android.content.Context;
import android.preference.PreferenceManager;

import com.a.b.a.JsonObjectRequest;
import com.a.b.a.StringRequest;
import com.a.b.a.Volley;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.tellelio.android.timelapse.R;
import jp.co.tellelio.android.timelapse.util.AppUtils;
import jp.co.tellelio.android.timelapse.util.Logger;
import jp.co.tellelio.android.timelapse.util.Preferences;

/**
 * Client of the app's own server: fetches the config JSON and registers the user and the push
 * token. The base URL is the preference "api_base_url", by default R.string.api_base_url.
 */
public final class UserUpdater {

    public interface JsonCallback {
        void onResult(JSONObject object);
    }

    public interface StringCallback {
        void onResult(String result);
    }

    private final Context context;
    private final RequestQueue queue;

    public UserUpdater(Context context) {
        this.context = context;
        // Each instance creates its own request queue, so separate UserUpdater objects never share
        // one.
        this.queue = Volley.newRequestQueue(context);
    }

    private String baseUrl() {
        // The base URL is read on every request, so a changed api_base_url preference takes effect
        // without a new instance.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("api_base_url", context.getString(R.string.api_base_url));
    }

    /**
     * The id this install registers under, made once and kept in preferences.
     */
    private String userId() {
        String id = Preferences.getString(context, "user_id", null);
        // On the first call nothing is stored, so a random UUID is made and saved. Every later
        // call returns that same string until preferences are cleared.
        if (id == null) {
            id = UUID.randomUUID().toString();
            Preferences.putString(context, "user_id", id);
        }
        return id;
    }

    /**
     * GET config. A failed fetch hands an empty object on, so the callback runs either way.
     */
    public void fetchConfig(final JsonCallback callback) {
        queue.add(new JsonObjectRequest(baseUrl() + "/config", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onResult(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error("config fetch failed", error);
                // An empty JSONObject contains no keys, so callers see the same shape as a config
                // that has no fields.
                callback.onResult(new JSONObject());
            }
        }));
    }

    public void registerUser(StringCallback errorCallback) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId());
        // The version code goes out as a decimal string, since every form param here is a String.
        params.put("app_version", String.valueOf(AppUtils.getVersionCode(context)));
        post("/user", params, errorCallback);
    }

    public void registerToken(String token, StringCallback errorCallback) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId());
        // A null token is sent as an empty value instead of leaving the key out, so both fields
        // are always present.
        params.put("token", token == null ? "" : token);
        post("/token", params, errorCallback);
    }

    /**
     * POST of form params. Only an error reaches the callback, with the error body (or "").
     */
    private void post(String path, final Map<String, String> params, final StringCallback errorCallback) {
        queue.add(new StringRequest(baseUrl() + path, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no response arrived at all, such as on a timeout or
                // with no connection, so those errors give "". A body is decoded with the platform
                // default charset.
                errorCallback.onResult(error.networkResponse != null && error.networkResponse.data != null
                        ? new String(error.networkResponse.data) : "");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley encodes these params as the POST body, so the map built by the caller is
                // sent unchanged.
                return params;
            }
        });
    }
}
