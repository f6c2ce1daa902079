// Stand-in for Google Analytics' HitBuilders: set(key, value) sets a field and build() builds the hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {

    public static class HitBuilder {

        final Map<String, String> hit = new HashMap<String, String>();

        public HitBuilder set(String key, String value) {
            hit.put(key, value);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {

        public ScreenViewBuilder() {
            hit.put("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder {

        public EventBuilder() {
            hit.put("&t", "event");
        }
    }
}
