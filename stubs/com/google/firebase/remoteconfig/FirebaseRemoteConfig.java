// Stand-in for Firebase Remote Config under the names the code uses: no server is here, so fetch() completes at
// once with no values, b() activates them and a(key, namespace) reads "" for every key, as for an unset one.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forResult(null);
    }

    public boolean b() {
        return true;
    }

    public String a(String key, String namespace) {
        return "";
    }
}
