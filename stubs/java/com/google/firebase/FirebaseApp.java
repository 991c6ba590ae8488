/*
 * Stand-in for Firebase's app registry (com.google.firebase:firebase-messaging is not served by the
 * registries here). The one default app is made for the app's context on the first look-up, as the
 * real start-up provider would; FirebaseMessaging reads its context from it.
 */
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private static FirebaseApp app;
    private final Context context;

    private FirebaseApp(Context context) { this.context = context; }

    public static synchronized List<FirebaseApp> getApps(Context ctx) {
        if (app == null) app = new FirebaseApp(ctx.getApplicationContext());
        return Collections.singletonList(app);
    }

    public static synchronized FirebaseApp getInstance() {
        if (app == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return app;
    }

    public Context getApplicationContext() { return context; }
}
