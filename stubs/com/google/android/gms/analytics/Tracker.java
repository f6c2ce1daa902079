// Stand-in for Google Analytics' Tracker: takes the fields and hits it is given and sends nothing, as no
// analytics server is here. `a` is the flag the code sets before each hit.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public boolean a;

    /**
     * Fields are dropped, not kept for later hits.
     */
    public void set(String key, String value) {
    }

    public void send(Map<String, String> hit) {
    }
}
