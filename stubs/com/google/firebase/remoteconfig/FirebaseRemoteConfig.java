// Stand-in for Firebase Remote Config: fetch() reads the values (a JSON object of
// key to value) from the URL in the system property remote_config_url (the local server's /remote_config) and
// fails on an unset URL or an HTTP error; activateFetched() activates the fetched values and
// getString(key, namespace) reads "" for a key it lacks.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private static final Executor FETCHER = Executors.newCachedThreadPool();

    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * The argument is ignored and every call fetches, unlike Firebase, which reuses cached values
     * younger than that many seconds.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.call(FETCHER, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("remote_config_url"))
                        .openConnection();
                try (InputStream in = connection.getInputStream()) {
                    JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    Map<String, String> values = new HashMap<>();
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        values.put(key, json.getString(key));
                    }
                    synchronized (FirebaseRemoteConfig.this) {
                        fetched = values;
                    }
                }
                return null;
            }
        });
    }

    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    /**
     * The namespace is ignored here, whereas Firebase reads the values of the given namespace.
     */
    public synchronized String getString(String key, String namespace) {
        String value = active.get(key);
        return value == null ? "" : value;
    }
}
