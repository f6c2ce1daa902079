// Stand-in for Firebase's RemoteMessage over the message's bundle: getData() holds its plain keys, and
// getNotification() the "gcm.notification.*" keys.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    public static final class Notification {
        private final Bundle bundle;

        Notification(Bundle bundle) {
            this.bundle = bundle;
        }

        public String getTitle() {
            return bundle.getString("gcm.notification.title");
        }

        public String getBody() {
            return bundle.getString("gcm.notification.body");
        }

        public String getIcon() {
            return bundle.getString("gcm.notification.icon");
        }

        public String getSound() {
            return bundle.getString("gcm.notification.sound");
        }

        public String getTag() {
            return bundle.getString("gcm.notification.tag");
        }

        public String getColor() {
            return bundle.getString("gcm.notification.color");
        }
    }

    public final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : bundle.keySet()) {
            if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                    || key.equals("message_type") || key.equals("collapse_key")) {
                continue;
            }
            Object value = bundle.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /**
     * A Notification comes back only when a title or body key is present, unlike Firebase, which
     * decides by its notification flag key and also reads the shorter "gcm.n." prefix, where this
     * stub reads only "gcm.notification.".
     */
    public Notification getNotification() {
        if (bundle.containsKey("gcm.notification.title") || bundle.containsKey("gcm.notification.body")) {
            return new Notification(bundle);
        }
        return null;
    }
}
