/*
 * Turns incoming Firebase messages into posted notifications. onMessageReceived takes the title
 * and body from the data map, or from the notification payload when the data has no title, and
 * passes them to show. show makes sure both channels exist and derives a stable id from the tag.
 * It then builds a tap intent, adds a dial action when the phone is valid, and posts the
 * notification. show and createChannels are static and package-visible and take a Context. Urgent
 * messages use the urgent channel, the alarm category, maximum priority and an insistent flag.
 */
package com.britezo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives Firebase Cloud Messages and shows them as owner alerts: an alarm-style
 * sound on the urgent channel, and a tap that opens the app at the message's link.
 */
public class PushService extends FirebaseMessagingService {

    // Two channels, so the loud one can override Do-Not-Disturb while the quiet one
    // cannot. Channel importance/sound are fixed once the channel is created,
    // hence a channel per behaviour.
    static final String CH_ALERT  = "owner_alert";
    static final String CH_URGENT = "owner_urgent";

    @Override
    public void onNewToken(String token) {
        // Nothing stored here.
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();
        String title = d.get("title");
        String body  = d.get("body");
        // The notification payload is used only when the data map has no title, and its body then
        // replaces any data body, even a non-null one.
        if (title == null && message.getNotification() != null) {
            title = message.getNotification().getTitle();
            body  = message.getNotification().getBody();
        }
        if (title == null) return;   // nothing to show
        // Urgency is on only for the exact string "1"; any other value, or a missing key, picks
        // the quieter channel.
        show(this, title, body == null ? "" : body,
             d.get("link"), "1".equals(d.get("urgent")),
             d.get("phone"), d.get("tag"));
    }

    static void show(Context ctx, String title, String body, String link,
                     boolean urgent, String phone, String tag) {
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs on every post so the channel id chosen below always exists on API 26+; creating an
        // already existing channel again does not reset the sound or importance the user already
        // has.
        createChannels(ctx, nm);

        // One slot per tag, so the same event replaces itself instead of stacking.
        int id = (tag == null || tag.isEmpty() ? title + body : tag).hashCode();

        // Tapping opens MainActivity with the link in the "tn_link" extra.
        Intent open = new Intent(ctx, MainActivity.class)
                .putExtra(MainActivity.EXTRA_LINK, link == null ? "" : link)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The same id is the PendingIntent request code, so each tag gets its own intent, and
        // FLAG_UPDATE_CURRENT puts the newest link into it. Without a tag, title plus body is
        // hashed, so two messages with identical text share one slot.
        PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, urgent ? CH_URGENT : CH_ALERT)
                .setSmallIcon(R.drawable.ic_stat_eye)
                .setColor(urgent ? 0xFFC62828 : 0xFF1565C0)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(urgent ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_HIGH)
                .setCategory(urgent ? NotificationCompat.CATEGORY_ALARM : NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)   // readable on the lock screen
                .setAutoCancel(true)
                .setContentIntent(pi);

        // One tap to call the driver. Only a validated 10-digit Indian mobile
        // can be dialled from here.
        if (phone != null && phone.matches("^[6-9]\\d{9}$")) {
            // Request code id + 1 keeps this intent apart from the tap intent of the same
            // notification. ACTION_DIAL only opens the dialer with the number filled in, here
            // tel:+91 followed by the ten digits.
            b.addAction(0, "Call driver", PendingIntent.getActivity(ctx, id + 1,
                    new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+91" + phone))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }

        if (Build.VERSION.SDK_INT < 26) {
            // Pre-8: below this a channel does not exist and the sound has to ride on
            // the notification itself.
            b.setSound(urgent ? alarmSound() : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            // Patterns alternate wait and buzz times in milliseconds: urgent waits 0, then buzzes
            // 900 and pauses 250, with three buzzes in all; normal gives two 300 ms buzzes.
            b.setVibrate(urgent ? new long[]{0, 900, 250, 900, 250, 900}
                                : new long[]{0, 300, 150, 300});
        }
        // On 26+ the channel id picks the sound and vibration, so those are set
        // here for pre-8 only.

        Notification n = b.build();
        // Set on the built Notification, so it is part of the object that notify posts.
        if (urgent) n.flags |= Notification.FLAG_INSISTENT;   // the sound loops until acted on
        try {
            // Because the id repeats for the same tag, this replaces an earlier notification with
            // that id instead of adding a second one.
            nm.notify(id, n);
        } catch (Throwable t) {
            // Posting can fail, e.g. without notification permission; nothing more to do.
        }
    }

    /**
     * Falls back from the alarm sound to the ringtone, then to the notification sound, when a
     * device has no default of a type. It can still return null, which leaves the notification or
     * channel without a sound.
     */
    private static Uri alarmSound() {
        Uri u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (u == null) u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (u == null) u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        return u;
    }

    static void createChannels(Context ctx, NotificationManager nm) {
        // Channels exist only from API 26; below that, show puts the sound and vibration on each
        // notification instead.
        if (Build.VERSION.SDK_INT < 26) return;

        // USAGE_ALARM routes the sound down the ALARM stream, so it plays at the alarm
        // volume rather than the ringer/media volume.
        NotificationChannel urgent = new NotificationChannel(
                CH_URGENT, "Urgent driver alerts", NotificationManager.IMPORTANCE_HIGH);
        urgent.setDescription("Driver did not respond to the sleep alarm, SOS or possible crash. Rings like an alarm.");
        urgent.setSound(alarmSound(),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        // Uses the same pattern as the pre-26 urgent branch in show, so urgent alerts buzz alike
        // on every version.
        urgent.enableVibration(true);
        urgent.setVibrationPattern(new long[]{0, 900, 250, 900, 250, 900});
        urgent.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        urgent.setBypassDnd(true);

        NotificationChannel alert = new NotificationChannel(
                CH_ALERT, "Driver alerts", NotificationManager.IMPORTANCE_HIGH);
        alert.setDescription("Repeated sleepy-driver alarms and other safety alerts.");
        // No sound is set, so this channel keeps the system's default notification sound.
        alert.enableVibration(true);
        alert.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // Both channels have high importance; they differ in sound usage, vibration pattern and
        // Do-Not-Disturb bypass.
        nm.createNotificationChannel(urgent);
        nm.createNotificationChannel(alert);
    }
}
