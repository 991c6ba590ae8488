/*
 * The foreground service that watches the driver during a shift. start saves the shift in the
 * "tn_safety" prefs and starts the service with the page's config; the service then opens the
 * front camera, location updates and speech. Every preview frame is measured (brightness and black
 * level from its luma, eyes, head and mouth from the face detector) and goes through FatigueEngine.
 * An ALARM sounds the siren, shows AlarmActivity and reports to the site with a snapshot; a WARN is
 * spoken in the driver's language and reported. ack ends an alarm. Practice mode keeps events off
 * the site. The site's answer can end the shift (logged out, or no longer on duty).
 */
package com.britezo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import landmarks.FaceDetector;

import org.json.JSONException;
import org.json.JSONObject;

/** Watches the driver for sleep and distraction while a shift runs. */
public class SafetyService extends Service implements Camera.PreviewCallback, LocationListener {

    /** The running service, null when none. */
    static volatile SafetyService instance;

    /**
     * Action string that onStartCommand routes to ack; both send and the alarm notification's OK
     * button use it.
     */
    static final String ACTION_ACK = "tn.ACK";
    /**
     * Channel ids created in channels(): the ongoing shift notice, the alarm and one-off notices,
     * each with its own importance.
     */
    private static final String CH_ON = "safety_on", CH_ALARM = "safety_alarm", CH_INFO = "safety_info";
    /**
     * Separate ids keep the alarm and info notices from replacing the ongoing foreground notice;
     * ack cancels NOTE_ALARM by its id.
     */
    private static final int NOTE_ON = 4101, NOTE_ALARM = 4102, NOTE_INFO = 4103;
    /** Seconds of closed eyes before the alarm, when the page gives no closedSec. */
    static final double CLOSED_SEC = 2.0;
    /** Driving time after which the driver is reminded to rest. */
    static final long REST_AFTER_MS = 4 * 3600_000L;

    /**
     * Posts work onto the main thread: the delayed test alarm and the shift stop that answer
     * triggers.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so event reports and acks go to the site one at a time, in the order they
     * were queued; onDestroy shuts it down.
     */
    private final ExecutorService net = Executors.newSingleThreadExecutor();
    /**
     * Both are set by begin from the page's config; base is the site prefix handed to Net for
     * every request.
     */
    private String lang = "en", base = "";
    /**
     * Volatile because intents change it while frame handling and queued alarms read it.
     */
    private volatile boolean practice = false;
    /**
     * begin replaces the engine with one built from the page's closedSec, so every new shift
     * starts with fresh engine state.
     */
    private FatigueEngine engine = new FatigueEngine(CLOSED_SEC);
    /**
     * These three are only written together inside synchronized(this); alarmReported records
     * whether the alarm reached the site, so ack tells the site only about alarms it was told of.
     */
    private boolean alarmActive = false, alarmReported = false;
    private String alarmKind;
    private Camera camera;
    private int width, height;
    /**
     * Newest preview frame, which photoForCheck turns into a snapshot for reports and previews.
     */
    private volatile byte[] lastFrame;
    private DangerSiren siren;
    private TextToSpeech tts;
    /**
     * Written by onLocationChanged and read when report builds its fields; it stays null until the
     * first fix.
     */
    private volatile Location location;
    /**
     * Both hold elapsedRealtime values; lastStatus limits status pushes to one a second.
     */
    private long shiftStart = 0, lastStatus = 0;
    /**
     * Makes the rest reminder fire once per shift; begin clears it.
     */
    private boolean restTold = false;

    /**
     * The "active" flag in these prefs is true from start until stop; onDestroy reads it to tell a
     * system kill from a normal stop.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("tn_safety", Context.MODE_PRIVATE);
    }

    /**
     * The prefs are written before the service is started, so "active" is already true when
     * onCreate or onDestroy run; the config travels as a JSON string extra that begin parses.
     */
    static void start(Context ctx, JSONObject cfg) {
        prefs(ctx).edit().putBoolean("active", true).putString("lang", cfg.optString("lang", "en")).apply();
        ContextCompat.startForegroundService(ctx,
                new Intent(ctx, SafetyService.class).putExtra("cfg", cfg.toString()));
    }

    /**
     * "active" is cleared before stopService, so onDestroy sees a deliberate stop and posts no
     * restart notice.
     */
    static void stop(Context ctx) {
        prefs(ctx).edit().putBoolean("active", false).apply();
        ctx.stopService(new Intent(ctx, SafetyService.class));
    }

    /** Hands an action to the running service; with none running it is dropped. */
    static void send(Context ctx, String action, Bundle extras) {
        // instance is only set in begin, so an action sent before the first config has been
        // handled is also dropped.
        if (instance == null) return;
        ctx.startService(new Intent(ctx, SafetyService.class).setAction(action).putExtras(extras));
    }

    /**
     * Reads instance once into s, so an onDestroy that nulls it halfway cannot split the snapshot;
     * when nothing runs the answer is just {"running":false}.
     */
    static JSONObject currentStatus() throws JSONException {
        SafetyService s = instance;
        JSONObject o = new JSONObject().put("running", s != null);
        if (s == null) return o;
        FatigueEngine e = s.engine;
        return o.put("practice", s.practice)
                .put("calibrated", e.isCalibrated())
                .put("calibration", e.calibrationPercent(SystemClock.elapsedRealtime()))
                .put("alarm", s.isAlarmActive())
                .put("face", e.lastFace)
                .put("open", e.lastOpen)
                .put("perclos", e.lastPerclos)
                .put("closedFor", e.lastClosedFor);
    }

    /**
     * Routes by action; a null intent after a sticky restart matches no branch, so begin is not
     * called for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("tn.PRACTICE".equals(action)) {
            practice = intent.getBooleanExtra("on", false);
        } else if ("tn.TEST_ALARM".equals(action)) {
            // The lambda reads practice when the delayed alarm fires, so turning practice on
            // during the delay still keeps a "real" test alarm off the site; for example, delayMs
            // 1000 raises it one second later.
            boolean real = intent.getBooleanExtra("real", false);
            main.postDelayed(() -> alarm(new FatigueEngine.Event("test", FatigueEngine.Severity.ALARM, "{}"),
                    real && !practice), intent.getLongExtra("delayMs", 0));
        } else if (ACTION_ACK.equals(action)) {
            ack();
        } else if (intent != null && intent.hasExtra("cfg")) {
            begin(intent.getStringExtra("cfg"));
        }
        return START_STICKY;
    }

    private void begin(String json) {
        JSONObject cfg;
        // Unparsable config falls back to an empty object, so the defaults apply: "en", an empty
        // base, no practice and CLOSED_SEC.
        try { cfg = new JSONObject(json); } catch (JSONException e) { cfg = new JSONObject(); }
        lang = cfg.optString("lang", "en");
        base = cfg.optString("baseUrl", "");
        practice = cfg.optBoolean("practice", false);
        engine = new FatigueEngine(cfg.optDouble("closedSec", CLOSED_SEC));
        shiftStart = SystemClock.elapsedRealtime();
        restTold = false;
        instance = this;

        channels();
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new NotificationCompat.Builder(this, CH_ON)
                .setSmallIcon(R.drawable.ic_stat_eye)
                .setContentTitle(Texts.get(lang, "on"))
                .setContentText(Texts.get(lang, "onText"))
                .setSubText(Texts.get(lang, "tapOpen"))
                .setOngoing(true)
                .setContentIntent(open)
                .build();
        // From API 30 the foreground start declares the camera and location types that this
        // service uses.
        if (Build.VERSION.SDK_INT >= 30) {
            startForeground(NOTE_ON, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTE_ON, n);
        }

        // The siren and speech engine are built once and kept across begin calls; a later begin
        // only switches the speech language.
        if (siren == null) siren = new DangerSiren((AudioManager) getSystemService(AUDIO_SERVICE));
        if (tts == null) {
            // Speech setup finishes asynchronously; the language is set only when setup succeeds.
            tts = new TextToSpeech(this, status -> {
                if (status == TextToSpeech.SUCCESS) tts.setLanguage(Texts.locale(lang));
            });
            // The siren is ducked while speech plays and restored when the utterance ends or
            // fails, so a spoken warning can be heard over it.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) { siren.duck(true); }
                @Override public void onDone(String id) { siren.duck(false); }
                @Override public void onError(String id) { siren.duck(false); }
            });
        } else {
            tts.setLanguage(Texts.locale(lang));
        }
        // openCamera returns at once when a camera is already open, so a repeated begin keeps the
        // running preview.
        openCamera();
        // GPS updates every 5 s or 10 m; any failure, such as a missing permission, is only
        // logged, and reports then go without lat and lng.
        try {
            ((LocationManager) getSystemService(LOCATION_SERVICE))
                    .requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000L, 10f, this);
        } catch (Exception e) {
            Log.w("BriteZo", "no location", e);
        }
    }

    /**
     * Opens the first front-facing camera; with none, camera stays null, no frames arrive and the
     * engine is never fed.
     */
    private void openCamera() {
        if (camera != null) return;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { camera = Camera.open(i); break; }
            }
            if (camera == null) return;
            Camera.Size size = camera.getParameters().getPreviewSize();
            width = size.width;
            height = size.height;
            // An offscreen texture lets the preview run without any view on screen.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.w("BriteZo", "no camera", e);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // In the camera's default NV21 preview format the first width*height bytes are the luma
        // plane; shorter or empty frames are skipped before any measuring.
        if (data == null || width * height == 0 || data.length < width * height) return;
        lastFrame = data;
        long now = SystemClock.elapsedRealtime();
        // Brightness is the mean luma; blackLevel is its spread, which a covered lens flattens.
        int n = width * height;
        double sum = 0, sq = 0;
        for (int i = 0; i < n; i++) { int y = data[i] & 0xFF; sum += y; sq += y * y; }
        float brightness = (float) (sum / n);
        // Standard deviation from E[y²] − mean²; for example, a frame of all 100s gives sq/n 10000
        // and brightness 100, so blackLevel is 0. Math.max keeps rounding from taking a square
        // root of a negative.
        float blackLevel = (float) Math.sqrt(Math.max(0, sq / n - brightness * brightness));
        FaceDetector.Face f = FaceDetector.detect(data, width, height);
        // Without a face the engine gets −1 eye values and zero angles; the last argument tells it
        // whether an alarm is already showing.
        FatigueEngine.Event ev = f == null
                ? engine.onFrame(now, false, -1f, -1f, 0f, 0f, brightness, blackLevel, !isAlarmActive())
                : engine.onFrame(now, true, f.leftEyeOpen, f.rightEyeOpen, f.pitch, f.yaw, f.mouth,
                        brightness, blackLevel, !isAlarmActive());
        // Alarms are reported unless practice is on; warn checks practice by itself.
        if (ev != null && ev.severity == FatigueEngine.Severity.ALARM) alarm(ev, !practice);
        else if (ev != null) warn(ev);

        // REST_AFTER_MS is 14,400,000 ms, so the spoken and shown reminder comes on the first
        // frame at least four hours after begin.
        if (!restTold && now - shiftStart >= REST_AFTER_MS) {
            restTold = true;
            String msg = Texts.get(lang, "rest");
            SafetyBus.warn(msg);
            say(msg);
        }
        // At most one status push a second; the preview builds a second status object so the large
        // JPEG never reaches the plain status listeners.
        if (now - lastStatus >= 1_000L) {
            lastStatus = now;
            try {
                SafetyBus.status(currentStatus());
                if (SafetyBus.previewWanted()) {
                    SafetyBus.preview(currentStatus().put("jpg", Base64.encodeToString(photoForCheck(), Base64.NO_WRAP)));
                }
            } catch (JSONException ignored) {}
        }
    }

    /**
     * Maps engine event kinds to text keys; any other kind, such as looking away, gets the
     * "lookRoad" line.
     */
    private void warn(FatigueEngine.Event ev) {
        String key;
        switch (ev.kind) {
            case "no_face": key = "noFace"; break;
            case "camera_blocked": key = "covered"; break;
            case "yawning": key = "yawn"; break;
            default: key = "lookRoad";
        }
        String msg = Texts.get(lang, key);
        SafetyBus.warn(msg);
        say(msg);
        // Warnings are reported without a snapshot.
        if (!practice) report(ev, null);
    }

    /**
     * The three alarm fields are set under the lock, so an ack arriving on another path sees a
     * matching kind and report flag.
     */
    private void alarm(FatigueEngine.Event ev, boolean report) {
        synchronized (this) {
            alarmActive = true;
            alarmKind = ev.kind;
            alarmReported = report;
        }
        siren.start();
        SafetyBus.alarm(true, ev.kind);
        // SINGLE_TOP lets a repeated alarm reuse an alarm screen that is already open.
        Intent screen = new Intent(this, AlarmActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes 1 and 2 keep these PendingIntents apart from the ones using codes 0 and 3.
        PendingIntent full = PendingIntent.getActivity(this, 1, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent ok = PendingIntent.getService(this, 2,
                new Intent(this, SafetyService.class).setAction(ACTION_ACK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notify(NOTE_ALARM, new NotificationCompat.Builder(this, CH_ALARM)
                .setSmallIcon(R.drawable.ic_stat_eye)
                .setColor(0xFFC62828)
                .setContentTitle(Texts.get(lang, "wake"))
                .setContentText(Texts.get(lang, "test".equals(ev.kind) ? "test" : "noReply"))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setFullScreenIntent(full, true)
                .addAction(0, Texts.get(lang, "ok"), ok)
                .build());
        // A refused activity start is ignored; the full-screen intent on the notification remains
        // the way to reach the screen.
        try { startActivity(screen); } catch (Exception ignored) {}
        // The snapshot is taken from lastFrame; a test alarm before any frame sends null.
        if (report) report(ev, photoForCheck());
    }

    /**
     * Returns at once when no alarm is active, so repeated OK taps do nothing; the fields are read
     * under the lock and the slower work runs outside it.
     */
    void ack() {
        String kind;
        boolean reported;
        synchronized (this) {
            if (!alarmActive) return;
            alarmActive = false;
            kind = alarmKind;
            reported = alarmReported;
        }
        if (siren != null) siren.stop();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTE_ALARM);
        SafetyBus.alarm(false, kind);
        SafetyBus.closeAlarmScreen();
        engine.acknowledge(SystemClock.elapsedRealtime());
        // The ack goes to the site only for alarms that were reported, with the kind placed into a
        // small JSON body, and its answer can end the shift.
        if (reported) net.execute(() -> answer(Net.postJson(base, "/api/safety/ack", "{\"kind\":\"" + kind + "\"}")));
    }

    /**
     * Synchronized so it reads the value that alarm and ack write under the same lock.
     */
    synchronized boolean isAlarmActive() { return alarmActive; }

    String getLang() { return lang; }

    /** The newest camera frame as a greyscale JPEG (its luma plane), null before the first frame. */
    byte[] photoForCheck() {
        byte[] f = lastFrame;
        if (f == null) return null;
        int[] px = new int[width * height];
        // Multiplying by 0x010101 copies the luma byte into red, green and blue; for example, 0x80
        // becomes opaque grey 0xFF808080.
        for (int i = 0; i < px.length; i++) px[i] = 0xFF000000 | (f[i] & 0xFF) * 0x010101;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(px, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    private void report(FatigueEngine.Event ev, byte[] jpeg) {
        // Reads location once so lat and lng always come from the same fix; both are null before
        // any fix.
        Location l = location;
        String[][] fields = {
                {"kind", ev.kind},
                {"severity", ev.severity.name()},
                {"details", ev.detailsJson},
                {"lat", l == null ? null : String.valueOf(l.getLatitude())},
                {"lng", l == null ? null : String.valueOf(l.getLongitude())},
        };
        // The form, with an optional JPEG, is posted on the net thread, and answer decides from
        // the reply whether the shift goes on.
        net.execute(() -> answer(Net.postForm(base, "/api/safety/event", fields, jpeg)));
    }

    /** The site's answer to a report: logged out, or no longer on duty, ends the shift. */
    private void answer(Net.Result r) {
        // A 401 means logged out; a body whose error is "no_duty" means off duty; any other reply,
        // including a failure without a body, leaves the shift running.
        String key = r.status == 401 ? "loggedOut"
                : r.body != null && "no_duty".equals(r.body.optString("error")) ? "noDuty" : null;
        if (key == null) return;
        // The notice and stop run on the main thread; stop clears "active" first, so onDestroy
        // adds no restart notice.
        main.post(() -> {
            info(Texts.get(lang, key));
            stop(this);
        });
    }

    private void say(String text) {
        // QUEUE_FLUSH cuts off older speech; the time-based utterance id gives each line an id, so
        // the ducking listener runs for it.
        if (tts != null) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "tn" + SystemClock.elapsedRealtime());
    }

    private void info(String text) {
        // Called again because info can run without a begin having created the channels.
        channels();
        notify(NOTE_INFO, new NotificationCompat.Builder(this, CH_INFO)
                .setSmallIcon(R.drawable.ic_stat_eye)
                .setContentTitle(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 3,
                        new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }

    private void notify(int id, Notification n) {
        // A failure to post is ignored, so an alarm or notice cannot end in an exception.
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, n);
        } catch (Exception ignored) {}
    }

    private void channels() {
        // Below API 26 there are no channels; from 26, creating a channel id that already exists
        // is allowed, so each begin and info call can safely run this again.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CH_ON, "Safety on", NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel(CH_ALARM, "Sleep alarm", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel(CH_INFO, "Safety notices", NotificationManager.IMPORTANCE_DEFAULT));
    }

    @Override
    public void onLocationChanged(Location l) { location = l; }

    @Override
    public void onDestroy() {
        // Cleared first, so send drops new actions and the final status below reports
        // running:false.
        instance = null;
        if (camera != null) {
            // The callback is removed before the preview stops, so no frame reaches this service
            // after release.
            try { camera.setPreviewCallback(null); camera.stopPreview(); camera.release(); } catch (Exception ignored) {}
            camera = null;
        }
        if (siren != null) siren.stop();
        if (tts != null) tts.shutdown();
        try { ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this); } catch (Exception ignored) {}
        // shutdown lets reports that were already queued still run, but accepts no new ones.
        net.shutdown();
        // Ended by the system rather than by stop: ask the driver to reopen the app.
        if (prefs(this).getBoolean("active", false)) info(Texts.get(lang, "restart"));
        try { SafetyBus.status(currentStatus()); } catch (JSONException ignored) {}
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
