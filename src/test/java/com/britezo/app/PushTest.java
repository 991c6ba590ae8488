/*
 * Robolectric tests for the BriteZoPush plugin and for how incoming messages become notifications.
 * Host.push delivers a message written as key=value pairs. The posted notifications are read back
 * from the NotificationManager shadow, and the Host log records each one.
 */
package com.britezo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import host.Host;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Host h;

    @Before
    public void up() { h = Host.start(false); }

    private List<Notification> posted() {
        // Every notification currently posted, read from the NotificationManager shadow.
        return shadowOf(h.app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void getTokenAnswersTheTokenAndTheNotificationFlag() {
        String first = h.call("BriteZoPush", "getToken", "{}");
        // The token must be at least 16 word characters, and the notifications flag must be true.
        assertTrue(first, first.matches("\\{\"token\":\"\\w{16,}\",\"notifications\":true}"));
    }

    @Test
    public void urgentMessageRingsOnTheUrgentChannelWithCallAndLink() throws Exception {
        // urgent=1 selects the urgent channel with an insistent sound and a call action; tapping
        // the notification opens the link inside the site.
        h.push("title=Driver asleep body=Ravi did not answer urgent=1 phone=9876543210 link=/owner/trucks/5");
        Notification n = posted().get(0);
        assertEquals("owner_urgent", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        // The ten-digit number is expected to come back with a +91 prefix.
        assertEquals("tel:+919876543210", shadowOf(n.actions[0].actionIntent).getSavedIntent().getDataString());
        n.contentIntent.send();
        h.step(100);
        assertEquals("http://localhost:8765/app/owner/trucks/5",
                shadowOf(h.main.get().getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void quietMessagesAndTheirRules() {
        // Of four pushes only two notifications remain: the two sharing tag trip5 leave one, the
        // one without a title posts nothing, and the gcm.notification payload one posts;
        // urgent=yes does not count as urgent, so no call action appears.
        h.push("title=Trip ended body=Truck 5 parked urgent=yes phone=12345 tag=trip5");
        h.push("title=Trip ended body=Truck 5 parked again tag=trip5");
        h.push("body=no title");
        h.push("gcm.notification.title=From payload gcm.notification.body=Payload body");
        List<Notification> n = posted();
        assertEquals(2, n.size());
        assertTrue(h.saw("notification owner_alert Trip ended | Truck 5 parked again"));
        for (Notification x : n) assertNull(x.actions);
        assertTrue(h.saw("notification owner_alert From payload | Payload body"));
    }
}
