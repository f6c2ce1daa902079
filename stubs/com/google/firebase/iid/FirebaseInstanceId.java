// Stand-in for Firebase's FirebaseInstanceId: one random token for the process, as no Firebase server is here.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null here; Firebase returns null until a token exists.
     */
    public String getToken() {
        return token;
    }
}
