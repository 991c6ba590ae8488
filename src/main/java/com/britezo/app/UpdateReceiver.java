/*
 * Handles the two broadcasts the updater depends on and posts the notification shown after an
 * update. When the app package is replaced, it calls Updater.afterUpdate. For installer result
 * broadcasts, it either launches the system confirmation screen or forwards status, message, user
 * flag and code to Updater.installResult. notifyUpdated and clearUpdatedNote share one
 * notification id, so the latter removes what the former posted.
 */
package com.britezo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * The updater's two system callbacks:
 *  - MY_PACKAGE_REPLACED: fires after an update installs; hands off to the updater.
 *  - UPDATE_RESULT: the PackageInstaller session outcome. A pending user
 *    confirmation is shown right away when the user asked for the update or the
 *    app is visible; every other outcome is reported to the updater.
 */
public class UpdateReceiver extends BroadcastReceiver {

    /**
     * onReceive ignores every action except this one and MY_PACKAGE_REPLACED, so the install
     * session's result intent must carry exactly this action string.
     */
    static final String ACTION_RESULT = "com.britezo.app.UPDATE_RESULT";
    private static final String CH_UPDATE = "app_update";
    /**
     * Used both as the notification id and as the PendingIntent request code.
     */
    private static final int NOTIF_UPDATED = 7301;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            Updater.get(ctx).afterUpdate();
            return;
        }
        if (!ACTION_RESULT.equals(action)) return;

        // A missing status extra counts as STATUS_FAILURE, so a broadcast without it is reported
        // as a failed install rather than dropped. The user and code extras default to false and
        // 0.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        boolean userAction = intent.getBooleanExtra("user", false);
        int code = intent.getIntExtra("code", 0);

        // The confirmation screen is launched directly only when the user asked for the update or
        // the main activity is visible. Otherwise the pending status goes to installResult like
        // any other outcome.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION
                && (userAction || MainActivity.isVisible())) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                try {
                    // NEW_TASK is needed to start an activity from a receiver context. Returning
                    // here skips installResult, so a confirmation that was shown is not also
                    // reported.
                    ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                } catch (Exception e) {
                    // After a failed launch, control falls through and installResult receives the
                    // pending-user-action status.
                    Log.w("TNUpdate", "could not show the update screen", e);
                }
            }
        }

        // Report every other outcome to the updater.
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Updater.get(ctx).installResult(status, msg, userAction, code);
    }

    /** Posts the "updated to version" notification that opens the app when tapped. */
    static void notifyUpdated(Context ctx, String versionName, String lang) {
        try {
            NotificationManager nm =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from Android 8.0. Creating one again with the same
            // id does not duplicate it, so this can run on every call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(new NotificationChannel(
                        CH_UPDATE, "App updates", NotificationManager.IMPORTANCE_DEFAULT));
            }
            // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with this request code and
            // updates its extras. FLAG_IMMUTABLE supplies the mutability flag that newer Android
            // versions demand.
            PendingIntent pi = PendingIntent.getActivity(
                    ctx, NOTIF_UPDATED,
                    new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // With a null versionName, the English title becomes "BriteZo is updated to version
            // " with nothing after the last word.
            Notification n = new NotificationCompat.Builder(ctx, CH_UPDATE)
                    .setSmallIcon(R.drawable.ic_stat_eye)
                    .setColor(0xFF1565C0)
                    .setContentTitle(Texts.get(lang, "updated").replace("{v}",
                            versionName == null ? "" : versionName))
                    .setContentText(Texts.get(lang, "tapOpen"))
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .build();
            nm.notify(NOTIF_UPDATED, n);
        } catch (Exception ignored) {
            // Best-effort; failures are ignored.
        }
    }

    /**
     * Cancels the notification by the same id that notifyUpdated posted it under; any exception
     * from the lookup or the cancel is ignored.
     */
    static void clearUpdatedNote(Context ctx) {
        try {
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(NOTIF_UPDATED);
        } catch (Exception ignored) {}
    }
}
