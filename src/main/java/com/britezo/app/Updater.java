/*
 * Keeps the installed app on the newest build published by the site it shows. check fetches a JSON
 * feed on one background thread, downloadNow streams the APK into the cache while hashing it, and
 * install hands a verified file to PackageInstaller, whose outcome returns through installResult.
 * These share a volatile state string plus progress, error and the latest feed entry, and every
 * state change goes through set so listeners get a fresh status snapshot. Background installs are
 * queued only after the app is hidden and are skipped during a shift. A timestamp saved before a
 * session is committed lets afterUpdate, after the process restarts, tell whether our own install
 * just finished.
 */
package com.britezo.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Keeps the app updated on its own.
 * Checks the website's version feed, downloads a newer build in the background,
 * and installs it — quietly where the phone allows, and through the system's
 * one confirmation tap on Android 8–11.
 *
 * State here is session state; the one fact that must survive a process death
 * (an install we launched is in flight) lives in SharedPreferences.
 */
final class Updater {
  private static final String TAG = "TNUpdate";
  /**
   * Thirty minutes. check skips the network inside this window, and afterUpdate counts only a
   * launch recorded inside it as our own install.
   */
  static final long CHECK_EVERY_MS = 30 * 60_000L;          // while the app is used
  /**
   * onAppHidden waits this long and onAppVisible cancels the pending run, so switching away and
   * straight back never starts an install.
   */
  static final long QUIET_INSTALL_DELAY_MS = 4_000L;   // let any screen change settle

  interface Listener { void onUpdateState(JSONObject s); }

  /**
   * Lazy process-wide singleton. get holds the class lock, so two threads cannot build two
   * instances, and it stores the application context rather than an Activity.
   */
  private static Updater instance;
  static synchronized Updater get(android.content.Context c) {
    if (instance == null) instance = new Updater(c.getApplicationContext());
    return instance;
  }

  private final android.content.Context app;
  private final SharedPreferences prefs;
  /**
   * One worker runs checks, downloads and installs in submission order, so no two of them overlap
   * on it.
   */
  private final ExecutorService work = Executors.newSingleThreadExecutor();
  private final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
  /**
   * Copy-on-write, so set can loop over listeners while other threads add or remove them.
   */
  private final java.util.List<Listener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  // ---- session state ----
  private volatile String state = "idle";
  // idle | available | downloading | ready | installing | failed
  private volatile int progress = 0;
  /**
   * Short reason code for the last failure: "download", "install" or "cancelled".
   */
  private volatile String error = null;
  /**
   * check also adds an "absUrl" key after resolving url against the site.
   */
  private volatile JSONObject latest = null;     // {versionCode, versionName, url, size, sha256}
  /**
   * Zero means no fetch yet, or a failed download reset it so the next check goes back to the
   * network.
   */
  private volatile long lastCheck = 0L;          // SystemClock.elapsedRealtime()
  private volatile boolean installWhenReady = false;     // user tapped Update
  /**
   * Version whose background install the system refused or wanted confirmed. quietInstallNow skips
   * it so the driver isn't prompted again and again, and userUpdate clears it.
   */
  private volatile int needsTapFor = 0;                  // versionCode awaiting a system tap

  private Updater(android.content.Context context) {
    app = context;
    prefs = app.getSharedPreferences("tn_update", android.content.Context.MODE_PRIVATE);
  }

  // ---- facts ----
  int currentCode() {
    // API 28 added the long version code, which is narrowed to int here. A failed lookup gives 0,
    // which makes any feed version look newer.
    try { return Build.VERSION.SDK_INT >= 28
        ? (int) app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode()
        : app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode; }
    catch (Exception e) { return 0; }
  }
  String currentName() {
    try { return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName; }
    catch (Exception e) { return ""; }
  }
  boolean canInstall() {
    // Before API 26 there is no per-app install permission, so it counts as granted.
    return Build.VERSION.SDK_INT < 26 || app.getPackageManager().canRequestPackageInstalls();
  }
  boolean quietPossible() {
    // Android 12+ lets an app that may install packages preapprove its own updates.
    return Build.VERSION.SDK_INT >= 31 && canInstall();
  }

  /** Don't install while a shift is running — wait for a park. */
  boolean onDuty() {
    // True if the service object exists or its prefs still mark a shift active, so a shift still
    // counts when that object is gone.
    return SafetyService.instance != null
        || app.getSharedPreferences("tn_safety", android.content.Context.MODE_PRIVATE)
              .getBoolean("active", false);
  }

  /** Our own copy of the driver's language, so it's current before startup. */
  void setLang(String lang) {
    // Only these three codes are saved; null or anything else leaves the stored value as it was.
    if (lang != null && lang.matches("^(en|hi|gu)$")) prefs.edit().putString("lang", lang).apply();
  }
  String lang() {
    // Falls back to the safety prefs' language, then to "en".
    return prefs.getString("lang", app.getSharedPreferences("tn_safety", android.content.Context.MODE_PRIVATE).getString("lang", "en"));
  }

  JSONObject status() {
    JSONObject s = new JSONObject();
    try {
      JSONObject l = latest;
      // needsTap is true only when the held-back version is the one now offered. A JSON error
      // leaves the object partly filled.
      s.put("versionCode", currentCode())
       .put("versionName", currentName())
       .put("state", state).put("progress", progress).put("error", error == null ? JSONObject.NULL : error)
       .put("latestCode", l == null ? 0 : l.optInt("versionCode"))
       .put("latestName", l == null ? "" : l.optString("versionName"))
       .put("canInstall", canInstall()).put("silent", quietPossible()).put("onDuty", onDuty())
       .put("needsTap", l != null && needsTapFor == l.optInt("versionCode"));
    } catch (Exception ignored) {}
    return s;
  }

  void addListener(Listener l) { listeners.add(l); }
  void removeListener(Listener l) { listeners.remove(l); }
  private void set(String s) {
    state = s;
    JSONObject st = status();
    // Listeners run on whichever thread changed state, often the worker; one that throws does not
    // stop the rest.
    for (Listener l : listeners) try { l.onUpdateState(st); } catch (Exception ignored) {}
  }

  // ---- checking ----
  /** Called whenever the screen is on. Rate-limited. */
  void onAppVisible(String base) {
    main.removeCallbacks(quietInstall);
    check(base, /*force=*/false, /*autoinstall=*/true);
  }

  /** Called when the driver puts the app away. Update quietly if no shift is running. */
  void onAppHidden() {
    main.removeCallbacks(quietInstall);
    main.postDelayed(quietInstall, QUIET_INSTALL_DELAY_MS);
  }

  /**
   * Kept in one field so removeCallbacks finds the same Runnable that postDelayed queued.
   */
  private final Runnable quietInstall = this::quietInstallNow;

  private void quietInstallNow() {
    JSONObject l = latest;
    // Everything is checked again here, because four seconds have passed and the app may be
    // visible again or the state may have moved on.
    if (MainActivity.isVisible() || l == null || !"ready".equals(state)) return;
    if (!quietPossible() || onDuty()) return;     // on Android 8–11 we can't avoid asking
    // A version the system already refused to install quietly waits for the driver instead.
    if (needsTapFor == l.optInt("versionCode")) return;
    Log.i(TAG, "installing " + l.optString("versionName") + " quietly in the background");
    install(false);
  }

  /** baseUrl = the address of the page this app is showing. */
  void check(String baseUrl, boolean force, boolean autodownload) {
    if (baseUrl == null || baseUrl.isEmpty()) return;
    prefs.edit().putString("base", baseUrl).apply();
    work.execute(() -> {
      // Rate limit: with an update already known and fetched under thirty minutes ago, skip the
      // feed and just continue the download. Checked at minute 0, a call at minute 20 does not
      // fetch; one at minute 31 does.
      if (!force && latest != null && (android.os.SystemClock.elapsedRealtime() - lastCheck) < CHECK_EVERY_MS) {
        if (autodownload) downloadNow();
        return;
      }
      // After a fetch found nothing new, also stay off the network for thirty minutes unless
      // forced.
      if (!force && latest == null && lastCheck != 0
          && (android.os.SystemClock.elapsedRealtime() - lastCheck) < CHECK_EVERY_MS) return;
      // latest must not be replaced while a download or install is using it.
      if ("downloading".equals(state) || "installing".equals(state)) return;
      JSONObject m = fetchLatest(baseUrl);
      // lastCheck is left unchanged here, so the next call tries the feed again.
      if (m == null) return;                       // network trouble: stay quiet, try later
      lastCheck = android.os.SystemClock.elapsedRealtime();
      int code = m.optInt("versionCode", 0);
      // Feed not newer: with 41 offered and 41 installed, latest is cleared and every cached APK
      // is deleted, since -1 keeps none.
      if (code <= currentCode()) {                 // already current — forget any old download
        latest = null; error = null;
        deleteFiles(-1);
        set("idle");
        return;
      }
      String url = resolve(baseUrl, m.optString("url", ""));
      if (url == null) { Log.w(TAG, "refusing an app address outside our site"); return; }
      try { m.put("absUrl", url); } catch (Exception ignored) {}
      latest = m;
      File f = apkFile(code);
      set(f.exists() && matches(f, m) ? "ready" : "available");
      if (autodownload) downloadNow();
    });
  }

  private JSONObject fetchLatest(String baseUrl) {
    HttpURLConnection c = null;
    try {
      // The feed lives at a fixed path under the base. A non-200 reply, a network error or bad
      // JSON each return null.
      c = (HttpURLConnection) new URL(baseUrl + "/api/app/latest").openConnection();
      c.setConnectTimeout(15_000); c.setReadTimeout(20_000);
      c.setRequestProperty("Accept", "application/json");
      c.setUseCaches(false);
      if (c.getResponseCode() != 200) return null;
      try (InputStream in = c.getInputStream()) {
        return new JSONObject(new String(readAll(in), "UTF-8"));
      }
    } catch (Exception e) {
      return null;
    } finally { if (c != null) c.disconnect(); }
  }

  /** Only ever fetch the update from our own site, over https (or local dev). */
  static String resolve(String baseUrl, String url) {
    try {
      URL base = new URL(baseUrl), target = new URL(base, url);
      // Relative urls resolve against the base. Scheme, host (ignoring case) and port must all
      // equal the base's, so a port written out explicitly does not match one left implicit.
      if (!target.getProtocol().equals(base.getProtocol())
          || !target.getHost().equalsIgnoreCase(base.getHost())
          || target.getPort() != base.getPort()) return null;
      // Plain http is accepted only for the host localhost.
      if (!target.getProtocol().equals("https") && !target.getHost().equals("localhost")) return null;
      return target.toString();
    } catch (Exception e) { return null; }
  }

  private File dir() {
    File d = new File(app.getCacheDir(), "app-update");
    //noinspection ResultOfMethodCallIgnored
    d.mkdirs();
    return d;
  }
  private File apkFile(int code) { return new File(dir(), "BriteZo-" + code + ".apk"); }
  private void deleteFiles(int exceptCode) {
    File[] all = dir().listFiles();
    if (all == null) return;
    // With exceptCode 42, only the finished file for 42 survives and everything else, stray .part
    // files included, is deleted; a negative code deletes all.
    for (File f : all) if (exceptCode < 0 || !f.getName().equals("BriteZo-" + exceptCode + ".apk")) f.delete();
  }

  // ---- downloading ----
  /** A person tapped Update: download if needed, then install when allowed. */
  String userUpdate(String baseUrl) {
    // Duty and permission are checked before any state changes, so a refused tap leaves the
    // session as it was.
    if (onDuty()) return "on_duty";
    if (!canInstall()) return "need_permission";
    installWhenReady = true;
    needsTapFor = 0;
    JSONObject l = latest;
    // Nothing known yet: a forced check bypasses the rate limit and downloads, and
    // installWhenReady makes afterDownload install.
    if (l == null) { check(baseUrl, true, true); return "started"; }
    if ("ready".equals(state) && apkFile(l.optInt("versionCode")).exists())
      return "ok".equals(install(true)) ? "started" : "failed";
    // If a download is already running, the installWhenReady flag set above is enough for it to
    // install when done.
    if (!"downloading".equals(state) && !"installing".equals(state)) work.execute(this::downloadNow);
    return "started";
  }

  private void downloadNow() {
    JSONObject l = latest;
    if (l == null || "installing".equals(state)) return;
    int code = l.optInt("versionCode");
    File f = apkFile(code);
    if (f.exists() && matches(f, l)) { afterDownload(); return; }
    File part = new File(f.getPath() + ".part");
    progress = 0; error = null; set("downloading");
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(l.getString("absUrl")).openConnection();
      c.setConnectTimeout(20_000); c.setReadTimeout(30_000);
      c.setUseCaches(false);
      if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
      long total = l.optLong("size", 0);
      // The feed's size wins. An unknown content length of -1 leaves total at or below 0 and
      // progress stays at 0.
      if (total <= 0) total = c.getContentLength();
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      try (InputStream in = c.getInputStream();
           OutputStream out = new java.io.FileOutputStream(part)) {
        byte[] buf = new byte[65536];
        long done = 0, lastReport = 0;
        for (int n; (n = in.read(buf)) > 0; ) {
          out.write(buf, 0, n);
          md.update(buf, 0, n);
          done += n;
          // Capped at 99, so 100 appears only after the hash check and rename. 30 MB of 60 MB
          // gives 50.
          int pct = total > 0 ? (int) Math.min(99, done * 100 / total) : 0;
          // Reports at most about four times a second, and only when the percentage changed.
          if (pct != progress && (android.os.SystemClock.elapsedRealtime() - lastReport) > 250) {
            progress = pct; lastReport = android.os.SystemClock.elapsedRealtime();
            set("downloading");
          }
        }
      }
      String want = l.optString("sha256", "");
      // An empty sha256 in the feed skips verification.
      if (!want.isEmpty() && !want.equalsIgnoreCase(hex(md.digest())))
        throw new IOException("checksum does not match");
      // Writing to .part and renaming means the final name appears only once the file has been
      // fully written and checked.
      if (!part.renameTo(f)) throw new IOException("could not save");
      deleteFiles(code);
      progress = 100;
      afterDownload();
    } catch (Exception e) {
      Log.w(TAG, "download failed", e);
      part.delete();
      error = "download";
      set(installWhenReady ? "failed" : "available");
      installWhenReady = false;
      lastCheck = 0;            // let the next look try again
    } finally { if (c != null) c.disconnect(); }
  }

  private void afterDownload() {
    set("ready");
    if (installWhenReady) {
      installWhenReady = false;
      // If install refuses to start (on duty, no permission), listeners are told ready again.
      if (!"ok".equals(install(true))) set("ready");
    } else if (!MainActivity.isVisible()) {
      // Finished while hidden: queue the delayed quiet install exactly as putting the app away
      // would.
      main.post(this::onAppHidden);
    }
  }

  private static boolean matches(File f, JSONObject l) {
    long size = l.optLong("size", 0);
    // A size mismatch rejects without hashing. A feed with neither size nor hash accepts any
    // existing file.
    if (size > 0 && f.length() != size) return false;
    String sha = l.optString("sha256", "");
    if (sha.isEmpty()) return true;
    try (InputStream in = new FileInputStream(f)) {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] buf = new byte[65536];
      for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
      return sha.equalsIgnoreCase(hex(md.digest()));
    } catch (Exception e) { return false; }
  }

  // ---- installing ----
  /** @return "ok", or a reason it couldn't start. */
  String install(boolean byUser) {
    // "ok" only means installNow was queued; the outcome arrives later through installResult.
    if (onDuty()) return "on_duty";
    if (!canInstall()) return "need_permission";
    JSONObject l = latest;
    File f = l == null ? null : apkFile(l.optInt("versionCode"));
    if (f == null || !f.exists()) return "not_ready";
    work.execute(() -> installNow(f, l, byUser));
    return "ok";
  }

  private void installNow(File f, JSONObject l, boolean byUser) {
    // Checked again on the worker right before install, because the cached file may have changed
    // since the download.
    if (!matches(f, l)) { f.delete(); set("available"); return; }   // corrupt: start over
    set("installing");
    // A fact that survives the process: a session we launched but haven't heard back from.
    prefs.edit().putLong("installAt", System.currentTimeMillis())
        .putBoolean("installByUser", byUser)
        .putString("installName", l.optString("versionName")).commit();
    try {
      PackageInstaller pi = app.getPackageManager().getPackageInstaller();
      PackageInstaller.SessionParams params =
          new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      params.setAppPackageName(app.getPackageName());
      params.setSize(f.length());
      // On 31+ this asks to skip confirmation. The system still decides and may answer
      // STATUS_PENDING_USER_ACTION.
      if (Build.VERSION.SDK_INT >= 31)
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
      int sid = pi.createSession(params);
      try (PackageInstaller.Session session = pi.openSession(sid)) {
        try (InputStream in = new FileInputStream(f);
             OutputStream out = session.openWrite("base.apk", 0, f.length())) {
          byte[] buf = new byte[65536];
          for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
          session.fsync(out);
        } catch (IOException e) { session.abandon(); throw e; }
        Intent done = new Intent(app, UpdateReceiver.class)
            .setAction(UpdateReceiver.ACTION_RESULT)
            .putExtra("user", byUser)
            .putExtra("code", l.optInt("versionCode"));
        // FLAG_MUTABLE on 31+ lets the installer add its status extras to the broadcast. The
        // session id as request code keeps each session's PendingIntent separate.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        session.commit(PendingIntent.getBroadcast(app, sid, done, flags).getIntentSender());
      }
    } catch (Exception e) {
      Log.w(TAG, "install failed", e);
      error = "install";
      set(byUser ? "failed" : "ready");
    }
  }

  /** Called by UpdateReceiver when a session reports back. */
  void installResult(int status, String message, boolean byUser, int versionCode) {
    if (status == PackageInstaller.STATUS_SUCCESS) { set("idle"); return; }
    Log.w(TAG, "install ended with status " + status + ": " + message);
    // For a tapped install nothing changes here and state stays installing.
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      if (!byUser) {
        // Android 8–11 asked for the usual one confirmation. Hold the download; the
        // next time the driver opens the app or puts it away we'll ask properly.
        needsTapFor = versionCode;
        set("ready");
      }
      return;
    }
    // A background failure always ends at ready with needsTapFor set, so it is not retried
    // quietly. A tapped one ends at failed unless the driver cancelled.
    error = status == PackageInstaller.STATUS_FAILURE_ABORTED ? "cancelled" : "install";
    if (!byUser) needsTapFor = versionCode;
    set(byUser && status != PackageInstaller.STATUS_FAILURE_ABORTED ? "failed" : "ready");
  }

  /** Where a fresh launch lands: say we updated, and tell anyone who was waiting. */
  void afterUpdate() {
    // Deletes every cached APK whenever called, whether or not an install was recorded.
    deleteFiles(-1);                                // free the space right away
    long at = prefs.getLong("installAt", 0);
    String name = prefs.getString("installName", currentName());
    // installAt is removed at once, so a later call does not announce the same update twice.
    prefs.edit().remove("installAt").apply();
    // Only a session launched under thirty minutes ago counts as the update that just landed.
    if (at != 0 && System.currentTimeMillis() - at <= CHECK_EVERY_MS) {
      UpdateReceiver.notifyUpdated(app, name, lang());
      // Reopening needs both a tapped install and a launch under five minutes after it.
      if (prefs.getBoolean("installByUser", false)
          && System.currentTimeMillis() - at < 5 * 60_000L) {
        // The driver just tapped Update: bring the app back instead of leaving them
        // staring at the home screen.
        try { app.startActivity(new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (Exception ignored) {}
      }
    }
  }

  // ---- helpers ----
  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    // Reads until read reports end of stream and returns every byte read.
    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    return out.toByteArray();
  }
  static String hex(byte[] b) {
    StringBuilder s = new StringBuilder();
    // Each byte, sign included, becomes two lowercase hex digits, which are matched against the
    // feed's sha256 ignoring case.
    for (byte x : b) s.append(String.format("%02x", x));
    return s.toString();
  }
}
