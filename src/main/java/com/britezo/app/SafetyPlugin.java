/*
 * Exposes the safety feature to the web page and relays its events back. Command methods start and
 * stop the service and pass practice and test-alarm requests to it as Bundles. They also set the
 * preview window, fetch a check photo and acknowledge alarms through the running instance.
 * checkSetup reports which permissions and special grants are present, and openSetting opens the
 * matching dialog or settings screen. Registered as the SafetyBus listener on load, the plugin
 * turns each bus event into a named JS event: status, alarm, warn or preview.
 */
package com.britezo.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "BriteZoSafety")
public class SafetyPlugin extends Plugin implements SafetyBus.Listener {

    /**
     * Registering on load replaces any earlier listener, so the newest instance receives the bus
     * events.
     */
    @Override
    public void load() {
        SafetyBus.setListener(this);
    }

    @Override
    protected void handleOnDestroy() {
        // Only unregister if this instance is still the registered listener; a
        // newer instance may already have taken its place.
        SafetyBus.clearListener(this);
    }

    // ------------------------------------------------------------------ commands

    @PluginMethod
    public void start(PluginCall call) {
        try {
            // The call data is copied into a plain JSONObject so baseUrl can be added to the copy.
            // Any parse or start error rejects with its message.
            JSONObject cfg = new JSONObject(call.getData().toString());
            // A baseUrl sent by the page wins; only a missing key is filled in from origin().
            if (!cfg.has("baseUrl")) cfg.put("baseUrl", origin());
            SafetyService.start(getContext(), cfg);
            call.resolve(new JSObject().put("started", true));
        } catch (Exception e) {
            call.reject("Could not start safety: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        SafetyService.stop(getContext());
        call.resolve();
    }

    // Read-only: reports the service status without touching the service.
    @PluginMethod
    public void getStatus(PluginCall call) {
        try {
            // If the status cannot be read or converted, the page still gets running false instead
            // of an error.
            call.resolve(JSObject.fromJSONObject(SafetyService.currentStatus()));
        } catch (Exception e) {
            call.resolve(new JSObject().put("running", false));
        }
    }

    @PluginMethod
    public void setPractice(PluginCall call) {
        Bundle b = new Bundle();
        // Boolean.TRUE.equals turns a null value into false.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        b.putBoolean("on", on);
        SafetyService.send(getContext(), "tn.PRACTICE", b);
        call.resolve();
    }

    @PluginMethod
    public void setPreview(PluginCall call) {
        SafetyBus.setPreview(Boolean.TRUE.equals(call.getBoolean("on", false)));
        call.resolve();
    }

    @PluginMethod
    public void photo(PluginCall call) {
        // The instance is read once into a local, so the null check and the use refer to the same
        // object. A stopped service and a missing photo both reject with no_photo.
        SafetyService service = SafetyService.instance;
        byte[] jpg = service == null ? null
                : service.photoForCheck();
        if (jpg == null) { call.reject("no_photo"); return; }
        // NO_WRAP keeps the Base64 text on one line, with no inserted line breaks.
        call.resolve(new JSObject().put("jpg", Base64.encodeToString(jpg, Base64.NO_WRAP)));
    }

    @PluginMethod
    public void ack(PluginCall call) {
        SafetyService service = SafetyService.instance;
        // With no running service this does nothing, but the call still resolves.
        if (service != null) service.ack();
        call.resolve();
    }

    @PluginMethod
    public void testAlarm(PluginCall call) {
        Bundle b = new Bundle();
        // Seconds become milliseconds: the default 5 gives 5000.
        b.putLong("delayMs", call.getInt("delaySec", 5) * 1000);
        // A real alarm can only be requested in a debuggable build.
        boolean isDebug = (getContext().getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Both conditions must hold, so a non-debuggable build always sends false, whatever the
        // page passes.
        b.putBoolean("real", isDebug && Boolean.TRUE.equals(call.getBoolean("real", false)));
        SafetyService.send(getContext(), "tn.TEST_ALARM", b);
        // running only shows whether an instance existed when the request was sent, not whether
        // the alarm went off.
        call.resolve(new JSObject().put("running", SafetyService.instance != null));
    }

    // ------------------------------------------------------------------ first-run setup

    @PluginMethod
    public void checkSetup(PluginCall call) {
        Context ctx = getContext();
        JSObject r = new JSObject();
        r.put("camera", granted(Manifest.permission.CAMERA));
        r.put("location", granted(Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(Manifest.permission.ACCESS_COARSE_LOCATION));
        // Below API 33 there is no runtime notification permission, so the app-level enabled
        // switch is reported instead.
        r.put("notifications", Build.VERSION.SDK_INT < 33
                ? ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled()
                : granted(Manifest.permission.POST_NOTIFICATIONS));
        // Below API 23 the overlay and battery items have no separate grant and report true.
        r.put("overlay", Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(ctx));
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        r.put("battery", Build.VERSION.SDK_INT < 23 || pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
        // Full-screen intents only need a separate grant from Android 14 on.
        r.put("fullScreen", Build.VERSION.SDK_INT < 34
                ? true
                : ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                        .canUseFullScreenIntent());
        call.resolve(r);
    }

    /** Opens the right screen for one item. Runtime permissions go through the dialog;
     *  the special ones can only be granted on their settings screen. */
    @PluginMethod
    public void openSetting(PluginCall call) {
        // A missing or unknown name falls through to the default branch, the app's details screen.
        String item = call.getString("name", "");
        String pkg = getContext().getPackageName();
        try {
            switch (item) {
                case "camera":
                    ask(new String[]{Manifest.permission.CAMERA}, Manifest.permission.CAMERA); break;
                case "location":
                    ask(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                            Manifest.permission.ACCESS_FINE_LOCATION); break;
                case "notifications":
                    if (Build.VERSION.SDK_INT >= 33) {
                        ask(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                Manifest.permission.POST_NOTIFICATIONS);
                    } else {
                        open(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, pkg));
                    }
                    break;
                case "overlay":
                    open(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + pkg))); break;
                case "battery":
                    open(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + pkg))); break;
                case "fullScreen":
                    // Below API 34 nothing opens and the call just resolves; checkSetup reports
                    // this item as granted there.
                    if (Build.VERSION.SDK_INT >= 34) {
                        // Straight to this app's own toggle.
                        open(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                Uri.parse("package:" + pkg)));
                    }
                    break;
                default:
                    open(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + pkg)));
            }
            call.resolve();
        } catch (Exception e) {
            // Fall back to the app's details screen if the specific one is missing.
            try {
                // startActivity throws when no activity handles an intent, and this catch then
                // tries the details screen. Only if that also fails is the call rejected.
                open(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + pkg)));
                call.resolve();
            } catch (Exception e2) { call.reject(e2.getMessage()); }
        }
    }

    private boolean granted(String p) {
        return ContextCompat.checkSelfPermission(getContext(), p) == PackageManager.PERMISSION_GRANTED;
    }

    private void ask(String[] p, String key) {
        // Without an attached activity, neither the dialog nor the fallback screen is shown. The
        // request is dropped, and openSetting still resolves.
        if (getActivity() == null) return;
        SharedPreferences sp = getContext().getSharedPreferences("tn_perm", Context.MODE_PRIVATE);
        // The tn_perm flag records that this permission key was requested at least once; location
        // is tracked only under the fine-location key.
        boolean before = sp.getBoolean(key, false);
        // Once asked and no rationale to show => the system will not prompt again
        // and the dialog would silently do nothing. Send them to the app's own
        // settings instead, where they can grant it by hand.
        if (before && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), key)) {
            open(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName())));
            return;
        }
        // The flag is written before requesting, so the next call can tell a first request from a
        // repeat.
        sp.edit().putBoolean(key, true).apply();
        // This class defines no result callback, so the outcome is visible only through a later
        // checkSetup.
        ActivityCompat.requestPermissions(getActivity(), p, 77);
    }

    private void open(Intent i) {
        // NEW_TASK is needed because startActivity is called on a Context that may not be an
        // activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
    }

    // ----------- helpers -----------

    private String origin() {
        try {
            // Uses the bridge's server URL, or the app URL when that is null or empty, and passes
            // it to AppBase.of. Any exception falls back to a fixed default.
            String u = getBridge().getServerUrl();
            if (u == null || u.isEmpty()) u = getBridge().getAppUrl();
            return AppBase.of(u);
        } catch (Exception e) {
            return "https://app.example/britezo";
        }
    }

    // ----------- SafetyBus.Listener -> JS events -----------

    @Override
    public void onStatus(JSONObject s) {
        // Conversion errors are swallowed, so a bad status never throws back into the code posting
        // on the bus.
        try { notifyListeners("status", JSObject.fromJSONObject(s)); } catch (Exception ignored) {}
    }

    @Override
    public void onAlarm(boolean on, String kind) {
        // active carries the on flag unchanged, and kind is passed as given, null included.
        notifyListeners("alarm", new JSObject().put("active", on).put("kind", kind));
    }

    @Override
    public void onWarn(String message) {
        notifyListeners("warn", new JSObject().put("message", message));
    }

    @Override
    public void onPreview(JSONObject s) {
        try { notifyListeners("preview", JSObject.fromJSONObject(s)); } catch (Exception ignored) {}
    }
}
