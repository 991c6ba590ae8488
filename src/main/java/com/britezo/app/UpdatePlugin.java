/*
 * Exposes the shared Updater to the web layer as a Capacitor plugin. On load the plugin registers
 * itself as an updater listener, and on destroy it unregisters. In between, it relays each status
 * object to JavaScript as a "state" event. Each plugin method reaches the updater through
 * Updater.get and resolves with a status snapshot or with the result of a user-started update.
 * allowInstalls opens the system setting for installing unknown apps.
 */
package com.britezo.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * Capacitor bridge for the in-app updater. The actual work happens in
 * {@link Updater}; this plugin only forwards calls and reports the updater's
 * status. State changes arrive as a "state" event.
 */
@CapacitorPlugin(name = "BriteZoUpdate")
public class UpdatePlugin extends Plugin implements Updater.Listener {

    /**
     * Registration here is paired with removal in handleOnDestroy, so the updater stops calling
     * back into a destroyed plugin.
     */
    @Override
    public void load() {
        Updater.get(getContext()).addListener(this);
    }

    @Override
    protected void handleOnDestroy() {
        Updater.get(getContext()).removeListener(this);
    }

    @Override
    public void onUpdateState(JSONObject status) {
        // Conversion or delivery failures are swallowed, so no exception propagates back into the
        // updater that invoked this listener.
        try {
            notifyListeners("state", JSObject.fromJSONObject(status));
        } catch (Exception ignored) {}
    }

    /**
     * Derives the update server base from the bridge's server URL through AppBase.of; any
     * exception on that path selects the fixed URL below.
     */
    private String base() {
        try {
            return AppBase.of(getBridge().getServerUrl());
        } catch (Exception e) {
            // Fallback when the bridge's server URL can't be used.
            return "https://updates.example/britezo";
        }
    }

    /**
     * If the status cannot be read or converted, the call still resolves with an empty object, so
     * JavaScript callers never get a rejection from status or check.
     */
    private void resolveStatus(PluginCall call) {
        try {
            call.resolve(JSObject.fromJSONObject(Updater.get(getContext()).status()));
        } catch (Exception e) {
            call.resolve(new JSObject());
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        // When the call carries no lang, getString yields null and that null is passed to setLang
        // unchanged.
        Updater.get(getContext()).setLang(call.getString("lang"));
        resolveStatus(call);
    }

    /** Checks for an update now. */
    @PluginMethod
    public void check(PluginCall call) {
        // The check is started before resolveStatus, so the reply holds whatever status the
        // updater has recorded by then; later changes arrive as state events.
        Updater.get(getContext()).check(base(), true, true);
        resolveStatus(call);
    }

    /** Starts a user-requested update. */
    @PluginMethod
    public void update(PluginCall call) {
        // Resolves with userUpdate's result right away; later progress follows as "state" events.
        call.resolve(new JSObject().put("result", Updater.get(getContext()).userUpdate(base())));
    }

    /** Opens this app's "install unknown apps" permission setting. */
    @PluginMethod
    public void allowInstalls(PluginCall call) {
        try {
            Intent i;
            // From Android 8.0 the unknown-sources permission is per app, so the intent targets
            // this package's page. Older versions only offer the global security settings screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getContext().getPackageName()));
            } else {
                i = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            }
            getActivity().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not open the setting: " + e.getMessage());
        }
    }
}
