/*
 * Wraps a JSON object instead of the library's Bundle. Its Notification exposes only the body and
 * title.
 */
package com.google.firebase.messaging;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for a received push message: getNotification() (getBody(), getTitle(), null when the
 * message has no notification part), getData(), getFrom() the sender.
 */
public class RemoteMessage {
    private final JSONObject message;

    public RemoteMessage(JSONObject message) {
        this.message = message;
    }

    public static class Notification {
        private final JSONObject notification;

        Notification(JSONObject notification) {
            this.notification = notification;
        }

        public String getBody() {
            return notification.optString("body", null);
        }

        public String getTitle() {
            return notification.optString("title", null);
        }
    }

    public Notification getNotification() {
        JSONObject notification = message.optJSONObject("notification");
        return notification == null ? null : new Notification(notification);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        JSONObject json = message.optJSONObject("data");
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, json.optString(key));
            }
        }
        return data;
    }

    public String getFrom() {
        return message.optString("from", null);
    }
}
