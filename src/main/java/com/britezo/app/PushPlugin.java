/*
 * Answers the web page's token request: it checks that a Firebase app exists, then asks Firebase
 * Messaging for the token asynchronously. It resolves with the token and the current
 * notification-enabled flag, or rejects with a short error code.
 */
package com.britezo.app;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Hands the device FCM token to the web page, together with whether notifications
 * are currently enabled for the app.
 */
@CapacitorPlugin(name = "BriteZoPush")
public class PushPlugin extends Plugin {

    @PluginMethod
    public void getToken(PluginCall call) {
        FirebaseMessaging messaging;
        try {
            // Checking the app list first makes an unconfigured build end in a rejection, instead
            // of relying on getInstance to fail.
            if (FirebaseApp.getApps(getContext()).isEmpty()) {
                call.reject("not_configured");   // Firebase is not initialised in this build
                return;
            }
            messaging = FirebaseMessaging.getInstance();
        } catch (Throwable t) {
            call.reject("not_configured");
            return;
        }
        // The call is settled later, inside this listener, and a successful task with a null
        // result is treated as a failure.
        messaging.getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                boolean enabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
                call.resolve(new JSObject()
                        .put("token", task.getResult())
                        .put("notifications", enabled));
            } else {
                call.reject("token_failed: " + (task.getException() == null ? "unknown" : task.getException().getMessage()));
            }
        });
    }
}
