/*
 * Stand-in for the phone and the site's page around the app, under Robolectric. As the phone it
 * has a WebView package and a front camera, starts MainActivity, runs the services and activities
 * that the app starts, feeds camera frames and shows what is posted. As the page it posts plugin
 * calls into Capacitor's bridge the way the page's JavaScript does (postMessage), and keeps the
 * answers and events that come back.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.britezo.app.AlarmActivity;
import com.britezo.app.MainActivity;
import com.britezo.app.PushService;
import com.britezo.app.SafetyService;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

public final class Host extends MessageHandler {
    /** Everything seen, in order: answers, events, notifications, activities started. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    public final ActivityController<MainActivity> main;
    public final Application app;
    public ActivityController<AlarmActivity> alarmScreen;
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final Map<String, String> listeners = new ConcurrentHashMap<>();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final Set<String> shown = new HashSet<>();
    private final boolean print;
    private int next = 0;
    private TextToSpeech tts;
    private int spoken = 0;

    public static Host start(boolean print) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // The phone is locked, as in a driver's holder; the alarm screen shows over it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // Installing apps from the app is off until the user allows it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        restart();
        return new Host(Robolectric.buildActivity(MainActivity.class).setup(), print);
    }

    private Host(ActivityController<MainActivity> main, boolean print) {
        super(main.get().getBridge(), main.get().getBridge().getWebView(), null);
        this.main = main;
        this.print = print;
        app = RuntimeEnvironment.getApplication();
    }

    /** The page calls plugin.method(options) and waits for its answer. */
    public String call(String plugin, String method, String options) {
        String id = "c" + (++next);
        post(id, plugin, method, options);
        for (long end = System.currentTimeMillis() + 10_000; !answers.containsKey(id) && System.currentTimeMillis() < end; )
            step(10);
        return answers.get(id);
    }

    /** The page listens to a plugin's event. */
    public void listen(String plugin, String event) {
        String id = "e" + (++next);
        listeners.put(id, plugin + " " + event);
        post(id, plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
        step(50);
    }

    private void post(String id, String plugin, String method, String options) {
        postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
        String text = error != null ? "error " + error : String.valueOf(ok);
        String event = listeners.get(call.getCallbackId());
        if (event != null) {
            out("event " + event + " " + text);
        } else {
            out("answer " + call.getPluginId() + "." + call.getMethodName() + " " + text);
            answers.put(call.getCallbackId(), text);
        }
    }

    /** A new app process: the updater and the safety service, process-wide singletons, start afresh. */
    private static void restart() {
        try {
            for (Class<?> c : new Class<?>[]{Class.forName("com.britezo.app.Updater"), SafetyService.class}) {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    /** The phone installs each committed update session: it reports success to the session's
     *  receiver, the app's process restarts and MY_PACKAGE_REPLACED is sent. */
    public void installed() throws Exception {
        PackageInstaller pi = app.getPackageManager().getPackageInstaller();
        for (PackageInstaller.SessionInfo s : pi.getAllSessions()) {
            IntentSender done = ((InstallSession) Shadow.extract(pi.openSession(s.getSessionId()))).committed;
            if (done == null) continue;
            done.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
            pi.abandonSession(s.getSessionId());
            step(100);
            restart();
            app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        }
        step(100);
    }

    /** A push message (its data as key=value words) reaches PushService. */
    public void push(String data) {
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, PushService.class);
        for (String kv : data.split("\\s+(?=[\\w.]+=)")) i.putExtra(kv.split("=", 2)[0], kv.split("=", 2)[1]);
        app.startService(i);
        step(100);
    }

    /** An intent with tn_link reaches the app. */
    public void link(String path) {
        main.newIntent(new Intent(app, MainActivity.class).putExtra("tn_link", path));
        step(50);
    }

    /** Back is pressed; the page's hook answers (home, back, root, handled) or there is none. */
    public void back(String answer) {
        ShadowWebView web = shadowOf(main.get().getBridge().getWebView());
        main.get().getOnBackPressedDispatcher().onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(answer == null ? "\"none\"" : "\"" + answer + "\"");
        out("webview " + web.getLastLoadedUrl() + " back=" + web.getGoBackInvocations()
                + " backgrounded=" + shadowOf(main.get()).isTaskMovedToBack());
    }

    /** The user allows what the app last asked for in its permission request. */
    public void grant() {
        ShadowActivity.PermissionsRequest r = shadowOf(main.get()).getLastRequestedPermission();
        shadowOf(app).grantPermissions(r.requestedPermissions);
        int[] granted = new int[r.requestedPermissions.length];
        main.get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, granted);
        step(50);
    }

    /** The phone's GPS gets a fix, which reaches the app's location listeners. */
    public void gps(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        step(50);
    }

    /** Time passes on the phone (its clock moves on by ms), then the app's threads run a moment. */
    public void waitFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        step(Math.min(ms, 1000));
    }

    /** Lets the phone run for a while (real milliseconds on the app's threads). */
    public void step(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            system();
            try { Thread.sleep(5); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
    }

    /** The system's part: runs the services and activities that were started, shows notifications and print jobs. */
    private void system() {
        ShadowApplication sa = shadowOf(app);
        for (Intent i; (i = sa.getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            ServiceController<?> c = services.get(name);
            try {
                if (c == null) services.put(name, c = Robolectric.buildService(
                        Class.forName(name).asSubclass(android.app.Service.class), i).create());
            } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
            c.withIntent(i).startCommand(0, 1);
        }
        for (Intent i; (i = sa.getNextStoppedService()) != null; ) {
            ServiceController<?> c = services.remove(i.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        for (Intent i; (i = sa.getNextStartedActivity()) != null; ) {
            out("activity " + i.toUri(0));
            if (i.getComponent() != null && i.getComponent().getClassName().equals(AlarmActivity.class.getName()))
                alarmScreen = Robolectric.buildActivity(AlarmActivity.class, i).setup();
            else if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName()))
                main.newIntent(i);
        }
        while (!PrintSystem.jobs.isEmpty()) out(PrintSystem.jobs.remove(0));
        // The speech engine is ready as on a phone, and says each line in the language that was set.
        TextToSpeech t = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (t != null && t != tts) {
            tts = t;
            spoken = 0;
            shadowOf(t).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        for (List<String> said = tts == null ? List.of() : shadowOf(tts).getSpokenTextList(); spoken < said.size(); spoken++)
            out("speech " + shadowOf(tts).getCurrentLanguage().toLanguageTag() + " " + said.get(spoken));
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            String s = "notification " + n.getChannelId() + " " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (shown.add(s)) out(s);
        }
    }

    /** The phone's camera sees this for the given time, ten frames a second: a covered lens is
     *  dark and even, an open one shows texture. */
    public void camera(long ms, boolean covered) {
        try {
            Field f = SafetyService.class.getDeclaredField("camera"), on = SafetyService.class.getDeclaredField("instance");
            f.setAccessible(true);
            on.setAccessible(true);
            for (long t = 0; t < ms; t += 100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Object service = on.get(null);
                Camera cam = service == null ? null : (Camera) f.get(service);
                if (cam == null) return;
                Camera.Size size = cam.getParameters().getPreviewSize();
                byte[] frame = new byte[size.width * size.height * 3 / 2];
                for (int i = 0; i < frame.length; i++) frame[i] = (byte) (covered ? 2 : (i % 2 == 0 ? 60 : 200));
                shadowOf(cam).invokePreviewCallback(frame);
                system();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void out(String s) {
        log.add(s);
        if (print) System.out.println(s);
    }

    public boolean saw(String part) {
        for (String s : log) if (s.contains(part)) return true;
        return false;
    }
}
