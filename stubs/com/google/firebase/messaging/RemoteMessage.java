// Stand-in for Firebase's RemoteMessage over the message's bundle `b`: getData() holds its plain keys, and
// getNotification() the "gcm.notification.*" keys (a title, b body, c_3 icon, d sound, e tag, f color).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    public static final class Notification {
        public final String a;
        public final String b;
        public final String c_3;
        public final String d;
        public final String e;
        public final String f;

        Notification(Bundle bundle) {
            a = bundle.getString("gcm.notification.title");
            b = bundle.getString("gcm.notification.body");
            c_3 = bundle.getString("gcm.notification.icon");
            d = bundle.getString("gcm.notification.sound");
            e = bundle.getString("gcm.notification.tag");
            f = bundle.getString("gcm.notification.color");
        }
    }

    public final Bundle b;

    public RemoteMessage(Bundle bundle) {
        b = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : b.keySet()) {
            if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                    || key.equals("message_type") || key.equals("collapse_key")) {
                continue;
            }
            Object value = b.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        if (b.containsKey("gcm.notification.title") || b.containsKey("gcm.notification.body")) {
            return new Notification(b);
        }
        return null;
    }
}
