/*
 * Hosts the web app in a Capacitor bridge activity. onCreate does the setup in order: it registers
 * the native plugins, configures the WebView, installs a back handler and requests the missing
 * runtime permissions. It then opens any link carried by the launch intent, and onNewIntent does
 * the same for later intents. A back press first asks the page's own hook, then falls back to
 * WebView history, the current section's root, or sending the app to the background. Resume and
 * stop report visibility to Updater, and a static flag records whether the activity is resumed.
 */
package com.britezo.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

/** Hosts the web app and registers the native bridges. */
public class MainActivity extends BridgeActivity {

    /**
     * PERMS is the request code handed to requestPermissions.
     */
    private static final int PERMS = 42;
    /** Intent extra: a root-relative link to open inside the web app. */
    static final String EXTRA_LINK = "tn_link";
    /** Whether this activity is currently resumed. */
    private static volatile boolean visible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Native bridges the web UI calls, registered before super.onCreate.
        registerPlugin(SafetyPlugin.class);
        registerPlugin(PushPlugin.class);
        registerPlugin(AppPlugin.class);
        registerPlugin(UpdatePlugin.class);
        super.onCreate(savedInstanceState);

        // The screen stays on while this activity's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WebView wv = getBridge().getWebView();
        WebSettings s = wv.getSettings();
        // Media can start without a user tap, geolocation requests from the page are allowed, and
        // DOM storage is enabled.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setGeolocationEnabled(true);
        s.setDomStorageEnabled(true);

        // Back unwinds in-app navigation first (see goBackOneScreen).
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The callback is registered as enabled, so every back press comes here instead of
                // the default handling.
                goBackOneScreen();
            }
        });

        // Downloads are handed off to an external viewer.
        wv.setDownloadListener((url, ua, cd, mime, len) -> {
            try {
                // Any failure to start the viewer, for example when no app can handle the URL, is
                // swallowed.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {}
        });

        // Ask for everything up front.
        List<String> need = new ArrayList<>();
        need.add(Manifest.permission.CAMERA);
        need.add(Manifest.permission.ACCESS_FINE_LOCATION);
        need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        // POST_NOTIFICATIONS is only requested on API 33 and above.
        if (Build.VERSION.SDK_INT >= 33) need.add(Manifest.permission.POST_NOTIFICATIONS);
        List<String> missing = new ArrayList<>();
        for (String p : need)
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED)
                missing.add(p);
        // Only permissions not yet granted are requested, all in one dialog.
        if (!missing.isEmpty())
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMS);

        // The launch intent may carry a link to open.
        openLink(getIntent());
    }

    /**
     * Navigate back one screen. The page may expose {@code window.__tnBack}, which handles
     * the back step itself and reports what it did: "home" sends the app to the background,
     * "back", "root" and "handled" need nothing more, and any other reply (including "none"
     * when there is no hook or it throws) falls to {@link #nativeBack}.
     */
    private void goBackOneScreen() {
        WebView v = getBridge().getWebView();
        // Any exception inside the hook also yields 'none', so the native fallback runs.
        String expr = "(function(){try{return window.__tnBack?window.__tnBack():'none'}catch(e){return 'none'}})()";
        v.evaluateJavascript(expr, value -> {
            // evaluateJavascript delivers a JSON-encoded result, so the string home arrives
            // wrapped in quotes that are stripped here; a null result becomes "".
            String r = value == null ? "" : value.replace("\"", "");
            // moveTaskToBack(true) backgrounds the app without finishing the activity.
            if (r.equals("home")) { moveTaskToBack(true); return; }
            if (r.equals("back") || r.equals("root") || r.equals("handled")) return;
            nativeBack(v);
        });
    }

    /**
     * Navigate back using the WebView's own history. At a section root or the login page the
     * app goes to the background; otherwise the WebView goes back if it can, else loads the
     * current section's root (/owner, /driver or /admin), else the app goes to the background.
     */
    private void nativeBack(WebView v) {
        String current = "";
        try {
            // If the URL cannot be parsed or has no path, current stays empty, which counts as a
            // root.
            String raw = Uri.parse(v.getUrl()).getPath();
            if (raw != null) current = raw;
        } catch (Exception ignored) {}

        // Strip the server's base path before matching sections.
        String base = AppBase.path(getBridge().getServerUrl());
        // With a base of "/app", a path of "/app/driver/trips" becomes "/driver/trips".
        if (!base.isEmpty() && current.startsWith(base)) current = current.substring(base.length());

        // For example, "/driver" and "/driver/" are roots, while "/driver/trips" is not.
        boolean atRoot = current.isEmpty() || current.equals("/")
                || current.matches("^/(owner|driver|admin)/?$")
                || current.startsWith("/login");

        // Outside a root, the WebView's own history is used first.
        if (!atRoot && v.canGoBack()) {
            v.goBack();
            return;
        }

        // With no history, "/owner/trucks/5" loads the server URL plus "/owner"; a path outside
        // the three sections falls through to backgrounding.
        if (!atRoot) {
            String section = null;
            if (current.startsWith("/owner")) section = "/owner";
            else if (current.startsWith("/driver")) section = "/driver";
            else if (current.startsWith("/admin")) section = "/admin";
            if (section != null) {
                try {
                    v.loadUrl(AppBase.of(getBridge().getServerUrl()) + section);
                    return;
                } catch (Exception ignored) {}
            }
        }
        moveTaskToBack(true);
    }

    /**
     * setIntent makes later getIntent calls see this intent rather than the launch one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openLink(intent);
    }

    /** Load the link passed in the intent inside the hosted web app. Only a root-relative path
     *  of safe characters is accepted, and it is always joined onto the server URL. */
    private void openLink(Intent intent) {
        if (intent == null) return;
        String link = intent.getStringExtra(EXTRA_LINK);
        // Removing the extra means a later openLink on this same intent finds nothing to open.
        intent.removeExtra(EXTRA_LINK); // consume it
        // The link must start with "/" and contain only letters, digits and / _ - ? = & . %; a
        // leading "//" is rejected. For example, "/driver/trips?id=5" is accepted, while "/a b" is
        // not.
        if (link == null || !link.matches("^/[A-Za-z0-9/_\\-?=&.%]*$") || link.startsWith("//")) return;
        try {
            String url = AppBase.of(getBridge().getServerUrl()) + link;
            WebView wv = getBridge().getWebView();
            // The load is queued on the WebView's thread rather than run from here.
            wv.post(() -> wv.loadUrl(url));
        } catch (Exception ignored) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        UpdateReceiver.clearUpdatedNote(this);
        // Any failure in the update check is ignored, so resuming still completes.
        try { Updater.get(this).onAppVisible(AppBase.of(getBridge().getServerUrl())); } catch (Exception ignored) {}
    }

    @Override
    public void onPause() { visible = false; super.onPause(); }

    @Override
    public void onStop() {
        // onAppHidden is skipped when the stop is only part of a configuration change.
        super.onStop();
        // A configuration change (e.g. rotation) is not the app being hidden.
        if (!isChangingConfigurations()) Updater.get(this).onAppHidden();
    }

    /** True while this activity is resumed. */
    static boolean isVisible() { return visible; }
}
