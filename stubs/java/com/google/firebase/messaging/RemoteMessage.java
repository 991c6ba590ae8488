/*
 * Stand-in for Firebase's message: the string extras of the delivered intent are its data, except
 * gcm.notification.title and gcm.notification.body, which make its notification payload.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String TITLE = "gcm.notification.title", BODY = "gcm.notification.body";
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        for (String k : extras.keySet()) {
            Object v = extras.get(k);
            // Unlike Firebase, whose getData drops reserved keys such as from and those starting
            // with gcm. or google., this stub keeps them as data.
            if (v instanceof String && !k.equals(TITLE) && !k.equals(BODY)) data.put(k, (String) v);
        }
        notification = extras.containsKey(TITLE) || extras.containsKey(BODY)
                ? new Notification(extras.getString(TITLE), extras.getString(BODY)) : null;
    }

    public Map<String, String> getData() { return data; }

    public Notification getNotification() { return notification; }

    public static class Notification {
        private final String title, body;

        Notification(String title, String body) { this.title = title; this.body = body; }

        public String getTitle() { return title; }

        public String getBody() { return body; }
    }
}
