/*
 * Shows a full-screen red alarm over the lock screen while SafetyService reports an active alarm,
 * and closes it once the alarm is answered here or elsewhere. onCreate wakes the screen, builds
 * the layout in code with strings from Texts in the service's language, starts an endless colour
 * animation and registers a closer with SafetyBus. The button goes through imOk, which
 * acknowledges on the service, while the other exits go straight to finishAlarm, which stops the
 * flash before finishing. The static showing flag is true only between onResume and onPause.
 */
package com.britezo.app;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The red screen that wakes when an alarm fires. It flashes until the driver
 * answers "I'm OK", or until the alarm is answered elsewhere. */
public class AlarmActivity extends Activity {

    /**
     * Static and volatile so other threads can read it through isShowing without a lock.
     */
    private static volatile boolean showing = false;
    private ValueAnimator flash;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // Wake the screen, sit over the lock screen, and keep it on.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null) km.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                  | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                  | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SafetyService svc = SafetyService.instance;
        // With no service or no active alarm there is nothing to answer, so the activity ends
        // before building any view, though the window flags above are already set.
        if (svc == null || !svc.isAlarmActive()) { finish(); return; }

        String lang = svc.getLang();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = dp(28);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.parseColor("#C62828"));

        TextView icon = new TextView(this);
        icon.setText("\u26A0"); icon.setTextColor(Color.WHITE); icon.setTextSize(72);
        icon.setGravity(Gravity.CENTER);

        TextView title = new TextView(this);
        title.setText(Texts.get(lang, "wake"));
        title.setTextColor(Color.WHITE); title.setTextSize(36);
        title.setTypeface(Typeface.DEFAULT_BOLD); title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(12), 0, dp(36));

        Button ok = new Button(this);
        ok.setText(Texts.get(lang, "ok"));
        ok.setAllCaps(false);
        ok.setTextColor(Color.parseColor("#C62828"));
        ok.setTextSize(34);
        ok.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable rr = new GradientDrawable();
        rr.setColor(Color.WHITE);
        rr.setCornerRadius(dp(28));
        ok.setBackground(rr);
        ok.setOnClickListener(v -> imOk());
        // The button spans the full width at 110 dp tall.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(110));
        TextView note = new TextView(this);
        note.setText(Texts.get(lang, "noReply"));
        note.setTextColor(Color.parseColor("#FFDDDD")); note.setTextSize(16);
        note.setGravity(Gravity.CENTER); note.setPadding(0, dp(20), 0, 0);

        root.addView(icon); root.addView(title); root.addView(ok, lp); root.addView(note);
        setContentView(root);

        // Keep the layout stable while system bars change.
        root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // The flash.
        flash = ValueAnimator.ofObject(new ArgbEvaluator(),
                Color.parseColor("#E00000"), Color.parseColor("#4A0000"));
        // Each leg lasts 350 ms and REVERSE swings it back, so one bright-dark-bright cycle takes
        // 700 ms and repeats until cancelled; the listener overwrites the fixed #C62828 background
        // on every frame.
        flash.setDuration(350);
        flash.setRepeatMode(ValueAnimator.REVERSE);
        flash.setRepeatCount(ValueAnimator.INFINITE);
        flash.addUpdateListener(a -> root.setBackgroundColor((int) a.getAnimatedValue()));
        flash.start();

        // When answered from the notification, close this screen.
        SafetyBus.setAlarmScreenCloser(() -> runOnUiThread(this::finishAlarm));
    }

    private void imOk() {
        SafetyService svc = SafetyService.instance;
        // The service is told of the answer before the screen closes; if the service is gone, the
        // screen still closes.
        if (svc != null) svc.ack();
        finishAlarm();
    }

    private void finishAlarm() {
        if (flash != null) flash.cancel();
        // finishAlarm can be reached twice, from the button and from the SafetyBus closer, so the
        // isFinishing check keeps finish from being called again.
        if (!isFinishing()) finish();
    }

    /** Back must not dismiss an emergency. */
    @Override
    public void onBackPressed() { /* swallowed */ }

    @Override
    protected void onResume() {
        super.onResume();
        showing = true;
        SafetyService svc = SafetyService.instance;
        // Checked on every resume, because the alarm may have ended while the screen was paused.
        if (svc == null || !svc.isAlarmActive()) finishAlarm();
    }

    @Override
    protected void onPause() { showing = false; super.onPause(); }

    @Override
    protected void onDestroy() {
        // Cancelling here stops the listener from painting a dead view when the activity closes
        // without going through finishAlarm.
        if (flash != null) flash.cancel();
        super.onDestroy();
    }

    /**
     * Converts density-independent pixels to whole pixels, truncating; at density 2.0, dp(28)
     * gives 56 and dp(110) gives 220.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, getResources().getDisplayMetrics());
    }

    static boolean isShowing() { return showing; }
}
