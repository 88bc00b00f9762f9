/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging): a message made
 * from the Bundle the platform delivers. As in the real class, getData() holds the String values
 * of every key not starting with "google." or "gcm." and not "from", "message_type" or
 * "collapse_key"; getFrom() is the "from" value. getNotification() reads the notification keys
 * "gcm.n.title" and "gcm.n.body" (or the older "gcm.notification." forms); it is null when the
 * bundle neither marks a notification ("gcm.n.e" = "1") nor holds a title or body.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        if (data == null) {
            data = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    data.put(key, (String) value);
                }
            }
        }
        return data;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Notification getNotification() {
        String title = notificationValue("title");
        String body = notificationValue("body");
        if (!"1".equals(notificationValue("e")) && title == null && body == null) {
            return null;
        }
        return new Notification(title, body);
    }

    private String notificationValue(String name) {
        String value = bundle.getString("gcm.n." + name);
        return value != null ? value : bundle.getString("gcm.notification." + name);
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
