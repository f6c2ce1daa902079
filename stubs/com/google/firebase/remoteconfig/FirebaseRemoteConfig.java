// Stand-in for Firebase Remote Config under the names the code uses: fetch() completes at once with the values
// given to setDefaults (no server here), b() activates them, a(key, namespace) reads an active value ("" if none).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, String> fetched = new HashMap<String, String>();
    private final Map<String, String> active = new HashMap<String, String>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setDefaults(Map<String, Object> defaults) {
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            fetched.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forResult(null);
    }

    public boolean b() {
        active.putAll(fetched);
        return true;
    }

    public String a(String key, String namespace) {
        String value = active.get(key);
        return value != null ? value : "";
    }
}
