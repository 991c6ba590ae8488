/*
 * Static relay between the safety code and one registered listener. Status, alarm, warning and
 * preview events go to whichever listener is registered at that moment, and are dropped if there
 * is none. It also holds a one-shot alarm-screen closer and a ten-second preview demand window.
 */
package com.britezo.app;

import android.os.SystemClock;

import org.json.JSONObject;

public final class SafetyBus {
    public interface Listener {
        void onStatus(JSONObject status);
        void onAlarm(boolean on, String kind);
        void onWarn(String message);
        // Live preview for the in-app camera check, forwarded only while the
        // main window is visible.
        void onPreview(JSONObject status);
    }

    /**
     * Volatile, so a listener set on one thread is visible to the threads that post events.
     */
    private static volatile Listener listener;
    private static volatile Runnable alarmScreenCloser;  // closes the alarm screen if it is showing

    public static void setListener(Listener l) { listener = l; }

    // Registered closer is run at most once, then cleared.
    public static void setAlarmScreenCloser(Runnable r) { alarmScreenCloser = r; }
    static void closeAlarmScreen() {
        Runnable r = alarmScreenCloser;
        alarmScreenCloser = null;
        if (r != null) r.run();
    }

    // Clear the listener only if it is still the given one; a newer instance may
    // already have registered itself.
    public static void clearListener(Listener l) { if (listener == l) listener = null; }

    // Forward to the current listener, if any.
    static void status(JSONObject s)        { Listener l = listener; if (l != null) l.onStatus(s); }
    /**
     * Each forwarder reads the field once into a local, so a clearListener between the check and
     * the call cannot cause a null call.
     */
    static void alarm(boolean on, String k) { Listener l = listener; if (l != null) l.onAlarm(on, k); }
    static void warn(String m)              { Listener l = listener; if (l != null) l.onWarn(m); }

    // The preview is only forwarded to a visible window.
    static void preview(JSONObject s)       { Listener l = listener; if (l != null && MainActivity.isVisible()) l.onPreview(s); }

    private static volatile long previewUntil = 0;       // SystemClock ms; 0 = no demand
    /**
     * Each true call moves the deadline to ten seconds from now: at 50,000 ms elapsed, previews
     * are wanted until 60,000. false ends demand at once.
     */
    public static void setPreview(boolean on) { previewUntil = on ? SystemClock.elapsedRealtime() + 10_000 : 0; }
    static boolean previewWanted() { return listener != null && MainActivity.isVisible() && SystemClock.elapsedRealtime() < previewUntil; }

    private SafetyBus() {}
}
