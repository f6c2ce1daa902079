// Stand-in for Google Analytics' HitBuilders under the names the code uses: g.a the screen view builder,
// g.b the event builder; a(key, value) sets a field and a() builds the hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class g {

    public static class a {

        final Map<String, String> hit = new HashMap<String, String>();

        public a() {
            hit.put("&t", "screenview");
        }

        public Map<String, String> a() {
            return new HashMap<String, String>(hit);
        }
    }

    public static final class b extends a {

        public b() {
            hit.put("&t", "event");
        }

        public b a(String key, String value) {
            hit.put(key, value);
            return this;
        }
    }
}
