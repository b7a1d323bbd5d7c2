/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging), with only
 * the members the app calls. A message is the extras of the MESSAGING_EVENT intent: keys starting
 * with "google." are its metadata ("google.delivered_priority" is "high" or "normal"), every
 * other String extra is a data entry.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : extras;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (!key.startsWith("google.") && value instanceof String) data.put(key, (String) value);
        }
        return data;
    }

    public int getPriority() {
        String priority = extras.getString("google.delivered_priority", "");
        return "high".equals(priority) ? PRIORITY_HIGH
                : "normal".equals(priority) ? PRIORITY_NORMAL : PRIORITY_UNKNOWN;
    }
}
